package com.calvavik.minizchrono;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import display.ShadowBitmapSurfaceView;

/** Test helper: the app's static state outlives each test, so each test starts from a first start. */
final class Etat {

    private Etat() {
    }

    static void reinitialiser() {
        MainActivity.ParamTempsSecu = 7;
        MainActivity.ParamLimiteTemps = 0;
        MainActivity.ParamDureeManche = 300000;
        MainActivity.ParamSonBestLapSolo = MainActivity.ParamSonTrame = MainActivity.ParamTriCourse = false;
        MainActivity.ParamEcoEnergie = MainActivity.ParamPleinEcran = MainActivity.ParamModeExpert = false;
        MainActivity.ParamNbreGraphs = 3;
        MainActivity.ParamDelaiAvantStart = 0;
        MainActivity.ParamIdVoitureBestLap = 0;
        MainActivity.tropheePopulationDesSeries = 0;
        MainActivity.tropheeNbreDeManches = 0;
        MainActivity.tropheeEtat = 0;
        MainActivity.tropheeTablePilotes.clear();
        MainActivity.tropheeTableCourses.clear();
        MainActivity.tropheeTableClassement.clear();
        MainActivity.modeAffichage = 1;
        MainActivity.offsetGraphs = 0;
        MainActivity.courseEnCours = false;
        MainActivity.modeScreenshot = false;
        MainActivity.afficherTramesHexa = false;
        MainActivity.ecoEnergieActive = false;
        MainActivity.wifiModeClientServeur = 0;
        MainActivity.wifiP2PActif = false;
        MainActivity.octetsBT.clear();
        MainActivity.tramesHexa.clear();
        MainActivity.peersName.clear();
        MainActivity.bmpTampon = null;
        MainActivity.bmpTamponExpert = null;
        MainActivity.ParamFtpServeur = MainActivity.ParamFtpUtilisateur = MainActivity.ParamFtpMotDePasse = "";
    }

    static Activity demarrer() {
        Activity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        attendre(0);
        return activite;
    }

    /** Lets background threads run for a while, then runs what they posted to the UI thread. */
    static void attendre(long millisecondes) {
        try {
            Thread.sleep(millisecondes);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads run, and what they post to the UI thread, until the condition holds (20 s at most). */
    static void attendreQue(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) attendre(20);
        assertTrue("dernier toast : " + ShadowToast.getTextOfLatestToast(), condition.getAsBoolean());
        attendre(0);
    }

    /** Writes the pilot base on the card (read at the start): each pilot is {nom, prenom, club, id}, no photo. */
    static void ecrireBasePilotes(String[]... pilotes) throws IOException {
        File dossier = new File(Environment.getExternalStorageDirectory(), "MiniZpilotes");
        assertTrue(dossier.isDirectory() || dossier.mkdirs());
        try (FileWriter f = new FileWriter(new File(dossier, "Base Pilotes.txt"))) {
            for (String[] p : pilotes) f.write(p[0] + "\n" + p[1] + "\n" + p[2] + "\n" + p[3] + "\n\n");
        }
    }

    /** What the screen shows: the stand-in's bitmap behind the SurfaceView, where the app copies its buffer. */
    static Bitmap ecran(Activity activite) {
        ShadowBitmapSurfaceView ecran = Shadow.extract(activite.findViewById(R.id.mainSurfaceView));
        return ecran.getBitmap();
    }

    /** 13 bytes: length, 00, 84, id and timestamp little-endian, two free bytes. */
    static byte[] trameSimple(int id, int timestamp) {
        return new byte[]{0x0D, 0x00, (byte) 0x84, (byte) id, (byte) (id >> 8), (byte) (id >> 16), (byte) (id >> 24),
                (byte) timestamp, (byte) (timestamp >> 8), (byte) (timestamp >> 16), (byte) (timestamp >> 24), 0x00, (byte) 0xF8};
    }
}
