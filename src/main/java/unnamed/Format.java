/*
 * Appends the decimal int to the text, e.g. join("id", 7) gives "id7".
 */
package unnamed;

public final class Format {
    public static String join(String text, int value) {
        return text + value;
    }
}
