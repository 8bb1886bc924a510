/*
 * Adapter for the trophy race schedule. Each TableTrophee entry (one round and series) becomes a
 * row with headers and a nested ListView of its pilots, drawn by TropheeListeCourseItem. The
 * nested list is sized by hand from one measured row; the measurement is taken when position 0 is
 * drawn and kept in fields for the other positions. A double tap on a pilot opens afficherOptions,
 * whose dialog launches the current race, rolls back to the previous race, or loads a stored race
 * into the main race table. All three actions work on MainActivity's static tropheeTableCourses,
 * tableCourse, tropheeManche and tropheeSerie.
 */
package com.calvavik.minizchrono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TropheeListeCourse extends ArrayAdapter<MainActivity.TableTrophee> {

	private final Context context;
	private final List<MainActivity.TableTrophee> data;
	/**
	 * Shared by every row's click listener: it stays true for 500 ms after a first tap, so a
	 * second tap within that window counts as a double tap.
	 */
	private boolean evtListClick = false;
	/**
	 * Row height and divider height of the nested lists, measured at position 0 and reused for
	 * every later position.
	 */
	private int hItem, hDivider;



	TropheeListeCourse(Context context, List<MainActivity.TableTrophee> data) {

		super(context, R.layout.fichetab2g_listview_, data);

		this.context = context;
		this.data = data;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {



		if( convertView == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.fichetab2g_listview_, parent, false);
		}


		TextView textViewManche = convertView.findViewById(R.id.ficheTab2GlistView_textViewManche);
		TextView textViewSerie = convertView.findViewById(R.id.ficheTab2GlistView_textViewSerie);
		final ListView listView = convertView.findViewById(R.id.ficheTab2GlistView_ListView);

		textViewManche.setText("Manche " + data.get(position).manche);
		textViewSerie.setText("Série " + new String(Character.toChars(data.get(position).serie + 64)));  // convertit le numéro de série 1, 2, 3 en lettre A, B, C et ainsi de suite


		// The current race gets green headers. For other races, only the first series of a round
		// gets the yellow round header, which marks where each round starts.
		if (MainActivity.tropheeManche == data.get(position).manche && MainActivity.tropheeSerie == data.get(position).serie) {
			textViewManche.setBackgroundResource(R.drawable.pattern_vide_vert);
			textViewSerie.setBackgroundResource(R.drawable.pattern_vide_vert);
		}
		else {
			textViewSerie.setBackgroundResource(R.drawable.pattern_vide);
			if (data.get(position).serie > 1) textViewManche.setBackgroundResource(R.drawable.pattern_vide);
			else textViewManche.setBackgroundResource(R.drawable.pattern_vide_jaune);
		}


		ArrayAdapter<MainActivity.TableCourse> lvAdapter = new TropheeListeCourseItem(context, data.get(position).tableCourses);
		listView.setAdapter(lvAdapter);

		// measure(0, 0) passes UNSPECIFIED specs and gives the row's natural height. The height is
		// items × row height plus the dividers between them: 4 items of 60 px with 2 px dividers
		// give 240 + 6 = 246 px.
		if (position == 0) {
			listView.requestLayout();
			View view = lvAdapter.getView(0, null, listView);
			view.measure(0, 0);
			hItem = view.getMeasuredHeight();
			hDivider = listView.getDividerHeight();
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = hItem * (lvAdapter.getCount()) + (hDivider * (lvAdapter.getCount() - 1));
			listView.setLayoutParams(params);
		}
		else {
			// Reuses the fields from position 0. Until position 0 has been drawn, both fields are
			// still 0 and the list gets height 0.
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = hItem * (lvAdapter.getCount()) + (hDivider * (lvAdapter.getCount() - 1));
			listView.setLayoutParams(params);
		}

		// Rounds later than the current one get a grey background.
		if (data.get(position).manche > MainActivity.tropheeManche) listView.setBackgroundResource(R.drawable.pattern_vide_gris);
		else listView.setBackgroundResource(R.drawable.pattern_vide);

// *********************  MENU  ****************
		// MENU sous forme d'une Dialog box à 3 boutons (Lancer, Effacer, Afficher)

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

				// The first tap only arms the flag and starts the reset thread. The options open
				// only on a tap that arrives while the flag is still set.
				if (!evtListClick) {
					evtListClick = true;
					new ResetEvtListClickThread().start();
				}

				else {
					MainActivity.TableCourse tableCourseSelectionnee;
					tableCourseSelectionnee = (MainActivity.TableCourse) adapter.getItemAtPosition(position);

					afficherOptions(tableCourseSelectionnee);
				}
			}
		});


