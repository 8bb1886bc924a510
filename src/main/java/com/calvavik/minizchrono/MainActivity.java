/*
 * Runs the race screen and keeps, in static fields, the tables, settings and flags that the app's
 * other classes read and write. onCreate loads the settings before it builds the window, then
 * wires the buttons, the touch gestures, the two drawers and Wi-Fi Direct. Slow work such as the
 * start sequence, Bluetooth links, saving, sounds and network exchange runs on worker threads,
 * which reach the views only through runOnUiThread on the shared context. The race rows in
 * tableCourse and the bytes in tramesCourse are read or replaced under objetSynchro by the
 * end-of-race check, the Wi-Fi sender and the Wi-Fi client. With Wi-Fi Direct, the group owner
 * accepts clients on PORT_WIFI and pushes the whole race to each one, for example after a
 * long-press simulated passage, while each client reads these frames in a loop and swaps them into
 * its own tables.
 */
package com.calvavik.minizchrono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Ecran principal : la surface de course, la barre de boutons et les deux tiroirs (trophée à
 * gauche, courbes expert à droite). Tout l'état partagé de l'application est statique ici.
 */
public class MainActivity extends Activity {

    /**
     * Holds the activity itself and is set first in onCreate. Every static helper here casts it to
     * Activity to reach the UI thread or the window, so none of them may run before onCreate.
     */
    static Context context;
    /**
     * Lock taken around reads and replacements of tableCourse and tramesCourse. The end-of-race
     * check, the Wi-Fi sender and the Wi-Fi client all hold it, so none of them sees a table half
     * rebuilt by another thread.
     */
    static final Object objetSynchro = new Object();

    // Tables
    static List<TableCourse> tableCourse = new ArrayList<>();
    static List<TableCourse> tableSolo = new ArrayList<>();
    /**
     * tablePilotes is the full driver base, and a trophy copies only its checked entries into
     * tropheeTablePilotes.
     */
    static List<TablePilotes> tablePilotes = new ArrayList<>();
    static List<TablePilotes> tropheeTablePilotes = new ArrayList<>();
    /**
     * Raw received bytes. They are sent to Wi-Fi clients after the race rows, preceded by their
     * count.
     */
    static List<Byte> tramesCourse = new ArrayList<>();
    static List<Byte> octetsBT = new ArrayList<>();
    static List<String> tramesHexa = new ArrayList<>();
    static List<TableTrophee> tropheeTableCourses = new ArrayList<>();
    static List<TableTropheeClassement> tropheeTableClassement = new ArrayList<>();
    /**
     * peers and peersName are used by index: the picker shows peersName and maps the chosen
     * position straight to peers, so both lists must keep the same order and size.
     */
    static final List<WifiP2pDevice> peers = new ArrayList<>();
    static final List<String> peersName = new ArrayList<>();
    /**
     * Rebuilt over peersName each time the Wi-Fi picker opens.
     */
    static ArrayAdapter<String> peersAdapter;        // la liste affichée de peersName

    // Paramètres enregistrés dans config.txt (valeurs d'un premier démarrage)
    static int ParamTempsSecu = 7;
    static int ParamLimiteTemps = 0;
    /**
     * Round length in milliseconds. The default 300000 is shown as 5.0 minutes in the options
     * screen and as 05:00 on the start button.
     */
    static long ParamDureeManche = 300000;
    static boolean ParamSonBestLapSolo, ParamSonTrame, ParamTriCourse, ParamEcoEnergie, ParamPleinEcran, ParamModeExpert;
    /**
     * Number of graphs per page on screen 3, and also the step by which offsetGraphs moves. The
     * options screen rejects values below 1.
     */
    static int ParamNbreGraphs = 3;
    /**
     * ParamDelaiAvantStart is the number of one-second light steps before the start; with 0 the
     * lights go straight to '0'.
     */
    static int ParamDelaiAvantStart, ParamIdVoitureBestLap, tropheePopulationDesSeries, tropheeNbreDeManches;
    /**
     * Section lengths are entered as decimals in the options screen and stored here as floats.
     */
    static float longueurSection1, longueurSection2, longueurSection3, longueurSection4;
    static String ParamFtpServeur = "", ParamFtpUtilisateur = "", ParamFtpMotDePasse = "";    // compte de l'export FTP, saisi dans les options

    // Etat
    static int bestLap, indexFirstLine, idVoitureSelectionnee, idDerniereVoiture, nbreLignesAffichees, offsetGraphs, codeFeux;
    /**
     * Current screen, kept in the range 1 to 3 by the horizontal fling, which wraps at both ends.
     */
    static int modeAffichage = 1;
    /**
     * A value above zero replaces ParamTempsSecu or ParamLimiteTemps in what the owner sends to
     * Wi-Fi clients. A client stores the host's values here.
     */
    static int fichierTempsSecu, fichierLimiteTemps;
    /**
     * tropheeEtat follows the trophy button: 0 idle, 1 running, 2 finished.
     */
    static int tropheeEtat, tropheeManche, tropheeSerie, tropheeMeilleurTemps, tropheeMeilleurTempsId;
    /**
     * Compared with WiFiDirectBroadcastReceiver.SERVEUR to decide whether a simulated passage is
     * pushed to clients.
     */
    static int wifiModeClientServeur;
    /**
     * debutSeance is reset at creation and again when the lights reach '0'. The round countdown
     * measures from it.
     */
    static long debutSeance, tropheeDebutSeance;
    static float tropheePosInitListeX;
    /**
     * courseEnCours keeps the countdown loop alive and makes the start button act as a stop
     * button. courseTerminee stays set after a round so the options screen leaves the button text
     * alone.
     */
    static boolean courseEnCours, courseTerminee, modeScreenshot, afficherTramesHexa, ecoEnergieActive, wifiP2PActif;
    /**
     * Base name, without extension, of the last entry opened from the file list.
     */
    static String fichierOuvert = "";
    /**
     * Always ends with "/" because file and folder names are appended to it directly.
     */
    static String OpenFileDirData = "";
    static String OpenFileDirWeb = "";
    /**
     * hostIpWifi is the address the client connects to; localIpWifi is filled in by the client
     * from its own socket.
     */
    static String fichierFTP, hostIpWifi, localIpWifi;

    // Vues
    static SurfaceHolder mainSurfaceViewHolder;
    /**
     * View references are cached here so worker threads and static methods can change them through
     * runOnUiThread.
     */
    static Button mainButtonStartManche, mainButtonBluetooth;
    static ImageButton mainImageButtonAide, mainImageButtonArche1, mainImageButtonArche2, mainImageButtonArche3, mainImageButtonArche4, mainImageButtonWifi;
    static SlidingDrawer slidingDrawerD, slidingDrawerG;
    static TabHost tabHost;
    static ImageView ficheExpertImageView;
    static RadioButton ficheExpertRadioGroupRadio1, ficheExpertRadioGroupRadio2;

    // Images
    static Bitmap bmpTampon, bmpTamponExpert, bitmapSon;

    // Sons
    static SoundPool soundPoolBip, soundPoolBipBip, soundPoolBestLap, soundPoolBestLapSolo, soundPoolChkpoint, soundPoolConnexion;
    /**
     * Each sound ID belongs to the SoundPool of the same name and is only played through that
     * pool.
     */
    static int soundIDBip, soundIDBipBip, soundIDBestLap, soundIDBestLapSolo, soundIDChkpoint, soundIDConnexion;

