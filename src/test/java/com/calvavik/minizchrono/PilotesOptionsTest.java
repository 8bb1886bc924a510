/*
 * Drives the pilot-base and options dialogs of MainActivity under Robolectric, and checks their
 * effects on MainActivity's static fields, on files in external storage and on config.txt. Each
 * test begins with Etat.reinitialiser and Etat.demarrer, because the statics persist between tests
 * and must start from known values. The import test writes an XML file, walks the browser, checks
 * the sorted table and the drawn rows, ticks a pilot, then saves and restarts. The options tests
 * type values into fields by id, save, and read back the statics, the fields and config.txt.
 */
package com.calvavik.minizchrono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The pilot base screen and the options screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PilotesOptionsTest {

    /**
     * Two PILOTE elements. The first has a first name with a space and an accented letter, a club
     * containing a space, and an extra attribute after the club. The second has its club attribute
     * right before the tag's end. The file is written in ISO-8859-1 to match its XML declaration,
     * so the accented letter reaches the parser intact.
     */
    private static final String UCOUNT = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
            + "<UCOUNT>\n"
            + "<PILOTE Nom=\"MARTIN Anne Hélène\" Club=\"RC Lyon\" Categorie=\"MiniZ\">\n"
            + "<TRANSPONDEUR PUCEROBITRONIC=\"4321\"/>\n"
            + "</PILOTE>\n"
            + "<PILOTE Nom=\"DUPONT Jean\" Club=\"ABC\">\n"
            + "<TRANSPONDEUR PUCEROBITRONIC=\"12345\"/>\n"
            + "</PILOTE>\n"
            + "</UCOUNT>\n";

    /**
     * Covers the whole import path: browser, parsing, sorting, drawn rows, tap-to-tick, saving on
     * close, and reloading on restart.
     */
    @Test
    public void importUcountEnregistreLaBasePuisUnTapCocheUnPilote() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        // Files.write needs this folder to exist already, so the test relies on startup having
        // created MiniZpilotes.
        File dossier = new File(Environment.getExternalStorageDirectory(), "MiniZpilotes");
        Files.write(new File(dossier, "ucount.xml").toPath(), UCOUNT.getBytes(StandardCharsets.ISO_8859_1));

        activite.findViewById(R.id.mainButtonPilotes).performClick();
        Dialog ecran = ShadowDialog.getLatestDialog();
        ecran.findViewById(R.id.fichePilotesButtonImporter).performClick();
        // Each click is followed by Etat.attendre(0) before the dialog's state is checked.
        Etat.attendre(0);
        // The pilot screen is dismissed while the file browser is shown.
        assertFalse(ecran.isShowing());
        // The browser opens on MiniZpilotes: the up entry, then the XML file (Base Pilotes.txt is not listed)
        AlertDialog navigateur = ShadowAlertDialog.getLatestAlertDialog();
        // Index 0 is the up entry and index 1 is ucount.xml, so a count of 2 means no other file
        // in the folder is offered.
        assertEquals(2, navigateur.getListView().getAdapter().getCount());
        assertEquals("ucount.xml", navigateur.getListView().getAdapter().getItem(1));
        shadowOf(navigateur).clickOnItem(1);
        Etat.attendre(0);

        // Names split at the first space, sorted by name, club (with a space, or right before the tag's end) and chip read
        assertEquals(2, MainActivity.tablePilotes.size());
        // DUPONT comes second in the file but first here, which shows the table is sorted by name
        // rather than kept in file order.
        MainActivity.TablePilotes dupont = MainActivity.tablePilotes.get(0);
        // The name is split at its first space: "MARTIN Anne Hélène" gives nom "MARTIN" and prenom
        // "Anne Hélène".
        assertArrayEquals(new String[] {"DUPONT", "Jean", "ABC", "12345"},
                new String[] {dupont.nom, dupont.prenom, dupont.club, dupont.id});
        MainActivity.TablePilotes martin = MainActivity.tablePilotes.get(1);
        assertArrayEquals(new String[] {"MARTIN", "Anne Hélène", "RC Lyon", "4321"},
                new String[] {martin.nom, martin.prenom, martin.club, martin.id});

        // The pilot screen comes back and draws its rows, the chip zero-padded
        Dialog ecranApresImport = ShadowDialog.getLatestDialog();
        assertTrue(ecranApresImport.isShowing());
        ListView liste = ecranApresImport.findViewById(R.id.fichePilotesListView);
        assertEquals(2, liste.getChildCount());
        View ligneMartin = liste.getChildAt(1);
        assertEquals("MARTIN Anne Hélène", ((TextView) ligneMartin.findViewById(R.id.listviewpilotesTextViewNom)).getText().toString());
        // The stored id stays "4321", but the row pads it to five digits, giving "04321".
        assertEquals("04321", puce(ligneMartin));

        // A tap ticks the pilot and the row shows it
        liste.performItemClick(ligneMartin, 1, 1);
        Etat.attendre(0);
        assertTrue(martin.checked);
        assertFalse(dupont.checked);
        // The row is looked up again after the tap, because the list may have rebuilt its child
        // views.
        assertTrue(((CheckBox) liste.getChildAt(1).findViewById(R.id.listviewpilotesCheckBox)).isChecked());

        ecranApresImport.findViewById(R.id.fichePilotesButtonFermer).performClick();
        Etat.attendre(0);
        assertFalse(ecranApresImport.isShowing());
        // Closing the pilot screen is what writes the base file checked below.
        File base = new File(dossier, "Base Pilotes.txt");
        // Five lines per pilot, in sorted order: name, first name, club, unpadded chip id, and an
        // empty line.
        assertEquals(List.of("DUPONT", "Jean", "ABC", "12345", "", "MARTIN", "Anne Hélène", "RC Lyon", "4321", ""),
                Files.readAllLines(base.toPath(), StandardCharsets.ISO_8859_1));

        // A restart reads the base back (the tick is not stored)
        MainActivity.tablePilotes.clear();
        Etat.demarrer();
        assertEquals(2, MainActivity.tablePilotes.size());
        assertEquals("Anne Hélène", MainActivity.tablePilotes.get(1).prenom);
        assertEquals("4321", MainActivity.tablePilotes.get(1).id);
        // The tick is not written to the file, so the reloaded pilot comes back unticked.
        assertFalse(MainActivity.tablePilotes.get(1).checked);
    }

    /**
     * Fills every option, saves, checks the UI, then wipes the statics and reloads them from
     * config.txt alone.
     */
    @Test
    public void optionsEnregistreesPuisReluesParChargerParametres() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();

        activite.findViewById(R.id.mainButtonOptions).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        // Values left by reinitialiser: a 5.0-minute round and 3 graphs.
        assertEquals("5.0", texte(options, R.id.ficheOptionsEditTextDureeManche));
        assertEquals("3", texte(options, R.id.ficheOptionsEditTextNbreGraphs));
        saisir(options, R.id.ficheOptionsEditTextTempsSecu, "5");
        saisir(options, R.id.ficheOptionsEditTextLimiteTemps, "30");
        saisir(options, R.id.ficheOptionsEditTextDureeManche, "1.05");
        saisir(options, R.id.ficheOptionsEditTextNbreGraphs, "4");
        saisir(options, R.id.ficheOptionsEditTextDelaiAvantStart, "3");
        saisir(options, R.id.ficheOptionsEditTextIdVoitureBestLap, "12345");
        saisir(options, R.id.ficheOptionsEditTextPopulation, "6");
        saisir(options, R.id.ficheOptionsEditTextNbreManches, "2");
        saisir(options, R.id.ficheOptionsEditTextSection1, "1.5");
        saisir(options, R.id.ficheOptionsEditTextSection2, "2.25");
        saisir(options, R.id.ficheOptionsEditTextSection3, "3");
        saisir(options, R.id.ficheOptionsEditTextSection4, "4.75");
        saisir(options, R.id.ficheOptionsEditTextFtpServeur, "ftp.club.example");
        saisir(options, R.id.ficheOptionsEditTextFtpUtilisateur, "club");
        saisir(options, R.id.ficheOptionsEditTextFtpMotDePasse, "secret");
        ((CheckBox) options.findViewById(R.id.ficheOptionsCheckBoxSonBestLapSolo)).setChecked(true);
        ((CheckBox) options.findViewById(R.id.ficheOptionsCheckBoxTriCourse)).setChecked(true);
        ((CheckBox) options.findViewById(R.id.ficheOptionsCheckBoxPleinEcran)).setChecked(true);
        ((CheckBox) options.findViewById(R.id.ficheOptionsCheckBoxModeExpert)).setChecked(true);
        ((CheckBox) options.findViewById(R.id.ficheOptionsCheckBoxTramesHexa)).setChecked(true);
        // Enregistrer closes the dialog and applies the values both to the statics and to
        // config.txt.
        options.findViewById(R.id.ficheOptionsButtonEnregistrer).performClick();
        Etat.attendre(0);

        assertFalse(options.isShowing());
        // The arch buttons follow the expert-mode tick; the refusal test shows them INVISIBLE when
        // that tick is not saved.
        assertEquals(View.VISIBLE, MainActivity.mainImageButtonArche1.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.mainImageButtonArche4.getVisibility());
        assertTrue(MainActivity.afficherTramesHexa);
        // 1.05 minutes is 63 s exactly: the start button and the screen show it again
        assertEquals(63000, MainActivity.ParamDureeManche);
        // ParamDureeManche is in milliseconds: 1.05 × 60 000 = 63 000, which the button formats as
        // "01:03".
        assertEquals("01:03", MainActivity.mainButtonStartManche.getText().toString());
        activite.findViewById(R.id.mainButtonOptions).performClick();
        // Reopening shows "1.05", so the milliseconds convert back to the decimal minutes that
        // were typed.
        assertEquals("1.05", texte(ShadowDialog.getLatestDialog(), R.id.ficheOptionsEditTextDureeManche));

        // config.txt holds every setting: lose the statics, then load them back
        Etat.reinitialiser();
        // Section lengths are zeroed here in addition to reinitialiser, so their values after the
        // reload can only come from config.txt.
        MainActivity.longueurSection1 = MainActivity.longueurSection2 = MainActivity.longueurSection3 = MainActivity.longueurSection4 = 0;
        Fichiers.chargerParametres();
        assertEquals(5, MainActivity.ParamTempsSecu);
        assertEquals(30, MainActivity.ParamLimiteTemps);
        assertEquals(63000, MainActivity.ParamDureeManche);
        assertEquals(4, MainActivity.ParamNbreGraphs);
        assertEquals(3, MainActivity.ParamDelaiAvantStart);
        assertEquals(12345, MainActivity.ParamIdVoitureBestLap);
        assertEquals(6, MainActivity.tropheePopulationDesSeries);
        assertEquals(2, MainActivity.tropheeNbreDeManches);
        assertEquals(1.5f, MainActivity.longueurSection1, 0f);
        assertEquals(2.25f, MainActivity.longueurSection2, 0f);
        assertEquals(3f, MainActivity.longueurSection3, 0f);
        assertEquals(4.75f, MainActivity.longueurSection4, 0f);
        assertArrayEquals(new String[] {"ftp.club.example", "club", "secret"},
                new String[] {MainActivity.ParamFtpServeur, MainActivity.ParamFtpUtilisateur, MainActivity.ParamFtpMotDePasse});
        // The order is SonBestLapSolo, SonTrame, TriCourse, EcoEnergie, PleinEcran, ModeExpert.
        // The two false entries are the boxes left unticked.
        assertArrayEquals(new boolean[] {true, false, true, false, true, true},
                new boolean[] {MainActivity.ParamSonBestLapSolo, MainActivity.ParamSonTrame, MainActivity.ParamTriCourse,
                        MainActivity.ParamEcoEnergie, MainActivity.ParamPleinEcran, MainActivity.ParamModeExpert});
    }

    /**
     * An invalid field must block the whole save: no static changes and config.txt is not
     * rewritten.
     */
    @Test
    public void valeurVideOuZeroGrapheRefuseeSansRienChanger() throws Exception {
        Etat.reinitialiser();
        Activity activite = Etat.demarrer();
        File config = new File(activite.getFilesDir(), "config.txt");
        // These lines are compared with the file after each refused save, to show that it was not
        // rewritten.
        List<String> avant = Files.readAllLines(config.toPath());

        activite.findViewById(R.id.mainButtonOptions).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        saisir(options, R.id.ficheOptionsEditTextLimiteTemps, "30");
        // An empty safety time is the invalid value. The valid time limit and the expert tick
        // typed alongside it must not be applied either.
        saisir(options, R.id.ficheOptionsEditTextTempsSecu, "");
        ((CheckBox) options.findViewById(R.id.ficheOptionsCheckBoxModeExpert)).setChecked(true);
        options.findViewById(R.id.ficheOptionsButtonEnregistrer).performClick();
        Etat.attendre(0);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Valeur incorrecte"));
        assertTrue(options.isShowing());
        // 7 and 0 are the values left by reinitialiser. Finding them here shows validation fails
        // before any field is stored.
        assertEquals(7, MainActivity.ParamTempsSecu);
        assertEquals(0, MainActivity.ParamLimiteTemps);
        assertFalse(MainActivity.ParamModeExpert);
        assertEquals(View.INVISIBLE, MainActivity.mainImageButtonArche1.getVisibility());
        assertEquals(avant, Files.readAllLines(config.toPath()));

        saisir(options, R.id.ficheOptionsEditTextTempsSecu, "5");
        // The safety time is now valid, so only the graph count of 0 is refused, with a message of
        // its own.
        saisir(options, R.id.ficheOptionsEditTextNbreGraphs, "0");
        options.findViewById(R.id.ficheOptionsButtonEnregistrer).performClick();
        Etat.attendre(0);

        assertEquals("Au moins un graphe par écran", ShadowToast.getTextOfLatestToast());
        assertTrue(options.isShowing());
        assertEquals(7, MainActivity.ParamTempsSecu);
        // The graph count keeps its previous value of 3.
        assertEquals(3, MainActivity.ParamNbreGraphs);
        assertEquals(avant, Files.readAllLines(config.toPath()));
    }

    /**
     * Text of the chip TextView in one pilot row, as the adapter drew it.
     */
    private static String puce(View ligne) {
        return ((TextView) ligne.findViewById(R.id.listviewpilotesTextViewPuce)).getText().toString();
    }

    /**
     * Current text of an EditText in the dialog, looked up by id.
     */
    private static String texte(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Replaces an EditText's text, just as typing would, before the save button is clicked.
     */
    private static void saisir(Dialog dialog, int id, String valeur) {
        ((EditText) dialog.findViewById(id)).setText(valeur);
    }
}
