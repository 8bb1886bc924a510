/*
 * Robolectric tests of the file features reached from the main buttons: saving a session as .z and
 * reopening it from the open list, saving a trophy as .t, browsing, deleting and archiving from
 * the list, FTP export to a local fake server, and screenshots. Sessions are built without touches
 * by calling the Procedures simulation and frame parsing directly, then saved with the save
 * button; enregistrer waits for the .z and the CSV before reading the saved name. The open list is
 * the ListView of the latest AlertDialog, and the helpers click or long-click its rows by their
 * text through the adapter, then idle the main looper. Reopening is checked against values
 * snapshotted from MainActivity's static fields before they are cleared.
 */
package com.calvavik.minizchrono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Saving, the open list and its options, the FTP export, the help and the screenshots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FichiersTest {

    /**
     * The three pilot ids written by ecrireBasePilotes, one simulated car each.
     */
    private static final int[] IDS = {101, 102, 103};
    /** Saves are named from the session start, to the minute. */
    private static final SimpleDateFormat MINUTE = new SimpleDateFormat("yyyy.MM.dd - HHmm");

    @Test
    public void sessionSimpleEnregistreeEstRouverteParLaListe() throws Exception {
        enregistrerPuisRouvrir(false, "");
    }

    @Test
    public void sessionExpertEnregistreeEstRouverteParLaListe() throws Exception {
        enregistrerPuisRouvrir(true, " (expert)");
    }

    /** Builds a session with the app's simulation, saves it with the button, reopens it through the list. */
    private static void enregistrerPuisRouvrir(boolean expert, String suffixe) throws Exception {
        Etat.reinitialiser();
        ecrireBasePilotes();
        Activity activite = Etat.demarrer();
        // The mode is set after the start, just before the session is simulated.
        MainActivity.ParamModeExpert = expert;
        simulerSession(expert);
        // Snapshot of the table, the raw frame bytes and the session start, to compare after
        // reopening.
        List<String> course = lignesCourse();
        List<Byte> trames = new ArrayList<>(MainActivity.tramesCourse);
        long debut = MainActivity.debutSeance;

        String nom = enregistrer(activite);
        // The file name is debutSeance to the minute, plus " (expert)" in expert mode.
        assertEquals(MINUTE.format(new Date(debut)) + suffixe, nom);
        assertEquals("Enregistré sous : " + nom, ShadowToast.getTextOfLatestToast());
        assertTrue(new File(donnees(), nom + ".z").isFile());

        // Another session replaces it in memory, in the other mode
        MainActivity.tableCourse.clear();
        MainActivity.tramesCourse.clear();
        MainActivity.tablePilotes.clear();
        MainActivity.debutSeance = 0;
        // Flipping the mode checks that reopening restores the mode stored in the file.
        MainActivity.ParamModeExpert = !expert;

        activite.findViewById(R.id.mainButtonOuvrir).performClick();
        ListView liste = listeOuverte();
        // The list starts with the "[ ... ]" parent entry, then the saved session shown without
        // its .z extension.
        assertEquals(Arrays.asList("[ ... ]", nom), lignes(liste));
        toucher(liste, nom);

        // Reopening must give back the same table, frames, session start and mode, and must set
        // modeScreenshot.
        assertEquals(course, lignesCourse());
        assertEquals(trames, MainActivity.tramesCourse);
        assertEquals(debut, MainActivity.debutSeance);
        assertEquals(expert, MainActivity.ParamModeExpert);
        assertEquals(3, MainActivity.tablePilotes.size());
        assertEquals(nom, MainActivity.fichierOuvert);
        assertTrue(MainActivity.modeScreenshot);
    }

    @Test
    public void sessionVideEstRefusee() {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();

        activite.findViewById(R.id.mainButtonEnregistrer).performClick();

        // With no session the save button shows only this toast, and Data stays absent or empty.
        Etat.attendreQue(() -> "Aucune donnée à enregistrer !".equals(ShadowToast.getTextOfLatestToast()));
        String[] contenu = donnees().list();
        assertTrue(contenu == null || contenu.length == 0);
    }

    @Test
    public void tropheeEnregistreEnPointTEtRouvertParLaListe() throws Exception {
        Etat.reinitialiser();
        ecrireBasePilotes();
        Activity activite = Etat.demarrer();
        ListView pilotes = activite.findViewById(R.id.ficheTab1GlistView);
        // Touching rows 0 and 2 of the pilot list picks pilots 101 and 103 for the trophy.
        toucher(pilotes, 0);
        toucher(pilotes, 2);
        ((EditText) activite.findViewById(R.id.ficheTab1GeditTextNomCourse)).setText("Coupe");
        ((EditText) activite.findViewById(R.id.ficheTab1GeditTextPopulation)).setText("2");
        ((EditText) activite.findViewById(R.id.ficheTab1GeditTextNbreManches)).setText("1");
        activite.findViewById(R.id.ficheTab1Gbutton).performClick();
        assertEquals(1, MainActivity.tropheeEtat);
        // Trophy files are named from tropheeDebutSeance to the minute plus the race name typed
        // above.
        String nom = MINUTE.format(new Date(MainActivity.tropheeDebutSeance)) + " Coupe";

        // With a trophy started, the save button writes the trophy as a .t under Data/Trophées.
        activite.findViewById(R.id.mainButtonEnregistrer).performClick();
        Etat.attendre(0);
        assertTrue(new File(donnees(), "Trophées/" + nom + ".t").isFile());

        // Cleared so that the checks below can pass only if opening the file reloads them.
        MainActivity.tropheeTablePilotes.clear();
        MainActivity.tropheeTableClassement.clear();
        activite.findViewById(R.id.mainButtonOuvrir).performClick();
        // The trophy file is reached through the "[ Trophées ]" folder entry.
        toucher(listeOuverte(), "[ Trophées ]");
        ListView liste = listeOuverte();
        assertEquals(Arrays.asList("[ ... ]", nom), lignes(liste));
        toucher(liste, nom);

        assertEquals(2, MainActivity.tropheeTablePilotes.size());
        assertEquals("101", MainActivity.tropheeTablePilotes.get(0).id);
        assertEquals("103", MainActivity.tropheeTablePilotes.get(1).id);
        assertEquals(2, MainActivity.tropheeTableClassement.size());
        assertEquals(nom, MainActivity.fichierOuvert);
        // After reopening, tropheeEtat is 2 and the trophy panel is open.
        assertEquals(2, MainActivity.tropheeEtat);
        assertTrue(MainActivity.slidingDrawerG.isOpened());

        // The trophy's two pilots are shown on the pilot screen, the base on the card keeps all three
        activite.findViewById(R.id.mainButtonPilotes).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fichePilotesButtonFermer).performClick();
        Etat.attendre(0);
        // Etat.ecrireBasePilotes writes five lines per pilot, four fields and a blank, so 15 lines
        // means all three pilots are still in the base after the pilot screen closes.
        assertEquals(5 * 3, Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "MiniZpilotes/Base Pilotes.txt").toPath()).size());
    }

    @Test
    public void listeMontreDossiersPuisFichiersEtNavigue() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        File data = donnees();
        assertTrue(new File(data, "Sous").mkdirs());
        // A subfolder holding one session, plus files of five extensions in Data.
        creer(new File(data, "Sous/x.z"));
        for (String f : new String[]{"b.t", "a.z", "c.png", "d.txt", "e.bak"}) creer(new File(data, f));

        activite.findViewById(R.id.mainButtonOuvrir).performClick();
        // Folders come first in brackets, then files without extension in name order; the .txt and
        // .bak files are not shown.
        assertEquals(Arrays.asList("[ ... ]", "[ Sous ]", "a", "b", "c"), lignes(listeOuverte()));

        toucher(listeOuverte(), "[ Sous ]");
        // Entering a folder sets OpenFileDirData to its path with a trailing slash and shows that
        // path as the dialog title.
        assertEquals(data.getAbsolutePath() + "/Sous/", MainActivity.OpenFileDirData);
        assertEquals(data.getAbsolutePath() + "/Sous/", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Arrays.asList("[ ... ]", "x"), lignes(listeOuverte()));

        // Each "[ ... ]" goes up one level: Sous to Data, then MiniZchrono, then the card root.
        toucher(listeOuverte(), "[ ... ]");
        assertEquals(data.getAbsolutePath() + "/", MainActivity.OpenFileDirData);
        toucher(listeOuverte(), "[ ... ]");
        toucher(listeOuverte(), "[ ... ]");
        String carte = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        assertEquals(carte, MainActivity.OpenFileDirData);
        // Never above the card
        toucher(listeOuverte(), "[ ... ]");
        assertEquals(carte, MainActivity.OpenFileDirData);
        // At the card root the parent entry leaves the folder unchanged and the list still shows
        // the card's content.
        assertTrue(lignes(listeOuverte()).contains("[ MiniZchrono ]"));
    }

    @Test
    public void optionsSupprimentEtArchivent() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        File data = donnees();
        assertTrue(new File(data, "Sous").mkdirs());
        creer(new File(data, "Sous/x.z"));
        creer(new File(data, "a.z"));
        creer(new File(data, "b.t"));
        activite.findViewById(R.id.mainButtonOuvrir).performClick();

        // A long press opens the options dialog for that row; delete removes a.z and rebuilds the
        // list.
        appuiLong(listeOuverte(), "a");
        ShadowDialog.getLatestDialog().findViewById(R.id.ficheOptionsFichierButtonSupprimer).performClick();
        assertFalse(new File(data, "a.z").exists());
        assertEquals(Arrays.asList("[ ... ]", "[ Sous ]", "b"), lignes(listeOuverte()));

        appuiLong(listeOuverte(), "b");
        // Archiving renames b.t to b.bak, which the list no longer shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.ficheOptionsFichierButtonArchiver).performClick();
        assertFalse(new File(data, "b.t").exists());
        assertTrue(new File(data, "b.bak").isFile());
        assertEquals(Arrays.asList("[ ... ]", "[ Sous ]"), lignes(listeOuverte()));

        appuiLong(listeOuverte(), "[ Sous ]");
        // A folder is deleted together with the x.z it holds.
        ShadowDialog.getLatestDialog().findViewById(R.id.ficheOptionsFichierButtonSupprimer).performClick();
        assertFalse(new File(data, "Sous").exists());
        assertEquals(Arrays.asList("[ ... ]"), lignes(listeOuverte()));
    }

    @Test
    public void exporterEnvoieLeFichierAuServeurFtp() throws Exception {
        Etat.reinitialiser();
        ecrireBasePilotes();
        Activity activite = Etat.demarrer();
        simulerSession(false);
        String nom = enregistrer(activite);
        // The saved bytes, expected unchanged on the server.
        byte[] octets = Files.readAllBytes(new File(donnees(), nom + ".z").toPath());
        byte[] autre = {1, 2, 3};
        // A second .z, exported under its own name.
        Files.write(new File(donnees(), "Autre.z").toPath(), autre);

        // A fake FTP server holding the target folder, with one account whose home is the root;
        // control port 21 stays bound while the test runs.
        FakeFtpServer serveur = new FakeFtpServer();
        UnixFakeFileSystem systeme = new UnixFakeFileSystem();
        systeme.add(new DirectoryEntry("/Dev_Droide/MiniZchrono/Download"));
        serveur.setFileSystem(systeme);
        serveur.addUserAccount(new UserAccount("pilote", "secret", "/"));
        serveur.setServerControlPort(21);
        serveur.start();
        // The account comes from the options (config.txt)
        MainActivity.ParamFtpServeur = "localhost";
        MainActivity.ParamFtpUtilisateur = "pilote";
        MainActivity.ParamFtpMotDePasse = "secret";
        try {
            exporter(activite, nom, octets, systeme);
            // fichierFTP holds the local file being exported.
            assertEquals(new File(donnees(), nom + ".z").getAbsolutePath(), new File(MainActivity.fichierFTP).getAbsolutePath());
            // The server's status is told once the file is sent, not an error
            Etat.attendreQue(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("211"));

            // A second export keeps the first file: each is stored under its own name
            exporter(activite, "Autre", autre, systeme);
            // Checked after the second upload has fully arrived, so the first file was neither
            // overwritten nor removed.
            assertTrue(systeme.exists("/Dev_Droide/MiniZchrono/Download/" + nom + ".z"));
        } finally {
            // Stopping in finally frees port 21 even when an assertion fails.
            serveur.stop();
        }
    }

    @Test
    public void aideAvantChargementPuisCaptureApres() throws Exception {
        Etat.reinitialiser();
        ecrireBasePilotes();
        Activity activite = Etat.demarrer();

        // Before any file is loaded, the help button shows the about dialog with the build's
        // version name.
        activite.findViewById(R.id.mainImageButtonAide).performClick();
        AlertDialog aide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MiniZchrono", shadowOf(aide).getTitle().toString());
        assertEquals("Version " + BuildConfig.VERSION_NAME, shadowOf(aide).getMessage().toString());
        aide.dismiss();
        // Captures go to Data/Screenshots/<today as yyyy.MM.dd>; the folder must not exist yet, so
        // the help press made no capture.
        File captures = new File(donnees(), "Screenshots/" + new SimpleDateFormat("yyyy.MM.dd").format(new Date()));
        assertFalse(captures.exists());

        simulerSession(false);
        String nom = enregistrer(activite);
        activite.findViewById(R.id.mainButtonOuvrir).performClick();
        // Opening a saved session sets modeScreenshot, which turns the same button into a capture.
        toucher(listeOuverte(), nom);
        assertTrue(MainActivity.modeScreenshot);

        activite.findViewById(R.id.mainImageButtonAide).performClick();
        Etat.attendre(0);
        String[] pngs = captures.list();
        assertNotNull(pngs);
        assertEquals(1, pngs.length);
        // One PNG, named three two-digit groups separated by dots, then " - Pilotes.png".
        assertTrue(pngs[0], pngs[0].matches("\\d\\d\\.\\d\\d\\.\\d\\d - Pilotes\\.png"));
        Bitmap image = BitmapFactory.decodeFile(new File(captures, pngs[0]).getPath());
        // The capture holds the bmpTampon picture: same width and same pixel at (10, 10).
        assertEquals(MainActivity.bmpTampon.getWidth(), image.getWidth());
        assertEquals(MainActivity.bmpTampon.getPixel(10, 10), image.getPixel(10, 10));

        // With the trophy panel open, the panel is captured
        MainActivity.slidingDrawerG.open();
        activite.findViewById(R.id.mainImageButtonAide).performClick();
        Etat.attendre(0);
        assertTrue(Arrays.toString(captures.list()), Arrays.stream(captures.list()).anyMatch(n -> n.endsWith(" - Trophée.png")));
        MainActivity.slidingDrawerG.close();

        // The capture is shown from the list
        activite.findViewById(R.id.mainButtonOuvrir).performClick();
        toucher(listeOuverte(), "[ Screenshots ]");
        toucher(listeOuverte(), "[ " + captures.getName() + " ]");
        // The list shows the PNG without its four-character .png extension; touching it opens a
        // dialog whose ImageView holds the capture at full width.
        String capture = pngs[0].substring(0, pngs[0].length() - 4);
        toucher(listeOuverte(), capture);
        ImageView vue = trouverImage(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(vue);
        assertEquals(image.getWidth(), ((BitmapDrawable) vue.getDrawable()).getBitmap().getWidth());
    }

    // ---- helpers ----

    /** Exports the session from its options in the open list, and waits for its bytes on the server under its name. */
    private static void exporter(Activity activite, String nom, byte[] octets, UnixFakeFileSystem systeme) throws IOException {
        // The upload happens outside the click, so the file is polled on the server until it
        // exists at its full size, then every byte is compared.
        activite.findViewById(R.id.mainButtonOuvrir).performClick();
        appuiLong(listeOuverte(), nom);
        ShadowDialog.getLatestDialog().findViewById(R.id.ficheOptionsFichierButtonExporter).performClick();
        String chemin = "/Dev_Droide/MiniZchrono/Download/" + nom + ".z";
        Etat.attendreQue(() -> systeme.exists(chemin) && ((FileEntry) systeme.getEntry(chemin)).getSize() == octets.length);
        try (InputStream in = ((FileEntry) systeme.getEntry(chemin)).createInputStream()) {
            assertArrayEquals(octets, in.readAllBytes());
        }
    }

    /**
     * Data folder on the card, where saves go and where the open list starts.
     */
    private static File donnees() {
        return new File(Environment.getExternalStorageDirectory(), "MiniZchrono/Data");
    }

    private static void ecrireBasePilotes() throws IOException {
        // Three pilots, ids 101 to 103; the first and third share Club A.
        Etat.ecrireBasePilotes(new String[]{"Alpha", "Anne", "Club A", "101"}, new String[]{"Bravo", "Bruno", "Club B", "102"},
                new String[]{"Charlie", "Chloe", "Club A", "103"});
    }

    /** The first call registers every pilot; then three passages per car, parsed as received frames. */
    private static void simulerSession(boolean expert) {
        // Four rounds over the three ids: the first round's calls register every pilot, and each
        // later round gives every car one passage, parsed at once by the matching simple or expert
        // analysis.
        for (int tour = 0; tour < 4; tour++) {
            for (int id : IDS) {
                if (expert) {
                    Procedures.simulerTrames_Expert(id);
                    Procedures.analyserTramesCourse_Expert();
                } else {
                    Procedures.simulerTrames_Simple(id);
                    Procedures.analyserTramesCourse_Simple();
                }
            }
        }
        // One table row per registered car.
        assertEquals(3, MainActivity.tableCourse.size());
    }

    /** Clicks save, waits for the .z, then for the CSV thread (it holds objetSynchro while it writes); the saved name. */
    private static String enregistrer(Activity activite) {
        activite.findViewById(R.id.mainButtonEnregistrer).performClick();
        // Saving runs outside the click: the toast marks the .z, then the CSV under Courses, named
        // from debutSeance to the minute, is waited for.
        Etat.attendreQue(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Enregistré sous : "));
        File csv = new File(Environment.getExternalStorageDirectory(), "MiniZchrono/Courses/" + MINUTE.format(new Date(MainActivity.debutSeance)) + ".csv");
        Etat.attendreQue(csv::isFile);
        // Taking objetSynchro waits until the CSV thread releases it before fichierOuvert, the
        // saved name, is read.
        synchronized (MainActivity.objetSynchro) {
            return MainActivity.fichierOuvert;
        }
    }

    private static List<String> lignesCourse() {
        // Each car becomes one string of its fields joined by "|", so two tables compare with
        // List.equals.
        List<String> lignes = new ArrayList<>();
        for (MainActivity.TableCourse c : MainActivity.tableCourse) {
            lignes.add(c.id + "|" + c.pilote + "|" + c.tour + "|" + c.timestamp + "|" + c.temps + "|" + c.tempsSection1 + "|"
                    + c.tempsSection2 + "|" + c.tempsSection3 + "|" + c.tempsSection4 + "|" + c.rapide + "|" + c.lent + "|"
                    + c.stat + "|" + c.tension);
        }
        return lignes;
    }

    private static void creer(File fichier) throws IOException {
        // Three arbitrary bytes; only the name and extension matter to the list.
        Files.write(fichier.toPath(), new byte[]{1, 2, 3});
    }

    private static ListView listeOuverte() {
        // Idles first so that the dialog opened by the last click exists; the list is that
        // AlertDialog's view.
        Etat.attendre(0);
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static List<String> lignes(ListView liste) {
        List<String> lignes = new ArrayList<>();
        // The rows are the string forms of the adapter's items.
        for (int i = 0; i < liste.getAdapter().getCount(); i++) lignes.add(String.valueOf(liste.getAdapter().getItem(i)));
        return lignes;
    }

    private static int position(ListView liste, String ligne) {
        int position = lignes(liste).indexOf(ligne);
        // Fails with the current rows in the message when the text is missing.
        assertTrue(ligne + " absent de " + lignes(liste), position >= 0);
        return position;
    }

    private static void toucher(ListView liste, String ligne) {
        toucher(liste, position(liste, ligne));
    }

    private static void toucher(ListView liste, int position) {
        // A row view is built from the adapter and passed to performItemClick, which calls the
        // list's item click listener; the idle then runs what it posted.
        View ligne = liste.getAdapter().getView(position, null, liste);
        liste.performItemClick(ligne, position, liste.getAdapter().getItemId(position));
        Etat.attendre(0);
    }

    private static void appuiLong(ListView liste, String ligne) {
        int position = position(liste, ligne);
        View vue = liste.getAdapter().getView(position, null, liste);
        // The long-click listener is called directly and must report the press as handled.
        assertTrue(liste.getOnItemLongClickListener().onItemLongClick(liste, vue, position, position));
        Etat.attendre(0);
    }

    private static ImageView trouverImage(View vue) {
        // Depth-first search that returns the first ImageView found, or null.
        if (vue instanceof ImageView) return (ImageView) vue;
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                ImageView image = trouverImage(((ViewGroup) vue).getChildAt(i));
                if (image != null) return image;
            }
        }
        return null;
    }
}
