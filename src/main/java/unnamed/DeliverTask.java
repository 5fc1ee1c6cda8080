package unnamed;

/**
 * Runnable that hands the value (a map or text) to the target's deliver method.
 */
public final class DeliverTask implements Runnable {
   public final int kind;
   public final BridgeCallback target;
   public final Object value;

   public DeliverTask(BridgeCallback target, Object value, int kind) {
      this.kind = kind;
      this.target = target;
      this.value = value;
   }

   @Override
   public final void run() {
      // Every kind value takes the same path, so kind changes nothing observable here.
      switch (kind) {
         case 0:
            target.deliver(value);
            break;
         default:
            target.deliver(value);
      }
   }
}
