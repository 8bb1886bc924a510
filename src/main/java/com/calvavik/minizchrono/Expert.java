/*
 * Draws the lap chart of one car into an off-screen bitmap and hands it to the expert ImageView.
 * The canvas is split at half height. The top half holds a tension curve on a 3.6 to 5.2 scale.
 * The bottom half holds lap times, scaled to a ceiling rounded up to 5-second steps. It reads
 * shared MainActivity state (tableCourse, tableSolo, the selected car and the time bounds), may
 * set idVoitureSelectionnee and bmpTamponExpert, and calls Procedures.analyserTramesPilote before
 * it scans tableSolo. Mode 1 smooths the tension into a curve, mode 2 joins laps with straight
 * segments, and mode 0 takes the mode from the radio buttons.
 */
package com.calvavik.minizchrono;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.calvavik.minizchrono.MainActivity.*;

public class Expert {

    /* ------------------------------------------------------------------------------------------ */
	/*                                           AfficherEcran                                    */
	/*                                 Affiche les courbes des voitures                           */
	/* ------------------------------------------------------------------------------------------ */
    @SuppressWarnings("deprecation")
	static void AfficherEcran(int casAffichage)  {
        // Nothing is drawn while the race table is empty, so the ImageView keeps whatever image it
        // already had.
        if (tableCourse.size() == 0) return;

        int xScreen, yScreen;
        float offsetY;

        // Création du tampon en mémoire vidéo et liaison avec l'affichage
        if (bmpTamponExpert == null) {
            // The bitmap is created once, at the ImageView's size on the first call, and every
            // later call draws into the same bitmap. The view must already be laid out, because
            // createBitmap throws when the width or height is zero.
            bmpTamponExpert = Bitmap.createBitmap(ficheExpertImageView.getWidth(), ficheExpertImageView.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bmpTamponExpert);
        // Paramètres de départ
        xScreen = canvas.getWidth();
        yScreen = canvas.getHeight();
        // The upper half, from 0 to offsetY, takes the tension grid and curve. The lower half,
        // from offsetY to 2*offsetY, takes the lap times, with 0 at the bottom edge.
        offsetY = yScreen / 2.0f;
        
        // Clears the reused bitmap so nothing from the previous drawing shows through.
        canvas.drawColor(Color.WHITE);

        Paint loCrayon = new Paint();
        // Ajustement de la taille de texte aux nombre de colonnes affichées
        float loTaillePolice = 16.0f;
        // Grows the text size one step at a time until "Plus Rapide" is as wide as a sixth of two
        // thirds of the screen, less 5 px; a 1080 px width gives a target of 115 px.
        // loTaillePolice ends one step above the last size set, and it stays 16 if the default
        // size already reaches the target. Only half of it is used below.
        while( loCrayon.measureText("Plus Rapide") < (xScreen*2.0f/3.0f/6.0f - 5.0f)){
            loCrayon.setTextSize(loTaillePolice);
            loTaillePolice++;
        }
	    loCrayon.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	    loCrayon.setStyle(Paint.Style.FILL);
	    loCrayon.setAntiAlias(true);
	    loCrayon.setStrokeWidth(2);
	    
        // Calcul des temps maxi et mini à afficher en fonction des tours
        int loTempsSecu = ParamTempsSecu*1000;
        // The options hold seconds, so they are converted to milliseconds. A positive value from
        // the file overrides each option. A limit of 0 means there is no upper bound in the
        // branches below.
        int loLimiteTemps = ParamLimiteTemps*1000;
        if ( fichierTempsSecu > 0) loTempsSecu = fichierTempsSecu*1000;
        if ( fichierLimiteTemps > 0 )  loLimiteTemps = fichierLimiteTemps*1000;
        // Falls back to the first car of the race when none is selected, and writes that choice
        // back to the shared field.
        if(idVoitureSelectionnee == 0 && tableCourse.size() > 0) idVoitureSelectionnee = tableCourse.get(0).id;
        
        int loNbrTours = 0;
        // If several entries share the id, the last match sets the lap count. If none matches, the
        // count stays 0, and both chart modes then skip all their drawing.
        for(int i = 0; i < tableCourse.size(); i++){
        	if(tableCourse.get(i).id == idVoitureSelectionnee) loNbrTours = tableCourse.get(i).tour;
        }
        // Called with the car chosen just above, before tableSolo is read below.
        Procedures.analyserTramesPilote(idVoitureSelectionnee);
        
        // Recherche du meilleur tour dans les trames selon conditions de temps mini/maxi
        int loMeilleurTemps  = 0;   // Millisecondes du meilleur temps
        int loPireTemps = 0;   // Millisecondes du temps maxi (pour ajustement affichage)
        int loNumeroTour = 0;       // Numéro du tour le plus rapide
        // Among times >= the safety time and <= the limit (when set), the smallest goes into
        // loMeilleurTemps with its tour in loNumeroTour, and the largest goes into loPireTemps.
        // Ties keep the first lap. Both stay 0 if no time qualifies.
        for (int i = 0; i < tableSolo.size(); i++) {
            if(loMeilleurTemps == 0 && tableSolo.get(i).temps >= loTempsSecu) {
                if(loLimiteTemps == 0) {
                    loMeilleurTemps = tableSolo.get(i).temps;
                    loNumeroTour = tableSolo.get(i).tour;
                }
                else if(tableSolo.get(i).temps <= loLimiteTemps){
                    loMeilleurTemps = tableSolo.get(i).temps;
                    loNumeroTour = tableSolo.get(i).tour;
                }
            } else if(tableSolo.get(i).temps >= loTempsSecu && tableSolo.get(i).temps < loMeilleurTemps){
                if(loLimiteTemps == 0) {
                    loMeilleurTemps = tableSolo.get(i).temps;
                    loNumeroTour = tableSolo.get(i).tour;
                }
                else if(tableSolo.get(i).temps <= loLimiteTemps){
                    loMeilleurTemps = tableSolo.get(i).temps;
                    loNumeroTour = tableSolo.get(i).tour;
                }
            }

            if(loPireTemps == 0 && tableSolo.get(i).temps >= loTempsSecu){
	            if(loLimiteTemps == 0) {
		            loPireTemps = tableSolo.get(i).temps;
	            }
	            else if(tableSolo.get(i).temps <= loLimiteTemps){
		            loPireTemps = tableSolo.get(i).temps;
	            }
			} else if(tableSolo.get(i).temps >= loTempsSecu && tableSolo.get(i).temps > loPireTemps){
				if(loLimiteTemps == 0) {
					loPireTemps = tableSolo.get(i).temps;
				}
				else if(tableSolo.get(i).temps <= loLimiteTemps){
					loPireTemps = tableSolo.get(i).temps;
				}
			}
        }
        
        // On gère le radioGroup si pas encore sélectionné
        if(casAffichage == 0) {
            // Mode 0 leaves the choice to the radio buttons. Mode 3, or any value other than 1 or
            // 2, matches no branch below and leaves only the white background.
            if (ficheExpertRadioGroupRadio1.isChecked()) casAffichage = 1;
            else if (ficheExpertRadioGroupRadio2.isChecked()) casAffichage = 2;
            else casAffichage = 3;
        }
	    
	    if ( casAffichage == 1) {
	        float loHauteur;                    // Variable pour le calcul de la hauteur du temps
		    float loLargeurUnit;                // Largeur d'un tour en pixels
		    float loTpsMax;

            float loRayonRond;                   // Variable pour la gestion de la taille des ronds
            // Gives each lap one column across the full width. With 0 laps the width is infinite,
            // but the drawing is then skipped.
            loLargeurUnit = xScreen / (float)loNbrTours;
            if(loLimiteTemps == 0) loTpsMax = loPireTemps;
            else loTpsMax = loLimiteTemps;
            // Rounds the ceiling up to the next multiple of 5000 ms strictly above it. For
            // example, 12300 gives 17300/5000 = 3.46, truncated to 3, so 15000; an exact 15000
            // gives 20000.
            loTpsMax = ((int)((loTpsMax+5000.0f)/5000.0f))*(5000.0f);       // Conversion en int pour supprimer la partie décimale
            // Dots shrink as the lap count grows: radius 2 above 100 laps, 3 above 50, 4 above 25,
            // otherwise 5.
            loRayonRond = (loNbrTours > 100 ? 2 : loNbrTours > 50 ? 3 : loNbrTours > 25 ? 4 : 5);

            if (loNbrTours > 0) {
                // On calcule la position et l'affichage des courbes
                float loAffichageX;
                float loAffichageYcir;

                // Dessin des lignes de la grille pour la Tension
                loCrayon.setTextSize(loTaillePolice / 2.0f);
                float tension = 200.0f;
                // Draws seven lines at eighths of the upper half (200 to 1400 out of 1600). The
                // labels 3.8 to 5.0 are placed at (1 - tension/1600) of the half, so higher values
                // sit nearer the top. Because the set of heights is symmetric, each label still
                // sits 5 px above one of the lines.
                while (tension < 1600) {
                    loCrayon.setARGB(255, 230, 230, 230);
                    loHauteur = (tension * offsetY) / 1600;
                    canvas.drawLine(0, loHauteur, xScreen, loHauteur, loCrayon);
                    loCrayon.setARGB(255, 0, 0, 255);
                    canvas.drawText(String.format(Locale.US, "%.1f", 3.6f + (tension / 1000.0f)), 10, ((1.0f - (tension / 1600.0f)) * offsetY) - 5.0f, loCrayon);
                    tension = tension + 200.0f;
                }
                // Dessin des lignes de la grille pour la vitesse
                int temps = 0;
                // Labels are in seconds and sit at 2*offsetY minus temps/loTpsMax of the half,
                // which is the same scale the lap points use. With a ceiling of 15000, the lines
                // fall at offsetY, 4/3 and 5/3 of offsetY. The labels 0, 5 and 10 sit at the
                // bottom edge, 5/3 and 4/3.
                while (temps < loTpsMax) {
                    loCrayon.setARGB(255, 230, 230, 230);
                    loHauteur = temps / loTpsMax;
                    canvas.drawLine(0, (loHauteur + 1.0f) * offsetY, xScreen, (loHauteur + 1.0f) * offsetY, loCrayon);
                    loCrayon.setARGB(255, 255, 0, 0);
                    canvas.drawText(String.valueOf((int) (temps / 1000.0f)), 10, ((2.0f - loHauteur) * offsetY) - 5.0f, loCrayon);
                    temps = temps + 5000;
                }
	            // xPrec and yPrec hold the previous lap point, with yPrec as a height above the
	            // bottom edge. Because both start at 0, the first segment rises from the
	            // bottom-left corner.
	            float xPrec = 0.0f;
	            float yPrec = 0.0f;
	            float yPrec2 = 0.0f;
	            float yPrec3 = 0.0f;
	            float xPrec2 = 0.0f;
	            float loAffichageYtemp = 0.0f;
	            Path path = new Path();
	            // Holds the tension points until they are smoothed into the path after the loop.
	            class Point {
		            private float x;
		            private float y;
	            }
	            List<Point> listePoints = new ArrayList<>();
	            // flag steps through the three-lap average below. num counts plotted laps from 0
	            // and drives the lap labels and the best-lap match.
	            int flag = 0;
	            int num = 0;
	            loAffichageX = loLargeurUnit;
                // Starts at index 1. Entries under the safety time take no column, so x advances
                // one unit only for each plotted lap.
                for (int i = 1; i < tableSolo.size(); i++) {
                    // Affichage s'il y a un temps et qu'il est >= au temps de sécurité
                    if (tableSolo.get(i).temps >= loTempsSecu) {
                        // Affichage de la grille de fond verticale
                        loCrayon.setARGB(255, 230, 230, 230);
                        // The vertical grid thins out as laps grow: a line on every lap under 50
                        // laps, on every fifth under 100, and on every twentieth otherwise.
                        if (loNbrTours < 50) {
                            canvas.drawLine(loAffichageX, 5, loAffichageX, offsetY * 2.0f, loCrayon);
                        } else if (loNbrTours < 100) {
                            if ((num + 1) % 5 == 0) {
                                canvas.drawLine(loAffichageX, 5, loAffichageX, offsetY * 2.0f, loCrayon);
                            }
                        } else {
                            if ((num + 1) % 20 == 0) {
                                canvas.drawLine(loAffichageX, 5, loAffichageX, offsetY * 2.0f, loCrayon);
                            }
                        }
                        // Calcul de la hauteur du temps en fonction du temps maxi
                        loHauteur = (tableSolo.get(i).temps * offsetY) / loTpsMax;
                        // Affichage des temps
                        loCrayon.setARGB(255, 255, 0, 0);
                        // Ajustement pour affichage secu/limite
                        if (loLimiteTemps > 0) {
                            // A lap within the limit gets a red segment and a dot, and the dots
                            // are dropped from 200 laps on. A lap beyond the limit gets a light
                            // grey segment down to the bottom edge, and zeroing loHauteur makes
                            // the next segment start from there.
                            if (tableSolo.get(i).temps <= loLimiteTemps) {
                                loAffichageYcir=(2.0f*offsetY)-loHauteur;
                                canvas.drawLine(xPrec, (2.0f*offsetY)-yPrec, loAffichageX, loAffichageYcir, loCrayon);
	                            if (loNbrTours < 200) canvas.drawCircle(loAffichageX,loAffichageYcir,loRayonRond,loCrayon);
                            } else {
                                loCrayon.setARGB(255, 224, 224, 224);
                                canvas.drawLine(xPrec, (2.0f*offsetY)-yPrec, loAffichageX, 2.0f*offsetY, loCrayon);
                                loHauteur = 0;
                            }
                        } else {
                            // Without a limit, each lap is joined by a red segment with no dot.
                            canvas.drawLine(xPrec, (2.0f*offsetY)-yPrec, loAffichageX, (2.0f*offsetY)-loHauteur, loCrayon);
                        }
                        // Marks the previous point, which is the num-th plotted lap counted from
                        // 1, with a black dot and a smaller green one inside. The marker is drawn
                        // one iteration late, so a best lap that is the last one plotted gets no
                        // marker.
                        if (num == loNumeroTour) {
                            loCrayon.setARGB(255, 0, 0, 0);
                            canvas.drawCircle(xPrec, ((2.0f*offsetY) - yPrec), loRayonRond, loCrayon);
                            loCrayon.setARGB(255, 0, 255, 0);
	                        canvas.drawCircle(xPrec, ((2.0f * offsetY) - yPrec), loRayonRond/1.5f, loCrayon);
                        }
                        // Affichage des tours calculé automatiquement selon le nombre de tours
                        if (loNbrTours < 50) {
                            // Lap numbers sit just above the middle line. Under 50 laps they
                            // appear when num is even, giving 1, 3, 5 and so on; under 100 laps
                            // every fifth (5, 10 and so on); otherwise every twentieth.
                            if (num % 2 == 0) {
                                loCrayon.setTextSize(loTaillePolice / 2.0f);
                                loCrayon.setARGB(255, 0, 0, 0);
                                canvas.drawText(String.valueOf(num + 1), loAffichageX + 5, offsetY - 5, loCrayon);
                            }
                        } else if (loNbrTours < 100) {
                            if ((num + 1) % 5 == 0) {
                                loCrayon.setTextSize(loTaillePolice / 2.0f);
                                loCrayon.setARGB(255, 0, 0, 0);
                                canvas.drawText(String.valueOf(num + 1), loAffichageX + 5, offsetY - 5, loCrayon);
                            }
                        } else {
                            if ((num + 1) % 20 == 0) {
                                loCrayon.setTextSize(loTaillePolice / 2.0f);
                                loCrayon.setARGB(255, 0, 0, 0);
                                canvas.drawText(String.valueOf(num + 1), loAffichageX + 5, offsetY - 5, loCrayon);
                            }
                        }
	                    // The value 3.7 + tension*1.26/15 is placed at (value - 3.6)/1.6 of the
	                    // half above the middle, matching the grid labels. A raw 15 gives 4.96 and
	                    // a height of 0.85, so y = 0.15*offsetY, just below the 5.0 label.
	                    loAffichageYtemp = (((3.7f + (tableSolo.get(i).tension * 1.26f / 15.0f)-3.6f)*offsetY)/1.5999999f);
	                    // The first plotted lap opens the curve with its raw point, and its y also
	                    // seeds the first average.
	                    if(flag == 0) {
	                        Point point = new Point();
		                    point.x = loAffichageX;
		                    point.y = offsetY-loAffichageYtemp;
		                    listePoints.add(point);
		                    flag = 1;
	                    }
	                    // With flag at 1 the first y is kept, and with flag at 2 the second lap's
	                    // x and y are kept. From the third lap on, each lap adds a point at the
	                    // previous lap's x with the mean of the last three y values, then the
	                    // window shifts. For example, laps at y a, b and c add a point at the
	                    // second lap's x with (a+b+c)/3.
	                    if(flag == 1){
		                    yPrec2 = offsetY-loAffichageYtemp;
	                    }
	                    else if(flag == 2){
		                    yPrec3 = offsetY-loAffichageYtemp;
		                    xPrec2 = loAffichageX;
	                    }
	                    else {
		                    Point point = new Point();
		                    point.x = xPrec2;
		                    point.y = (yPrec2 + yPrec3 + (offsetY-loAffichageYtemp))/3.0f; // moyenne glissante sur trois valeurs de tension
		                    listePoints.add(point);
		                    xPrec2 = loAffichageX;
		                    yPrec2 = yPrec3;
		                    // Set to 2 so the increment below brings it back to 3 and the next lap
		                    // averages again.
		                    flag = 2;
		                    yPrec3 = offsetY-loAffichageYtemp;
	                    }
	                    flag++;

		                num = num + 1;
		                xPrec = loAffichageX;
		                yPrec = loHauteur;
                        loAffichageX = loAffichageX + loLargeurUnit; // Compensation décallage axe
                    }
                }
	            // Ends the curve at the right edge with the last tension. The point is added twice
	            // so the final quadTo ends exactly on it.
	            Point point = new Point();
	            point.x = xScreen;
	            point.y = offsetY-loAffichageYtemp;
	            listePoints.add(point);
		        listePoints.add(point);
		        // Each quadTo uses a point as its control and ends halfway to the next point. The
		        // curve therefore runs through the midpoints and rounds the corners at the points.
		        path.moveTo(listePoints.get( 0 ).x, listePoints.get( 0 ).y);
		        for ( int i = 1; i < listePoints.size(); i ++ ) {
			        path.quadTo(listePoints.get( i - 1 ).x,
					        listePoints.get( i - 1 ).y,
					        (listePoints.get( i - 1 ).x + listePoints.get( i ).x) / 2.0f,
					        (listePoints.get( i - 1 ).y + listePoints.get( i ).y) / 2.0f);
		        }
		        // Starting a new contour before close() leaves the smoothed curve open, so no line
		        // is drawn back to its first point.
		        path.moveTo(xScreen, offsetY-loAffichageYtemp);
		        path.close();
		        // The stroke style draws the path as a line instead of filling it.
		        loCrayon.setStyle(Paint.Style.STROKE);
			    loCrayon.setARGB(255, 0, 0, 255);
		        canvas.drawPath(path, loCrayon);
            }
        }
 		else if ( casAffichage == 2) {
            float loHauteur;                    // Variable pour le calcul de la hauteur du temps
            float loLargeurUnit;                // Largeur d'un tour en pixels
            float loTpsMax;

            float loRayonRond;
            // Same column width, ceiling and dot size as mode 1.
            loLargeurUnit = xScreen / (float)loNbrTours;
            if(loLimiteTemps == 0) loTpsMax = loPireTemps;
            else loTpsMax = loLimiteTemps;
            loTpsMax = ((int)((loTpsMax+5000.0f)/5000.0f))*(5000.0f);       // Conversion en int pour supprimer la partie décimale
            loRayonRond = (loNbrTours > 100 ? 2 : loNbrTours > 50 ? 3 : loNbrTours > 25 ? 4 : 5);
            // On affiche que si au moins un tour
            if (loNbrTours > 0 ) {
                // On calcule la position et l'affichage des courbes
                float loAffichageX;
                float loAffichageYcir;
                loAffichageX = loLargeurUnit;
                // These hold the previous lap's x, time height and tension height. An x of 0 means
                // no lap has been plotted yet.
                float loAffichageAvant = 0.0f;
                float loAffichageYtemp = 0.0f;
                float loAffichageAvantY = 0.0f;
                float loAffichageAvantT = 0.0f;
                int num = 0;
                
                // Dessin des lignes de la grille pour la Tension
                loCrayon.setTextSize(loTaillePolice / 2.0f);
                float tension = 200.0f;
                while (tension < 1600) {
                    loCrayon.setARGB(255, 230, 230, 230);
                    loHauteur = (tension * offsetY) / 1600;
                    canvas.drawLine(0, loHauteur, xScreen, loHauteur, loCrayon);
                    loCrayon.setARGB(255, 0, 0, 255);
                    canvas.drawText(String.format(Locale.US, "%.1f", 3.6f + (tension / 1000.0f)), 10, ((1.0f - (tension / 1600.0f)) * offsetY) - 5.0f, loCrayon);
                    tension = tension + 200.0f;
                }
                // Dessin des lignes de la grille pour la vitesse
                int temps = 0;
                while (temps < loTpsMax) {
                    loCrayon.setARGB(255, 230, 230, 230);
                    loHauteur = temps / loTpsMax;
                    canvas.drawLine(0, (loHauteur + 1.0f) * offsetY, xScreen, (loHauteur + 1.0f) * offsetY, loCrayon);
                    loCrayon.setARGB(255, 255, 0, 0);
                    canvas.drawText(String.valueOf((int) (temps / 1000.0f)), 10, ((2.0f - loHauteur) * offsetY) - 5.0f, loCrayon);
                    temps = temps + 5000;
                }
                // Affichage des valeurs selon le fichier déjà copié dans le tableSolo
                for (int i = 1; i < tableSolo.size(); i++) {
                    // Affichage s'il y a un temps et qu'il est >= au temps de sécurité
                    if (tableSolo.get(i).temps >= loTempsSecu) {
                        // Affichage de la grille de fond verticale
                        loCrayon.setARGB(255, 230, 230, 230);
                        if (loNbrTours < 50) {
                            canvas.drawLine(loAffichageX, 5, loAffichageX, offsetY * 2.0f, loCrayon);
                        } else if (loNbrTours < 100) {
                            if ((num + 1) % 5 == 0) {
                                canvas.drawLine(loAffichageX, 5, loAffichageX, offsetY * 2.0f, loCrayon);
                            }
                        } else {
                            if ((num + 1) % 20 == 0) {
                                canvas.drawLine(loAffichageX, 5, loAffichageX, offsetY * 2.0f, loCrayon);
                            }
                        }

                        // Calcul de la hauteur du temps en fonction du temps maxi
                        loHauteur = (tableSolo.get(i).temps * offsetY) / loTpsMax;
                        // Affichage des temps
                        loCrayon.setARGB(255, 255, 0, 0);
                        // Ajustement pour affichage secu/limite
                        if (loLimiteTemps > 0) {
                            if (tableSolo.get(i).temps <= loLimiteTemps) {
                                loAffichageYcir=(2.0f*offsetY)-loHauteur;
                                canvas.drawLine(loAffichageAvant, (2.0f*offsetY)-loAffichageAvantT, loAffichageX, loAffichageYcir, loCrayon);
	                            if (loNbrTours < 200) canvas.drawCircle(loAffichageX,loAffichageYcir,loRayonRond,loCrayon);
                            } else {
                                loCrayon.setARGB(255, 224, 224, 224);
                                canvas.drawLine(loAffichageAvant, (2.0f*offsetY)-loAffichageAvantT, loAffichageX, 2.0f*offsetY, loCrayon);
                                loHauteur = 0;
                            }
                        } else {
                            loAffichageYcir=(2.0f*offsetY)-loHauteur;
                            canvas.drawLine(loAffichageAvant, (2.0f*offsetY)-loAffichageAvantT, loAffichageX, loAffichageYcir, loCrayon);
                        }
                        // Same one-iteration-late best-lap marker as mode 1, drawn on the previous
                        // point.
                        if (num == loNumeroTour) {
                            loCrayon.setARGB(255, 0, 0, 0);
                            canvas.drawCircle(loAffichageAvant, ((2.0f*offsetY) - loAffichageAvantT), loRayonRond, loCrayon);
                            loCrayon.setARGB(255, 0, 255, 0);
                            canvas.drawCircle(loAffichageAvant, ((2.0f * offsetY) - loAffichageAvantT), loRayonRond/1.5f, loCrayon);
                        }
                        // Same tension scale as mode 1, but each value is used raw, without
                        // averaging.
                        loAffichageYtemp = (((3.7f + (tableSolo.get(i).tension * 1.26f / 15.0f)-3.6f)*offsetY)/1.5999999f);

	                    loCrayon.setARGB(255, 0, 0, 255);
                        // The first plotted lap has no previous tension, so a flat segment runs
                        // from the left edge at the lap's own height.
                        if(loAffichageAvant == 0.0f)
                        {
                            canvas.drawLine(loAffichageAvant, offsetY-loAffichageYtemp, loAffichageX, offsetY-loAffichageYtemp, loCrayon);
                        }
                        else
                        {
	                        // Each later lap is joined to the previous tension point by a straight
	                        // blue segment.
	                        canvas.drawLine(loAffichageAvant, offsetY-loAffichageAvantY, loAffichageX, offsetY-loAffichageYtemp, loCrayon);
                        }
                        // Affichage des tours calculé automatiquement selon le nombre de tours
                        if (loNbrTours < 50) {
                            if (num % 2 == 0) {
                                loCrayon.setTextSize(loTaillePolice / 2.0f);
                                loCrayon.setARGB(255, 0, 0, 0);
                                canvas.drawText(String.valueOf(num + 1), loAffichageX + 5, offsetY - 5, loCrayon);
                            }
                        } else if (loNbrTours < 100) {
                            if ((num + 1) % 5 == 0) {
                                loCrayon.setTextSize(loTaillePolice / 2.0f);
                                loCrayon.setARGB(255, 0, 0, 0);
                                canvas.drawText(String.valueOf(num + 1), loAffichageX + 5, offsetY - 5, loCrayon);
                            }
                        } else {
                            if ((num + 1) % 20 == 0) {
                                loCrayon.setTextSize(loTaillePolice / 2.0f);
                                loCrayon.setARGB(255, 0, 0, 0);
                                canvas.drawText(String.valueOf(num + 1), loAffichageX + 5, offsetY - 5, loCrayon);
                            }
                        }
                        // Stores this lap as the previous one. loAffichageAvantT keeps 0 for a lap
                        // beyond the limit, so the next time segment starts at the bottom edge.
                        num = num + 1;
                        loAffichageAvantY = loAffichageYtemp;
                        loAffichageAvant = loAffichageX;
                        loAffichageAvantT = loHauteur;
                        loAffichageX = loAffichageX + loLargeurUnit; // Compensation décallage axe
                    }
                }
            }
        }

		
		// Mise à jour de l'affichage
		((Activity) context).runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		        // runOnUiThread lets this method be called from any thread while the ImageView is
		        // updated on the UI thread. MainActivity.context must be an Activity for the cast.
		        ficheExpertImageView.setImageBitmap(bmpTamponExpert);
		    }
        });
		
    }
}
