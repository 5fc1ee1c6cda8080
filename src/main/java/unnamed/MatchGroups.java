/*
 * Unlike Groups, which substitutes an empty string, this returns null for an unmatched group, so
 * callers can tell absence from an empty match.
 */
package unnamed;

import java.util.regex.Matcher;

/** The groups of a regex match; null for a group that did not match. */
public final class MatchGroups {
    public final Matcher matcher;

    public MatchGroups(Matcher matcher) {
        this.matcher = matcher;
    }

    public final Group group(int index) {
        String value = this.matcher.group(index);
        return value != null ? new Group(value) : null;
    }
}
