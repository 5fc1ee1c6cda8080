/*
 * Reads group values through the match's matcher, turning an unmatched group into an empty string.
 */
package unnamed;

/** The group values of a regex match; "" for a group that did not match. */
public final class Groups {
    public final AppMetadata match;

    public Groups(AppMetadata match) {
        this.match = match;
    }

    public final Object get(int index) {
        // Matcher.group throws for an index past the pattern's group count.
        String value = this.match.matcher.group(index);
        return value != null ? value : "";
    }
}
