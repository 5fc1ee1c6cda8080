package unnamed;

import co.melbenor.vpnhub.MainActivity;

import java.util.Map;

/**
 * Runnable that hands the map to the target's deliver method.
 */
public final class DeliverTask implements Runnable {
   public final int kind;
   public final BridgeCallback target;
   public final Map map;

   public DeliverTask(BridgeCallback target, Map map, int kind) {
      this.kind = kind;
      this.target = target;
      this.map = map;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      Map map = this.map;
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
