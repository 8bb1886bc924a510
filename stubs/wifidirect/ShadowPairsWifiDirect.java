/*
 * STAND-IN for the phone's Wi-Fi Direct service, not part of the app. Robolectric's own
 * ShadowWifiP2pManager hands out a Channel without a context or service link and does not shadow
 * discoverPeers or requestPeers, so the framework code behind them throws a NullPointerException.
 * This shadow extends it: discoverPeers counts the searches and answers success, requestPeers
 * answers with the peers a test sets (none by default), connect and removeGroup are recorded, and
 * the channel handed to the app is kept so a test can give it connection info. It is registered
 * for every run in src/test/resources/robolectric.properties; its recorded state lives on between
 * tests until vider().
 */
package wifidirect;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

@Implements(WifiP2pManager.class)
public class ShadowPairsWifiDirect extends ShadowWifiP2pManager {

    /** The peers the next requestPeers answers with. */
    public static final List<WifiP2pDevice> pairs = new ArrayList<>();
    /** The last channel made by initialize, the number of discoverPeers and removeGroup calls, the last connect. */
    public static Channel canal;
    public static int recherches, departs;
    public static WifiP2pConfig connexion;

    @Override
    @Implementation
    protected Channel initialize(Context context, Looper looper, ChannelListener listener) {
        canal = super.initialize(context, looper, listener);
        return canal;
    }

    @Implementation
    protected void discoverPeers(Channel c, ActionListener listener) {
        recherches++;
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    @Implementation
    protected void requestPeers(Channel c, PeerListListener listener) {
        final WifiP2pDeviceList liste = new WifiP2pDeviceList(new ArrayList<>(pairs));
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(liste));
    }

    @Override
    @Implementation
    protected void connect(Channel c, WifiP2pConfig config, ActionListener listener) {
        connexion = config;
        super.connect(c, config, listener);
    }

    @Override
    @Implementation
    protected void removeGroup(Channel c, ActionListener listener) {
        departs++;
        super.removeGroup(c, listener);
    }

    /** Robolectric does not call resetters of shadows registered in robolectric.properties: tests call this. */
    public static void vider() {
        pairs.clear();
        canal = null;
        recherches = departs = 0;
        connexion = null;
    }
}
