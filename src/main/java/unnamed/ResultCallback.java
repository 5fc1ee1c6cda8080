/*
 * Callback that receives a channel segment result together with an integer code.
 */
package unnamed;

public interface ResultCallback {
    void onResult(ChannelSegment callResult, int code);
}
