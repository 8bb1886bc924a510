package com.calvavik.minizchrono;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;

/**Receiver Intent WiFi Direct
 * c'est un receiver d'intent muni d'un simple constructeur
 * deux variables globales, non initialisé manager et channel injectés par le constructeur à la création
 * la méthode perso onReceive: la réelle intelligence, tests Intent action et actions
*/
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver
{
    /** Initialisation variables WiFiDirect*/
    private WifiP2pManager manager;
    private Channel channel;
    /**
     * Only the difference between the two values matters. They are stored in
     * MainActivity.wifiModeClientServeur and compared against SERVEUR on disconnection.
     */
    private static final int CLIENT=1;
    static final int SERVEUR=2;

    /**constructeur : initialisation des deux injections du constructeur*/
    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, Channel channel)
    {
        this.manager = manager;
        this.channel = channel;
    }

    /**
     * Méthode principale : traitement des intents WiFi P2P selon leur action
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null action matches none of the constant.equals tests below, so the intent is ignored.
        String action = intent.getAction();
        /** premier test systématique sur l'ensemble des intent WiFi : mémorise si le WiFi P2P est activé ou non*/
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
        {
            // Set to true in the main activity depending on the Wi-Fi state.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,-1);

            //si état != activé alors wifiP2P inactif
            if(state != WifiP2pManager.WIFI_P2P_STATE_ENABLED)
            {
                // Any state other than enabled clears the flag, including the -1 default used when
                // the extra is absent.
                MainActivity.wifiP2PActif=false;
            }
            else
            {
                MainActivity.wifiP2PActif=true;
            }
        }
        /** deuxième test systématique sur l'ensemble des intent WiFi : si changement Peers Wifi P2P alors création de la liste des potentiels interlocuteurs*/
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
        {
            if (manager != null)
            {
                // requestPeers is asynchronous, so the lists are only updated when the callback
                // runs, not before this method returns.
                manager.requestPeers(channel, new PeerListListener()
                {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peersAvailable)
                    {
                        // peers and peersName are both rebuilt under the peers lock, so index i of
                        // peersName always labels index i of peers.
                        synchronized (MainActivity.peers)
                        {

                            MainActivity.peers.clear();
                            MainActivity.peers.addAll(peersAvailable.getDeviceList());
                            // etat is declared outside the loop. A status matching no case keeps
                            // the previous device's label, and gets an empty label if it is the
                            // first device.
                            String etat ="";
                            // creation de la liste
                            MainActivity.peersName.clear();
                            for(int i=0;i<MainActivity.peers.size();i++)
                            {
                                switch (MainActivity.peers.get(i).status)
                                {
                                    case WifiP2pDevice.AVAILABLE :
                                                                   etat = " :  Disponible";
                                                                   break;
                                    case WifiP2pDevice.CONNECTED:
                                                                   etat = " :  OK connecté";
                                                                   break;
                                    case WifiP2pDevice.INVITED:
                                                                   etat = " :  Attente de connexion ...";
                                                                   break;
                                    case WifiP2pDevice.FAILED:
                                                                    etat = " :  Echec, recommencez ...";
                                                                    break;
                                    case WifiP2pDevice.UNAVAILABLE :
                                                    etat = " :  Indisponible";
                                                    break;
                                }
                                MainActivity.peersName.add(MainActivity.peers.get(i).deviceName+etat);
                            }
                            // The listener runs on the channel's looper, the UI thread: the list shown follows
                            if (MainActivity.peersAdapter != null) MainActivity.peersAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

        }
        /** troisième test systématique sur l'ensemble des intent WiFi : si changement des connexions, alors activation des bonnes icônes */
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
        {
            // Without a manager there is nothing to query, so neither the connection info nor the
            // disconnection reset is handled.
            if (manager == null)
            {
                return;
            }

            // On récupère l'état de la connexion
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            // On demande les informations de connexion
            manager.requestConnectionInfo(channel, new ConnectionInfoListener()
            {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo)
                {
                    /** si groupe formé alors */
                    if(p2pInfo.groupFormed)
                    {
                        // lancement Thread de notification
                        Thread threadNotificationConnexion = new Thread (new MainActivity.TaskNotificationConnexion());
                        // The notification starts on every connection change that reports a formed
                        // group, not only the first one.
                        threadNotificationConnexion.start();

                        // On est le propriétaire du groupe (serveur) ?
                        if (p2pInfo.isGroupOwner)
                        {
                            // Notification et mise en place des interfaces
                            MainActivity.mainImageButtonWifi.setImageResource(R.drawable.wifionserveur);
                            MainActivity.wifiModeClientServeur = SERVEUR;
                            // In both roles hostIpWifi holds the group owner's address. As owner,
                            // that is this device's own address.
                            MainActivity.hostIpWifi=p2pInfo.groupOwnerAddress.getHostAddress();

                        }
                        else
                        {
                            // Alors on est le client
                            // Notification et mise en place des interfaces
                            MainActivity.mainImageButtonWifi.setImageResource(R.drawable.wifionclient);
                            MainActivity.wifiModeClientServeur = CLIENT;
                            MainActivity.hostIpWifi=p2pInfo.groupOwnerAddress.getHostAddress();
                            // Chaque Client émet son IP vers le Serveur
                            new Thread (new MainActivity.TaskWifiEmissionIpClient()).start();
                        }

                    }

                }
            });

            // Perte de connexion : remise à zéro de l'IHM et des adresses
            if (!networkInfo.isConnected())
            {
                // Every mode other than SERVEUR, including a mode never set, takes the client
                // branch, which also plays the beep. wifiModeClientServeur itself is not reset
                // here.
                if(MainActivity.wifiModeClientServeur == SERVEUR)
                {
                    MainActivity.mainImageButtonWifi.setImageResource(R.drawable.wifioff);
                    MainActivity.hostIpWifi = null;
                    MainActivity.localIpWifi = null;
                }
                else
                {
                    MainActivity.mainImageButtonWifi.setImageResource(R.drawable.wifioff);
                    MainActivity.hostIpWifi = null;
                    MainActivity.localIpWifi = null;
                    // Notification BIP
                    new Thread (new MainActivity.TaskNotificationBip()).start();
                }
            }
        }
    }
}
