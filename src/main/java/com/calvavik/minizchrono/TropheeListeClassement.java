/*
 * Adapter that draws one row per TableTropheeClassement entry of the trophy ranking, using the
 * fichetab3g_items layout. Each row also reads shared MainActivity state: the holder and time of
 * the best lap and the number of rounds. These values are read only when a row is drawn.
 */
package com.calvavik.minizchrono;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class TropheeListeClassement extends ArrayAdapter<MainActivity.TableTropheeClassement> {
	private final Context context;
	private final List<MainActivity.TableTropheeClassement> data;


	TropheeListeClassement(Context context, List<MainActivity.TableTropheeClassement> data) {
		
		super(context, R.layout.fichetab3g_items, data);

		this.context = context;
		this.data = data;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if( convertView == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.fichetab3g_items, parent, false);
		}


		TextView textViewNumero = convertView.findViewById(R.id.ficheTab3Gitems_textViewNumero);
		TextView textViewNom = convertView.findViewById(R.id.ficheTab3Gitems_textViewNom);
		TextView textViewBestLap = convertView.findViewById(R.id.ficheTab3Gitems_textViewBestLap);
		TextView textViewClub = convertView.findViewById(R.id.ficheTab3Gitems_textViewClub);
		TextView textViewDetail = convertView.findViewById(R.id.ficheTab3Gitems_textViewDetail);
		TextView textViewHistorique = convertView.findViewById(R.id.ficheTab3Gitems_textViewHistorique);

		// The rank comes from list order, not from the entry: position 0 shows P1, so the order of
		// data is the ranking shown.
		textViewNumero.setText("P" + (position + 1));
		textViewNom.setText(data.get(position).pilote);
		textViewClub.setText(data.get(position).id + "  " + data.get(position).club);

		// The label's visibility is set in both branches because a recycled view may carry the
		// previous row's state. INVISIBLE rather than GONE keeps the label's space, so rows line
		// up.
		if (MainActivity.tropheeMeilleurTempsId == data.get(position).id) {
			textViewBestLap.setText("Best Lap " + Procedures.timingSSsss(MainActivity.tropheeMeilleurTemps));
			textViewBestLap.setVisibility(View.VISIBLE);
		}
		else {
			textViewBestLap.setVisibility(View.INVISIBLE);

		}

		textViewDetail.setText(data.get(position).detail);
		// Reserves at least as many lines as tropheeNbreDeManches, so detail boxes keep the same
		// height whatever their text.
		textViewDetail.setMinLines(MainActivity.tropheeNbreDeManches);
		textViewHistorique.setText(data.get(position).historique);

		return convertView;
	}

}
