/*
 * Turns raw timing frames from a byte buffer into the race table and a per-car lap table, and also
 * formats times and file names and resets a race. Two frame layouts are handled: the _Simple
 * methods read 13-byte frames, and the _Expert methods read 12-byte frames that carry a gate
 * number; analyserTramesPilote picks one set from ParamModeExpert. Bytes collect in
 * MainActivity.octetsBT, and analyserTramesCourse_* consume one frame from its head, update
 * MainActivity.tableCourse and append each accepted frame to MainActivity.tramesCourse.
 * analyserTramesPilote_* later rebuild MainActivity.tableSolo for one car by replaying that
 * archive through analyserTramesSolo_* and then flagging lap statistics. simulerTrames_* build
 * frames in the same layouts from the archive, and the parsers and initialiser change the shared
 * tables only while holding MainActivity.objetSynchro.
 */
package com.calvavik.minizchrono;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Holds only static members; apart from timeStampArche1, every table, flag and parameter it reads
 * or writes is a static field of MainActivity.
 */
public class Procedures {


    /**
     * Formats a duration in ms by treating it as an instant in UTC, so that no time zone offset
     * shifts it. Only minutes are shown, so an hour or more wraps: 3723456 ms gives "02:03.456".
     */
    static String timingMMssSSS(long temps) {
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(temps);
    }

    /**
     * Uses the same UTC formatting as timingMMssSSS but with no minutes field, so whole minutes
     * are dropped: 61234 ms gives "01.234" and 59999 ms gives "59.999".
     */
    static String timingSSsss(long temps) {
        SimpleDateFormat sdf = new SimpleDateFormat("ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(temps);
    }

    /**
     * Resets a race. It empties the four shared tables, puts the configured duration back on the
     * start button, clears the best lap, the selection, the end flag and the values loaded from a
     * file, and reloads pilots outside trophy mode. It then shows or hides the four gate buttons
     * by mode, closes the drawer and blanks the expert bitmap. It changes Android views, so it has
     * to run on the UI thread.
     */
    static void initialiser() {
        // Under objetSynchro, like the parsers and afficherEcran: a frame being drawn on the
        // reception thread never sees the tables emptied halfway.
        synchronized (MainActivity.objetSynchro) {
            Affichage.tableAffichage.clear();
            MainActivity.tableCourse.clear();
            MainActivity.tramesCourse.clear();
            MainActivity.tableSolo.clear();
        }
        // ParamDureeManche is a duration in ms, shown as minutes and seconds; formatting in UTC
        // keeps the local offset out, so 150000 gives "02:30".
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        MainActivity.mainButtonStartManche.setText(sdf.format(MainActivity.ParamDureeManche));
        MainActivity.mainButtonStartManche.setBackgroundResource(R.drawable.pattern_bleu);
        // indexFirstLine is the first row shown and is moved by the auto-scroll in the solo
        // parsers; bestLap 0 makes the next counted lap the best lap in analyserTramesCourse_*.
        MainActivity.indexFirstLine = 0;
        MainActivity.bestLap = 0;
        MainActivity.idVoitureSelectionnee = 0;
        MainActivity.courseTerminee = false;
        // Zero means no value came from a file, so the solo parsers and analyserTramesPilote_*
        // fall back to ParamTempsSecu and ParamLimiteTemps.
        MainActivity.fichierTempsSecu = 0;
        MainActivity.fichierLimiteTemps = 0;
        // When tropheeEtat is 1 the pilot table is kept as it is; nomPilote looks up the name of
        // every new car in that table.
        if (MainActivity.tropheeEtat != 1) {
            Pilotes.chargerTablePilotes();
        }
        MainActivity.idVoitureSelectionnee = 0;
        // The four gate buttons are shown only in expert mode, where frames carry a gate number;
        // simulerTrames_Expert sets their images.
        if (MainActivity.ParamModeExpert) {
            MainActivity.mainImageButtonArche1.setVisibility(View.VISIBLE);
            MainActivity.mainImageButtonArche2.setVisibility(View.VISIBLE);
            MainActivity.mainImageButtonArche3.setVisibility(View.VISIBLE);
            MainActivity.mainImageButtonArche4.setVisibility(View.VISIBLE);
        } else {
            MainActivity.mainImageButtonArche1.setVisibility(View.INVISIBLE);
            MainActivity.mainImageButtonArche2.setVisibility(View.INVISIBLE);
            MainActivity.mainImageButtonArche3.setVisibility(View.INVISIBLE);
            MainActivity.mainImageButtonArche4.setVisibility(View.INVISIBLE);
        }
        if (MainActivity.slidingDrawerD.isOpened()) {
            MainActivity.slidingDrawerD.close();
        }
        // The expert bitmap may not exist yet when a reset runs; when it does exist, it is wiped
        // to white.
        if (MainActivity.bmpTamponExpert != null) {
            MainActivity.bmpTamponExpert.eraseColor(Color.WHITE);
        }
    }


    /**
     * Formats an epoch time in ms in the device's default time zone as year.month.day, a spaced
     * dash, then hour and minute with no separator; java.sql.Date only serves as a java.util.Date
     * for format().
     */
    static String nomFichier(long dateFichier) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd - HHmm");
        return format.format(new Date(dateFichier));
    }

    /**
     * Builds the current date by hand as year, two-digit month and two-digit day joined by dots;
     * Calendar.MONTH counts from 0, hence the +1. For month 3 and day 7 the result is the year
     * followed by ".03.07".
     */
    static String nomRepertoire() {
        Calendar cal = Calendar.getInstance();
        int annee = cal.get(Calendar.YEAR);
        int mois = cal.get(Calendar.MONTH) + 1;
        int jour = cal.get(Calendar.DAY_OF_MONTH);
        String repertoire;
        repertoire = annee + ".";
        // Values 1 to 9 get a leading "0", so the month and day parts always have two digits.
        if (mois > 9) {
            repertoire = repertoire
                    + mois + ".";
        } else {
            repertoire = repertoire
                    + "0" + mois + ".";
        }
        if (jour > 9) {
            repertoire = repertoire
                    + jour;
        } else {
            repertoire = repertoire
                    + "0" + jour;
        }
        return repertoire;
    }

    /**
     * Searches tablePilotes in order for a matching id text and returns "nom prenom" of the first
     * match. The id arrives as String.valueOf of the decoded int, so a stored id only matches when
     * it is written the same way, with no leading zeros or spaces.
     */
    private static String nomPilote(String id) {
        for (int ligne = 0; ligne < MainActivity.tablePilotes.size(); ligne++) {
            if (MainActivity.tablePilotes.get(ligne).id.equals(id)) {
                return MainActivity.tablePilotes.get(ligne).nom + " " + MainActivity.tablePilotes.get(ligne).prenom;
            }
        }
        // An unknown car still gets a label, "Id : " followed by its number, so every new row has
        // a non-null pilote.
        return "Id : " + id;
    }

    /**
     * Rebuilds tableSolo for car voiture with the parser that fits the current frame layout; the
     * two archives use 13- and 12-byte steps, so ParamModeExpert has to match the mode the frames
     * were recorded in.
     */
    public static void analyserTramesPilote(int voiture) {
        if (!MainActivity.ParamModeExpert) {
            analyserTramesPilote_Simple(voiture);
        } else {
            analyserTramesPilote_Expert(voiture);
        }
    }

