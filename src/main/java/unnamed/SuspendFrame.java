package unnamed;

/** The frame of a suspend function: the continuation of its caller. */
public interface SuspendFrame extends kotlin.coroutines.Continuation<Object> {
}
