package com.calvavik.minizchrono;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row adapter for a file list. Names containing "[" get a folder icon and plain names a file icon.
 */
public class Directory extends ArrayAdapter<String>{
    private final Context context;
    private final ArrayList<String> data;

    Directory(Context context, ArrayList<String> data) {

        super(context, R.layout.ficheopenfile_items, data);
        this.context = context;
        this.data = data;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row keeps its old text color, icon and check state, so every branch below
        // sets all of them again.
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with false gives the row its layout params without attaching it,
            // since the list attaches it itself.
            rowView = inflater.inflate(R.layout.ficheopenfile_items, parent, false);
        }

        //Init des composants
        TextView textView = rowView.findViewById(R.id.listviewfichiersTextView);
        // Below, "[ ... ]" is tested before "[" because that entry also contains "[" and would
        // otherwise get the plain folder icon.
        ImageView imageView = rowView.findViewById(R.id.listviewfichiersImageView);

        //Init de la donnée de la ligne
        String s = data.get(position);

        //Affichage des données dans les TEXTVIEW dédiés



        textView.setText(s);

        //Changement des couleurs des items du directory selon filtre
        if (s.contains("[ MiniZchrono ]"))
        {
            textView.setTextColor(Color.RED);
        }
        else if (s.contains("[ Data ]"))
        {
            textView.setTextColor(Color.RED);
        }
        else
        {
            textView.setTextColor(Color.BLACK);

        }

        //Affichage des Image Bitmaps dans les ImageView dédiés
        if (s.contains("[ ... ]"))
            imageView.setImageResource(R.drawable.filedirup);
        else if (s.contains("["))
            imageView.setImageResource(R.drawable.filedir);
        else
            imageView.setImageResource(R.drawable.file);



        //Affichage des CheckBox dans les CheckBox dédiées (cochée pour le fichier ouvert)
        CheckBox checkBox = rowView.findViewById(R.id.listviewfichiersCheckBox);

        // This runs after the color filter, so the open file shows blue whatever its name.
        if (s.equals(MainActivity.fichierOuvert))
        {
            checkBox.setChecked(true);
            textView.setTextColor(Color.BLUE);
        }
        else
        {
            checkBox.setChecked(false);
        }



        return rowView;
    }
}
