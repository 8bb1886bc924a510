package com.calvavik.minizchrono;

import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import static com.calvavik.minizchrono.MainActivity.*;

public class InputOutputFTP {
    private FTPClient ftpClient = null;

    /**
     * Connects with the account of the options, uploads fichierFTP, tells a failed upload, shows
     * the server status as a toast and in the log, then disconnects.
     */
    public static class TaskConnexionServeur implements Runnable {
        @Override
        public void run() {
            String server = ParamFtpServeur;
            String username = ParamFtpUtilisateur;
            String password = ParamFtpMotDePasse;
            int port = FTP.DEFAULT_PORT;
            InputOutputFTP loFtp = new InputOutputFTP();
            loFtp.ftpClient = new FTPClient();
            if (!loFtp.ftpConnect(server, username, password, port, fichierFTP))
                toast("Erreur : envoi de " + fichierFTP + " impossible", Toast.LENGTH_LONG);

            try {
                toast(loFtp.ftpStatus(), Toast.LENGTH_LONG);
                Log.e("A", String.valueOf(loFtp.ftpStatus()));
            }catch (IOException e) {
				toast("Erreur : " + e, Toast.LENGTH_LONG);
	            Log.e("B","Erreur : " + e);
            }
            // The session stays open for the status above, then closes here.
            loFtp.ftpDisconnect();
        }
    }

    /**
     * Returns true when the login and the upload succeeded, but only when the server's greeting
     * is positive. Any other reply or any exception gives false. The upload runs whether or not
     * login or the directory change succeeded.
     */
    private boolean ftpConnect(String host, String username, String password, int port, String nomFichier) {
        try {
            ftpClient = new FTPClient();
            ftpClient.connect(host, port);
            int reply = ftpClient.getReplyCode();

            if (FTPReply.isPositiveCompletion(reply)) {
                boolean status = ftpClient.login(username, password);

                if (ftpClient.changeWorkingDirectory("/Dev_Droide/MiniZchrono/Download/")) {
                    System.out.println("Successfully changed working directory.");
                } else {
                    System.out.println("Failed to change working directory. See server's reply.");
                }
                // Binary mode keeps the file's bytes unchanged, whereas ASCII mode could rewrite
                // line endings.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                // Envoi du fichier par flux, refermé même si le transfert échoue
                try (BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(nomFichier))) {
                    // Must be set before the transfer. In passive mode the client opens the data
                    // connection.
                    ftpClient.enterLocalPassiveMode();
                    // Stored under the local file's own name.
                    status = ftpClient.storeFile(new File(nomFichier).getName(), buffIn) && status;
                    buffIn.close();
                }

                return status;
            }
        } catch (Exception e) {
            Log.e("1", "Error: could not send " + nomFichier + " to host " + host);
        }

        return false;
    }

    /**
     * Returns false on any exception, including when ftpClient was never created.
     */
    public boolean ftpDisconnect() {
        try {
            ftpClient.logout();
            ftpClient.disconnect();

            return true;
        } catch (Exception e) {
            // The control connection is closed even when the logout fails.
            try { ftpClient.disconnect(); } catch (Exception e2) { }
            return false;
        }
    }

    private String ftpStatus() throws IOException {
        return ftpClient.getStatus();
    }

}