//  ***********  TOUCHER LA LISTVIEW  *****************************

		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Records the press's x position. Returning false leaves the event to the
				// ListView, so item clicks still reach the listener above.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					MainActivity.tropheePosInitListeX = e.getX();
				}
				return false;
			}
		});


		return convertView;
	}

// ============================================================= Fonctions supplémentaires ===========================================================

	class ResetEvtListClickThread extends Thread {    // gestion du contact double tap

		@Override
		public void run()
		{
			try {
				// The flag is cleared after the sleep even if it was interrupted, since the catch
				// falls through.
				Thread.sleep(500);      // max double click speed
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			evtListClick = false;
		}
 	}
// ========================================================  AFFICHER OPTIONS =======================================================================

	private void afficherOptions(final MainActivity.TableCourse tableCourseSelectionnee) {

// Pour afficher une boîte de dialogue
		final Dialog dialog = new Dialog(MainActivity.context);
		// The title bar feature must be requested before setContentView; the transparent window
		// background leaves only the layout's own drawing visible.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		dialog.setContentView(R.layout.fichetab2g_listview_menu);  // Lien vers layout
		dialog.show();

// Trouver les boutons de navigation
		final Button buttonLancerTropheeFicheCourseMenu = dialog.findViewById(R.id.tropheeFicheCourseButtonLancer);
		final Button buttonEffacerTropheeFicheCourseMenu = dialog.findViewById(R.id.tropheeFicheCourseButtonEffacer);
		final Button buttonAfficherTropheeFicheCourseMenu = dialog.findViewById(R.id.tropheeFicheCourseButtonAfficher);


// si clic sur Lancer. on lance les voitures
		buttonLancerTropheeFicheCourseMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

// fermer SlidingDrawer menu
				MainActivity.slidingDrawerG.animateClose();
				dialog.dismiss();

				// Procedures.initialiser runs before the start button's click, and the race table
				// is filled only after that click has been handled.
				Procedures.initialiser();

				MainActivity.mainButtonStartManche.performClick();  // clac départ !!!!

//	Trouver les paramètres de la course (manche - série)

				int numManche = 0;
				int index = -1;
				boolean trouve = false;

				// Finds the entry for the current round and series. The loop has no end bound, so
				// that entry must be present.
				do {
					index ++;
					if (MainActivity.tropheeTableCourses.get(index).manche == MainActivity.tropheeManche && MainActivity.tropheeTableCourses.get(index).serie == MainActivity.tropheeSerie) {
						numManche = index;
						trouve = true;
					}

				} while (!trouve);


// (re)charger tableCourse avec les données issues de tropheeTableCourses
				for (index = 0; index < MainActivity.tropheeTableCourses.get(numManche).tableCourses.size(); index++) {

					// Each pilot of that race is appended to MainActivity.tableCourse with
					// counters at zero and the name prefixed by its start order: the third pilot
					// gets "3." before the name. The list is not cleared here.
					MainActivity.TableCourse	nouvelleCourse = new MainActivity.TableCourse();

					nouvelleCourse.id = MainActivity.tropheeTableCourses.get(numManche).tableCourses.get(index).id;
					nouvelleCourse.pilote = (index + 1) + "." + (MainActivity.tropheeTableCourses.get(numManche).tableCourses.get(index).pilote);
					nouvelleCourse.tour = 0;
					nouvelleCourse.timestamp = 0;
					nouvelleCourse.temps = 0;
					nouvelleCourse.rapide = 0;
					nouvelleCourse.lent = 0;
					nouvelleCourse.stat = 0;
					nouvelleCourse.statutEndRace = false;

					MainActivity.tableCourse.add(nouvelleCourse);
				}

				Affichage.afficherEcran(0, 1, 0);
			}
		});


