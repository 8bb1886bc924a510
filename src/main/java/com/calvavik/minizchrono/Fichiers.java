/*
 * Saves and restores the chronometer's state through static methods that read and write
 * MainActivity's static fields, since the class holds no fields of its own. Settings are kept one
 * value per line in the private config.txt. Race sessions go to binary .z files that are written
 * with DataOutputStream and read back field by field in the same order; a leading "Expert" string
 * marks the longer record layout. A CSV summary and PNG screenshots go under MiniZchrono folders
 * on external storage. The save tasks run as Runnables that hold MainActivity.objetSynchro while
 * they read tableCourse, tablePilotes and tramesCourse, and a dialog deletes, archives or exports
 * the entries of the data folder.
 */
package com.calvavik.minizchrono;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Objects;

/**
 * Only static helpers and Runnable tasks; all data they touch lives in MainActivity.
 */
class Fichiers 
{	
	/**
	 * CHARGEMENT DES PARAMETRES 
	 */
	static void chargerParametres() {
    	// Reads the lines in exactly the order enregistrerParametres writes them, so a value
    	// added, removed or moved in one method must be changed the same way in the other.
    	// Otherwise every later field is read from the wrong line.
    	try (BufferedReader f = new BufferedReader(new InputStreamReader(MainActivity.context.openFileInput("config.txt")))) {
            // Integer.valueOf throws NumberFormatException on a non-numeric line and on a missing
            // line (null), which sends control to the catch block.
            MainActivity.ParamTempsSecu = Integer.valueOf(f.readLine());  
            MainActivity.ParamLimiteTemps = Integer.valueOf(f.readLine());  
            MainActivity.ParamDureeManche = Long.valueOf(f.readLine());
            // A missing line does not throw here: String.valueOf turns null into "null" and
            // Boolean.valueOf of that gives false.
            MainActivity.ParamSonBestLapSolo = Boolean.valueOf(String.valueOf(f.readLine())); 
            MainActivity.ParamSonTrame = Boolean.valueOf(String.valueOf(f.readLine()));
            MainActivity.ParamTriCourse = Boolean.valueOf(String.valueOf(f.readLine()));
            MainActivity.ParamEcoEnergie = Boolean.valueOf(String.valueOf(f.readLine()));
            MainActivity.ParamNbreGraphs = Integer.valueOf(f.readLine());                       
            MainActivity.ParamPleinEcran = Boolean.valueOf(String.valueOf(f.readLine()));
            MainActivity.ParamDelaiAvantStart = Integer.valueOf(f.readLine());  
            MainActivity.ParamIdVoitureBestLap = Integer.valueOf(f.readLine());
            MainActivity.tropheePopulationDesSeries = Integer.valueOf(f.readLine());    
            MainActivity.tropheeNbreDeManches = Integer.valueOf(f.readLine());
            MainActivity.ParamModeExpert = Boolean.valueOf(String.valueOf(f.readLine()));
            // Float.valueOf throws on a null line, so a file that ends before the section lengths
            // also reaches the catch block.
            MainActivity.longueurSection1 = Float.valueOf(f.readLine());
            MainActivity.longueurSection2 = Float.valueOf(f.readLine());
            MainActivity.longueurSection3 = Float.valueOf(f.readLine());
            MainActivity.longueurSection4 = Float.valueOf(f.readLine());
            // The FTP account; a missing line throws too, so an older config.txt is completed.
            MainActivity.ParamFtpServeur = Objects.requireNonNull(f.readLine());
            MainActivity.ParamFtpUtilisateur = Objects.requireNonNull(f.readLine());
            MainActivity.ParamFtpMotDePasse = Objects.requireNonNull(f.readLine());
            f.close();
    	}
    	catch (Throwable e) {
    		// Fields read before the failing line keep their new values and the rest keep whatever
    		// they held. Rewriting the file from those values leaves a complete config.txt, so the
    		// next start parses cleanly.
    		MainActivity.toast("Vérifiez vos paramètres dans les options", Toast.LENGTH_LONG);
    		enregistrerParametres();
    	} 
    	
    	// These checks run whether or not loading succeeded. A zero duration becomes 5*60*1000 =
    	// 300000 and a zero TempsSecu becomes 7. LimiteTemps is capped at 60, so 75 becomes 60,
    	// while values at or below 60, negative ones included, are left as they are.
    	if (MainActivity.ParamDureeManche == 0)       		MainActivity.ParamDureeManche = 5*60*1000;
    	if (MainActivity.ParamTempsSecu == 0)           	MainActivity.ParamTempsSecu = 7;  	
    	if (MainActivity.ParamLimiteTemps > 60)             MainActivity.ParamLimiteTemps = 60;    	
	}
	/**
	 * Writes the 21 settings, each followed by "\n", in the order chargerParametres reads them.
	 * Any failure is reported in a toast and nothing is retried.
	 */
	static void enregistrerParametres() {
        try {
            // MODE_PRIVATE replaces any earlier content of config.txt in the app's own storage.
            OutputStreamWriter f = new OutputStreamWriter(MainActivity.context.openFileOutput("config.txt", Context.MODE_PRIVATE));
            f.write(MainActivity.ParamTempsSecu +"\n");
            f.write(MainActivity.ParamLimiteTemps +"\n");          
            f.write(MainActivity.ParamDureeManche +"\n");
            f.write(MainActivity.ParamSonBestLapSolo +"\n");
            f.write(MainActivity.ParamSonTrame +"\n");
            f.write(MainActivity.ParamTriCourse +"\n");
            f.write(MainActivity.ParamEcoEnergie +"\n");
            f.write(MainActivity.ParamNbreGraphs +"\n");
            f.write(MainActivity.ParamPleinEcran +"\n");
            f.write(MainActivity.ParamDelaiAvantStart +"\n");
            f.write(MainActivity.ParamIdVoitureBestLap +"\n");
            f.write(MainActivity.tropheePopulationDesSeries +"\n");
            f.write(MainActivity.tropheeNbreDeManches +"\n");
            f.write(MainActivity.ParamModeExpert +"\n");
            f.write(MainActivity.longueurSection1 +"\n");
            f.write(MainActivity.longueurSection2 +"\n");
            f.write(MainActivity.longueurSection3 +"\n");
            f.write(MainActivity.longueurSection4 +"\n");
            f.write(MainActivity.ParamFtpServeur +"\n");
            f.write(MainActivity.ParamFtpUtilisateur +"\n");
            f.write(MainActivity.ParamFtpMotDePasse +"\n");
            // Closing flushes the buffered characters; the file is only complete once this line
            // has run.
            f.close();
        }   
        catch (Throwable e) {
            MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
        } 
    }

