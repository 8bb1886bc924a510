/*
 * Runs a multi-round trophy on static state held in MainActivity. Registered pilots are split into
 * series for round one, and each finished race is merged from the live results table into its
 * series entry. After the last series of a round, a provisional ranking is computed and used to
 * cut the next round's series. The counters tropheeManche and tropheeSerie choose which series is
 * merged next and where the course list scrolls. A general ranking sums each pilot's best results
 * over a chosen number of rounds, and trophies are saved to and loaded from a binary .t file whose
 * field order must match on both sides.
 */
package com.calvavik.minizchrono;

import android.app.Activity;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class Trophee {
	/**
	 * Rebuilds tropheeTableCourses as round 1: pilots are taken in list order and cut into
	 * consecutive series of populationDesSeries, and the last series holds the remainder. With 7
	 * pilots and 3 per series, series close at i=2 and i=5, and pilot 7 ends alone in series 3.
	 * With 6 pilots the test at i=5 fails because it is the end of the list, so the add after the
	 * loop closes series 2. A population of zero or less never matches the test, so every pilot
	 * lands in one series.
	 */
	static void tropheeGenererPremiereManche(int populationDesSeries)
	{
		// Clearing first means a second call discards every earlier round, results included.
		MainActivity.tropheeTableCourses.clear();
		
		int numeroDeSerie = 1;
		ArrayList<MainActivity.TableCourse> listeCourses = new ArrayList<MainActivity.TableCourse>();
		// Only the object alive at the end of the loop is used by the final add; with no pilots at
		// all, this one is added with an empty course list.
		MainActivity.TableTrophee trophee = new MainActivity.TableTrophee();
	    for(int i = 0; i<(MainActivity.tropheeTablePilotes.size()); i++)
	    {
	    	// A fresh series object is made on each pass, so the one that receives a batch is the
	    	// one created on the closing pass, and its serie matches numeroDeSerie before the
	    	// increment.
	    	trophee = new MainActivity.TableTrophee();
	    	trophee.manche = 1;
	    	trophee.serie = numeroDeSerie;
	    	// A null frame list marks a series not yet raced; both save methods stop writing
	    	// series at the first null.
	    	trophee.tramesCourses = null;
	    	
	    	MainActivity.TableCourse course = new MainActivity.TableCourse();
	    	// The pilot id is held as a String and parsed here, so a non-numeric id throws
	    	// NumberFormatException and stops generation.
	    	course.id = Integer.valueOf(MainActivity.tropheeTablePilotes.get(i).id);
	    	// The display name is nom, a space, then prenom; tropheeTraitementCourse falls back to
	    	// matching this exact text against the live table.
	    	course.pilote = MainActivity.tropheeTablePilotes.get(i).nom + " " + MainActivity.tropheeTablePilotes.get(i).prenom;
	    	course.tour = 0;
	    	course.timestamp = 0;
	    	course.temps = 0;
	    	course.rapide = 0;
	    	course.lent = 0;
	    	course.stat = 0;
	    	// Results start at zero with statutEndRace false until the series is raced.
	    	course.statutEndRace = false;
	    	listeCourses.add(course);
	    	
	    	if(i+1==(numeroDeSerie*populationDesSeries) && i+1 !=MainActivity.tropheeTablePilotes.size())// On a atteint la limite de la serie et ce n'est pas la fin de la liste...
	    	{
	    		// addAll copies the references into the series list, so clearing listeCourses
	    		// afterwards leaves the series intact.
	    		trophee.tableCourses.addAll(listeCourses);
	    		MainActivity.tropheeTableCourses.add(trophee);
	    		numeroDeSerie++;
	    		listeCourses.clear();
	    	}
		}
	    // Closes the last, possibly partial, series.
	    trophee.tableCourses.addAll(listeCourses);
	    MainActivity.tropheeTableCourses.add(trophee);
	}
		
	/**
	 * Appends the series of round tropheeManche without clearing earlier rounds, taking pilots in
	 * ranking order. After tropheeCalculerClassementProvisoire has sorted the ranking, the
	 * best-placed pilots therefore race together in series 1. Cutting works as in
	 * tropheeGenererPremiereManche, but ids are already ints and the name comes from the ranking
	 * entry.
	 */
	static void tropheeGenererMancheSuivante(int populationDesSeries)
	{
		int numeroDeSerie = 1;
		ArrayList<MainActivity.TableCourse> listeCourses = new ArrayList<MainActivity.TableCourse>();
		MainActivity.TableTrophee trophee = new MainActivity.TableTrophee();
	    for(int i = 0; i<(MainActivity.tropheeTableClassement.size()); i++)
	    {
	    	trophee = new MainActivity.TableTrophee();
	    	// The caller must already have incremented tropheeManche, as tropheeTraitementCourse
	    	// does, or the new series would carry the finished round's number.
	    	trophee.manche = MainActivity.tropheeManche;
	    	trophee.serie = numeroDeSerie;
	    	trophee.tramesCourses = null;
	    	
	    	MainActivity.TableCourse course = new MainActivity.TableCourse();
	    	course.id = MainActivity.tropheeTableClassement.get(i).id;
	    	course.pilote = MainActivity.tropheeTableClassement.get(i).pilote;
	    	course.tour = 0;
	    	course.timestamp = 0;
	    	course.temps = 0;
	    	course.rapide = 0;
	    	course.lent = 0;
	    	course.stat = 0;
	    	course.statutEndRace = false;
	    	listeCourses.add(course);
	    	
	    	if(i+1==(numeroDeSerie*populationDesSeries) && i+1 !=MainActivity.tropheeTableClassement.size())// On a atteint la limite de la serie et ce n'est pas la fin de la liste...
	    	{
	    		trophee.tableCourses.addAll(listeCourses);
	    		MainActivity.tropheeTableCourses.add(trophee);
	    		numeroDeSerie++;
	    		listeCourses.clear();
	    	}
		}
	    trophee.tableCourses.addAll(listeCourses);
	    MainActivity.tropheeTableCourses.add(trophee);
	}
	    
	/**
	 * Called at the end of a race. It merges the live results in MainActivity.tableCourse into the
	 * series matching tropheeManche and tropheeSerie, then ranks it. It also refreshes the fastest
	 * lap, advances the counters, closes the round if this was its last series, refreshes the
	 * course list and autosaves. tableCourse and tramesCourse must hold that race first.
	 */
	static void tropheeTraitementCourse()
	{
		/*
		 * Adition de la course en cour avec la table course modele.
		 */
		int i = -1;
		boolean flagManche = false;
	    // The search has no bound: if no entry matches the current round and series, get
	    // eventually throws IndexOutOfBoundsException. On exit, i is the index of the first match.
	    do
		{
			i++;
			if(MainActivity.tropheeTableCourses.get(i).manche == MainActivity.tropheeManche && MainActivity.tropheeTableCourses.get(i).serie == MainActivity.tropheeSerie)
			{
				flagManche = true;
			}
		}while(!flagManche);
		
		 // A new series object replaces the old one, so the result list and frames are rebuilt
		 // whole rather than edited.
		 MainActivity.TableTrophee trophee = new MainActivity.TableTrophee();
		 trophee.manche = MainActivity.tropheeTableCourses.get(i).manche;		//Les champs concernant la table TROPHEE UNIQUEMENT
		 trophee.serie = MainActivity.tropheeTableCourses.get(i).serie;
		 // Unlike generated series, this one gets a frame list, which marks it as raced for the
		 // save loop; the call relies on a new TableTrophee having a non-null tramesCourses.
		 trophee.tramesCourses.addAll(MainActivity.tramesCourse);
		 
	    List<MainActivity.TableCourse> listeCourses = new ArrayList<MainActivity.TableCourse>();
	    // For each registered pilot, the first live row matching by id or by exact name is taken.
	    // Rows are tested in order, so a name match on an earlier row wins over an id match on a
	    // later one.
	    for(int j=0; j<MainActivity.tropheeTableCourses.get(i).tableCourses.size(); j++)
	    {
	    	int inscrit = MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).id;
	    	String pilote = MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).pilote;
	    	for(int k=0; k<MainActivity.tableCourse.size(); k++)				//Test de la présence par recherche de l'Id puis par le nom
	    	{
	    		if(MainActivity.tableCourse.get(k).id == inscrit)			//On a trouve avec l'Id
	    		{
	    			MainActivity.TableCourse course = new MainActivity.TableCourse();
		    		course.id = inscrit;
				    course.pilote = MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).pilote;
				    course.tour = MainActivity.tableCourse.get(k).tour;
				    course.timestamp = MainActivity.tableCourse.get(k).timestamp;
				    course.temps = MainActivity.tableCourse.get(k).temps;
				    course.rapide = MainActivity.tableCourse.get(k).rapide;
				    course.lent = MainActivity.tableCourse.get(k).lent;
				    course.stat = MainActivity.tableCourse.get(k).stat;
				    // statutEndRace true flags pilots found in the live results; absent pilots
				    // added below keep false.
				    course.statutEndRace = true;
				    listeCourses.add(course);
					break;// SORTIE BOUCLE SUR LA RECHERCHE DES PILOTES EN BASE POUR LA COURSE EN COURS  --> Pilote Suivant
	    		}
	    		else if(MainActivity.tableCourse.get(k).pilote.equals(pilote)) //On a trouve avec le nom Prenom
	    		{
    				MainActivity.TableCourse course = new MainActivity.TableCourse();
	    			// The registration id is kept, as in the id match, so the presence check below
	    			// finds the pilot.
	    			course.id = inscrit;
			    	course.pilote = MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).pilote;
				    course.tour = MainActivity.tableCourse.get(k).tour;
				    course.timestamp = MainActivity.tableCourse.get(k).timestamp;
				    course.temps = MainActivity.tableCourse.get(k).temps;
				    course.rapide = MainActivity.tableCourse.get(k).rapide;
				    course.lent = MainActivity.tableCourse.get(k).lent;
				    course.stat = MainActivity.tableCourse.get(k).stat;
				    course.statutEndRace = true;
			    	listeCourses.add(course);
			    	break;// SORTIE BOUCLE SUR LA RECHERCHE DES PILOTES EN BASE POUR LA COURSE EN COURS  --> Pilote Suivant
	    		}    		
	    	}
	    }
	    /*
	     * Ajout des pilotes inscrits absents de la course, avec des champs a zero.
	     */	    
	    boolean present;
	    // Second pass: registered pilots with no live row are added with zero laps and time, so
	    // they still appear in the series.
	    for(int j=0; j<MainActivity.tropheeTableCourses.get(i).tableCourses.size(); j++)
	    {
	    	int inscrit = MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).id;
	    	present = false;
	    	for(int k=0; k<listeCourses.size(); k++)
	    	{
	    		if(listeCourses.get(k).id == inscrit)
	    		{
	    			present = true;
	    			break;
	    		}
	    	}
	    	if(!present)	//Pas présent dans la liste justifiant l'ajout avec des champs a zero...
	    	{
	    		MainActivity.TableCourse course = new MainActivity.TableCourse();
				course.id = inscrit;
				course.pilote = MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).pilote;
				course.tour = 0;
				course.timestamp = 0;
				course.temps = 0;
			    course.rapide = 0;
			    course.lent = 0;
			    course.stat = 0;
			    course.statutEndRace = false;
				listeCourses.add(course);
	    	}
	    }
	    
	    // Series order is more laps first, then earlier timestamp. For example, 15 laps at 301200
	    // ranks ahead of 15 laps at 302500, which ranks ahead of any 14-lap result; absent pilots
	    // with 0 laps and 0 go last.
	    Collections.sort(listeCourses, new Comparator<MainActivity.TableCourse>()
	    {
	    	@Override
			public int compare(MainActivity.TableCourse course1, MainActivity.TableCourse course2)
	    	{
	    		int tour1 = course1.tour;
				int tour2 = course2.tour;
				int temps1 = course1.timestamp;
				int temps2 = course2.timestamp;
				if(tour1 != tour2)
					return tour2 - tour1;
				else
					return temps1 - temps2;
	    	}
	    });
	    trophee.tableCourses.addAll(listeCourses);
	    // The entry is replaced in place, so its position in tropheeTableCourses, and thus in the
	    // course list, is unchanged.
	    MainActivity.tropheeTableCourses.set(i, trophee);

	    // Recomputed over all series after the merge so the fastest lap includes this race.
	    tropheeBestLap();
	    
	    	    
	    ((Activity)MainActivity.context).runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	    		// Run through runOnUiThread; it opens the drawer on the course tab, index 1.
	    		MainActivity.slidingDrawerG.open();
				MainActivity.tabHost.setCurrentTab(1);         	
	        }
	    });	    
	
	    //incremente les series et les manches
	    MainActivity.tropheeSerie++;						//On incremente aprés le traitement de la course !
	    	// Series are appended round by round, so the entry at the last index is the last
	    	// series of the current round. With 3 series per round, finishing series 3 at i=2 with
	    	// size 3 computes the provisional ranking, resets tropheeSerie to 1, sets
	    	// tropheeManche to 2 and appends round 2.
	    	if(i+1==MainActivity.tropheeTableCourses.size())// On a atteint la derniere serie de la manche
	    	{
	    	    	// This must run before tropheeManche is incremented, because history is tagged
	    	    	// with the round just finished. It must also run before generation, because
	    	    	// the next round is cut from the sorted ranking.
	    	    	tropheeCalculerClassementProvisoire();					//Classement provisoire genéré "en direct"
	    			MainActivity.tropheeSerie=1;
	    			MainActivity.tropheeManche++;				//On incremente aprés le traitement de la course !
	    			tropheeGenererMancheSuivante(MainActivity.tropheePopulationDesSeries);
	    	}

	    	((Activity)MainActivity.context).runOnUiThread(new Runnable()
	    	{
	    	    @Override
	    	    public void run()
	    	    {
	    	    	// Posted after the counters move, so the adapter shows any new round and the
	    	    	// scroll task targets the next series to race.
	    	    	ListView ficheTab2GListView = ((Activity)MainActivity.context).findViewById(R.id.ficheTab2GListView);
	    	    	ficheTab2GListView.setAdapter(new TropheeListeCourse(MainActivity.context, MainActivity.tropheeTableCourses));
	    	    	// The separate thread only reposts to the UI thread, so the scroll runs after
	    	    	// this runnable has set the adapter.
	    	    	new Thread(new TaskAfficherListView()).start();							//Start Scroll List;
	    	    }
	    	});
	    	
		    // Saved last, so the file holds the merged series and any updated ranking.
		    tropheeEnregistrerFichierAuto();//Enregistrement automatique a chaque fin de course	
	}
    
	/**
	 * Gives each ranking entry its single best result across all series of all rounds, sorts the
	 * ranking, and appends each pilot's new position to its history. A result replaces the held
	 * best when the held one has 0 laps, when it has more laps, or when laps tie and its timestamp
	 * is lower. For example, M1 12 laps at 300000 and M2 12 laps at 295000 keep M2, with detail M2
	 * 12T followed by the formatted time.
	 */
	private static void tropheeCalculerClassementProvisoire()
    {
		/*
		 * Calcul du "meilleur" tour et temps en provisoire puis insertion dans le classement final
		 */
	    for(int i=0; i<MainActivity.tropheeTableClassement.size(); i++)		//on parcour les id pilotes du classement
	    {
			int idPilote = MainActivity.tropheeTableClassement.get(i).id;
			int bestTour = 0;
		    int bestTemps = 0;
			String descriptionCourse = "";
	    	for(int j=0; j<MainActivity.tropheeTableCourses.size(); j++)			//Parcour des manches
	    	{
			    // A copy of the series list is scanned, and the id test is the only filter, so a
			    // pilot found in several series has each of them compared.
			    List<MainActivity.TableCourse> listeCourses = new ArrayList<MainActivity.TableCourse>();
				listeCourses.addAll(MainActivity.tropheeTableCourses.get(j).tableCourses); //Stockage de la liste des courses a cette manche
			    for(int k=0; k<listeCourses.size(); k++)							//on parcour la table des courses et on détecte l'identifiant
			    {
			    	if(listeCourses.get(k).id == idPilote)
			    	{
			    		int tour = listeCourses.get(k).tour;
			    		int temps = listeCourses.get(k).timestamp;
				    	// A bestTour of 0 also means nothing is held yet, so a held 0-lap result
				    	// is always replaced by the next one found.
				    	if(bestTour == 0)
				    	{
				    		descriptionCourse = "M"+ MainActivity.tropheeTableCourses.get(j).manche + " "
				    		+ tour + "T en "+ Procedures.timingMMssSSS(temps);
				    		bestTour = tour;
				    		bestTemps = temps;
				    	}
				    	else
				    	{
				    		if(tour == bestTour)
				    		{
				    			if(temps < bestTemps)
				    			{
				    				descriptionCourse = "M"+ MainActivity.tropheeTableCourses.get(j).manche + " "
						    		+ tour + "T en "+ Procedures.timingMMssSSS(temps);		//Attention au temps en ml !!!
						    	bestTemps = temps;
				    			}
				    		}
				    		else
				    		{
				    			if(tour > bestTour)
				    			{
				    				descriptionCourse = "M"+ MainActivity.tropheeTableCourses.get(j).manche + " "
						    		+ tour + "T en "+ Procedures.timingMMssSSS(temps);		//Attention au temps en ml !!!
						    		bestTour = tour;
				    				bestTemps = temps;
				    			}
				    		}
				    	}
				    }
			    }
	    	}
	    	// A new entry is stored instead of mutating the old one; club, id and historique are
	    	// carried over.
	    	MainActivity.TableTropheeClassement classement = new MainActivity.TableTropheeClassement();			//Stockage du "meilleur" tour et temps en provisoire dans la table "classement"
	    	classement.pilote = MainActivity.tropheeTableClassement.get(i).pilote;
	    	classement.club = MainActivity.tropheeTableClassement.get(i).club;
	    	classement.detail = descriptionCourse;
	    	classement.id = MainActivity.tropheeTableClassement.get(i).id;
	    	classement.tour = bestTour;
	    	classement.temps = bestTemps;
			classement.historique = MainActivity.tropheeTableClassement.get(i).historique;
	    	MainActivity.tropheeTableClassement.set(i, classement);					//Insertion du "meilleur" tour et temps en provisoire dans la table "classement"
	    }
	    // Same ordering as within a series: more laps first, then lower time.
	    Collections.sort(MainActivity.tropheeTableClassement, new Comparator<MainActivity.TableTropheeClassement>()	//Trie du classement
	    {
	    	@Override
			public int compare(MainActivity.TableTropheeClassement classement1, MainActivity.TableTropheeClassement classement2)
	    	{
	    		int tour1 = classement1.tour;
				int tour2 = classement2.tour;
				int temps1 = classement1.temps;
				int temps2 = classement2.temps;
				if(tour1 != tour2)
					return tour2 - tour1;
				else
					return temps1 - temps2;
	    	}
	    });
		// Positions are 1-based and tagged with tropheeManche, which the caller has not yet
		// incremented. For example, third place after round 2 appends M2P3 followed by two spaces.
		for(int i=0; i<MainActivity.tropheeTableClassement.size(); i++)			//on parcour la table du classement pour incrementer l'historique des positions
	    {
			String historiqueClassement = "M"+ MainActivity.tropheeManche + "P"+ (i+1) + "  ";
	    	MainActivity.TableTropheeClassement classement = new MainActivity.TableTropheeClassement();
	    	classement.pilote = MainActivity.tropheeTableClassement.get(i).pilote;
	    	classement.club = MainActivity.tropheeTableClassement.get(i).club;
	    	classement.detail = MainActivity.tropheeTableClassement.get(i).detail;
	    	classement.id = MainActivity.tropheeTableClassement.get(i).id;
	    	classement.tour = MainActivity.tropheeTableClassement.get(i).tour;
	    	classement.temps = MainActivity.tropheeTableClassement.get(i).temps;
	    	classement.historique = MainActivity.tropheeTableClassement.get(i).historique + historiqueClassement;
	    	MainActivity.tropheeTableClassement.set(i, classement);
	    }	    
	    ((Activity)MainActivity.context).runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	        	ListView ficheTab3GlistView = ((Activity)MainActivity.context).findViewById(R.id.ficheTab3GlistView);//Classement mis  a jour
	        	// Refreshes the ranking tab with the re-sorted list.
	        	ficheTab3GlistView.setAdapter(new TropheeListeClassement(MainActivity.context, MainActivity.tropheeTableClassement));
	        }
	    });
    }
    
	/**
	 * Builds the final ranking: every result of every series is pooled and sorted by laps, then
	 * time. Each pilot keeps its first mancheRetenues results in that pooled order, and those are
	 * summed into laps and time before the ranking is re-sorted. With mancheRetenues 2 and results
	 * M1 10 laps 300000, M2 12 laps 310000, M3 12 laps 305000, M3 and M2 are kept: 24 laps,
	 * 615000, detail lines in that order.
	 */
	static void tropheeCalculerClassementGeneral(int mancheRetenues)
    {
		// Local record for one pooled result: pilot id, round number, laps, and the timestamp used
		// as the time.
		class TableClassement
		{
			private int id;
			private int manche;
			private int temps;
			private int tour;
		}
		MainActivity.toast("Classement g\u00e9n\u00e9ral", Toast.LENGTH_SHORT);
	    List<TableClassement> listeCourses = new ArrayList<TableClassement>();
	    for(int i=0; i<MainActivity.tropheeTableCourses.size(); i++)				//Les manches
	    {
	    	for(int j=0; j<MainActivity.tropheeTableCourses.get(i).tableCourses.size(); j++)	//Les identifants pilotes
	    	{
	    		TableClassement course = new TableClassement();
		    	course.id = MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).id;
		    	course.manche = MainActivity.tropheeTableCourses.get(i).manche;
		    	course.tour = MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).tour;
		    	course.temps = MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).timestamp;
		    	listeCourses.add(course);
	    	}
	    }
	    // After this sort each pilot's results appear best first, so the first ones met for an id
	    // are its best.
	    Collections.sort(listeCourses, new Comparator<TableClassement>()
	    {
	    	@Override
			public int compare(TableClassement classement1, TableClassement classement2)
	    	{
	    		int tour1 = classement1.tour;
				int tour2 = classement2.tour;
				int temps1 = classement1.temps;
				int temps2 = classement2.temps;
				if(tour1 != tour2)
					return tour2 - tour1;
				else
					return temps1 - temps2;
	    	}
	    });							// On a la liste des courses triée
	    List<TableClassement> listeCoursesRetenues = new ArrayList<TableClassement>();
	    for(int i=0; i<MainActivity.tropheeTableClassement.size(); i++)	//On parcour la table des pilotes
    	{
	    	int id = MainActivity.tropheeTableClassement.get(i).id;			//Identifant pilote
	    	int compteurManchesRetenues = mancheRetenues;
	    	// Scanning stops once the pilot's quota is used up; later results of that pilot are
	    	// not kept.
	    	for(int j=0; j<listeCourses.size(); j++)						//On parcour la table des courses classées	
	    	{
	    		if(listeCourses.get(j).id == id)
	    		{
	    			compteurManchesRetenues--;
	    			listeCoursesRetenues.add(listeCourses.get(j));
	    		}
		    	if(compteurManchesRetenues<1)
	    			break;
	    	}
    	}
	    String descriptionManche = "";
	    // A pilot with no kept result is left as it was, since an entry is only replaced inside
	    // the match.
	    for(int i=0; i<MainActivity.tropheeTableClassement.size(); i++)	//on parcour la table du classement
	    {
	    	int id = MainActivity.tropheeTableClassement.get(i).id;			//Identifant pilote
	    	int classementTour = 0;
	    	int classementTemps = 0;
	    	descriptionManche = "";
	    	for(int j=0; j<listeCoursesRetenues.size(); j++)				//on parcour la liste des courses retenues avec id en présence
	    	{
	    		if(listeCoursesRetenues.get(j).id == id)					//Si une course retenue avec id en présence...
	    		{
	    			int mancheRetenue = listeCoursesRetenues.get(j).manche;
	    			int tourRetenu = listeCoursesRetenues.get(j).tour;
	    			int tempsRetenu = listeCoursesRetenues.get(j).temps;
	    			String tourRetenuString = String.valueOf(tourRetenu);	//Ajout de 2 espaces pour présenter les classement propre
	    			// Lap counts under 10 get two leading spaces so the lines align in the ranking
	    			// view.
	    			if(tourRetenu<10){
	    				tourRetenuString = "  " + tourRetenuString;
	    			}
	    			classementTour += tourRetenu;							//Ajout des tours par manche
	    			classementTemps += tempsRetenu;							//Ajout des temps par manche
	    			descriptionManche = descriptionManche + "M"+ mancheRetenue + " " + tourRetenuString + "T en "+ Procedures.timingMMssSSS(tempsRetenu) + "\n";	//Concatenation des manches avec "\n"
	    			// The entry is rewritten on each kept result, so after the inner loop it holds
	    			// the full totals and every detail line.
	    			MainActivity.TableTropheeClassement classement = new MainActivity.TableTropheeClassement();	//Stockage des "meilleurs" tours et temps en provisoire dans la table "classement"
	    			classement.pilote = MainActivity.tropheeTableClassement.get(i).pilote;
	    			classement.club = MainActivity.tropheeTableClassement.get(i).club;
	    			classement.detail = descriptionManche;
	    			classement.id = MainActivity.tropheeTableClassement.get(i).id;
	    			classement.tour = classementTour;
	    			classement.temps = classementTemps;
	    			classement.historique =	MainActivity.tropheeTableClassement.get(i).historique;
	    			MainActivity.tropheeTableClassement.set(i, classement);				//Insertion des tours et temps en provisoire dans la table "classement"
	    		}
	    	}
	    }
	    Collections.sort(MainActivity.tropheeTableClassement, new Comparator<MainActivity.TableTropheeClassement>()	//Trie du classement
	    {
	    	@Override
			public int compare(MainActivity.TableTropheeClassement classement1, MainActivity.TableTropheeClassement classement2)
	    	{
	    		int tour1 = classement1.tour;
				int tour2 = classement2.tour;
				int temps1 = classement1.temps;
				int temps2 = classement2.temps;
				if(tour1 != tour2)
					return tour2 - tour1;
				else
					return temps1 - temps2;
	    	}
	    });
	    // Refreshes the fastest lap over all series, as after each race.
	    tropheeBestLap();
	    ((Activity)MainActivity.context).runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {			    
			    ListView ficheTab3GlistView = ((Activity)MainActivity.context).findViewById(R.id.ficheTab3GlistView);//Classement mis  a jour
			    ficheTab3GlistView.setAdapter(new TropheeListeClassement(MainActivity.context, MainActivity.tropheeTableClassement));
	        }
	    });
    }
    
	/**
	 * Sets tropheeMeilleurTemps to the smallest positive rapide over every result of every series,
	 * and tropheeMeilleurTempsId to that pilot's id; the time stays 0 when no rapide is positive.
	 * For example, rapide values 0, 18500, 17900, 0 give 17900. While the held value is 0, each
	 * entry overwrites both fields, so with all zeros the id is that of the last result scanned.
	 */
	private static void tropheeBestLap()
	{
    	 MainActivity.tropheeMeilleurTemps = 0;		//Réinitialisation du meilleur temps
    	 for(int j=0; j<MainActivity.tropheeTableCourses.size(); j++)			//Parcour des manches
    	 {
    		 for(int k=0; k<MainActivity.tropheeTableCourses.get(j).tableCourses.size(); k++)//On parcour la table des temps rapides
    		 {
				 int rapide = MainActivity.tropheeTableCourses.get(j).tableCourses.get(k).rapide;
    			 if(MainActivity.tropheeMeilleurTemps==0)
    			 {
    				 MainActivity.tropheeMeilleurTemps = rapide;
    				 MainActivity.tropheeMeilleurTempsId = MainActivity.tropheeTableCourses.get(j).tableCourses.get(k).id;
    			 }
    			 else
    			 {
    				 if(rapide>0)
    				 {
    					 if(rapide<MainActivity.tropheeMeilleurTemps)
    					 {
    						 MainActivity.tropheeMeilleurTemps = rapide;
    						 MainActivity.tropheeMeilleurTempsId = MainActivity.tropheeTableCourses.get(j).tableCourses.get(k).id;
    					 }
    				 }
    			 }
    		 }
    	 }
	}
    
	/**
	 * Counts the pilots ticked in the general pilot table.
	 */
	static int tropheeNbrePilotes()
	{
		int compteur = 0;
	    for(int i=0; i<MainActivity.tablePilotes.size(); i++)
	    {
	    	if(MainActivity.tablePilotes.get(i).checked)
	    	{
	    		compteur++;
	    	}
	    }
	    return compteur;
	}
    
	/**
	 * Writes the trophy under AutoSave/ plus a folder named by Procedures.nomRepertoire, creating
	 * folders as needed, with no success message. The layout matches tropheeEnregistrerFichier,
	 * but the fichierTempsSecu and fichierLimiteTemps fields are not updated here.
	 */
	private static void tropheeEnregistrerFichierAuto()
    {   
		if(MainActivity.tropheeTableCourses.size()>0)							//Pas de sauvegarde si aucune course !!
		{
			DataOutputStream dos = null;
			try
			{
				// The race name comes from the first tab's text field and is used both in the file
				// name and inside the file.
				EditText ficheTab1GeditTextNomCourse = ((Activity)MainActivity.context).findViewById(R.id.ficheTab1GeditTextNomCourse);
				String fichier = ficheTab1GeditTextNomCourse.getText().toString();
				
				final String PATHTROPHEE = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Data/Trophées/")+ "AutoSave/";
				File file = new File(PATHTROPHEE);							//S'il n'existe pas on le créé
				if(!file.exists())
				{
					if(!file.mkdirs()) //Création du répertoire
					{
						MainActivity.toast("Erreur de création du répertoire /Trophées/AutoSave", Toast.LENGTH_LONG);
						return;
					}
				}
				String PATHTROPHEE_AUTO = PATHTROPHEE + Procedures.nomRepertoire()+ "/";	//Création du répertoire AUTOSAVE + Date si besoin
				File FileAuto = new File(PATHTROPHEE_AUTO);								//Si n'existe pas, on le créé
				if(!FileAuto.exists())
				{
					if(!FileAuto.mkdirs()) //Création du répertoire
					{
						MainActivity.toast("Erreur de création du répertoire /AutoSave/YYYY.MM.DD", Toast.LENGTH_LONG);
						return;
					}
				}
				// The file name is Procedures.nomFichier of the session start, a space, then the
				// race name; it is stored in fichierOuvert.
				MainActivity.fichierOuvert = Procedures.nomFichier(MainActivity.tropheeDebutSeance) + " " + fichier;
				File out = new File(PATHTROPHEE_AUTO + MainActivity.fichierOuvert + ".t");
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(out)));//Début d'enregistrement
				// Header: safety time, time limit, session start as a long, race name, series size
				// and round count; tropheeChargerFichier reads the same fields in this order.
				dos.writeInt(MainActivity.ParamTempsSecu);
				dos.writeInt(MainActivity.ParamLimiteTemps);
				dos.writeLong(MainActivity.tropheeDebutSeance);
				dos.writeUTF(fichier);
				dos.writeInt(MainActivity.tropheePopulationDesSeries);
				dos.writeInt(MainActivity.tropheeNbreDeManches);
	
				// Each block is a count followed by its records; writeUTF throws on a null string,
				// which lands in the catch below.
				dos.writeInt(MainActivity.tropheeTablePilotes.size());//bloc de la table pilotes
		        for(int i=0; i<MainActivity.tropheeTablePilotes.size(); i++){
		        	dos.writeUTF(MainActivity.tropheeTablePilotes.get(i).nom);		
		        	dos.writeUTF(MainActivity.tropheeTablePilotes.get(i).prenom);		
		        	dos.writeUTF(MainActivity.tropheeTablePilotes.get(i).club);		
		        	dos.writeUTF(MainActivity.tropheeTablePilotes.get(i).id);	
		        	dos.writeUTF(MainActivity.tropheeTablePilotes.get(i).photo);	
		        }  	    	
		        dos.writeInt(MainActivity.tropheeTableClassement.size());//Bloc du classement
		        for(int i=0; i<MainActivity.tropheeTableClassement.size(); i++)
		        {
		        	dos.writeUTF(MainActivity.tropheeTableClassement.get(i).pilote);
		        	dos.writeUTF(MainActivity.tropheeTableClassement.get(i).club);
		        	dos.writeUTF(MainActivity.tropheeTableClassement.get(i).detail);
		        	dos.writeUTF(MainActivity.tropheeTableClassement.get(i).historique);
		        	dos.writeInt(MainActivity.tropheeTableClassement.get(i).id);
		        	dos.writeInt(MainActivity.tropheeTableClassement.get(i).tour);
		        	dos.writeInt(MainActivity.tropheeTableClassement.get(i).temps);
		        }
		        // The count is the full list size, but the loop stops at the first series with
		        // null frames, that is, the first not yet raced. Fewer blocks may therefore
		        // follow, and the loader copes by stopping when no bytes remain.
		        dos.writeInt(MainActivity.tropheeTableCourses.size());//Bloc manches  		    	
		        for(int i=0; i<MainActivity.tropheeTableCourses.size(); i++)
		        {
		        	if(MainActivity.tropheeTableCourses.get(i).tramesCourses==null)
		        	{
		        		break;
		        	}
		        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).manche);
		        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).serie);
			        dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.size());//Bloc courses  		    	
			        for(int j=0; j<MainActivity.tropheeTableCourses.get(i).tableCourses.size(); j++)
			        {
			        	// Each result is written as id, name, then laps, timestamp, time, rapide,
			        	// lent and stat; statutEndRace is not stored.
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).id);
			        	dos.writeUTF(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).pilote);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).tour);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).timestamp);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).temps);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).rapide);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).lent);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).stat);
			        }
			        dos.writeInt(MainActivity.tropheeTableCourses.get(i).tramesCourses.size());//Bloc trames  		    	
			        for(int j=0; j<MainActivity.tropheeTableCourses.get(i).tramesCourses.size(); j++)
		        	{
				        // Each frame value is written as a single byte.
				        dos.writeByte(MainActivity.tropheeTableCourses.get(i).tramesCourses.get(j).byteValue());
		        	}
			        
		        }
		    	// Closing flushes the buffered stream; without it the end of the file could be
		    	// missing.
		    	dos.close();
			}
			catch (Throwable t)
			{
				// On any error the stream is closed through Fichiers.fermer and the message is
				// shown; the partly written file stays on disk.
				Fichiers.fermer(dos);
				MainActivity.toast("Exception: " + t.toString(), Toast.LENGTH_LONG);
			}
		}	
    }
    
	/**
	 * Manual save to the root of the Trophées folder, in the same layout as the autosave; it
	 * refuses with a message when no series exist.
	 */
	static void tropheeEnregistrerFichier()
    {   
		boolean flag = true;
		if(MainActivity.tropheeTableCourses.size()==0)							//Impossible d'enregistrer des données nulles !!
		{	
			MainActivity.toast("Aucune donnée à enregistrer !", Toast.LENGTH_LONG);
			flag = false;
		}
		if(flag)
		{
			DataOutputStream dos = null;
			try
			{
				EditText ficheTab1GeditTextNomCourse = ((Activity)MainActivity.context).findViewById(R.id.ficheTab1GeditTextNomCourse);
				String fichier = ficheTab1GeditTextNomCourse.getText().toString();
				
				final String PATHTROPHEE = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Data/Trophées/");
				File file = new File(PATHTROPHEE);							//S'il n'existe pas on le créé
				if(!file.exists())
				{
					if(!file.mkdirs())//Création du répertoire
					{
						MainActivity.toast("Erreur de création du répertoire /Trophées", Toast.LENGTH_LONG);
						return;
					}
				}
				
				MainActivity.fichierOuvert = Procedures.nomFichier(MainActivity.tropheeDebutSeance) + " " + fichier;
				File out = new File(PATHTROPHEE + MainActivity.fichierOuvert + ".t");
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(out)));//Début d'enregistrement
				dos.writeInt(MainActivity.ParamTempsSecu);
				dos.writeInt(MainActivity.ParamLimiteTemps);
				dos.writeLong(MainActivity.tropheeDebutSeance);
				dos.writeUTF(fichier);
				dos.writeInt(MainActivity.tropheePopulationDesSeries);
				dos.writeInt(MainActivity.tropheeNbreDeManches);
	
				dos.writeInt(MainActivity.tropheeTablePilotes.size());//bloc de la table pilotes
		        for(int i=0; i<MainActivity.tropheeTablePilotes.size(); i++)
		        {
		        	dos.writeUTF(MainActivity.tropheeTablePilotes.get(i).nom);		
		        	dos.writeUTF(MainActivity.tropheeTablePilotes.get(i).prenom);		
		        	dos.writeUTF(MainActivity.tropheeTablePilotes.get(i).club);		
		        	dos.writeUTF(MainActivity.tropheeTablePilotes.get(i).id);	
		        	dos.writeUTF(MainActivity.tropheeTablePilotes.get(i).photo);	
		        } 
		        
		        dos.writeInt(MainActivity.tropheeTableClassement.size());//Bloc du classement
		        for(int i=0; i<MainActivity.tropheeTableClassement.size(); i++)
		        {
		        	dos.writeUTF(MainActivity.tropheeTableClassement.get(i).pilote);
		        	dos.writeUTF(MainActivity.tropheeTableClassement.get(i).club);
		        	dos.writeUTF(MainActivity.tropheeTableClassement.get(i).detail);
		        	dos.writeUTF(MainActivity.tropheeTableClassement.get(i).historique);
		        	dos.writeInt(MainActivity.tropheeTableClassement.get(i).id);
		        	dos.writeInt(MainActivity.tropheeTableClassement.get(i).tour);
		        	dos.writeInt(MainActivity.tropheeTableClassement.get(i).temps);
		        }		    			    	
		        dos.writeInt(MainActivity.tropheeTableCourses.size());//Bloc manches  		    	
		        for(int i=0; i<MainActivity.tropheeTableCourses.size(); i++)
		        {
		        	if(MainActivity.tropheeTableCourses.get(i).tramesCourses==null)
		        	{
		        		break;
		        	}
		        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).manche);
		        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).serie);
			        dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.size());//Bloc courses  		    	
			        for(int j=0; j<MainActivity.tropheeTableCourses.get(i).tableCourses.size(); j++)
			        {
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).id);
			        	dos.writeUTF(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).pilote);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).tour);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).timestamp);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).temps);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).rapide);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).lent);
			        	dos.writeInt(MainActivity.tropheeTableCourses.get(i).tableCourses.get(j).stat);
			        }
			        dos.writeInt(MainActivity.tropheeTableCourses.get(i).tramesCourses.size());//Bloc trames  		    	
			        for(int j=0; j<MainActivity.tropheeTableCourses.get(i).tramesCourses.size(); j++)
		        	{
				        dos.writeByte(MainActivity.tropheeTableCourses.get(i).tramesCourses.get(j).byteValue());
		        	}
			        
		        }
		    	dos.close();
		    	MainActivity.toast("Enregistré sous : " + MainActivity.fichierOuvert, Toast.LENGTH_SHORT);
		    	// After a successful save, the parameters just written become the file's recorded
		    	// values, as the loader sets them.
		    	MainActivity.fichierTempsSecu = MainActivity.ParamTempsSecu;
		    	MainActivity.fichierLimiteTemps = MainActivity.ParamLimiteTemps;
			}
			catch (Throwable t)
			{
				Fichiers.fermer(dos);
				MainActivity.toast("Exception: " + t.toString(), Toast.LENGTH_LONG);
			}
		}	
    }
	
	/**
	 * Loads a .t file written by either save method and replaces the trophy tables. It then
	 * recomputes the general ranking, keeping tropheeNbreDeManches rounds, and fills the three
	 * tabs and the settings fields. Views are touched directly, so it must be called on the UI
	 * thread.
	 */
	static void tropheeChargerFichier(String fichier)
    {
    	String nomCourseImporte = "";    	    	
		DataInputStream dis = null;
		try
		{
			File in = new File(fichier);
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(in)));

			// Global state is reset only after the file has opened, so a missing file leaves the
			// current trophy untouched; a failure later in the read leaves the tables partly
			// filled.
			Procedures.initialiser();
			// The safety time and limit go to the fichier fields, not to the Param settings in
			// use.
			MainActivity.fichierTempsSecu = dis.readInt();
			MainActivity.fichierLimiteTemps = dis.readInt();
	    	MainActivity.tropheeDebutSeance = dis.readLong();
	    	nomCourseImporte = dis.readUTF();
	    	MainActivity.tropheePopulationDesSeries = dis.readInt();
	    	MainActivity.tropheeNbreDeManches = dis.readInt();
			
			MainActivity.tropheeTablePilotes.clear();
			MainActivity.tablePilotes.clear();
	        int lireTaille = dis.readInt();
	        for(int i=0;i<lireTaille;i++)
	        {
				// The same pilot object goes into both tables, so a change made through one shows
				// in the other; every pilot starts unticked.
				MainActivity.TablePilotes pilote = new MainActivity.TablePilotes();
				pilote.nom = dis.readUTF();					
				pilote.prenom = dis.readUTF();
				pilote.club = dis.readUTF();
				pilote.id = dis.readUTF();
				pilote.photo = dis.readUTF();
				pilote.checked = false;
	     		MainActivity.tropheeTablePilotes.add(pilote);
	     		MainActivity.tablePilotes.add(pilote);
	        } 
	        
	        MainActivity.tropheeTableClassement.clear();			//Import du classement
	        int lireClassement = dis.readInt();
	        for(int i=0;i<lireClassement;i++)
	        {
	        	MainActivity.TableTropheeClassement classement = new MainActivity.TableTropheeClassement();
	        	classement.pilote = dis.readUTF();
	        	classement.club = dis.readUTF();
	        	classement.detail = dis.readUTF();
	        	classement.historique = dis.readUTF();
	        	classement.id = dis.readInt();
	        	classement.tour = dis.readInt();
	        	classement.temps = dis.readInt();
	        	MainActivity.tropheeTableClassement.add(classement);
	        } 
	        
	        MainActivity.tropheeTableCourses.clear();			//Import des manches		    	
	        int lireManches = dis.readInt();
	        for(int i=0; i<lireManches; i++)
	        {
	        	// Matches the save loop that may write fewer series than its count: reading stops
	        	// when the stream has no bytes left.
	        	if(dis.available() == 0)//Fin de fichier atteinte
	        	{
	        		break;
	        	}
				MainActivity.TableTrophee trophee = new MainActivity.TableTrophee();
		        trophee.manche = dis.readInt();
		        trophee.serie = dis.readInt();
		        
		        // After the loop these hold the round and series of the last series read.
		        MainActivity.tropheeManche = trophee.manche;
		        MainActivity.tropheeSerie = trophee.serie;
		        
		        int lireCourses = dis.readInt();			//Import des courses								
		        for(int j=0; j<lireCourses; j++)
		        {
		        	MainActivity.TableCourse course = new MainActivity.TableCourse();
		        	course.id = dis.readInt();
		        	course.pilote = dis.readUTF();
		        	course.tour = dis.readInt();
		        	course.timestamp = dis.readInt();
		        	course.temps = dis.readInt();
		        	course.rapide = dis.readInt();
		        	course.lent = dis.readInt();
			    	course.stat = dis.readInt();

		        	// This flag is not stored in the file, so every loaded result starts
		        	// unflagged.
		        	course.statutEndRace = false;
		        	
		        	trophee.tableCourses.add(course);
		        }	
		        
		        // The global live frame list is emptied; the frames read go into the series
		        // object, which makes it count as raced on the next save.
		        MainActivity.tramesCourse.clear();			//Import des trames
		        int lireTrames = dis.readInt();
		        for(int j=0; j<lireTrames; j++)
		        {
					trophee.tramesCourses.add(Byte.valueOf(dis.readByte()));
				}
		        
				MainActivity.tropheeTableCourses.add(trophee);
	        }
	        
	        dis.close();
			// Switches the help button to the screenshot image once the whole read has succeeded.
			MainActivity.mainImageButtonAide.setImageResource(R.drawable.screenshot);
			MainActivity.modeScreenshot = true;
		}    	
    	catch(Throwable t)
    	{
			Fichiers.fermer(dis);
			MainActivity.toast("Exception: " + t.toString(), Toast.LENGTH_LONG);
    	}
		
		// This runs even when loading failed, on whatever the tables then hold.
		tropheeCalculerClassementGeneral(MainActivity.tropheeNbreDeManches);	//Permet détecter les courses retenues et affichage du classement
    	
    	Activity activite = (Activity)MainActivity.context;
    	EditText ficheTab1GeditTextNomCourse = activite.findViewById(R.id.ficheTab1GeditTextNomCourse);
    	TextView ficheTab1GeditTextPopulation = activite.findViewById(R.id.ficheTab1GeditTextPopulation);
    	TextView ficheTab1GeditTextNbreManches = activite.findViewById(R.id.ficheTab1GeditTextNbreManches);
    	
	    ListView ficheTab1GlistView = activite.findViewById(R.id.ficheTab1GlistView);//Catalogue
	    ListView ficheTab2GListView = activite.findViewById(R.id.ficheTab2GListView);//Affichage des courses
	    ListView ficheTab3GlistView = activite.findViewById(R.id.ficheTab3GlistView);//Affichage du classement
	    
    	Button ficheTab1Gbutton = activite.findViewById(R.id.ficheTab1Gbutton);
	    
		ficheTab1GlistView.setAdapter(new TropheeListePilotes(MainActivity.context, MainActivity.tropheeTablePilotes));
		ficheTab2GListView.setAdapter(new TropheeListeCourse(MainActivity.context, MainActivity.tropheeTableCourses));
		ficheTab3GlistView.setAdapter(new TropheeListeClassement(MainActivity.context, MainActivity.tropheeTableClassement));
		ficheTab1GeditTextNomCourse.setText(nomCourseImporte);
		ficheTab1GeditTextPopulation.setText(String.valueOf(MainActivity.tropheePopulationDesSeries));
		ficheTab1GeditTextNbreManches.setText(String.valueOf(MainActivity.tropheeNbreDeManches));
		// Opens the drawer on the ranking tab, index 2.
		MainActivity.slidingDrawerG.open();									//Ouverture du slidingDrawer G
		MainActivity.tabHost.setCurrentTab(2);								//Ouverture du tab3 pour affichage du classement
		// tropheeEtat 2 goes with the button relabelled Reset ? and given the green background.
		MainActivity.tropheeEtat = 2;										//Mise en mode reset pour le traitement des données
		ficheTab1Gbutton.setText("Reset ?");			
    	ficheTab1Gbutton.setBackgroundResource(R.drawable.pattern_vert);
    }
	
	/**
	 * Runnable started on its own thread only to post a UI-thread task, which scrolls the course
	 * list to the entry whose round and series equal the current counters; if none match, nothing
	 * scrolls.
	 */
	private final static class TaskAfficherListView implements Runnable
	{
		@Override
		public void run()
		{			
			((Activity)MainActivity.context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ListView ficheTab2GListView = ((Activity)MainActivity.context).findViewById(R.id.ficheTab2GListView);
					for(int i=0; i<MainActivity.tropheeTableCourses.size(); i++)
					{
						int getManche = MainActivity.tropheeTableCourses.get(i).manche;
						int getSerie = MainActivity.tropheeTableCourses.get(i).serie;
						// After a race these counters already point to the next series, so the
						// list scrolls to the one about to be raced; if several match, the last
						// call wins.
						if(MainActivity.tropheeManche == getManche && MainActivity.tropheeSerie == getSerie)
						{
					        ficheTab2GListView.smoothScrollToPosition(i);//Défilement jusqu'à la série en cours
						}
					}
				}
			});	
		}
	}	
}
