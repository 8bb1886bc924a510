/*
 * Robolectric tests of the app's Wi-Fi Direct sharing, driven by the system's P2P broadcasts and
 * by plain sockets on 127.0.0.1. In the client test a ServerSocket plays the owner: it reads the
 * address the app sends, then writes a race as a boolean, two ints, a row count, the rows and a
 * length-prefixed byte array. The app's statics and a pixel of its display buffer are then
 * checked. The owner tests open the app's listener with the Wi-Fi button, connect a socket as a
 * client and decode the same stream from TaskWifiEmissionData. The remaining tests check the peer
 * dialog, the group leave on long click and the warning shown when Wi-Fi Direct is off.
 */
package com.calvavik.minizchrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wifidirect.ShadowPairsWifiDirect;

/**
 * Wi-Fi Direct sharing of the race, over 127.0.0.1. The owner and the client share the app's statics in this
 * JVM, so each side is tested against a plain socket peer. The owner's listener stays open on port 8988 for the
 * whole JVM once the button has opened it, so the client test (which must bind 8988 itself) runs first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WifiTest {

    @Test
    public void clientConnecteEnvoieSonAdresseRecoitLaCourseEtLAffiche() throws Exception {
        // Each test first resets the shared statics so rows, frames and toasts from a previous
        // test cannot satisfy its assertions.
        Etat.reinitialiser();
        Etat.demarrer();
        viderCourse();
        // An old row and frame are seeded so the exact-equality checks below prove the received
        // race replaces the old one instead of being appended to it.
        MainActivity.tableCourse.add(ligne(99, "Ancienne", 1));
        MainActivity.tramesCourse.add((byte) 1);
        // The Passage cell of the first row: yellow once its car has finished
        int x = MainActivity.bmpTampon.getWidth() / 2 + 6, y = MainActivity.bmpTampon.getHeight() / MainActivity.nbreLignesAffichees + 6;
        // Row 99 has not finished, so the cell is not yellow yet; x is the buffer's middle plus 6
        // and y is 6 pixels below the first line band, for example 46 for a 400-pixel buffer
        // showing 10 lines.
        assertEquals(0xFFDCFFFF, MainActivity.bmpTampon.getPixel(x, y));

        // Backlog 1 on loopback, and the 5-second timeout makes accept fail instead of hanging if
        // the app never connects.
        try (ServerSocket proprietaire = new ServerSocket(MainActivity.PORT_WIFI, 1, InetAddress.getByName("127.0.0.1"))) {
            proprietaire.setSoTimeout(5000);
            // The group forms with this phone as client: the receiver starts TaskWifiEmissionIpClient
            connexionCommeClient();
            // Value 1 is the mode the app takes when the group info says it is not the owner, and
            // hostIpWifi is the owner address given in that info.
            assertEquals(1, MainActivity.wifiModeClientServeur);
            assertEquals("127.0.0.1", MainActivity.hostIpWifi);

            List<MainActivity.TableCourse> lignes = Arrays.asList(ligne(3, "Alain Prost", 12), ligne(7, "Ayrton Senna", 11));
            lignes.get(0).statutEndRace = true;
            // The negative bytes -1 and -128 check that frames travel as raw bytes and keep their
            // sign.
            byte[] trames = {0x3A, 7, -1, 0, 42, 13, -128};
            try (Socket client = proprietaire.accept()) {
                client.setSoTimeout(5000);
                assertEquals("127.0.0.1", new DataInputStream(client.getInputStream()).readUTF());
                DataOutputStream sortie = new DataOutputStream(client.getOutputStream());
                // From here the write order is the protocol: the app must read these fields in the
                // same order, and the owner test decodes the same layout.
                sortie.writeBoolean(false);
                sortie.writeInt(5);
                sortie.writeInt(60);
                sortie.writeInt(lignes.size());
                for (MainActivity.TableCourse l : lignes) {
                    sortie.writeInt(l.id);
                    sortie.writeUTF(l.pilote);
                    // After the id and name, each row carries eleven ints in the order that
                    // entiers gives.
                    for (int v : entiers(l)) sortie.writeInt(v);
                    sortie.writeBoolean(l.statutEndRace);
                }
                sortie.writeInt(trames.length);
                sortie.write(trames);
                sortie.flush();
            }
            // The owner leaves: the client ends its reading loop with a toast once the race is drawn
            attendreToast("Wi-Fi : java.io.EOFException");

            assertEquals("127.0.0.1", MainActivity.localIpWifi);
            assertEquals(5, MainActivity.fichierTempsSecu);
            assertEquals(60, MainActivity.fichierLimiteTemps);
            // The rows are compared through decrire, so two lists match only if every field,
            // including statutEndRace, matches.
            assertEquals(decrire(lignes), decrire(MainActivity.tableCourse));
            assertEquals(octets(trames), MainActivity.tramesCourse);
            // The display table must also hold the received rows, not just the race table.
            assertEquals(decrire(lignes), decrire(Affichage.tableAffichage));
            // Alain Prost is now the first row and has finished, so the same cell turns yellow.
            assertEquals(0xFFFFFF00, MainActivity.bmpTampon.getPixel(x, y));
        }
    }

    @Test
    public void proprietaireEnregistreLeClientEtLuiEnvoieLaCourse() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        viderCourse();
        // The enabled broadcast must reach the app before the click, or the button only shows a
        // warning, as the last test shows.
        etatP2P(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        assertTrue(MainActivity.wifiP2PActif);

        activite.findViewById(R.id.mainImageButtonWifi).performClick();

        try (Socket client = new Socket("127.0.0.1", MainActivity.PORT_WIFI)) {
            client.setSoTimeout(5000);
            // The address sent is not the socket's real peer, so the toast below proves the owner
            // reports what the client wrote.
            new DataOutputStream(client.getOutputStream()).writeUTF("192.168.49.23");
            attendreToast("Client Wi-Fi : 192.168.49.23");

            List<MainActivity.TableCourse> lignes = Arrays.asList(ligne(4, "Jim Clark", 20), ligne(9, "Id : 9", 18));
            lignes.get(1).statutEndRace = true;
            // The race is filled only after the client is registered, so the emission task has a
            // recipient.
            MainActivity.tableCourse.addAll(lignes);
            byte[] trames = {1, 2, 3, -4, 0x7F};
            MainActivity.tramesCourse.addAll(octets(trames));
            // ParamTempsSecu is the safety time that is sent here, while the limit sent comes from
            // fichierLimiteTemps.
            MainActivity.ParamTempsSecu = 7;
            MainActivity.fichierLimiteTemps = 45;       // a loaded file's limit wins over ParamLimiteTemps
            // run() is called on this thread instead of being started, so the stream below can be
            // read without extra synchronisation.
            new MainActivity.TaskWifiEmissionData().run();

            DataInputStream entree = new DataInputStream(client.getInputStream());
            assertFalse(entree.readBoolean());
            assertEquals(7, entree.readInt());
            assertEquals(45, entree.readInt());
            List<MainActivity.TableCourse> recues = new ArrayList<>();
            for (int n = entree.readInt(); n > 0; n--) {
                MainActivity.TableCourse l = new MainActivity.TableCourse();
                l.id = entree.readInt();
                l.pilote = entree.readUTF();
                l.tour = entree.readInt();
                l.timestamp = entree.readInt();
                l.temps = entree.readInt();
                l.tempsSection1 = entree.readInt();
                l.tempsSection2 = entree.readInt();
                l.tempsSection3 = entree.readInt();
                l.tempsSection4 = entree.readInt();
                l.rapide = entree.readInt();
                l.lent = entree.readInt();
                l.stat = entree.readInt();
                l.tension = entree.readInt();
                l.statutEndRace = entree.readBoolean();
                recues.add(l);
            }
            assertEquals(decrire(lignes), decrire(recues));
            // The frames are length-prefixed: the count first, then exactly that many bytes.
            byte[] recu = new byte[entree.readInt()];
            entree.readFully(recu);
            assertEquals(octets(trames), octets(recu));
        }
    }

    @Test
    public void proprietaireResteAlEcouteApresUnClientPartiSansAdresse() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        etatP2P(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        activite.findViewById(R.id.mainImageButtonWifi).performClick();

        // This connection closes without sending an address; the test expects the owner to survive
        // that end of stream and accept the next client.
        new Socket("127.0.0.1", MainActivity.PORT_WIFI).close();
        try (Socket client = new Socket("127.0.0.1", MainActivity.PORT_WIFI)) {
            new DataOutputStream(client.getOutputStream()).writeUTF("192.168.49.61");
            attendreToast("Client Wi-Fi : 192.168.49.61");
        }
    }

    @Test
    public void rechercheDesPairsConnexionAuPairToucheEtDepartDuGroupe() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        // The counters and the peer list of the shadow are cleared so that the counts of 1 below
        // come from this test alone.
        ShadowPairsWifiDirect.vider();
        etatP2P(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        WifiP2pDevice pair = new WifiP2pDevice();
        pair.deviceName = "Chrono B";
        pair.deviceAddress = "02:00:00:00:00:0b";
        pair.status = WifiP2pDevice.AVAILABLE;
        View bouton = activite.findViewById(R.id.mainImageButtonWifi);

        bouton.performClick();
        assertEquals(1, ShadowPairsWifiDirect.recherches);
        AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogue.isShowing());
        assertEquals("Wi-Fi Direct", shadowOf(dialogue).getTitle().toString());
        // No peers are known yet, so the dialog opens empty.
        assertEquals(0, dialogue.getListView().getCount());

        // The search finds the peer after the dialog opened: the list shows it
        ShadowPairsWifiDirect.pairs.add(pair);
        // A peers-changed broadcast makes the app fetch the list again, and the open dialog shows
        // the new peer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        Etat.attendre(0);
        assertEquals(1, dialogue.getListView().getCount());
        // The AVAILABLE status is shown as "Disponible" after the name and " :  ", with two
        // spaces.
        assertEquals("Chrono B :  Disponible", dialogue.getListView().getItemAtPosition(0));
        shadowOf(dialogue).clickOnItem(0);
        // Tapping the row asks for a connection to that peer's device address.
        assertEquals("02:00:00:00:00:0b", ShadowPairsWifiDirect.connexion.deviceAddress);

        // The long click must return true, meaning it is consumed, and must request exactly one
        // group leave.
        assertTrue(bouton.performLongClick());
        assertEquals(1, ShadowPairsWifiDirect.departs);
    }

    @Test
    public void sansWifiDirectLeBoutonPrevientSeulement() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        // The state is enabled and then disabled, so the false flag results from the disabled
        // broadcast and not from a default value.
        etatP2P(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        etatP2P(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        assertFalse(MainActivity.wifiP2PActif);

        activite.findViewById(R.id.mainImageButtonWifi).performClick();

        assertEquals("Activez le Wi-Fi Direct", ShadowToast.getTextOfLatestToast());
        // The click opens no peer dialog in this case.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---------------------------------------------------------------------------------------------

    /** The system's broadcast of the Wi-Fi P2P state, caught by the app's registered receiver. */
    private static void etatP2P(int etat) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, etat);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Etat.attendre(0) is called before returning, so the caller's assertions come after the
        // broadcast is sent.
        Etat.attendre(0);
    }

    /** A group formed with 127.0.0.1 as its owner, told by the system's connection broadcast. */
    private static void connexionCommeClient() throws Exception {
        WifiP2pManager manager = (WifiP2pManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_P2P_SERVICE);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        shadowOf(manager).setConnectionInfo(ShadowPairsWifiDirect.canal, info);
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Etat.attendre(0);
    }

    private static void attendreToast(String texte) {
        // Polls at most 250 times, stopping early once the toast matches, then asserts so that a
        // missing toast fails with both texts instead of looping forever.
        for (int i = 0; i < 250 && !texte.equals(ShadowToast.getTextOfLatestToast()); i++) Etat.attendre(20);
        assertEquals(texte, ShadowToast.getTextOfLatestToast());
    }

    private static void viderCourse() {
        // The race statics are cleared under objetSynchro, so code holding that lock never sees
        // them half cleared.
        synchronized (MainActivity.objetSynchro) {
            MainActivity.tableCourse.clear();
            MainActivity.tramesCourse.clear();
            MainActivity.fichierTempsSecu = MainActivity.fichierLimiteTemps = 0;
            MainActivity.idVoitureSelectionnee = 0;
            MainActivity.indexFirstLine = 0;
        }
    }

    /**
     * Every field is offset by the id, so no two rows are alike: for id 3 the timestamp is 60003,
     * temps is 9003, lent is -9903 and stat is 0; for id 7 stat is 1.
     */
    private static MainActivity.TableCourse ligne(int id, String pilote, int tour) {
        MainActivity.TableCourse l = new MainActivity.TableCourse();
        l.id = id;
        l.pilote = pilote;
        l.tour = tour;
        l.timestamp = 60000 + id;
        l.temps = 9000 + id;
        l.tempsSection1 = 2000 + id;
        l.tempsSection2 = 2100 + id;
        l.tempsSection3 = 2200 + id;
        l.tempsSection4 = 2300 + id;
        l.rapide = 8800 + id;
        l.lent = -(9900 + id);
        l.stat = id % 3;
        l.tension = 5;
        return l;
    }

    /**
     * The order matches the wire order after the name, so it serves both to write rows and to
     * compare them.
     */
    private static int[] entiers(MainActivity.TableCourse l) {
        return new int[]{l.tour, l.timestamp, l.temps, l.tempsSection1, l.tempsSection2, l.tempsSection3, l.tempsSection4,
                l.rapide, l.lent, l.stat, l.tension};
    }

    /**
     * Each row becomes one string of the id, name, eleven ints and end flag, which gives lists a
     * field-by-field equality.
     */
    private static List<String> decrire(List<MainActivity.TableCourse> lignes) {
        List<String> texte = new ArrayList<>();
        for (MainActivity.TableCourse l : lignes)
            texte.add(l.id + " " + l.pilote + " " + Arrays.toString(entiers(l)) + " " + l.statutEndRace);
        return texte;
    }

    /**
     * Bytes are boxed into a list so they compare directly with tramesCourse.
     */
    private static List<Byte> octets(byte[] tableau) {
        List<Byte> liste = new ArrayList<>();
        for (byte b : tableau) liste.add(b);
        return liste;
    }
}