// si vous cliquez sur Effacer, on revient à la course précédente.
		buttonEffacerTropheeFicheCourseMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Rollback needs an earlier race, so it is offered only when the current race is
				// not round 1 series 1.
				if (MainActivity.tropheeManche > 1 || MainActivity.tropheeSerie > 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);

					builder.setMessage("Refaire la course précédente ?");

					builder.setCancelable(false).setPositiveButton("Oui", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							new Thread(new MainActivity.TaskNotificationBip()).start();

// on recherche les paramètres de la course en cours. Si tropheeManche = 1 et série = 1 : impossible d'effacer car pas de course antérieure.
							int numManche = -1;
							int index = -1;
							boolean trouve = false;

							// The search stops at the end of the list; if the current race is
							// absent, numManche stays -1.
							do {
								index++;
								if (index == MainActivity.tropheeTableCourses.size()) break;

								if (MainActivity.tropheeTableCourses.get(index).manche == MainActivity.tropheeManche && MainActivity.tropheeTableCourses.get(index).serie == MainActivity.tropheeSerie) {

									numManche = index;
									trouve = true;
								}

							} while (!trouve);


// Si la manche à supprimer est la 1ère d'une série, il faut supprimer toutes les manches suivantes
							if (MainActivity.tropheeTableCourses.get(numManche).serie == 1 && numManche > 0) {

								// When the current race opens a round (series 1), it and every
								// later entry are removed from the end backwards: with 6 entries
								// and numManche 4, index 5 and then index 4 are removed. For other
								// series the current entry stays.
								index = MainActivity.tropheeTableCourses.size();

								do {
									index--;
									MainActivity.tropheeTableCourses.remove(index);
								} while (index > numManche);
							}

// remplacer la course précédente par une copie remise à zéro
							index = numManche - 1;
							// The previous race is replaced by a fresh entry with the same round,
							// series and pilots, with counters zeroed, and it becomes the current
							// race.
							if (index >= 0) {

								MainActivity.TableTrophee nouvelleDerniereCourse = new MainActivity.TableTrophee();

								nouvelleDerniereCourse.manche = MainActivity.tropheeTableCourses.get(index).manche;
								nouvelleDerniereCourse.serie = MainActivity.tropheeTableCourses.get(index).serie;

								MainActivity.tropheeManche = nouvelleDerniereCourse.manche;
								MainActivity.tropheeSerie = nouvelleDerniereCourse.serie;

								ArrayList<MainActivity.TableCourse> nouvelleListeCourses = new ArrayList<MainActivity.TableCourse>(); // Tableau de raffraichissement
								MainActivity.TableCourse nouvelleCourse;

								int idx;
								for (idx = 0; idx < MainActivity.tropheeTableCourses.get(index).tableCourses.size(); idx++) {

									nouvelleCourse = new MainActivity.TableCourse();

									nouvelleCourse.id = MainActivity.tropheeTableCourses.get(index).tableCourses.get(idx).id;
									nouvelleCourse.pilote = MainActivity.tropheeTableCourses.get(index).tableCourses.get(idx).pilote;
									nouvelleCourse.tour = 0;
									nouvelleCourse.timestamp = 0;
									nouvelleCourse.temps = 0;
									nouvelleCourse.rapide = 0;
									nouvelleCourse.lent = 0;
									nouvelleCourse.stat = 0;
									nouvelleCourse.statutEndRace = false;

									nouvelleListeCourses.add(nouvelleCourse);
								}

								// charger la série dans la table
								nouvelleDerniereCourse.tableCourses.addAll(nouvelleListeCourses);

								MainActivity.tropheeTableCourses.set(index, nouvelleDerniereCourse);

								// REFRESH Liste Courses
								((Activity) MainActivity.context).runOnUiThread(new Runnable() {
									public void run() {

										ListView listViewTab2fiche = ((Activity) MainActivity.context).findViewById(R.id.ficheTab2GListView);   // à mettre dans la liste d'attente d'exécution du thread UI
										listViewTab2fiche.setAdapter(new TropheeListeCourse (MainActivity.context, MainActivity.tropheeTableCourses));  // Rebinder les valeurs
									}
								});
							}
						}
					}).setNegativeButton("Non", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					AlertDialog alerte = builder.create();
					alerte.show();

					// AlertDialog buttons exist only after show(), so styling follows it.
					Button buttonYes = alerte.getButton(AlertDialog.BUTTON_POSITIVE);
					buttonYes.setTextColor(Color.parseColor("#FF0000"));
					buttonYes.setTypeface(buttonYes.getTypeface(), Typeface.BOLD);
					buttonYes.setTextSize(18);

					Button buttonNo = alerte.getButton(AlertDialog.BUTTON_NEGATIVE);
					buttonNo.setTextColor(Color.parseColor("#0000FF"));
					buttonNo.setTypeface(buttonNo.getTypeface(), Typeface.BOLD);
					buttonNo.setTextSize(18);
				}
				// The options dialog closes right away whether or not a confirmation was shown;
				// the rollback then runs from the confirmation's own button.
				dialog.dismiss();
			}
		});



