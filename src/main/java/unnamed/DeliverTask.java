package unnamed;

import co.melbenor.vpnhub.MainActivity;

/**
 * Runnable that hands the value (a map or text) to the target's deliver method.
 */
public final class DeliverTask implements Runnable {
   public final int kind;
   public final BridgeCallback target;
   public final Object map;

   public DeliverTask(BridgeCallback target, Object map, int kind) {
      this.kind = kind;
      this.target = target;
      this.map = map;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      Object map = this.map;
      BridgeCallback target = this.target;
      // Every kind value takes the same path, so kind changes nothing observable here.
      switch (kind) {
         case 0:
            kind = MainActivity.DEFAULT_STATE;
            target.deliver(map);
            break;
         default:
            kind = MainActivity.DEFAULT_STATE;
            target.deliver(map);
      }
   }
}
