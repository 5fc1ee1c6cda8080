/*
 * Runs a coroutine body as a job of its own. The constructor links it to the parent job found in
 * the given context and adds itself to that context. Results flow through resumeWith and
 * tryMakeCompleting, and the final state reaches onSuccess or onCancelled, which subclasses may
 * override. dispatchInvoke starts the body in a way chosen by the kind derived from its start
 * value.
 */
package unnamed;

public abstract class ScopedCoroutine extends JobSupport implements Continuation, CoroutineScope {
   public final Combinator context;

   public ScopedCoroutine(Combinator context, boolean active) {
      super(active);
      // Parent linking uses the incoming context's JOB_KEY entry before this job is added to the
      // stored context.
      this.initParentJob((JobSupport) context.createHandle(ContextMap.JOB_KEY));
      this.context = context.andThen(this);
   }

   @Override
   public final void onCompletionInternal(Object state) {
      if (state instanceof CompletedExceptionally) {
         CompletedExceptionally failure = (CompletedExceptionally) state;
         // A failure counts as handled when its HANDLED field is non-zero.
         this.onCancelled(failure.cause, CompletedExceptionally.HANDLED.get(failure) != 0);
         return;
      }

      this.onSuccess(state);
   }

   public void onCancelled(Throwable cause, boolean handled) {
   }

   public void onSuccess(Object value) {
   }

   public final void dispatchInvoke(int start, ScopedCoroutine receiver, Block block) {
      int kind = ProgressFormatter.kindOf(start);
      if (kind != 0) {
         // Kind 1 leaves the coroutine unstarted
         if (kind != 1) {
            if (kind != 2) {
               if (kind != 3) {
                  throw new CoroutineStateException();
               }

               // Kind 3 runs the block on the calling thread with the thread context swapped in,
               // always restoring it afterwards. A throw completes the job with a Failure, and a
               // non-suspended result completes it directly.
               Object result;
               try {
                  Object previous = Closeables.updateThreadContext(this.context, null);
                  try {
                     SystemIo.beforeCheckcastToFunctionOfArity(2, block);
                     result = block.invoke(receiver, this);
                  } finally {
                     Closeables.restoreThreadContext(this.context, previous);
                  }
               } catch (Throwable e) {
                  this.resumeWith(new Failure(e));
                  return;
               }

               if (result != Suspended.COROUTINE_SUSPENDED) {
                  this.resumeWith(result);
                  return;
               }
            } else {
               // Kind 2 creates and resumes the body without catching failures here.
               VpnUtils.intercepted(((Invokable) block).create(this, receiver)).resumeWith(Unit.INSTANCE);
            }
         }

         return;
      }

      // Kind 0 starts the intercepted body; a failure at start both completes the job and is
      // rethrown to the caller.
      try {
         SystemIo.startCoroutine(VpnUtils.intercepted(((Invokable) block).create(this, receiver)), Unit.INSTANCE);
      } catch (Throwable e) {
         this.resumeWith(new Failure(e));
         throw e;
      }
   }

   @Override
   public final Combinator getContext() {
      return this.context;
   }

   @Override
   public final Combinator getCoroutineContext() {
      return this.context;
   }

   @Override
   public final void resumeWith(Object result) {
      Throwable exception = Result.exceptionOrNull(result);
      Object state;
      if (exception == null) {
         state = result;
      } else {
         state = new CompletedExceptionally(exception, false);
      }

      state = this.tryMakeCompleting(state);
      // When completion must wait for children, afterCompletion is not called here.
      if (state != JobSymbols.COMPLETING_WAITING_CHILDREN) {
         this.afterCompletion(state);
      }

   }

   @Override
   public final String nameString() {
      return this.getClass().getSimpleName().concat(" was cancelled");
   }

   @Override
   public final void handleException(CoroutineStateException exception) {
      VpnUtils.handleCoroutineException(this.context, exception);
   }
}
