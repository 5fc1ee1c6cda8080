/*
 * Holds the eagerly created INSTANCE; the class itself has no fields or behavior.
 */
package unnamed;

/** The only value of a function that returns nothing. */
public final class Unit {
    public static final Unit INSTANCE = new Unit();
}
