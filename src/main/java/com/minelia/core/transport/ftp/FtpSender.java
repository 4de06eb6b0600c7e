/*
 * Wraps an Apache Commons Net FTP client, or an implicit-TLS FTPS client, so callers can connect,
 * log in and then run binary-mode put, get, delete and list commands on remote paths. The first
 * connect call builds the client, connects, logs in and, for FTPS, secures the data channel. If
 * any of these steps fails, the client is dropped so a later connect starts over. Every execute
 * method uses the shared ftpClient field, so connect must succeed before any of them is called.
 * Disconnect logs out and clears the field, so connect can be used again, and library IOExceptions
 * are wrapped in FtpTransportException.
 */
package com.minelia.core.transport.ftp;

import com.minelia.core.utils.StringUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * Send command to FTP server
 *
 */
public class FtpSender {

    /**
     * Standard FTP control port, used by the constructors that take no port.
     */
    private static final int  FTP_DEFAULT_PORT = 21;

    private String            host;

    private int               port;

    private String            username;

    private String            password;

    private boolean           secureFtp;

    /**
     * Null until connect succeeds, and null again after disconnect or a failed connect; the
     * execute methods dereference it without a check.
     */
    private FTPClient         ftpClient;

    /**
     * ftp command types.
     *
     */
    public static enum        CommandType {
                                  GET, PUT, DELETE, LIST
                              }

