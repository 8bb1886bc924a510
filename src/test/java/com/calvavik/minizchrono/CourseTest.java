/*
 * Robolectric tests that drive MainActivity through its start button and synthetic touches on the
 * main SurfaceView, then read the race state back from MainActivity's static fields. Most tests
 * write a pilot base to the card and reset the statics with Etat.reinitialiser before
 * Etat.demarrer builds the activity, so the start reads that base; parameters assigned after
 * demarrer override what the start loaded. The first long press on the race screen registers the
 * pilots, and each later long press adds one simulated passage for the car of the touched row,
 * which is how these tests produce laps. The gesture helpers at the bottom build the MotionEvents
 * and idle the main looper, so what a gesture posted has run before each assertion.
 */
package com.calvavik.minizchrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/**
 * The timed race, the race screen touches, the simulation by long press and the eco mode.
 * The race time is the machine's clock (System.currentTimeMillis() is not the looper's), and the
 * start thread counts it down once a second for real; idleFor only moves the looper (long presses).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CourseTest {

    @Test
    public void courseChronometreeSeTermineQuandLeTempsEstEcouleEtQueToutesLesVoituresSontArrivees() throws Exception {
        // Two pilots, ids 101 and 102; with ParamDureeManche at 2000 ms below, the race clock runs
        // out after two seconds of real time.
        ecrireBasePilotes(2);
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        MainActivity.ParamTempsSecu = 3;            // the simulated laps last 5 to 7 s
        // Race length in milliseconds, shorter than any simulated lap, so the first lap recorded
        // already falls after it.
        MainActivity.ParamDureeManche = 2000;
        SurfaceView ecran = activite.findViewById(R.id.mainSurfaceView);

        activite.findViewById(R.id.mainButtonStartManche).performClick();
        // Both the race flag and the button's green pattern change outside the click itself, so
        // each is waited for.
        Etat.attendreQue(() -> MainActivity.courseEnCours);                                            // GO
        Etat.attendreQue(() -> fond(MainActivity.mainButtonStartManche) == R.drawable.pattern_vert);

        // The first long press anywhere below the header registers both pilots of the base.
        appuiLong(ecran, 100, ecran.getHeight() / 2f);              // registers the two pilots
        assertEquals(2, MainActivity.tableCourse.size());
        // Row 0 is car 101; its 5 to 7 s lap lies past the 2 s race time, so its end flag is
        // expected set while car 102, without a lap, keeps it cleared.
        appuiLong(ecran, 100, yLigne(ecran, 0));                    // a lap after the race time
        assertTrue(MainActivity.tableCourse.get(0).statutEndRace);
        assertFalse(MainActivity.tableCourse.get(1).statutEndRace);

        // Time is up but car 2 has not finished: the race goes on
        Etat.attendre(2100);
        assertTrue(MainActivity.courseEnCours);
        // The button shows 00:00 once the 2000 ms are used up, even though the race is still
        // running.
        assertEquals("00:00", MainActivity.mainButtonStartManche.getText().toString());

        // Car 102's lap is the last one missing; once both cars are flagged the race is expected
        // to stop, and the auto-save file is waited for after the stop.
        appuiLong(ecran, 100, yLigne(ecran, 1));
        assertTrue(MainActivity.tableCourse.get(1).statutEndRace);
        Etat.attendreQue(() -> !MainActivity.courseEnCours);
        File autoSave = fichierAutoSave();
        Etat.attendreQue(autoSave::isFile);

        // After the end, courseTerminee is set and the button switches to the blue pattern while
        // still showing 00:00.
        assertTrue(MainActivity.courseTerminee);
        assertEquals(R.drawable.pattern_bleu, fond(MainActivity.mainButtonStartManche));
        assertEquals("00:00", MainActivity.mainButtonStartManche.getText().toString());
    }

    @Test
    public void leBoutonPresseEnCourseTermineLaCourse() throws Exception {
        // The race is ended by a second press of the start button, without waiting for the clock
        // or for laps; the table keeps both registered cars.
        courirPuisTerminerParLeBouton(false);

        assertFalse(MainActivity.courseEnCours);
        assertTrue(MainActivity.courseTerminee);
        File autoSave = fichierAutoSave();
        Etat.attendreQue(autoSave::isFile);
        assertEquals(R.drawable.pattern_bleu, fond(MainActivity.mainButtonStartManche));
        assertEquals(2, MainActivity.tableCourse.size());
        // The end of the race is expected to play the bipbip resource on soundPoolBipBip, checked
        // through its shadow.
        Etat.attendreQue(() -> shadowOf(MainActivity.soundPoolBipBip).wasResourcePlayed(R.raw.bipbip));
    }

    @Test
    public void enModeExpertLaCourseTermineeEstEnregistreeAuFormatExpert() throws Exception {
        // In expert mode the same end writes a file straight into Data with the " (expert)"
        // suffix, and nothing is written at the auto-save path.
        courirPuisTerminerParLeBouton(true);

        File expert = new File(Environment.getExternalStorageDirectory(), "MiniZchrono/Data/" + Procedures.nomFichier(MainActivity.debutSeance) + " (expert).z");
        Etat.attendreQue(expert::isFile);
        try (DataInputStream fichier = new DataInputStream(new FileInputStream(expert))) {
            // The file opens with the mode as a modified UTF-8 string, which readUTF reads back.
            assertEquals("Expert", fichier.readUTF());
        }
        assertFalse(fichierAutoSave().exists());
    }

    @Test
    public void unTapChoisitLaVoitureDeLaLigneEtUnGlisseChangeDEcran() throws Exception {
        ecrireBasePilotes(6);
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        SurfaceView ecran = activite.findViewById(R.id.mainSurfaceView);
        appuiLong(ecran, 100, ecran.getHeight() / 2f);
        assertEquals(101, MainActivity.idVoitureSelectionnee);

        tap(ecran, 100, yLigne(ecran, 2));
        assertEquals(103, MainActivity.idVoitureSelectionnee);

        float y = ecran.getHeight() / 2f;
        glisser(ecran, 600, y, 200, y);             // leftwards: next screen
        assertEquals(2, MainActivity.modeAffichage);
        glisser(ecran, 600, y, 200, y);
        assertEquals(3, MainActivity.modeAffichage);
        glisser(ecran, 200, y, 600, y);             // rightwards: previous screen
        assertEquals(2, MainActivity.modeAffichage);
        glisser(ecran, 600, y, 200, y);
        glisser(ecran, 600, y, 200, y);
        assertEquals(1, MainActivity.modeAffichage);
        glisser(ecran, 200, y, 600, y);
        assertEquals(3, MainActivity.modeAffichage);

        glisser(ecran, 300, 300, 300, 50);          // upwards on the graphs: next page of graphs
        assertEquals(3, MainActivity.offsetGraphs);
    }

    @Test
    public void sansTempsLimiteLesStatistiquesDeLEcran2ViennentDesTours() throws Exception {
        // ecrans[0] is screen 2 with no limit and ecrans[1] with a 1000 ms limit that every 5 to 7
        // s lap exceeds; the six legend slots must be pixel-identical.
        Bitmap[] ecrans = ecran2SansPuisAvecLimite(false);
        assertTrue(legende(ecrans[0]).sameAs(legende(ecrans[1])));
    }

    @Test
    public void sansTempsLimiteLesStatistiquesDeLEcran2ExpertViennentDesTours() throws Exception {
        // Same comparison, with expert passages of four per lap.
        Bitmap[] ecrans = ecran2SansPuisAvecLimite(true);
        assertTrue(legende(ecrans[0]).sameAs(legende(ecrans[1])));
    }

    /** Screen 2 after three laps of one car (an expert lap is four passages, one per arch), with no time limit, then with a limit that every lap passes. */
    private static Bitmap[] ecran2SansPuisAvecLimite(boolean expert) throws Exception {
        // One pilot, id 101, so row 0 is its car.
        ecrireBasePilotes(1);
        Etat.reinitialiser();
        // Set before demarrer, so the start already runs in the chosen mode.
        MainActivity.ParamModeExpert = expert;
        Activity activite = Etat.demarrer();
        MainActivity.ParamTempsSecu = 3;
        SurfaceView ecran = activite.findViewById(R.id.mainSurfaceView);
        appuiLong(ecran, 100, ecran.getHeight() / 2f);
        // Three passages give three laps in simple mode; twelve give three laps of four passages
        // in expert mode.
        for (int passage = 0; passage < (expert ? 12 : 3); passage++) appuiLong(ecran, 100, yLigne(ecran, 0));
        float y = ecran.getHeight() / 2f;
        glisser(ecran, 600, y, 200, y);             // screen 2: the car's laps and their statistics
        // Copied so that the later redraw into bmpTampon cannot change this picture.
        Bitmap sansLimite = MainActivity.bmpTampon.copy(Bitmap.Config.ARGB_8888, false);

        // The limit is set directly, then a swipe right to screen 1 and back left to screen 2
        // makes screen 2 be drawn again with it.
        MainActivity.ParamLimiteTemps = 1000;
        glisser(ecran, 200, y, 600, y);
        glisser(ecran, 600, y, 200, y);
        return new Bitmap[]{sansLimite, MainActivity.bmpTampon.copy(Bitmap.Config.ARGB_8888, false)};
    }

    @Test
    public void appuiLongInscritLesPilotesPuisAjouteUnPassage() throws Exception {
        ecrireBasePilotes(7);
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        MainActivity.ParamTempsSecu = 3;
        SurfaceView ecran = activite.findViewById(R.id.mainSurfaceView);

        appuiLong(ecran, 100, ecran.getHeight() / 2f);
        assertEquals(6, MainActivity.tableCourse.size());          // at most six pilots
        assertEquals("Nom1 Prenom1", MainActivity.tableCourse.get(0).pilote);
        assertEquals("Nom6 Prenom6", MainActivity.tableCourse.get(5).pilote);
        // Six times 13 bytes: registration alone adds one 13-byte frame per registered car.
        assertEquals(6 * 13, MainActivity.tramesCourse.size());

        // Row 3 holds the fourth registered car, id 104.
        appuiLong(ecran, 100, yLigne(ecran, 3));                    // car 104
        MainActivity.TableCourse voiture = MainActivity.tableCourse.get(3);
        assertEquals(104, voiture.id);
        assertEquals(1, voiture.tour);
        assertTrue(voiture.temps >= 5000 && voiture.temps < 7000);
        assertEquals(0, MainActivity.tableCourse.get(0).tour);
        // One passage adds one more 13-byte frame, seven in all; the simulated frames are expected
        // to leave the Bluetooth byte list octetsBT empty.
        assertEquals(7 * 13, MainActivity.tramesCourse.size());
        assertTrue(MainActivity.octetsBT.isEmpty());

        appuiLong(ecran, 100, 5);                                  // on the header: the selected car
        // The header press counts for car 101, the car selected at registration, so its lap count
        // goes from 0 to 1.
        assertEquals(1, MainActivity.tableCourse.get(0).tour);
        assertEquals(101, MainActivity.tableCourse.get(0).id);
    }

    @Test
    public void modeEcoAssombritAUneTrameEtUnToucherRallume() throws Exception {
        ecrireBasePilotes(1);
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        // Eco mode is switched on after the start, directly in the static parameter.
        MainActivity.ParamEcoEnergie = true;
        SurfaceView ecran = activite.findViewById(R.id.mainSurfaceView);

        // The finger stays down while the simulated frame is parsed
        long debut = SystemClock.uptimeMillis();
        ecran.dispatchTouchEvent(MotionEvent.obtain(debut, debut, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Idling past the long-press timeout fires the long press while the finger is down; it
        // registers the pilot, and the brightness is then waited for until it drops to 0.05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(1, MainActivity.tableCourse.size());
        Etat.attendreQue(() -> activite.getWindow().getAttributes().screenBrightness == 0.05f);
        assertTrue(MainActivity.ecoEnergieActive);

        long fin = SystemClock.uptimeMillis();
        // Lifting the finger is the touch that relights: eco mode clears and the brightness
        // returns to BRIGHTNESS_OVERRIDE_NONE.
        ecran.dispatchTouchEvent(MotionEvent.obtain(debut, fin, MotionEvent.ACTION_UP, 100, 100, 0));
        assertFalse(MainActivity.ecoEnergieActive);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activite.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void unToucherPendantLAssombrissementNeBloquePasLeRallumage() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        SurfaceView ecran = activite.findViewById(R.id.mainSurfaceView);

        // The task runs on its own thread and is joined before any touch; whatever it posted to
        // the UI thread runs only when the first tap idles the main looper, so that tap and the
        // dimming land together.
        Thread reduction = new Thread(new MainActivity.TaskReductionEnergie());   // a frame is parsed...
        reduction.start();
        reduction.join();
        tap(ecran, 100, 5);                                                       // ...as the screen is touched
        tap(ecran, 100, 5);                                                       // a touch after the dimming relights


        // The second tap must leave the window at BRIGHTNESS_OVERRIDE_NONE even after that
        // overlap.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activite.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    // ------------------------------------------------------------------------------------------

    /** Two pilots, Start, a long press registers them once the race runs, then the button ends the race. */
    private static void courirPuisTerminerParLeBouton(boolean expert) throws IOException {
        ecrireBasePilotes(2);
        Etat.reinitialiser();
        // Set before demarrer, so the start already runs in the chosen mode.
        MainActivity.ParamModeExpert = expert;
        Activity activite = Etat.demarrer();
        SurfaceView ecran = activite.findViewById(R.id.mainSurfaceView);
        activite.findViewById(R.id.mainButtonStartManche).performClick();
        // The long press below registers the pilots only once the race is running.
        Etat.attendreQue(() -> MainActivity.courseEnCours);
        appuiLong(ecran, 100, ecran.getHeight() / 2f);

        // Second press of the same button during the race ends it; callers wait for the saved file
        // themselves.
        activite.findViewById(R.id.mainButtonStartManche).performClick();
    }

    /** Pilot base on the card: Nom1 Prenom1 (id 101) ... NomN PrenomN (id 100 + N). */
    private static void ecrireBasePilotes(int nombre) throws IOException {
        Arrays.fill(Bluetooth.socket, null);        // no lights or arches left from another test
        String[][] pilotes = new String[nombre][];
        // Each pilot is the four fields Etat.ecrireBasePilotes writes: name, first name, club and
        // id.
        for (int i = 1; i <= nombre; i++) pilotes[i - 1] = new String[]{"Nom" + i, "Prenom" + i, "Club", String.valueOf(100 + i)};
        Etat.ecrireBasePilotes(pilotes);
    }

    private static File fichierAutoSave() {
        // Auto-save path: Data/AutoSave, then the folder Procedures.nomRepertoire() names, then a
        // .z file named from the session start debutSeance.
        return new File(Environment.getExternalStorageDirectory(), "MiniZchrono/Data/AutoSave/" + Procedures.nomRepertoire() + "/"
                + Procedures.nomFichier(MainActivity.debutSeance) + ".z");
    }

    /** Slots 1 to 6 of the legend in the pilot column of screen 2: laps, duration, average, best, worst, dispersion. */
    private static Bitmap legende(Bitmap ecran) {
        // Height of one display slot; the crop starts one slot down, past the header, is six slots
        // tall and a quarter of the width wide. With an 800-pixel bitmap and 8 slots: 100, crop
        // rows 100 to 699.
        int hauteur = ecran.getHeight() / MainActivity.nbreLignesAffichees;
        return Bitmap.createBitmap(ecran, 0, hauteur, ecran.getWidth() / 4, 6 * hauteur);
    }

    /** Middle of the screen slot that shows tableAffichage row `ligne` (slot 0 is the header). */
    private static float yLigne(SurfaceView ecran, int ligne) {
        // Adding 1.5 skips the header slot and lands halfway into the row's slot: row 2 in an
        // 800-pixel view of 8 slots gives 3.5 × 100 = 350.
        return (ligne + 1.5f) * ecran.getHeight() / MainActivity.nbreLignesAffichees;
    }

    private static int fond(View vue) {
        // Resource id the background drawable was created from, compared with R.drawable.pattern_*
        // to tell the button's colour.
        return shadowOf(vue.getBackground()).getCreatedFromResId();
    }

    private static void appuiLong(View vue, float x, float y) {
        long debut = SystemClock.uptimeMillis();
        vue.dispatchTouchEvent(MotionEvent.obtain(debut, debut, MotionEvent.ACTION_DOWN, x, y, 0));
        // The main looper is moved 100 ms past the long-press timeout between down and up, so the
        // view's long-press callback fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        vue.dispatchTouchEvent(MotionEvent.obtain(debut, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the gesture posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View vue, float x, float y) {
        long debut = SystemClock.uptimeMillis();
        vue.dispatchTouchEvent(MotionEvent.obtain(debut, debut, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down with no looper time between, well under the long-press timeout, so
        // the gesture reads as a tap.
        vue.dispatchTouchEvent(MotionEvent.obtain(debut, debut + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A quick swipe: down, four moves 10 ms apart, up. */
    private static void glisser(View vue, float x0, float y0, float x1, float y1) {
        long debut = SystemClock.uptimeMillis();
        vue.dispatchTouchEvent(MotionEvent.obtain(debut, debut, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            // Each move is i/5 of the way: from 600 to 200 the moves pass 520, 440, 360 and 280,
            // 10 ms apart, and the up lands on 200 at 50 ms.
            vue.dispatchTouchEvent(MotionEvent.obtain(debut, debut + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        vue.dispatchTouchEvent(MotionEvent.obtain(debut, debut + 50, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