    // Wi-Fi Direct : le propriétaire du groupe écoute les adresses de ses clients sur ce port
    static final int PORT_WIFI = 8988;
    /**
     * Opened lazily, the first time the Wi-Fi picker is shown with Wi-Fi Direct active, and kept
     * for the life of the process.
     */
    private static ServerSocket serveurWifi;
    /**
     * Output streams of connected clients, guarded by locking the list itself. The sender drops a
     * stream as soon as a write to it fails.
     */
    private static final List<DataOutputStream> clientsWifi = new ArrayList<>();
    private static WifiP2pManager wifiP2pManager;
    private static WifiP2pManager.Channel wifiP2pChannel;
    /**
     * Registered in onResume and unregistered in onPause, so Wi-Fi Direct events are handled only
     * while the activity is in front.
     */
    private WiFiDirectBroadcastReceiver wifiReceiver;
    private final IntentFilter wifiIntentFilter = new IntentFilter();

    /**
     * Sets context before anything else because toast and the other static helpers depend on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Data folder on external storage; the file browser starts here and never climbs above the
        // storage root.
        OpenFileDirData = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniZchrono/Data/";
        OpenFileDirWeb = "";
        // Settings are read before setContentView, because Android accepts requestWindowFeature
        // only before the content is set. A change to ParamPleinEcran therefore takes effect only
        // the next time the activity is created.
        Fichiers.chargerParametres();
        if (ParamPleinEcran) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.main);

        // Views are looked up after setContentView, which they need, and before anything else uses
        // the static references.
        mainButtonStartManche = findViewById(R.id.mainButtonStartManche);
        mainButtonBluetooth = findViewById(R.id.mainButtonBluetooth);
        mainImageButtonAide = findViewById(R.id.mainImageButtonAide);
        mainImageButtonArche1 = findViewById(R.id.mainImageButtonArche1);
        mainImageButtonArche2 = findViewById(R.id.mainImageButtonArche2);
        mainImageButtonArche3 = findViewById(R.id.mainImageButtonArche3);
        mainImageButtonArche4 = findViewById(R.id.mainImageButtonArche4);
        mainImageButtonWifi = findViewById(R.id.mainImageButtonWifi);
        slidingDrawerD = findViewById(R.id.slidingDrawerD);
        slidingDrawerG = findViewById(R.id.slidingDrawerG);
        tabHost = findViewById(R.id.tabHost);
        ficheExpertImageView = findViewById(R.id.ficheExpertImageView);
        ficheExpertRadioGroupRadio1 = findViewById(R.id.ficheExpertRadioGroupRadio1);
        ficheExpertRadioGroupRadio2 = findViewById(R.id.ficheExpertRadioGroupRadio2);

        // Sounds and the speaker bitmap are loaded before Procedures.initialiser and before any
        // button can start a round that plays them.
        Fichiers.chargerFichiersAudio();
        bitmapSon = BitmapFactory.decodeResource(getResources(), R.drawable.son);
        debutSeance = System.currentTimeMillis();
        Procedures.initialiser();

        // La table vide est dessinée dès que la surface existe
        final SurfaceView mainSurfaceView = findViewById(R.id.mainSurfaceView);
        mainSurfaceViewHolder = mainSurfaceView.getHolder();
        mainSurfaceViewHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Affichage.afficherEcran(0, 1, 0);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // Attaches the tap, fling and long-press handling to the race surface.
        ecranCourse(mainSurfaceView);

        // Boutons
        mainButtonStartManche.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button stops a running round or starts a new one. The start sequence
                // sleeps between light steps, so it runs on its own thread to keep the UI
                // responsive.
                if (courseEnCours) terminerCourse();
                else {
                    Procedures.initialiser();
                    new Thread(new TaskDepartManche()).start();
                }
            }
        });
        mainButtonBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choisirAppareilBluetooth();
            }
        });
        // The open listener is a static field because it calls itself again to show a new folder
        // after navigation.
        findViewById(R.id.mainButtonOuvrir).setOnClickListener(listenerButtonOpen);
        findViewById(R.id.mainButtonEnregistrer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A trophy in progress or finished (tropheeEtat not 0) is saved as a trophy file;
                // otherwise the round is saved in expert or simple format on a worker thread.
                if (tropheeEtat != 0) Trophee.tropheeEnregistrerFichier();
                else if (ParamModeExpert) new Thread(new Fichiers.TaskEnregistrerFichierData_Expert()).start();
                else new Thread(new Fichiers.TaskEnregistrerFichierData_Simple()).start();
            }
        });
        findViewById(R.id.mainButtonPilotes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ecranFichePilote(v);
            }
        });
        findViewById(R.id.mainButtonOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ecranOptions();
            }
        });
        mainImageButtonAide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside screenshot mode the help button only shows the version. In screenshot
                // mode it captures the left drawer's content when that drawer is open, and
                // otherwise the race screen.
                if (!modeScreenshot) {
                    new AlertDialog.Builder(context).setTitle(R.string.app_name)
                            .setMessage("Version " + BuildConfig.VERSION_NAME).setPositiveButton("OK", null).show();
                } else if (slidingDrawerG.isOpened()) Fichiers.enregistrerScreenshotsTrophee(slidingDrawerG.getContent());
                else Fichiers.enregistrerScreenshots();
            }
        });

        // Arches : identification
        final Runnable[] identifier = {new Bluetooth.TaskBluetoothIdentifier1_Expert(), new Bluetooth.TaskBluetoothIdentifier2_Expert(),
                new Bluetooth.TaskBluetoothIdentifier3_Expert(), new Bluetooth.TaskBluetoothIdentifier4_Expert()};
        // identifier[i] and arches[i] pair arch n with its identification task. Each click starts
        // a new Thread on the same Runnable instance, so that instance must not keep state from
        // one run to the next.
        final ImageButton[] arches = {mainImageButtonArche1, mainImageButtonArche2, mainImageButtonArche3, mainImageButtonArche4};
        for (int i = 0; i < 4; i++) {
            // Copies the task into a final local so that each listener captures its own task
            // rather than the loop counter.
            final Runnable tache = identifier[i];
            arches[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Thread(tache).start();
                }
            });
        }

        // Tiroir expert
        slidingDrawerD.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                // Opening the expert drawer draws view 0; the two radio buttons switch to views 1
                // and 2.
                Expert.AfficherEcran(0);
            }
        });
        ficheExpertRadioGroupRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Expert.AfficherEcran(1);
            }
        });
        ficheExpertRadioGroupRadio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Expert.AfficherEcran(2);
            }
        });

        // Needs tabHost, which was looked up above; it builds the tabs and shows the driver lists.
        ficheTrophee();

        // Wi-Fi Direct
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // getSystemService returns null on devices without Wi-Fi Direct. The channel then stays
        // null, and the receiver is built with null for both.
        if (wifiP2pManager != null) wifiP2pChannel = wifiP2pManager.initialize(this, getMainLooper(), null);
        wifiReceiver = new WiFiDirectBroadcastReceiver(wifiP2pManager, wifiP2pChannel);
        mainImageButtonWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choisirPeerWifi();
            }
        });
        // A long press leaves the current Wi-Fi Direct group. Returning true consumes the long
        // press, so the picker's click handler does not also fire.
        mainImageButtonWifi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (wifiP2pManager != null) wifiP2pManager.removeGroup(wifiP2pChannel, null);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must be paired with the unregister in onPause; unregistering a receiver that is not
        // registered throws.
        registerReceiver(wifiReceiver, wifiIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(wifiReceiver);
    }

    /**
     * Toast affiché depuis n'importe quel thread
     */
    static void toast(final String texte, final int duree) {
        ((Activity) context).runOnUiThread(new Runnable() {
            // Posts the Toast to the UI thread, so worker tasks can report errors safely; it still
            // requires context to be an Activity.
            @Override
            public void run() {
                Toast.makeText(context, texte, duree).show();
            }
        });
    }