	/**
     * ENREGISTREMENT D'UN SCREENSHOT (SELECTIF)
     */
    static void enregistrerScreenshots() {
    	// Creates MiniZchrono/Data/Screenshots and then a subfolder named by
    	// Procedures.nomRepertoire(). If either mkdirs call fails, a toast is shown and nothing is
    	// saved.
    	String DIR = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Data/Screenshots";
    	File dir = new File(DIR);
    	if (!dir.exists()){
    		if (!dir.mkdirs()) {
    			MainActivity.toast("Erreur de création du répertoire /Screenshots", Toast.LENGTH_LONG);
    			return;
    		}
    	}
    	String DIR_YMD = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Data/Screenshots/" + Procedures.nomRepertoire() + "/";
    	File dirYMD = new File(DIR_YMD);
    	if (!dirYMD.exists()){
    		if (!dirYMD.mkdirs()) { 
    			MainActivity.toast("Erreur de création du répertoire /Screenshots/YYYY.MM.DD", Toast.LENGTH_LONG);
    			return;
    		}
    	}	
    	// The file name is the current time as HH.mm.ss, padded to two digits. At 9:05:07 each
    	// value is 9 or less, so "0" is added before each and the name starts "09.05.07".
    	String monFichier = "";
    	FileOutputStream fos = null;
    	try {
    		Calendar c = Calendar.getInstance();
    		int heure = c.get(Calendar.HOUR_OF_DAY);
    		int minute = c.get(Calendar.MINUTE);
    		int seconde = c.get(Calendar.SECOND);    		
    		if (heure > 9 ) monFichier += heure + "."; else monFichier += "0" + heure + ".";
    		if (minute > 9 ) monFichier += minute + "."; else monFichier += "0" + minute + ".";
    		if (seconde > 9 ) monFichier += String.valueOf(seconde); else monFichier += "0" + seconde;
 
    		// The suffix follows modeAffichage: 1 gives " - Pilotes", 2 gives the pilot of the
    		// selected car, and any other value gives " - Graphes". For example, 14.32.08 in mode
    		// 1 gives "14.32.08 - Pilotes.png".
    		if (MainActivity.modeAffichage == 1) monFichier = monFichier + " - Pilotes";   		
    		else if (MainActivity.modeAffichage == 2) {	
    			// Fills tableSolo for the selected car before it is read. When it stays empty, no
    			// pilot suffix is added and the name is the bare time.
    			Procedures.analyserTramesPilote(MainActivity.idVoitureSelectionnee);
    			if (MainActivity.tableSolo.size()>0) monFichier = monFichier + " - " + MainActivity.tableSolo.get(0).pilote;
    		}
    		else monFichier = monFichier + " - Graphes";	
    		
    		MainActivity.toast(monFichier, Toast.LENGTH_SHORT);	    		
    		// FileOutputStream truncates an existing file, so two shots taken within the same
    		// second and mode leave only the last one.
    		fos = new FileOutputStream(new File(dirYMD, monFichier + ".png"));   			
    		// The shared buffer bitmap bmpTampon is written out; PNG is lossless, so the quality
    		// value 100 has no effect.
    		MainActivity.bmpTampon.compress(Bitmap.CompressFormat.PNG, 100, fos);
    		fos.close();
    	}
        catch (Exception e) {
            // fos is still null when the failure happens before the stream is opened; fermer
            // accepts that.
            fermer(fos);
            MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
        }
    }
    /**
     * Uses the same folders and time-based name as enregistrerScreenshots, with a fixed " -
     * Trophée" suffix. The image is taken from the drawing cache of the given view rather than
     * from bmpTampon.
     */
    static void enregistrerScreenshotsTrophee(View v) {
    	String DIR = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Data/Screenshots";
    	File dir = new File(DIR);
    	if (!dir.exists()){
    		if (!dir.mkdirs()) {
    			MainActivity.toast("Erreur de création du répertoire /Screenshots", Toast.LENGTH_LONG);
    			return;
    		}
    	}
    	String DIR_YMD = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Data/Screenshots/" + Procedures.nomRepertoire() + "/";
    	File dirYMD = new File(DIR_YMD);
    	if (!dirYMD.exists()){
    		if (!dirYMD.mkdirs()) { 
    			MainActivity.toast("Erreur de création du répertoire /Screenshots/YYYY.MM.DD", Toast.LENGTH_LONG);
    			return;
    		}
    	}	
    	String monFichier = "";
    	FileOutputStream fos = null;
    	try {
    		Calendar c = Calendar.getInstance();
    		int heure = c.get(Calendar.HOUR_OF_DAY);
    		int minute = c.get(Calendar.MINUTE);
    		int seconde = c.get(Calendar.SECOND);    		
    		if (heure > 9 ) monFichier += heure + "."; else monFichier += "0" + heure + ".";
    		if (minute > 9 ) monFichier += minute + "."; else monFichier += "0" + minute + ".";
    		if (seconde > 9 ) monFichier += String.valueOf(seconde); else monFichier += "0" + seconde;
 
    		monFichier = monFichier + " - Trophée" ; 	
    		
    		MainActivity.toast(monFichier, Toast.LENGTH_SHORT);	    		
    		fos = new FileOutputStream(new File(dirYMD, monFichier + ".png"));  
    		// The drawing cache must be enabled for getDrawingCache to return the view's bitmap.
    		// It is turned off again once the PNG bytes are written, or on a failure.
    		v.setDrawingCacheEnabled(true); 
    		// If the cache bitmap is null, compress throws a NullPointerException and the catch
    		// block resets the cache flag.
    		Bitmap b = v.getDrawingCache();
    		// The PNG is built in memory first and then written to the file in a single write
    		// call.
    		ByteArrayOutputStream output = new ByteArrayOutputStream();    		
    		b.compress(Bitmap.CompressFormat.PNG, 100, output); 
    		fos.write(output.toByteArray());
    		v.setDrawingCacheEnabled(false);
    		fos.close();
    	}
        catch (Exception e) {
            fermer(fos);
            v.setDrawingCacheEnabled(false);
            MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
            // Besides the toast, the exception is logged with the tag "1".
            Log.e("1", String.valueOf(e));
        }
    }
	
