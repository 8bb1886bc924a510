/*
 * Opens RFCOMM serial links to up to five remote Bluetooth devices, runs the threads that read,
 * cut and dispatch their byte frames, and provides small tasks that write fixed commands to them.
 * activerConnexion fills one slot of the shared socket array. Each reception task then loops on
 * its own slot: it appends raw reads to a local buffer, cuts complete frames into a queue and
 * hands record-sized groups to Procedures and Affichage for the current display mode. In this
 * class slot 0 is written only by the lights task, slot 1 serves both the simple and the expert
 * reader, and slots 1 to 4 each have an expert reader and an identify task. The readers share
 * MainActivity's static fields (octetsBT, tramesHexa, modeAffichage, idVoitureSelectionnee), and a
 * slot must be connected by activerConnexion before any task for that index starts.
 */
package com.calvavik.minizchrono;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class Bluetooth
{
	/**
	 * Default adapter of the phone; getDefaultAdapter returns null when the hardware has no
	 * Bluetooth, and activerConnexion then does nothing and returns 0.
	 */
	static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Device resolved by the latest activerConnexion call; each call overwrites it whatever the
	 * slot, so it does not record which link it belongs to.
	 */
	static BluetoothDevice bluetoothdevice=null;
	/**
	 * One socket per link, indexed as the tasks below expect: 0 for the lights output, 1 for the
	 * simple link or expert link 1, and 2 to 4 for expert links 2 to 4. A slot stays null until
	 * activerConnexion fills it.
	 */
	static BluetoothSocket[] socket = new BluetoothSocket[5];

	/**
	 * Per-link queues of cut frames for the expert readers, one for each of slots 1 to 4. Each
	 * queue is used only by its own reception task, which clears it on start, so it is handled
	 * without a lock, unlike MainActivity.octetsBT.
	 */
	private static ArrayList<Byte> octetsBT1 = new ArrayList<>();
	private static ArrayList<Byte> octetsBT2 = new ArrayList<>();
	private static ArrayList<Byte> octetsBT3 = new ArrayList<>();
	private static ArrayList<Byte> octetsBT4 = new ArrayList<>();





	/**
	 * Resolves the device at address, builds an RFCOMM socket for the fixed service UUID into
	 * socket[index] and connects it, blocking until the connect returns. Returns 1 when Bluetooth
	 * is switched off, 2 when the connect fails (the socket is then closed), and 0 on success or
	 * when the phone has no adapter at all. index must be 0 to 4 to fit the array.
	 */
	static int activerConnexion(String address, int index) {
		if (bluetoothAdapter!=null) {
			if (!bluetoothAdapter.isEnabled()) {
				return 1;
			}

			// getRemoteDevice throws IllegalArgumentException for an address that is not a valid
			// hardware address, and nothing here catches it, so the exception reaches the caller.
			bluetoothdevice = bluetoothAdapter.getRemoteDevice(address);

			try {
				UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				// If creating the socket throws, the error is dropped and the connect below runs
				// on whatever the slot already held.
				socket[index] = bluetoothdevice.createRfcommSocketToServiceRecord(myUUID);
			} catch (IOException e) {
			}

			// Discovery is stopped before connecting because an ongoing scan slows an RFCOMM
			// connect and can make it fail.
			bluetoothAdapter.cancelDiscovery();

			try {
				// connect blocks the calling thread until the link is up or the attempt fails.
				socket[index].connect();
			} catch (IOException e1) {
				try {
					// A failed connect leaves the socket unusable, so it is closed before 2 is
					// returned; the slot still holds the closed socket.
					socket[index].close();
				} catch (IOException e2) {
				}
				return 2;
			}
		}

		return 0;
	}


	/**
	 * Reads length-prefixed frames from socket 1 and parses them 11 bytes at a time from
	 * MainActivity.octetsBT. It runs until the socket disconnects or a read fails.
	 */
	public static class TaskBluetoothReception1_Simple implements Runnable {
		@Override
		public void run() {
			// Raw read buffer. One read returns at most 1024 bytes, which are then copied into the
			// growing buffer list so frames can span several reads.
			byte[] reception = new byte[1024];
			int nombreLu;
			List<Byte> buffer = new ArrayList<>();
			int intLuTour, i;
			// Set when at least one record was accepted during this read, so the mode 2 and 3
			// screens, the WiFi push and the meter thread run once per read rather than once per
			// record.
			boolean changementEcran;

			// Clearing the shared queue at start drops bytes left by an earlier session, so the
			// first 11-byte record lines up with the start of a frame.
			MainActivity.octetsBT.clear();
			intLuTour = 0;

			// The read below blocks until bytes arrive, so each pass of this loop handles one
			// incoming chunk.
			while (socket[1].isConnected() == true) {
				try {
					nombreLu = socket[1].getInputStream().read(reception);

					if (intLuTour == 0) {
						// The first byte of a fresh frame is its total length, read unsigned, so
						// 0x0B gives 11 and 0xF0 gives 240. It is only taken here when no length
						// is pending; later lengths come from the buffer head after each cut.
						intLuTour = reception[0] & 0xFF;
					}

					for (i = 0; i < nombreLu; i++) {
						buffer.add(reception[i]);
					}

					// A frame is cut as soon as its intLuTour bytes are buffered. For example,
					// with length 0x0B, 11 bytes go to octetsBT once 11 or more are buffered. A
					// length of 0 stops cutting.
					while ((buffer.size() >= intLuTour) && (intLuTour > 0)) {
						for (i = 0; i < intLuTour; i++) {
							MainActivity.octetsBT.add(buffer.get(i));
						}

						// The hex trace is built from all of octetsBT, not only from the frame
						// just added, so it can include earlier bytes not yet parsed. Each byte
						// becomes two upper-case hex digits and a space, plus a second space after
						// every fourth byte, so 0B 01 83 00 then 12 gives "0B 01 83 00  12 ".
						if (MainActivity.afficherTramesHexa == true) {
							String texte = "";
							for (i = 0; i < MainActivity.octetsBT.size(); i++) {
								int int_relatif = MainActivity.octetsBT.get(i).intValue();
								// Masking with 0xFF turns a negative byte such as -125 into 131,
								// so it prints as 83 instead of the sign-extended FFFFFF83.
								int int_absolu = int_relatif & 0xFF;
								String hexaChaine = Integer.toHexString(int_absolu).toUpperCase(Locale.getDefault());
								if (hexaChaine.length() < 2) {
									hexaChaine = "0" + hexaChaine;
								}
								texte = texte + hexaChaine + " ";
								if ((i + 1) % 4 == 0) {
									texte = texte + " ";
								}
							}
							MainActivity.tramesHexa.add(texte);
						}

						// Removing the cut bytes from the head leaves the next frame's bytes at
						// index 0, where its length byte is read just below.
						buffer.subList(0, intLuTour).clear();

						if (buffer.size() > 0) {
							intLuTour = buffer.get(0).intValue() & 0xFF;
						} else {
							// With nothing left, the length goes back to 0, so the next read takes
							// it from the first byte received.
							intLuTour = 0;
						}
					}

					// The hex view refreshes once per read, after every complete frame of this
					// read has been traced.
					if (MainActivity.afficherTramesHexa == true) {
						Affichage.afficherTramesHexa();
					}

					changementEcran = false;

					// octetsBT is consumed in 11-byte records. The cast makes 0x83 the signed
					// value -125, which matches Byte.intValue() of a raw 0x83 byte; records with
					// that third byte are dropped without being parsed.
					while (MainActivity.octetsBT.size() >= 11) {
						if (MainActivity.octetsBT.get(2).intValue() == (byte) 0x83) {
							MainActivity.octetsBT.subList(0, 11).clear();
						} else {
							// Qualification
							if (MainActivity.modeAffichage == 1) {
								// When the analyser returns false, the loop retests the size
								// without removing anything here, so leaving the loop depends on
								// the analyser having shrunk octetsBT.
								if (!Procedures.analyserTramesCourse_Simple()) {
									continue;
								}

								// Qualification redraws once for each accepted record, unlike
								// modes 2 and 3, which redraw once after the whole batch.
								Affichage.afficherEcran(MainActivity.indexFirstLine, 1, 0);
							}



							// Course
							else if (MainActivity.modeAffichage == 2) {
								if (!Procedures.analyserTramesCourse_Simple()) {
									continue;
								}

								// An id of 0 means no car is selected yet. The first entry of
								// tableCourse is then picked so that the pilot analysis after the
								// loop has a target.
								if (MainActivity.idVoitureSelectionnee == 0) {
									if (MainActivity.tableCourse.size() > 0) {
										MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
									}
								}
							}

							// Ecran pilote (un seul pilote)
							else if (MainActivity.modeAffichage == 3) {
								if (!Procedures.analyserTramesCourse_Simple()) {
									continue;
								}

								if (MainActivity.idVoitureSelectionnee == 0) {
									if (MainActivity.tableCourse.size() > 0) {
										MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
									}
								}
							}

							else {
								// Any other display mode never sets changementEcran, so no redraw
								// or broadcast follows for it.
								continue;
							}

							changementEcran = true;
						}
					}

					if (changementEcran == true) {
						if (MainActivity.modeAffichage == 2) {
							// Pilot data for the selected car is refreshed before the race screen
							// is drawn, so the screen reflects the records just parsed.
							Procedures.analyserTramesPilote(MainActivity.idVoitureSelectionnee);
							Affichage.afficherEcran(MainActivity.indexFirstLine, 2, 0);
						}
						else if (MainActivity.modeAffichage == 3) {
							Affichage.afficherEcran(MainActivity.indexFirstLine, 3, 0);
						}

						// In WiFi server mode each batch of new data is pushed to clients on its
						// own short-lived thread, which leaves this reader free to block on the
						// next read.
						if (MainActivity.wifiModeClientServeur == WiFiDirectBroadcastReceiver.SERVEUR) {
							new Thread(new MainActivity.TaskWifiEmissionData()).start();
						}

						// The meter update also runs on a new thread, started once for each read
						// that changed the screen.
						new Thread(new MainActivity.TaskBluetoothVumetre()).start();

					}
				}
				catch (IOException e) {
					e.printStackTrace();
					// A failed read means the link is gone, even while isConnected() still says true: it is
					// closed and the user is told.
					try { socket[1].close(); } catch (IOException e2) { }
					MainActivity.toast("Liaison Bluetooth perdue", Toast.LENGTH_LONG);
					break;
				}
			}
		}
	}



	/**
	 * Reads expert link 1 (slot 1). Its frames start with 0x45, and the low nibble of their second
	 * byte gives their length. It queues them in octetsBT1, then takes Version, Menu and Tour
	 * frames out of the queue, moving Tour frames into MainActivity.octetsBT for the expert
	 * analyser. It runs until a read fails.
	 */
	public static class TaskBluetoothReception1_Expert implements Runnable {
		@Override
		public void run() {
			int intLuTour=0, nombreLu, i;
			byte[] reception = new byte[1024];
			List<Byte> buffer = new ArrayList<>();
			boolean changementEcran;
			boolean lectureTerminee;
			// etat selects the cutter's next step: 0 cuts intLuTour bytes, while 1, 2 and 3 load
			// the length of a Tour (12), Menu (8) or Version (5) frame and fall back to 0.
			int type, etat = 0;

			octetsBT1.clear();
			intLuTour = 0;

			while (socket[1].isConnected())
			{
				try
				{
					nombreLu = socket[1].getInputStream().read(reception);

					for (i=0; i<nombreLu; i++) {
						buffer.add(reception[i]);
					}

					// After each read the buffer head decides how to cut. A head of 0x45 followed
					// by a byte whose low nibble is 1, 2 or 3 sets etat to 3, 2 or 1, giving 5, 8
					// or 12 bytes. A 0x45 head with any other nibble keeps the previous intLuTour.
					if ((buffer.get(0) == 0x45) && (buffer.size() > 1)) {
						type = buffer.get(1) & 0x0F;

						if (type == 1) {
							etat = 3;
						}
						else if (type == 2) {
							etat = 2;
						}
						else if (type == 3) {
							etat = 1;
						}
						else {
							etat = 0;
						}
					}
					else {
						etat = 0;
						// Any head that is not a classified two-byte start makes the whole buffer
						// one chunk, which moves to octetsBT1 in one piece; the parser below drops
						// it unless it begins a known frame.
						intLuTour = buffer.size();
					}

					// Decoupage des trames recues tant qu'une trame complete est disponible
					lectureTerminee = false;

					// Worked case, a 17-byte read holding a Version frame (45 x1 ...) followed by
					// a Tour frame (45 x3 ...): etat 3 sets 5 and state 0 cuts 5 bytes. The head
					// is now 45 x3, so etat 1 sets 12 and state 0 cuts 12. Nothing is left, so
					// intLuTour becomes 0 and the next pass ends the loop. A frame that is still
					// incomplete stays in buffer until more bytes arrive.
					while (!lectureTerminee) {
						switch (etat) {
							case 0: // Inconnu

								if ((buffer.size() >= intLuTour) && (intLuTour > 0)) {
									for (i = 0; i < intLuTour; i++) {
										octetsBT1.add(buffer.get(i));
									}

									if (MainActivity.afficherTramesHexa == true) {
										String texte = "";
										for (i = 0; i < octetsBT1.size(); i++) {
											int int_relatif = (octetsBT1.get(i)).intValue();
											int int_absolu = int_relatif & 0xFF;
											String hexaChaine = Integer.toHexString(int_absolu).toUpperCase(Locale.getDefault());
											if (hexaChaine.length() < 2) {
												hexaChaine = "0" + hexaChaine;
											}
											texte = texte + hexaChaine + " ";
											if ((i + 1) % 4 == 0) {
												texte = texte + " ";
											}
										}
										MainActivity.tramesHexa.add(texte);
									}

									buffer.subList(0, intLuTour).clear();

									if (buffer.size() > 1) {
										// With at least two bytes left, the next frame's type is
										// read from the new head. A head other than 0x45 keeps
										// etat 0 and the last length, so the next cut takes that
										// many bytes again.
										if (buffer.get(0) == 0x45) {

											if ((buffer.get(1) & 0x0F) == 1) {
												etat = 3;
											}
											else if ((buffer.get(1) & 0x0F) == 2) {
												etat = 2;
											}
											else if ((buffer.get(1) & 0x0F) == 3) {
												etat = 1;
											}
											else {
												// An unknown type sets the length to 0, which stops
												// cutting until the next read classifies the buffer
												// again.
												etat = 0;
												intLuTour = 0;
											}

										}
										else {
											etat = 0;
										}
									}
									else {
										// One byte or none is too little to classify, so cutting
										// stops and the remainder waits for the next read.
										etat = 0;
										intLuTour = 0;
									}
								}
								else {
									lectureTerminee = true;
								}

								break;

							case 1: // Tour
								intLuTour = 12;
								etat = 0;

								break;

							case 2: // Menu
								intLuTour = 8;
								etat = 0;

								break;

							case 3: // Version
								intLuTour = 5;
								etat = 0;

								break;
						}
					}

					if (MainActivity.afficherTramesHexa == true) {
						Affichage.afficherTramesHexa();
					}


					changementEcran = false;

					// Parsing needs at least 5 queued bytes, the size of the shortest frame. Each
					// pass either handles the frame at the head and removes it, or clears the
					// whole queue. A Menu or Tour frame with fewer than its 8 or 12 bytes queued
					// is cleared as well.
					while (octetsBT1.size() >= 5) {
						if (octetsBT1.get(0) == 0x45) {
							if ((octetsBT1.get(1) & 0x0F) == 1) {
								// The high nibble of byte 2 is a level from 0 to 15, and byte 3
								// holds the version as two nibbles, so 0xA0 and 0x23 give level 10
								// and "V2.3".
								final int tensionArche = (octetsBT1.get(2) & 0xF0) >> 4;
								final String version = "V" + ((octetsBT1.get(3) & 0xF0) >> 4) + "." + (octetsBT1.get(3) & 0x0F);

								((Activity) MainActivity.context).runOnUiThread(new Runnable() {
									// Views may only be changed on the UI thread, so the image and
									// the version text are set there, from final copies taken
									// before the frame is removed from the queue.
									public void run() {
										// The thresholds map the 0 to 15 level to six images: 13
										// to 15 gives tension6, 10 to 12 tension5, 7 to 9
										// tension4, 5 and 6 tension3, 3 and 4 tension2, and 0 to 2
										// tension1.
										if (tensionArche>12) {
											MainActivity.mainImageButtonArche1.setImageResource(R.drawable.tension6);
										}
										else if (tensionArche>9) {
											MainActivity.mainImageButtonArche1.setImageResource(R.drawable.tension5);
										}
										else if (tensionArche>6) {
											MainActivity.mainImageButtonArche1.setImageResource(R.drawable.tension4);
										}
										else if (tensionArche>4) {
											MainActivity.mainImageButtonArche1.setImageResource(R.drawable.tension3);
										}
										else if (tensionArche>2) {
											MainActivity.mainImageButtonArche1.setImageResource(R.drawable.tension2);
										}
										else {
											MainActivity.mainImageButtonArche1.setImageResource(R.drawable.tension1);
										}

										((TextView) ((Activity) MainActivity.context).findViewById(R.id.ficheExpertTextViewVersion1)).setText(version);
									}
								});

								octetsBT1.subList(0, 5).clear();
							}
							else if ((octetsBT1.size() >= 8) && ((octetsBT1.get(1) & 0x0F) == 2)) {
								// Menu frames are consumed and otherwise ignored.
								octetsBT1.subList(0, 8).clear();
							}
							else if ((octetsBT1.size() >= 12) && ((octetsBT1.get(1) & 0x0F) == 3)) {
								// The lock on objetSynchro guards the shared octetsBT, which the
								// other expert readers append to from their own threads. The 12
								// bytes are moved one at a time from the head, keeping their
								// order.
								synchronized (MainActivity.objetSynchro) {
									for (i = 0; i < 12; i++) {
										MainActivity.octetsBT.add(octetsBT1.get(0));
										octetsBT1.remove(0);
									}
								}

								// Qualification
								if (MainActivity.modeAffichage == 1) {
									// A false result skips the redraw. The 12 bytes have already
									// left octetsBT1, so the loop still advances.
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									Affichage.afficherEcran(MainActivity.indexFirstLine, 1, 0);
								}

								// Course
								else if (MainActivity.modeAffichage == 2) {
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									if (MainActivity.idVoitureSelectionnee == 0) {
										if (MainActivity.tableCourse.size() > 0) {
											MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
										}
									}
								}

								// Ecran pilote (un seul pilote)
								else if (MainActivity.modeAffichage == 3) {
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									if (MainActivity.idVoitureSelectionnee == 0) {
										if (MainActivity.tableCourse.size() > 0) {
											MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
										}
									}

								}

								else {
									continue;
								}

								changementEcran = true;
							}
							else {
								// An unknown type, or a frame not yet fully queued, is dropped
								// together with everything after it.
								octetsBT1.clear();
							}

						}
						else {
							// A head other than 0x45 means the queue is out of step, so it is
							// emptied rather than searched for the next header.
							octetsBT1.clear();
						}
					}


					if (changementEcran == true) {
						if (MainActivity.modeAffichage == 2) {
							Procedures.analyserTramesPilote(MainActivity.idVoitureSelectionnee);
							Affichage.afficherEcran(MainActivity.indexFirstLine, 2, 0);
						}
						else if (MainActivity.modeAffichage == 3) {
							Affichage.afficherEcran(MainActivity.indexFirstLine, 3, 0);
						}

						// The expert panel is redrawn only while the right-hand drawer is open.
						if (MainActivity.slidingDrawerD.isOpened()) {
							Expert.AfficherEcran(0);
						}

						if (MainActivity.wifiModeClientServeur == WiFiDirectBroadcastReceiver.SERVEUR) {
							new Thread(new MainActivity.TaskWifiEmissionData()).start();
						}

						// Each link has its own meter task; this one is for link 1.
						new Thread(new MainActivity.TaskBluetoothVumetre1()).start();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					try { socket[1].close(); } catch (IOException e2) { }
					MainActivity.toast("Liaison Bluetooth perdue", Toast.LENGTH_LONG);
					break;
				}
			}
		}
	}



	/**
	 * Same reader as for link 1, bound to slot 2, with queue octetsBT2 and the link 2 widgets and
	 * meter task. Its Tour frames go into the same MainActivity.octetsBT as the other links, so
	 * frames from all links meet there in arrival order.
	 */
	public static class TaskBluetoothReception2_Expert implements Runnable {
		@Override
		public void run() {
			int intLuTour=0, nombreLu, i;
			byte[] reception = new byte[1024];
			List<Byte> buffer = new ArrayList<>();
			boolean changementEcran;
			boolean lectureTerminee;
			int type, etat = 0;

			// The queue is cleared on start so that leftovers from a closed session cannot shift
			// the next frame.
			octetsBT2.clear();
			intLuTour = 0;

			while (socket[2].isConnected())
			{
				try
				{
					nombreLu = socket[2].getInputStream().read(reception);

					for (i=0; i<nombreLu; i++) {
						buffer.add(reception[i]);
					}

					// Classification runs again after every read, including when bytes of an
					// earlier partial frame are still at the head.
					if ((buffer.get(0) == 0x45) && (buffer.size() > 1)) {
						type = buffer.get(1) & 0x0F;

						if (type == 1) {
							etat = 3;
						}
						else if (type == 2) {
							etat = 2;
						}
						else if (type == 3) {
							etat = 1;
						}
						else {
							etat = 0;
						}
					}
					else {
						etat = 0;
						intLuTour = buffer.size();
					}

					// Decoupage des trames recues tant qu'une trame complete est disponible
					lectureTerminee = false;

					while (!lectureTerminee) {
						switch (etat) {
							case 0: // Inconnu

								if ((buffer.size() >= intLuTour) && (intLuTour > 0)) {
									for (i = 0; i < intLuTour; i++) {
										octetsBT2.add(buffer.get(i));
									}

									if (MainActivity.afficherTramesHexa == true) {
										String texte = "";
										for (i = 0; i < octetsBT2.size(); i++) {
											int int_relatif = (octetsBT2.get(i)).intValue();
											int int_absolu = int_relatif & 0xFF;
											String hexaChaine = Integer.toHexString(int_absolu).toUpperCase(Locale.getDefault());
											if (hexaChaine.length() < 2) {
												hexaChaine = "0" + hexaChaine;
											}
											texte = texte + hexaChaine + " ";
											if ((i + 1) % 4 == 0) {
												texte = texte + " ";
											}
										}
										MainActivity.tramesHexa.add(texte);
									}

									buffer.subList(0, intLuTour).clear();

									if (buffer.size() > 1) {
										if (buffer.get(0) == 0x45) {

											if ((buffer.get(1) & 0x0F) == 1) {
												etat = 3;
											}
											else if ((buffer.get(1) & 0x0F) == 2) {
												etat = 2;
											}
											else if ((buffer.get(1) & 0x0F) == 3) {
												etat = 1;
											}
											else {
												etat = 0;
												intLuTour = 0;
											}

										}
										else {
											etat = 0;
										}
									}
									else {
										etat = 0;
										intLuTour = 0;
									}
								}
								else {
									lectureTerminee = true;
								}

								break;

							case 1: // Tour
								intLuTour = 12;
								etat = 0;

								break;

							case 2: // Menu
								intLuTour = 8;
								etat = 0;

								break;

							case 3: // Version
								intLuTour = 5;
								etat = 0;

								break;
						}
					}

					if (MainActivity.afficherTramesHexa == true) {
						Affichage.afficherTramesHexa();
					}

					changementEcran = false;

					while (octetsBT2.size() >= 5) {
						if (octetsBT2.get(0) == 0x45) {
							if ((octetsBT2.get(1) & 0x0F) == 1) {
								final int tensionArche = (octetsBT2.get(2) & 0xF0) >> 4;
								final String version = "V" + ((octetsBT2.get(3) & 0xF0) >> 4) + "." + (octetsBT2.get(3) & 0x0F);

								((Activity) MainActivity.context).runOnUiThread(new Runnable() {
									public void run() {
										if (tensionArche>12) {
											MainActivity.mainImageButtonArche2.setImageResource(R.drawable.tension6);
										}
										else if (tensionArche>9) {
											MainActivity.mainImageButtonArche2.setImageResource(R.drawable.tension5);
										}
										else if (tensionArche>6) {
											MainActivity.mainImageButtonArche2.setImageResource(R.drawable.tension4);
										}
										else if (tensionArche>4) {
											MainActivity.mainImageButtonArche2.setImageResource(R.drawable.tension3);
										}
										else if (tensionArche>2) {
											MainActivity.mainImageButtonArche2.setImageResource(R.drawable.tension2);
										}
										else {
											MainActivity.mainImageButtonArche2.setImageResource(R.drawable.tension1);
										}

										((TextView) ((Activity) MainActivity.context).findViewById(R.id.ficheExpertTextViewVersion2)).setText(version);
									}
								});

								octetsBT2.subList(0, 5).clear();
							}
							else if ((octetsBT2.size() >= 8) && ((octetsBT2.get(1) & 0x0F) == 2)) {
								octetsBT2.subList(0, 8).clear();
							}
							else if ((octetsBT2.size() >= 12) && ((octetsBT2.get(1) & 0x0F) == 3)) {
								// Every reader appends under the same lock, holding it for all 12
								// bytes, so Tour frames from different links never interleave byte
								// by byte.
								synchronized (MainActivity.objetSynchro) {
									for (i = 0; i < 12; i++) {
										MainActivity.octetsBT.add(octetsBT2.get(0));
										octetsBT2.remove(0);
									}
								}

								// Qualification
								if (MainActivity.modeAffichage == 1) {
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									Affichage.afficherEcran(MainActivity.indexFirstLine, 1, 0);
								}

								// Course
								else if (MainActivity.modeAffichage == 2) {
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									if (MainActivity.idVoitureSelectionnee == 0) {
										if (MainActivity.tableCourse.size() > 0) {
											MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
										}
									}
								}

								// Ecran pilote (un seul pilote)
								else if (MainActivity.modeAffichage == 3) {
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									if (MainActivity.idVoitureSelectionnee == 0) {
										if (MainActivity.tableCourse.size() > 0) {
											MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
										}
									}

								}

								else {
									continue;
								}

								changementEcran = true;
							}
							else {
								octetsBT2.clear();
							}

						}
						else {
							octetsBT2.clear();
						}
					}


					if (changementEcran == true) {
						if (MainActivity.modeAffichage == 2) {
							Procedures.analyserTramesPilote(MainActivity.idVoitureSelectionnee);
							Affichage.afficherEcran(MainActivity.indexFirstLine, 2, 0);
						}
						else if (MainActivity.modeAffichage == 3) {
							Affichage.afficherEcran(MainActivity.indexFirstLine, 3, 0);
						}

						if (MainActivity.slidingDrawerD.isOpened()) {
							Expert.AfficherEcran(0);
						}

						if (MainActivity.wifiModeClientServeur == WiFiDirectBroadcastReceiver.SERVEUR) {
							new Thread(new MainActivity.TaskWifiEmissionData()).start();
						}

						new Thread(new MainActivity.TaskBluetoothVumetre2()).start();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					// Only this link's socket is closed; the readers of the other slots keep
					// running.
					try { socket[2].close(); } catch (IOException e2) { }
					MainActivity.toast("Liaison Bluetooth perdue", Toast.LENGTH_LONG);
					break;
				}
			}
		}
	}



	/**
	 * Reader for slot 3, with framing identical to the first expert link's, using queue octetsBT3,
	 * the third set of widgets and TaskBluetoothVumetre3.
	 */
	public static class TaskBluetoothReception3_Expert implements Runnable {
		@Override
		public void run() {
			int intLuTour=0, nombreLu, i;
			byte[] reception = new byte[1024];
			List<Byte> buffer = new ArrayList<>();
			boolean changementEcran;
			boolean lectureTerminee;
			int type, etat = 0;

			octetsBT3.clear();
			intLuTour = 0;

			while (socket[3].isConnected())
			{
				try
				{
					nombreLu = socket[3].getInputStream().read(reception);

					for (i=0; i<nombreLu; i++) {
						buffer.add(reception[i]);
					}

					if ((buffer.get(0) == 0x45) && (buffer.size() > 1)) {
						type = buffer.get(1) & 0x0F;

						if (type == 1) {
							etat = 3;
						}
						else if (type == 2) {
							etat = 2;
						}
						else if (type == 3) {
							etat = 1;
						}
						else {
							etat = 0;
						}
					}
					else {
						etat = 0;
						intLuTour = buffer.size();
					}

					// Decoupage des trames recues tant qu'une trame complete est disponible
					lectureTerminee = false;

					while (!lectureTerminee) {
						switch (etat) {
							case 0: // Inconnu

								if ((buffer.size() >= intLuTour) && (intLuTour > 0)) {
									for (i = 0; i < intLuTour; i++) {
										octetsBT3.add(buffer.get(i));
									}

									if (MainActivity.afficherTramesHexa == true) {
										String texte = "";
										for (i = 0; i < octetsBT3.size(); i++) {
											int int_relatif = (octetsBT3.get(i)).intValue();
											int int_absolu = int_relatif & 0xFF;
											String hexaChaine = Integer.toHexString(int_absolu).toUpperCase(Locale.getDefault());
											if (hexaChaine.length() < 2) {
												hexaChaine = "0" + hexaChaine;
											}
											texte = texte + hexaChaine + " ";
											if ((i + 1) % 4 == 0) {
												texte = texte + " ";
											}
										}
										MainActivity.tramesHexa.add(texte);
									}

									buffer.subList(0, intLuTour).clear();

									if (buffer.size() > 1) {
										if (buffer.get(0) == 0x45) {

											if ((buffer.get(1) & 0x0F) == 1) {
												etat = 3;
											}
											else if ((buffer.get(1) & 0x0F) == 2) {
												etat = 2;
											}
											else if ((buffer.get(1) & 0x0F) == 3) {
												etat = 1;
											}
											else {
												etat = 0;
												intLuTour = 0;
											}

										}
										else {
											etat = 0;
										}
									}
									else {
										etat = 0;
										intLuTour = 0;
									}
								}
								else {
									lectureTerminee = true;
								}

								break;

							case 1: // Tour
								intLuTour = 12;
								etat = 0;

								break;

							case 2: // Menu
								intLuTour = 8;
								etat = 0;

								break;

							case 3: // Version
								intLuTour = 5;
								etat = 0;

								break;
						}
					}

					if (MainActivity.afficherTramesHexa == true) {
						Affichage.afficherTramesHexa();
					}

					changementEcran = false;

					while (octetsBT3.size() >= 5) {
						if (octetsBT3.get(0) == 0x45) {
							if ((octetsBT3.get(1) & 0x0F) == 1) {
								// Example: a Version frame 45 01 50 12 with one more byte gives
								// level 5, shown as tension3, and version "V1.2".
								final int tensionArche = (octetsBT3.get(2) & 0xF0) >> 4;
								final String version = "V" + ((octetsBT3.get(3) & 0xF0) >> 4) + "." + (octetsBT3.get(3) & 0x0F);

								((Activity) MainActivity.context).runOnUiThread(new Runnable() {
									public void run() {
										if (tensionArche>12) {
											MainActivity.mainImageButtonArche3.setImageResource(R.drawable.tension6);
										}
										else if (tensionArche>9) {
											MainActivity.mainImageButtonArche3.setImageResource(R.drawable.tension5);
										}
										else if (tensionArche>6) {
											MainActivity.mainImageButtonArche3.setImageResource(R.drawable.tension4);
										}
										else if (tensionArche>4) {
											MainActivity.mainImageButtonArche3.setImageResource(R.drawable.tension3);
										}
										else if (tensionArche>2) {
											MainActivity.mainImageButtonArche3.setImageResource(R.drawable.tension2);
										}
										else {
											MainActivity.mainImageButtonArche3.setImageResource(R.drawable.tension1);
										}

										((TextView) ((Activity) MainActivity.context).findViewById(R.id.ficheExpertTextViewVersion3)).setText(version);
									}
								});

								octetsBT3.subList(0, 5).clear();
							}
							else if ((octetsBT3.size() >= 8) && ((octetsBT3.get(1) & 0x0F) == 2)) {
								octetsBT3.subList(0, 8).clear();
							}
							else if ((octetsBT3.size() >= 12) && ((octetsBT3.get(1) & 0x0F) == 3)) {
								synchronized (MainActivity.objetSynchro) {
									for (i = 0; i < 12; i++) {
										MainActivity.octetsBT.add(octetsBT3.get(0));
										octetsBT3.remove(0);
									}
								}

								// Qualification
								if (MainActivity.modeAffichage == 1) {
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									Affichage.afficherEcran(MainActivity.indexFirstLine, 1, 0);
								}

								// Course
								else if (MainActivity.modeAffichage == 2) {
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									if (MainActivity.idVoitureSelectionnee == 0) {
										if (MainActivity.tableCourse.size() > 0) {
											MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
										}
									}
								}

								// Ecran pilote (un seul pilote)
								else if (MainActivity.modeAffichage == 3) {
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									if (MainActivity.idVoitureSelectionnee == 0) {
										if (MainActivity.tableCourse.size() > 0) {
											MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
										}
									}

								}

								else {
									continue;
								}

								changementEcran = true;
							}
							else {
								octetsBT3.clear();
							}

						}
						else {
							octetsBT3.clear();
						}
					}


					if (changementEcran == true) {
						if (MainActivity.modeAffichage == 2) {
							Procedures.analyserTramesPilote(MainActivity.idVoitureSelectionnee);
							Affichage.afficherEcran(MainActivity.indexFirstLine, 2, 0);
						}
						else if (MainActivity.modeAffichage == 3) {
							Affichage.afficherEcran(MainActivity.indexFirstLine, 3, 0);
						}

						if (MainActivity.slidingDrawerD.isOpened()) {
							Expert.AfficherEcran(0);
						}

						if (MainActivity.wifiModeClientServeur == WiFiDirectBroadcastReceiver.SERVEUR) {
							new Thread(new MainActivity.TaskWifiEmissionData()).start();
						}

						new Thread(new MainActivity.TaskBluetoothVumetre3()).start();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					try { socket[3].close(); } catch (IOException e2) { }
					MainActivity.toast("Liaison Bluetooth perdue", Toast.LENGTH_LONG);
					break;
				}
			}
		}
	}



	/**
	 * Reader for slot 4, using queue octetsBT4, the fourth set of widgets and
	 * TaskBluetoothVumetre4; its cutting and parsing match the first expert link's.
	 */
	public static class TaskBluetoothReception4_Expert implements Runnable {
		@Override
		public void run() {
			int intLuTour=0, nombreLu, i;
			byte[] reception = new byte[1024];
			List<Byte> buffer = new ArrayList<>();
			boolean changementEcran;
			boolean lectureTerminee;
			int type, etat = 0;

			octetsBT4.clear();
			intLuTour = 0;

			while (socket[4].isConnected())
			{
				try
				{
					nombreLu = socket[4].getInputStream().read(reception);

					for (i=0; i<nombreLu; i++) {
						buffer.add(reception[i]);
					}

					if ((buffer.get(0) == 0x45) && (buffer.size() > 1)) {
						type = buffer.get(1) & 0x0F;

						if (type == 1) {
							etat = 3;
						}
						else if (type == 2) {
							etat = 2;
						}
						else if (type == 3) {
							etat = 1;
						}
						else {
							etat = 0;
						}
					}
					else {
						etat = 0;
						// Worked case, a 7-byte read whose first byte is not 0x45: intLuTour
						// becomes 7, the whole chunk moves to octetsBT4, and the parser then
						// clears it because its head is not 0x45.
						intLuTour = buffer.size();
					}

					// Decoupage des trames recues tant qu'une trame complete est disponible
					lectureTerminee = false;

					while (!lectureTerminee) {
						switch (etat) {
							case 0: // Inconnu

								if ((buffer.size() >= intLuTour) && (intLuTour > 0)) {
									for (i = 0; i < intLuTour; i++) {
										octetsBT4.add(buffer.get(i));
									}

									if (MainActivity.afficherTramesHexa == true) {
										String texte = "";
										for (i = 0; i < octetsBT4.size(); i++) {
											int int_relatif = (octetsBT4.get(i)).intValue();
											int int_absolu = int_relatif & 0xFF;
											String hexaChaine = Integer.toHexString(int_absolu).toUpperCase(Locale.getDefault());
											if (hexaChaine.length() < 2) {
												hexaChaine = "0" + hexaChaine;
											}
											texte = texte + hexaChaine + " ";
											if ((i + 1) % 4 == 0) {
												texte = texte + " ";
											}
										}
										MainActivity.tramesHexa.add(texte);
									}

									buffer.subList(0, intLuTour).clear();

									if (buffer.size() > 1) {
										if (buffer.get(0) == 0x45) {

											if ((buffer.get(1) & 0x0F) == 1) {
												etat = 3;
											}
											else if ((buffer.get(1) & 0x0F) == 2) {
												etat = 2;
											}
											else if ((buffer.get(1) & 0x0F) == 3) {
												etat = 1;
											}
											else {
												etat = 0;
												intLuTour = 0;
											}

										}
										else {
											etat = 0;
										}
									}
									else {
										etat = 0;
										intLuTour = 0;
									}
								}
								else {
									lectureTerminee = true;
								}

								break;

							case 1: // Tour
								intLuTour = 12;
								etat = 0;

								break;

							case 2: // Menu
								intLuTour = 8;
								etat = 0;

								break;

							case 3: // Version
								intLuTour = 5;
								etat = 0;

								break;
						}
					}

					if (MainActivity.afficherTramesHexa == true) {
						Affichage.afficherTramesHexa();
					}

					changementEcran = false;

					while (octetsBT4.size() >= 5) {
						if (octetsBT4.get(0) == 0x45) {
							if ((octetsBT4.get(1) & 0x0F) == 1) {
								final int tensionArche = (octetsBT4.get(2) & 0xF0) >> 4;
								final String version = "V" + ((octetsBT4.get(3) & 0xF0) >> 4) + "." + (octetsBT4.get(3) & 0x0F);

								((Activity) MainActivity.context).runOnUiThread(new Runnable() {
									public void run() {
										if (tensionArche>12) {
											MainActivity.mainImageButtonArche4.setImageResource(R.drawable.tension6);
										}
										else if (tensionArche>9) {
											MainActivity.mainImageButtonArche4.setImageResource(R.drawable.tension5);
										}
										else if (tensionArche>6) {
											MainActivity.mainImageButtonArche4.setImageResource(R.drawable.tension4);
										}
										else if (tensionArche>4) {
											MainActivity.mainImageButtonArche4.setImageResource(R.drawable.tension3);
										}
										else if (tensionArche>2) {
											MainActivity.mainImageButtonArche4.setImageResource(R.drawable.tension2);
										}
										else {
											MainActivity.mainImageButtonArche4.setImageResource(R.drawable.tension1);
										}

										((TextView) ((Activity) MainActivity.context).findViewById(R.id.ficheExpertTextViewVersion4)).setText(version);
									}
								});

								octetsBT4.subList(0, 5).clear();
							}
							else if ((octetsBT4.size() >= 8) && ((octetsBT4.get(1) & 0x0F) == 2)) {
								octetsBT4.subList(0, 8).clear();
							}
							else if ((octetsBT4.size() >= 12) && ((octetsBT4.get(1) & 0x0F) == 3)) {
								synchronized (MainActivity.objetSynchro) {
									for (i = 0; i < 12; i++) {
										MainActivity.octetsBT.add(octetsBT4.get(0));
										octetsBT4.remove(0);
									}
								}

								// Qualification
								if (MainActivity.modeAffichage == 1) {
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									Affichage.afficherEcran(MainActivity.indexFirstLine, 1, 0);
								}

								// Course
								else if (MainActivity.modeAffichage == 2) {
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									if (MainActivity.idVoitureSelectionnee == 0) {
										if (MainActivity.tableCourse.size() > 0) {
											MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
										}
									}
								}

								// Ecran pilote (un seul pilote)
								else if (MainActivity.modeAffichage == 3) {
									if (!Procedures.analyserTramesCourse_Expert()) {
										continue;
									}

									if (MainActivity.idVoitureSelectionnee == 0) {
										if (MainActivity.tableCourse.size() > 0) {
											MainActivity.idVoitureSelectionnee = MainActivity.tableCourse.get(0).id;
										}
									}

								}

								else {
									continue;
								}

								changementEcran = true;
							}
							else {
								octetsBT4.clear();
							}

						}
						else {
							octetsBT4.clear();
						}
					}


					if (changementEcran == true) {
						if (MainActivity.modeAffichage == 2) {
							Procedures.analyserTramesPilote(MainActivity.idVoitureSelectionnee);
							Affichage.afficherEcran(MainActivity.indexFirstLine, 2, 0);
						}
						else if (MainActivity.modeAffichage == 3) {
							Affichage.afficherEcran(MainActivity.indexFirstLine, 3, 0);
						}

						if (MainActivity.slidingDrawerD.isOpened()) {
							Expert.AfficherEcran(0);
						}

						if (MainActivity.wifiModeClientServeur == WiFiDirectBroadcastReceiver.SERVEUR) {
							new Thread(new MainActivity.TaskWifiEmissionData()).start();
						}

						new Thread(new MainActivity.TaskBluetoothVumetre4()).start();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					try { socket[4].close(); } catch (IOException e2) { }
					MainActivity.toast("Liaison Bluetooth perdue", Toast.LENGTH_LONG);
					break;
				}
			}
		}
	}



	/**
	 * Sends the three-byte Identifier command to expert link 1 once and returns. Nothing is sent
	 * when the slot is empty or not connected, and a write failure is only reported by a short
	 * toast.
	 */
	public static class TaskBluetoothIdentifier1_Expert implements Runnable {
		@Override
		public void run() {
			byte[] envoi = new byte[3];

			envoi[0] = 0x46; // Identifiant
			envoi[1] = 0x04; // Longueur de trame
			envoi[2] = (byte) 0xBD; // Commande: Identifier

			if ((socket[1] != null) && (socket[1].isConnected() == true)) {
				try {
					socket[1].getOutputStream().write(envoi);
				}
				catch (IOException e) {
					MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_SHORT);
				}
			}
		}
	}



	/**
	 * Same Identifier write as the link 1 task, aimed at slot 2.
	 */
	public static class TaskBluetoothIdentifier2_Expert implements Runnable {
		@Override
		public void run() {
			byte[] envoi = new byte[3];

			envoi[0] = 0x46; // Identifiant
			envoi[1] = 0x04; // Longueur de trame
			envoi[2] = (byte) 0xBD; // Commande: Identifier

			if ((socket[2] != null) && (socket[2].isConnected() == true)) {
				try {
					socket[2].getOutputStream().write(envoi);
				}
				catch (IOException e) {
					MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_SHORT);
				}
			}
		}
	}



	/**
	 * Same Identifier write, aimed at slot 3.
	 */
	public static class TaskBluetoothIdentifier3_Expert implements Runnable {
		@Override
		public void run() {
			byte[] envoi = new byte[3];

			envoi[0] = 0x46; // Identifiant
			envoi[1] = 0x04; // Longueur de trame
			envoi[2] = (byte) 0xBD; // Commande: Identifier

			if ((socket[3] != null) && (socket[3].isConnected() == true)) {
				try {
					socket[3].getOutputStream().write(envoi);
				}
				catch (IOException e) {
					MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_SHORT);
				}
			}
		}
	}



	/**
	 * Same Identifier write, aimed at slot 4.
	 */
	public static class TaskBluetoothIdentifier4_Expert implements Runnable {
		@Override
		public void run() {
			byte[] envoi = new byte[3];

			envoi[0] = 0x46; // Identifiant
			envoi[1] = 0x04; // Longueur de trame
			envoi[2] = (byte) 0xBD; // Commande: Identifier

			if ((socket[4] != null) && (socket[4].isConnected() == true)) {
				try {
					socket[4].getOutputStream().write(envoi);
				}
				catch (IOException e) {
					MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_SHORT);
				}
			}
		}
	}



	/**
	 * Sends two commands to every connected expert link in slots 1 to 4: first the arrival-time
	 * reset, then, after a 500 ms pause, the general reset. SystemClock.sleep blocks the thread
	 * this task runs on for that half second.
	 */
	public static class TaskBluetoothResetArches_Expert implements Runnable {
		@Override
		public void run() {
			byte[] envoi = new byte[3];

			envoi[0] = 0x46; // Identifiant
			envoi[1] = 0x03; // Longueur de trame
			envoi[2] = (byte) 0xBA; // Commande: Reset heure arrivee

			// The try sits inside the loop, so a failed write on one link does not stop the others
			// from receiving the command.
			for (int i=1; i<5; i++) {
				if ((socket[i] != null) && (socket[i].isConnected() == true)) {
					try {
						socket[i].getOutputStream().write(envoi);
					} catch (IOException e) {
						MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_SHORT);
					}
				}
			}

			// The pause keeps the two rounds apart, so every link gets the arrival-time reset
			// before any general reset is sent.
			SystemClock.sleep(500);

			// The same array is reused; all three of its bytes are rewritten for the second round.
			envoi[0] = 0x46; // Identifiant
			envoi[1] = 0x01; // Longueur de trame
			envoi[2] = (byte) 0xB8; // Commande: Reset

			for (int i=1; i<5; i++) {
				if ((socket[i] != null) && (socket[i].isConnected() == true)) {
					try {
						socket[i].getOutputStream().write(envoi);
					} catch (IOException e) {
						MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_SHORT);
					}
				}
			}
		}
	}



	/**
	 * Sends one reset command to the simple link in slot 1. Its layout differs from the expert
	 * commands: the first byte is the frame length, and there is no 0x46 header.
	 */
	public static class TaskBluetoothResetArches_Simple implements Runnable {
		@Override
		public void run() {
			byte[] envoi = new byte[3];

			envoi[0] = 0x03;  // Longueur de trame
			envoi[1] = (byte) 0xB0; // Commande: Reset
			envoi[2] = 0x02; // Reset heure arrivee

			if ((socket[1] != null) && (socket[1].isConnected() == true)) {
				try {
					socket[1].getOutputStream().write(envoi);
				} catch (IOException e) {
					MainActivity.toast("Exception: " + e.toString(), Toast.LENGTH_SHORT);
				}
			}

		}
	}



	/**
	 * Writes an 8-byte lights pattern chosen by MainActivity.codeFeux to slot 0. Codes 1 to 3 fill
	 * fixed positions with ASCII digits. Any other code is sent as one raw byte followed by seven
	 * zeros.
	 */
	public static class TaskBluetoothShowFeux implements Runnable {
		@Override
		public void run() {
			byte[] envoi = new byte[8];

			// Every position a pattern leaves unset is sent as 0.
			Arrays.fill(envoi, (byte) 0);

			if (MainActivity.codeFeux == 1) {
				envoi[0] = (byte) '7';
				envoi[1] = (byte) '1';
				envoi[2] = (byte) '2';
				envoi[3] = (byte) '3';
				envoi[4] = (byte) '4';
				envoi[5] = (byte) '5';
			}
			else if (MainActivity.codeFeux == 2) {
				// Code 2 sends the bytes '0', '1', 0, '3', 0, '5', 0, 0.
				envoi[0] = (byte) '0';
				envoi[1] = (byte) '1';
				envoi[3] = (byte) '3';
				envoi[5] = (byte) '5';
			}
			else if (MainActivity.codeFeux == 3) {
				// Code 3 sends the bytes '0', 0, '2', 0, '4', 0, 0, 0.
				envoi[0] = (byte) '0';
				envoi[2] = (byte) '2';
				envoi[4] = (byte) '4';
			}
			else {
				// The cast keeps only the low 8 bits of codeFeux, so 260 is sent as 4.
				envoi[0] = (byte) (MainActivity.codeFeux);
			}

			// Slot 0 is the only one written. A write failure is ignored without any message,
			// unlike in the other command tasks.
			if ((socket[0] != null) && (socket[0].isConnected() == true)) {
				try {
					socket[0].getOutputStream().write(envoi);
				} catch (IOException e) {
				}
			}
		}
	}
}
