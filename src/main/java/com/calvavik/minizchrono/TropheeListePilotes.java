/*
 * Adapter for the pilot list, with one row per TablePilotes showing full name, chip number and
 * club. The row colour shows whether the pilot is checked, and a checked pilot uses a different
 * colour when MainActivity.tropheeEtat is not 0.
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

public class TropheeListePilotes extends ArrayAdapter<MainActivity.TablePilotes> {
	private final Context context;
	private final List<MainActivity.TablePilotes> data;


	TropheeListePilotes(Context context, List<MainActivity.TablePilotes> data) {
		
		super(context, R.layout.fichetab1g_items, data);

		this.context = context;
		this.data = data;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if( convertView == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = li.inflate(R.layout.fichetab1g_items, parent, false);
		}


		TextView textViewNom = convertView.findViewById(R.id.ficheTab1Gitems_textViewNom);
		TextView textViewPuce = convertView.findViewById(R.id.ficheTab1Gitems_textViewPuce);
		TextView textViewClub = convertView.findViewById(R.id.ficheTab1Gitems_textViewClub);

		textViewNom.setText(data.get(position).nom + " " +data.get(position).prenom);
		// id is stored as text and parsed here: "42" shows as 00042, and a non-numeric id throws
		// NumberFormatException.
		textViewPuce.setText(String.format(Locale.US, "%05d", Integer.valueOf(data.get(position).id)));
		textViewClub.setText(data.get(position).club);


// MISE EN COULEUR

		if (MainActivity.tropheeEtat == 0) {

			// Every branch sets a colour, since a recycled view would otherwise keep the previous
			// row's colour.
			if (data.get(position).checked) {
				convertView.setBackgroundColor(Color.rgb(0, 255, 255)); // Bleu cyan

			} else {
				convertView.setBackgroundColor(Color.rgb(255, 255, 224)); // Jaune
			}
		}

// Phase de course
		else {
			if (data.get(position).checked) {
				convertView.setBackgroundColor(Color.rgb(0, 255, 0)); // vert
			}
			else convertView.setBackgroundColor(Color.rgb(255, 255, 224)); // Jaune
		}

		return convertView;
	}

}
