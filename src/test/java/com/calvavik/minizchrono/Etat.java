package com.calvavik.minizchrono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;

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
        MainActivity.courseEnCours = false;
        MainActivity.modeScreenshot = false;
        MainActivity.afficherTramesHexa = false;
        MainActivity.ecoEnergieActive = false;
        MainActivity.wifiModeClientServeur = 0;
        MainActivity.wifiP2PActif = false;
        MainActivity.octetsBT.clear();
        MainActivity.tramesHexa.clear();
        MainActivity.bmpTampon = null;
        MainActivity.bmpTamponExpert = null;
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
}
