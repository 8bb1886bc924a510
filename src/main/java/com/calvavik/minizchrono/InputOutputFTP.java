package com.calvavik.minizchrono;

import android.util.Log;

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
     * Connects, uploads fichierFTP, shows the server status as a toast and in the log, then
     * disconnects.
     */
    public static class TaskConnexionServeur implements Runnable {
        @Override
        public void run() {
            String server = "ftp.example";
            String username = "ftpuser";
            String password = "YOUR_PASSWORD";
            int port = 21;
            InputOutputFTP loFtp = new InputOutputFTP();
            loFtp.ftpClient = new FTPClient();
            loFtp.ftpConnect(server, username, password, port, fichierFTP);

            try {
                toast(loFtp.ftpStatus(), 1);
                Log.e("A", String.valueOf(loFtp.ftpStatus()));
            }catch (IOException e) {
				toast("Erreur : " + e, 1);
	            Log.e("B","Erreur : " + e);
            }
            // The session stays open for the status above, then closes here.
            loFtp.ftpDisconnect();
        }
    }

    /**
     * Returns the login result, but only when the server's greeting is positive. Any other reply
     * or any exception gives false. The upload runs whether or not login or the directory change
     * succeeded.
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

                // Envoi du fichier par flux
                BufferedInputStream buffIn;
                buffIn = new BufferedInputStream(new FileInputStream(nomFichier));
                // Must be set before the transfer. In passive mode the client opens the data
                // connection.
                ftpClient.enterLocalPassiveMode();
                // Stored under the local file's own name.
                ftpClient.storeFile(new File(nomFichier).getName(), buffIn);
                buffIn.close();

                return status;
            }
        } catch (Exception e) {
            Log.e("1", "Error: could not connect to host " + host);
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
            return false;
        }
    }

    private String ftpStatus() throws IOException {
        return ftpClient.getStatus();
    }

}
