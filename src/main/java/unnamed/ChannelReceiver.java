/*
 * Receives one element from a MessageChannel for an iterator-style caller, storing it in result
 * and answering whether one was obtained. Each attempt claims a cell by incrementing the channel's
 * receivers counter, maps the counter to a segment and cell, and asks the channel to update that
 * cell; lost cells are skipped by claiming the next counter. When the cell says the receiver must
 * wait, a cancellable continuation is obtained and the cell is retried with this object as the
 * waiter. continuation is non-null only while such a wait is being set up or pending.
 */
package unnamed;

public final class ChannelReceiver implements ResultCallback {
    /**
     * Set just before a waiting attempt and cleared once an element or a close settles it;
     * onResult does nothing while it is null.
     */
    public CancellableContinuation continuation;
    public final MessageChannel channel;
    /**
     * Starts as NO_RESULT, then holds either the last received element or CLOSED.
     */
    public Object result;

    public ChannelReceiver(MessageChannel messageChannel) {
        this.channel = messageChannel;
        this.result = ChannelConstants.NO_RESULT;
    }

    // Returns TRUE once an element is stored in result, FALSE when the channel is closed,
    // or the suspension result while waiting for a sender.
    public final Object receive(SuspendFrame frame) {
        try {
            MessageChannel channel = this.channel;
            // The segment search starts from the channel's current receive segment and moves
            // forward as retries find later segments.
            ChannelSegment segment = (ChannelSegment) MessageChannel.receiveSegment.get(channel);
            while (true) {
                // Checked before every claim, so a closed channel consumes no more indices; a
                // close with a cause throws that cause instead of returning FALSE.
                if (channel.isClosedForReceive(MessageChannel.senders.get(channel), true)) {
                    this.result = ChannelConstants.CLOSED;
                    Throwable cause = channel.closeCause();
                    if (cause != null) {
                        throw cause;
                    }
                    return Boolean.FALSE;
                }
                // getAndIncrement gives each receiver a distinct index even under contention.
                long index = MessageChannel.receivers.getAndIncrement(channel);
                // For example, if SEGMENT_SIZE were 32, index 70 maps to segment 2, cell 6.
                long segmentId = index / ChannelConstants.SEGMENT_SIZE;
                int cell = (int) (index % ChannelConstants.SEGMENT_SIZE);
                ChannelSegment current;
                if (segment.id != segmentId) {
                    current = channel.findSegment(segmentId, segment);
                    // A null segment means no usable segment has that id; the claimed index is
                    // abandoned and a new one is taken.
                    if (current == null) {
                        continue;
                    }
                } else {
                    current = segment;
                }
                // A null waiter asks for an element without registering to wait.
                Object received = channel.updateCellReceive(current, cell, index, null);
                Marker suspend = ChannelConstants.SUSPEND;
                if (received != suspend) {
                    Marker failed = ChannelConstants.FAILED;
                    // FAILED means this cell cannot deliver; if the index lies before bufferEnd
                    // the segment's earlier cells are cleaned first, then the next index is
                    // claimed starting from this segment.
                    if (received == failed) {
                        if (index < channel.bufferEnd()) {
                            current.cleanPrevious();
                        }
                        segment = current;
                        continue;
                    }
                    // SUSPEND_NO_WAITER means no element is ready yet, so the caller has to wait.
                    if (received == ChannelConstants.SUSPEND_NO_WAITER) {
                        CancellableContinuation cancellable = Closeables.obtainCancellable(VpnUtils.intercepted(frame));
                        suspended: {
                            try {
                                // Stored before the retry because the retry passes this object as
                                // the waiter and onResult reads this field.
                                this.continuation = cancellable;
                                Object retried = channel.updateCellReceive(current, cell, index, this);
                                // SUSPEND means the waiter is now registered in the cell; the
                                // continuation is handed the segment and cell and stays suspended.
                                if (retried == suspend) {
                                    onResult(current, cell);
                                } else {
                                    Boolean hasNext;
                                    // The cell was lost after all, so the same claim-and-update
                                    // loop runs again, now always passing this object as the
                                    // waiter.
                                    if (retried == failed) {
                                        if (index < channel.bufferEnd()) {
                                            current.cleanPrevious();
                                        }
                                        ChannelSegment nextSegment = (ChannelSegment) MessageChannel.receiveSegment.get(channel);
                                        while (true) {
                                            if (channel.isClosedForReceive(MessageChannel.senders.get(channel), true)) {
                                                // On close the waiter is taken out of continuation
                                                // before it is resumed, with FALSE for a plain close
                                                // or a Failure carrying the close cause.
                                                CancellableContinuation waiting = this.continuation;
                                                waiting.getClass();
                                                this.continuation = null;
                                                this.result = ChannelConstants.CLOSED;
                                                Throwable closeCause = channel.closeCause();
                                                if (closeCause == null) {
                                                    waiting.resumeWith(Boolean.FALSE);
                                                    break suspended;
                                                }
                                                waiting.resumeWith(new Failure(closeCause));
                                                break suspended;
                                            }
                                            long nextIndex = MessageChannel.receivers.getAndIncrement(channel);
                                            long nextSegmentId = nextIndex / ChannelConstants.SEGMENT_SIZE;
                                            int nextCell = (int) (nextIndex % ChannelConstants.SEGMENT_SIZE);
                                            ChannelSegment candidate;
                                            if (nextSegment.id != nextSegmentId) {
                                                candidate = channel.findSegment(nextSegmentId, nextSegment);
                                                if (candidate == null) {
                                                    continue;
                                                }
                                            } else {
                                                candidate = nextSegment;
                                            }
                                            Object value = channel.updateCellReceive(candidate, nextCell, nextIndex, this);
                                            if (value == ChannelConstants.SUSPEND) {
                                                onResult(candidate, nextCell);
                                                break suspended;
                                            }
                                            if (value == ChannelConstants.FAILED) {
                                                if (nextIndex < channel.bufferEnd()) {
                                                    candidate.cleanPrevious();
                                                }
                                                nextSegment = candidate;
                                                continue;
                                            }
                                            // With a waiter supplied, the channel is not expected
                                            // to report SUSPEND_NO_WAITER again.
                                            if (value == ChannelConstants.SUSPEND_NO_WAITER) {
                                                throw new IllegalStateException("unexpected");
                                            }
                                            // Any other value is the element itself: earlier cells
                                            // are cleaned, it is stored, the wait is cleared and
                                            // TRUE is passed on below.
                                            candidate.cleanPrevious();
                                            this.result = value;
                                            this.continuation = null;
                                            hasNext = Boolean.TRUE;
                                            break;
                                        }
                                    } else {
                                        current.cleanPrevious();
                                        this.result = retried;
                                        this.continuation = null;
                                        hasNext = Boolean.TRUE;
                                    }
                                    // Resumes in the continuation's own resumeMode; the suspended
                                    // block skips this step when the continuation was registered
                                    // or already resumed above.
                                    cancellable.resumeImpl(hasNext, cancellable.resumeMode, null);
                                }
                            } catch (Throwable error) {
                                // If anything throws after the continuation was obtained, its
                                // claim is released before the error propagates.
                                cancellable.releaseClaimed();
                                throw error;
                            }
                        }
                        // The continuation's result is returned both when it was resumed above and
                        // when it is still registered in a cell.
                        return cancellable.getResult();
                    }
                    // An immediate element: earlier cells of the segment are cleaned and TRUE is
                    // returned without suspending.
                    current.cleanPrevious();
                    this.result = received;
                    return Boolean.TRUE;
                }
                // SUSPEND cannot come back for a null waiter, so reaching here fails the check.
                Checks.failCheck("unreachable");
                return null;
            }
        } catch (Throwable undeclared) {
            // The close cause and other checked throwables are rethrown unchanged without being
            // declared.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Hands the segment and cell where this receiver is registered to the waiting continuation, if
     * there is one.
     */
    @Override // unnamed.ResultCallback
    public final void onResult(ChannelSegment segment, int index) {
        CancellableContinuation cancellableContinuation = this.continuation;
        if (cancellableContinuation != null) {
            cancellableContinuation.onResult(segment, index);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
