/*
 * Opens the flutter/restoration channel with the shared codec and installs a DecodeState handler
 * bound to this object. The fields hold restoration bytes, a waiting callback and progress flags.
 */
package unnamed;

import java.util.HashMap;

public final class RestorationBridge {
    public final AppMetadata channel;
    public final boolean enabled;
    public byte[] restorationData;
    public BridgeCallback waitingForData;
    public boolean isRestoring = false;
    public boolean isPending = false;

    public RestorationBridge(Messenger messenger, boolean enabled) {
        MessageCodecs messageCodecs = MessageCodecs.INSTANCE;
        DecodeState decodeState = new DecodeState(27, this);
        AppMetadata appMetadata = new AppMetadata(messenger, "flutter/restoration", messageCodecs);
        this.channel = appMetadata;
        this.enabled = enabled;
        appMetadata.setMessageHandler(decodeState);
    }

    /**
     * The map reports enabled as true no matter what the enabled field holds, and data may be
     * null.
     */
    public static HashMap packData(byte[] data) {
        HashMap map = new HashMap();
        map.put("enabled", Boolean.TRUE);
        map.put("data", data);
        return map;
    }
}
