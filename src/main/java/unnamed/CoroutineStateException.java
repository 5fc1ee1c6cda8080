package unnamed;

/** A coroutine start kind that does not exist. */
public final class CoroutineStateException extends RuntimeException {
}
