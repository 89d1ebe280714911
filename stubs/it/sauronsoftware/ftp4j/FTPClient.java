// Stand-in for ftp4j's FTPClient (ftp4j is served by no registry): the members LogsFtp calls, handing the
// transfer on to commons-net's FTPClient, so a real FTP server receives the file.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike ftp4j, whose calls throw FTPException and related types, this stub reports every failure
 * as IOException.
 */
public class FTPClient {
    public static final int TYPE_BINARY = org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE;

    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();

    public void connect(String host) throws IOException {
        connect(host, org.apache.commons.net.ftp.FTP.DEFAULT_PORT);
    }

    public void connect(String host, int port) throws IOException {
        client.connect(host, port);
        client.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IOException {
        if (!client.login(user, password)) {
            throw new IOException("Login refused: " + client.getReplyString());
        }
    }

    public void setType(int type) throws IOException {
        client.setFileType(type);
    }

    public void changeDirectory(String path) throws IOException {
        if (!client.changeWorkingDirectory(path)) {
            throw new IOException("No directory " + path + ": " + client.getReplyString());
        }
    }

    public void upload(File file, FTPDataTransferListener listener) throws IOException {
        listener.started();
        boolean stored;
        try (InputStream in = new FileInputStream(file)) {
            stored = client.storeFile(file.getName(), in);
        } catch (IOException e) {
            listener.aborted();
            throw e;
        }
        if (stored) {
            // Called once with the whole file length, whereas ftp4j reports progress block by
            // block.
            listener.transferred((int) file.length());
            listener.completed();
        } else {
            listener.failed();
        }
    }

    public void disconnect(boolean sendQuitCommand) throws IOException {
        if (sendQuitCommand && client.isConnected()) {
            client.logout();
        }
        client.disconnect();
    }
}
