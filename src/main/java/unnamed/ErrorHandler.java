/*
 * A callback that receives a throwable and returns whether it handled it.
 */
package unnamed;

public interface ErrorHandler extends Base {
    boolean handle(Throwable th);
}