    /**
     * Builds 13-byte frames. With an empty race table it seeds one start frame per car at
     * timestamp 5000 and parses each one straight away. Otherwise it builds the next crossing for
     * car ID from that car's last archived timestamp and leaves it in octetsBT unparsed, adding
     * its hex text to tramesHexa.
     */
    static void simulerTrames_Simple(int ID) {
        Random random = new Random();
        int index = 0;
        // An empty race table, as after initialiser, selects seeding; any row present selects a
        // next crossing for ID.
        if (MainActivity.tableCourse.size() == 0) {
            if (MainActivity.tropheeEtat == 1) { // Mode Trophee
                int i = -1;
                boolean trouve = false;
                // Finds the first trophy entry whose manche and serie match the current ones; the
                // loop has no upper bound, so a matching entry must exist or get(i) throws
                // IndexOutOfBoundsException.
                do {
                    i++;
                    if ((MainActivity.tropheeTableCourses.get(i).manche == MainActivity.tropheeManche)
                            && (MainActivity.tropheeTableCourses.get(i).serie == MainActivity.tropheeSerie)) {
                        trouve = true;
                    }
                } while (!trouve);
                int id = 0;
                // Each car in the series gets its own frame, parsed at once so octetsBT holds a
                // single frame at a time; analyserTramesCourse_Simple then opens the car's row
                // with tour 0.
                for (int course = 0; course < MainActivity.tropheeTableCourses.get(i).tableCourses.size(); course++) {
                    MainActivity.octetsBT.add((byte) 0x0d);
                    MainActivity.octetsBT.add((byte) 0x00);
                    MainActivity.octetsBT.add((byte) 0x84);
                    id = MainActivity.tropheeTableCourses.get(i).tableCourses.get(course).id;
                    // The id is written little-endian, low byte first: id 300 gives 0x2C, 0x01,
                    // 0x00, 0x00, which the parser reads back from bytes 3 to 6.
                    for (int pos = 0; pos < 4; pos++) {
                        MainActivity.octetsBT.add((byte) (id % 256));
                        id >>= 8;
                    }
                    // The start time 5000 is written the same way (0x88, 0x13, 0x00, 0x00), so
                    // every seeded car starts from the same reference time.
                    int timestamp = 5000;
                    for (int pos = 0; pos < 4; pos++) {
                        MainActivity.octetsBT.add((byte) (timestamp % 256));
                        timestamp >>= 8;
                    }
                    // Bytes 11 and 12 complete the 13-byte frame; the parser checks only byte 2
                    // and does not read these two back.
                    MainActivity.octetsBT.add((byte) 0x00);
                    MainActivity.octetsBT.add((byte) 0xf8);
                    analyserTramesCourse_Simple();
                }
                // get(0) needs at least one car in the series; the first car becomes the selected
                // one.
                MainActivity.idVoitureSelectionnee = MainActivity.tropheeTableCourses.get(i).tableCourses.get(0).id;

            } else { // Mode Course
                if (MainActivity.tablePilotes.size() > 0) {
                    while (index < MainActivity.tablePilotes.size()) {
                        // At most six pilots are seeded, those at indexes 0 to 5 of tablePilotes.
                        if (index == 6) break;
                        MainActivity.octetsBT.add((byte) 0x0d);
                        MainActivity.octetsBT.add((byte) 0x00);
                        MainActivity.octetsBT.add((byte) 0x84);
                        // Pilot ids are stored as text; Integer.valueOf throws
                        // NumberFormatException if one is not a decimal number.
                        int id = Integer.valueOf(MainActivity.tablePilotes.get(index).id);
                        for (int pos = 0; pos < 4; pos++) {
                            MainActivity.octetsBT.add((byte) (id % 256));
                            id >>= 8;
                        }
                        int timestamp = 5000;
                        for (int pos = 0; pos < 4; pos++) {
                            MainActivity.octetsBT.add((byte) (timestamp % 256));
                            timestamp >>= 8;
                        }
                        MainActivity.octetsBT.add((byte) 0x00);
                        MainActivity.octetsBT.add((byte) 0xf8);
                        analyserTramesCourse_Simple();
                        index++;
                    }
                    MainActivity.idVoitureSelectionnee = Integer.valueOf(MainActivity.tablePilotes.get(0).id);
                }
            }
        } else {
            // Leftover bytes are dropped so the new frame starts at index 0; the hex dump below
            // reads indexes 0 to 12.
            MainActivity.octetsBT.clear();
            int timestamp = 0;
            int pos = 0;
            // Walks the archive in 13-byte frames and keeps the timestamp of the last frame of car
            // ID; if the car has no frame, timestamp stays 0.
            while (pos < MainActivity.tramesCourse.size()) {
                int id = 0;
                id += (MainActivity.tramesCourse.get(pos + 3).byteValue() & 0xFF);
                id += ((MainActivity.tramesCourse.get(pos + 4).byteValue() & 0xFF) << 8);
                id += ((MainActivity.tramesCourse.get(pos + 5).byteValue() & 0xFF) << 16);
                id += ((MainActivity.tramesCourse.get(pos + 6).byteValue() & 0xFF) << 24);
                if (id == ID) {
                    timestamp = (MainActivity.tramesCourse.get(pos + 7).byteValue() & 0xFF);
                    timestamp += ((MainActivity.tramesCourse.get(pos + 8).byteValue() & 0xFF) << 8);
                    timestamp += ((MainActivity.tramesCourse.get(pos + 9).byteValue() & 0xFF) << 16);
                    timestamp += ((MainActivity.tramesCourse.get(pos + 10).byteValue() & 0xFF) << 24);
                }
                // The stride has to stay 13 to match the frames analyserTramesCourse_Simple
                // appends; a partial frame at the end would make the get calls above throw.
                pos += 13;
            }
            // The next crossing lands 5000 to 5999 ms after the last one, plus up to 999 ms more
            // when the second draw is 76 to 99 (24 of 100 values). From timestamp 12000 this gives
            // a value between 17000 and 18998.
            timestamp += random.nextInt(1000) + 5000;
            if (random.nextInt(100) > 75) {
                // Ajout aléatoire de moins d'une seconde sur le temps du tour
                timestamp += random.nextInt(1000);
            }

            // Uses the same layout as the seed frames; the loops below shift their local copies of
            // id and timestamp down to 0 as they write them.
            MainActivity.octetsBT.add((byte) 0x0d);
            MainActivity.octetsBT.add((byte) 0x00);
            MainActivity.octetsBT.add((byte) 0x84);
            int id = ID;
            for (int i = 0; i < 4; i++) {
                MainActivity.octetsBT.add((byte) (id % 256));
                id >>= 8;
            }
            for (int i = 0; i < 4; i++) {
                MainActivity.octetsBT.add((byte) (timestamp % 256));
                timestamp >>= 8;
            }
            MainActivity.octetsBT.add((byte) 0x00);
            MainActivity.octetsBT.add((byte) 0xf8);
            // Affichage de la trame en hexa
            StringBuilder buffer;
            buffer = new StringBuilder();
            // Dumps the 13 bytes as two-digit uppercase hex, with a second space after every
            // fourth byte: id 300 at timestamp 5000 reads "0D 00 84 2C  01 00 00 88  13 00 00 00
            // F8 ".
            for (int i = 0; i < 13; i++) {
                String hexa = Integer.toHexString((MainActivity.octetsBT.get(i).byteValue()) & 0xFF).toUpperCase(Locale.getDefault());
                if (hexa.length() < 2) hexa = "0" + hexa;
                buffer.append(hexa).append(" ");
                if ((i + 1) % 4 == 0) buffer.append(" ");
            }
            // Only this branch adds to tramesHexa; the seeding branches add no hex text.
            MainActivity.tramesHexa.add(buffer.toString());
        }
    }

