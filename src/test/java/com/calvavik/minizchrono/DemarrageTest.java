/*
 * Tests of the start and the notification sounds, each from statics reset by Etat.reinitialiser. A
 * first start with no config.txt is expected to warn with a toast, write config.txt in full, draw
 * the empty table into bmpTampon and put bip.mp3 on the card. A start with a truncated config.txt
 * must keep the values it could read and write the file again whole. The sound test runs the three
 * notification tasks and checks which pool played which source.
 */
package com.calvavik.minizchrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

/** The start and the sounds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemarrageTest {

    @Test
    public void premierDemarrageEcritLesParametresParDefautEtDessineLaTableVide() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();

        assertEquals("Vérifiez vos paramètres dans les options", ShadowToast.getTextOfLatestToast());
        List<String> config = Files.readAllLines(new File(activite.getFilesDir(), "config.txt").toPath());
        // The default configuration has 21 lines; three of them are checked.
        assertEquals(21, config.size());
        assertEquals("7", config.get(0));
        assertEquals("300000", config.get(2));
        assertEquals("3", config.get(7));
        // Header cell of the race table (dark grey) on the grey background
        assertEquals(0xFF505050, MainActivity.bmpTampon.getPixel(10, 10));
        // A point 3 pixels above the bottom, mid-width, lies on the grey background below the
        // table.
        assertEquals(0xFF888888, MainActivity.bmpTampon.getPixel(MainActivity.bmpTampon.getWidth() / 2, MainActivity.bmpTampon.getHeight() - 3));
        assertEquals("05:00", MainActivity.mainButtonStartManche.getText().toString());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MiniZchrono/Notifications/bip.mp3").isFile());
    }

    @Test
    public void configEndommageeEstRemplaceeParUneComplete() throws Exception {
        Etat.reinitialiser();
        File config = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "config.txt");
        config.getParentFile().mkdirs();
        try (FileWriter f = new FileWriter(config)) {
            // Only the first four of the 21 lines, so reading stops partway through.
            f.write("9\n20\n120000\ntrue\n");
        }
        Etat.demarrer();

        // The same warning toast as on a first start.
        assertEquals("Vérifiez vos paramètres dans les options", ShadowToast.getTextOfLatestToast());
        // Fields read before the failure keep their values, and the file is written again whole
        List<String> lignes = Files.readAllLines(config.toPath());
        assertEquals(21, lignes.size());
        assertEquals("9", lignes.get(0));
        assertEquals("20", lignes.get(1));
        assertEquals("120000", lignes.get(2));
        assertEquals("true", lignes.get(3));
    }

    @Test
    public void chaqueNotificationJoueSonPropreSon() throws Exception {
        Etat.reinitialiser();
        Etat.demarrer();
        String notifications = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Notifications/";

        // The tasks are run directly on the test thread, so every sound request is made before the
        // checks.
        new MainActivity.TaskNotificationBip().run();
        new MainActivity.TaskNotificationBipBip().run();
        new MainActivity.TaskNotificationConnexion().run();

        // bip is played by path from its copy on the card, bipbip and connexion from the app's raw
        // resources; bestlap.mp3 must not have been played.
        assertTrue(shadowOf(MainActivity.soundPoolBip).wasPathPlayed(notifications + "bip.mp3"));
        assertTrue(shadowOf(MainActivity.soundPoolBipBip).wasResourcePlayed(R.raw.bipbip));
        assertTrue(shadowOf(MainActivity.soundPoolConnexion).wasResourcePlayed(R.raw.connexion));
        assertTrue(shadowOf(MainActivity.soundPoolBestLap).getPathPlaybacks(notifications + "bestlap.mp3").isEmpty());
    }
}
