/*
 * Tests the trophy panel of MainActivity under Robolectric: ticking pilots and pressing the tab-1
 * button to draw series, running series from tab 2, then ending, resetting and reloading from the
 * autosave. Every test starts with demarrerAvecBasePilotes, which resets the shared statics,
 * shortens the times and writes the pilot base before startup. courir runs one series through the
 * real UI: lancerSerie double-taps the series and presses Lancer, appuiLong long-presses each
 * car's row on the race screen, and attendreTraitement polls until the manche/series counters move
 * and no thread is inside Trophee. One test instead feeds chronometer frames through a shadowed
 * Bluetooth socket.
 */
package com.calvavik.minizchrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The trophy (left panel: pilots and start, series, ranking; end, reset, reload). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TropheeTest {

    /** Base Pilotes.txt: nom, prenom, club, id, photo (empty). */
    private static final String[][] PILOTES = {
            {"Alesi", "Jean", "Club A", "101"},
            {"Prost", "Alain", "Club B", "102"},
            {"Senna", "Ayrton", "Club C", "103"},
            {"Berger", "Gerhard", "Club D", "104"},
            {"Senna", "Ayrton", "Club C", "105"}};         // a second car

    /**
     * Taps on rows 0, 1, 2, 1, 3 leave rows 0, 2 and 3 ticked (ids 101, 103, 104). With series of
     * two, these three make series A {101, 103} and series B {104}.
     */
    @Test
    public void troisPilotesCochesEnSeriesDeDeuxDonnentLesSeriesAEtB() throws Exception {
        Activity activite = demarrerAvecBasePilotes();
        // The fields start with the values of config.txt
        assertEquals("2", ((EditText) activite.findViewById(R.id.ficheTab1GeditTextPopulation)).getText().toString());
        assertEquals("1", ((EditText) activite.findViewById(R.id.ficheTab1GeditTextNbreManches)).getText().toString());

        // Prost (1) is ticked, then unticked by a second tap
        lancerTrophee(activite, "2", "1", 0, 1, 2, 1, 3);

        // State 1 means a trophy is running: the same button now reads "Terminer" and the panel
        // switches to the series tab.
        assertEquals(1, MainActivity.tropheeEtat);
        assertEquals("Terminer", bouton(activite).getText().toString());
        assertEquals(1, MainActivity.tabHost.getCurrentTab());
        assertEquals(2, MainActivity.tropheeTableCourses.size());
        assertSerie(MainActivity.tropheeTableCourses.get(0), 1, 1, 101, 103);
        assertSerie(MainActivity.tropheeTableCourses.get(1), 1, 2, 104);
        assertEquals("Série A", texteSerie(activite, 0));
        assertEquals("Série B", texteSerie(activite, 1));
        // Tab 1 now lists the trophy's pilots only, the ranking starts with one empty row each
        ListView pilotes = activite.findViewById(R.id.ficheTab1GlistView);
        // The tab-1 list drops from the five base pilots to the three that were ticked.
        assertEquals(3, pilotes.getAdapter().getCount());
        assertEquals(3, MainActivity.tropheeTableClassement.size());
        MainActivity.TableTropheeClassement premier = MainActivity.tropheeTableClassement.get(0);
        assertEquals("Alesi Jean", premier.pilote);
        assertEquals("Club A", premier.club);
        assertEquals(101, premier.id);
        assertEquals("", premier.detail);
        assertEquals("", premier.historique);
        // Both numbers are kept in config.txt
        List<String> config = Files.readAllLines(new File(activite.getFilesDir(), "config.txt").toPath());
        // Indices 11 and 12 of config.txt hold the series size and the manche count typed in tab
        // 1.
        assertEquals("2", config.get(11));
        assertEquals("1", config.get(12));
        // Once started, a tap no longer ticks a pilot
        pilotes.performItemClick(null, 1, 0);
        assertTrue(MainActivity.tropheeTablePilotes.get(1).checked);
    }

    @Test
    public void lancerSansPiloteCocheOuAvecUnNombreFauxEstRefuse() throws Exception {
        Activity activite = demarrerAvecBasePilotes();

        // Nothing is ticked, so the click is refused, the state stays 0 and no series are drawn.
        bouton(activite).performClick();
        Etat.attendre(0);
        assertEquals("Aucun pilote sélectionné", ShadowToast.getTextOfLatestToast());
        assertEquals(0, MainActivity.tropheeEtat);
        assertTrue(MainActivity.tropheeTableCourses.isEmpty());
        assertEquals("Lancer", bouton(activite).getText().toString());

        // One pilot is ticked but the series size is empty, so the refusal here comes from the
        // number check.
        lancerTrophee(activite, "", "1", 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Valeur incorrecte"));
        assertEquals(0, MainActivity.tropheeEtat);
        assertTrue(MainActivity.tropheeTableCourses.isEmpty());
    }

    @Test
    public void lesCoursesLanceesDepuisLOngletDeuxRemplissentSeriesClassementEtAutoSavePuisTerminerClasse() throws Exception {
        Activity activite = demarrerAvecBasePilotes();
        // Ticks rows 0, 2 and 3 (ids 101, 103, 104), which again makes series A of two cars and
        // series B of one.
        lancerTrophee(activite, "2", "1", 0, 2, 3);

        courir(activite, 0, 101, 103);
        // Series A is done, series B is next; no ranking before the manche ends
        assertEquals(1, MainActivity.tropheeManche);
        assertEquals(2, MainActivity.tropheeSerie);
        MainActivity.TableTrophee serieA = MainActivity.tropheeTableCourses.get(0);
        // Each car got exactly one lap from its long press, and each race row is marked as ended.
        assertEquals(2, serieA.tableCourses.size());
        for (MainActivity.TableCourse course : serieA.tableCourses) {
            assertEquals(1, course.tour);
            assertTrue(course.statutEndRace);
        }
        assertTrue(serieA.tableCourses.get(0).timestamp <= serieA.tableCourses.get(1).timestamp);
        // Two recorded laps at 13 entries each; the Bluetooth test waits for the same count after
        // two frames.
        assertEquals(2 * 13, serieA.tramesCourses.size());
        assertEquals("", MainActivity.tropheeTableClassement.get(0).historique);

        courir(activite, 1, 104);
        // Manche 1 is over: provisional ranking, then manche 2 drawn from it
        assertEquals(2, MainActivity.tropheeManche);
        assertEquals(1, MainActivity.tropheeSerie);
        // Two series run in manche 1 plus two series drawn for manche 2.
        assertEquals(4, MainActivity.tropheeTableCourses.size());
        assertEquals(1, MainActivity.tropheeTableCourses.get(1).tableCourses.get(0).tour);
        List<MainActivity.TableTropheeClassement> classement = MainActivity.tropheeTableClassement;
        for (int i = 0; i < 3; i++) {
            MainActivity.TableTropheeClassement ligne = classement.get(i);
            assertEquals(1, ligne.tour);
            // The provisional detail has the form "M1 1T en <time>", and the history adds
            // "M1P<rank>" plus two spaces. For example, the third row gets "M1P3  ".
            assertEquals("M1 1T en " + Procedures.timingMMssSSS(ligne.temps), ligne.detail);
            assertEquals("M1P" + (i + 1) + "  ", ligne.historique);
            // Rows are sorted by time, fastest first.
            if (i > 0) assertTrue(classement.get(i - 1).temps <= ligne.temps);
        }
        // Manche 2 is drawn from the ranking: the two fastest form series 1 and the third forms
        // series 2.
        assertSerie(MainActivity.tropheeTableCourses.get(2), 2, 1, classement.get(0).id, classement.get(1).id);
        assertSerie(MainActivity.tropheeTableCourses.get(3), 2, 2, classement.get(2).id);
        // A series not yet run has no frame list at all, not an empty one.
        assertNull(MainActivity.tropheeTableCourses.get(3).tramesCourses);
        // The processing reopens the panel on the series
        assertTrue(MainActivity.slidingDrawerG.isOpened());
        assertEquals(1, MainActivity.tabHost.getCurrentTab());
        // The trophy autosave holds the race name and both run series
        File autoSave = autoSave();
        assertTrue(autoSave.isFile());
        // The header's first two ints are skipped. It then holds the session start, equal to
        // tropheeDebutSeance, and the race name typed in tab 1.
        try (DataInputStream dis = new DataInputStream(new FileInputStream(autoSave))) {
            dis.readInt();
            dis.readInt();
            assertEquals(MainActivity.tropheeDebutSeance, dis.readLong());
            assertEquals("Coupe", dis.readUTF());
        }

        bouton(activite).performClick();
        Etat.attendre(0);
        // Ending the trophy moves to state 2: the button offers a reset on a green background and
        // the panel shows the ranking tab.
        assertEquals(2, MainActivity.tropheeEtat);
        assertEquals("Reset ?", bouton(activite).getText().toString());
        assertEquals(R.drawable.pattern_vert, shadowOf(bouton(activite).getBackground()).getCreatedFromResId());
        assertEquals(2, MainActivity.tabHost.getCurrentTab());
        assertEquals("Classement général", ShadowToast.getTextOfLatestToast());
        for (MainActivity.TableTropheeClassement ligne : classement) {
            assertEquals(1, ligne.tour);
            // The final detail differs from the provisional one: three spaces after "M1" and a
            // trailing newline.
            assertEquals("M1   1T en " + Procedures.timingMMssSSS(ligne.temps) + "\n", ligne.detail);
        }
        ListView listeClassement = activite.findViewById(R.id.ficheTab3GlistView);
        assertEquals(3, listeClassement.getAdapter().getCount());
    }

    @Test
    public void unPiloteTrouveParSonNomDansLaCourseNEstPasAussiAjouteAbsent() throws Exception {
        Activity activite = demarrerAvecBasePilotes();
        MainActivity.ParamTriCourse = true;
        // Only row 2 is ticked; that pilot is registered with car 103, while the base also lists
        // him with car 105.
        lancerTrophee(activite, "2", "1", 2);               // Senna, registered with car 103
        // The socket slots are cleared before the connection task runs, so slot 1 is filled again
        // by that task.
        Arrays.fill(Bluetooth.socket, null);
        shadowOf(Bluetooth.bluetoothAdapter).setEnabled(true);
        // run() is called directly, so the connection on slot 1 is set up on the test thread
        // before frames are written.
        new MainActivity.TaskBluetoothConnexion("00:11:22:33:AA:BB", 1).run();
        // Bytes written to this feeder appear on the socket's input stream, as if they came from
        // the chronometer.
        PipedOutputStream chronometre = shadowOf(Bluetooth.socket[1]).getInputStreamFeeder();
        // The counters are captured before the race, because attendreTraitement waits for them to
        // change.
        int manche = MainActivity.tropheeManche, serie = MainActivity.tropheeSerie;
        try {
            lancerSerie(activite, 0);
            // Senna laps with his second car, 105, named by the base; the race is ended by its button
            chronometre.write(Etat.trameSimple(105, 5000));
            chronometre.write(Etat.trameSimple(105, 12000));
            // Both frames must be stored (13 entries each) before the race is ended, or the lap
            // would be lost.
            Etat.attendreQue(() -> MainActivity.tramesCourse.size() == 2 * 13);
            activite.findViewById(R.id.mainButtonStartManche).performClick();
            attendreTraitement(manche, serie);
        } finally {
            // The socket is closed in finally, so it is released even when an assertion inside the
            // block fails.
            Bluetooth.socket[1].close();
            chronometre.write(0);
        }

        // Found by name on car 105's row, Senna keeps his registration and its lap, and is not added absent
        assertSerie(MainActivity.tropheeTableCourses.get(0), 1, 1, 103);
        assertEquals(1, MainActivity.tropheeTableCourses.get(0).tableCourses.get(0).tour);
    }

    @Test
    public void resetPuisRechargementDeLAutoSaveRemetLeTropheeEnEtatDeux() throws Exception {
        Activity activite = demarrerAvecBasePilotes();
        // One pilot (car 103), series of one, one manche, so a single race makes the trophy
        // complete.
        lancerTrophee(activite, "1", "1", 2);
        courir(activite, 0, 103);
        // The lap time is kept so it can be compared with the value after the reload.
        int temps = MainActivity.tropheeTableCourses.get(0).tableCourses.get(0).timestamp;
        bouton(activite).performClick();                   // Terminer
        Etat.attendre(0);

        // A second click on the same button resets the trophy from state 2 back to 0.
        bouton(activite).performClick();                   // Reset ?
        Etat.attendre(0);
        assertEquals(0, MainActivity.tropheeEtat);
        assertEquals("Lancer", bouton(activite).getText().toString());
        assertEquals(R.drawable.pattern_bleu, shadowOf(bouton(activite).getBackground()).getCreatedFromResId());
        assertTrue(MainActivity.tropheeTablePilotes.isEmpty());
        assertTrue(MainActivity.tropheeTableCourses.isEmpty());
        assertTrue(MainActivity.tropheeTableClassement.isEmpty());
        // Resetting empties only the trophy tables; the base keeps all five pilots and the
        // previous tick is cleared.
        assertEquals(PILOTES.length, MainActivity.tablePilotes.size());
        assertFalse(MainActivity.tablePilotes.get(2).checked);
        assertEquals(0, MainActivity.tabHost.getCurrentTab());

        // Reloads the autosave written after the race, found through the same path helper.
        Trophee.tropheeChargerFichier(autoSave().getAbsolutePath());
        Etat.attendre(0);
        assertEquals(2, MainActivity.tropheeEtat);
        assertEquals("Reset ?", bouton(activite).getText().toString());
        assertEquals("Coupe", ((EditText) activite.findViewById(R.id.ficheTab1GeditTextNomCourse)).getText().toString());
        assertEquals(1, MainActivity.tropheeTablePilotes.size());
        assertEquals("103", MainActivity.tropheeTablePilotes.get(0).id);
        // Only the run series are saved: manche 2's empty series is left out
        assertEquals(1, MainActivity.tropheeTableCourses.size());
        MainActivity.TableCourse course = MainActivity.tropheeTableCourses.get(0).tableCourses.get(0);
        assertEquals(103, course.id);
        assertEquals(1, course.tour);
        assertEquals(temps, course.timestamp);
        assertEquals(1, MainActivity.tropheeTableClassement.size());
        // The ranking is rebuilt in its final form, with the same time as before the reset.
        assertEquals("M1   1T en " + Procedures.timingMMssSSS(temps) + "\n", MainActivity.tropheeTableClassement.get(0).detail);
        assertEquals("M1P1  ", MainActivity.tropheeTableClassement.get(0).historique);
        assertEquals(2, MainActivity.tabHost.getCurrentTab());
    }

    // ------------------------------------------------------------------------------------------

    private static Activity demarrerAvecBasePilotes() throws IOException {
        // Every test starts from the reset statics, then overrides them with short times and
        // one-manche, two-per-series defaults before startup reads them.
        Etat.reinitialiser();
        MainActivity.ParamTempsSecu = 1;                   // simulated laps are 5 to 7 s
        // A 1000 ms round lets a single simulated lap end the race.
        MainActivity.ParamDureeManche = 1000;
        MainActivity.tropheePopulationDesSeries = 2;
        MainActivity.tropheeNbreDeManches = 1;
        MainActivity.tropheeManche = MainActivity.tropheeSerie = 0;
        MainActivity.fichierOuvert = "";
        // The pilot base must be written before demarrer, since startup loads it.
        Etat.ecrireBasePilotes(PILOTES);
        return Etat.demarrer();
    }

    /**
     * A single button whose text follows the trophy state: "Lancer" at 0, "Terminer" at 1, "Reset
     * ?" at 2.
     */
    private static Button bouton(Activity activite) {
        return activite.findViewById(R.id.ficheTab1Gbutton);
    }

    /** Tab 1: race name, series size, manches kept, a tap on each pilot to tick, then "Lancer". */
    private static void lancerTrophee(Activity activite, String population, String manches, int... coches) {
        ((EditText) activite.findViewById(R.id.ficheTab1GeditTextNomCourse)).setText("Coupe");
        ((EditText) activite.findViewById(R.id.ficheTab1GeditTextPopulation)).setText(population);
        ((EditText) activite.findViewById(R.id.ficheTab1GeditTextNbreManches)).setText(manches);
        ListView pilotes = activite.findViewById(R.id.ficheTab1GlistView);
        // Each tap toggles a tick, so the same position passed twice ends unticked.
        for (int position : coches) pilotes.performItemClick(null, position, 0);
        bouton(activite).performClick();
        Etat.attendre(0);
    }

    /**
     * Checks the manche, the series number and the car ids in the order of the series' race rows.
     */
    private static void assertSerie(MainActivity.TableTrophee serie, int manche, int numero, int... ids) {
        assertEquals(manche, serie.manche);
        assertEquals(numero, serie.serie);
        assertEquals(ids.length, serie.tableCourses.size());
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], serie.tableCourses.get(i).id);
    }

    /** The row of tab 2's list for one series, as the list draws it. */
    private static View ligneSerie(Activity activite, int position) {
        ListView series = activite.findViewById(R.id.ficheTab2GListView);
        // The row is built through the adapter with no recycled view, so it is available even if
        // the ListView has not laid out that row.
        return series.getAdapter().getView(position, null, series);
    }

    private static String texteSerie(Activity activite, int position) {
        return ((TextView) ligneSerie(activite, position).findViewById(R.id.ficheTab2GlistView_textViewSerie)).getText().toString();
    }

    /**
     * Runs the series at row `position` of tab 2: a double tap on its first pilot opens the menu,
     * "Lancer" starts the race, a long press on each car's row gives it one lap past the race
     * time, and the race ends and is processed.
     */
    private static void courir(Activity activite, int position, int... ids) {
        // The counters are captured before the race, because attendreTraitement waits for them to
        // change.
        int manche = MainActivity.tropheeManche, serie = MainActivity.tropheeSerie;
        lancerSerie(activite, position);
        for (int id : ids) appuiLong(activite, id);
        attendreTraitement(manche, serie);
    }

    /** A double tap on the first pilot of the series at row `position` of tab 2 opens its menu, whose "Lancer" starts the race. */
    private static void lancerSerie(Activity activite, int position) {
        ListView pilotes = ligneSerie(activite, position).findViewById(R.id.ficheTab2GlistView_ListView);
        pilotes.performItemClick(null, 0, 0);
        // Two item clicks in a row on the first pilot make the double tap that opens the series
        // menu.
        pilotes.performItemClick(null, 0, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        menu.findViewById(R.id.tropheeFicheCourseButtonLancer).performClick();
        // Returns only once the race is running, so the long presses land during the race.
        Etat.attendreQue(() -> MainActivity.courseEnCours);
    }

    /** Until the race of that manche and serie has been processed. */
    private static void attendreTraitement(int manche, int serie) {
        // The counters moving is not enough on its own, since processing ends with the autosave;
        // waiting for Trophee to leave every stack keeps a file read from racing that write.
        Etat.attendreQue(() -> (MainActivity.tropheeManche != manche || MainActivity.tropheeSerie != serie) && !traitementEnCours());
    }

    /** Long press on the race screen over the row of car `id`. */
    private static void appuiLong(Activity activite, int id) {
        // The loop does not break, so the last matching row is used; -1 means the car is not
        // displayed.
        int ligne = -1;
        for (int i = 0; i < Affichage.tableAffichage.size(); i++) {
            if (Affichage.tableAffichage.get(i).id == id) ligne = i;
        }
        assertTrue("car " + id + " on screen", ligne >= 0);
        View ecran = activite.findViewById(R.id.mainSurfaceView);
        // Places the touch 1.5 line-heights below the top of the row. For example, row 0 on an 800
        // px screen with 10 lines gives y = 1.5 × 80 = 120.
        float y = (ligne + 1.5f) * ecran.getHeight() / MainActivity.nbreLignesAffichees;
        long t = SystemClock.uptimeMillis();
        ecran.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        // Advancing the main looper 100 ms past the long-press timeout lets the long press fire
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        long fin = SystemClock.uptimeMillis();
        // The UP event keeps the DOWN's downTime and takes the later clock value as its event
        // time.
        ecran.dispatchTouchEvent(MotionEvent.obtain(t, fin, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /** True while a thread runs Trophee's race processing (it ends with the trophy autosave). */
    private static boolean traitementEnCours() {
        // getClassName returns the binary name, so only frames of Trophee itself match, not those
        // of its nested classes.
        for (StackTraceElement[] pile : Thread.getAllStackTraces().values()) {
            for (StackTraceElement appel : pile) {
                if (appel.getClassName().equals(Trophee.class.getName())) return true;
            }
        }
        return false;
    }


    private static File autoSave() {
        // The folder is named by Procedures.nomRepertoire, and the file by the session start
        // followed by " Coupe.t", "Coupe" being the race name set in lancerTrophee.
        return new File(Environment.getExternalStorageDirectory(), "MiniZchrono/Data/Trophées/AutoSave/" + Procedures.nomRepertoire()
                + "/" + Procedures.nomFichier(MainActivity.tropheeDebutSeance) + " Coupe.t");
    }
}