    /**
     * Consumes one 13-byte frame from the head of octetsBT and updates tableCourse. It returns
     * true when a frame was used, so a caller can keep calling while it returns true, and false
     * after discarding a short or unrecognised buffer.
     */
    static boolean analyserTramesCourse_Simple() {
        synchronized (MainActivity.objetSynchro) {
            // With fewer than 13 bytes the partial frame is discarded, not kept for bytes that
            // arrive later.
            if (MainActivity.octetsBT.size() >= 13) {
                // Only frames with 0x84 in byte 2 are accepted; any other value empties the whole
                // buffer, including any later frames in it.
                if (MainActivity.octetsBT.get(2).byteValue() == (byte) 0x84) {
                    int id = 0;
                    // Bytes 3 to 6 hold the car id and bytes 7 to 10 the timestamp, both
                    // little-endian; masking with 0xFF stops sign extension, so byte 0x88 adds 136
                    // and not -120.
                    id += (MainActivity.octetsBT.get(3).byteValue() & 0xFF);
                    id += ((MainActivity.octetsBT.get(4).byteValue() & 0xFF) << 8);
                    id += ((MainActivity.octetsBT.get(5).byteValue() & 0xFF) << 16);
                    id += ((MainActivity.octetsBT.get(6).byteValue() & 0xFF) << 24);
                    MainActivity.idDerniereVoiture = id;// Mémorisation de l'ID de la dernier voiture reçue
                    int timestamp = 0;
                    timestamp += (MainActivity.octetsBT.get(7).byteValue() & 0xFF);
                    timestamp += ((MainActivity.octetsBT.get(8).byteValue() & 0xFF) << 8);
                    timestamp += ((MainActivity.octetsBT.get(9).byteValue() & 0xFF) << 16);
                    timestamp += ((MainActivity.octetsBT.get(10).byteValue() & 0xFF) << 24);
                    boolean trouve = false;
                    int index = 0;
                    // tableCourse can be re-sorted after each frame, so the row is found by id on
                    // every call and never through a kept index.
                    while (!trouve && index < MainActivity.tableCourse.size()) {
                        if (MainActivity.tableCourse.get(index).id == id) {
                            trouve = true;
                        } else {
                            index++;
                        }
                    }
                    // A car's first frame only opens its row: its timestamp becomes the reference
                    // for the next lap, and no lap is counted.
                    if (!trouve) {
                        MainActivity.TableCourse enreg = new MainActivity.TableCourse();
                        enreg.id = id;
                        enreg.pilote = nomPilote(String.valueOf(id));
                        enreg.tour = 0;
                        enreg.timestamp = timestamp;
                        enreg.temps = 0;
                        enreg.rapide = 0;
                        enreg.lent = 0;
                        enreg.stat = 0;
                        enreg.statutEndRace = false;
                        MainActivity.tableCourse.add(enreg);
                        // Accepted frames go to tramesCourse in arrival order;
                        // analyserTramesPilote_Simple and simulerTrames_Simple read the archive
                        // back in 13-byte steps, so only whole frames may be added.
                        for (int i = 0; i < 13; i++) {
                            MainActivity.tramesCourse.add(MainActivity.octetsBT.get(i));
                        }
                    } else {
                        // Once a car is flagged as finished, its frames change nothing and are not
                        // archived.
                        if (!MainActivity.tableCourse.get(index).statutEndRace) {
                            // The lap time is the gap since the car's last accepted frame, and the
                            // timestamp moves on even when the gap is too short to count. With a 3
                            // s security time, frames at 10000, 12000 and 16000 give gaps of 2000
                            // (no lap) and 4000 (a lap).
                            int temps = timestamp - MainActivity.tableCourse.get(index).timestamp;
                            MainActivity.tableCourse.get(index).temps = temps;
                            MainActivity.tableCourse.get(index).timestamp = timestamp;
                            for (int i = 0; i < 13; i++) {
                                MainActivity.tramesCourse.add(MainActivity.octetsBT.get(i));
                            }
                            // Tour
                            if (temps >= MainActivity.ParamTempsSecu * 1000) {
                                // A counted lap that ends after ParamDureeManche (in ms) finishes
                                // the car while the race is running; that lap still counts, and
                                // later frames are ignored.
                                if (timestamp > MainActivity.ParamDureeManche) {
                                    if (MainActivity.courseEnCours) {
                                        MainActivity.tableCourse.get(index).statutEndRace = true;
                                    }
                                }
                                // Only gaps at or above ParamTempsSecu seconds reach this point,
                                // so tour counts laps and not raw frames.
                                MainActivity.tableCourse.get(index).tour = (MainActivity.tableCourse.get(index).tour + 1);
                                // Meilleur temps voiture
                                if (MainActivity.tableCourse.get(index).rapide == 0) {
                                    // The first counted lap sets rapide if no limit is set or if
                                    // the lap is at most ParamLimiteTemps seconds (20 means 20000
                                    // ms). A longer first lap leaves rapide at 0, so the next lap
                                    // is again treated as the first, and no flag is set for this
                                    // first value.
                                    if (MainActivity.ParamLimiteTemps == 0) {
                                        MainActivity.tableCourse.get(index).rapide = temps;
                                    } else if (MainActivity.tableCourse.get(index).temps <= (MainActivity.ParamLimiteTemps * 1000)) {
                                        MainActivity.tableCourse.get(index).rapide = temps;
                                    }
                                } else {
                                    // Later laps replace rapide only when strictly faster and
                                    // within the limit, and then set bit 0x01 of stat.
                                    if (temps < MainActivity.tableCourse.get(index).rapide) {
                                        if (MainActivity.ParamLimiteTemps == 0) {
                                            MainActivity.tableCourse.get(index).rapide = temps;
                                            MainActivity.tableCourse.get(index).stat = (MainActivity.tableCourse.get(index).stat | 0x01);
                                        } else if (MainActivity.tableCourse.get(index).temps <= (MainActivity.ParamLimiteTemps * 1000)) {
                                            MainActivity.tableCourse.get(index).rapide = temps;
                                            MainActivity.tableCourse.get(index).stat = (MainActivity.tableCourse.get(index).stat | 0x01);
                                        }
                                    }
                                }
                                // Moins bon temps voiture
                                if (MainActivity.tableCourse.get(index).lent == 0) {
                                    // The slowest lap follows the same rules with the opposite
                                    // test and bit 0x02; a lap over the limit never becomes lent.
                                    if (MainActivity.ParamLimiteTemps == 0) {
                                        MainActivity.tableCourse.get(index).lent = temps;
                                    } else if (MainActivity.tableCourse.get(index).temps <= (MainActivity.ParamLimiteTemps * 1000)) {
                                        MainActivity.tableCourse.get(index).lent = temps;
                                    }
                                } else {
                                    if (temps > MainActivity.tableCourse.get(index).lent) {
                                        if (MainActivity.ParamLimiteTemps == 0) {
                                            MainActivity.tableCourse.get(index).lent = temps;
                                            MainActivity.tableCourse.get(index).stat = MainActivity.tableCourse.get(index).stat | 0x02;
                                        } else if (MainActivity.tableCourse.get(index).temps <= (MainActivity.ParamLimiteTemps * 1000)) {
                                            MainActivity.tableCourse.get(index).lent = temps;
                                            MainActivity.tableCourse.get(index).stat = MainActivity.tableCourse.get(index).stat | 0x02;
                                        }
                                    }
                                }
                                // Suppression du clignotement
                                if (temps > MainActivity.tableCourse.get(index).rapide && temps < MainActivity.tableCourse.get(index).lent) {
                                    // A lap strictly between the car's best and worst keeps only
                                    // bit 0x40 of stat, which drops any 0x01 or 0x02 left by
                                    // earlier laps.
                                    MainActivity.tableCourse.get(index).stat = MainActivity.tableCourse.get(index).stat & 0x40;
                                }
                                // Meilleur tour
                                if (MainActivity.bestLap == 0) {
                                    // The first counted lap of the race becomes bestLap, and its
                                    // car gets bit 0x40.
                                    MainActivity.bestLap = temps;
                                    MainActivity.tableCourse.get(index).stat = MainActivity.tableCourse.get(index).stat | 0x40;
                                } else {
                                    // A lap equal to or below bestLap takes the star. Bit 0x40 is
                                    // cleared (mask 0xFFBF) on cars whose own best is slower than
                                    // this lap, so a tie leaves the star on both cars, and the
                                    // scan stops early at a row with id 0.
                                    if (temps <= MainActivity.bestLap) {
                                        // Suppression des autres étoiles mémorisées
                                        int compteur = 0;
                                        while (compteur < MainActivity.tableCourse.size()) {
                                            if (MainActivity.tableCourse.get(compteur).id == 0) break;
                                            if (MainActivity.tableCourse.get(compteur).rapide > temps) {
                                                MainActivity.tableCourse.get(compteur).stat = MainActivity.tableCourse.get(compteur).stat & 0xFFBF;
                                            }
                                            compteur++;
                                        }
                                        // The best-lap notification runs on its own thread and
                                        // only for a strictly new record, not for a tie.
                                        if (temps < MainActivity.bestLap) {
                                            Thread threadNotificationBestLap = new Thread(new MainActivity.TaskNotificationBestLap());
                                            threadNotificationBestLap.start();
                                        }
                                        MainActivity.bestLap = temps;
                                        MainActivity.tableCourse.get(index).stat = MainActivity.tableCourse.get(index).stat | 0x40;
                                    }
                                }
                            }
                        }
                    }
                    // Runs for every accepted frame, including a car's first frame and frames from
                    // finished cars.
                    if (MainActivity.ParamSonTrame) {
                        Thread threadNotificationChkpoint = new Thread(new MainActivity.TaskNotificationChkpoint());
                        threadNotificationChkpoint.start();
                    }
                    // Optimisation de la puissance
                    if (MainActivity.ParamEcoEnergie && !MainActivity.ecoEnergieActive) {
                        // Starts only while ecoEnergieActive is false; this method reads that flag
                        // but never sets it.
                        Thread threadReductionEnergie = new Thread(new MainActivity.TaskReductionEnergie());
                        threadReductionEnergie.start();
                    }
                    //Tableau trié
                    if (MainActivity.ParamTriCourse) {
                        // Orders cars by laps, most first, then by last timestamp ascending, so
                        // among cars on the same lap the one that crossed first ranks higher: (5
                        // laps, 40000) comes before (5, 41000), which comes before (4, 39000).
                        // Collections.sort is stable, so equal cars keep their order.
                        Collections.sort(MainActivity.tableCourse, new Comparator<MainActivity.TableCourse>() {
                            @Override
                            public int compare(MainActivity.TableCourse voiture1, MainActivity.TableCourse voiture2) {
                                Integer tour1 = voiture1.tour;
                                Integer tour2 = voiture2.tour;
                                Integer horodatage1 = voiture1.timestamp;
                                Integer horodatage2 = voiture2.timestamp;
                                // Comparing the boxed Integers with equals, not ==, tests values,
                                // which matters once lap counts leave the small cached range.
                                if (!tour1.equals(tour2)) {
                                    return (tour2.compareTo(tour1));
                                } else {
                                    return (horodatage1.compareTo(horodatage2));
                                }
                            }
                        });
                    }
                    // Removes only the consumed frame; the bytes of a following frame stay at the
                    // head for the next call.
                    MainActivity.octetsBT.subList(0, 13).clear();
                    return true;
                } else {
                    MainActivity.octetsBT.clear();
                    return false;
                }
            } else {
                MainActivity.octetsBT.clear();
                return false;
            }
        }
    }

    /**
     * Appends one row to tableSolo for the 13-byte frame at the head of octetsBT. It expects at
     * least 13 bytes there, which analyserTramesPilote_Simple provides by copying exactly one
     * archived frame before each call.
     */
    private static void analyserTramesSolo_Simple() {
        synchronized (MainActivity.objetSynchro) {
            // A security time loaded from a file (fichierTempsSecu above 0) overrides
            // ParamTempsSecu; both are in seconds and are turned into ms here.
            int tempsSecurite = MainActivity.ParamTempsSecu * 1000;
            if (MainActivity.fichierTempsSecu > 0) {
                tempsSecurite = MainActivity.fichierTempsSecu * 1000;
            }
            if (MainActivity.octetsBT.get(2).byteValue() == (byte) 0x84) {
                int id = 0;
                id += (MainActivity.octetsBT.get(3).byteValue() & 0xFF);
                id += ((MainActivity.octetsBT.get(4).byteValue() & 0xFF) << 8);
                id += ((MainActivity.octetsBT.get(5).byteValue() & 0xFF) << 16);
                id += ((MainActivity.octetsBT.get(6).byteValue() & 0xFF) << 24);
                int timestamp = 0;
                timestamp += (MainActivity.octetsBT.get(7).byteValue() & 0xFF);
                timestamp += ((MainActivity.octetsBT.get(8).byteValue() & 0xFF) << 8);
                timestamp += ((MainActivity.octetsBT.get(9).byteValue() & 0xFF) << 16);
                timestamp += ((MainActivity.octetsBT.get(10).byteValue() & 0xFF) << 24);
                // Unlike the race parser, every frame makes its own row, so the table lists each
                // crossing of the car in order.
                MainActivity.TableCourse enreg = new MainActivity.TableCourse();
                enreg.id = id;
                enreg.pilote = nomPilote(String.valueOf(id));
                enreg.tour = 0;
                enreg.timestamp = timestamp;
                enreg.temps = 0;
                enreg.rapide = 0;
                enreg.lent = 0;
                enreg.stat = 0;
                enreg.statutEndRace = false;
                MainActivity.tableSolo.add(enreg);
                // Tour et temps
                if (MainActivity.tableSolo.size() > 1) {
                    int ligne = MainActivity.tableSolo.size() - 1;
                    // The gap is measured to the previous row's timestamp; a gap under the
                    // security time keeps the previous tour, otherwise tour goes up by one. With
                    // 3000 ms of security, rows at 5000, 11000 and 12500 get tours 0, 1 and 1.
                    int temps = timestamp - MainActivity.tableSolo.get(ligne - 1).timestamp;
                    MainActivity.tableSolo.get(ligne).temps = temps;
                    MainActivity.tableSolo.get(ligne).timestamp = timestamp;
                    if (temps < tempsSecurite) { // Temps de sécurité
                        MainActivity.tableSolo.get(ligne).tour = MainActivity.tableSolo.get(ligne - 1).tour;
                    } else {
                        // A previous row with timestamp 0 leaves the new row at its default tour
                        // of 0.
                        if (MainActivity.tableSolo.get(ligne - 1).timestamp != 0) {
                            MainActivity.tableSolo.get(ligne).tour = MainActivity.tableSolo.get(ligne - 1).tour + 1;
                        }
                    }
                }
                // Auto-scroll
                int index = 0;
                // Counts rows up to the first one with id 0, then moves the first visible row when
                // the count reaches nbreLignesAffichees: 12 rows with 10 displayed lines give
                // indexFirstLine 3.
                while (index < MainActivity.tableSolo.size()) {
                    if (MainActivity.tableSolo.get(index).id == 0) break;
                    index++;
                }
                if (index >= MainActivity.nbreLignesAffichees) {
                    MainActivity.indexFirstLine = (index - MainActivity.nbreLignesAffichees) + 1;
                }
                // Consumes the 13 bytes so the next replayed frame starts at index 0.
                MainActivity.octetsBT.subList(0, 13).clear();
            }
        }
    }

