package com.calvavik.minizchrono;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app: MainActivity through its real lifecycle under Robolectric, then writes what the
 * window shows (target/ecran-fenetre.png) and the race screen (target/ecran-course.png), both
 * with what the app copied to the screen stand-in.
 * Run it with: mvn -B test -Dtest=LancerApplication
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LancerApplication {

    @Test
    public void lancer() throws Exception {
        Activity activite = Etat.demarrer();
        View fenetre = activite.getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(fenetre.getWidth(), fenetre.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        fenetre.draw(canvas);
        // The stand-in's screen, where the app copied its buffer, shows where the SurfaceView
        // stands, under the two drawers
        Bitmap ecran = Etat.ecran(activite);
        int[] position = new int[2];
        activite.findViewById(R.id.mainSurfaceView).getLocationInWindow(position);
        canvas.drawBitmap(ecran, position[0], position[1], null);
        for (View tiroir : new View[]{MainActivity.slidingDrawerG, MainActivity.slidingDrawerD}) {
            tiroir.getLocationInWindow(position);
            canvas.save();
            canvas.translate(position[0], position[1]);
            tiroir.draw(canvas);
            canvas.restore();
        }
        enregistrer(image, "target/ecran-fenetre.png");
        enregistrer(ecran, "target/ecran-course.png");
    }

    private static void enregistrer(Bitmap image, String chemin) throws Exception {
        try (FileOutputStream sortie = new FileOutputStream(chemin)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
        }
        System.out.println("Ecrit : " + chemin);
    }
}
