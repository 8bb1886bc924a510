package com.calvavik.minizchrono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/** Live timing in simple and in expert mode, through the shadow Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothTest {

    private static final String ADRESSE = "00:11:22:33:AA:BB";

    @Test
    public void modeSimpleLesToursDesDeuxVoituresArriventDansLaTable() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        appairer(true);

        connecter(activite, new String[]{"Chronomètre", "Feux"});

        BluetoothSocket socket = Bluetooth.socket[1];
        assertTrue(socket.isConnected());
        assertEquals(R.drawable.pattern_vert, shadowOf(MainActivity.mainButtonBluetooth.getBackground()).getCreatedFromResId());
        // The connection sound plays on its own thread
        Etat.attendreQue(() -> shadowOf(MainActivity.soundPoolConnexion).wasResourcePlayed(R.raw.connexion));
        assertTrue(shadowOf(MainActivity.soundPoolConnexion).wasResourcePlayed(R.raw.connexion));

        // Hex switch on: a clock frame (0x83), alone on the link, is listed in hex on the screen
        MainActivity.afficherTramesHexa = true;
        Bitmap ecran = Etat.ecran(activite);
        envoyer(socket, new byte[]{0x0B, 0x00, (byte) 0x83, 0x10, 0x27, 0x00, 0x00, 0x00, 0x00, 0x00, 0x5F});
        Etat.attendreQue(() -> ecran.getPixel(5, 5) == Color.WHITE);
        assertEquals(Arrays.asList("0B 00 83 10  27 00 00 00  00 00 5F "), MainActivity.tramesHexa);
        boolean ligneEcrite = false;        // the frame's line, under the two header lines and a blank one
        for (int y = 76; y < 100; y++) {
            for (int x = 10; x < 400; x++) ligneEcrite |= ecran.getPixel(x, y) != Color.WHITE;
        }
        assertTrue(ligneEcrite);
        MainActivity.afficherTramesHexa = false;

        // App in the background, its surface destroyed: the passage is still counted, and so are those after its return
        View fenetre = activite.getWindow().getDecorView();
        fenetre.setVisibility(View.INVISIBLE);
        Etat.attendreQue(() -> Etat.ecran(activite) == null);
        envoyer(socket, Etat.trameSimple(1001, 5000));
        Etat.attendreQue(() -> MainActivity.tramesCourse.size() == 13);
        fenetre.setVisibility(View.VISIBLE);
        Etat.attendreQue(() -> Etat.ecran(activite) != null);
        envoyer(socket, Etat.trameSimple(70000, 5600), Etat.trameSimple(1001, 15200), Etat.trameSimple(70000, 16600));
        Etat.attendreQue(() -> MainActivity.tramesCourse.size() == 4 * 13);

        assertEquals(2, MainActivity.tableCourse.size());
        MainActivity.TableCourse voiture1 = voiture(1001);
        MainActivity.TableCourse voiture2 = voiture(70000);
        assertEquals(1, voiture1.tour);
        assertEquals(10200, voiture1.temps);
        assertEquals(1, voiture2.tour);
        assertEquals(11000, voiture2.temps);
        assertEquals(10200, MainActivity.bestLap);
        // The race table was redrawn with both cars
        assertEquals(2, Affichage.tableAffichage.size());

        // As many cars as lines on the screen: the table still starts with the first car, under its header
        int lignes = MainActivity.nbreLignesAffichees;
        for (int id = 3; id <= lignes; id++) envoyer(socket, Etat.trameSimple(id, 20000));
        Etat.attendreQue(() -> {
            synchronized (MainActivity.objetSynchro) {          // the reception thread redraws meanwhile
                return Affichage.tableAffichage.stream().anyMatch(voiture -> voiture.id == lignes);
            }
        });
        assertSame(voiture(1001), Affichage.tableAffichage.get(0));

        // The chronometer goes away after a last byte: the read fails while the socket still says
        // connected, the reading stops, the link is closed and the loss told
        Thread chronometre = new Thread(() -> {
            try {
                envoyer(socket, new byte[]{0x0D});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        chronometre.start();
        chronometre.join();
        Etat.attendreQue(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(appel -> appel.getClassName().endsWith("TaskBluetoothReception1_Simple")));
        assertFalse(socket.isConnected());
        assertEquals("Liaison Bluetooth perdue", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ecranDesGraphesUneVoitureSansTourGardeSaBandeEtLaDispersionEstLEcartType() throws Exception {
        Etat.reinitialiser();
        MainActivity.ParamLimiteTemps = 30;         // every lap within the limit, the curves low in their band
        Activity activite = Etat.demarrer();
        MainActivity.modeAffichage = 3;             // the graphs screen
        appairer(true);
        connecter(activite, new String[]{"Chronomètre", "Feux"});
        BluetoothSocket socket = Bluetooth.socket[1];

        // Car 1001 passes once: no lap, its band stays grey. Car 70000 laps in 10 s and 12 s: the second band
        envoyer(socket, Etat.trameSimple(1001, 6000), Etat.trameSimple(70000, 5000), Etat.trameSimple(70000, 15000), Etat.trameSimple(70000, 27000));
        Etat.attendreQue(() -> MainActivity.tramesCourse.size() == 4 * 13);
        Etat.attendre(200);
        int haut = Etat.ecran(activite).getHeight() / MainActivity.ParamNbreGraphs;
        assertEquals(Color.WHITE, Etat.ecran(activite).getPixel(1, haut + 8));
        Bitmap deuxTours = dispersion(Etat.ecran(activite), haut);

        // Two more laps alike: the same spread, the same dispersion at the end of the band's title
        envoyer(socket, Etat.trameSimple(70000, 37000), Etat.trameSimple(70000, 49000));
        Etat.attendreQue(() -> MainActivity.tramesCourse.size() == 6 * 13);
        Etat.attendre(200);
        assertTrue(deuxTours.sameAs(dispersion(Etat.ecran(activite), haut)));
    }

    @Test
    public void bluetoothEteintSansAppareilOuConnexionRateeRienNeDemarre() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();

        // Bluetooth off: a real adapter then lists no paired device, so it is said before any list
        BluetoothDevice chrono = appairer(false);
        activite.findViewById(R.id.mainButtonBluetooth).performClick();
        Etat.attendre(0);
        assertEquals("Activez le Bluetooth", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(Bluetooth.bluetoothAdapter).setEnabled(true);
        shadowOf(Bluetooth.bluetoothAdapter).setBondedDevices(Collections.emptySet());
        activite.findViewById(R.id.mainButtonBluetooth).performClick();
        Etat.attendre(0);
        assertEquals("Aucun appareil appairé", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Bluetooth switched off between the device list and the link: activerConnexion says 1
        appairer(true);
        activite.findViewById(R.id.mainButtonBluetooth).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Bluetooth.bluetoothAdapter).setEnabled(false);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Etat.attendreQue(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Activez le Bluetooth", ShadowToast.getTextOfLatestToast());
        assertNull(Bluetooth.socket[1]);

        // The shadow hands out one socket: closed beforehand, its connect() fails
        appairer(true);
        chrono.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        connecter(activite, new String[]{"Chronomètre", "Feux"});
        assertEquals("Connexion impossible", ShadowToast.getTextOfLatestToast());
        assertFalse(Bluetooth.socket[1].isConnected());

        assertEquals(R.drawable.pattern_bleu, shadowOf(MainActivity.mainButtonBluetooth.getBackground()).getCreatedFromResId());
        assertFalse(shadowOf(MainActivity.soundPoolConnexion).wasResourcePlayed(R.raw.connexion));
    }

    @Test
    public void modeExpertVersionNiveauPassagesIdentificationEtCourbes() throws Exception {
        Etat.reinitialiser();
        MainActivity.ParamModeExpert = true;
        Activity activite = Etat.demarrer();
        appairer(true);

        connecter(activite, new String[]{"Arche 1", "Arche 2", "Arche 3", "Arche 4", "Feux"});
        BluetoothSocket socket = Bluetooth.socket[1];
        assertTrue(socket.isConnected());

        // Version frame: level 11 (high nibble of byte 2), version 2.1, then two passages of car 70000
        envoyer(socket, new byte[]{0x45, 0x11, (byte) 0xB0, 0x21, 0x5C},
                passageExpert(70000, 5000, 15), passageExpert(70000, 15000, 14));
        Etat.attendreQue(() -> MainActivity.tramesCourse.size() == 2 * 12);

        assertEquals("V2.1", ((TextView) activite.findViewById(R.id.ficheExpertTextViewVersion1)).getText().toString());
        assertEquals(R.drawable.tension5, shadowOf(MainActivity.mainImageButtonArche1.getDrawable()).getCreatedFromResId());
        assertEquals(1, MainActivity.tableCourse.size());
        MainActivity.TableCourse voiture = voiture(70000);
        assertEquals(1, voiture.tour);
        assertEquals(10000, voiture.temps);
        assertEquals(14, voiture.tension);

        // The arch button sends the identify command on the arch's socket
        InputStream sortie = shadowOf(socket).getOutputStreamSink();
        activite.findViewById(R.id.mainImageButtonArche1).performClick();
        Etat.attendreQue(() -> octetsDisponibles(sortie) >= 3);
        assertEquals(3, sortie.available());
        byte[] commande = new byte[3];
        assertEquals(3, sortie.read(commande));
        assertArrayEquals(new byte[]{0x46, 0x04, (byte) 0xBD}, commande);
        // Sent on a broken link, the command's failure is told
        sortie.close();
        activite.findViewById(R.id.mainImageButtonArche1).performClick();
        Etat.attendreQue(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Exception: java.io.IOException"));

        // Opening the expert panel draws the chart, the second radio button redraws it otherwise
        MainActivity.slidingDrawerD.open();
        Etat.attendre(0);
        assertNotNull(MainActivity.bmpTamponExpert);
        assertSame(MainActivity.bmpTamponExpert, ((BitmapDrawable) MainActivity.ficheExpertImageView.getDrawable()).getBitmap());
        Bitmap courbes = MainActivity.bmpTamponExpert.copy(Bitmap.Config.ARGB_8888, false);
        activite.findViewById(R.id.ficheExpertRadioGroupRadio2).performClick();
        Etat.attendre(0);
        assertFalse(courbes.sameAs(MainActivity.bmpTamponExpert));
    }

    /** Stops the reception thread: it leaves its loop once the socket is closed and its read returns. */
    @After
    public void couperLaLiaison() throws IOException {
        BluetoothSocket socket = Bluetooth.socket[1];
        if (socket != null && socket.isConnected()) {
            socket.close();
            envoyer(socket, new byte[]{0x00});
        }
        // The last redraw and button flash (100 ms) end before the next test
        Etat.attendre(150);
    }

    /** One paired chronometer; Bluetooth on or off. Sockets of an earlier test are forgotten. */
    private static BluetoothDevice appairer(boolean actif) {
        Arrays.fill(Bluetooth.socket, null);
        BluetoothDevice chrono = ShadowBluetoothDevice.newInstance(ADRESSE);
        shadowOf(chrono).setName("MiniZ chrono");
        shadowOf(Bluetooth.bluetoothAdapter).setBondedDevices(Collections.singleton(chrono));
        shadowOf(Bluetooth.bluetoothAdapter).setEnabled(actif);
        return chrono;
    }

    /** Bluetooth button, the paired device, then the first link offered (checking the links offered). */
    private static void connecter(Activity activite, String[] liaisons) {
        activite.findViewById(R.id.mainButtonBluetooth).performClick();
        AlertDialog appareils = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MiniZ chrono\n" + ADRESSE, shadowOf(appareils).getItems()[0].toString());
        shadowOf(appareils).clickOnItem(0);
        AlertDialog choix = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(liaisons, shadowOf(choix).getItems());
        int toasts = ShadowToast.shownToastCount();
        shadowOf(choix).clickOnItem(0);
        // The connection ends with a toast (failure) or a green button (success)
        Etat.attendreQue(() -> ShadowToast.shownToastCount() > toasts
                || shadowOf(MainActivity.mainButtonBluetooth.getBackground()).getCreatedFromResId() == R.drawable.pattern_vert);
    }

    private static int octetsDisponibles(InputStream sortie) {
        try {
            return sortie.available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void envoyer(BluetoothSocket socket, byte[]... trames) throws IOException {
        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        for (byte[] trame : trames) octets.write(trame);
        PipedOutputStream entree = shadowOf(socket).getInputStreamFeeder();
        entree.write(octets.toByteArray());
        entree.flush();
    }

    /** The value after "Disp", right-aligned at the top of the second graph band. */
    private static Bitmap dispersion(Bitmap ecran, int haut) {
        return Bitmap.createBitmap(ecran, ecran.getWidth() - 110, haut + 6, 107, 20);
    }

    /** Type 3, 12 bytes: arch 1 in byte 2, time big-endian, tension in the high nibble of byte 7, 17-bit id. */
    private static byte[] passageExpert(int id, int temps, int tension) {
        return new byte[]{0x45, 0x13, (byte) 0xA1, (byte) (temps >> 24), (byte) (temps >> 16), (byte) (temps >> 8), (byte) temps,
                (byte) ((tension << 4) | 1), (byte) ((id >> 16) & 1), (byte) (id >> 8), (byte) id, (byte) 0xAA};
    }

    private static MainActivity.TableCourse voiture(int id) {
        for (MainActivity.TableCourse course : MainActivity.tableCourse) {
            if (course.id == id) return course;
        }
        throw new AssertionError("voiture " + id + " absente de tableCourse");
    }
}