    /**
     * Rebuilds tableSolo for car ID. It replays the car's archived frames through
     * analyserTramesSolo_Simple, then scans the rows to flag the fastest and slowest laps and each
     * lap's gain or loss against the row before it. An ID of 0 or below leaves tableSolo as it is.
     */
    private static void analyserTramesPilote_Simple(int ID) {
        synchronized (MainActivity.objetSynchro) {
            if (ID > 0) {
                MainActivity.tableSolo.clear();
                // Analyse des trames reçues
                int pos = 0;
                // Reads the archive in 13-byte steps from offset 0, so it must hold whole frames;
                // each frame of the car is copied to octetsBT and parsed at once, so the buffer
                // holds one frame at a time.
                while (pos < MainActivity.tramesCourse.size()) {
                    int id = 0;
                    id += (MainActivity.tramesCourse.get(pos + 3).byteValue() & 0xFF);
                    id += ((MainActivity.tramesCourse.get(pos + 4).byteValue() & 0xFF) << 8);
                    id += ((MainActivity.tramesCourse.get(pos + 5).byteValue() & 0xFF) << 16);
                    id += ((MainActivity.tramesCourse.get(pos + 6).byteValue() & 0xFF) << 24);
                    if (id == ID) {
                        for (int cptr = pos; cptr < (pos + 13); cptr++) {
                            MainActivity.octetsBT.add(MainActivity.tramesCourse.get(cptr));
                        }
                        analyserTramesSolo_Simple();
                    }
                    pos += 13;
                }
                // Stats - Tri
                int tempsSecurite = MainActivity.ParamTempsSecu * 1000;
                // Values loaded from a file, when above 0, replace both parameters; both are in
                // seconds and are turned into ms.
                int limiteTemps = MainActivity.ParamLimiteTemps * 1000;
                if (MainActivity.fichierTempsSecu > 0) {
                    tempsSecurite = MainActivity.fichierTempsSecu * 1000;
                }
                if (MainActivity.fichierLimiteTemps > 0) {
                    limiteTemps = MainActivity.fichierLimiteTemps * 1000;
                }

                // Row 0 is the car's first crossing and has temps 0, so the scan starts at row 1
                // and stops at the end or at a row with id 0.
                int ligne = 1;
                int tempsRapide = 0;
                int ligneRapide = 0;
                int ligneLente = 0;
                int tempsLent = 0;
                while (ligne < MainActivity.tableSolo.size()) {
                    if (MainActivity.tableSolo.get(ligne).id == 0) break;
                    // The first row at or above the security time, and within the limit when one
                    // is set, opens the fastest-lap search. Later rows replace it only when
                    // strictly faster, so the earlier row wins a tie. The slowest-lap search below
                    // mirrors this with > instead of <.
                    if ((tempsRapide == 0) && (MainActivity.tableSolo.get(ligne).temps >= tempsSecurite)) {
                        // Meilleur temps réel mais informatif uniquement si inférieur à la limite de temps
                        if (limiteTemps == 0) {
                            tempsRapide = MainActivity.tableSolo.get(ligne).temps;
                            ligneRapide = ligne;
                        } else {
                            if (MainActivity.tableSolo.get(ligne).temps <= limiteTemps) {
                                tempsRapide = MainActivity.tableSolo.get(ligne).temps;
                                ligneRapide = ligne;
                            }
                        }
                    } else if ((MainActivity.tableSolo.get(ligne).temps >= tempsSecurite) && (MainActivity.tableSolo.get(ligne).temps < tempsRapide)) {
                        // Meilleur temps réel mais informatif uniquement si inférieur à la limite de temps
                        if (limiteTemps == 0) {
                            tempsRapide = MainActivity.tableSolo.get(ligne).temps;
                            ligneRapide = ligne;
                        } else {
                            if (MainActivity.tableSolo.get(ligne).temps <= limiteTemps) {
                                tempsRapide = MainActivity.tableSolo.get(ligne).temps;
                                ligneRapide = ligne;
                            }
                        }
                    }
                    if ((tempsLent == 0) && (MainActivity.tableSolo.get(ligne).temps >= tempsSecurite)) {
                        if (limiteTemps == 0) {
                            tempsLent = MainActivity.tableSolo.get(ligne).temps;
                            ligneLente = ligne;
                        } else {
                            if (MainActivity.tableSolo.get(ligne).temps <= limiteTemps) {
                                tempsLent = MainActivity.tableSolo.get(ligne).temps;
                                ligneLente = ligne;
                            }
                        }
                    } else if ((MainActivity.tableSolo.get(ligne).temps >= tempsSecurite) && (MainActivity.tableSolo.get(ligne).temps > tempsLent)) {
                        if (limiteTemps == 0) {
                            tempsLent = MainActivity.tableSolo.get(ligne).temps;
                            ligneLente = ligne;
                        } else {
                            if (MainActivity.tableSolo.get(ligne).temps <= limiteTemps) {
                                tempsLent = MainActivity.tableSolo.get(ligne).temps;
                                ligneLente = ligne;
                            }
                        }
                    }
                    // Flags are rebuilt from zero on each replay. Bit 0x08 marks a lap faster than
                    // the one just before and bit 0x10 a slower one, only when the row's tour is
                    // above 1 and both laps meet the security time.
                    MainActivity.tableSolo.get(ligne).stat = 0;
                    if ((MainActivity.tableSolo.get(ligne).temps >= tempsSecurite) && (MainActivity.tableSolo.get(ligne).tour > 1)) {
                        if (MainActivity.tableSolo.get(ligne).temps < MainActivity.tableSolo.get(ligne - 1).temps) {
                            if (MainActivity.tableSolo.get(ligne - 1).temps >= tempsSecurite) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x08;
                                // rapide holds the signed difference, negative for a gain: 5900
                                // after 6200 stores -300.
                                MainActivity.tableSolo.get(ligne).rapide = MainActivity.tableSolo.get(ligne).temps - MainActivity.tableSolo.get(ligne - 1).temps;
                            }
                        }
                        if (MainActivity.tableSolo.get(ligne).temps > MainActivity.tableSolo.get(ligne - 1).temps) {
                            if (MainActivity.tableSolo.get(ligne - 1).temps >= tempsSecurite) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x10;
                                // lent is the previous lap minus this one, so it is negative too:
                                // 6500 after 6200 stores -300.
                                MainActivity.tableSolo.get(ligne).lent = MainActivity.tableSolo.get(ligne - 1).temps - MainActivity.tableSolo.get(ligne).temps;
                            }
                        }
                    }
                    ligne++;
                }
                // After the loop, ligne is one past the last row scanned, so a value above 2 means
                // rows 1 and 2 were both seen; only then are bits 0x04 (fastest) and 0x20
                // (slowest) set. ligneRapide 0 means no lap qualified, as row 0 is never picked.
                if (ligne > 2) {
                    if (ligneRapide > 0) {
                        MainActivity.tableSolo.get(ligneRapide).stat = MainActivity.tableSolo.get(ligneRapide).stat | 0x04;
                    }
                    if (ligneLente > 0) {
                        MainActivity.tableSolo.get(ligneLente).stat = MainActivity.tableSolo.get(ligneLente).stat | 0x20;
                    }
                }
            }
        }
    }

    /**
     * Counterpart of simulerTrames_Simple for 12-byte frames that carry a gate number. Seeding
     * puts each car at gate 1 and time 5000. Later calls give car ID the next gate in the cycle 1,
     * 2, 3, 4, 1, at a time 2500 to 2999 ms after its last archived frame (up to 499 ms more on
     * some draws), and set an image on that gate's button.
     */
    static void simulerTrames_Expert(int ID) {
        Random random = new Random();
        int index = 0;
        if (MainActivity.tableCourse.size() == 0) {
            if (MainActivity.tropheeEtat == 1) { // Mode Trophee
                int i = -1;
                boolean trouve = false;
                do {
                    i++;
                    if ((MainActivity.tropheeTableCourses.get(i).manche == MainActivity.tropheeManche)
                            && (MainActivity.tropheeTableCourses.get(i).serie == MainActivity.tropheeSerie)) {
                        trouve = true;
                    }
                } while (!trouve);
                int id = 0;
                for (int course = 0; course < MainActivity.tropheeTableCourses.get(i).tableCourses.size(); course++) {
                    // Read by analyserTramesCourse_Expert, this seed frame gives gate 1 from byte
                    // 2 (0xa1, low nibble), time 5000 from bytes 3 to 6 (0x00 0x00 0x13 0x88,
                    // big-endian) and tension 15 from byte 7 (0xf1, high nibble).
                    MainActivity.octetsBT.add((byte) 0x45);
                    MainActivity.octetsBT.add((byte) 0x13);
                    MainActivity.octetsBT.add((byte) 0xa1);
                    MainActivity.octetsBT.add((byte) 0x00);
                    MainActivity.octetsBT.add((byte) 0x00);
                    MainActivity.octetsBT.add((byte) 0x13);
                    MainActivity.octetsBT.add((byte) 0x88);
                    MainActivity.octetsBT.add((byte) 0xf1);
                    id = MainActivity.tropheeTableCourses.get(i).tableCourses.get(course).id;
                    // The id is written as three bytes, high first: 70000 gives 1, 17 and 112. The
                    // parser keeps only bit 0 of byte 8, so ids up to 131071 come back unchanged.
                    MainActivity.octetsBT.add((byte) (id / 65536));
                    id = id % 65536;
                    MainActivity.octetsBT.add((byte) (id / 256));
                    id = id % 256;
                    MainActivity.octetsBT.add((byte) id);
                    MainActivity.octetsBT.add((byte) 0xaa);
                    // Parsed at once, so octetsBT holds a single frame; the car's row is opened
                    // with timestamp 5000.
                    analyserTramesCourse_Expert();
                }
                MainActivity.idVoitureSelectionnee = MainActivity.tropheeTableCourses.get(i).tableCourses.get(0).id;

            } else { // Mode Course
                if (MainActivity.tablePilotes.size() > 0) {
                    while (index < MainActivity.tablePilotes.size()) {
                        // As in the simple version, at most six pilots (indexes 0 to 5) are
                        // seeded, and their text ids must parse as decimal numbers.
                        if (index == 6) break;
                        MainActivity.octetsBT.add((byte) 0x45);
                        MainActivity.octetsBT.add((byte) 0x13);
                        MainActivity.octetsBT.add((byte) 0xa1);
                        MainActivity.octetsBT.add((byte) 0x00);
                        MainActivity.octetsBT.add((byte) 0x00);
                        MainActivity.octetsBT.add((byte) 0x13);
                        MainActivity.octetsBT.add((byte) 0x88);
                        MainActivity.octetsBT.add((byte) 0xf1);
                        int id = Integer.valueOf(MainActivity.tablePilotes.get(index).id);
                        MainActivity.octetsBT.add((byte) (id / 65536));
                        id = id % 65536;
                        MainActivity.octetsBT.add((byte) (id / 256));
                        id = id % 256;
                        MainActivity.octetsBT.add((byte) id);
                        MainActivity.octetsBT.add((byte) 0xaa);
                        analyserTramesCourse_Expert();
                        index++;
                    }
                    MainActivity.idVoitureSelectionnee = Integer.valueOf(MainActivity.tablePilotes.get(0).id);
                }
            }
        } else {
            // Clears the buffer, then scans the archive twice in 12-byte steps: first for the gate
            // after the car's last one, then for its last time. A car with no archived frame gets
            // gate 1 and a base time of 0.
            MainActivity.octetsBT.clear();
            int temps = 0;
            int arche = 1;
            int pos = 0;
            while (pos < MainActivity.tramesCourse.size()) {
                int id = 0;
                id += (MainActivity.tramesCourse.get(pos + 8).byteValue() & 0x01) << 16;
                id += (MainActivity.tramesCourse.get(pos + 9).byteValue() & 0xFF) << 8;
                id += (MainActivity.tramesCourse.get(pos + 10).byteValue() & 0xFF);
                if (id == ID) {
                    // Takes the low nibble of byte 2 plus one and wraps after 4: last gate 4 gives
                    // 1, last gate 2 gives 3, and a stored gate above 4 also restarts at 1.
                    arche = (MainActivity.tramesCourse.get(pos + 2).byteValue() & 0x0F) + 1;
                    if (arche > 4) arche = 1;
                }
                pos += 12;
            }
            pos = 0;
            while (pos < MainActivity.tramesCourse.size()) {
                int id = 0;
                id += (MainActivity.tramesCourse.get(pos + 8).byteValue() & 0x01) << 16;
                id += (MainActivity.tramesCourse.get(pos + 9).byteValue() & 0xFF) << 8;
                id += (MainActivity.tramesCourse.get(pos + 10).byteValue() & 0xFF);
                if (id == ID) {
                    temps = (MainActivity.tramesCourse.get(pos + 3).byteValue() & 0xFF) << 24;
                    temps += (MainActivity.tramesCourse.get(pos + 4).byteValue() & 0xFF) << 16;
                    temps += (MainActivity.tramesCourse.get(pos + 5).byteValue() & 0xFF) << 8;
                    temps += (MainActivity.tramesCourse.get(pos + 6).byteValue() & 0xFF);
                }
                pos += 12;
            }
            // The time counts from the car's last frame at any gate, so each gate-to-gate step
            // lasts 2500 to 2999 ms, or up to 3498 ms when the second draw is 76 to 99.
            temps += (random.nextInt(500) + 2500);
            if (random.nextInt(100) > 75) {
                // Ajout aléatoire de moins de 500 ms sur le temps du tour
                temps += random.nextInt(500);
            }

            // Bytes 0 and 1 are written but never checked by analyserTramesCourse_Expert; byte 1
            // is 0x12 here and 0x13 in the seed frames.
            MainActivity.octetsBT.add((byte) 0x45);
            MainActivity.octetsBT.add((byte) 0x12);
            // Byte 2 puts the gate in its low nibble, so gate 3 gives 0xa3.
            MainActivity.octetsBT.add((byte) (arche + 0xa0));
            // Writes the time big-endian by repeated division: 7800 gives 0, 0, 30 and 120 (0x1E,
            // 0x78).
            MainActivity.octetsBT.add((byte) (temps / 16777216));
            temps = temps % 16777216;
            MainActivity.octetsBT.add((byte) (temps / 65536));
            temps = temps % 65536;
            MainActivity.octetsBT.add((byte) (temps / 256));
            temps = temps % 256;
            MainActivity.octetsBT.add((byte) temps);
            // Tension drops one step for each 120 archived bytes, that is every 10 frames. An
            // archive of 240 bytes gives 13, so byte 7 becomes 0xD1, with the tension in the high
            // nibble and 1 in the low nibble.
            int tension = (15 - MainActivity.tramesCourse.size() / 120) % 16;
            tension = tension << 4;
            tension += 1;
            MainActivity.octetsBT.add((byte) tension);
            // ID is split the same way as the seed ids; the parameter itself is overwritten, so
            // the gate images below depend on arche only.
            MainActivity.octetsBT.add((byte) (ID / 65536));
            ID = ID % 65536;
            MainActivity.octetsBT.add((byte) (ID / 256));
            ID = ID % 256;
            MainActivity.octetsBT.add((byte) ID);
            MainActivity.octetsBT.add((byte) 0xaa);
            // Affichage de la trame en hexa
            StringBuilder buffer;
            buffer = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                String hexa = Integer.toHexString((MainActivity.octetsBT.get(i).byteValue()) & 0xFF).toUpperCase(Locale.getDefault());
                if (hexa.length() < 2) hexa = "0" + hexa;
                buffer.append(hexa).append(" ");
                if ((i + 1) % 4 == 0) buffer.append(" ");
            }
            MainActivity.tramesHexa.add(buffer.toString());
            // Piles voitures
            if (arche == 1) {
                // Gates 1 to 4 get the images tension5, tension4, tension3 and tension2 in turn;
                // the value written to byte 7 plays no part in this choice.
                MainActivity.mainImageButtonArche1.setImageResource(R.drawable.tension5);
            } else {
                if (arche == 2) {
                    MainActivity.mainImageButtonArche2.setImageResource(R.drawable.tension4);
                } else {
                    if (arche == 3) {
                        MainActivity.mainImageButtonArche3.setImageResource(R.drawable.tension3);
                    } else {
                        if (arche == 4) {
                            MainActivity.mainImageButtonArche4.setImageResource(R.drawable.tension2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Consumes one 12-byte frame from octetsBT. Gate 1 (or 0) closes a lap measured from the car's
     * previous gate-1 time and finishes its section times, while gates 2, 3 and 4 store section
     * times measured from that same base. It returns true when a frame was used and false after
     * discarding a shorter buffer. Bytes 0, 1 and 11 are not checked, so any 12 bytes are read as
     * a frame.
     */
    static boolean analyserTramesCourse_Expert() {
        synchronized (MainActivity.objetSynchro) {
            if (MainActivity.octetsBT.size() >= 12) {
                // Lecture de la trame
                int arche = MainActivity.octetsBT.get(2).byteValue() & 0x0F;
                // Bytes 3 to 6 are a big-endian time, the high nibble of byte 7 is the tension,
                // and the id is bit 0 of byte 8 followed by bytes 9 and 10, giving 0 to 131071.
                int temps = 0;
                temps += (MainActivity.octetsBT.get(3).byteValue() & 0xFF) << 24;
                temps += (MainActivity.octetsBT.get(4).byteValue() & 0xFF) << 16;
                temps += (MainActivity.octetsBT.get(5).byteValue() & 0xFF) << 8;
                temps += (MainActivity.octetsBT.get(6).byteValue() & 0xFF);
                int tension = MainActivity.octetsBT.get(7).byteValue() & 0xf0;
                tension = tension >> 4;
                int id = 0;
                id += (MainActivity.octetsBT.get(8).byteValue() & 0x01) << 16;
                id += (MainActivity.octetsBT.get(9).byteValue() & 0xFF) << 8;
                id += (MainActivity.octetsBT.get(10).byteValue() & 0xFF);
                MainActivity.idDerniereVoiture = id;// Mémorisation de l'ID de la dernier voiture reçue
                // Mise en mémoire
                boolean trouve = false;
                int index = 0;
                while (!trouve && (index < MainActivity.tableCourse.size())) {
                    if (MainActivity.tableCourse.get(index).id == id) {
                        trouve = true;
                    } else {
                        index++;
                    }
                }
                // A car's first frame opens its row at whatever gate it crosses, and its time
                // becomes the lap base even when the gate is not 1.
                if (!trouve) {
                    MainActivity.TableCourse enreg = new MainActivity.TableCourse();
                    enreg.id = id;
                    enreg.pilote = nomPilote(String.valueOf(id));
                    enreg.tour = 0;
                    enreg.timestamp = temps;
                    enreg.temps = 0;
                    enreg.tempsSection1 = 0;
                    enreg.tempsSection2 = 0;
                    enreg.tempsSection3 = 0;
                    enreg.tempsSection4 = 0;
                    enreg.rapide = 0;
                    enreg.lent = 0;
                    enreg.stat = 0;
                    enreg.tension = tension;
                    enreg.statutEndRace = false;
                    MainActivity.tableCourse.add(enreg);
                    for (int i = 0; i < 12; i++) {
                        MainActivity.tramesCourse.add(MainActivity.octetsBT.get(i));
                    }
                } else {
                    if (!MainActivity.tableCourse.get(index).statutEndRace) {
                        // Tension is refreshed on every frame from a running car, whatever the
                        // gate.
                        MainActivity.tableCourse.get(index).tension = tension;
                        if (arche <= 1) {
                            // chrono spans back to the last gate-1 frame, since timestamp moves
                            // only on this branch. Section times stay positive while a lap is open
                            // and are negated when a lap is counted, so the > 0 and <= 0 tests
                            // below tell this lap's values from the last lap's.
                            int chrono = temps - MainActivity.tableCourse.get(index).timestamp;
                            MainActivity.tableCourse.get(index).temps = chrono;
                            MainActivity.tableCourse.get(index).timestamp = temps;
                            // Calcul des temps de section (s'ils existent)
                            if (MainActivity.tableCourse.get(index).tempsSection1 > 0 && MainActivity.tableCourse.get(index).tempsSection2 <= 0) {
                                // When only gate 2 was seen, section 2 is the rest of the lap.
                                // With gate 2 at 2000 and the lap at 6000, section 2 becomes 4000,
                                // and the next test then sets section 3 to 6000 - 4000 - 2000 = 0.
                                MainActivity.tableCourse.get(index).tempsSection2 = chrono;
                                MainActivity.tableCourse.get(index).tempsSection2 = MainActivity.tableCourse.get(index).tempsSection2 - MainActivity.tableCourse.get(index).tempsSection1;
                            }
                            if (MainActivity.tableCourse.get(index).tempsSection2 > 0 && MainActivity.tableCourse.get(index).tempsSection3 <= 0) {
                                MainActivity.tableCourse.get(index).tempsSection3 = chrono;
                                MainActivity.tableCourse.get(index).tempsSection3 = MainActivity.tableCourse.get(index).tempsSection3
                                        - MainActivity.tableCourse.get(index).tempsSection2 - MainActivity.tableCourse.get(index).tempsSection1;
                            }
                            // When gates 2, 3 and 4 were all seen, section 4 is what is left.
                            // Gates at 2000, 3500 and 5000 give sections of 2000, 1500 and 1500,
                            // and a 6000 lap leaves 1000 for section 4.
                            if (MainActivity.tableCourse.get(index).tempsSection3 > 0) {
                                MainActivity.tableCourse.get(index).tempsSection4 = chrono;
                                MainActivity.tableCourse.get(index).tempsSection4 = MainActivity.tableCourse.get(index).tempsSection4
                                        - MainActivity.tableCourse.get(index).tempsSection3 - MainActivity.tableCourse.get(index).tempsSection2
                                        - MainActivity.tableCourse.get(index).tempsSection1;
                            }
                            // Only gate-1 frames from running cars and intermediate frames below
                            // are archived; frames from finished cars are dropped from
                            // tramesCourse.
                            for (int i = 0; i < 12; i++) {
                                MainActivity.tramesCourse.add(MainActivity.octetsBT.get(i));
                            }
                            // Tour
                            if (chrono >= MainActivity.ParamTempsSecu * 1000) {
                                // As in the simple parser, a counted lap that ends after
                                // ParamDureeManche finishes the car while the race runs, and the
                                // lap itself still counts.
                                if (temps > MainActivity.ParamDureeManche) {
                                    if (MainActivity.courseEnCours) {
                                        MainActivity.tableCourse.get(index).statutEndRace = true;
                                    }
                                }
                                MainActivity.tableCourse.get(index).tour = (MainActivity.tableCourse.get(index).tour + 1);
                                // Flipping the signs closes the finished lap's sections but keeps
                                // their sizes, so the <= 0 tests treat them as unset for the new
                                // lap; a gap under the security time skips this, so those sections
                                // stay positive.
                                MainActivity.tableCourse.get(index).tempsSection1 = -MainActivity.tableCourse.get(index).tempsSection1;
                                MainActivity.tableCourse.get(index).tempsSection2 = -MainActivity.tableCourse.get(index).tempsSection2;
                                MainActivity.tableCourse.get(index).tempsSection3 = -MainActivity.tableCourse.get(index).tempsSection3;
                                MainActivity.tableCourse.get(index).tempsSection4 = -MainActivity.tableCourse.get(index).tempsSection4;
                                // Meilleur temps voiture
                                if (MainActivity.tableCourse.get(index).rapide == 0) {
                                    // The car's best and worst laps, bits 0x01, 0x02 and 0x40, and
                                    // the best-lap notification follow the same rules as in
                                    // analyserTramesCourse_Simple, with chrono as the lap time.
                                    if (MainActivity.ParamLimiteTemps == 0) {
                                        MainActivity.tableCourse.get(index).rapide = chrono;
                                    } else if (MainActivity.tableCourse.get(index).temps <= (MainActivity.ParamLimiteTemps * 1000)) {
                                        MainActivity.tableCourse.get(index).rapide = chrono;
                                    }
                                } else {
                                    if (chrono < MainActivity.tableCourse.get(index).rapide) {
                                        if (MainActivity.ParamLimiteTemps == 0) {
                                            MainActivity.tableCourse.get(index).rapide = chrono;
                                            MainActivity.tableCourse.get(index).stat = (MainActivity.tableCourse.get(index).stat | 0x01);
                                        } else if (MainActivity.tableCourse.get(index).temps <= (MainActivity.ParamLimiteTemps * 1000)) {
                                            MainActivity.tableCourse.get(index).rapide = chrono;
                                            MainActivity.tableCourse.get(index).stat = (MainActivity.tableCourse.get(index).stat | 0x01);
                                        }
                                    }
                                }
                                // Moins bon temps voiture
                                if (MainActivity.tableCourse.get(index).lent == 0) {
                                    if (MainActivity.ParamLimiteTemps == 0) {
                                        MainActivity.tableCourse.get(index).lent = chrono;
                                    } else if (MainActivity.tableCourse.get(index).temps <= (MainActivity.ParamLimiteTemps * 1000)) {
                                        MainActivity.tableCourse.get(index).lent = chrono;
                                    }
                                } else {
                                    if (chrono > MainActivity.tableCourse.get(index).lent) {
                                        if (MainActivity.ParamLimiteTemps == 0) {
                                            MainActivity.tableCourse.get(index).lent = chrono;
                                            MainActivity.tableCourse.get(index).stat = MainActivity.tableCourse.get(index).stat | 0x02;
                                        } else if (MainActivity.tableCourse.get(index).temps <= (MainActivity.ParamLimiteTemps * 1000)) {
                                            MainActivity.tableCourse.get(index).lent = chrono;
                                            MainActivity.tableCourse.get(index).stat = MainActivity.tableCourse.get(index).stat | 0x02;
                                        }
                                    }
                                }
                                // Suppression du clignotement
                                if (chrono > MainActivity.tableCourse.get(index).rapide && chrono < MainActivity.tableCourse.get(index).lent) {
                                    MainActivity.tableCourse.get(index).stat = MainActivity.tableCourse.get(index).stat & 0x40;
                                }
                                // Meilleur tour
                                if (MainActivity.bestLap == 0) {
                                    MainActivity.bestLap = chrono;
                                    MainActivity.tableCourse.get(index).stat = MainActivity.tableCourse.get(index).stat | 0x40;
                                } else {
                                    if (chrono <= MainActivity.bestLap) {
                                        // Suppression des autres étoiles mémorisées
                                        int compteur = 0;
                                        while (compteur < MainActivity.tableCourse.size()) {
                                            if (MainActivity.tableCourse.get(compteur).id == 0) break;
                                            if (MainActivity.tableCourse.get(compteur).rapide > chrono) {
                                                MainActivity.tableCourse.get(compteur).stat = MainActivity.tableCourse.get(compteur).stat & 0xFFBF;
                                            }
                                            compteur++;
                                        }
                                        if (chrono < MainActivity.bestLap) {
                                            Thread threadNotificationBestLap = new Thread(new MainActivity.TaskNotificationBestLap());
                                            threadNotificationBestLap.start();
                                        }
                                        MainActivity.bestLap = chrono;
                                        MainActivity.tableCourse.get(index).stat = MainActivity.tableCourse.get(index).stat | 0x40;
                                    }
                                }
                            }
                        } else {
                            // At gate 2 the section is the time since the lap base; gates 3 and 4
                            // subtract the sections already stored, so 3500 at gate 3 after 2000
                            // at gate 2 gives a section 2 of 1500.
                            if (arche == 2) {
                                int chrono = temps - MainActivity.tableCourse.get(index).timestamp;
                                MainActivity.tableCourse.get(index).tempsSection1 = chrono;
                            } else {
                                if (arche == 3) {
                                    int chrono = temps - MainActivity.tableCourse.get(index).timestamp;
                                    MainActivity.tableCourse.get(index).tempsSection2 = chrono - MainActivity.tableCourse.get(index).tempsSection1;
                                } else {
                                    if (arche == 4) {
                                        int chrono = temps - MainActivity.tableCourse.get(index).timestamp;
                                        MainActivity.tableCourse.get(index).tempsSection3 = chrono - MainActivity.tableCourse.get(index).tempsSection2
                                                - MainActivity.tableCourse.get(index).tempsSection1;
                                    }
                                }
                            }
                            // Frames from gates 2 and above are archived too, including gates 5 to
                            // 15, which change nothing else.
                            for (int i = 0; i < 12; i++) {
                                MainActivity.tramesCourse.add(MainActivity.octetsBT.get(i));
                            }
                        }
                    }
                }
                // Sound and energy threads run for every consumed frame, as in the simple parser.
                if (MainActivity.ParamSonTrame) {
                    Thread threadNotificationChkpoint = new Thread(new MainActivity.TaskNotificationChkpoint());
                    threadNotificationChkpoint.start();
                }
                // Optimisation de la puissance
                if (MainActivity.ParamEcoEnergie && !MainActivity.ecoEnergieActive) {
                    Thread threadReductionEnergie = new Thread(new MainActivity.TaskReductionEnergie());
                    threadReductionEnergie.start();
                }
                //Tableau trié
                if (MainActivity.ParamTriCourse) {
                    Collections.sort(MainActivity.tableCourse, new Comparator<MainActivity.TableCourse>() {
                        @Override
                        public int compare(MainActivity.TableCourse voiture1, MainActivity.TableCourse voiture2) {
                            Integer tour1 = voiture1.tour;
                            Integer tour2 = voiture2.tour;
                            Integer horodatage1 = voiture1.timestamp;
                            Integer horodatage2 = voiture2.timestamp;
                            if (!tour1.equals(tour2)) {
                                return (tour2.compareTo(tour1));
                            } else {
                                return (horodatage1.compareTo(horodatage2));
                            }
                        }
                    });
                }
                // Drops the 12 consumed bytes; any further bytes stay for the next call.
                MainActivity.octetsBT.subList(0, 12).clear();
                return true;
            } else {
                MainActivity.octetsBT.clear();
                return false;
            }
        }
    }

    /**
     * Appends the 12-byte frame at the head of octetsBT to tableSolo as one row per gate crossing,
     * starting at the car's first gate-1 frame, and fills in section and lap times.
     * timeStampArche1 carries the last gate-1 time between calls and is reset when tableSolo is
     * empty, so a replay has to clear tableSolo first, as analyserTramesPilote_Expert does.
     */
    private static void analyserTramesSolo_Expert() {
        synchronized (MainActivity.objetSynchro) {
            int tempsSecurite = MainActivity.ParamTempsSecu * 1000;
            if (MainActivity.fichierTempsSecu > 0) {
                tempsSecurite = MainActivity.fichierTempsSecu * 1000;
            }
            // Resetting here, when no row exists yet, keeps a previous replay's gate-1 time from
            // leaking into the first lap of this one.
            if (MainActivity.tableSolo.size() == 0) {
                timeStampArche1 = 0;
            }
            // With fewer than 12 bytes nothing is read or removed.
            if (MainActivity.octetsBT.size() >= 12) {
                // Lecture de la trame
                int arche = MainActivity.octetsBT.get(2).byteValue() & 0x0F;
                int temps = 0;
                temps += (MainActivity.octetsBT.get(3).byteValue() & 0xFF) << 24;
                temps += (MainActivity.octetsBT.get(4).byteValue() & 0xFF) << 16;
                temps += (MainActivity.octetsBT.get(5).byteValue() & 0xFF) << 8;
                temps += (MainActivity.octetsBT.get(6).byteValue() & 0xFF);
                int tension = MainActivity.octetsBT.get(7).byteValue() & 0xf0;
                tension = tension >> 4;
                int id = 0;
                id += (MainActivity.octetsBT.get(8).byteValue() & 0x01) << 16;
                id += (MainActivity.octetsBT.get(9).byteValue() & 0xFF) << 8;
                id += (MainActivity.octetsBT.get(10).byteValue() & 0xFF);
                MainActivity.idDerniereVoiture = id;// Mémorisation de l'ID de la dernier voiture reçue
                // Mise en mémoire
                MainActivity.TableCourse enreg = new MainActivity.TableCourse();
                // Each row keeps its own crossing time in timestamp; the section times below are
                // differences between consecutive rows.
                enreg.id = id;
                enreg.pilote = nomPilote(String.valueOf(id));
                enreg.tour = 0;
                enreg.timestamp = temps;
                enreg.temps = 0;
                enreg.tempsSection1 = 0;
                enreg.tempsSection2 = 0;
                enreg.tempsSection3 = 0;
                enreg.tempsSection4 = 0;
                enreg.rapide = 0;
                enreg.lent = 0;
                enreg.stat = 0;
                enreg.tension = tension;
                enreg.statutEndRace = false;
                // La trame n'est retenue que si c'est le début d'un tour (arche = 1)
                // ou si la TableSolo contient déjà au moins une ligne.
                if ((arche == 1) || (MainActivity.tableSolo.size() > 0)) {
                    // Frames before the car's first gate-1 crossing are still consumed at the end
                    // but leave no row.
                    MainActivity.tableSolo.add(enreg);
                }
                // Mémorisation du timestamp pour l'arche 1
                if ((arche == 1) && (timeStampArche1 == 0)) {
                    // Only the first gate-1 time is captured here; later ones are stored once a
                    // lap is closed below.
                    timeStampArche1 = temps;
                }
                // Tour et temps de section
                if (MainActivity.tableSolo.size() > 1) {
                    // ligne is the row just added, and the previous row shows which gate came
                    // before it.
                    int ligne = MainActivity.tableSolo.size() - 1;
                    if (arche == 1) {
                        // A gate-1 row closes the section opened by the previous row: section 2
                        // after a gate-2 row, section 3 after gate 3, section 4 after gate 4, each
                        // as the time since that row. Trace: gate 1 at 1000, gate 2 at 3000
                        // (section 1 of 2000), gate 3 at 4500 (section 2 of 1500), then gate 1 at
                        // 7000 gives this row a section 3 of 2500.
                        if (MainActivity.tableSolo.get(ligne - 1).tempsSection1 != 0) {
                            MainActivity.tableSolo.get(ligne).tempsSection2 = temps - MainActivity.tableSolo.get(ligne - 1).timestamp;
                        } else {
                            if (MainActivity.tableSolo.get(ligne - 1).tempsSection2 != 0) {
                                MainActivity.tableSolo.get(ligne).tempsSection3 = temps - MainActivity.tableSolo.get(ligne - 1).timestamp;
                            } else {
                                if (MainActivity.tableSolo.get(ligne - 1).tempsSection3 != 0) {
                                    MainActivity.tableSolo.get(ligne).tempsSection4 = temps - MainActivity.tableSolo.get(ligne - 1).timestamp;
                                }
                            }
                        }
                        MainActivity.tableSolo.get(ligne).temps = 0;
                        // The closing row stays on the lap it ends, taking the previous row's
                        // tour.
                        MainActivity.tableSolo.get(ligne).tour = MainActivity.tableSolo.get(ligne - 1).tour;
                        // Si la ligne contient au moins un temps de section, une nouvelle ligne est créée pour le tour suivant.
                        if ((enreg.tempsSection1 > 0) || (enreg.tempsSection2 > 0)
                                || (enreg.tempsSection3 > 0) || (enreg.tempsSection4 > 0)) {
                            // In the trace, the new row gets tour 1, timestamp 7000 and, just
                            // below, temps 6000; the closing row keeps section 3 with temps 0.
                            MainActivity.TableCourse enreg2 = new MainActivity.TableCourse();
                            enreg2.id = id;
                            enreg2.pilote = nomPilote(String.valueOf(id));
                            enreg2.tour = MainActivity.tableSolo.get(ligne - 1).tour + 1;
                            enreg2.timestamp = temps;
                            enreg2.temps = 0;
                            enreg2.tempsSection1 = 0;
                            enreg2.tempsSection2 = 0;
                            enreg2.tempsSection3 = 0;
                            enreg2.tempsSection4 = 0;
                            enreg2.rapide = 0;
                            enreg2.lent = 0;
                            enreg2.stat = 0;
                            enreg2.tension = tension;
                            enreg2.statutEndRace = false;
                            MainActivity.tableSolo.add(enreg2);
                        } else {
                            // La ligne ne contient pas de temps de section
                            if (temps - timeStampArche1 >= tempsSecurite) {
                                // Si le temps de secu est atteint, on alimente quand même le tour.
                                MainActivity.tableSolo.get(ligne).tour = MainActivity.tableSolo.get(ligne - 1).tour + 1;
                            }
                        }
                        // The lap time goes on the last row (the new one if it was added) as the
                        // gap since the previous gate-1 frame, and timeStampArche1 then moves to
                        // this frame. Repeated gate-1 frames with no gates between them stay on
                        // one tour unless that gap reaches the security time.
                        ligne = MainActivity.tableSolo.size() - 1; // mise à jour de la ligne
                        MainActivity.tableSolo.get(ligne).temps = temps - timeStampArche1;
                        timeStampArche1 = temps;
                    } else {
                        // Copie de l'identifiant de tour dans le cas où ce ne soit pas un tour complet
                        MainActivity.tableSolo.get(ligne).tour = MainActivity.tableSolo.get(ligne - 1).tour;
                    }
                    // Gates 2 to 4 store the time since the previous row in their own section
                    // field; a gate-1 row skips this step.
                    if (arche == 2) {
                        MainActivity.tableSolo.get(ligne).tempsSection1 = temps - MainActivity.tableSolo.get(ligne - 1).timestamp;
                    } else {
                        if (arche == 3) {
                            MainActivity.tableSolo.get(ligne).tempsSection2 = temps - MainActivity.tableSolo.get(ligne - 1).timestamp;
                        } else {
                            if (arche == 4) {
                                MainActivity.tableSolo.get(ligne).tempsSection3 = temps - MainActivity.tableSolo.get(ligne - 1).timestamp;
                            }
                        }
                    }
                }
                // Auto-scroll
                int index = 0;
                // Uses the same auto-scroll as analyserTramesSolo_Simple: with 12 rows and 10
                // displayed lines, indexFirstLine becomes 3.
                while (index < MainActivity.tableSolo.size()) {
                    if (MainActivity.tableSolo.get(index).id == 0) break;
                    index++;
                }
                if (index >= MainActivity.nbreLignesAffichees) {
                    MainActivity.indexFirstLine = (index - MainActivity.nbreLignesAffichees) + 1;
                }
                // Removes the frame even when it made no row, so the replay loop never sees it
                // again.
                MainActivity.octetsBT.subList(0, 12).clear();
            }
        }
    }

    /**
     * Rebuilds tableSolo for car ID from the 12-byte archive through analyserTramesSolo_Expert,
     * then flags the rows. Laps and each section are compared with the latest earlier value of the
     * same kind, and the fastest and slowest laps are marked. An ID of 0 or below does nothing.
     */
    private static void analyserTramesPilote_Expert(int ID) {
        synchronized (MainActivity.objetSynchro) {
            if (ID > 0) {
                // Clearing tableSolo first also makes analyserTramesSolo_Expert reset
                // timeStampArche1 on the first replayed frame.
                MainActivity.tableSolo.clear();
                int pos = 0;
                while (pos < MainActivity.tramesCourse.size()) {
                    int id = 0;
                    // Uses the same id decoding as analyserTramesCourse_Expert: bit 0 of byte 8,
                    // then bytes 9 and 10.
                    id += (MainActivity.tramesCourse.get(pos + 8).byteValue() & 0x01) << 16;
                    id += (MainActivity.tramesCourse.get(pos + 9).byteValue() & 0xFF) << 8;
                    id += (MainActivity.tramesCourse.get(pos + 10).byteValue() & 0xFF);
                    if (id == ID) {
                        for (int cptr = pos; cptr < (pos + 12); cptr++) {
                            MainActivity.octetsBT.add(MainActivity.tramesCourse.get(cptr));
                        }
                        // Each matching frame is copied to octetsBT and parsed at once, so the
                        // solo parser always finds it at index 0.
                        analyserTramesSolo_Expert();
                    }
                    pos += 12;
                }
                // Stats - Tri
                int tempsSecurite = MainActivity.ParamTempsSecu * 1000;
                int limiteTemps = MainActivity.ParamLimiteTemps * 1000;
                if (MainActivity.fichierTempsSecu > 0) {
                    tempsSecurite = MainActivity.fichierTempsSecu * 1000;
                }
                if (MainActivity.fichierLimiteTemps > 0) {
                    limiteTemps = MainActivity.fichierLimiteTemps * 1000;
                }
                // Row 0 is the first gate-1 frame, so the scan covers every later row, including
                // section rows whose temps is 0 and never reaches the security time.
                int ligne = 1;
                int tempsRapide = 0;
                int tempsLent = 0;
                // Temps du tour précédent et des sections précédentes
                int tempsPrecedent = 0;
                // These hold the latest positive value of each section seen so
                // far, not the smallest. Each section is therefore compared with the same section
                // of the previous lap.
                int tempsPrecedentSection1 = 0;
                int tempsPrecedentSection2 = 0;
                int tempsPrecedentSection3 = 0;
                int tempsPrecedentSection4 = 0;
                int ligneRapide = 0;
                int ligneLente = 0;
                while (ligne < MainActivity.tableSolo.size()) {
                    // The fastest and slowest laps are chosen among rows with temps at or above
                    // the security time, and within the limit when one is set, just as in
                    // analyserTramesPilote_Simple.
                    if ((tempsRapide == 0) && (MainActivity.tableSolo.get(ligne).temps >= tempsSecurite)) {
                        if (limiteTemps == 0) {
                            tempsRapide = MainActivity.tableSolo.get(ligne).temps;
                            ligneRapide = ligne;
                        } else {
                            if (MainActivity.tableSolo.get(ligne).temps <= limiteTemps) {
                                tempsRapide = MainActivity.tableSolo.get(ligne).temps;
                                ligneRapide = ligne;
                            }
                        }
                    } else {
                        if ((MainActivity.tableSolo.get(ligne).temps >= tempsSecurite) && (MainActivity.tableSolo.get(ligne).temps < tempsRapide)) {
                            if (limiteTemps == 0) {
                                tempsRapide = MainActivity.tableSolo.get(ligne).temps;
                                ligneRapide = ligne;
                            } else {
                                if (MainActivity.tableSolo.get(ligne).temps <= limiteTemps) {
                                    tempsRapide = MainActivity.tableSolo.get(ligne).temps;
                                    ligneRapide = ligne;
                                }
                            }
                        }
                    }
                    if ((tempsLent == 0) && (MainActivity.tableSolo.get(ligne).temps >= tempsSecurite)) {
                        if (limiteTemps == 0) {
                            tempsLent = MainActivity.tableSolo.get(ligne).temps;
                            ligneLente = ligne;
                        } else {
                            if (MainActivity.tableSolo.get(ligne).temps <= limiteTemps) {
                                tempsLent = MainActivity.tableSolo.get(ligne).temps;
                                ligneLente = ligne;
                            }
                        }
                    } else {
                        if ((MainActivity.tableSolo.get(ligne).temps >= tempsSecurite) && (MainActivity.tableSolo.get(ligne).temps > tempsLent)) {
                            if (limiteTemps == 0) {
                                tempsLent = MainActivity.tableSolo.get(ligne).temps;
                                ligneLente = ligne;
                            } else {
                                if (MainActivity.tableSolo.get(ligne).temps <= limiteTemps) {
                                    tempsLent = MainActivity.tableSolo.get(ligne).temps;
                                    ligneLente = ligne;
                                }
                            }
                        }
                    }
                    // A lap is compared with tempsPrecedent, the last positive lap time seen,
                    // rather than with the row just above, since the rows in between carry only
                    // sections: laps of 6200 then 5900 give bit 0x08 and rapide -300.
                    MainActivity.tableSolo.get(ligne).stat = 0;
                    if ((MainActivity.tableSolo.get(ligne).temps >= tempsSecurite) && (MainActivity.tableSolo.get(ligne).tour > 1)) {
                        if (MainActivity.tableSolo.get(ligne).temps < tempsPrecedent) {
                            if (tempsPrecedent >= tempsSecurite) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x08;
                                MainActivity.tableSolo.get(ligne).rapide = MainActivity.tableSolo.get(ligne).temps - tempsPrecedent;
                            }
                        }
                        if (MainActivity.tableSolo.get(ligne).temps > tempsPrecedent) {
                            if (tempsPrecedent >= tempsSecurite) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x10;
                                MainActivity.tableSolo.get(ligne).lent = tempsPrecedent - MainActivity.tableSolo.get(ligne).temps;
                            }
                        }
                    }
                    // Each section found on a row is compared with the previous value of that
                    // section, setting 0x08 or 0x10 and the signed difference: a section 1 of 1800
                    // after 2000 gives bit 0x08 and rapide -200.
                    if (MainActivity.tableSolo.get(ligne).tempsSection1 > 0) {
                        if (MainActivity.tableSolo.get(ligne).tempsSection1 < tempsPrecedentSection1) {
                            if (tempsPrecedentSection1 > 0) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x08;
                                MainActivity.tableSolo.get(ligne).rapide = MainActivity.tableSolo.get(ligne).tempsSection1 - tempsPrecedentSection1;
                            }
                        }
                        if (MainActivity.tableSolo.get(ligne).tempsSection1 > tempsPrecedentSection1) {
                            if (tempsPrecedentSection1 > 0) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x10;
                                MainActivity.tableSolo.get(ligne).lent = tempsPrecedentSection1 - MainActivity.tableSolo.get(ligne).tempsSection1;
                            }
                        }
                    }
                    if (MainActivity.tableSolo.get(ligne).tempsSection2 > 0) {
                        if (MainActivity.tableSolo.get(ligne).tempsSection2 < tempsPrecedentSection2) {
                            if (tempsPrecedentSection2 > 0) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x08;
                                MainActivity.tableSolo.get(ligne).rapide = MainActivity.tableSolo.get(ligne).tempsSection2 - tempsPrecedentSection2;
                            }
                        }
                        if (MainActivity.tableSolo.get(ligne).tempsSection2 > tempsPrecedentSection2) {
                            if (tempsPrecedentSection2 > 0) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x10;
                                MainActivity.tableSolo.get(ligne).lent = tempsPrecedentSection2 - MainActivity.tableSolo.get(ligne).tempsSection2;
                            }
                        }
                    }
                    if (MainActivity.tableSolo.get(ligne).tempsSection3 > 0) {
                        if (MainActivity.tableSolo.get(ligne).tempsSection3 < tempsPrecedentSection3) {
                            if (tempsPrecedentSection3 > 0) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x08;
                                MainActivity.tableSolo.get(ligne).rapide = MainActivity.tableSolo.get(ligne).tempsSection3 - tempsPrecedentSection3;
                            }
                        }
                        if (MainActivity.tableSolo.get(ligne).tempsSection3 > tempsPrecedentSection3) {
                            if (tempsPrecedentSection3 > 0) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x10;
                                MainActivity.tableSolo.get(ligne).lent = tempsPrecedentSection3 - MainActivity.tableSolo.get(ligne).tempsSection3;
                            }
                        }
                    }
                    if (MainActivity.tableSolo.get(ligne).tempsSection4 > 0) {
                        if (MainActivity.tableSolo.get(ligne).tempsSection4 < tempsPrecedentSection4) {
                            if (tempsPrecedentSection4 > 0) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x08;
                                MainActivity.tableSolo.get(ligne).rapide = MainActivity.tableSolo.get(ligne).tempsSection4 - tempsPrecedentSection4;
                            }
                        }
                        if (MainActivity.tableSolo.get(ligne).tempsSection4 > tempsPrecedentSection4) {
                            if (tempsPrecedentSection4 > 0) {
                                MainActivity.tableSolo.get(ligne).stat = MainActivity.tableSolo.get(ligne).stat | 0x10;
                                MainActivity.tableSolo.get(ligne).lent = tempsPrecedentSection4 - MainActivity.tableSolo.get(ligne).tempsSection4;
                            }
                        }
                    }
                    // Only positive values update the references, so section rows, whose temps is
                    // 0, do not reset the lap comparison.
                    if (MainActivity.tableSolo.get(ligne).temps > 0) {
                        tempsPrecedent = MainActivity.tableSolo.get(ligne).temps;
                    }
                    // At most one section reference is updated per row; the fields are checked in
                    // order 1 to 4, and the first positive one decides which.
                    if (MainActivity.tableSolo.get(ligne).tempsSection1 > 0) {
                        tempsPrecedentSection1 = MainActivity.tableSolo.get(ligne).tempsSection1;
                    } else {
                        if (MainActivity.tableSolo.get(ligne).tempsSection2 > 0) {
                            tempsPrecedentSection2 = MainActivity.tableSolo.get(ligne).tempsSection2;
                        } else {
                            if (MainActivity.tableSolo.get(ligne).tempsSection3 > 0) {
                                tempsPrecedentSection3 = MainActivity.tableSolo.get(ligne).tempsSection3;
                            } else {
                                if (MainActivity.tableSolo.get(ligne).tempsSection4 > 0) {
                                    tempsPrecedentSection4 = MainActivity.tableSolo.get(ligne).tempsSection4;
                                }
                            }
                        }
                    }
                    ligne++;
                }
                // As in the simple version, bits 0x04 and 0x20 need rows 1 and 2 both scanned and
                // at least one qualifying lap.
                if (ligne > 2) {
                    if (ligneRapide > 0) {
                        MainActivity.tableSolo.get(ligneRapide).stat = MainActivity.tableSolo.get(ligneRapide).stat | 0x04;
                    }
                    if (ligneLente > 0) {
                        MainActivity.tableSolo.get(ligneLente).stat = MainActivity.tableSolo.get(ligneLente).stat | 0x20;
                    }
                }
            }
        }
    }

    // Variables static qu'il est nécessaire de retenir
    private static int timeStampArche1;

}
