/*
 * The require group throws IllegalArgumentException, the check group throws IllegalStateException,
 * and failIndex and throwNpe throw their own types. illegalArgument, failRequirement and both
 * fail(String…) overloads all go through require, while fail() with no arguments throws
 * IllegalStateException.
 */
package unnamed;

/** Throwers: none of these returns. */
public final class Checks {
    public static void require(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void illegalArgument(String message) {
        require(message);
    }

    public static void failRequirement(String message) {
        require(message);
    }

    public static void illegalArgumentFor(String message, Object value) {
        // The value is appended by string concatenation, so null prints as "null"; ("bad size: ",
        // 5) gives "bad size: 5".
        require(message + value);
    }

    public static void fail(String message) {
        require(message);
    }

    public static void fail(String message, Object value) {
        require(message + value);
    }

    public static void check(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalState(String message) {
        check(message);
    }

    public static void failCheck(String message) {
        check(message);
    }

    public static void fail() {
        throw new IllegalStateException();
    }

    public static void failIndex(String message, int index, String separator, int size) {
        // For example, ("Index ", 7, ", size: ", 3) gives the message "Index 7, size: 3".
        throw new IndexOutOfBoundsException(message + index + separator + size);
    }

    public static void throwNpe(String message) {
        throw new NullPointerException(message);
    }
}
