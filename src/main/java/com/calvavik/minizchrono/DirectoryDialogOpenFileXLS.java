/*
 * Shows a modal AlertDialog that lists the folders and xml-extension files of a directory on
 * external storage and lets the user browse it. `dir` holds the current folder and is shared by
 * the click handler, the key handler and `updateDirectory`. `chooseDirectory` builds the `subdirs`
 * list and `listAdapter` once. Later moves refill that same list in place, so the open dialog
 * shows the new folder without being rebuilt. Picking a file stores its folder in
 * `MainActivity.OpenFileDirWeb` and passes its full path to the `ChosenDirectoryListener`.
 */
package com.calvavik.minizchrono;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class DirectoryDialogOpenFileXLS
{

    /**
     * Top of navigation: moving up, by the first entry or by the back key, stops once `dir` equals
     * this string.
     */
    private String sdcardDirectory = "";
    private Context context;
    private String dir = "";
    private String file = "";
    private List<String> subdirs = null;
    private DirectoryDialogOpenFileXLS.ChosenDirectoryListener chosenDirListener = null;
    private ArrayAdapter<String> listAdapter = null;


// ########################################
// ########## AlertDialog Builder #########
// ########################################

    //Constructeur de la classe DirectoryDialog
    DirectoryDialogOpenFileXLS(Context context, DirectoryDialogOpenFileXLS.ChosenDirectoryListener directoryListener)
    {
        this.context = context;
        // Canonicalized next so that plain string equality with the canonical `dir` can detect the
        // top. If that fails, the absolute path is kept.
        sdcardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        chosenDirListener = directoryListener;
        try
        {
            sdcardDirectory = new File(sdcardDirectory).getCanonicalPath();
        }
        catch (IOException ioe)
        {
        }
    }


// ########################################
// ######## Directory FileChooser #########
// ########################################

    //Méthode pour choisir un directory path dans la classe anonyme
    void chooseDirectory(String path)
    {
        //Vérifie si le dir existe
        File dirFile = new File(path);
        // A missing path, or one that is not a folder, falls back to the storage root.
        if (!dirFile.exists() || !dirFile.isDirectory())
        {
            path = sdcardDirectory;
        }

        //Récupère le path et si non valide le directory de base
        try
        {
            // If canonicalizing fails, the method returns without showing any dialog.
            path = new File(path).getCanonicalPath();
        }
        catch (IOException ioe)
        {
            return;
        }

        // Every later navigation step edits this field rather than a local path.
        this.dir = path;


    //#### INTERFACE DialogInterface #####

    class DirectoryOnClickListener implements DialogInterface.OnClickListener
    {
        /**
         * Index 0 is always the "[ . . . ]" entry that `getDirectories` inserts after sorting.
         */
        public void onClick(DialogInterface dialog, int item)
        {
            //Capture du nom de l'item choisi

            String item_nom = (((AlertDialog) dialog).getListView().getAdapter().getItem(item)) .toString();

            //Si l'item choisi est l'élément 0 ("[...]") alors action := monter dans l'arbo d'un chemin
            if (item==0)
            {
                // At the top the entry does nothing and the dialog stays open.
                if (!dir.equals(sdcardDirectory))
                {
                    dir = new File(dir).getParent();
                    updateDirectory();
                }
            }
            else
                //Si l'item choisi est un dossier ("[ nom ]") alors action := entrer dans le dossier
                if (item_nom.substring(0, 1).contains("[") && item_nom.endsWith(" ]"))
                {
                    // Example: with `dir` "/sdcard" and entry "[ Music ]", `substring(2)` appends
                    // "Music ]". That gives "/sdcard/Music ]", and cutting the last two characters
                    // leaves "/sdcard/Music".
                    dir += "/";
                    dir += item_nom.substring(2);
                    dir = dir.substring(0,dir.length()-2);
                    updateDirectory();
                }
                //Sinon l'item choisi est un fichier XML
                // alors action := sélectionner le fichier en retournant son chemin path
                else
                {
                    // The folder is recorded here, before `dir` is overwritten with the file path.
                    MainActivity.OpenFileDirWeb =dir;
                    file = dir = dir + "/" + item_nom;

                    //Feedback selon listener puis fermeture de la boite de dialogue via dismiss()
                    chosenDirListener.onChosenDir(file);
                    // The listener runs before the dialog closes.
                    dialog.dismiss();
                }
        }
    }

        // `subdirs` and the adapter share one list object, which is what lets `updateDirectory`
        // change the shown rows.
        AlertDialog.Builder dialogBuilder = createDirectoryChooserDialog(subdirs=getDirectories( path),new DirectoryOnClickListener());


        // The empty handler only gives the button a label. The dialog still closes on click, as
        // AlertDialog does by default.
        dialogBuilder.setNegativeButton("Annuler", new DialogInterface.OnClickListener()
        {
                @Override
                public void onClick(final DialogInterface dialog, final int which) { }
        });


        // The builder made the dialog non-cancelable, so the back key goes only to the listener
        // below.
        final AlertDialog dirsDialog = dialogBuilder.create();

        // Touche retour : remonter d'un dossier tant qu'on n'est pas à la racine
        dirsDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // Only ACTION_DOWN is handled, so one press moves up a single level instead of
                    // two.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()
                            == KeyEvent.ACTION_DOWN)
                    {
                        if (dir.equals(sdcardDirectory))
                        {
                            // Returning false at the top lets the dialog handle the key, and being
                            // non-cancelable it stays open.
                            return false;
                        }
                        else
                        {
                            dir = (new File(dir) ).getParent();
                            updateDirectory();
                        }
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
        });

        // Show directory chooser dialog
        dirsDialog.show();





