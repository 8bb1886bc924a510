/*
 * Keeps MainActivity.tablePilotes in step with a pilot file on external storage and with text from
 * a Ucount XML export. chargerTablePilotes rebuilds the table from "Base Pilotes.txt" in
 * /MiniZpilotes and creates the folder when it is absent. enregistrerTablePilotes writes the table
 * back in the same five-lines-per-pilot layout, so a save followed by a load returns the same
 * names, clubs, ids and photos, with checked reset to false. analyserFichierUcount replaces the
 * table with pilots parsed from the XML, using the private fichierXml list as scratch space for
 * the tag fragments.
 */
package com.calvavik.minizchrono;

import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class Pilotes {

	/**
	 * Scratch list refilled by each analyserFichierUcount call, one entry per XML fragment, each
	 * ending with its '>'. Being static, the fragments stay in memory until the next call.
	 */
	private static ArrayList<String> fichierXml = new ArrayList<String>(); //Stocke tt le XML


/* ========================================== Charger la Table Pilotes depuis la sdcard ============================================== */
	static void chargerTablePilotes() {

		String ligne;

		String fichPilotes = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZpilotes/";

		// Cleared first, so a failure below leaves the table empty or holding only the pilots read
		// before the failure.
		MainActivity.tablePilotes.clear();

		try {

// Le répertoire existe-t-il ? Si non, il le crée
			File f = new File(fichPilotes);
			if (!f.exists()) {
				// The folder is only created here; enregistrerTablePilotes opens the file
				// directly, and FileOutputStream cannot create a missing parent folder.
				if(!f.mkdirs()) {
					MainActivity.toast("Erreur de création du répertoire /MiniZpilotes", Toast.LENGTH_LONG );
					return;
				}
            }

			// A missing file, as on the first run after the folder is created, throws here and the
			// catch returns with an empty table.
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fichPilotes + "Base Pilotes.txt"))));


			// Each pilot takes five consecutive lines: nom, prénom, club, id, photo. Only the
			// first line of a record can end the loop, so if the file ends mid-record the
			// remaining fields read as null.
			while ((ligne = in.readLine()) != null) {			// on lit une ligne du fichier sauvegarde

				MainActivity.TablePilotes nouveauPilote = new MainActivity.TablePilotes();

				nouveauPilote.nom = ligne;
				nouveauPilote.prenom = in.readLine();
				nouveauPilote.club = in.readLine();
				nouveauPilote.id = in.readLine();
				nouveauPilote.photo = in.readLine();
				// checked is not stored in the file, so every loaded pilot starts unchecked.
				nouveauPilote.checked = false;
				MainActivity.tablePilotes.add(nouveauPilote);
			}
			in.close();
		} catch (Throwable t) {
			return;
		}

	}