    /**
     * Copie d'un son de res/raw dans un fichier
     */
    static void copierSon(int resId, String chemin) {
        try {
            InputStream in = context.getResources().openRawResource(resId);
            OutputStream out = new FileOutputStream(chemin);
            // Copies in 4096-byte chunks until read returns -1 at end of stream. Any IOException
            // is reported as a long toast instead of being thrown.
            byte[] tampon = new byte[4096];
            int lu;
            while ((lu = in.read(tampon)) > 0) out.write(tampon, 0, lu);
            in.close();
            out.close();
        } catch (IOException e) {
            toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Toucher de l'écran de course : un tap choisit la voiture de la ligne, un glissé horizontal
     * change d'écran, un glissé vertical fait défiler, un appui long simule un passage.
     */
    private void ecranCourse(final SurfaceView mainSurfaceView) {
        // One detector serves all three screens; each callback checks modeAffichage itself.
        final GestureDetector detecteur = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Ligne de tableAffichage sous le doigt sur l'écran 1 (la case 0 est l'entête), sinon -1
            private int ligneTouchee(MotionEvent e) {
                // Rows are hit-tested only on screen 1, and only when some lines are shown, which
                // also avoids dividing by zero.
                if (modeAffichage != 1 || nbreLignesAffichees == 0) return -1;
                // Each line takes an equal share of the height, and the first is the header.
                // Example: height 800 with 10 lines gives 80 px rows, so y = 250 gives 3 minus 1,
                // which is row 2 of tableAffichage; a touch in the header gives -1.
                int ligne = (int) (e.getY() / (mainSurfaceView.getHeight() / (float) nbreLignesAffichees)) - 1;
                return (ligne >= 0 && ligne < Affichage.tableAffichage.size()) ? ligne : -1;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap on a row selects that car and redraws screen 1; a tap outside the rows
                // does nothing.
                int ligne = ligneTouchee(e);
                if (ligne >= 0) {
                    idVoitureSelectionnee = Affichage.tableAffichage.get(ligne).id;
                    Affichage.afficherEcran(indexFirstLine, 1, 0);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Simulates a passage for the car on the touched row, or for the selected car if
                // the press is outside the rows. Simulation and analysis use the simple or expert
                // pair that matches the current mode.
                int ligne = ligneTouchee(e);
                int id = (ligne >= 0) ? Affichage.tableAffichage.get(ligne).id : idVoitureSelectionnee;
                if (!ParamModeExpert) {
                    Procedures.simulerTrames_Simple(id);
                    Procedures.analyserTramesCourse_Simple();
                } else {
                    Procedures.simulerTrames_Expert(id);
                    Procedures.analyserTramesCourse_Expert();
                }
                // Screen 2 shows the selected car's frames, so they are analysed again before the
                // redraw.
                if (modeAffichage == 2) Procedures.analyserTramesPilote(idVoitureSelectionnee);
                Affichage.afficherEcran(indexFirstLine, 0, 0);
                // When this device is the Wi-Fi group owner, the updated race is pushed to clients
                // on a separate thread, because the send blocks on the sockets.
                if (wifiModeClientServeur == WiFiDirectBroadcastReceiver.SERVEUR) new Thread(new TaskWifiEmissionData()).start();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vitesseX, float vitesseY) {
                // A mostly horizontal fling changes screens; leftward speed (negative) moves
                // forward and rightward moves back. Example: from screen 3 a left fling gives 4,
                // which wraps to 1; from screen 1 a right fling gives 0, which wraps to 3.
                if (Math.abs(vitesseX) > Math.abs(vitesseY)) {
                    int mode = modeAffichage + (vitesseX < 0 ? 1 : -1);
                    if (mode > 3) mode = 1;
                    if (mode < 1) mode = 3;
                    // Screen 2 needs the selected car's frames analysed before its first drawing.
                    if (mode == 2) Procedures.analyserTramesPilote(idVoitureSelectionnee);
                    indexFirstLine = Affichage.afficherEcran(0, mode, 0);
                } else if (modeAffichage == 3) {
                    // On screen 3 a vertical fling pages the graphs by ParamNbreGraphs, with an
                    // upward fling moving on. Example: 7 cars and 3 graphs per page give offsets
                    // 0, 3 and 6; from 6, paging on gives 9, which is at least 7 and goes back to
                    // 6; from 0, paging back gives -3, which is clamped to 0.
                    offsetGraphs += (vitesseY < 0) ? ParamNbreGraphs : -ParamNbreGraphs;
                    if (offsetGraphs >= tableCourse.size()) offsetGraphs -= ParamNbreGraphs;
                    if (offsetGraphs < 0) offsetGraphs = 0;
                    Affichage.afficherEcran(indexFirstLine, 3, 0);
                } else {
                    // Other screens scroll by one page minus one line, so one line stays visible
                    // across the move. Example: 10 lines shown gives a step of 9. The first line
                    // actually used is whatever afficherEcran returns.
                    int pas = (vitesseY < 0) ? nbreLignesAffichees - 1 : 1 - nbreLignesAffichees;
                    indexFirstLine = Affichage.afficherEcran(indexFirstLine + pas, 0, 0);
                }
                return true;
            }
        });
        mainSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // The first touch after dimming restores the system brightness and clears the
                // flag. The same touch still goes to the detector.
                if (ecoEnergieActive) {
                    luminosite(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
                    ecoEnergieActive = false;
                }
                return detecteur.onTouchEvent(e);
            }
        });
    }

    /**
     * Overrides the screen brightness of this window only. BRIGHTNESS_OVERRIDE_NONE hands control
     * back to the system setting. Both callers run it on the UI thread, as window attributes
     * require.
     */
    private static void luminosite(float valeur) {
        Window fenetre = ((Activity) context).getWindow();
        WindowManager.LayoutParams parametres = fenetre.getAttributes();
        parametres.screenBrightness = valeur;
        fenetre.setAttributes(parametres);
    }

    /**
     * Séquence de départ (feux), puis décompte de la manche sur le bouton de départ
     */
    static class TaskDepartManche implements Runnable {
        /**
         * Runs on its own thread because of the one-second sleeps. It shows each light step, then
         * keeps the start button's countdown up to date until the round ends.
         */
        @Override
        public void run() {
            for (int seconde = ParamDelaiAvantStart; seconde > 0; seconde--) {
                // The light code is a character from '5' down to '1', capped at '5'. Example: a
                // delay of 8 gives '5', '5', '5', '5', '4', '3', '2', '1', and then '0' after the
                // loop.
                codeFeux = '0' + Math.min(seconde, 5);
                Affichage.afficherEcran(indexFirstLine, 0, codeFeux);
                new Thread(new Bluetooth.TaskBluetoothShowFeux()).start();
                pause(1000);
            }
            // '0' marks the start. The lights and arches are reset before debutSeance is taken, so
            // race time counts from the end of the lights.
            codeFeux = '0';
            Affichage.afficherEcran(indexFirstLine, 0, codeFeux);
            new Thread(new Bluetooth.TaskBluetoothShowFeux()).start();
            if (ParamModeExpert) new Thread(new Bluetooth.TaskBluetoothResetArches_Expert()).start();
            else new Thread(new Bluetooth.TaskBluetoothResetArches_Simple()).start();
            debutSeance = System.currentTimeMillis();
            courseEnCours = true;
            final SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
            // Example: 300000 ms shows as "05:00". Minutes wrap at 60, so a round of an hour or
            // more shows only the minutes left over.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));        // une durée, pas une heure
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainButtonStartManche.setBackgroundResource(R.drawable.pattern_vert);
                }
            });
            while (courseEnCours) {
                // Time left is clamped at zero, so the button shows 00:00 once the round is over.
                final long reste = Math.max(0, ParamDureeManche - (System.currentTimeMillis() - debutSeance));
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainButtonStartManche.setText(format.format(reste));
                    }
                });
                // The round ends only when time is up and every car has finished. The loop also
                // stops when the start button clears courseEnCours, and terminerCourse clears it
                // as well, so no further sleep follows.
                if (reste == 0 && voituresArrivees()) terminerCourse();
                else pause(1000);
            }
        }
    }

    /**
     * True when every row has its end-of-race flag. An empty table gives true, so a round with no
     * cars ends as soon as its time runs out.
     */
    private static boolean voituresArrivees() {
        synchronized (objetSynchro) {
            for (TableCourse course : tableCourse) {
                if (!course.statutEndRace) return false;
            }
            return true;
        }
    }

    /**
     * Fin de manche : bip-bip, sauvegarde automatique et, en trophée, traitement de la course
     */
    static void terminerCourse() {
        // The flags are cleared first so that the countdown loop stops on its next check. This
        // method is called both from the start button on the UI thread and from the countdown
        // thread, which is why the button colour change is posted.
        courseEnCours = false;
        courseTerminee = true;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainButtonStartManche.setBackgroundResource(R.drawable.pattern_bleu);
            }
        });
        new Thread(new TaskNotificationBipBip()).start();
        // L'AutoSave est au format simple ; en mode expert, la course est enregistrée au format expert (dans Data)
        if (ParamModeExpert) new Thread(new Fichiers.TaskEnregistrerFichierData_Expert()).start();
        else new Thread(new Fichiers.TaskEnregistrerFichierDataAuto_Simple()).start();
        // The trophy result is processed only while a trophy is running (state 1), and on its own
        // thread.
        if (tropheeEtat == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Trophee.tropheeTraitementCourse();
                }
            }).start();
        }
    }

    /**
     * An interruption ends the pause early and sets the interrupt flag again, so the caller can
     * still see it.
     */
    private static void pause(long millisecondes) {
        try {
            Thread.sleep(millisecondes);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Choix d'un appareil appairé, puis de la liaison qu'il sert (chronomètre, arche ou feux)
     */
    private void choisirAppareilBluetooth() {
        // Returns early when the device has no Bluetooth adapter at all.
        if (Bluetooth.bluetoothAdapter == null) {
            toast("Pas de Bluetooth sur cet appareil", Toast.LENGTH_LONG);
            return;
        }
        // Bluetooth éteint : Android ne donne alors aucun appareil appairé
        if (!Bluetooth.bluetoothAdapter.isEnabled()) {
            toast("Activez le Bluetooth", Toast.LENGTH_LONG);
            return;
        }
        // Copied into a list so the dialog position can be mapped back to a device.
        final List<BluetoothDevice> appareils = new ArrayList<>(Bluetooth.bluetoothAdapter.getBondedDevices());
        if (appareils.isEmpty()) {
            toast("Aucun appareil appairé", Toast.LENGTH_LONG);
            return;
        }
        String[] noms = new String[appareils.size()];
        // Each entry shows the device name and its address on a second line.
        for (int i = 0; i < noms.length; i++) noms[i] = appareils.get(i).getName() + "\n" + appareils.get(i).getAddress();
        new AlertDialog.Builder(context).setTitle("Bluetooth").setItems(noms, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String adresse = appareils.get(which).getAddress();
                // Simple : chronomètre sur le socket 1 ; expert : arches 1 à 4 ; feux sur le socket 0
                final String[] liaisons = ParamModeExpert ? new String[]{"Arche 1", "Arche 2", "Arche 3", "Arche 4", "Feux"}
                        : new String[]{"Chronomètre", "Feux"};
                new AlertDialog.Builder(context).setTitle(adresse).setItems(liaisons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The last choice, the lights, uses socket 0, and every other choice uses
                        // its position plus one. Example: in simple mode "Chronomètre" gives 1 and
                        // "Feux" gives 0; in expert mode "Arche 3", at position 2, gives 3.
                        int index = (which == liaisons.length - 1) ? 0 : which + 1;
                        new Thread(new TaskBluetoothConnexion(adresse, index)).start();
                    }
                }).show();
            }
        }).show();
    }

    /**
     * Opens one Bluetooth link off the UI thread and, on success, starts the reception task for
     * that socket index.
     */
    static class TaskBluetoothConnexion implements Runnable {
        private final String adresse;
        private final int index;

        TaskBluetoothConnexion(String adresse, int index) {
            this.adresse = adresse;
            this.index = index;
        }

        @Override
        public void run() {
            // A result of 1 means Bluetooth is off and 2 means the connection failed. Any other
            // value is treated as a successful connection.
            int resultat = Bluetooth.activerConnexion(adresse, index);
            if (resultat == 1) toast("Activez le Bluetooth", Toast.LENGTH_LONG);
            else if (resultat == 2) toast("Connexion impossible", Toast.LENGTH_LONG);
            else {
                new Thread(new TaskNotificationConnexion()).start();
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainButtonBluetooth.setBackgroundResource(R.drawable.pattern_vert);
                    }
                });
                // Only a chronometer link (index 1) in simple mode, or arches 1 to 4 in expert
                // mode, get a reception thread. Index 0, the lights link, is left without one.
                Runnable reception = null;
                if (!ParamModeExpert) {
                    if (index == 1) reception = new Bluetooth.TaskBluetoothReception1_Simple();
                } else if (index == 1) reception = new Bluetooth.TaskBluetoothReception1_Expert();
                else if (index == 2) reception = new Bluetooth.TaskBluetoothReception2_Expert();
                else if (index == 3) reception = new Bluetooth.TaskBluetoothReception3_Expert();
                else if (index == 4) reception = new Bluetooth.TaskBluetoothReception4_Expert();
                if (reception != null) new Thread(reception).start();
            }
        }
    }

    /**
     * Liste des fichiers de OpenFileDirData : on monte, on entre dans un dossier ou on ouvre un
     * fichier .z, .t ou .png ; un appui long ouvre les options du fichier.
     */
    static View.OnClickListener listenerButtonOpen = new View.OnClickListener() {
        // Rebuilds the list every time it runs, including when it calls itself after moving
        // between folders.
        @Override
        public void onClick(final View vue) {
            File repertoire = new File(OpenFileDirData);
            // Creates the data folder if it is missing, and stops with a toast if that fails.
            if (!repertoire.exists() && !repertoire.mkdirs()) {
                toast("Erreur de création du répertoire " + OpenFileDirData, Toast.LENGTH_LONG);
                return;
            }
            final ArrayList<String> liste = new ArrayList<>();
            ArrayList<String> fichiers = new ArrayList<>();
            // listFiles returns null when the folder cannot be read; the list then holds only the
            // up entry.
            File[] contenu = repertoire.listFiles();
            if (contenu != null) {
                // Folders are shown as "[ name ]". Files ending in .z, .t or .png are shown
                // without their extension, so two files with the same base name show as two
                // identical entries.
                for (File f : contenu) {
                    String nom = f.getName();
                    if (f.isDirectory()) liste.add("[ " + nom + " ]");
                    else if (nom.endsWith(".z") || nom.endsWith(".t") || nom.endsWith(".png"))
                        fichiers.add(nom.substring(0, nom.lastIndexOf('.')));
                }
            }
            // Folders and files are sorted separately. The up entry goes first at position 0, then
            // the folders, then the files.
            Collections.sort(liste);
            Collections.sort(fichiers);
            liste.add(0, "[ ... ]");
            liste.addAll(fichiers);

            final ListView listView = new ListView(context);
            listView.setAdapter(new Directory(context, liste));
            final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(OpenFileDirData).setView(listView).create();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    String nom = liste.get(position);
                    dialog.dismiss();
                    // Position 0 moves up to the parent folder, except at the storage root, and
                    // then reopens the list in the new folder.
                    if (position == 0) {
                        // On ne remonte pas au-dessus de la carte
                        if (!OpenFileDirData.equals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"))
                            OpenFileDirData = new File(OpenFileDirData).getParent() + "/";
                        listenerButtonOpen.onClick(vue);
                    } else if (nom.startsWith("[") && nom.endsWith(" ]")) {        // un dossier, pas un fichier "[x]"
                        // Strips the leading "[ " and trailing " ]". Example: "[ Club ]" opens
                        // Club/.
                        OpenFileDirData = OpenFileDirData + nom.substring(2, nom.length() - 2) + "/";
                        listenerButtonOpen.onClick(vue);
                    } else {
                        // Extensions are tried in a fixed order: .z, then .t, then .png. Example:
                        // if both base.z and base.png exist, tapping either entry loads base.z.
                        fichierOuvert = nom;
                        String chemin = OpenFileDirData + nom;
                        if (new File(chemin + ".z").isFile()) Fichiers.chargerFichierData(chemin + ".z");
                        else if (new File(chemin + ".t").isFile()) Trophee.tropheeChargerFichier(chemin + ".t");
                        else {
                            ImageView image = new ImageView(context);
                            image.setImageBitmap(BitmapFactory.decodeFile(chemin + ".png"));
                            Dialog dialogImage = new Dialog(context);
                            dialogImage.setContentView(image);
                            dialogImage.show();
                        }
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    // A long press hands the dialog, the list, the names and the position to
                    // Fichiers.boutonOpenOptions, and consumes the press.
                    Fichiers.boutonOpenOptions(dialog, listView, liste, position);
                    return true;
                }
            });
            dialog.show();
        }
    };

    /**
     * Ecran de la base pilotes : un tap coche un pilote ; la base est enregistrée par l'import
     */
    static void ecranFichePilote(final View vue) {
        // The adapter works directly on tablePilotes, so each tap flips the checked flag of the
        // shared entry itself.
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Pilotes");
        dialog.setContentView(R.layout.fichepilotes);
        final ListePilotes adaptateur = new ListePilotes(context, tablePilotes);
        ListView listView = dialog.findViewById(R.id.fichePilotesListView);
        listView.setAdapter(adaptateur);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                tablePilotes.get(position).checked = !tablePilotes.get(position).checked;
                adaptateur.notifyDataSetChanged();
            }
        });
        dialog.findViewById(R.id.fichePilotesButtonImporter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is closed before the import and reopened by nothing here; the
                // original button view is passed to the importer.
                Fichiers.chargerFichierUcount(vue);
            }
        });
        dialog.findViewById(R.id.fichePilotesButtonFermer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Positions must match the values array in ecranOptions and the parsing order of t: time
     * settings, graphs, delay, best-lap car, trophy size and rounds, then the four sections.
     */
    private static final int[] champsOptions = {R.id.ficheOptionsEditTextTempsSecu, R.id.ficheOptionsEditTextLimiteTemps,
            R.id.ficheOptionsEditTextDureeManche, R.id.ficheOptionsEditTextNbreGraphs, R.id.ficheOptionsEditTextDelaiAvantStart,
            R.id.ficheOptionsEditTextIdVoitureBestLap, R.id.ficheOptionsEditTextPopulation, R.id.ficheOptionsEditTextNbreManches,
            R.id.ficheOptionsEditTextSection1, R.id.ficheOptionsEditTextSection2, R.id.ficheOptionsEditTextSection3,
            R.id.ficheOptionsEditTextSection4};
    /**
     * Positions must match etats and c. The last box is afficherTramesHexa, which is not a Param
     * setting but is edited here alongside them.
     */
    private static final int[] casesOptions = {R.id.ficheOptionsCheckBoxSonBestLapSolo, R.id.ficheOptionsCheckBoxSonTrame,
            R.id.ficheOptionsCheckBoxTriCourse, R.id.ficheOptionsCheckBoxEcoEnergie, R.id.ficheOptionsCheckBoxPleinEcran,
            R.id.ficheOptionsCheckBoxModeExpert, R.id.ficheOptionsCheckBoxTramesHexa};
    /**
     * Server, user name and password for the FTP export, in this order.
     */
    private static final int[] champsFtp = {R.id.ficheOptionsEditTextFtpServeur, R.id.ficheOptionsEditTextFtpUtilisateur,
            R.id.ficheOptionsEditTextFtpMotDePasse};

    /**
     * Ecran des options : tous les paramètres de config.txt et l'affichage des trames en hexa.
     * Une valeur vide ou non numérique est refusée et rien ne change.
     */
    static void ecranOptions() {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Options");
        dialog.setContentView(R.layout.ficheoptions);
        // The round length is shown in minutes as a float. Example: 300000 shows as "5.0" and
        // 90000 as "1.5".
        String[] valeurs = {String.valueOf(ParamTempsSecu), String.valueOf(ParamLimiteTemps), String.valueOf(ParamDureeManche / 60000f),
                String.valueOf(ParamNbreGraphs), String.valueOf(ParamDelaiAvantStart), String.valueOf(ParamIdVoitureBestLap),
                String.valueOf(tropheePopulationDesSeries), String.valueOf(tropheeNbreDeManches), String.valueOf(longueurSection1),
                String.valueOf(longueurSection2), String.valueOf(longueurSection3), String.valueOf(longueurSection4)};
        boolean[] etats = {ParamSonBestLapSolo, ParamSonTrame, ParamTriCourse, ParamEcoEnergie, ParamPleinEcran, ParamModeExpert, afficherTramesHexa};
        for (int i = 0; i < champsOptions.length; i++) ((EditText) dialog.findViewById(champsOptions[i])).setText(valeurs[i]);
        for (int i = 0; i < casesOptions.length; i++) ((CheckBox) dialog.findViewById(casesOptions[i])).setChecked(etats[i]);
        String[] compteFtp = {ParamFtpServeur, ParamFtpUtilisateur, ParamFtpMotDePasse};
        for (int i = 0; i < champsFtp.length; i++) ((EditText) dialog.findViewById(champsFtp[i])).setText(compteFtp[i]);
        dialog.findViewById(R.id.ficheOptionsButtonEnregistrer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is read and parsed before any setting is assigned. A bad field
                // therefore returns with a toast and leaves every setting unchanged.
                String[] t = new String[champsOptions.length];
                for (int i = 0; i < t.length; i++) t[i] = ((EditText) dialog.findViewById(champsOptions[i])).getText().toString().trim();
                boolean[] c = new boolean[casesOptions.length];
                for (int i = 0; i < c.length; i++) c[i] = ((CheckBox) dialog.findViewById(casesOptions[i])).isChecked();
                int tempsSecu, limiteTemps, nbreGraphs, delai, idBestLap, population, nbreManches;
                long dureeManche;
                float section1, section2, section3, section4;
                try {
                    tempsSecu = Integer.parseInt(t[0]);
                    limiteTemps = Integer.parseInt(t[1]);
                    // Minutes are converted back to milliseconds with rounding. Example: "1.5"
                    // gives 90000 and "0.01" gives 600.
                    dureeManche = Math.round(Double.parseDouble(t[2]) * 60000);
                    nbreGraphs = Integer.parseInt(t[3]);
                    delai = Integer.parseInt(t[4]);
                    idBestLap = Integer.parseInt(t[5]);
                    population = Integer.parseInt(t[6]);
                    nbreManches = Integer.parseInt(t[7]);
                    section1 = Float.parseFloat(t[8]);
                    section2 = Float.parseFloat(t[9]);
                    section3 = Float.parseFloat(t[10]);
                    section4 = Float.parseFloat(t[11]);
                } catch (NumberFormatException e) {
                    toast("Valeur incorrecte : " + e.getMessage(), Toast.LENGTH_LONG);
                    return;
                }
                // At least one graph per page is required, since this value is also the paging
                // step on screen 3.
                if (nbreGraphs < 1) {
                    toast("Au moins un graphe par écran", Toast.LENGTH_LONG);
                    return;
                }
                ParamTempsSecu = tempsSecu;
                ParamLimiteTemps = limiteTemps;
                ParamDureeManche = dureeManche;
                ParamNbreGraphs = nbreGraphs;
                ParamDelaiAvantStart = delai;
                ParamIdVoitureBestLap = idBestLap;
                tropheePopulationDesSeries = population;
                tropheeNbreDeManches = nbreManches;
                longueurSection1 = section1;
                longueurSection2 = section2;
                longueurSection3 = section3;
                longueurSection4 = section4;
                ParamSonBestLapSolo = c[0];
                ParamSonTrame = c[1];
                ParamTriCourse = c[2];
                ParamEcoEnergie = c[3];
                ParamPleinEcran = c[4];
                ParamModeExpert = c[5];
                afficherTramesHexa = c[6];
                ParamFtpServeur = ((EditText) dialog.findViewById(champsFtp[0])).getText().toString().trim();
                ParamFtpUtilisateur = ((EditText) dialog.findViewById(champsFtp[1])).getText().toString().trim();
                // The password is the only text field that is not trimmed, so any spaces the user
                // types are kept.
                ParamFtpMotDePasse = ((EditText) dialog.findViewById(champsFtp[2])).getText().toString();
                Fichiers.enregistrerParametres();
                dialog.dismiss();
                // The arch buttons are visible only in expert mode, and their visibility follows
                // the new setting at once.
                int visibilite = ParamModeExpert ? View.VISIBLE : View.INVISIBLE;
                mainImageButtonArche1.setVisibility(visibilite);
                mainImageButtonArche2.setVisibility(visibilite);
                mainImageButtonArche3.setVisibility(visibilite);
                mainImageButtonArche4.setVisibility(visibilite);
                // Entre deux manches, le bouton de départ montre la nouvelle durée (comme Procedures.initialiser)
                if (!courseEnCours && !courseTerminee) {
                    // The button keeps showing the elapsed countdown during a round and its final
                    // value after one, so it is refreshed only before the first round.
                    SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    mainButtonStartManche.setText(format.format(ParamDureeManche));
                }
                Affichage.afficherEcran(indexFirstLine, 0, 0);
            }
        });
        dialog.show();
    }

    /**
     * Tiroir trophée : onglet 1 choix des pilotes et lancement, onglet 2 les séries, onglet 3 le
     * classement
     */
    private void ficheTrophee() {
        // setup must be called before tabs are added, because the TabHost is found by id rather
        // than provided by a TabActivity.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("pilotes").setIndicator("Pilotes").setContent(R.id.ficheTab1G));
        tabHost.addTab(tabHost.newTabSpec("courses").setIndicator("Courses").setContent(R.id.ficheTab2GListView));
        tabHost.addTab(tabHost.newTabSpec("classement").setIndicator("Classement").setContent(R.id.ficheTab3GlistView));
        ((EditText) findViewById(R.id.ficheTab1GeditTextPopulation)).setText(String.valueOf(tropheePopulationDesSeries));
        ((EditText) findViewById(R.id.ficheTab1GeditTextNbreManches)).setText(String.valueOf(tropheeNbreDeManches));
        afficherListesTrophee(tablePilotes);

        ListView ficheTab1GlistView = findViewById(R.id.ficheTab1GlistView);
        ficheTab1GlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Drivers can be picked only while no trophy is running or finished.
                if (tropheeEtat == 0) {
                    TablePilotes pilote = (TablePilotes) parent.getItemAtPosition(position);
                    pilote.checked = !pilote.checked;
                    ((ArrayAdapter<?>) parent.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        slidingDrawerG.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                // The driver lists are refreshed on opening only when idle, so that during a
                // trophy they keep showing the trophy's own drivers.
                if (tropheeEtat == 0) afficherListesTrophee(tablePilotes);
            }
        });
        findViewById(R.id.ficheTab1Gbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boutonTrophee((Button) v);
            }
        });
    }

    /**
     * The first list shows whichever driver list is passed in: the full base when idle, or the
     * trophy's drivers once one has started.
     */
    private void afficherListesTrophee(List<TablePilotes> pilotes) {
        ((ListView) findViewById(R.id.ficheTab1GlistView)).setAdapter(new TropheeListePilotes(this, pilotes));
        ((ListView) findViewById(R.id.ficheTab2GListView)).setAdapter(new TropheeListeCourse(this, tropheeTableCourses));
        ((ListView) findViewById(R.id.ficheTab3GlistView)).setAdapter(new TropheeListeClassement(this, tropheeTableClassement));
    }

    /**
     * The button cycles through three states: 0 starts a trophy, 1 finishes it and computes the
     * standings, and any other state resets everything to 0.
     */
    private void boutonTrophee(Button bouton) {
        if (tropheeEtat == 0) {                             // Lancer
            // A trophy needs at least one checked driver.
            if (Trophee.tropheeNbrePilotes() == 0) {
                toast("Aucun pilote sélectionné", Toast.LENGTH_LONG);
                return;
            }
            // The heat size and number of rounds come from the drawer fields, and a bad value
            // stops the launch with nothing changed.
            try {
                tropheePopulationDesSeries = Integer.parseInt(((EditText) findViewById(R.id.ficheTab1GeditTextPopulation)).getText().toString().trim());
                tropheeNbreDeManches = Integer.parseInt(((EditText) findViewById(R.id.ficheTab1GeditTextNbreManches)).getText().toString().trim());
            } catch (NumberFormatException e) {
                toast("Valeur incorrecte : " + e.getMessage(), Toast.LENGTH_LONG);
                return;
            }
            // Saves the two trophy values along with the other settings.
            Fichiers.enregistrerParametres();
            tropheeTablePilotes.clear();
            tropheeTableClassement.clear();
            // Only checked drivers take part. Each one gets a standings row that shares its id,
            // with the driver's text id converted to an int.
            for (TablePilotes pilote : tablePilotes) {
                if (!pilote.checked) continue;
                tropheeTablePilotes.add(pilote);
                TableTropheeClassement classement = new TableTropheeClassement();
                classement.pilote = pilote.nom + " " + pilote.prenom;
                classement.club = pilote.club;
                classement.id = Integer.valueOf(pilote.id);
                classement.detail = "";
                classement.historique = "";
                tropheeTableClassement.add(classement);
            }
            // Counters start at round 1, heat 1, with no best time. The first round is then
            // generated from the heat size.
            tropheeDebutSeance = System.currentTimeMillis();
            tropheeManche = 1;
            tropheeSerie = 1;
            tropheeMeilleurTemps = 0;
            tropheeMeilleurTempsId = 0;
            Trophee.tropheeGenererPremiereManche(tropheePopulationDesSeries);
            tropheeEtat = 1;
            afficherListesTrophee(tropheeTablePilotes);
            tabHost.setCurrentTab(1);
            bouton.setText("Terminer");
        } else if (tropheeEtat == 1) {                      // Terminer
            // Overall standings are computed over the configured number of rounds before the
            // standings tab is shown.
            Trophee.tropheeCalculerClassementGeneral(tropheeNbreDeManches);
            tropheeEtat = 2;
            tabHost.setCurrentTab(2);
            bouton.setText("Reset ?");
            bouton.setBackgroundResource(R.drawable.pattern_vert);
        } else {                                            // Reset
            // Clears all three trophy tables and reloads the driver base before going back to the
            // idle state.
            tropheeTablePilotes.clear();
            tropheeTableCourses.clear();
            tropheeTableClassement.clear();
            Pilotes.chargerTablePilotes();
            tropheeEtat = 0;
            afficherListesTrophee(tablePilotes);
            tabHost.setCurrentTab(0);
            bouton.setText(R.string.lancer);
            bouton.setBackgroundResource(R.drawable.pattern_bleu);
        }
    }

    /**
     * Recherche des pairs Wi-Fi Direct et connexion au pair choisi
     */
    private void choisirPeerWifi() {
        // wifiP2PActif is not set anywhere in this class; the picker refuses to open until it is
        // true.
        if (!wifiP2PActif) {
            toast("Activez le Wi-Fi Direct", Toast.LENGTH_LONG);
            return;
        }
        // The listening socket is opened once, and its accept loop runs on its own thread.
        if (serveurWifi == null) {
            try {
                serveurWifi = new ServerSocket(PORT_WIFI);
                new Thread(new TaskWifiServeur()).start();
            } catch (IOException e) {
                toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
            }
        }
        // Discovery runs without a listener, so found peers reach the dialog only through updates
        // to peersName and peers.
        wifiP2pManager.discoverPeers(wifiP2pChannel, null);
        peersAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, peersName);
        new AlertDialog.Builder(context).setTitle("Wi-Fi Direct").setAdapter(peersAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WifiP2pConfig config = new WifiP2pConfig();
                // Reads the chosen peer under the peers lock, so the list cannot change between
                // the index lookup and the read.
                synchronized (peers) {
                    config.deviceAddress = peers.get(which).deviceAddress;
                }
                wifiP2pManager.connect(wifiP2pChannel, config, null);
            }
        }).show();
    }

    /**
     * Propriétaire du groupe : chaque client se connecte, envoie son adresse et reste connecté
     * pour recevoir la course.
     */
    static class TaskWifiServeur implements Runnable {
        /**
         * Loops forever accepting clients. A failure of accept itself ends the loop, and with it
         * this server thread.
         */
        @Override
        public void run() {
            while (true) {
                Socket client;
                try {
                    client = serveurWifi.accept();
                } catch (IOException e) {
                    toast("Exception: " + e.toString(), Toast.LENGTH_LONG);
                    return;
                }
                try {
                    // Un client qui part ou se tait avant de donner son adresse est écarté ; on
                    // continue d'accepter les autres.
                    client.setSoTimeout(5000);
                    // Handshake: a client must send its address as one writeUTF string within the
                    // 5 s timeout. The timeout is then cleared so the stream can stay idle between
                    // races.
                    String adresse = new DataInputStream(client.getInputStream()).readUTF();
                    client.setSoTimeout(0);
                    // Only the buffered output side is kept. The sender writes through it, and a
                    // later write failure removes it.
                    synchronized (clientsWifi) {
                        clientsWifi.add(new DataOutputStream(new BufferedOutputStream(client.getOutputStream())));
                    }
                    toast("Client Wi-Fi : " + adresse, Toast.LENGTH_SHORT);
                } catch (IOException e) {
                    // A client that fails the handshake is closed, and the loop goes on accepting.
                    try {
                        client.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Propriétaire du groupe : envoie la course à chaque client connu
     */
    public static class TaskWifiEmissionData implements Runnable {
        /**
         * Frame layout, in this order: mode flag, safety time, time limit, row count, then per row
         * the id, pilot name as UTF, eleven ints and the end flag, followed by the frame byte
         * count and the bytes. TaskWifiEmissionIpClient reads exactly this order.
         */
        @Override
        public void run() {
            synchronized (clientsWifi) {
                // Walks backwards so that removing a failed client does not shift the ones still
                // to visit. Example: with 3 clients, a failure at index 1 removes it and the loop
                // continues at 0.
                for (int i = clientsWifi.size() - 1; i >= 0; i--) {
                    DataOutputStream sortie = clientsWifi.get(i);
                    try {
                        // objetSynchro is held while the frame is written, so the table cannot
                        // change mid-frame. The flush happens after the lock is released.
                        synchronized (objetSynchro) {
                            sortie.writeBoolean(ParamModeExpert);
                            // Values taken from an opened file, when above zero, are sent in place
                            // of the local settings.
                            sortie.writeInt(fichierTempsSecu > 0 ? fichierTempsSecu : ParamTempsSecu);
                            sortie.writeInt(fichierLimiteTemps > 0 ? fichierLimiteTemps : ParamLimiteTemps);
                            sortie.writeInt(tableCourse.size());
                            for (TableCourse course : tableCourse) {
                                sortie.writeInt(course.id);
                                sortie.writeUTF(course.pilote);
                                for (int valeur : new int[]{course.tour, course.timestamp, course.temps, course.tempsSection1, course.tempsSection2,
                                        course.tempsSection3, course.tempsSection4, course.rapide, course.lent, course.stat, course.tension})
                                    sortie.writeInt(valeur);
                                sortie.writeBoolean(course.statutEndRace);
                            }
                            sortie.writeInt(tramesCourse.size());
                            for (Byte octet : tramesCourse) sortie.writeByte(octet);
                        }
                        sortie.flush();
                    } catch (IOException e) {
                        clientsWifi.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Client : envoie son adresse au propriétaire du groupe puis reçoit et affiche ses courses
     */
    public static class TaskWifiEmissionIpClient implements Runnable {
        /**
         * Sends this device's address first, because the owner waits up to 5 s for it, and then
         * reads race frames until the stream fails.
         */
        @Override
        public void run() {
            try {
                Socket socket = new Socket(hostIpWifi, PORT_WIFI);
                // The address sent is the local address of this very socket, which is the one the
                // owner sees the connection come from.
                localIpWifi = socket.getLocalAddress().getHostAddress();
                DataOutputStream sortie = new DataOutputStream(socket.getOutputStream());
                sortie.writeUTF(localIpWifi);
                sortie.flush();
                DataInputStream entree = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                // Each pass reads one whole frame in the sender's order. A closed host makes
                // readBoolean throw an EOFException, which ends the loop with a toast.
                while (true) {
                    boolean modeExpert = entree.readBoolean();
                    int tempsSecu = entree.readInt();
                    int limiteTemps = entree.readInt();
                    // New lists are filled first and swapped into the shared tables only under the
                    // lock, so drawing never sees a half-read frame.
                    List<TableCourse> courses = new ArrayList<>();
                    int nombre = entree.readInt();
                    for (int i = 0; i < nombre; i++) {
                        TableCourse course = new TableCourse();
                        course.id = entree.readInt();
                        course.pilote = entree.readUTF();
                        course.tour = entree.readInt();
                        course.timestamp = entree.readInt();
                        course.temps = entree.readInt();
                        course.tempsSection1 = entree.readInt();
                        course.tempsSection2 = entree.readInt();
                        course.tempsSection3 = entree.readInt();
                        course.tempsSection4 = entree.readInt();
                        course.rapide = entree.readInt();
                        course.lent = entree.readInt();
                        course.stat = entree.readInt();
                        course.tension = entree.readInt();
                        course.statutEndRace = entree.readBoolean();
                        courses.add(course);
                    }
                    List<Byte> trames = new ArrayList<>();
                    nombre = entree.readInt();
                    for (int i = 0; i < nombre; i++) trames.add(entree.readByte());
                    synchronized (objetSynchro) {
                        // The host's mode and time values replace the local ones, so the client
                        // draws the race the way the host scores it.
                        ParamModeExpert = modeExpert;
                        fichierTempsSecu = tempsSecu;
                        fichierLimiteTemps = limiteTemps;
                        tableCourse.clear();
                        tableCourse.addAll(courses);
                        tramesCourse.clear();
                        tramesCourse.addAll(trames);
                    }
                    // Screen 2 depends on per-car frame analysis, which is redone before each
                    // redraw.
                    if (modeAffichage == 2) Procedures.analyserTramesPilote(idVoitureSelectionnee);
                    Affichage.afficherEcran(indexFirstLine, 0, 0);
                }
            } catch (IOException e) {
                toast("Wi-Fi : " + e.toString(), Toast.LENGTH_LONG);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Notifications sonores
    // ------------------------------------------------------------------------------------------
    static class TaskNotificationBip implements Runnable {
        /**
         * SoundPool.play with equal left and right volume 1, priority 0, no loop and normal rate.
         * The other notification tasks below differ only in the pool and sound they play.
         */
        @Override
        public void run() {
            soundPoolBip.play(soundIDBip, 1, 1, 0, 0, 1);
        }
    }

    static class TaskNotificationBipBip implements Runnable {
        @Override
        public void run() {
            soundPoolBipBip.play(soundIDBipBip, 1, 1, 0, 0, 1);
        }
    }

    static class TaskNotificationBestLap implements Runnable {
        @Override
        public void run() {
            soundPoolBestLap.play(soundIDBestLap, 1, 1, 0, 0, 1);
        }
    }

    static class TaskNotificationBestLapSolo implements Runnable {
        @Override
        public void run() {
            soundPoolBestLapSolo.play(soundIDBestLapSolo, 1, 1, 0, 0, 1);
        }
    }

    static class TaskNotificationChkpoint implements Runnable {
        @Override
        public void run() {
            soundPoolChkpoint.play(soundIDChkpoint, 1, 1, 0, 0, 1);
        }
    }

    static class TaskNotificationConnexion implements Runnable {
        @Override
        public void run() {
            soundPoolConnexion.play(soundIDConnexion, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Mode éco : l'écran est assombri une fois ; un toucher de l'écran de course le rallume
     */
    static class TaskReductionEnergie implements Runnable {
        /**
         * Dims the screen to 5 % brightness. When the screen is already dimmed the flag makes the
         * call do nothing, and the touch handler on the race surface undoes the dimming.
         */
        @Override
        public void run() {
            // Le drapeau et la luminosité changent ensemble sur le thread UI, où un toucher les rétablit
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ecoEnergieActive) return;
                    ecoEnergieActive = true;
                    luminosite(0.05f);
                }
            });
        }
    }

    // ------------------------------------------------------------------------------------------
    // Vu-mètres : un bref éclair du bouton à chaque réception
    // ------------------------------------------------------------------------------------------
    private static void flasher(final View bouton, final int repos) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bouton.setBackgroundResource(R.drawable.pattern_vide_jaune);
            }
        });
        // Shows yellow for 100 ms and then the button's resting background. The pause blocks the
        // calling thread, so each flash runs on its own thread.
        pause(100);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bouton.setBackgroundResource(repos);
            }
        });
    }

    /**
     * The Bluetooth button rests green because it is shown connected; the four arch buttons below
     * rest blue.
     */
    static class TaskBluetoothVumetre implements Runnable {
        @Override
        public void run() {
            flasher(mainButtonBluetooth, R.drawable.pattern_vert);
        }
    }

    static class TaskBluetoothVumetre1 implements Runnable {
        @Override
        public void run() {
            flasher(mainImageButtonArche1, R.drawable.pattern_bleu);
        }
    }

    static class TaskBluetoothVumetre2 implements Runnable {
        @Override
        public void run() {
            flasher(mainImageButtonArche2, R.drawable.pattern_bleu);
        }
    }

    static class TaskBluetoothVumetre3 implements Runnable {
        @Override
        public void run() {
            flasher(mainImageButtonArche3, R.drawable.pattern_bleu);
        }
    }

    static class TaskBluetoothVumetre4 implements Runnable {
        @Override
        public void run() {
            flasher(mainImageButtonArche4, R.drawable.pattern_bleu);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Tables
    // ------------------------------------------------------------------------------------------
    static class TableCourse {
        /**
         * One row per car. The order of these fields is also the order used on the Wi-Fi link, so
         * adding a field means changing both the sender and the client.
         */
        int id, tour, timestamp, temps, tempsSection1, tempsSection2, tempsSection3, tempsSection4, rapide, lent, stat, tension;
        String pilote;
        boolean statutEndRace;
    }

    static class TablePilotes {
        /**
         * id is kept as text here and converted to an int when a trophy standings row is built.
         */
        String nom, prenom, club, id, photo;
        boolean checked;
    }

    static class TableTrophee {
        /**
         * One raced heat of a trophy, identified by round and heat, holding its own race rows and
         * frame bytes.
         */
        int manche, serie;
        List<TableCourse> tableCourses = new ArrayList<>();
        List<Byte> tramesCourses = new ArrayList<>();
    }

    static class TableTropheeClassement {
        String pilote, club, detail, historique;
        /**
         * id matches the int form of the driver's id taken from TablePilotes.
         */
        int id, tour, temps;
    }

    static class trierListePilotes implements Comparator<TablePilotes> {
        @Override
        public int compare(TablePilotes pilote1, TablePilotes pilote2) {
            // Sorts by surname and then by first name, both ignoring case. Two drivers with the
            // same surname and first name compare as equal.
            int resultat = pilote1.nom.compareToIgnoreCase(pilote2.nom);
            return (resultat != 0) ? resultat : pilote1.prenom.compareToIgnoreCase(pilote2.prenom);
        }
    }
}