	/**
     * CHARGEMENT DES FICHIERS AUDIO 
     */
    static void chargerFichiersAudio() {
    	// Creates MiniZchrono/Notifications and copies four bundled sounds there when they are
    	// absent. It then builds one SoundPool per sound and stores the pool and its sound id in
    	// MainActivity. A file found in the folder is loaded instead of the bundled raw resource.
    	try {   		
    		String FileBip = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Notifications/";
    		
    		File dirBip = new File(FileBip);
    		if (!dirBip.exists()){
    			if (!dirBip.mkdirs()) {
    				MainActivity.toast("Erreur de création du répertoire /Notifications", Toast.LENGTH_LONG);
    				return;
    			}
    		}
    		// Each file is copied only if absent, so a file already in the folder, including one
    		// placed there by hand, is never overwritten.
    		if (!new File(FileBip +"bip.mp3").exists())				MainActivity.copierSon(R.raw.bip, FileBip+"bip.mp3");				
    		if (!new File(FileBip +"bestlap.mp3").exists())			MainActivity.copierSon(R.raw.bestlap, FileBip+"bestlap.mp3");
    		if (!new File(FileBip +"bestlapsolo.mp3").exists())		MainActivity.copierSon(R.raw.bestlapsolo, FileBip+"bestlapsolo.mp3");
    		if (!new File(FileBip +"chkpoint.mp3").exists())		MainActivity.copierSon(R.raw.chkpoint, FileBip+"chkpoint.mp3");
    		
    		// Notification BIP
			MainActivity.soundPoolBip = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			File FichierBip = new File(FileBip + "bip.mp3");
			if (!FichierBip.exists())  MainActivity.soundIDBip = MainActivity.soundPoolBip.load(MainActivity.context, R.raw.bip, 1); 
			else MainActivity.soundIDBip = MainActivity.soundPoolBip.load(FichierBip.getPath(), 1);		 
			
			// Notification BIP-BIP
			MainActivity.soundPoolBipBip = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			// bipbip.mp3 is not among the copied files, so the raw resource is loaded unless a
			// file of that name already exists in the folder.
			File FichierBipBip = new File(FileBip + "bipbip.mp3");
			if (!FichierBipBip.exists())  MainActivity.soundIDBipBip = MainActivity.soundPoolBipBip.load(MainActivity.context, R.raw.bipbip, 1); 
			else MainActivity.soundIDBipBip = MainActivity.soundPoolBipBip.load(FichierBipBip.getPath(), 1);			
			
			// Fichier son BEST-LAP
			MainActivity.soundPoolBestLap = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			File FichierBestLap = new File(FileBip + "bestlap.mp3");
			if (!FichierBestLap.exists())  MainActivity.soundIDBestLap = MainActivity.soundPoolBestLap.load(MainActivity.context, R.raw.bestlap, 1); 
			else MainActivity.soundIDBestLap = MainActivity.soundPoolBestLap.load(FichierBestLap.getPath(), 1);
			
			// Fichier son BEST-LAP SOLO
			MainActivity.soundPoolBestLapSolo = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			File FichierBestLapSolo = new File(FileBip + "bestlapsolo.mp3");
			if (!FichierBestLapSolo.exists())  MainActivity.soundIDBestLapSolo = MainActivity.soundPoolBestLapSolo.load(MainActivity.context, R.raw.bestlapsolo, 1); 
			else MainActivity.soundIDBestLapSolo = MainActivity.soundPoolBestLapSolo.load(FichierBestLapSolo.getPath(), 1);
			
			// Fichier son CHKPOINT
			MainActivity.soundPoolChkpoint = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			File FichierChkpoint = new File(FileBip + "chkpoint.mp3");
			if (!FichierChkpoint.exists())  MainActivity.soundIDChkpoint = MainActivity.soundPoolChkpoint.load(MainActivity.context, R.raw.chkpoint, 1); 
			else MainActivity.soundIDChkpoint = MainActivity.soundPoolChkpoint.load(FichierChkpoint.getPath(), 1);
			
			// Connexion
			MainActivity.soundPoolConnexion = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			// The connection sound is always loaded from the raw resource, with no file lookup.
			MainActivity.soundIDConnexion = MainActivity.soundPoolConnexion.load(MainActivity.context, R.raw.connexion, 1);		
		}
		catch (Throwable e) {
			// Any failure ends loading at that point; pools assigned before it stay in place and
			// later ones keep their previous values.
			MainActivity.toast("Fichier PILOTES vide", Toast.LENGTH_LONG);
		}  
    }