/* ========================================== Enregistrer la table Pilotes dans la sdcard ============================================== */
	static void enregistrerTablePilotes() {

		String fichName;
		DataOutputStream dataOut = null;
		try {

			// Same path as loading; each call overwrites the whole file.
			fichName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZpilotes/Base Pilotes.txt";

			dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
					new File(fichName))));

			for (int i = 0; i < MainActivity.tablePilotes.size(); i++) {

				// writeBytes keeps only the low eight bits of each char, the same
				// one-byte-per-char form that DataInputStream.readLine reads back. A null field is
				// written as the text "null".
				dataOut.writeBytes(MainActivity.tablePilotes.get(i).nom + "\n");
				dataOut.writeBytes(MainActivity.tablePilotes.get(i).prenom + "\n");
				dataOut.writeBytes(MainActivity.tablePilotes.get(i).club + "\n");
				dataOut.writeBytes(MainActivity.tablePilotes.get(i).id + "\n");
				dataOut.writeBytes(MainActivity.tablePilotes.get(i).photo + "\n");
			}
			dataOut.close();
		} catch (Throwable t) {
			// On failure the stream is handed to Fichiers.fermer and the exception text is shown
			// in a long toast.
			Fichiers.fermer(dataOut);
			Toast.makeText(MainActivity.context, "Exception: " + t.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/* =============================== Analyser Fichier Ucount  =========================================================  */

	static void analyserFichierUcount (String tableauXml) {

		int finFragment, positionCar, finPilote, finClub, i;
		String sousChaine;
		String strNom, strPrenom, strClub, strId;

		// Both lists are emptied first, so the result holds only pilots from this XML.
		MainActivity.tablePilotes.clear();
		fichierXml.clear();

// On scinde le fichier XML    -------------------------------------------------------------------------------
		while (tableauXml.length() > 0) {

			// Cuts just after each '>': <A x="1"><B/> gives the fragments <A x="1"> and <B/>.
			finFragment = tableauXml.indexOf(">") + 1;
			// pas de chevron restant : on prend la fin du texte
			if (finFragment == 0) finFragment = tableauXml.length();
			sousChaine = tableauXml.substring(0, finFragment);

			fichierXml.add(sousChaine);

			tableauXml = tableauXml.substring(finFragment);
		}
		// -----------------------------------------------------------------------------------------------------


		for (i = 0; i < fichierXml.size(); i++) {

			sousChaine = fichierXml.get(i);

			// A pilot is recognised only when the marker sits after the start of the fragment
			// (index > 0), which holds when the fragment begins with '<'.
			positionCar = sousChaine.indexOf("PILOTE Nom=");

			if (positionCar > 0) {

				// on récupère le nom-prénom
				positionCar += 12;
				// The offset 12 skips the 11 characters of PILOTE Nom= plus the opening quote, so
				// the name runs up to the next quote: Nom="NOM Prenom" gives NOM Prenom.
				finPilote = sousChaine.indexOf('"', positionCar);
				strNom = sousChaine.substring(positionCar, finPilote);

				// on scinde Nom et Prénom
				positionCar = strNom.indexOf(" ");
				// Splits at the first space: "NOM Prenom Second" gives nom NOM and prénom "Prenom
				// Second". A name with no space gets an empty prénom.
				if (positionCar > 0) {
					strPrenom = strNom.substring(positionCar + 1);
					strNom = strNom.substring(0, positionCar);
				} else strPrenom = "";

				// on recherche le club
				positionCar = sousChaine.indexOf("Club=");

				if (positionCar > 0) {
					// Adding 6 skips the five characters of Club= and the opening quote.
					sousChaine = sousChaine.substring(positionCar + 6);
					finClub = sousChaine.indexOf('"');
					// The value runs from after Club=" up to its closing quote: Club="X Y" Id=...
					// gives X Y.
					strClub = sousChaine.substring(0, finClub);
				} else strClub = "";

				// on lit la ligne suivante pour récupérer le PuceRobitronic
				i++;
				// The chip id is expected in the fragment right after the PILOTE tag. Advancing i
				// also keeps the outer loop from examining that fragment again. A PILOTE tag in
				// the last fragment ends parsing without being added.
				if (i >= fichierXml.size()) return;

				sousChaine = fichierXml.get(i);

				positionCar = sousChaine.indexOf("PUCEROBITRONIC");
				// Without the marker the pilot is skipped entirely.
				if (positionCar > 0) {
					// The id is the text between the fragment's first two double quotes:
					// <PUCEROBITRONIC x="1234"/> gives 1234.
					finPilote = sousChaine.indexOf('"');
					strId = sousChaine.substring(finPilote + 1);
					finPilote = strId.indexOf('"');
					strId = strId.substring(0, finPilote);


					// On compose la table des pilotes
					MainActivity.TablePilotes newPilote = new MainActivity.TablePilotes();
					newPilote.nom = strNom;
					newPilote.prenom = strPrenom;
					newPilote.club = strClub;
					newPilote.id = strId;
					newPilote.photo = "";
					newPilote.checked = false;

					MainActivity.tablePilotes.add(newPilote);
				}

			}
		}
	}
}
