/*
 * Holds platform-view state for a Flutter engine and implements PlatformViewDelegate with small
 * behaviour. Attaching or detaching an accessibility bridge stores it in, or clears it from,
 * viewState. No id counts as a virtual view. Constructing a renderer also creates the shared
 * BridgeCall instance if none exists yet.
 */
package unnamed;

import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceControl;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.HashSet;

public final class PlatformViewRenderer implements PlatformViewDelegate {
    public BaseActivity surfaceProducer;
    public RendererBackend renderer;
    public ObserverOwner imageReader;
    public DecodeState listener;
    public FlutterJNI flutterJNI = null;
    public Surface surface = null;
    public SurfaceControl surfaceControl = null;
    public final HashSet pendingViews = new HashSet();
    public final DecodeState flushCallback = new DecodeState(23, this);
    public final ViewState viewState = new ViewState();
    public final SparseArray viewsById = new SparseArray();
    public final SparseArray viewLayers = new SparseArray();
    public final ArrayList pendingOps = new ArrayList();
    public final ArrayList surfaceOps = new ArrayList();

    public PlatformViewRenderer() {
        // Creates the shared bridge instance on first use
        if (BridgeCall.instance == null) {
            BridgeCall.instance = new BridgeCall(12);
        }
    }

    @Override
    public void attachBridge(io.flutter.view.AccessibilityBridge bridge) {
        this.viewState.view = bridge;
    }

    @Override
    public boolean isVirtualView(int id) {
        return false;
    }

    @Override
    public void clearView(final int id) {
        // An id with no entry in viewsById returns without any effect.
        if (this.viewsById.get(id) == null) {
            return;
        }
        Checks.fail();
    }

    @Override
    public void detachBridge() {
        this.viewState.view = null;
    }
}