// ########################################
// ########### Boite de dialogue ##########
// ########################################

        Button buttonCancel = dirsDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Read after `show()`, since the dialog's buttons are set up when it is shown.
        buttonCancel.setTextColor(Color.parseColor("#0000FF"));
        buttonCancel.setTextSize(18);





    }

    private AlertDialog.Builder createDirectoryChooserDialog(List<String> listItems,
            DialogInterface.OnClickListener onClickListener)
    {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(context);

        // Create custom view for AlertDialog title
        LinearLayout titleLayout = new LinearLayout(context);

        titleLayout.setOrientation(LinearLayout.VERTICAL);

        dialogBuilder.setTitle("Open File");

        listAdapter = createListAdapter(listItems);
        // A checked index of -1 means no row starts selected.
        dialogBuilder.setSingleChoiceItems(listAdapter,  -1, onClickListener);
        dialogBuilder.setCancelable(false);

        return dialogBuilder;
    }



    //################ FILTRE D'AFFICHAGE DES FICHIERS ########################

    private List<String> getDirectories(String dir)
    {
        List<String> dirs = new ArrayList<String>();
        try
        {
            File dirFile = new File(dir);

            // `listFiles()` gives null for an unreadable folder, and the loop then throws into the
            // catch below. The list is then left holding only the up entry.
            File[] listFiles = dirFile.listFiles();
            for (File file : listFiles)
            {
                //On affiche les dossiers
                // et les fichiers avec extension "xml"
                if (file.isDirectory())
                    dirs.add("[ " + file.getName() + " ]");


                // Files are kept when the extension taken from their file URI contains "xml", e.g.
                // "notes.xml" gives "xml".
                if (file.isFile())
                    if (MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())
                            .contains("xml"))
                    {dirs.add(file.getName());}



            }
        }
        catch (Exception e)
        {
        }

        //Tri alphabétique inverse
        Collections.sort(dirs, new Comparator<String>()
        {
            @Override
            public int compare(String r, String l)
            {
                // Swapping the arguments sorts in descending string order. Folders and files are
                // not grouped: "[" falls between uppercase and lowercase letters.
                return l.compareTo(r);
            }
        });

        // Inserted after the sort so it stays at index 0.
        dirs.add(0,"[ . . . ]");

        return dirs;
    }

    /**
     * Must run only after `chooseDirectory` has created `subdirs` and `listAdapter`.
     */
    private void updateDirectory()
    {
        // Cleared and refilled in place so the adapter keeps the same list reference.
        subdirs.clear();
        subdirs.addAll( getDirectories(dir) );
        listAdapter.notifyDataSetChanged();
    }

    private ArrayAdapter<String> createListAdapter(List<String> items)
    {
        return new ArrayAdapter<String>(context,
                android.R.layout.select_dialog_item, android.R.id.text1, items)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);

                if (v instanceof TextView )
                {
                    // Hauteur adaptée au texte, sans troncature.
                    TextView tv = (TextView) v;
                    // Rows grow to fit long names instead of being cut to one line.
                    tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tv.setEllipsize(null);
                }
                return v;
            }
        };
    }

// ########################################
// ########## Interface Listener de DirectoryDialog ########
// ########################################

    public static interface ChosenDirectoryListener
    {
        /**
         * Receives the full path of the chosen file, not a folder.
         */
        public void onChosenDir(String chosenFile);
    }

}
