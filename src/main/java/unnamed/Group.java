/*
 * Wraps one matched group's text; MatchGroups builds it only for non-null groups.
 */
package unnamed;

public final class Group {
    public final String value;

    public Group(String value) {
        this.value = value;
    }
}