// Clic sur afficher => afficher la course dans le tableau
		buttonAfficherTropheeFicheCourseMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The tapped pilot's chip id, timestamp and fastest lap together identify its
				// race; the first entry in the schedule that matches all three is taken.
				int currentId = tableCourseSelectionnee.id;  // No puce
				int currentTimestamp = tableCourseSelectionnee.timestamp;  // Timestamp
				int currentRapide = tableCourseSelectionnee.rapide;        // Tour rapide (temps)

				if (currentId > 0) {   // vérifier si une case a été cliquée

					int manche;
					int serie;
					int i, y;
					boolean tableauXtrouve = false;

					for (i = 0; i < MainActivity.tropheeTableCourses.size(); i++) {                                                     // Analyse du tableau Trophée

						for (y = 0; y < MainActivity.tropheeTableCourses.get(i).tableCourses.size(); y++) {                             // Analyse des clsaements de chaque manche

							if (MainActivity.tropheeTableCourses.get(i).tableCourses.get(y).id == currentId &&             // Pilote concerné
									MainActivity.tropheeTableCourses.get(i).tableCourses.get(y).timestamp == currentTimestamp &&    // Timestamp
									MainActivity.tropheeTableCourses.get(i).tableCourses.get(y).rapide == currentRapide) {          // tour rapide

								manche = MainActivity.tropheeTableCourses.get(i).manche;
								serie = MainActivity.tropheeTableCourses.get(i).serie;

//	Trouver les paramètres de la course (manche - série) dans tropheeTableCourses

								int numManche = -1;
								int index = -1;
								boolean trouve = false;

								// Looks up the first entry with the found round and series. This
								// is the entry at index i unless an earlier entry has the same
								// round and series.
								do {
									index++;
									if (MainActivity.tropheeTableCourses.get(index).manche == manche && MainActivity.tropheeTableCourses.get(index).serie == serie) {
										numManche = index;
										trouve = true;
									}

								} while (!trouve);

// (re)charger tableCourse et Trames avec les données issues de tropheeTableCourses
								MainActivity.tableCourse.clear();
								MainActivity.tableCourse.addAll(MainActivity.tropheeTableCourses.get(numManche).tableCourses);

								MainActivity.tramesCourse.clear();
								if (MainActivity.tropheeTableCourses.get(numManche).tramesCourses != null) {
									MainActivity.tramesCourse.addAll(MainActivity.tropheeTableCourses.get(numManche).tramesCourses);
								}

								MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;    // Premier ID du classement
								Affichage.afficherEcran(0, 1, 0);
								tableauXtrouve = true;

// fermer SlidingDrawer menu
								MainActivity.slidingDrawerG.animateClose();
							}

							// The flag breaks out of both loops after the first match.
							if (tableauXtrouve) break;
						}

						if (tableauXtrouve) break;
					}
				}

				dialog.dismiss();
			}
		});

	}
 // ========================================================  FIN AFFICHER OPTIONS =======================================================================
 }