    /**
     * Only stores the settings; no network activity happens until connect.
     */
    public FtpSender(String host, int port, String username, String password, boolean secureFtp) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.secureFtp = secureFtp;

    }

    /**
     * Leaves username and password null and uses port 21 without TLS.
     */
    public FtpSender(String host) {
        this(host, FTP_DEFAULT_PORT, null, null, false);
    }

    public FtpSender(String host, String username, String password) {
        this(host, FTP_DEFAULT_PORT, username, password, false);
    }

    /**
     * Open ftp connection to the given host/port/user/password
     *
     * @throws FtpTransportException FTP connect error
     */
    public void connect() throws FtpTransportException {
        // Double-checked: the outer check skips the lock once a client exists, and the inner check
        // stops two threads that both saw null from building two clients.
        if (ftpClient == null) {
            synchronized (this) {
                if (ftpClient == null) {
                    initializeFtpClient();
                }
            }
        }
    }

    private void initializeFtpClient() throws FtpTransportException {
        if (secureFtp) {
            // Passing true selects implicit mode, in which TLS starts as soon as the socket
            // connects instead of after an AUTH command.
            FTPSClient ftpsClient = new FTPSClient(true);
            try {
                ftpsClient.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
            } catch (GeneralSecurityException e) {
                throw new FtpTransportException("Unable to initialize ftps trust manager", e);
            }
            ftpClient = ftpsClient;
        } else {
            ftpClient = new FTPClient();
        }

        // The order matters: login must follow a positive connect reply, and PBSZ and PROT are
        // sent only after login.
        try {
            connectInternal();
            authenticate();
            if (secureFtp) {
                protectDataChannel();
            }
        } catch (FtpTransportException e) {
            // Dropped, so that a later connect tries again instead of using an unconnected client.
            try {
                ftpClient.disconnect();
            } catch (IOException e1) {}
            ftpClient = null;
            throw e;
        }
    }

    /**
     * Sends PBSZ 0 and PROT P, so that the data channel is encrypted like the control channel.
     */
    private void protectDataChannel() throws FtpTransportException {
        try {
            ((FTPSClient) ftpClient).execPBSZ(0);
            ((FTPSClient) ftpClient).execPROT("P");
        } catch (IOException e) {
            throw new FtpTransportException("Unable to protect the ftps data channel", e);
        }
    }

    private void authenticate() throws FtpTransportException {
        try {
            // login returns false for rejected credentials instead of throwing, so the session is
            // logged out and the failure becomes an exception, which makes initializeFtpClient
            // drop the client.
            if (!ftpClient.login(username, password)) {
                ftpClient.logout();
                throw new FtpTransportException("ftp authentication failed, Invalid login credentials");
            }
        } catch (IOException e) {
            throw new FtpTransportException("Unable to complete ftp authentication", e);
        }
    }

    private void connectInternal() throws FtpTransportException {
        try {
            ftpClient.connect(host, port);
            // The socket can connect while the server greets with a non-2xx reply; that case is
            // also treated as a failure, after closing the connection.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                ftpClient.disconnect();
                throw new FtpTransportException("Unable to connect to ftp " + host + ":" + port);
            }
        } catch (IOException e) {
            // The socket may already be open if the failure came after connecting, so it is closed
            // before the exception is thrown.
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException e1) {}
            }
            throw new FtpTransportException("Unable to connect to ftp " + host + ":" + port, e);
        }

    }



    /**
     * Executes a FTP Put
     * @param remoteFilePath
     * @param localFilePath
     * @return true if successfully completed, false if not
     * @throws FtpTransportException
     */
    public boolean executePut(String remoteFilePath, String localFilePath) throws FtpTransportException {
        InputStream fileInputStream = null;
        try {
            // Binary type keeps file bytes from line-ending conversion, and passive mode makes the
            // client open the data connection.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            fileInputStream = new FileInputStream(localFilePath);
            // storeFile returns false when the server rejects the transfer; only I/O failures
            // throw.
            return ftpClient.storeFile(remoteFilePath, fileInputStream);
        } catch (IOException e) {
            throw new FtpTransportException("unable to complete get command", e);
        } finally {
            // The local stream is closed whether or not the transfer succeeded, and close errors
            // are ignored so they cannot replace the result or the thrown exception.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Executes a FTP Get
     * @param remoteFilePath
     * @param localFilePath
     * @return true if successfully completed, false if not
     * @throws FtpTransportException
     */
    public boolean executeGet(String remoteFilePath, String localFilePath) throws FtpTransportException {
        OutputStream fileOutputStream = null;
        try {
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            // Opening the stream creates or truncates the local file before the transfer, so a
            // failed retrieve can leave an empty or partial file behind.
            fileOutputStream = new FileOutputStream(localFilePath);
            return ftpClient.retrieveFile(remoteFilePath, fileOutputStream);
        } catch (IOException e) {
            throw new FtpTransportException("unable to complete get command", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Executes a FTP Delete
     * @param remoteFilePath
     * @return true if successfully completed, false if not
     * @throws FtpTransportException
     */
    public boolean executeDelete(String remoteFilePath) throws FtpTransportException {
        try {
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            // Returns false instead of throwing when the server refuses the delete, for example
            // for a missing path.
            return ftpClient.deleteFile(remoteFilePath);
        } catch (IOException e) {
            throw new FtpTransportException("unable to complete delete command", e);
        }
    }

    /**
     * Executes a FTP List
     * @param remoteFilePath
     * @return the listed names joined by commas
     * @throws FtpTransportException
     */
    public String executeList(String remoteFilePath) throws FtpTransportException {
        try {
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            // listNames returns null when the server does not complete the command; that is turned
            // into an exception rather than an empty result.
            String[] listedNames = ftpClient.listNames(remoteFilePath);
            if (listedNames == null) {
                throw new FtpTransportException("unable to complete list command");
            }
            List<String> names = Arrays.asList(listedNames);
            return StringUtils.join(',', names);
        } catch (IOException e) {
            throw new FtpTransportException("unable to complete get command", e);
        }
    }

    public void disconnect() {
        // Logout and disconnect run only on a live connection, and their errors are ignored. The
        // field is cleared in every case so the next connect builds a fresh client.
        if (ftpClient != null && ftpClient.isConnected()) {
            try {
                ftpClient.logout();
                ftpClient.disconnect();
            } catch (IOException e) {}
        }
        ftpClient = null;
    }
    
    /**
     * Sample run: connect with FTPS, list one remote directory, print the joined names, then
     * disconnect.
     */
    public static void main(String[] args) throws FtpTransportException {
        FtpSender ftpSender = new FtpSender("ftp.files.example", FTP_DEFAULT_PORT, "ftpuser", "<password>", true);
        ftpSender.connect();
        System.out.println(ftpSender.executeList("/upload/"));
        ftpSender.disconnect();
    }

}