    /**
     * CHARGEMENT D'UN FICHIER PILOTE UCOUNT 
     */
    static void chargerFichierUcount(View v) {
    	// Opens the DirectoryDialogOpenFileXLS chooser. When a file is chosen, it is read as
    	// ISO-8859-1, passed to Pilotes.analyserFichierUcount, and the resulting pilot table is
    	// sorted, saved and shown.
    	DirectoryDialogOpenFileXLS fcontrol = new DirectoryDialogOpenFileXLS(MainActivity.context,
    			new DirectoryDialogOpenFileXLS.ChosenDirectoryListener() {
    		@Override
    		public void onChosenDir(String chosenFile) {
    			BufferedReader br = null;    			
    			try {
    				// If the encoding or the file is unavailable, br stays null and the callback
    				// does nothing beyond printing the stack trace.
    				br = new BufferedReader(new InputStreamReader(new FileInputStream(chosenFile), "ISO-8859-1"));
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			} 

    			if(br != null){
    				try {
    					StringBuilder sb = new StringBuilder();    					
    					String ligne;
    					while ((ligne = br.readLine()) != null) {
    						// readLine strips line terminators, so the lines are joined with no
    						// separator between them before parsing.
    						sb.append(ligne);    						
    					}
    					br.close();
    					Pilotes.analyserFichierUcount(sb.toString());
            			// Pilots are sorted before the pilot screen is shown, and the imported list
            			// becomes the pilot base.
            			Collections.sort(MainActivity.tablePilotes, new MainActivity.trierListePilotes());
            			Pilotes.enregistrerTablePilotes();
            			MainActivity.ecranFichePilote(v);            			
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	});
    	// An empty OpenFileDirWeb falls back to MiniZpilotes on external storage, and the choice
    	// is kept for later calls.
    	if (MainActivity.OpenFileDirWeb.equals("")) MainActivity.OpenFileDirWeb = android.os.Environment.getExternalStorageDirectory().getPath()+"/MiniZpilotes/";
    	fcontrol.chooseDirectory(MainActivity.OpenFileDirWeb);
    }
    
    /**
     *  CHARGEMENT D'UN FICHIER .Z
     */
    static void chargerFichierData(String file)
	{           
		// Reads only the first UTF string to choose the loader; the loader then reopens the file
		// and reads it from the start. Expert files begin with writeUTF("Expert"), simple ones
		// with the int ParamTempsSecu. For a value such as 7, the first two bytes are 00 00, so
		// readUTF sees length 0, returns "" and the simple loader runs.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(file))))) {
			String stVersion = in.readUTF();
			// ParamModeExpert follows the format of the loaded file, so the rest of the display
			// uses the matching field set.
			if (stVersion.contentEquals("Expert")) {
				MainActivity.ParamModeExpert = true;
				chargerFichierData_Expert(file);
			}
			else {
				MainActivity.ParamModeExpert = false;
				chargerFichierData_Simple(file);
			}
			in.close();
		}   
        catch (Throwable e) {
            MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
        } 
	}
	
	/**
	 * Reads the layout written by TaskEnregistrerFichierData_Simple and
	 * TaskEnregistrerFichierDataAuto_Simple: two ints, pilots, records of 8 values, frames, and an
	 * optional long. The first two ints go into the fichier* fields, so the current Param*
	 * settings stay unchanged.
	 */
	private static void chargerFichierData_Simple(String file) {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(file))))) {
			Procedures.initialiser();
			
			MainActivity.fichierTempsSecu = in.readInt();   			 							 			
			MainActivity.fichierLimiteTemps = in.readInt();			
			
			// The file's pilots replace the current list, and each one starts unchecked.
			MainActivity.tablePilotes.clear();
			int nombrePilotes = in.readInt();
			for (int pp=0; pp<nombrePilotes; pp++) {
				
				MainActivity.TablePilotes pilote = new MainActivity.TablePilotes();
				pilote.nom = in.readUTF();
				pilote.prenom = in.readUTF();
				pilote.club = in.readUTF();
				pilote.id = in.readUTF();
				pilote.photo = in.readUTF();
				pilote.checked = false;
				MainActivity.tablePilotes.add(pilote);
			}    

			MainActivity.tableCourse.clear();
			// Each record is read as id, pilot, lap, timestamp, time, fastest, slowest and stat,
			// the same order the simple writers use.
			int nombreDonnees = in.readInt();
			for (int jj = 0;  jj < nombreDonnees; jj++){   

				MainActivity.TableCourse course = new MainActivity.TableCourse();
				course.id = in.readInt();
				course.pilote = in.readUTF();
				course.tour = in.readInt();
				course.timestamp = in.readInt();
				course.temps = in.readInt();
				course.rapide = in.readInt();
				course.lent = in.readInt();
				course.stat = in.readInt();
				course.statutEndRace = false;
				MainActivity.tableCourse.add(course);   				
			}

			// The frame count is followed by that many single bytes, added one by one to
			// tramesCourse.
			MainActivity.tramesCourse.clear();
			int nombreTrames = in.readInt();
			byte b;
			for (int ll = 0; ll < nombreTrames; ll ++) {
				b= in.readByte();
				MainActivity.tramesCourse.add(b);
			}
			
			// Files written without the trailing long get debutSeance 0; the writers shown always
			// append it.
			if (in.available() > 0 ) MainActivity.debutSeance = in.readLong(); 
			else MainActivity.debutSeance = 0;

			in.close(); 
			// A file with no race records makes get(0) throw, so the catch block shows a toast and
			// the display steps below are skipped. The save tasks refuse an empty tableCourse, so
			// files they write hold at least one record.
			MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
			Affichage.afficherEcran(0, 1, 0);
			// When this device is the Wi-Fi Direct server, the loaded data is sent from a new
			// TaskWifiEmissionData thread.
			if (MainActivity.wifiModeClientServeur == WiFiDirectBroadcastReceiver.SERVEUR) new Thread(new MainActivity.TaskWifiEmissionData()).start();
			MainActivity.mainImageButtonAide.setImageResource(R.drawable.screenshot);
			MainActivity.modeScreenshot = true;
		}  
		catch (Throwable e) {
			MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
		} 
	}
	
	/**
	 * Same steps as chargerFichierData_Simple, but first skips the "Expert" header. Each record
	 * has 13 values: the four section times and tension are added to the 8 of the simple layout,
	 * in the order TaskEnregistrerFichierData_Expert writes them.
	 */
	private static void chargerFichierData_Expert(String file) {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(file))))) {
			Procedures.initialiser();
			
			in.readUTF();		// on saute la version (Expert)
			MainActivity.fichierTempsSecu = in.readInt();   			 							 			
			MainActivity.fichierLimiteTemps = in.readInt();			
			
			MainActivity.tablePilotes.clear();
			int pp, nombrePilotes = in.readInt();
			for (pp=0; pp<nombrePilotes; pp++) {				
				MainActivity.TablePilotes pilote = new MainActivity.TablePilotes();
				pilote.nom = in.readUTF();
				pilote.prenom = in.readUTF();
				pilote.club = in.readUTF();
				pilote.id = in.readUTF();
				pilote.photo = in.readUTF();
				pilote.checked = false;
				MainActivity.tablePilotes.add(pilote);
			}    

			MainActivity.tableCourse.clear();
			int jj, nombreDonnees = in.readInt();
			for (jj = 0;  jj < nombreDonnees; jj++){   

				MainActivity.TableCourse course = new MainActivity.TableCourse();
				course.id = in.readInt();
				course.pilote = in.readUTF();
				course.tour = in.readInt();
				course.timestamp = in.readInt();
				course.temps = in.readInt();
				course.tempsSection1 = in.readInt();
				course.tempsSection2 = in.readInt();
				course.tempsSection3 = in.readInt();
				course.tempsSection4 = in.readInt();
				course.rapide = in.readInt();
				course.lent = in.readInt();
				course.stat = in.readInt();
				course.tension = in.readInt();
				course.statutEndRace = false;
				MainActivity.tableCourse.add(course);   				
			}

			MainActivity.tramesCourse.clear();
			byte b;
			int ll, nombreTrames = in.readInt();
			for (ll = 0; ll < nombreTrames; ll ++) {
				b= in.readByte();
				MainActivity.tramesCourse.add(b);
			}
			
			if (in.available() > 0 ) MainActivity.debutSeance = in.readLong(); 
			else MainActivity.debutSeance = 0;

			in.close(); 
			MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
			Affichage.afficherEcran(0, 1, 0);
			if (MainActivity.wifiModeClientServeur == WiFiDirectBroadcastReceiver.SERVEUR) new Thread(new MainActivity.TaskWifiEmissionData()).start();
			MainActivity.mainImageButtonAide.setImageResource(R.drawable.screenshot);
			MainActivity.modeScreenshot = true;
		}  
		catch (Throwable e) {
			MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
		} 
	}

	/**
	 * MENU D'OPTIONS D'UN FICHIER (SUPPRIMER, ARCHIVER, EXPORTER)
	 */
	static void boutonOpenOptions(final AlertDialog alertDialog, ListView lv, ArrayList<String> liste, int position) {
		// Acts only when the listing shows a folder under MiniZchrono/Data and not a "[ ... ]"
		// entry. The selected name is stored in fichierOuvert, which the three button handlers
		// below read.
		if (MainActivity.OpenFileDirData.contains("MiniZchrono/Data") && !MainActivity.OpenFileDirData.contains("[ ... ]")) {
			MainActivity.fichierOuvert = liste.get(position);
			lv.invalidateViews();
			final Dialog dialog = new Dialog(MainActivity.context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// getWindow is checked for null before the window background is made transparent.
			if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.ficheopenfile_menu);
			dialog.show();
			Button boutonSupprimer = dialog.findViewById(R.id.ficheOptionsFichierButtonSupprimer);
			Button boutonArchiver = dialog.findViewById(R.id.ficheOptionsFichierButtonArchiver);
			Button boutonExporter = dialog.findViewById(R.id.ficheOptionsFichierButtonExporter);

			// Suppression d'un fichier ou d'un répertoire
			boutonSupprimer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vue) {
					dialog.dismiss();
					// Inside Screenshots, the entry is first tried as a .png file and otherwise as
					// a subfolder label.
					if (MainActivity.OpenFileDirData.contains("MiniZchrono/Data/Screenshots")) {
						File fichier = new File(MainActivity.OpenFileDirData + MainActivity.fichierOuvert + ".png");
						if (fichier.isFile()) {
							if (!fichier.delete()) MainActivity.toast("Erreur de suppression du fichier", Toast.LENGTH_LONG);
							// Répertoire devenu vide : on le supprime et on remonte au parent
							if (new File(MainActivity.OpenFileDirData).listFiles().length == 0) {
								File repertoire = new File(MainActivity.OpenFileDirData);
								if (!repertoire.delete()) MainActivity.toast("Erreur de suppression du répertoire", Toast.LENGTH_LONG);
								new Thread(new MainActivity.TaskNotificationBipBip()).start();
								MainActivity.OpenFileDirData = repertoire.getParent() + "/";
							}
						}
						else if (!MainActivity.fichierOuvert.contains("Screenshots") && !MainActivity.fichierOuvert.contains("AutoSave")) {
							String DIR = MainActivity.OpenFileDirData + MainActivity.fichierOuvert.substring(2, MainActivity.fichierOuvert.length() - 2) + "/";
							File repertoire = new File(DIR);
							if (repertoire.isDirectory()) {
								// Only the folder's direct entries are deleted. A non-empty
								// subfolder fails to delete and shows a toast, and then the folder
								// itself cannot be deleted either.
								for (String nom : repertoire.list()) {
									if (!new File(DIR + "/" + nom).delete()) MainActivity.toast("Erreur de suppression du fichier", Toast.LENGTH_LONG);
								}
								if (!repertoire.delete()) MainActivity.toast("Erreur de suppression du répertoire", Toast.LENGTH_LONG);
								MainActivity.OpenFileDirData = repertoire.getParent() + "/";
								MainActivity.fichierOuvert = "";
								new Thread(new MainActivity.TaskNotificationBipBip()).start();
							}
						}
						else MainActivity.fichierOuvert = "";
					}
					else {
						// Outside Screenshots the entry is tried as a .z file, then as a .t file,
						// then as a folder label; Screenshots, AutoSave and Trophées folders are
						// excluded.
						File fichierZ = new File(MainActivity.OpenFileDirData + MainActivity.fichierOuvert + ".z");
						if (fichierZ.isFile()) {
							if (!fichierZ.delete()) MainActivity.toast("Erreur de suppression du fichier", Toast.LENGTH_LONG);
							MainActivity.fichierOuvert = "";
							new Thread(new MainActivity.TaskNotificationBipBip()).start();
						}
						else {
							File fichierT = new File(MainActivity.OpenFileDirData + MainActivity.fichierOuvert + ".t");
							if (fichierT.isFile()) {
								if (!fichierT.delete()) MainActivity.toast("Erreur de suppression du fichier", Toast.LENGTH_LONG);
								MainActivity.fichierOuvert = "";
								new Thread(new MainActivity.TaskNotificationBipBip()).start();
							}
							else if (!MainActivity.fichierOuvert.contains("Screenshots") && !MainActivity.fichierOuvert.contains("AutoSave")
									&& !MainActivity.fichierOuvert.contains("Trophées")) {
								String DIR = MainActivity.OpenFileDirData + MainActivity.fichierOuvert.substring(2, MainActivity.fichierOuvert.length() - 2) + "/";
								File repertoire = new File(DIR);
								if (repertoire.isDirectory()) {
									for (String nom : repertoire.list()) {
										if (!new File(DIR + "/" + nom).delete()) MainActivity.toast("Erreur de suppression du fichier", Toast.LENGTH_LONG);
									}
									if (!repertoire.delete()) MainActivity.toast("Erreur de suppression du répertoire", Toast.LENGTH_LONG);
									MainActivity.OpenFileDirData = repertoire.getParent() + "/";
									MainActivity.fichierOuvert = "";
									new Thread(new MainActivity.TaskNotificationBipBip()).start();
								}
							}
							else MainActivity.fichierOuvert = "";
						}
					}
					// Closes the listing dialog and runs the Open button's listener again with the
					// clicked view, so the listing is rebuilt from OpenFileDirData, which may have
					// moved to the parent folder.
					alertDialog.dismiss();
					MainActivity.listenerButtonOpen.onClick(vue);
				}
			});

			// Archivage : renommage en .bak
			boutonArchiver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vue) {
					dialog.dismiss();
					if (MainActivity.OpenFileDirData.contains("MiniZchrono/Data")) {
						String nomZ = MainActivity.OpenFileDirData + MainActivity.fichierOuvert + ".z";
						File fichierZ = new File(nomZ);
						if (fichierZ.isFile()) {
							// The last two characters (".z" or ".t") are replaced, so "session.z"
							// becomes "session.bak". The archived file no longer ends in .z or .t.
							String nomBak = nomZ.substring(0, nomZ.length() - 2) + ".bak";
							if (!fichierZ.renameTo(new File(nomBak))) MainActivity.toast("Erreur d'archivage du fichier", Toast.LENGTH_LONG);
							new Thread(new MainActivity.TaskNotificationBipBip()).start();
							MainActivity.fichierOuvert = "";
						}
						else {
							String nomT = MainActivity.OpenFileDirData + MainActivity.fichierOuvert + ".t";
							File fichierT = new File(nomT);
							if (fichierT.isFile()) {
								String nomBak = nomT.substring(0, nomT.length() - 2) + ".bak";
								if (!fichierT.renameTo(new File(nomBak))) MainActivity.toast("Erreur d'archivage du fichier", Toast.LENGTH_LONG);
								new Thread(new MainActivity.TaskNotificationBipBip()).start();
								MainActivity.fichierOuvert = "";
							}
						}
						alertDialog.dismiss();
						MainActivity.listenerButtonOpen.onClick(vue);
					}
				}
			});

			// Exportation
			boutonExporter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vue) {
					// Only an existing .z file is given to the FTP task through fichierFTP. For a
					// .t file or a folder, both dialogs simply close.
					new Thread(new MainActivity.TaskNotificationBip()).start();
					String nomZ = MainActivity.OpenFileDirData + MainActivity.fichierOuvert + ".z";
					// An existing .z file is sent to the FTP server.
					if (new File(nomZ).isFile()) {
						MainActivity.fichierFTP = nomZ;
						new Thread(new InputOutputFTP.TaskConnexionServeur()).start();
					}
					alertDialog.dismiss();
					dialog.dismiss();
				}
			});
		}
	}
		
	/**
	 * ENREGISTREMENT DES DONNEES DE COURSES (MODE EXPERT)
	 */
	public static class TaskEnregistrerFichierData_Expert implements Runnable {
		@Override
		public void run() {
			// The whole save runs under objetSynchro, so the tables cannot be read while another
			// task holding the same lock changes them. An empty tableCourse gives a toast and
			// writes nothing.
			boolean todo = true;
			synchronized (MainActivity.objetSynchro) {
				if (MainActivity.tableCourse.size() == 0 ) {
					MainActivity.toast("Aucune donnée à enregistrer !", Toast.LENGTH_LONG); 
					todo = false;
				}
				if (todo) {        		       		
					DataOutputStream monFichier = null;
					try {    				
						// Mise à jour du fichier XLS en arrière-plan
						new Thread(new TaskEnregistrerFichierCourseXLS_Simple()).start();    				
						String DIR = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Data/";
						File dir = new File(DIR);
						if ((dir.exists()) || (dir.mkdirs())){ 

							// The name comes from the session start with " (expert)" added;
							// fichierOuvert takes this name whether or not the write succeeds.
							MainActivity.fichierOuvert = Procedures.nomFichier(MainActivity.debutSeance) + " (expert)";

							// Writes the layout read by chargerFichierData_Expert, and a file with
							// the same name is overwritten. The "Expert" string comes first
							// because chargerFichierData tests it to pick the loader.
							monFichier = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(DIR + MainActivity.fichierOuvert + ".z"))));            				
							monFichier.writeUTF("Expert"); 
							monFichier.writeInt(MainActivity.ParamTempsSecu);            				
							monFichier.writeInt(MainActivity.ParamLimiteTemps);            				
							monFichier.writeInt(MainActivity.tablePilotes.size());

							for (int i = 0; i < MainActivity.tablePilotes.size(); i++) {            					
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).nom);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).prenom);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).club);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).id);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).photo);
							}            				

							monFichier.writeInt(MainActivity.tableCourse.size());

							for (int i = 0; i < MainActivity.tableCourse.size(); i++) {
								monFichier.writeInt(MainActivity.tableCourse.get(i).id);
								monFichier.writeUTF(MainActivity.tableCourse.get(i).pilote);
								monFichier.writeInt(MainActivity.tableCourse.get(i).tour);
								monFichier.writeInt(MainActivity.tableCourse.get(i).timestamp);
								monFichier.writeInt(MainActivity.tableCourse.get(i).temps);
								monFichier.writeInt(MainActivity.tableCourse.get(i).tempsSection1);
								monFichier.writeInt(MainActivity.tableCourse.get(i).tempsSection2);
								monFichier.writeInt(MainActivity.tableCourse.get(i).tempsSection3);
								monFichier.writeInt(MainActivity.tableCourse.get(i).tempsSection4);
								monFichier.writeInt(MainActivity.tableCourse.get(i).rapide);
								monFichier.writeInt(MainActivity.tableCourse.get(i).lent);
								monFichier.writeInt(MainActivity.tableCourse.get(i).stat);
								monFichier.writeInt(MainActivity.tableCourse.get(i).tension);
							}            				

							monFichier.writeInt(MainActivity.tramesCourse.size());
							for (int j = 0; j < MainActivity.tramesCourse.size(); j++) {
								monFichier.writeByte(MainActivity.tramesCourse.get(j));
							}
							// debutSeance is written last, since the loaders read it only when
							// bytes remain.
							monFichier.writeLong(MainActivity.debutSeance);
							monFichier.close();            				

							MainActivity.toast("Enregistré sous : " + MainActivity.fichierOuvert, Toast.LENGTH_SHORT);
							// After a successful save, the fichier* values match the settings just
							// stored in the file.
							MainActivity.fichierTempsSecu = MainActivity.ParamTempsSecu;
							MainActivity.fichierLimiteTemps = MainActivity.ParamLimiteTemps;
						} 		
						else MainActivity.toast("Erreur de création du répertoire /Data", Toast.LENGTH_LONG);
					} 	
					catch (Throwable e) {
						// A failure leaves the file with whatever bytes had been written before
						// it; fermer only releases the stream.
						fermer(monFichier);
						MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
					} 
				}
			}	
		}
	}
	
	/**
	 * ENREGISTREMENT DES DONNEES DE COURSES (MODE SIMPLE) 
	 */
	public static class TaskEnregistrerFichierData_Simple implements Runnable {
		@Override
		public void run() {
			// Same locking, empty check and CSV start as the expert task, but with no header
			// string and only the 8 simple values per record.
			boolean todo = true;
			synchronized (MainActivity.objetSynchro) {
				if (MainActivity.tableCourse.size() == 0 ) {
					MainActivity.toast("Aucune donnée à enregistrer !", Toast.LENGTH_LONG); 
					todo = false;
				}
				if (todo) {        		       		
					DataOutputStream monFichier = null;
					try {    				
						// Mise à jour du fichier XLS en arrière-plan
						new Thread(new TaskEnregistrerFichierCourseXLS_Simple()).start();    				
						String DIR = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Data/";
						File dir = new File(DIR);
						if ((dir.exists()) || (dir.mkdirs())){ 
							
							// When the start button text contains "00:00", " (course)" is added to
							// the name; otherwise the name is the bare nomFichier result.
							if (MainActivity.mainButtonStartManche.getText().toString().contains("00:00"))
								MainActivity.fichierOuvert = Procedures.nomFichier(MainActivity.debutSeance) + " (course)";
							else MainActivity.fichierOuvert = Procedures.nomFichier(MainActivity.debutSeance);

							monFichier = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(DIR + MainActivity.fichierOuvert + ".z"))));            				
							monFichier.writeInt(MainActivity.ParamTempsSecu);            				
							monFichier.writeInt(MainActivity.ParamLimiteTemps);            				
							monFichier.writeInt(MainActivity.tablePilotes.size());

							for (int i = 0; i < MainActivity.tablePilotes.size(); i++) {            					
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).nom);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).prenom);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).club);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).id);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).photo);
							}            				

							monFichier.writeInt(MainActivity.tableCourse.size());

							for (int i = 0; i < MainActivity.tableCourse.size(); i++) {
								monFichier.writeInt(MainActivity.tableCourse.get(i).id);
								monFichier.writeUTF(MainActivity.tableCourse.get(i).pilote);
								monFichier.writeInt(MainActivity.tableCourse.get(i).tour);
								monFichier.writeInt(MainActivity.tableCourse.get(i).timestamp);
								monFichier.writeInt(MainActivity.tableCourse.get(i).temps);								
								monFichier.writeInt(MainActivity.tableCourse.get(i).rapide);
								monFichier.writeInt(MainActivity.tableCourse.get(i).lent);
								monFichier.writeInt(MainActivity.tableCourse.get(i).stat);								
							}            				

							monFichier.writeInt(MainActivity.tramesCourse.size());
							for (int j = 0; j < MainActivity.tramesCourse.size(); j++) {
								monFichier.writeByte(MainActivity.tramesCourse.get(j));
							}
							monFichier.writeLong(MainActivity.debutSeance);
							monFichier.close();            				

							MainActivity.toast("Enregistré sous : " + MainActivity.fichierOuvert, Toast.LENGTH_SHORT);
							MainActivity.fichierTempsSecu = MainActivity.ParamTempsSecu;
							MainActivity.fichierLimiteTemps = MainActivity.ParamLimiteTemps;
						} 		
						else MainActivity.toast("Erreur de création du répertoire /Data", Toast.LENGTH_LONG);
					} 	
					catch (Throwable e) {
						fermer(monFichier);
						MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
					} 
				}
			}	
		}
	}
	
	/**
	 * ENREGISTREMENT EN AUTOSAVE DES DONNEES DE COURSES (MODE SIMPLE) 
	 */
	public static class TaskEnregistrerFichierDataAuto_Simple implements Runnable {
		@Override
		public void run() {
			// Unlike the manual saves, an empty tableCourse writes nothing and shows no toast. No
			// CSV is started and the fichier* fields are not updated.
			synchronized (MainActivity.objetSynchro) {
				if (MainActivity.tableCourse.size() > 0 ) {        		       		
					DataOutputStream monFichier = null;
					try {    				
						String DIR = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Data/AutoSave/";
						File dir = new File(DIR);
						if ((dir.exists()) || (dir.mkdirs())){ 
							// Autosaves go into a dated subfolder of AutoSave. The return below
							// leaves the synchronized block and releases the lock.
							String DIR_YMD = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Data/AutoSave/" + Procedures.nomRepertoire() + "/";
							File dirYMD = new File(DIR_YMD);
							if (!dirYMD.exists()){
								if (!dirYMD.mkdirs()) { 
									MainActivity.toast("Erreur de création du répertoire /AutoSave/YYYY.MM.DD", Toast.LENGTH_LONG);
									return;
								}
							}
							// The name has no suffix, so a later autosave of the same session
							// overwrites the earlier one in that folder.
							MainActivity.fichierOuvert = Procedures.nomFichier(MainActivity.debutSeance);

							monFichier = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(DIR_YMD + MainActivity.fichierOuvert + ".z"))));            				
							monFichier.writeInt(MainActivity.ParamTempsSecu);            				
							monFichier.writeInt(MainActivity.ParamLimiteTemps);            				
							monFichier.writeInt(MainActivity.tablePilotes.size());

							for (int i = 0; i < MainActivity.tablePilotes.size(); i++) {            					
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).nom);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).prenom);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).club);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).id);
								monFichier.writeUTF(MainActivity.tablePilotes.get(i).photo);
							}            				

							monFichier.writeInt(MainActivity.tableCourse.size());

							for (int i = 0; i < MainActivity.tableCourse.size(); i++) {
								monFichier.writeInt(MainActivity.tableCourse.get(i).id);
								monFichier.writeUTF(MainActivity.tableCourse.get(i).pilote);
								monFichier.writeInt(MainActivity.tableCourse.get(i).tour);
								monFichier.writeInt(MainActivity.tableCourse.get(i).timestamp);
								monFichier.writeInt(MainActivity.tableCourse.get(i).temps);								
								monFichier.writeInt(MainActivity.tableCourse.get(i).rapide);
								monFichier.writeInt(MainActivity.tableCourse.get(i).lent);
								monFichier.writeInt(MainActivity.tableCourse.get(i).stat);
							}            				

							monFichier.writeInt(MainActivity.tramesCourse.size());
							for (int j = 0; j < MainActivity.tramesCourse.size(); j++) {
								monFichier.writeByte(MainActivity.tramesCourse.get(j));
							}
							monFichier.writeLong(MainActivity.debutSeance);
							monFichier.close();            				

							MainActivity.toast("Données enregistrées sous AutoSave/" + Procedures.nomRepertoire() + "/" + MainActivity.fichierOuvert, 
									Toast.LENGTH_SHORT);
						} 		
						else MainActivity.toast("Erreur de création du répertoire /AutoSave", Toast.LENGTH_LONG);
					} 	
					catch (Throwable e) {
						fermer(monFichier);
						MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
					} 
				}
			}	
		}
	}
	
	
	/**
	 * ENREGISTREMENT DES DONNEES CSV (MODE SIMPLE)
	 */
	public static class TaskEnregistrerFichierCourseXLS_Simple implements Runnable {
		@Override
    	public void run() {
    		// Writes Courses/<nomFichier>.csv with semicolon-separated fields and CRLF line ends.
    		// The first block has one row per tableCourse entry; the second has each car's solo
    		// rows, followed by a blank line.
    		synchronized (MainActivity.objetSynchro) {
    			if (MainActivity.tableCourse.size()>0) {
    				BufferedWriter out = null;
    				try {		       
    		        	String DIR = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Courses/";
    				    File dir = new File(DIR);
    				    if ((dir.exists()) || (dir.mkdirs())){
    		        
    		        		String monFichier = DIR + Procedures.nomFichier(MainActivity.debutSeance)+".csv";
    			            out = new BufferedWriter(new FileWriter(monFichier));
    			            
    			            // Bloc Course - Entête           				           				            
	            			out.write("Pilote;Tours;Temps;Plus Rapide;Plus Lent" + "\r\n" + "\r\n");
			            	
    			            for (int i=0; i<MainActivity.tableCourse.size(); i++) {	
    			            	String ligne = MainActivity.tableCourse.get(i).pilote + ";";
    			            	ligne += MainActivity.tableCourse.get(i).tour + ";";
		    	            	// Each time is formatted by Procedures.timingMMssSSS and preceded
		    	            	// by a space in its cell.
		    	            	ligne += " " + Procedures.timingMMssSSS(MainActivity.tableCourse.get(i).temps) + ";";
		    	            	ligne += " " + Procedures.timingMMssSSS(MainActivity.tableCourse.get(i).rapide) + ";";
		    	            	ligne += " " + Procedures.timingMMssSSS(MainActivity.tableCourse.get(i).lent);
		    	            	out.write(ligne + "\r\n");
    			            }
    			            
    			            out.write("\r\n");
    			            
	    			        // Bloc Solo - Entête           				           				            
	            			out.write("Pilote;Tours;Temps;Plus Rapide;Plus Lent" + "\r\n" + "\r\n");
			            	
	    			        for (int j=0; j<MainActivity.tableCourse.size(); j++) {	 
	    			        	// Refills tableSolo for one car; its rows must be written before
	    			        	// the next call replaces them.
	    			        	Procedures.analyserTramesPilote(MainActivity.tableCourse.get(j).id);
			    	            for (int i=0; i<MainActivity.tableSolo.size(); i++) {				    	            
				    	            String ligne = MainActivity.tableSolo.get(i).pilote + ";";
				    	            ligne += MainActivity.tableSolo.get(i).tour + ";";
				    	            ligne += " " + Procedures.timingMMssSSS(MainActivity.tableSolo.get(i).temps) + ";";
				    	            // The sign of the stored value is flipped before formatting. A
				    	            // fastest value of -250 passes 250 to timingMMssSSS and the
				    	            // cell reads "- " followed by that time, while 0 leaves an
				    	            // empty cell.
				    	            if (MainActivity.tableSolo.get(i).rapide != 0 )
			    	            		ligne += "- " + Procedures.timingMMssSSS(-MainActivity.tableSolo.get(i).rapide) + ";";
				    	            else ligne += " ;";
				    	            // A slowest value of 0 adds nothing, so that row ends right
				    	            // after the fastest cell's semicolon.
				    	            if (MainActivity.tableSolo.get(i).lent != 0 )
				    	            	ligne += "+ " + Procedures.timingMMssSSS(-MainActivity.tableSolo.get(i).lent);			    	            	
				    	            out.write(ligne + "\r\n");
			    	            }
			    	            out.write("\r\n");
	    	            	}
	    	            	out.close();
    				    } 		
	    				else MainActivity.toast("Erreur de création du répertoire /Courses", Toast.LENGTH_LONG);
	    			} 	
		    		catch (Throwable e) {
		    			fermer(out);
		    			MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
		    		} 
    	    	}
    		}
    	}
    } 

	/**
	 * Closes a stream that a failure left open; an error while closing is ignored.
	 */
	static void fermer(Closeable flux) {
		try {
			// A null argument covers failures raised before the stream was built, as in the save
			// tasks where the stream variable starts as null.
			if (flux != null) flux.close();
		} catch (IOException e) {
		}
	}
}
