/*
 * Adapts a list of pilots to fichepilotes_items rows. Each row shows the name, a zero-padded id
 * and the club, and the checked state as a tick and a background color. Rows are recycled, and a
 * view is inflated only when the list passes none.
 */
package com.calvavik.minizchrono;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import static com.calvavik.minizchrono.MainActivity.tablePilotes;

public class ListePilotes extends ArrayAdapter<MainActivity.TablePilotes> {

    private final Context context;
    private final List<MainActivity.TablePilotes> data;

    ListePilotes(Context context, List<MainActivity.TablePilotes> data) {
        super(context, R.layout.fichepilotes_items, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Récupération de l'inflater pour le décomposer
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fichepilotes_items, parent, false);
        }
        // Décomposition
        TextView textViewNom = convertView.findViewById(R.id.listviewpilotesTextViewNom);
        TextView textViewPuce = convertView.findViewById(R.id.listviewpilotesTextViewPuce);
        TextView textViewClub = convertView.findViewById(R.id.listviewpilotesTextViewClub);
        CheckBox checkBox = convertView.findViewById(R.id.listviewpilotesCheckBox);

        // Ecriture dans les composants de la liste de pilotes
        textViewNom.setText(data.get(position).nom + " " + tablePilotes.get(position).prenom);
        // Pads the id to five digits; 42 becomes 00042.
        textViewPuce.setText(String.format(Locale.US, "%05d", Integer.valueOf(tablePilotes.get(position).id)));
        textViewClub.setText(tablePilotes.get(position).club);
        checkBox.setChecked(data.get(position).checked);

        // On change la couleur des items selected
        if (data.get(position).checked) {
            convertView.setBackgroundColor(Color.argb(255, 255, 255, 128));
        } else {
            convertView.setBackgroundColor(Color.argb(255, 255, 255, 224));
        }

        return convertView;
    }
}
