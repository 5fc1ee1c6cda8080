/*
 * Lower-case hex digits indexed by nibble value, e.g. DIGITS[10] is 'a'.
 */
package unnamed;

public final class Hex {
    public static final char[] DIGITS = "0123456789abcdef".toCharArray();
}
