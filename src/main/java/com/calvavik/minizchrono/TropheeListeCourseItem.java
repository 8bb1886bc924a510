/*
 * Draws one pilot row inside a race of the trophy schedule and serves as the nested adapter of
 * TropheeListeCourse. Times are formatted by Procedures helpers. A lap count or lap time of zero
 * leaves the matching field blank, and row 0 is the reference for the gap shown on every other
 * row.
 */
package com.calvavik.minizchrono;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class TropheeListeCourseItem extends ArrayAdapter<MainActivity.TableCourse> {
	private final Context context;
	private final List<MainActivity.TableCourse> data;



	TropheeListeCourseItem(Context context, List<MainActivity.TableCourse> data) {
		
		super(context, R.layout.fichetab2g_listview_items, data);

		this.context = context;
		this.data = data;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if( convertView == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.fichetab2g_listview_items, parent, false);
		}


		TextView textViewNom = convertView.findViewById(R.id.ficheTab2GlistViewItems_textViewNom);
		TextView textViewId = convertView.findViewById(R.id.ficheTab2GlistViewItems_textViewId);
		TextView textViewTours = convertView.findViewById(R.id.ficheTab2GlistViewItems_textViewTours);
		TextView textViewTemps = convertView.findViewById(R.id.ficheTab2GlistViewItems_textViewTemps);
		TextView textViewMin = convertView.findViewById(R.id.ficheTab2GlistViewItems_textViewMin);
		TextView textViewMax = convertView.findViewById(R.id.ficheTab2GlistViewItems_textViewMax);

		if (data.size() > 0) {

			textViewNom.setText(data.get(position).pilote);			                         // Nom du pilote - No de la manche

			if (data.get(position).id > 0) textViewId.setText(String.valueOf(data.get(position).id));   // No de puce
			else textViewId.setText("");


			int nbreTours = data.get(position).tour; 	// nombre de tours
			// %02d pads to two digits: 7 laps gives "Tours : 07".
			String strNbreTours = "Tours : " + String.format(Locale.FRENCH, "%02d", nbreTours);

			if (nbreTours > 0) textViewTours.setText(strNbreTours);									       // Nombre de tours
			else textViewTours.setText("");

			String strTemps = Procedures.timingMMssSSS(data.get(position).timestamp); // temps écoulé
			// Gap to row 0: on the same lap count it is the timestamp difference formatted by
			// timingSSsss; otherwise it is the lap deficit, so a row on 10 laps behind a leader on
			// 12 shows ( 2T ).
			if (position > 0) {
				if (data.get(position).tour == data.get(0).tour) {
					strTemps = strTemps + "  ( +" + Procedures.timingSSsss(data.get(position).timestamp - data.get(0).timestamp) + " )";
				} else {
					strTemps = strTemps + "  ( " + (data.get(0).tour - data.get(position).tour) + "T )";
				}
			}
			// Affichage du temps uniquement si au moins 1 tour
			if (nbreTours > 0) textViewTemps.setText(strTemps);			          // Temps écoulé depuis le 1er
			else textViewTemps.setText("");

// ******* SSSsss  ****** Temps tour minimum ********************
			int tourMin = data.get(position).rapide;
			String strMin = "Min : " + Procedures.timingMMssSSS(tourMin);      // mm:ss:sss ou ss:sss

			if (tourMin > 0) textViewMin.setText(strMin);	                     // SSSsss Tour minimum
			else textViewMin.setText("");

			// Green marks the row whose fastest lap equals the trophy's best time. The colour is
			// reset otherwise because views are recycled.
			if (tourMin == MainActivity.tropheeMeilleurTemps) {
				textViewMin.setTextColor(Color.rgb(0, 192, 0));
			}
			else {
				textViewMin.setTextColor(Color.rgb(0, 0, 0));
			}


			int tourMax = data.get(position).lent;
			String strMax = "Max : " + Procedures.timingMMssSSS(tourMax) ;      // mm:ss:sss ou ss:sss

			if (tourMax > 0) {
				textViewMax.setText(strMax);											 // SSSsss Tour maximum
			}
			else textViewMax.setText("");


		}

		return convertView;
	}

}
