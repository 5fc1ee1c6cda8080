/*
 * Holds one parsed media type: the original text, its type and subtype, and its parameters
 * flattened into pairs. Finder.find applies TYPE_SUBTYPE or PARAMETER at a chosen index and gives
 * null when nothing starts exactly there.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A media type such as "application/json; charset=utf-8", parsed by VpnHelpers.parseMediaType. */
public final class ContentType {
    public static final String TOKEN = "([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)";
    public static final String QUOTED = "\"([^\"]*)\"";
    public static final Finder TYPE_SUBTYPE = new Finder(TOKEN + "/" + TOKEN);
    /**
     * The name=value pair is optional, so a bare ";" also matches. Group 1 is the name, group 2 a
     * token value and group 3 a quoted value without its quotes; "; charset=utf-8" gives charset,
     * utf-8, null.
     */
    public static final Finder PARAMETER = new Finder(";\\s*(?:" + TOKEN + "=(?:" + TOKEN + "|" + QUOTED + "))?");

    /**
     * The full text as given, returned by toString and handed to OkHttp by ByteBody.
     */
    public final String value;
    public final String type;
    public final String subtype;
    /** name, value, name, value ... */
    public final String[] parameters;

    public ContentType(String value, String type, String subtype, String[] parameters) {
        this.value = value;
        this.type = type;
        this.subtype = subtype;
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /** A pattern matched at a given index (not searched for after it). */
    public static final class Finder {
        public final Pattern pattern;

        public Finder(String regex) {
            this.pattern = Pattern.compile(regex);
        }

        public AppMetadata find(String input, int start) {
            Matcher matcher = this.pattern.matcher(input);
            // With region and lookingAt the match must begin at start but need not reach the end;
            // in "text/html; q=1", PARAMETER found at 9 matches "; q=1", and from 0 it gives null.
            matcher.region(start, input.length());
            return matcher.lookingAt() ? new AppMetadata(matcher) : null;
        }
    }
}
