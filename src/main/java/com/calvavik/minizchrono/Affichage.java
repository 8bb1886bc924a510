/*
 * Renders the app's race screens into an off-screen bitmap and posts it to the main SurfaceView.
 * The screens are a race table, a one-car detail table with a summary legend, and per-car lap-time
 * graphs, each in a simple and an expert layout, plus a start-light image overlay and a raw frame
 * dump. afficherEcran is the entry point: under the MainActivity.objetSynchro lock it derives the
 * valid lap-time window, tracks the best-lap notification, dispatches on the display mode,
 * overlays the light, then copies the buffer to the surface. The table screens copy the visible
 * slice of MainActivity.tableCourse or tableSolo into tableAffichage, store the line count in
 * MainActivity.nbreLignesAffichees and return the scroll offset clamped to the data. Lap times
 * under the minimum, or over a non-zero maximum, are shown in brackets and left out of the
 * statistics. afficherTramesHexa draws separately, straight onto the surface.
 */
package com.calvavik.minizchrono;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Only static state and static methods live here. Every method reads or writes MainActivity's
 * static fields directly (surface holder, tables, parameters, context, bitmaps), so those must be
 * set up before the first drawing call.
 */
public class Affichage {
    /**
     * Last value of rapide seen for the tracked car; 0 means nothing has been stored yet, and the
     * next value is then taken without a notification.
     */
    private static int tempsPlusRapide;            // Mémorisation du meilleur temps du pilote ciblé pour la notification de best lap
    /**
     * Car id that tempsPlusRapide belongs to. When it differs from
     * MainActivity.ParamIdVoitureBestLap, the stored time is replaced without a notification.
     */
    private static int idVoitureBestLap;      // Id de la voiture dont le meilleur temps est mémorisé

    /**
     * Rebuilt by each table screen with the rows it shows, taken from tableCourse or tableSolo,
     * and then read cell by cell while drawing; the graph screens leave it as it was.
     */
    static List<MainActivity.TableCourse> tableAffichage = new ArrayList<>();		// Table d'affichage à jour


    /***********************************************************************************************
     * Dessine l'écran courant dans l'image tampon puis la recopie sur la surface
     * selon modeAffichage on appelle une des sous procédures
     */
    static int afficherEcran(int offsetEcranActif, int modeAffichage, int feuTricolore) {

        // The lock is held for the whole frame, including the copy to the surface, so code that
        // locks the same object cannot change the tables while they are being read and drawn.
        synchronized (MainActivity.objetSynchro) {
            // Times come in seconds and are turned into milliseconds: ParamTempsSecu 3 gives
            // minTime 3000. A maxTime of 0 means no upper limit everywhere below.
            int minTime = MainActivity.ParamTempsSecu * 1000;				// Temps minimum pour éliminer ceux trop rapides considérés hors course
            int maxTime = MainActivity.ParamLimiteTemps * 1000;            // Temps maxi pour éliminer ceux trop longs considérés hors course
            // A positive value from fichierTempsSecu or fichierLimiteTemps overrides the
            // parameter. With fichierLimiteTemps 20, maxTime becomes 20000 whatever
            // ParamLimiteTemps holds.
            if (MainActivity.fichierTempsSecu > 0) minTime = MainActivity.fichierTempsSecu * 1000;
            if (MainActivity.fichierLimiteTemps > 0) maxTime = MainActivity.fichierLimiteTemps * 1000;
            // Callers pass 0 to redraw in the current mode; any other value also becomes the new
            // current mode for later calls.
            if (modeAffichage == 0) modeAffichage = MainActivity.modeAffichage;        // on garde le mode d'affichage courant
            else MainActivity.modeAffichage = modeAffichage;                            // on change le mode d'affichage

            // on envoie une notification si nouveau best lap pour le pilote sélectionné
            if (MainActivity.ParamSonBestLapSolo) {
                // The tracked car is found by id in tableCourse. With ParamSonBestLapSolo off,
                // nothing is tracked and both static fields keep their values.
                for (int i = 0; i < MainActivity.tableCourse.size(); i++) {
                    if (MainActivity.tableCourse.get(i).id == MainActivity.ParamIdVoitureBestLap) {
                        // The value is stored silently when nothing is stored yet, when the
                        // tracked car changed, or when the car's tour is 0. Switching tracking
                        // from car 3 to car 5 therefore stores car 5's time without a sound, and
                        // only a later change notifies.
                        if (tempsPlusRapide == 0 || idVoitureBestLap != MainActivity.ParamIdVoitureBestLap || MainActivity.tableCourse.get(i).tour == 0) {        // mémorisation du 1er temps reçu
                            tempsPlusRapide = MainActivity.tableCourse.get(i).rapide;
                            idVoitureBestLap = MainActivity.ParamIdVoitureBestLap;
                        } else {
                            // The test is inequality, so any change of rapide, lower or higher, is
                            // stored and triggers one notification per frame in which it is seen.
                            if (MainActivity.tableCourse.get(i).rapide != tempsPlusRapide) {        // nouveau meilleur temps : notification
                                tempsPlusRapide = MainActivity.tableCourse.get(i).rapide;
                                // The notification runs on its own thread, so this call, which
                                // holds the lock, returns without waiting for it.
                                new Thread(new MainActivity.TaskNotificationBestLapSolo()).start();
                            }
                        }
                    }
                }
            }
            // on crée l'image bitmap tampon sur laquelle on dessine
            if (MainActivity.bmpTampon == null)
                MainActivity.bmpTampon = Bitmap.createBitmap(MainActivity.mainSurfaceViewHolder.getSurfaceFrame().width(), MainActivity.mainSurfaceViewHolder.getSurfaceFrame().height(), Bitmap.Config.ARGB_8888);

            // The buffer is created on the first call at the surface frame's size and reused after
            // that. Each screen starts by filling the whole canvas in grey, which covers the
            // previous frame.
            Canvas cTampon = new Canvas(MainActivity.bmpTampon);
            cTampon.setBitmap(MainActivity.bmpTampon);

            // ParamModeExpert chooses between the two layouts of screens 1 and 2; screen 3 runs
            // the same graph code in both modes. A mode other than 1, 2 or 3 draws no screen, and
            // the buffer keeps its previous content under the light.
            if (!MainActivity.ParamModeExpert) {				// Mode affichage SIMPLE
                switch (modeAffichage) {
                    case 1:// PISTE
                        // Table screens return the offset after clamping it to their data, and
                        // that clamped value is what this method returns.
                        offsetEcranActif = afficherEcran1_Simple(cTampon, minTime, maxTime, offsetEcranActif);
                        break;

                    case 2:// PILOTE
                        offsetEcranActif = afficherEcran2_Simple(cTampon, minTime, maxTime, offsetEcranActif);
                        break;

                    case 3: // GRAPHES
                        // Graphs need at least one car in tableCourse; with none, an empty grid
                        // scaled on maxTime is drawn instead.
                        if (MainActivity.tableCourse.size() > 0)
                            afficherEcran3_Simple(cTampon, minTime, maxTime);
                        else afficherEcran3vide(cTampon, maxTime);
                        break;
                }
            }
            else// EXPERT
                switch (modeAffichage) {
                    case 1:// PISTE
                        offsetEcranActif = afficherEcran1_Expert(cTampon, minTime, maxTime, offsetEcranActif);
                        break;
                    case 2:// PILOTE
                        offsetEcranActif = afficherEcran2_Expert(cTampon, minTime, maxTime, offsetEcranActif);
                        break;
                    // The expert mode reuses the simple graph screen, with the same empty-grid
                    // fallback.
                    case 3: // GRAPHES
                        if (MainActivity.tableCourse.size() > 0)
                            afficherEcran3_Simple(cTampon, minTime, maxTime);
                        else afficherEcran3vide(cTampon, maxTime);
                        break;
                }
            // feuTricolore is matched against character codes ('0' to '6', which are 48 to 54) and
            // against the plain ints 1 to 3. '0' and '6' show the base image, '1' to '5' show
            // images 1 to 5, int 1 shows image 1, 2 shows image 6 and 3 shows image 7.
            switch (feuTricolore) {
                case '0':
                case '6':
                    feuTricolore(0, cTampon);
                    break;
                case 1:
                    feuTricolore(1, cTampon);
                    break;
                case 2:
                    feuTricolore(6, cTampon);
                    break;
                case 3:
                    feuTricolore(7, cTampon);
                    break;
                case '5':
                    feuTricolore(5, cTampon);
                    break;
                case '4':
                    feuTricolore(4, cTampon);
                    break;
                case '3':
                    feuTricolore(3, cTampon);
                    break;
                case '2':
                    feuTricolore(2, cTampon);
                    break;
                case '1':
                    feuTricolore(1, cTampon);
                    break;
                // Any other value, including int 0, adds no light image to the frame.
                default:
                    break;
            }

            // The buffer is copied to the surface last, after the light, so one frame shows the
            // screen and the light together.
            // lockCanvas gives null once the surface is destroyed (app in the background); then
            // nothing is drawn or unlocked.
            Canvas canvas = MainActivity.mainSurfaceViewHolder.lockCanvas();
            if (canvas != null && MainActivity.mainSurfaceViewHolder.getSurface().isValid())
                canvas.drawBitmap(MainActivity.bmpTampon, 0, 0, null);
            if (canvas != null) MainActivity.mainSurfaceViewHolder.unlockCanvasAndPost(canvas);
        }
        // The offset comes back clamped after screens 1 and 2, and unchanged after the graphs or
        // an unknown mode, so the caller can keep it for the next scroll step.
        return offsetEcranActif;
    }

    /*==============================================================================
            Images bitmap des différents affichages
        MODE AFFICHAGE SIMPLE
======================================================================================================*/
    /***********************************************************************************************
     * Ecran 1 - Tableau de la course - MODE SIMPLE
     * Affichage de la matrice d'affichage sous forme tableau
     */

