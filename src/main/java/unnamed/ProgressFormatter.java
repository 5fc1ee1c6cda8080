/*
 * surround is an alias of format, e.g. format(5, "[", "]") gives "[5]"; kindOf returns its input
 * unchanged.
 */
package unnamed;

public final class ProgressFormatter {
    public static String format(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String surround(int value, String prefix, String suffix) {
        return format(value, prefix, suffix);
    }

    /** The coroutine start kind of a start value. */
    public static int kindOf(int start) {
        return start;
    }
}