    private static int afficherEcran1_Simple(Canvas c, int minTime, int maxTime, int offsetEcranActif) {
        // Race table in simple mode: a header row, then one row per car in tableCourse order,
        // starting at the scroll offset, with six columns of lap data.
        float height = c.getHeight();
        float width = c.getWidth();
        c.drawColor(Color.GRAY);
        Paint p = new Paint();

        // on va rechercher la taille max pour écrire dans la plus grande cellule
        float maxCar = 16;
        float testSizeCar = 16;
        // measureText uses the size set on the previous pass (the Paint default on the first), so
        // the loop raises the size one step at a time until the sample text reaches the target
        // width. testSizeCar ends one above the last size applied. For a canvas 1200 wide the
        // target is 2*1200/3/6 - 5, about 128.3 pixels.
        while (p.measureText("Plus Rapide") < 2 * width / 3 / 6 - 5) {
            p.setTextSize(testSizeCar);
            testSizeCar = testSizeCar + 1;
        }

        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setStrokeWidth(2);

        // The size used for the line count is capped at maxCar, 16. A 720-pixel-high canvas gives
        // 720/(16*3) = 15 lines, which is cut to 9; the first line is the header.
        int nbrLinesPerScreen = (int) (height / ((testSizeCar > maxCar ? maxCar : testSizeCar) * 3));      // nombre de lignes en fonction de la taille de la font
        if (nbrLinesPerScreen > 9) nbrLinesPerScreen = 9;
        MainActivity.nbreLignesAffichees = nbrLinesPerScreen;            // Mémorisation du nombre de lignes pour le scroll

        // The + 1 accounts for the header slot. With 20 cars and 9 lines the offset is clamped to
        // 12, so rows 12 to 19 fill the 8 visible data slots and the last car lands in the last
        // slot. Only an offset past that is clamped, so 9 cars on 9 lines still start at row 0.
        if (offsetEcranActif + nbrLinesPerScreen - 1 > MainActivity.tableCourse.size())
            offsetEcranActif = MainActivity.tableCourse.size() - nbrLinesPerScreen + 1;                // Gestion de la barre de scroll
        if (offsetEcranActif < 0) offsetEcranActif = 0;

        // Rows are added in table order until the window or the table ends, so on a short table
        // tableAffichage holds fewer entries than nbrLinesPerScreen.
        tableAffichage.clear();
        for (int i = 0; i < nbrLinesPerScreen; i++) {
            int ri = i + offsetEcranActif;
            if (ri < MainActivity.tableCourse.size()) tableAffichage.add(MainActivity.tableCourse.get(ri));
            else break;
        }

        int j;                    // compteur colonnes
        int i;                    // compteur lignes
        String titre = "";
        float x = 0, y;

        // Column widths add up to the canvas width: 1.5/6 for Pilotes, 0.5/6 for Tours and 1/6 for
        // each of the other four, each less 2 pixels, with 2 pixels added before the next column.
        // On 1200 pixels that gives 298, 98 and four of 198, and x ends at 1200.
        for (j = 0; j < 6; j++) {
            float h = height / nbrLinesPerScreen - 4;      // hauteur des lignes -4 pour les espaces entre les lignes et les colonnes
            float l = width / 6 - 2;                    // Largeur des colonnes -2 pour espaces entre les lignes et les colonnes
            switch (j) {
                case 0:                // pilote
                    titre = "Pilotes";
                    l = (3 * width / 2) / 6 - 2;            // la colonne Pilote prend 1.5 colonne
                    break;
                case 1:                // Tours
                    titre = "Tours";
                    l = (width / 2) / 6 - 2;            // la colonne Tours prend une demi colonne
                    break;
                case 2:                // Temps Tour
                    titre = "Temps";
                    break;
                case 3:
                    titre = "Passage";
                    break;
                case 4:
                    titre = "+ Rapide";
                    break;
                case 5:
                    titre = "+ Lent";
                    break;
                default:
                    break;
            }
            // Header cells run from y 4 to 2 + h in dark grey. The title baseline at (h + 0.95 *
            // text size)/2 puts the middle of the text near the middle of the cell.
            p.setARGB(255, 80, 80, 80);                            // Tracé du cadre de la cellule
            c.drawRect(x + 2, 4, x + l, 2 + h, p);
            p.setARGB(255, 255, 255, 255);
            c.drawText(titre, x + (l - p.measureText(titre)) / 2, 2 + (h + p.getTextSize() * 0.95f) / 2 - 3, p);
            x = x + l + 2;
        }
        // p keeps the text size left by the sizing loop, so header and data share one font size.
        for (i = 0; i < nbrLinesPerScreen; i++) {                    // Affichage Table Course
            if (i >= tableAffichage.size()) break;
            x = 0;
            for (j = 0; j < 6; j++) {                    // Affichage des caractéristiques en colonnes
                // Data row i sits in slot i + 1, below the header. With 720 pixels and 9 lines,
                // row 0 starts at y 80 and row 7 at y 640.
                y = (i + 1) * height / nbrLinesPerScreen;

                float hLigne = height / nbrLinesPerScreen;
                float h = hLigne - 4;      // hauteur des lignes -4 pour les espaces entre les lignes et les colonnes
                float l = width / 6 - 2;                    // Largeur des colonnes -2 pour espaces entre les lignes et les colonnes
                String carte = "-";
                switch (j) {
                    case 0:                    // pilote
                        carte = " " + tableAffichage.get(i).pilote;
                        l = ((3 * width / 2) / 6) - 2;
                        break;

                    case 1:                // Tours
                        // The lap count shows only once the last lap time reaches minTime; before
                        // that the cell keeps "-".
                        if (tableAffichage.get(i).temps >= minTime) carte = String.valueOf(tableAffichage.get(i).tour);
                        l = ((width / 2) / 6) - 2;
                        break;
                    case 2:                // Temps Tour
                        // A zero time leaves "-". A time of at least minTime, and no more than
                        // maxTime when maxTime is not 0, is shown in full; any other time is shown
                        // in brackets. With minTime 3000 and maxTime 20000, 2500 and 25000 are
                        // bracketed and 12000 is not.
                        if (tableAffichage.get(i).temps != 0) {
                            if (maxTime == 0) {            // pas de temps limite, on compare juste au minTime
                                if (tableAffichage.get(i).temps >= minTime) carte = Procedures.timingMMssSSS(tableAffichage.get(i).temps);
                                else
                                    carte = "(" + Procedures.timingSSsss(tableAffichage.get(i).temps) + ")";
                            } else {                    // il y a un temps limite : au delà de maxTime le tour est annulé
                                if (tableAffichage.get(i).temps <= maxTime) {
                                    if (tableAffichage.get(i).temps >= minTime) carte = Procedures.timingMMssSSS(tableAffichage.get(i).temps);
                                    else
                                        carte = "(" + Procedures.timingSSsss(tableAffichage.get(i).temps) + ")";
                                } else
                                    carte = "(" + Procedures.timingSSsss(tableAffichage.get(i).temps) + ")";
                            }

                        }

                        break;
                    case 3:
                        // The passage time is formatted only when the timestamp is positive;
                        // otherwise the cell keeps "-".
                        if (tableAffichage.get(i).timestamp > 0) carte = Procedures.timingMMssSSS(tableAffichage.get(i).timestamp);
                        break;
                    case 4:
                        // A negative rapide is shown as its absolute value after "- ", and a
                        // negative lent (next case) after "+ "; a 0 leaves "-".
                        if (tableAffichage.get(i).rapide != 0)
                            if (tableAffichage.get(i).rapide > 0) carte = Procedures.timingMMssSSS(tableAffichage.get(i).rapide);
                            else carte = "- " + Procedures.timingMMssSSS(-tableAffichage.get(i).rapide);
                        break;
                    case 5:
                        if (tableAffichage.get(i).lent != 0)
                            if (tableAffichage.get(i).lent > 0) carte = Procedures.timingMMssSSS(tableAffichage.get(i).lent);
                            else carte = "+ " + Procedures.timingMMssSSS(-tableAffichage.get(i).lent);
                        break;
                    default:
                        carte = "";
                        break;
                }

                // The row background alternates between two tints by row parity, and the row of
                // MainActivity.idVoitureSelectionnee turns light yellow; the column switch below
                // can still recolour single cells.
                if ((i % 2) > 0) p.setARGB(255, 255, 255, 255);
                else p.setARGB(255, 220, 255, 255);
                if (tableAffichage.get(i).id == MainActivity.idVoitureSelectionnee) p.setARGB(255, 255, 255, 144);            // couleur pour le pilote sélectionné
                // The speaker bitmap is drawn while handling column 1, after column 0's cell has
                // been filled, so it stays visible at the right end of the pilot column. Its x is
                // 1.5/6 of the width less the bitmap width and 8 pixels, and it is centred in the
                // row height.
                if (MainActivity.ParamSonBestLapSolo && j == 1 && tableAffichage.get(i).id == MainActivity.ParamIdVoitureBestLap)
                {
                    float sx = (3 * width / 2) / 6 - MainActivity.bitmapSon.getWidth() - 8;            // On l'écrit à droite de la colonne pilote
                    float sy = y + (hLigne - MainActivity.bitmapSon.getHeight()) / 2;
                    c.drawBitmap(MainActivity.bitmapSon, sx, sy, p);
                }

                // Bits of stat recolour single cells. When two bits hit the same column, the later
                // test wins: a lap-time cell with both 0x04 and 0x20 set ends up red.
                switch (j) {
                    case 0:                // pilote
                        if ((tableAffichage.get(i).stat & 0x40) == 0x40)
                            p.setARGB(255, 0, 255, 0);
                        break;
                    case 2:                // Temps Tour
                        if ((tableAffichage.get(i).stat & 0x04) == 0x04)
                            p.setARGB(255, 0, 255, 0);
                        if ((tableAffichage.get(i).stat & 0x20) == 0x20)
                            p.setARGB(255, 255, 0, 0);
                        break;

                    case 3:
                        if (tableAffichage.get(i).statutEndRace) {                        // si la voiture est arrivée on colore sa cellule
                            p.setARGB(255, 255, 255, 0);
                        }
                        break;
                    case 4:                // + Rapide
                        if ((tableAffichage.get(i).stat & 0x01) == 0x01)
                            p.setARGB(255, 0, 255, 0);
                        if ((tableAffichage.get(i).stat & 0x08) == 0x08) p.setARGB(255, 255, 255, 0);
                        break;

                    case 5:                // + Lent
                        if ((tableAffichage.get(i).stat & 0x02) == 0x02) p.setARGB(255, 255, 180, 0);
                        if ((tableAffichage.get(i).stat & 0x10) == 0x10) p.setARGB(255, 255, 180, 0);
                        break;
                }
                // The cell is inset 2 pixels from x and y and 4 pixels short of the row height,
                // which leaves the grey gaps that form the grid.
                c.drawRect(x + 2, y + 2, x + l, y + h, p);            // décalage par rapport au cadre pour qu'ils se positionnent mieux dans la case

                // A finished car gets a red frame 6 pixels thick around its pilot cell, drawn as
                // four rectangles for the top, bottom, left and right edges; x is 0 in this
                // column, so the frame starts at the canvas edge.
                if (j == 0)                    // colonne pilote : cadre rouge si la voiture est arrivée
                    if (tableAffichage.get(i).statutEndRace) {
                        p.setARGB(255, 255, 0, 0);        // couleur rouge arrivée
                        c.drawRect(0, y + 2, x + l, y + 8, p);
                        c.drawRect(0, y + h - 6, x + l, y + h, p);
                        c.drawRect(0, y + 2, 0 + 6, y + h - 6, p);
                        c.drawRect(x + l - 6, y + 2, x + l, y + h - 6, p);
                    }
                // Rows whose id is 0 or less keep their coloured cells but get no text.
                if (tableAffichage.get(i).id > 0) {                        // on n'écrit rien sur les lignes sans voiture
                    p.setARGB(255, 0, 0, 0);
                    if (j == 0)
                        c.drawText(carte, x + 4, y + (h + p.getTextSize() * 0.95f) / 2 - 1, p);    // centrage vertical et justifié à gauche
                    else
                        c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 1, p);    // centrage horizontal et vertical
                }
                // Moving x by the cell width plus the 2-pixel gap places the next column's left
                // edge.
                x = x + l + 2;            // tracage des colonnes
            }
        }
        // When the data ran out early, blank striped rows fill the rest up to slot
        // nbrLinesPerScreen - 2, the last slot whose top lies above the canvas bottom, using the
        // same parity tints as data rows. If every row was used, i equals nbrLinesPerScreen and
        // nothing is added.
        if (i < nbrLinesPerScreen)
            for (int l = i; l < nbrLinesPerScreen - 1; l++) {                    // Complète les lignes si besoin
                x = 0;
                for (int c0 = 0; c0 < 6; c0++) {
                    y = (l + 1) * height / nbrLinesPerScreen;
                    float h = height / nbrLinesPerScreen - 4;
                    float le = width / 6 - 2;
                    switch (c0) {
                        case 0:
                            le = (3 * width / 2) / 6 - 2;
                            break;
                        case 1:
                            le = (width / 2) / 6 - 2;
                            break;
                    }
                    if ((l % 2) > 0) p.setARGB(255, 255, 255, 255);
                    else p.setARGB(255, 220, 255, 255);
                    c.drawRect(x + 2, y + 2, x + le, y + h, p);
                    x = x + le + 2;
                }
            }
        return offsetEcranActif;
    }


    /***********************************************************************************************
     * Ecran 2 - Détail d'un pilote - MODE SIMPLE
     * Affichage des tours du pilote et de la légende
     */
    private static int afficherEcran2_Simple(Canvas c, int minTime, int maxTime, int offsetEcranActif) {
        // Shows the entries of MainActivity.tableSolo as a six-column table like screen 1, then
        // paints a summary legend over the pilot column. It does not highlight the selected car or
        // draw the speaker icon.
        float height = c.getHeight();
        float width = c.getWidth();
        c.drawColor(Color.GRAY);
        Paint p = new Paint();

        float maxCar = 16;
        float testSizeCar = 16;
        // The font is sized as on screen 1, but against " Plus Rapide " with spaces and a fifth
        // instead of a sixth: 1200 pixels give a target of 2*1200/3/5 - 5 = 155.
        while (p.measureText(" Plus Rapide ") < 2 * width / 3 / 5 - 5) {
            p.setTextSize(testSizeCar);
            testSizeCar = testSizeCar + 1;
        }

        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setStrokeWidth(2);

        // Here the size is capped at 32 (twice maxCar) and the count is raised to at least 9
        // rather than capped. 720 pixels at size 32 give 720/96 = 7, raised to 9; 1440 pixels give
        // 15, which stays.
        int nbrLinesPerScreen = (int) (height / ((testSizeCar > maxCar * 2 ? maxCar * 2 : testSizeCar) * 3));      // nombre de lignes en fonction de la taille de la font
        if (nbrLinesPerScreen < 9) nbrLinesPerScreen = 9;

        MainActivity.nbreLignesAffichees = nbrLinesPerScreen;            // mémorisation du nombre de lignes pour le scroll
        // This is the same scroll clamp as screen 1, counted on tableSolo: with 12 entries and 9
        // lines the offset is at most 12 - 9 + 1 = 4.
        if (offsetEcranActif + nbrLinesPerScreen - 1 > MainActivity.tableSolo.size())
            offsetEcranActif = MainActivity.tableSolo.size() - nbrLinesPerScreen + 1;                // Gestion de la barre de scroll
        if (offsetEcranActif < 0) offsetEcranActif = 0;

        tableAffichage.clear();
        for (int i = 0; i < nbrLinesPerScreen; i++) {
            int ri = i + offsetEcranActif;
            if (ri < MainActivity.tableSolo.size()) tableAffichage.add(MainActivity.tableSolo.get(ri));
            else break;
        }
        int j;                    // compteur colonnes
        int i;                    // compteur lignes
        String titre = "";
        float x = 0, y;
        for (j = 0; j < 6; j++) {
            float h = height / nbrLinesPerScreen - 4;      // hauteur des lignes -4 pour les espaces entre les lignes et les colonnes
            float l = width / 6 - 2;                    // Largeur des colonnes -2 pour espaces entre les lignes et les colonnes

            // The pilot header shows the name from the first visible row at 0.8 of the size. The
            // Tours case restores the full size, so the later headers use it.
            switch (j) {                // titres des colonnes
                case 0:
                    if (tableAffichage.size() > 0) {
                        titre = tableAffichage.get(0).pilote;                // nom du pilote sélectionné
                        p.setTextSize(testSizeCar * 0.8f);
                    } else titre = "Pilote";
                    l = ((3 * width / 2) / 6) - 2;                    // la colonne Pilote prend 1.5 colonne
                    break;
                case 1:
                    titre = "Tours";
                    l = ((width / 2) / 6 - 2);
                    p.setTextSize(testSizeCar);
                    break;
                case 2:
                    titre = "Temps";
                    break;
                case 3:
                    titre = "Passage";
                    break;
                case 4:
                    titre = "+ Rapide";
                    break;
                case 5:
                    titre = "+ Lent";
                    break;
                default:
                    break;
            }
            p.setARGB(255, 80, 80, 80);                            // Tracé du cadre de la cellule
            c.drawRect(x + 2, 4, x + l, 2 + h, p);
            if (j == 0) p.setARGB(255, 0, 255, 0); // couleur verte pour le nom du pilote
            else p.setARGB(255, 255, 255, 255); // titres en blanc
            c.drawText(titre, x + (l - p.measureText(titre)) / 2, 2 + (h + p.getTextSize() * 0.95f) / 2 - 3, p);
            x = x + l + 2;        // tracage des colonnes
        }
        for (i = 0; i < nbrLinesPerScreen; i++) {                    // On fait la liste
            if (i >= tableAffichage.size()) break;
            x = 0;
            for (j = 0; j < 6; j++) {                // Affichage des caractéristiques en colonnes
                y = (i + 1) * height / nbrLinesPerScreen;
                float h = height / nbrLinesPerScreen - 4;
                float l = width / 6 - 2;
                titre = "-";
                switch (j) {
                    case 0:
                        l = ((3 * width / 2) / 6) - 2;            // la colonne Pilote prend 1.5 colonne
                        // The pilot column stays empty in data rows because the legend is painted
                        // over it afterwards.
                        titre = "";
                        break;
                    case 1: // tours
                        if (tableAffichage.get(i).temps >= minTime) titre = String.valueOf(tableAffichage.get(i).tour);
                        l = ((width / 2) / 6) - 2;
                        break;
                    case 2: // temps tour
                        if (tableAffichage.get(i).temps != 0) {
                            if (maxTime == 0) {            // pas de temps limite, on compare juste au minTime
                                if (tableAffichage.get(i).temps >= minTime) titre = Procedures.timingMMssSSS(tableAffichage.get(i).temps);
                                else
                                    titre = "(" + Procedures.timingSSsss(tableAffichage.get(i).temps) + ")";
                            } else {                    // il y a un temps limite : au delà de maxTime le tour est annulé
                                if (tableAffichage.get(i).temps <= maxTime) {
                                    if (tableAffichage.get(i).temps >= minTime) titre = Procedures.timingMMssSSS(tableAffichage.get(i).temps);
                                    else
                                        titre = "(" + Procedures.timingSSsss(tableAffichage.get(i).temps) + ")";
                                } else
                                    titre = "(" + Procedures.timingSSsss(tableAffichage.get(i).temps) + ")";
                            }
                        }
                        break;
                    case 3: // passage
                        // Unlike screen 1, the passage cell is formatted even when the timestamp
                        // is 0.
                        titre = Procedures.timingMMssSSS(tableAffichage.get(i).timestamp);
                        break;
                    case 4: // + rapide
                        if (tableAffichage.get(i).rapide != 0)
                            if (tableAffichage.get(i).rapide > 0) titre = Procedures.timingMMssSSS(tableAffichage.get(i).rapide);
                            else titre = "- " + Procedures.timingMMssSSS(-tableAffichage.get(i).rapide);
                        break;
                    case 5: // + lent
                        if (tableAffichage.get(i).lent != 0)
                            if (tableAffichage.get(i).lent > 0) titre = Procedures.timingMMssSSS(tableAffichage.get(i).lent);
                            else titre = "+ " + Procedures.timingMMssSSS(-tableAffichage.get(i).lent);
                        break;
                    default:
                        titre = "";
                        break;
                }
                // Rows alternate white and light green here, against screen 1's light cyan, and
                // pilot cells are plain white because the legend covers them.
                if ((i % 2) > 0) p.setARGB(255, 255, 255, 255);
                else p.setARGB(255, 220, 255, 220);        // choix fond principal du tableau

                switch (j) {
                    case 0:                // colonne pilote toujours en blanc
                        p.setARGB(255, 255, 255, 255);
                        break;
                    case 2:
                        if ((tableAffichage.get(i).stat & 0x04) == 0x04)
                            p.setARGB(255, 0, 255, 0);
                        if ((tableAffichage.get(i).stat & 0x20) == 0x20)
                            p.setARGB(255, 255, 128, 128);
                        break;
                    case 4:
                        if ((tableAffichage.get(i).stat & 0x01) == 0x01) p.setARGB(255, 0, 255, 0);
                        if ((tableAffichage.get(i).stat & 0x08) == 0x08) p.setARGB(255, 255, 255, 0);
                        break;
                    case 5:
                        if ((tableAffichage.get(i).stat & 0x02) == 0x02) p.setARGB(255, 255, 180, 0);
                        if ((tableAffichage.get(i).stat & 0x10) == 0x10) p.setARGB(255, 255, 180, 0);
                        break;
                }

                // Affichage Cellule

                c.drawRect(x + 2, y + 2, x + l, y + h, p);

                // Only rows with an id above 0 get text, and every column is centred horizontally.
                if (tableAffichage.get(i).id > 0) {
                    p.setARGB(255, 0, 0, 0);
                    c.drawText(titre, x + (l - p.measureText(titre)) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 3, p);
                }

                x = x + l + 2;        // tracage des colonnes
            }
        }
        // Same padding rule as screen 1, with this screen's green tint.
        if (i < nbrLinesPerScreen)
            for (int ie = i; ie < nbrLinesPerScreen - 1; ie++) {        // Complète les lignes si besoin
                x = 0;
                for (int c0 = 0; c0 < 6; c0++) {
                    y = (ie + 1) * height / nbrLinesPerScreen;
                    float h = height / nbrLinesPerScreen - 4;
                    float le = width / 6 - 2;
                    switch (c0) {
                        case 0:
                            le = (3 * width / 2) / 6 - 2;
                            break;
                        case 1:
                            le = (width / 2) / 6 - 2;
                            break;
                    }
                    if ((ie % 2) > 0) p.setARGB(255, 255, 255, 255);
                    else p.setARGB(255, 220, 255, 220);
                    c.drawRect(x + 2, y + 2, x + le, y + h, p);
                    x = x + le + 2;
                }
            }
        // Faire après la liste sinon la légende pourrait être masquée par la liste
        if (MainActivity.tableSolo.size() > 0) {        // affichage de la légende dans la colonne pilote
            // The legend's figures cover every entry in tableSolo, not only the visible rows. An
            // entry counts when its time is at least minTime and, if maxTime is not 0, at most
            // maxTime; duree sums the counted times and nbrTours counts them.
            int plusLent = 0;
            int plusRapide = 0;
            int nbrTours = 0;
            long duree = 0;
            for (i = 0; i < MainActivity.tableSolo.size(); i++) {
                int temp = MainActivity.tableSolo.get(i).temps;
                if (temp >= minTime &&
                        (maxTime == 0 || temp <= maxTime)) {
                    duree = duree + temp;
                    nbrTours++;
                }
                // 0 stands for "not found yet": the first counted time sets plusRapide, and after
                // that only a smaller counted time replaces it. With minTime 3000, maxTime 20000
                // and times 2000, 25000, 12000, 11000, plusRapide goes 0, 0, 12000, 11000.
                if (plusRapide == 0 && temp >= minTime) {
                    if (maxTime == 0)            // pas de temps limite
                        plusRapide = temp;
                    else if (temp <= maxTime)    //  temps limite
                        plusRapide = temp;
                } else if (temp >= minTime && temp < plusRapide) {
                    if (maxTime == 0)            // pas de temps limite
                        plusRapide = temp;
                    else if (temp <= maxTime)    //  temps limite
                        plusRapide = temp;
                }

                // The slowest uses the same scheme. With the same times plusLent goes 0, 0, 12000,
                // 12000; if nothing counts, both stay 0 and are printed as a zero time.
                if (plusLent == 0 && temp >= minTime) {
                    if (maxTime == 0)            // pas de temps limite
                        plusLent = temp;
                    else if (temp <= maxTime)    //  temps limite
                        plusLent = temp;
                } else if (temp >= minTime && temp > plusLent) {
                    if (maxTime == 0)            // pas de temps limite
                        plusLent = temp;
                    else if (temp <= maxTime)    //  temps limite
                        plusLent = temp;
                }
            }
            // The legend is a white panel over the pilot column, from below the header to 4 pixels
            // above the bottom, and its values use 0.8 of the sized font.
            float hLigne = height / nbrLinesPerScreen;
            float h = hLigne - 4;
            float l = width * 1.5f / 6;        // largeur de la colonne pilote
            p.setARGB(255, 255, 255, 255);
            c.drawRect(2, hLigne + 2, l - 2, height - 4, p);        // fond blanc de la légende
            float tailleValeur = testSizeCar * 0.8f;
            p.setTextSize(tailleValeur);
            long moyenne = 0;
            // Rows 0 to 5 get a label and a value. Row 6 stays blank, and row 7 holds only the
            // centred limit note, because labels are drawn for i < 6 or i == 7 and values only for
            // i < 6.
            for (i = 0; i < 8; i++) {
                y = (i + 1) * height / nbrLinesPerScreen;
                p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                switch (i) {
                    case 0:                // tours réalisés / prévus
                        titre = " R\u00e9al./Pr\u00e9v. :";
                        break;
                    case 1:                // duree
                        titre = " Dur\u00e9e Totale :";
                        break;
                    case 2:                // temps tour moyen
                        titre = " Temps moy. :";
                        break;
                    case 3:                // meilleur temps
                        titre = " Plus Rapide :";
                        break;
                    case 4:                // plus mauvais temps
                        titre = " Plus Lent :";
                        break;
                    case 5:                // Dispersion des temps
                        titre = " Disp. :";
                        break;
                    case 7:                // temps limite
                        // The limit note uses a smaller font and shows maxTime in whole seconds:
                        // 20000 gives 20 s, and with no limit it shows 0 s.
                        p.setTextSize(testSizeCar / 1.5f);
                        titre = " ( Limite de Temps :   " + maxTime / 1000 + " s )";
                        break;
                }
                p.setARGB(255, 0, 0, 0);            // écriture en noir
                if (i < 6) c.drawText(titre, 0, y + (h + p.getTextSize() * 0.95f) / 2 - 3, p);
                else if (i == 7)
                    c.drawText(titre, (l - p.measureText(titre)) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 3, p);
                p.setARGB(255, 0, 0, 255);            // écriture en bleu
                // After the label, each row restores the value size and switches to bold, which
                // undoes the smaller font of row 7.
                p.setTextSize(tailleValeur);
                p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                switch (i) {
                    case 0:                // tours réalisés / prévus
                        // Done over planned: the tour of the last entry, then ParamDureeManche *
                        // nbrTours / duree, truncated, plus 1. With ParamDureeManche 300000 and 10
                        // counted laps totalling 60000, that is 300000*10/60000 = 50, shown as 51;
                        // with nothing counted, --- is shown.
                        String tour = MainActivity.tableSolo.get(MainActivity.tableSolo.size() - 1).tour + "";
                        if (duree > 0)
                            titre = tour + " / " + ((int) (MainActivity.ParamDureeManche * nbrTours / duree) + 1);
                        else titre = tour + " / ---";
                        break;
                    case 1:                // duree
                        // The total duration is the last entry's timestamp minus the first's, so
                        // it also spans entries left out of the counted statistics.
                        titre = Procedures.timingMMssSSS(MainActivity.tableSolo.get(MainActivity.tableSolo.size() - 1).timestamp - MainActivity.tableSolo.get(0).timestamp);
                        break;
                    case 2:                // temps tour moyen
                        if (nbrTours > 0) {
                            // moyenne is set only on this row and read by the dispersion row, so
                            // row 2 must keep coming before row 5.
                            moyenne = duree / nbrTours;
                            titre = Procedures.timingMMssSSS(moyenne);
                        }
                        else titre = "00:00.000";
                        break;
                    case 3:                // meilleur temps
                        titre = Procedures.timingMMssSSS(plusRapide);
                        p.setARGB(255, 0, 128, 0);            // écriture en vert
                        break;
                    case 4:                // plus mauvais temps
                        p.setARGB(255, 255, 0, 0);            // écriture en rouge
                        titre = Procedures.timingMMssSSS(plusLent);
                        break;
                    case 5:                // Dispersion des temps
                        if (nbrTours > 0) {
                            long dispersion = 0;
                            for (int tcl = 0; tcl < MainActivity.tableSolo.size(); tcl++)            // Calcul de la dispersion des temps
                                if (MainActivity.tableSolo.get(tcl).temps >= minTime && (maxTime == 0 || MainActivity.tableSolo.get(tcl).temps <= maxTime))
                                    dispersion = (long) (dispersion + Math.pow(MainActivity.tableSolo.get(tcl).temps - moyenne, 2));
                            // The sum of squares is divided by the count as a long, the root is
                            // truncated, and only then doubled. Times 9000, 10000, 11000 give a
                            // mean of 10000, squares of 2000000 in all, 666666 per lap, a root of
                            // 816, shown as 1632.
                            dispersion = (long) Math.sqrt(dispersion / nbrTours) * 2; // facteur 2 pour avoir l'écart positif et négatif par rapport à la moyenne
                            titre = Procedures.timingMMssSSS(dispersion);
                        } else titre = "00:00.000";
                        break;
                }
                if (i < 6) {
                    // Each value starts at a fixed template width ("00:00.000" plus two spaces)
                    // left of the panel's right edge, so all values share one left edge and a
                    // value of that length ends just before the edge.
                    c.drawText(titre, l - p.measureText("00:00.000  "), y + (h + p.getTextSize() * 0.95f) / 2 - 3, p);
                }
            }
        }

        return offsetEcranActif;
    }


    /***********************************************************************************************
     * Ecran 3 - Graphiques des temps au tour des pilotes
     */
    private static void afficherEcran3_Simple(Canvas c, int minTime, int maxTime) {
        // Draws one lap-time graph per car in horizontal bands of equal height, starting at car
        // MainActivity.offsetGraphs in tableCourse and taking up to ParamNbreGraphs cars.
        int NbGraph = MainActivity.ParamNbreGraphs;
        // ParamNbreGraphs must be at least 1; getHeight() is an int, so 0 would throw
        // ArithmeticException. 720 pixels and 3 graphs give bands 240 high, while 7 graphs give
        // 720/7 = 102, leaving 6 grey pixels at the bottom.
        float haut = c.getHeight() / NbGraph;    // hauteur d'un graphe (division entière)
        float larg = c.getWidth();
        c.drawColor(Color.GRAY);
        Paint p = new Paint();

        // on va rechercher la taille max pour écrire dans la plus grande cellule
        float testSizeCar = 16;
        // The font is found as on the other screens, then capped at 24 and set in bold for the
        // band labels.
        while (p.measureText("Plus Rapide") < 2 * larg / 3 / 5 - 5) {
            p.setTextSize(testSizeCar);
            testSizeCar = testSizeCar + 1;
        }
        if (testSizeCar > 24) testSizeCar = 24;        // taille de caractère max.
        p.setTextSize(testSizeCar);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setStrokeWidth(2);

        int i;
        int maxTour = 0;                    // le nombre de tours de la voiture qui en fait le plus
        // maxTour is the highest tour over all cars, so every graph shares one horizontal scale
        // and a car with fewer laps stops short of the right edge.
        for (i = 0; i < MainActivity.tableCourse.size(); i++) {
            if (MainActivity.tableCourse.get(i).tour > maxTour) maxTour = MainActivity.tableCourse.get(i).tour;
        }

        int cptG = 0;                            // compteur de graphes
        for (int j1 = 0; j1 < NbGraph; j1++) {
            // cptG counts the cars examined as well as the bands, so car offsetGraphs + cptG
            // always goes in band cptG. The loop ends early when the table runs out, and the
            // remaining bands stay grey.
            if (MainActivity.offsetGraphs + cptG >= MainActivity.tableCourse.size()) break;    // fin si on dépasse la table
            int identVoiture = MainActivity.tableCourse.get(MainActivity.offsetGraphs + cptG).id;

            // Everything below in this pass reads tableSolo as it stands right after this call for
            // identVoiture.
            Procedures.analyserTramesPilote(identVoiture);    // charge tableSolo avec les tours de la voiture

            // With fewer than two entries there is nothing to plot after entry 0: the car's band
            // stays grey and the next car is examined.
            if (MainActivity.tableSolo.size() < 2) {        // Pas suffisamment de tours
                cptG++;
                continue;
            }

            // yHaut is the band top, the white background starts 5 pixels lower at y, and yBas is
            // the band bottom. cptG is incremented between them, so yBas equals the next band's
            // top.
            p.setARGB(255, 255, 255, 255);
            float yHaut = cptG * haut;
            float y = yHaut + 5;
            cptG++;
            float yBas = haut * cptG;
            c.drawRect(0, y, larg, yBas, p);        // fond blanc

            // posBestTimer keeps the tour of the fastest counted entry, and the point for that lap
            // is circled below.
            int posBestTimer = 0;    // numéro du tour le plus rapide
            int maxTemps = 0;
            int minTemps = 0;
            long dispersion = 0;
            // Recherche du plus rapide et du plus lent
            for (int i1 = 0; i1 < MainActivity.tableSolo.size(); i1++) {
                // Fastest and slowest use the same 0-means-unset rule as the legend of screen 2:
                // only times at or above minTime, and at or below a non-zero maxTime, are taken,
                // so a time over the limit never becomes maxTemps.
                if (minTemps == 0 && MainActivity.tableSolo.get(i1).temps >= minTime) {
                    if (maxTime == 0) {
                        minTemps = MainActivity.tableSolo.get(i1).temps;
                        posBestTimer = MainActivity.tableSolo.get(i1).tour;
                    } else {
                        if (MainActivity.tableSolo.get(i1).temps <= maxTime) {
                            minTemps = MainActivity.tableSolo.get(i1).temps;
                            posBestTimer = MainActivity.tableSolo.get(i1).tour;
                        }
                    }
                } else if (MainActivity.tableSolo.get(i1).temps >= minTime && MainActivity.tableSolo.get(i1).temps < minTemps) {
                    if (maxTime == 0) {            // pas de temps limite
                        minTemps = MainActivity.tableSolo.get(i1).temps;
                        posBestTimer = MainActivity.tableSolo.get(i1).tour;
                    } else {
                        if (MainActivity.tableSolo.get(i1).temps <= maxTime) {    //  temps limite
                            minTemps = MainActivity.tableSolo.get(i1).temps;
                            posBestTimer = MainActivity.tableSolo.get(i1).tour;
                        }
                    }
                }
                if (maxTemps == 0 && MainActivity.tableSolo.get(i1).temps >= minTime) {
                    if (maxTime == 0)            // pas de temps limite
                        maxTemps = MainActivity.tableSolo.get(i1).temps;
                    else if (MainActivity.tableSolo.get(i1).temps <= maxTime)    //  temps limite
                        maxTemps = MainActivity.tableSolo.get(i1).temps;
                } else if (MainActivity.tableSolo.get(i1).temps >= minTime && MainActivity.tableSolo.get(i1).temps > maxTemps) {
                    if (maxTime == 0)            // pas de temps limite
                        maxTemps = MainActivity.tableSolo.get(i1).temps;
                    else if (MainActivity.tableSolo.get(i1).temps <= maxTime)    //  temps limite
                        maxTemps = MainActivity.tableSolo.get(i1).temps;
                }
            }
            // The mean and then the doubled root of the mean squared gap use only counted times;
            // with none counted, dispersion stays 0.
            int cptTemps = 0;
            long moyenneBrut = 0;
            for (int i1 = 0; i1 < MainActivity.tableSolo.size(); i1++) {
                if (MainActivity.tableSolo.get(i1).temps >= minTime && (maxTime == 0 || MainActivity.tableSolo.get(i1).temps <= maxTime)) {
                    moyenneBrut = moyenneBrut + MainActivity.tableSolo.get(i1).temps;
                    cptTemps++;
                }
            }
            if (cptTemps > 0) {            // on calcule la moyenne puis la dispersion
                long tempMoyen = moyenneBrut / cptTemps;
                dispersion = 0;
                for (int tcl = 0; tcl < MainActivity.tableSolo.size(); tcl++)            // Calcul de la dispersion des temps
                    if (MainActivity.tableSolo.get(tcl).temps >= minTime && (maxTime == 0 || MainActivity.tableSolo.get(tcl).temps <= maxTime))
                        dispersion = (long) (dispersion + Math.pow(MainActivity.tableSolo.get(tcl).temps - tempMoyen, 2));
                // As on screen 2: two laps of 10000 and 12000 give a mean of 11000 and a squared
                // sum of 2000000, 1000000 per lap, a root of 1000, times 2 is 2000.
                dispersion = (long) Math.sqrt(dispersion / cptTemps) * 2; // facteur 2 pour avoir l'écart positif et négatif par rapport à la moyenne
            }

            // This is the horizontal step per lap: 1200 pixels and 40 laps give 30 pixels. With
            // maxTour 0 this float division gives infinity, but nothing is plotted in that case.
            float pasX = larg / maxTour;
            // The vertical scale is maxTime, or the car's slowest counted time when there is no
            // limit, raised to the first multiple of 5000 strictly above it: 20000 gives 25000 and
            // 12345 gives 15000, so no counted point reaches the band top.
            int ResEchelle = 5000; // finesse en millisecondes du quadrillage

            // plus grande valeur arrondie à la résolution supérieure
            float echelle = (int) (((maxTime == 0 ? (float) maxTemps : maxTime) + ResEchelle) / ResEchelle) * ResEchelle;

            // Dot radius shrinks as laps grow: 5 up to 25 laps, 4 up to 50, 3 up to 100, then 2.
            float taillePoint = maxTour > 100 ? 2 : maxTour > 50 ? 3 : maxTour > 25 ? 4 : 5;

            // maxTour is 0 only when no car in tableCourse has a positive tour; the band then
            // shows just the name and "Aucun Tour".
            if (maxTour > 0)                    // Il y a des tours
            {
                p.setARGB(255, 230, 230, 230);                // couleur du quadrillage
                // Horizontal lines are spaced 5000 ms of scale apart, measured down from the band
                // top. With echelle 25000 there are five, at 0, 5000 and so on to 20000, the first
                // on the band top.
                for (float t = 0; t < echelle; t = t + ResEchelle) {            // Quadrillage des temps
                    float yq = t * haut / echelle + yHaut;
                    c.drawLine(0, yq, larg, yq, p);
                }

                // Plotting starts at x = pasX with the previous point at (0, 0), so the first
                // segment rises from the band's bottom-left corner. The loop starts at index 1, so
                // entry 0 of tableSolo is never plotted.
                float x = pasX;
                int cptTour = 0;
                float oldPoints = 0;
                float oldx = 0;                // position en x du point précédent
                for (int i1 = 1; i1 < MainActivity.tableSolo.size(); i1++) {
                    int tempsTour = MainActivity.tableSolo.get(i1).temps;
                    // Times under minTime are skipped without moving x, so each skipped entry
                    // shifts the later points one step left.
                    if (tempsTour < minTime) continue;

                    // Vertical lines mark every lap below 50 laps, every fifth below 100 and every
                    // twentieth beyond; cptTour + 1 is the number of the point being drawn.
                    p.setARGB(255, 230, 230, 230);                // couleur du quadrillage

                    // Quadrillage des tours
                    if (maxTour < 50) c.drawLine(x, y, x, yBas, p);
                    else {
                        if (maxTour < 100) {
                            if ((cptTour + 1) % 5 == 0)
                                c.drawLine(x, y, x, yBas, p);
                        } else if ((cptTour + 1) % 20 == 0)
                            c.drawLine(x, y, x, yBas, p);
                    }

                    // A time is placed tempsTour * haut / echelle above the band bottom, so longer
                    // laps sit higher: with haut 240 and echelle 25000, a 12500 lap is 120 pixels
                    // above the bottom.
                    float points = tempsTour * haut / echelle;
                    if (MainActivity.idVoitureSelectionnee == identVoiture)
                        p.setARGB(255, 255, 0, 0);    // rouge pour la voiture sélectionnée
                    else p.setARGB(255, 0, 0, 255);            // sinon couleur bleu

                    // With a limit, a time over maxTime draws a light grey line down to the band
                    // bottom and resets points to 0, so the next segment starts from the bottom.
                    // Dots are drawn only for times within the limit and below 200 laps; without a
                    // limit only lines are drawn.
                    if (maxTime > 0) {            // Il y a une limite de temps
                        if (tempsTour <= maxTime)
                        {
                            c.drawLine(oldx, haut - oldPoints + yHaut, x, haut - points + yHaut, p);
                            if (maxTour < 200) c.drawCircle(x, haut - points + yHaut, taillePoint, p);
                        } else {
                            p.setARGB(255, 224, 224, 224);
                            c.drawLine(oldx, haut - oldPoints + yHaut, x, haut + yHaut, p);        // tour annulé : trait vers le bas
                            points = 0;
                        }
                    } else c.drawLine(oldx, haut - oldPoints + yHaut, x, haut - points + yHaut, p);
                    // The marker goes on the previous point. With no skipped entries, step cptTour
                    // draws number cptTour + 1 at x = (cptTour + 1) * pasX, so the previous point
                    // is number cptTour, and the match circles the point numbered with the best
                    // lap's tour, in a black ring with a green centre.
                    if (cptTour == posBestTimer) {        // meilleur tour dans un cercle vert
                        p.setARGB(255, 0, 0, 0);
                        c.drawCircle(oldx, haut - oldPoints + yHaut, taillePoint, p);
                        p.setARGB(255, 0, 255, 0);
                        c.drawCircle(oldx, haut - oldPoints + yHaut, taillePoint / 1.5f, p);
                    }
                    // Lap numbers sit at the band bottom: odd numbers below 50 laps, multiples of
                    // 5 below 100, multiples of 20 beyond.
                    if (maxTour < 50) {
                        if (cptTour % 2 == 0) {    // numéros de tour un sur deux
                            p.setTextSize(testSizeCar / 2);
                            p.setARGB(255, 0, 0, 0);
                            c.drawText(String.valueOf(cptTour + 1), x + 2, yBas - 2, p);
                        }
                    } else {
                        if (maxTour < 100) {
                            if ((cptTour + 1) % 5 == 0) {    // numéros de tour par 5
                                p.setTextSize(testSizeCar / 2);
                                p.setARGB(255, 0, 0, 0);
                                c.drawText(String.valueOf(cptTour + 1), x + 2, yBas - 2, p);
                            }
                        } else if ((cptTour + 1) % 20 == 0) {
                            p.setTextSize(testSizeCar / 2);
                            p.setARGB(255, 0, 0, 0);
                            c.drawText(String.valueOf(cptTour + 1), x + 2, yBas - 2, p);
                        }
                    }

                    // The current point becomes the previous one, both for the next segment and
                    // for the best-lap marker test.
                    cptTour++;
                    oldPoints = points;
                    oldx = x;
                    x = x + pasX;
                }

                if (MainActivity.idVoitureSelectionnee == identVoiture) p.setARGB(255, 255, 0, 0);
                else p.setARGB(255, 0, 0, 255);            // sinon couleur bleu
                p.setTextSize(testSizeCar);
                // The name comes from entry 0 of tableSolo, in red for the selected car and blue
                // otherwise.
                c.drawText(" " + MainActivity.tableSolo.get(0).pilote, 2, yHaut + 4 + testSizeCar * 1.25f, p);            // nom du pilote dans le graphe
                // The band heading takes its lap count from the last entry's tour ("1 Tour" for
                // one), then lists min, max and dispersion in the short time format, right-aligned
                // with two trailing spaces.
                int tour = MainActivity.tableSolo.get(MainActivity.tableSolo.size() - 1).tour;
                String titre = (tour == 1 ? "1 Tour" : tour + " Tours") + "       Min " + Procedures.timingSSsss(minTemps);
                titre = titre + "       Max " + Procedures.timingSSsss(maxTemps);
                titre = titre + "       Disp " + Procedures.timingSSsss(dispersion) + "  ";
                p.setTextSize(testSizeCar * 0.9f);
                p.setARGB(255, 0, 0, 0);
                c.drawText(titre, larg - p.measureText(titre), testSizeCar + 4 + yHaut, p);
            } else                        // aucun tour : on affiche seulement le pilote
            {
                // Without any lap, the name is drawn larger and "Aucun Tour" stands in place of
                // the figures.
                if (MainActivity.idVoitureSelectionnee == identVoiture) p.setARGB(255, 255, 0, 0);
                else p.setARGB(255, 0, 0, 255);            // sinon couleur bleu
                p.setTextSize(testSizeCar * 1.25f);
                c.drawText(" " + MainActivity.tableSolo.get(0).pilote, 2, yHaut + 4 + testSizeCar * 1.25f, p);
                p.setTextSize(testSizeCar);
                p.setARGB(255, 0, 0, 0);
                String titre = "Aucun Tour  ";
                c.drawText(titre, larg - p.measureText(titre), testSizeCar + 4 + yHaut, p);
            }
        }
    }


    /***********************************************************************************************
     * Ecran 3 - Graphiques vides quand il n'y a aucun pilote
     */
    private static void afficherEcran3vide(Canvas c, int maxTime) {
        // Draws an empty grid in every band when tableCourse is empty: white bands with time lines
        // scaled on maxTime and lap lines for a fixed scale of 25 laps.
        int NbGraph = MainActivity.ParamNbreGraphs;
        float haut = c.getHeight() / NbGraph;    // hauteur d'un graphe (division entière)
        float larg = c.getWidth();
        c.drawColor(Color.GRAY);
        Paint p = new Paint();

        // on va rechercher la taille max pour écrire dans la plus grande cellule
        float testSizeCar = 16;
        while (p.measureText("Plus Rapide") < 2 * larg / 3 / 5 - 5) {
            p.setTextSize(testSizeCar);
            testSizeCar = testSizeCar + 1;
        }
        if (testSizeCar > 24) testSizeCar = 24;        // taille de caractère max.
        p.setTextSize(testSizeCar);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setStrokeWidth(2);

        int cptG = 0;                            // compteur de graphes
        for (int j1 = 0; j1 < NbGraph; j1++) {
            int maxTour = 25;                    // le nombre de tours que l'on veut à l'affichage
            float x = larg / maxTour;
            p.setARGB(255, 255, 255, 255);
            float yHaut = cptG * haut;
            float y = yHaut + 5;
            cptG++;
            float yBas = haut * cptG;
            int ResEchelle = 5000; // finesse en millisecondes du quadrillage
            // The scale follows the same rounding as the filled graphs. With maxTime 0 it is 5000
            // and only one horizontal line is drawn, on the band top; 20000 gives 25000 and five
            // lines.
            float echelle = (int) ((maxTime + (float) ResEchelle) / ResEchelle) * ResEchelle;                // arrondi à la résolution supérieure
            c.drawRect(0, y, larg, yBas, p);        // fond blanc
            p.setARGB(255, 230, 230, 230);                // couleur du quadrillage

            for (float t = 0; t < echelle; t = t + ResEchelle) {
                float yq = t * haut / echelle + yHaut;
                c.drawLine(0, yq, larg, yq, p);
            }

            int cptTour = 0;
            // Lines at x = k * larg / 25 for k from 1 to 24, with labels 1, 3, 5 up to 23 along
            // the band bottom.
            for (int i1 = 1; i1 < maxTour; i1++) {
                p.setARGB(255, 230, 230, 230);                // couleur du quadrillage
                c.drawLine(x, y, x, yBas, p);            // Quadrillage des tours
                if (cptTour % 2 == 0) {    // numéros de tour un sur deux
                    p.setTextSize(testSizeCar / 2);
                    p.setARGB(255, 0, 0, 0);
                    c.drawText(String.valueOf(cptTour + 1), x + 2, yBas - 2, p);
                }
                cptTour++;
                x = x + larg / maxTour;
            }
        }
    }


    /*==============================================================================
            Images bitmap des différents affichages
        MODE AFFICHAGE EXPERT
======================================================================================================*/

    /***********************************************************************************************
     * Ecran 1 - Tableau de la course - MODE EXPERT
     * Affichage de la matrice d'affichage sous forme tableau avec les sections
     */

    private static int afficherEcran1_Expert(Canvas c, int minTime, int maxTime, int offsetEcranActif) {
        // The race table again, in ten columns: laps, four section times with optional speeds, lap
        // time, passage, fastest and slowest, plus a 16-bar gauge of tension under each pilot
        // name.
        float height = c.getHeight();
        float width = c.getWidth();
        c.drawColor(Color.GRAY);        // fond de la table
        Paint p = new Paint();

        // on va rechercher la taille max pour écrire dans la plus grande cellule
        float maxCar = 16;
        float testSizeCar = 16;
        int nbrColPerScreen = 10;

        // Sized against "+ Rapide" within two thirds of a tenth of the width: 1200 pixels give
        // 2*1200/3/10 - 5 = 75.
        while (p.measureText("+ Rapide") < 2 * width / 3 / nbrColPerScreen - 5) {
            p.setTextSize(testSizeCar);
            testSizeCar = testSizeCar + 1;
        }

        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setStrokeWidth(2);

        // Same line rule as simple screen 1: the size is capped at 16 for the count and there are
        // at most 9 lines, the first being the header.
        int nbrLinesPerScreen = (int) (height / ((testSizeCar > maxCar ? maxCar : testSizeCar) * 3));      // nombre de lignes en fonction de la taille de la font
        if (nbrLinesPerScreen > 9) nbrLinesPerScreen = 9;
        MainActivity.nbreLignesAffichees = nbrLinesPerScreen;            // Mémorisation du nombre de lignes pour le scroll

        // Same scroll clamp as simple screen 1, on tableCourse.
        if (offsetEcranActif + nbrLinesPerScreen - 1 > MainActivity.tableCourse.size())
            offsetEcranActif = MainActivity.tableCourse.size() - nbrLinesPerScreen + 1;                // Gestion de la barre de scroll
        if (offsetEcranActif < 0) offsetEcranActif = 0;

        tableAffichage.clear();

        for (int i = 0; i < nbrLinesPerScreen; i++) {
            int ri = i + offsetEcranActif;
            if (ri >= MainActivity.tableCourse.size()) break;
            tableAffichage.add(MainActivity.tableCourse.get(ri));
        }
        int j;
        int i;
        String titre = "";
        float x = 0, y;
        // Widths are 1.5/10 for Pilotes, 0.5/10 for Tours and 1/10 for the other eight, each less
        // 2 pixels, with 2-pixel gaps, so they add up to the width. 1200 pixels give 178, 58 and
        // 118.
        for (j = 0; j < nbrColPerScreen; j++) {
            float h = height / nbrLinesPerScreen - 4;      // hauteur des lignes -4 pour les espaces entre les lignes et les colonnes
            float l = width / nbrColPerScreen - 2;                    // Largeur des colonnes -2 pour espaces entre les lignes et les colonnes
            switch (j) {                // titres des colonnes
                case 0:
                    titre = "Pilotes";
                    l = (3 * width / 2) / nbrColPerScreen - 2;            // la colonne Pilote prend 1.5 colonne
                    break;
                case 1:
                    titre = "Tours";
                    l = (width / 2) / nbrColPerScreen - 2;            // la colonne Tours prend une demi colonne
                    break;
                case 2:
                    titre = "Section 1";
                    break;
                case 3:
                    titre = "Section 2";
                    break;
                case 4:
                    titre = "Section 3";
                    break;
                case 5:
                    titre = "Section 4";
                    break;
                case 6:
                    titre = "Temps";
                    break;
                case 7:
                    titre = "Passage";
                    break;
                case 8:
                    titre = "+Rapide";
                    break;
                case 9:
                    titre = "+Lent";
                    break;
                default:
                    break;
            }

            p.setARGB(255, 80, 80, 80);                            // Tracé du cadre de la cellule
            c.drawRect(x + 2, 4, x + l, 2 + h, p);
            p.setARGB(255, 255, 255, 255);
            c.drawText(titre, x + (l - p.measureText(titre)) / 2, 2 + (h + p.getTextSize() * 0.95f) / 2 - 3, p);
            x = x + l + 2;
        }
        // vitesse and tps carry a value from a column's switch to the drawing of that same column.
        // tps is set in columns 1 to 5 and read by the colour default for columns 2 to 5; vitesse
        // is set in columns 2 to 5 and drawn under their times.
        String vitesse = "";
        int tps = 0;
        for (i = 0; i < nbrLinesPerScreen; i++) {                    // Affichage Table Course
            if (i >= tableAffichage.size()) break;

            x = 0;
            for (j = 0; j < nbrColPerScreen; j++) {                    // Affichage des caractéristiques en colonnes
                y = (i + 1) * height / nbrLinesPerScreen;
                float hLigne = height / nbrLinesPerScreen;
                float h = hLigne - 4;      // hauteur des lignes -4 pour les espaces entre les lignes et les colonnes
                float l = width / nbrColPerScreen - 2;                    // Largeur des colonnes -2 pour espaces entre les lignes et les colonnes
                String carte = "-";
                switch (j) {
                    case 0:
                        carte = " " + tableAffichage.get(i).pilote;
                        l = (3 * width / 2) / nbrColPerScreen - 2;
                        break;
                    case 1:
                        tps = tableAffichage.get(i).temps;
                        if (tps >= minTime) carte = String.valueOf(tableAffichage.get(i).tour);
                        l = (width / 2) / nbrColPerScreen - 2;
                        break;
                    case 2:
                        // A section time of 0 leaves "-". A negative time is shown as its absolute
                        // value and later printed in grey.
                        tps = tableAffichage.get(i).tempsSection1;
                        if (tps != 0)
                            if (tps > 0) carte = Procedures.timingSSsss(tps);
                            else carte = Procedures.timingSSsss(-tps);
                        // The speed is the section length times 3600 over the absolute section
                        // time, with one decimal in French format: length 5 and time 1500 give
                        // 5*3600/1500 = 12, written "12,0 Km/h". With no length or no time,
                        // vitesse is emptied.
                        if (MainActivity.longueurSection1 > 0 && tps != 0) {
                            vitesse = String.format(Locale.FRENCH, "%.1f", MainActivity.longueurSection1 * 3600 / Math.abs(tps)) + " Km/h";
                        } else vitesse = "";
                        break;
                    case 3:
                        tps = tableAffichage.get(i).tempsSection2;
                        if (tps != 0)
                            if (tps > 0) carte = Procedures.timingSSsss(tps);
                            else carte = Procedures.timingSSsss(-tps);
                        if (MainActivity.longueurSection2 > 0 && tps != 0) {
                            vitesse = String.format(Locale.FRENCH, "%.1f", MainActivity.longueurSection2 * 3600 / Math.abs(tps)) + " Km/h";
                        } else vitesse = "";
                        break;
                    case 4:
                        tps = tableAffichage.get(i).tempsSection3;
                        if (tps != 0)
                            if (tps > 0) carte = Procedures.timingSSsss(tps);
                            else carte = Procedures.timingSSsss(-tps);
                        if (MainActivity.longueurSection3 > 0 && tps != 0) {
                            vitesse = String.format(Locale.FRENCH, "%.1f", MainActivity.longueurSection3 * 3600 / Math.abs(tps)) + " Km/h";
                        } else vitesse = "";
                        break;
                    case 5:
                        tps = tableAffichage.get(i).tempsSection4;
                        if (tps != 0)
                            if (tps > 0) carte = Procedures.timingSSsss(tps);
                            else carte = Procedures.timingSSsss(-tps);
                        if (MainActivity.longueurSection4 > 0 && tps != 0) {
                            vitesse = String.format(Locale.FRENCH, "%.1f", MainActivity.longueurSection4 * 3600 / Math.abs(tps)) + " Km/h";
                        } else vitesse = "";
                        break;
                    case 6:
                        // The lap time uses the short format here, with the same bracket rule as
                        // the simple screen.
                        if (tableAffichage.get(i).temps != 0) {
                            if (maxTime == 0) {            // pas de temps limite on compare juste au minTime
                                if (tableAffichage.get(i).temps >= minTime)
                                    carte = Procedures.timingSSsss(tableAffichage.get(i).temps);
                                else
                                    carte = "(" + Procedures.timingSSsss(tableAffichage.get(i).temps) + ")";        // temps annulé en dessous du temps sécu
                            } else {                    // il y a un temps limite : au delà de maxTime le tour est annulé
                                if (tableAffichage.get(i).temps <= maxTime) {
                                    if (tableAffichage.get(i).temps >= minTime)
                                        carte = Procedures.timingSSsss(tableAffichage.get(i).temps);
                                    else
                                        carte = "(" + Procedures.timingSSsss(tableAffichage.get(i).temps) + ")";        // temps annulé en dessous du temps sécu
                                } else
                                    carte = "(" + Procedures.timingSSsss(tableAffichage.get(i).temps) + ")";        // temps trop lent annulé
                            }
                        }
                        break;
                    case 7:
                        if (tableAffichage.get(i).timestamp > 0) carte = Procedures.timingMMssSSS(tableAffichage.get(i).timestamp);
                        break;
                    case 8:
                        if (tableAffichage.get(i).rapide != 0)
                            if (tableAffichage.get(i).rapide > 0) carte = Procedures.timingSSsss(tableAffichage.get(i).rapide);
                            else carte = "- " + Procedures.timingSSsss(-tableAffichage.get(i).rapide);
                        break;
                    case 9:
                        if (tableAffichage.get(i).lent != 0)
                            if (tableAffichage.get(i).lent > 0) carte = Procedures.timingSSsss(tableAffichage.get(i).lent);
                            else carte = "+ " + Procedures.timingSSsss(-tableAffichage.get(i).lent);
                        break;
                    default:
                        carte = "";
                        break;
                }
                if ((i % 2) > 0) p.setARGB(255, 255, 255, 255);
                else p.setARGB(255, 220, 255, 255);    // couleur du fond des lignes
                if (tableAffichage.get(i).id == MainActivity.idVoitureSelectionnee)
                    p.setARGB(255, 255, 255, 144);            // couleur pour le pilote sélectionné
                // The speaker bitmap is drawn while handling column 9, after the + Rapide cell has
                // been filled. x is then the left edge of column 9, so the bitmap ends 4 pixels
                // into the gap before it, at the right end of column 8.
                if (MainActivity.ParamSonBestLapSolo && (j == 9 && tableAffichage.get(i).id == MainActivity.ParamIdVoitureBestLap))
                {
                    float sx = x - MainActivity.bitmapSon.getWidth() - 4;            // On l'écrit à droite de la colonne + Rapide
                    float sy = y + (hLigne - MainActivity.bitmapSon.getHeight()) / 2;
                    c.drawBitmap(MainActivity.bitmapSon, sx, sy, p);
                }

                // Same stat-bit colours as the simple table, except that 0x40 gives a paler green
                // on the pilot cell.
                switch (j) {
                    case 0:                // pilote
                        if ((tableAffichage.get(i).stat & 0x40) == 0x40)
                            p.setARGB(255, 128, 255, 128);
                        break;
                    case 6:                // temps tour
                        if ((tableAffichage.get(i).stat & 0x04) == 0x04)
                            p.setARGB(255, 0, 255, 0);
                        if ((tableAffichage.get(i).stat & 0x20) == 0x20)
                            p.setARGB(255, 255, 0, 0);
                        break;
                    case 7:                // passage
                        if (tableAffichage.get(i).statutEndRace) {    // voiture arrivée
                            p.setARGB(255, 255, 255, 0);
                        }
                        break;
                    case 8:                // + rapide
                        if ((tableAffichage.get(i).stat & 0x01) == 0x01)
                            p.setARGB(255, 0, 255, 0);
                        if ((tableAffichage.get(i).stat & 0x08) == 0x08)
                            p.setARGB(255, 255, 255, 0);
                        break;
                    case 9:                // + lent
                        if ((tableAffichage.get(i).stat & 0x02) == 0x02)
                            p.setARGB(255, 255, 180, 0);
                        if ((tableAffichage.get(i).stat & 0x10) == 0x10)
                            p.setARGB(255, 255, 180, 0);
                        break;
                }

                c.drawRect(x + 2, y + 2, x + l, y + h, p);

                if (j == 0)                    // colonne pilote : cadre rouge si la voiture est arrivée
                    if (tableAffichage.get(i).statutEndRace) {
                        p.setARGB(255, 255, 0, 0);        // couleur rouge arrivée
                        c.drawRect(0, y + 2, x + l, y + 8, p);
                        c.drawRect(0, y + h - 6, x + l, y + h, p);
                        c.drawRect(0, y + 2, 0 + 6, y + h - 6, p);
                        c.drawRect(x + l - 6, y + 2, x + l, y + h - 6, p);
                    }
                // Text colours: blue for name, laps and lap time, dark green for + Rapide, and
                // black elsewhere, except a negative section time in columns 2 to 5, which is
                // grey.
                if (tableAffichage.get(i).id > 0) {                        // on n'écrit rien sur les lignes sans voiture
                    p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    switch (j) {
                        case 0:
                        case 1:
                        case 6:
                            p.setARGB(255, 0, 0, 255);
                            break;
                        case 8:        // + rapide
                            p.setARGB(255, 0, 128, 0);
                            break;
                        default:
                            if (j > 5) p.setARGB(255, 0, 0, 0);
                            else if (tps < 0) p.setARGB(255, 192, 192, 192);        // temps de section négatif en gris
                            else p.setARGB(255, 0, 0, 0);
                            break;
                    }
                    // The name is drawn small at mid-height, leaving the lower part of the cell
                    // for the gauge.
                    if (j == 0) {
                        p.setARGB(255, 0, 0, 0);
                        p.setTextSize(testSizeCar * 0.75f);
                        c.drawText(carte, 4, y + h / 2, p);
                    } else {
                        // In a section column with a known length, the time sits near the top of
                        // the cell with the speed below it at 0.75 size; without a length, the
                        // time is centred like the other columns.
                        p.setTextSize(testSizeCar);
                        // temps de section avec la vitesse en dessous
                        if (j == 2 && MainActivity.longueurSection1 > 0) {
                            c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + p.getTextSize() * 1.5f, p);
                            p.setTextSize(testSizeCar * 0.75f);
                            c.drawText(vitesse, x + (l - p.measureText(vitesse)) / 2, y + p.getTextSize() * 3.50f, p);
                        } else if (j == 3 && MainActivity.longueurSection2 > 0) {
                            c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + p.getTextSize() * 1.50f, p);
                            p.setTextSize(testSizeCar * 0.75f);
                            c.drawText(vitesse, x + (l - p.measureText(vitesse)) / 2, y + p.getTextSize() * 3.50f, p);

                        } else if (j == 4 && MainActivity.longueurSection3 > 0) {
                            c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + p.getTextSize() * 1.50f, p);
                            p.setTextSize(testSizeCar * 0.75f);
                            c.drawText(vitesse, x + (l - p.measureText(vitesse)) / 2, y + p.getTextSize() * 3.50f, p);

                        } else if (j == 5 && MainActivity.longueurSection4 > 0) {
                            c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + p.getTextSize() * 1.50f, p);
                            p.setTextSize(testSizeCar * 0.75f);
                            c.drawText(vitesse, x + (l - p.measureText(vitesse)) / 2, y + p.getTextSize() * 3.50f, p);
                        }
                        else if (MainActivity.ParamSonBestLapSolo && j == 8 && tableAffichage.get(i).id == MainActivity.ParamIdVoitureBestLap) {
                            // For the tracked car's + Rapide cell, the text is moved left by half
                            // the bitmap width so it clears the speaker icon.
                            c.drawText(carte, x + (l - p.measureText(carte) - MainActivity.bitmapSon.getWidth()) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 1, p);    // décalé pour laisser la place à l'image

                        } else
                            c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 1, p);    // centrage horizontal et vertical
                    }
                }
                if (j == 0)
                {
                    // The gauge has 16 bars between x 10 and the end of the pilot cell, 3 pixels
                    // apart. With l 178, each bar is (178 - 65)/16, about 7.06 wide. It is drawn
                    // for every row, and its height follows the text size left by the name just
                    // above.
                    float lb = (l - 20 - 45) / 16;                    // largeur d'une barre
                    int barreTension = tableAffichage.get(i).tension + 1;

                    for (int k = 0; k < 16; k++) {
                        // Colour comes from tension + 1: below 4 red, below 9 orange, otherwise
                        // green. Tension 5 gives 6, so six orange bars are lit and the other ten
                        // are translucent grey.
                        if (barreTension < 4)
                            p.setARGB(255, 255, 0, 0);        // couleur de la barre de tension selon le niveau
                        else if (barreTension < 9) p.setARGB(255, 255, 128, 0);
                        else p.setARGB(255, 0, 128, 0);
                        if (k >= barreTension)
                            p.setARGB(64, 192, 192, 192);        // Les barres supérieures sont grisées
                        float dx = (lb + 3) * k + 10;
                        c.drawRect(dx, y + h - p.getTextSize(), dx + lb, y + h - p.getTextSize() / 2, p);
                    }
                }
                x = x + l + 2;            // tracage des colonnes
            }
        }
        // Same padding as the simple table, across all ten columns.
        if (i < nbrLinesPerScreen)
            for (int l = i; l < nbrLinesPerScreen - 1; l++) {                    // Complète les lignes si besoin
                x = 0;
                for (int c0 = 0; c0 < nbrColPerScreen; c0++) {
                    y = (l + 1) * height / nbrLinesPerScreen;
                    float h = height / nbrLinesPerScreen - 4;
                    float le = width / nbrColPerScreen - 2;
                    switch (c0) {
                        case 0:
                            le = (3 * width / 2) / nbrColPerScreen - 2;
                            break;
                        case 1:
                            le = (width / 2) / nbrColPerScreen - 2;
                            break;
                    }
                    if ((l % 2) > 0) p.setARGB(255, 255, 255, 255);
                    else p.setARGB(255, 220, 255, 255);
                    c.drawRect(x + 2, y + 2, x + le, y + h, p);
                    x = x + le + 2;
                }
            }
        return offsetEcranActif;
    }


    /***********************************************************************************************
     * Ecran 2 - Détail d'un pilote  - MODE EXPERT
     * Affichage des tours et sections du pilote et de la légende
     */
    private static int afficherEcran2_Expert(Canvas c, int minTime, int maxTime, int offsetEcranActif) {
        // Detail table for the entries of tableSolo on a fixed grid of 14 lines and 7 columns,
        // with a 12-row legend over the pilot column. An entry with all four section times at 0 is
        // a lap row; any other entry is a section row.
        float height = c.getHeight();
        float width = c.getWidth();
        c.drawColor(Color.GRAY);
        String carte = "-";
        String vitesse = "";        // vitesse sur chaque section

        Paint p = new Paint();

        p.setAntiAlias(true);
        p.setStrokeWidth(2);
        p.setStyle(Paint.Style.FILL);

        // The font is 60 % of the height shared over 14 lines, truncated: 700 pixels give 420/14 =
        // 30.
        float tailleOptimalCar = (int) ((height * 0.6) / 14);
        p.setTextSize(tailleOptimalCar);
        int nbrLinesPerScreen = 14;
        MainActivity.nbreLignesAffichees = nbrLinesPerScreen;            // mémorisation du nombre de lignes pour le scroll
        // This clamp uses >= and no -1. With 20 entries and 14 lines, any offset of 6 or more
        // becomes 7, so entries 7 to 19 fill 13 slots.
        if (offsetEcranActif + nbrLinesPerScreen >= MainActivity.tableSolo.size())
            offsetEcranActif = MainActivity.tableSolo.size() - nbrLinesPerScreen + 1;                // Gestion de la barre de scroll
        if (offsetEcranActif < 0) offsetEcranActif = 0;

        tableAffichage.clear();
        for (int i = 0; i < nbrLinesPerScreen; i++) {
            int ri = i + offsetEcranActif;
            if (ri >= MainActivity.tableSolo.size()) break;
            tableAffichage.add(MainActivity.tableSolo.get(ri));
        }

        int j;                    // compteur colonnes
        int i;                    // compteur lignes
        String titre = "";
        float x = 0, y;
        // meilleurs temps tour et section
        int meilleureSection1 = 0;
        // Each best starts at 0, meaning none found yet. A 0 best shows as an empty legend value
        // and colours no row.
        int meilleureSection2 = 0;
        int meilleureSection3 = 0;
        int meilleureSection4 = 0;
        int meilleurTourVoiture = 0;
        int pireTourVoiture = 0;
        int temp;

        long duree = 0;
        long moyenne = 0;
        int nbreTours = 0;
        // Lap statistics follow the rules of simple screen 2, over every entry of tableSolo.
        // Section bests are gathered in the same pass, from positive section times only, without
        // the minTime test.
        for (i = 0; i < MainActivity.tableSolo.size(); i++) {

            temp = MainActivity.tableSolo.get(i).temps;
            if (temp >= minTime && (maxTime == 0 || temp <= maxTime)) {
                duree = duree + temp;
                nbreTours++;

            }
            if (meilleurTourVoiture == 0 && temp >= minTime) {
                if (maxTime == 0)            // pas de temps limite
                    meilleurTourVoiture = temp;
                else if (temp <= maxTime)    //  temps limite
                    meilleurTourVoiture = temp;
            } else if (temp >= minTime && temp < meilleurTourVoiture) {
                if (maxTime == 0)            // pas de temps limite
                    meilleurTourVoiture = temp;
                else if (temp <= maxTime)    //  temps limite
                    meilleurTourVoiture = temp;
            }

            if (pireTourVoiture == 0 && temp >= minTime) {
                if (maxTime == 0)            // pas de temps limite
                    pireTourVoiture = temp;
                else if (temp <= maxTime)    //  temps limite
                    pireTourVoiture = temp;
            } else if (temp >= minTime && temp > pireTourVoiture) {
                if (maxTime == 0)
                    pireTourVoiture = temp;
                else if (temp <= maxTime)
                    pireTourVoiture = temp;
            }
            int ts1 = MainActivity.tableSolo.get(i).tempsSection1;
            // A positive section time within a non-zero limit sets an unset best, or replaces a
            // set one when smaller. With maxTime 20000 and times 4000, 25000, 3500, the best goes
            // 4000, 4000, 3500.
            if (ts1 > 0)
                if (meilleureSection1 == 0 ? maxTime == 0 || ts1 <= maxTime : ts1 < meilleureSection1 && (maxTime == 0 || ts1 <= maxTime))
                    meilleureSection1 = ts1;
            int ts2 = MainActivity.tableSolo.get(i).tempsSection2;
            if (ts2 > 0)
                if (meilleureSection2 == 0 ? maxTime == 0 || ts2 <= maxTime : ts2 < meilleureSection2 && (maxTime == 0 || ts2 <= maxTime))
                    meilleureSection2 = ts2;
            int ts3 = MainActivity.tableSolo.get(i).tempsSection3;
            if (ts3 > 0)
                if (meilleureSection3 == 0 ? maxTime == 0 || ts3 <= maxTime : ts3 < meilleureSection3 && (maxTime == 0 || ts3 <= maxTime))
                    meilleureSection3 = ts3;
            int ts4 = MainActivity.tableSolo.get(i).tempsSection4;
            if (ts4 > 0)
                if (meilleureSection4 == 0 ? maxTime == 0 || ts4 <= maxTime : ts4 < meilleureSection4 && (maxTime == 0 || ts4 <= maxTime))
                    meilleureSection4 = ts4;
        }
        // Widths are 1.5/7, 0.5/7 and five of 1/7, each less 2 pixels: 1400 pixels give 298, 98
        // and 198.
        for (j = 0; j < 7; j++) {                // titres des colonnes
            float h = height / nbrLinesPerScreen - 4;      // hauteur des lignes -4 pour les espaces entre les lignes et les colonnes
            float l = width / 7 - 2;                    // Largeur des colonnes -2 pour espaces entre les lignes et les colonnes
            switch (j) {
                case 0:
                    if (tableAffichage.size() > 0) {
                        titre = tableAffichage.get(0).pilote;                // nom du pilote sélectionné
                        p.setTextSize(tailleOptimalCar * 0.8f);
                    } else titre = "Pilote";
                    l = ((3 * width / 2) / 7) - 2;                    // la colonne Pilote prend 1.5 colonne
                    break;
                case 1:
                    p.setTextSize(tailleOptimalCar);
                    titre = "Tours";
                    l = ((width / 2) / 7 - 2);
                    break;
                case 2:
                    titre = "Temps";
                    break;
                case 3:
                    titre = "Ecart/min";
                    break;
                case 4:
                    titre = "Passage";
                    break;
                case 5:
                    titre = "+ Rapide";
                    break;
                case 6:
                    titre = "+ Lent";
                    break;
                default:
                    break;
            }
            p.setARGB(255, 80, 80, 80);                            // Tracé du cadre de la cellule
            c.drawRect(x + 2, 4, x + l, 2 + h, p);
            if (j == 0) p.setARGB(255, 0, 255, 0); // couleur verte pour le nom du pilote
            else p.setARGB(255, 255, 255, 255); // titres en blanc
            c.drawText(titre, x + (l - p.measureText(titre)) / 2, 2 + (h + p.getTextSize() * 0.95f) / 2 - 3, p);
            x = x + l + 2;        // tracage des colonnes
        }
        // ligneTour is set in column 1 and read by the later columns of the same row. Column 0
        // still sees the previous row's value, but its text is empty.
        boolean ligneTour = false;        // true si la ligne est un tour complet, false si c'est une section
        for (i = 0; i < 14; i++) {
            if (i >= tableAffichage.size()) break;
            x = 0;
            for (j = 0; j < 7; j++) {                // Affichage des caractéristiques en colonnes
                // Rows use the fixed 14-line height, with row i in slot i + 1 below the header.
                y = (i + 1) * height / 14;
                float h = height / 14 - 4;
                float l = width / 7 - 2;
                carte = "-";
                switch (j) {
                    case 0:
                        l = ((3 * width / 2) / 7) - 2;            // la colonne Pilote prend 1.5 colonne
                        carte = "";
                        break;
                    case 1: // tours ou numéro de section
                        // A lap row shows its tour when its time reaches minTime. A section row
                        // shows "Sect.n" for the first non-zero section time, checked in order 1
                        // to 4.
                        carte = tableAffichage.get(i).temps >= minTime
                                ? String.valueOf(tableAffichage.get(i).tour) : "-";
                        if (tableAffichage.get(i).tempsSection1 != 0) {
                            carte = "Sect.1";
                            ligneTour = false;
                        } else if (tableAffichage.get(i).tempsSection2 != 0) {
                            carte = "Sect.2";
                            ligneTour = false;
                        } else if (tableAffichage.get(i).tempsSection3 != 0) {
                            carte = "Sect.3";
                            ligneTour = false;
                        } else if (tableAffichage.get(i).tempsSection4 == 0) {
                            ligneTour = true;
                        } else {
                            carte = "Sect.4";
                            ligneTour = false;
                        }
                        l = ((width / 2) / 7 - 2);            // la colonne Tours prend une demi colonne
                        break;
                    case 2:                // temps du tour ou de la section avec sa vitesse
                        // A non-zero temps is shown as a lap time. Otherwise the first positive
                        // section time is shown, and its speed goes into vitesse for the text step
                        // of this cell; with no positive section, "-" is kept.
                        int tm = tableAffichage.get(i).temps;
                        if (tm == 0) {
                            if (tableAffichage.get(i).tempsSection1 > 0) {
                                tm = tableAffichage.get(i).tempsSection1;
                                vitesse = MainActivity.longueurSection1 > 0
                                        ? String.format(Locale.FRENCH, "%.1f", MainActivity.longueurSection1 * 3600 / Math.abs(tm)) + " Km/h" : "";
                            } else if (tableAffichage.get(i).tempsSection2 > 0) {
                                tm = tableAffichage.get(i).tempsSection2;
                                vitesse = MainActivity.longueurSection2 > 0
                                        ? String.format(Locale.FRENCH, "%.1f", MainActivity.longueurSection2 * 3600 / Math.abs(tm)) + " Km/h" : "";
                            } else if (tableAffichage.get(i).tempsSection3 > 0) {
                                tm = tableAffichage.get(i).tempsSection3;
                                vitesse = MainActivity.longueurSection3 > 0
                                        ? String.format(Locale.FRENCH, "%.1f", MainActivity.longueurSection3 * 3600 / Math.abs(tm)) + " Km/h" : "";
                            } else if (tableAffichage.get(i).tempsSection4 > 0) {
                                tm = tableAffichage.get(i).tempsSection4;
                                vitesse = MainActivity.longueurSection4 > 0
                                        ? String.format(Locale.FRENCH, "%.1f", MainActivity.longueurSection4 * 3600 / Math.abs(tm)) + " Km/h" : "";
                            } else vitesse = "";
                            carte = "-";
                            if (tm > 0)
                                carte = Procedures.timingSSsss(tm);
                        } else {
                            // Lap times use the long format unless under minTime, where they are
                            // bracketed in the short format; over a non-zero maxTime, the raw time
                            // is bracketed in the long format.
                            if (maxTime == 0)
                                carte = tm >= minTime
                                        ? Procedures.timingMMssSSS(tm) : "(" + Procedures.timingSSsss(tm) + ")";
                            else
                                carte = tm <= maxTime
                                        ? tm >= minTime ? Procedures.timingMMssSSS(tm) : "(" + Procedures.timingSSsss(tm) + ")"
                                        : "(" + Procedures.timingMMssSSS(tableAffichage.get(i).temps) + ")";
                        }

                        break;
                    case 3:                // écart avec le meilleur temps du tour ou de la section
                        // The gap is taken from the best of the same kind: a section row subtracts
                        // the matching best section, and a lap row subtracts meilleurTourVoiture.
                        // With a best of 12000, a 12500 lap shows "+" and 500 formatted.
                        int temp2 = tableAffichage.get(i).temps;
                        if (temp2 == 0) {
                            if (tableAffichage.get(i).tempsSection1 > 0)
                                carte = "+ " + Procedures.timingSSsss(tableAffichage.get(i).tempsSection1 - meilleureSection1);
                            else if (tableAffichage.get(i).tempsSection2 > 0)
                                carte = "+ " + Procedures.timingSSsss(tableAffichage.get(i).tempsSection2 - meilleureSection2);
                            else if (tableAffichage.get(i).tempsSection3 > 0)
                                carte = "+ " + Procedures.timingSSsss(tableAffichage.get(i).tempsSection3 - meilleureSection3);
                            else if (tableAffichage.get(i).tempsSection4 > 0)
                                carte = "+ " + Procedures.timingSSsss(tableAffichage.get(i).tempsSection4 - meilleureSection4);
                        } else carte = "+" + Procedures.timingSSsss(temp2 - meilleurTourVoiture);
                        break;
                    case 4: // passage
                        carte = Procedures.timingMMssSSS(tableAffichage.get(i).timestamp);
                        break;
                    case 5: // + rapide
                        if (tableAffichage.get(i).rapide != 0)
                            if (tableAffichage.get(i).rapide > 0) carte = Procedures.timingMMssSSS(tableAffichage.get(i).rapide);
                            else carte = "- " + Procedures.timingMMssSSS(-tableAffichage.get(i).rapide);
                        break;
                    case 6: // + lent
                        if (tableAffichage.get(i).lent != 0)
                            if (tableAffichage.get(i).lent > 0) carte = Procedures.timingMMssSSS(tableAffichage.get(i).lent);
                            else carte = "+ " + Procedures.timingMMssSSS(-tableAffichage.get(i).lent);
                        break;
                    default:
                        carte = "";
                        break;
                }
                // Rows alternate white and light green, as on simple screen 2.
                if ((i % 2) > 0) p.setARGB(255, 255, 255, 255);
                else p.setARGB(255, 220, 255, 220);        // choix fond principal du tableau
                if (j == 1 || j == 2)                // colonnes des tours et des temps
                {
                    // In the tour and time columns the first match wins: 0x04 green, else 0x20
                    // pink, else yellow for a row holding the best time of any section.
                    if ((tableAffichage.get(i).stat & 0x04) == 0x04)
                        p.setARGB(255, 0, 255, 0);
                    else if ((tableAffichage.get(i).stat & 0x20) == 0x20)
                        p.setARGB(255, 255, 128, 128);
                    else if (meilleureSection1 > 0 && tableAffichage.get(i).tempsSection1 == meilleureSection1)
                        p.setARGB(255, 255, 255, 0);            // meilleure section en jaune
                    else if (meilleureSection2 > 0 && tableAffichage.get(i).tempsSection2 == meilleureSection2)
                        p.setARGB(255, 255, 255, 0);
                    else if (meilleureSection3 > 0 && tableAffichage.get(i).tempsSection3 == meilleureSection3)
                        p.setARGB(255, 255, 255, 0);
                    else if (meilleureSection4 > 0 && tableAffichage.get(i).tempsSection4 == meilleureSection4)
                        p.setARGB(255, 255, 255, 0);
                }
                else if (j == 5)        // + rapide
                {
                    if ((tableAffichage.get(i).stat & 0x01) == 0x01) p.setARGB(255, 0, 255, 0);
                    if ((tableAffichage.get(i).stat & 0x08) == 0x08) p.setARGB(255, 255, 255, 0);
                } else if (j == 6)        // + lent
                {
                    if ((tableAffichage.get(i).stat & 0x02) == 0x02)
                        p.setARGB(255, 255, 180, 0);
                    if ((tableAffichage.get(i).stat & 0x10) == 0x10) p.setARGB(255, 255, 180, 0);
                }
                c.drawRect(x + 2, y + 2, x + l, y + h, p);

                if (tableAffichage.get(i).id > 0) {

                    // Lap rows are bold navy at full size in every column; section rows are normal
                    // black at 0.8 size, except the time column.
                    if (ligneTour) {
                        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        p.setTextSize(tailleOptimalCar);
                        p.setARGB(255, 0, 0, 128);     	// bleu nuit pour les lignes de tour
                        c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 2, p);

                    } else {
                        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                        p.setARGB(255, 0, 0, 0);
                        // In the time column of a section row, the four branches differ only in
                        // the section tested; each appends the vitesse set in column 2 of this row
                        // and shrinks the text to 0.7 so both fit.
                        if (j == 2 && tableAffichage.get(i).tempsSection1 > 0) {
                            p.setTextSize(tailleOptimalCar * 0.7f);
                            carte = carte + "  " + vitesse;
                            c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 2, p);
                        } else if (j == 2 && tableAffichage.get(i).tempsSection2 > 0) {
                            p.setTextSize(tailleOptimalCar * 0.7f);
                            carte = carte + "  " + vitesse;
                            c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 2, p);
                        } else if (j == 2 && tableAffichage.get(i).tempsSection3 > 0) {
                            p.setTextSize(tailleOptimalCar * 0.7f);
                            carte = carte + "  " + vitesse;
                            c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 2, p);
                        } else if (j == 2 && tableAffichage.get(i).tempsSection4 > 0) {
                            p.setTextSize(tailleOptimalCar * 0.7f);
                            carte = carte + "  " + vitesse;
                            c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 2, p);
                        } else {
                            p.setTextSize(tailleOptimalCar * 0.8f);
                            c.drawText(carte, x + (l - p.measureText(carte)) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 2, p);
                        }
                    }
                }
                x = x + l + 2;        // tracage des colonnes
            }
        }
        // Padding fills the empty slots up to slot 12 with the same tints, across seven columns.
        if (i < 14)
            for (int l = i; l < 13; l++) {        // Complète les lignes si besoin
                x = 0;
                for (int cl = 0; cl < 7; cl++) {
                    y = (l + 1) * height / 14;
                    float h = height / 14 - 4;
                    float le = width / 7 - 2;
                    switch (cl) {
                        case 0:
                            le = (3 * width / 2) / 7 - 2;
                            break;
                        case 1:
                            le = (width / 2) / 7 - 2;
                            break;
                    }
                    if ((l % 2) > 0) p.setARGB(255, 255, 255, 255);
                    else p.setARGB(255, 220, 255, 220);        // choix de la couleur du fond
                    c.drawRect(x + 2, y + 2, x + le, y + h, p);
                    x = x + le + 2;
                }
            }
        if (MainActivity.tableSolo.size() > 0) {        // affichage de la légende dans la colonne pilote
            // The legend panel covers the pilot column below the header, as on simple screen 2,
            // and its values use 0.8 of the optimal size.
            float hLigne = height / 14;
            float h = hLigne - 4;
            float l = width * 1.5f / 7;        // largeur de la colonne pilote
            p.setARGB(255, 255, 255, 255);
            c.drawRect(2, hLigne + 2, l - 2, height - 4, p);        // fond blanc de la légende
            float tailleValeur = tailleOptimalCar * 0.8f;
            p.setTextSize(tailleValeur);
            // Rows 0 to 9 take a label and a value, row 10 stays blank and row 11 holds the limit
            // note. Rows 4 to 7 show the best section times, or nothing when a best is unset.
            for (i = 0; i < 12; i++) {
                y = (i + 1) * height / 14;
                p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                switch (i) {
                    case 0:                // tours réalisés / prévus
                        titre = " R\u00e9al./Pr\u00e9v. :";
                        break;
                    case 1:                // duree
                        titre = " Dur\u00e9e Totale :";
                        break;
                    case 2:                // temps tour moyen
                        titre = " Temps moy. :";
                        break;
                    case 3:                // meilleur temps
                        titre = " Plus Rapide :";
                        break;
                    case 4:                // Meilleure section 1
                        titre = " Sect. 1 :";
                        break;
                    case 5:                // Meilleure section 2
                        titre = " Sect. 2 :";
                        break;
                    case 6:                // Meilleure section 3
                        titre = " Sect. 3 :";
                        break;
                    case 7:                // Meilleure section 4
                        titre = " Sect. 4 :";
                        break;
                    case 8:                // plus mauvais temps
                        titre = " Plus Lent :";
                        break;
                    case 9:                // Dispersion des temps
                        titre = " Disp. :";
                        break;
                    case 11:                // temps limite
                        p.setTextSize(tailleOptimalCar / 1.5f);
                        titre = " ( Limite de Temps :   " + maxTime / 1000 + " s )";
                        break;
                }
                p.setARGB(255, 0, 0, 0);            // écriture en noir
                if (i < 10) c.drawText(titre, 0, y + (h + p.getTextSize() * 0.95f) / 2 - 3, p); // centrage vertical et justifié à gauche
                else if (i == 11)
                    c.drawText(titre, (l - p.measureText(titre)) / 2, y + (h + p.getTextSize() * 0.95f) / 2 - 3, p);    // centrage horizontal et vertical

                p.setARGB(255, 0, 0, 255);            // écriture en bleu
                p.setTextSize(tailleValeur);
                switch (i) {
                    case 0:                // tours réalisés / prévus
                        String tour = MainActivity.tableSolo.get(MainActivity.tableSolo.size() - 1).tour + "";
                        // Done over planned, with the same formula and the same --- fallback as
                        // simple screen 2.
                        if (duree > 0)
                            titre = tour + " / " + ((int) (MainActivity.ParamDureeManche * nbreTours / duree) + 1);
                        else titre = tour + " / ---";
                        break;
                    case 1:                // duree totale
                        titre = Procedures.timingMMssSSS(MainActivity.tableSolo.get(MainActivity.tableSolo.size() - 1).timestamp - MainActivity.tableSolo.get(0).timestamp);
                        break;
                    case 2:                // temps tour moyen
                        if (nbreTours > 0) {
                            moyenne = duree / nbreTours;
                            titre = Procedures.timingMMssSSS(moyenne);
                        }
                        else titre = "00:00.000";
                        break;
                    case 3:                // meilleur temps
                        titre = Procedures.timingMMssSSS(meilleurTourVoiture);
                        p.setARGB(255, 0, 128, 0);            // écriture en vert
                        break;
                    case 4:                // Meilleure section 1
                        if (meilleureSection1 > 0)
                            titre = Procedures.timingMMssSSS(meilleureSection1);
                        else titre = "";
                        p.setARGB(255, 0, 128, 0);            // écriture en vert
                        break;
                    case 5:                // Meilleure section 2
                        if (meilleureSection2 > 0)
                            titre = Procedures.timingMMssSSS(meilleureSection2);
                        else titre = "";
                        p.setARGB(255, 0, 128, 0);            // écriture en vert
                        break;
                    case 6:                // Meilleure section 3
                        titre = meilleureSection3 > 0 ? Procedures.timingMMssSSS(meilleureSection3) : "";
                        p.setARGB(255, 0, 128, 0);            // écriture en vert
                        break;
                    case 7:                // Meilleure section 4
                        titre = meilleureSection4 > 0 ? Procedures.timingMMssSSS(meilleureSection4) : "";
                        p.setARGB(255, 0, 128, 0);            // écriture en vert
                        break;
                    case 8:                // plus mauvais temps
                        p.setARGB(255, 255, 0, 0);            // écriture en rouge
                        titre = Procedures.timingMMssSSS(pireTourVoiture);
                        break;
                    case 9:                // Dispersion des temps
                        if (nbreTours > 0) {
                            long dispersion = 0;
                            for (int tcl = 0; tcl < MainActivity.tableSolo.size(); tcl++)            // Calcul de la dispersion des temps
                                if (MainActivity.tableSolo.get(tcl).temps >= minTime && (maxTime == 0 || MainActivity.tableSolo.get(tcl).temps <= maxTime))
                                    dispersion = (long) (dispersion + Math.pow(MainActivity.tableSolo.get(tcl).temps - moyenne, 2));
                            // The dispersion is computed as on simple screen 2, and it relies on
                            // moyenne having been set by row 2 earlier in this loop.
                            dispersion = (long) Math.sqrt(dispersion / nbreTours) * 2; // facteur 2 pour avoir l'écart positif et négatif par rapport à la moyenne
                            titre = Procedures.timingMMssSSS(dispersion);
                        } else titre = "00:00.000";
                        break;
                }
                if (i < 10) {
                    // Section bests are written in normal weight and the other values in bold, all
                    // starting at the same template offset as on simple screen 2.
                    if (i >= 4 && i <= 7) p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)); // temps des sections
                    else p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    c.drawText(titre, l - p.measureText("00:00.000  "), y + (h + p.getTextSize() * 0.95f) / 2 - 3, p);
                }
            }
        }
        return offsetEcranActif;
    }


    /**
     * Picks one of eight light images by number (7 down to 1, anything else the base image) and
     * decodes it from resources on every call. It is scaled to 90 % of the canvas width, at most
     * 1024 pixels, keeping its aspect ratio, and centred on the canvas.
     */
    private static void feuTricolore(int feuTricolore, Canvas c) {
        Paint p = new Paint();
        Bitmap feu;
        if (feuTricolore == 7)
            feu = BitmapFactory.decodeResource(MainActivity.context.getResources(), R.drawable.feu7);
        else if (feuTricolore == 6)
            feu = BitmapFactory.decodeResource(MainActivity.context.getResources(), R.drawable.feu6);
        else if (feuTricolore == 5)
            feu = BitmapFactory.decodeResource(MainActivity.context.getResources(), R.drawable.feu5);
        else if (feuTricolore == 4)
            feu = BitmapFactory.decodeResource(MainActivity.context.getResources(), R.drawable.feu4);
        else if (feuTricolore == 3)
            feu = BitmapFactory.decodeResource(MainActivity.context.getResources(), R.drawable.feu3);
        else if (feuTricolore == 2)
            feu = BitmapFactory.decodeResource(MainActivity.context.getResources(), R.drawable.feu2);
        else if (feuTricolore == 1)
            feu = BitmapFactory.decodeResource(MainActivity.context.getResources(), R.drawable.feu1);
        else
            feu = BitmapFactory.decodeResource(MainActivity.context.getResources(), R.drawable.feu);

        // A canvas 800 wide with a 400 by 200 image gives 720 by 360; a canvas 1600 wide gives
        // 1440, cut to 1024, so the same image becomes 1024 by 512.
        float taille = c.getWidth() * 0.9f;
        float hauteur = feu.getHeight();
        if (taille > 1024)
            taille = 1024;
        int newWidth = (int) taille;            // largeur de l'image limitée à 1024
        int newHeight = (int) (hauteur * (taille / feu.getWidth()));            // on conserve les proportions de l'image
        feu = Bitmap.createScaledBitmap(feu, newWidth, newHeight, false);
        // Since this is drawn after the screen, the light covers the middle of the table or graph
        // beneath it.
        c.drawBitmap(feu, (c.getWidth() - feu.getWidth()) / 2f, (c.getHeight() - feu.getHeight()) / 2f, p);    // image centrée en x et y
    }


    /**
     * Dumps MainActivity.tramesHexa straight onto the surface in bold monospace, bypassing the
     * buffer used by afficherEcran: two heading lines for the current mode, a blank line, then the
     * frames, newest first.
     */
    static void afficherTramesHexa() {
        // Nothing is drawn when the surface is invalid or lockCanvas gives null; once a canvas is
        // obtained, it is always posted at the end.
        if (MainActivity.mainSurfaceViewHolder.getSurface().isValid()) {
            Canvas c = MainActivity.mainSurfaceViewHolder.lockCanvas();
            if (c == null) return;
            c.drawColor(Color.WHITE);
            Paint p = new Paint();
            p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

            p.setTextSize(24);
            float y = p.getTextSize();
            // The two heading lines depend only on ParamModeExpert.
            if (!MainActivity.ParamModeExpert) {        // Mode classique
                c.drawText("Nbre Octets|Cksum|84|Id puce  |TimeStamp|Comm|Pw/arche|", 10, y, p);
                y = y + p.getTextSize();
                c.drawText("Nbre Octets|Cksum|83|TimeStamp| - - - - |", 10, y, p);
            } else {
                c.drawText("Header|Frame|Arche|Version|CRC", 10, y, p);
                y = y + p.getTextSize();
                c.drawText("Header|Frame|Arche|TimeStamp|TAG|CRC", 10, y, p);
            }

            // At size 24 the headings sit on baselines 24 and 48, this step skips a line, and the
            // first frame lands on 96.
            y = y + p.getTextSize();
            for (int i = MainActivity.tramesHexa.size() - 1; i >= 0; i--) {        // trames les plus récentes en premier
                y = y + p.getTextSize();
                c.drawText(MainActivity.tramesHexa.get(i), 10, y, p);
                // The loop stops after the first line whose baseline passes the height less one
                // text size, so at most one line reaches into the last text-high strip.
                if (y > c.getHeight() - p.getTextSize()) break;
            }
            // Posting hands the drawn canvas to the surface; the next afficherEcran call draws
            // over it entirely.
            MainActivity.mainSurfaceViewHolder.unlockCanvasAndPost(c);
        }
    }
}
