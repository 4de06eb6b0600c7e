/*
 * Holds the settings for one SFTP host and a single ChannelSftp, which the transfer methods use
 * directly, so connect has to succeed before any execute call. The default connect opens a private
 * session and channel, and the default disconnect closes both and clears the field so a later
 * connect starts over. Get, put, delete and list run on that channel, and get, delete and list
 * report failures as FtpTransportException. ProxySftpSender replaces connect and disconnect to
 * borrow channels from a pool while keeping these transfer methods.
 */
package com.minelia.core.transport.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.minelia.core.transport.ftp.FtpTransportException;
import com.minelia.core.utils.StringUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class SftpSender {

    private static final int SFTP_DEFAULT_PORT = 22;
    /**
     * Milliseconds, used for both the session connect and the channel connect; the pool manager
     * reads it through getConnectionTimeout.
     */
    private static final int CONNECTION_TIMEOUT = 30000;

    public static enum CommandType {
        GET,
        PUT,
        DELETE,
        LIST,
    }

    private String host;
    private int port;
    private String username;
    private String password;
    /**
     * Null until connect succeeds and again after disconnect; the pooled subclass fills it through
     * setChannelSftp.
     */
    private ChannelSftp channelSftp;

    public SftpSender(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public SftpSender(String host) {
        // Username and password stay null here, so only the host and default port are set.
        this(host, SFTP_DEFAULT_PORT, null, null);
    }

    public SftpSender(String host, String username, String password) {
        this(host, SFTP_DEFAULT_PORT, username, password);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public ChannelSftp getChannelSftp() {
        return channelSftp;
    }

    public void setChannelSftp(ChannelSftp channelSftp) {
        this.channelSftp = channelSftp;
    }

    public int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    /**
     * Connects using SFTP to the host corresponding to this SftpSender instance
     * @throws JSchException
     */
    public void connect() throws JSchException {
        // The outer check skips the lock once a channel exists; the inner check stops two threads
        // that both saw null from each opening a session.
        if (channelSftp == null) {
            synchronized (this) {
                if (channelSftp == null) {
                    initializeChannelSftp();
                }
            }
        }
    }

    private void initializeChannelSftp() throws JSchException {
        JSch jsch = new JSch();
        Session session = null;
        try {
            session = jsch.getSession(username, host, port);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            config.put("PreferredAuthentications", "password");
            session.setConfig(config);
            session.setPassword(password);
            session.connect(CONNECTION_TIMEOUT);
            channelSftp = (ChannelSftp) session.openChannel("sftp");
            connectInternal();
        } catch (JSchException e) {
            e.printStackTrace();
            // Dropped, so that a later connect tries again instead of using an unconnected channel.
            channelSftp = null;
            // Session is still null if getSession itself threw, so there is nothing to close in
            // that case.
            if (session != null) {
                session.disconnect();
            }
            throw e;
        }
    }

    private void connectInternal() throws JSchException {
        channelSftp.connect(CONNECTION_TIMEOUT);
    }

    /**
     * Upload a file from local system to remote System
     *
     * @param remoteFilePath
     * @return
     * @throws FtpTransportException
     * @throws SftpException
     */
    public boolean executePut(String remoteFilePath, String localFilePath) throws FtpTransportException, SftpException {
        // Returns true on success and otherwise throws; a missing local file becomes
        // FtpTransportException, while an SftpException from put reaches the caller unwrapped.
        // Close errors in finally are ignored.
        InputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(localFilePath);
            channelSftp.put(fileInputStream, remoteFilePath);
            return true;
        } catch (final IOException e) {
            throw new FtpTransportException("unable to complete get command", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Download a file from remote System and store in local file system
     *
     * @param remoteFilePath
     * @param localFilePath
     * @return
     * @throws FtpTransportException
     */
    public boolean executeGet(String remoteFilePath, String localFilePath) throws FtpTransportException, SftpException {
        OutputStream fileOutputStream = null;
        try {
            // Opening the local stream creates or empties the file before any download, so a
            // failed get can leave an empty or partial local file.
            fileOutputStream = new FileOutputStream(localFilePath);
            channelSftp.get(remoteFilePath, fileOutputStream);
            return true;
        } catch (final IOException e) {
            throw new FtpTransportException("unable to complete get command", e);
        } catch (final SftpException e) {
            throw new FtpTransportException("unable to complete get command", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Delete a file from remote system
     *
     * @param remoteFilePath
     * @return
     * @throws FtpTransportException
     */
    public boolean executeDelete(String remoteFilePath) throws FtpTransportException, SftpException {
        try {
            channelSftp.rm(remoteFilePath);
            return true;
        } catch (final SftpException e) {
            throw new FtpTransportException("unable to complete delete command", e);
        }
    }

    /**
     * Skips the . and .. entries and passes the remaining names to StringUtils.join with a comma.
     */
    public String executeList(String remoteFilePath) throws FtpTransportException, SftpException {
        try {
            List<String> names = new ArrayList<String>();
            Vector<ChannelSftp.LsEntry> list = channelSftp.ls(remoteFilePath);
            for (ChannelSftp.LsEntry entry : list) {
                if (StringUtils.equalsAny(entry.getFilename(), ".", "..")) {
                    continue;
                } else {
                    names.add(entry.getFilename());
                }
            }
            return StringUtils.join(',', names);
        } catch (final SftpException e) {
            throw new FtpTransportException("unable to complete list command", e);
        }
    }

    public void disconnect() throws JSchException {
        // Only a connected channel is closed, together with its session; a JSchException from
        // getSession is swallowed.
        if (channelSftp != null && channelSftp.isConnected()) {
            try {
                Session session = channelSftp.getSession();
                channelSftp.disconnect();
                session.disconnect();
            } catch (JSchException e) {

            }
        }
        // Cleared in every case, so the next connect opens a new session and channel.
        channelSftp = null;
    }

    public boolean isConnected() {
        return (channelSftp != null) && channelSftp.isConnected();
    }

    /**
     * Runs one sequence end to end: connect, download a file, print the listing of a remote
     * directory, then disconnect.
     */
    public static void main(String[] args) throws FtpTransportException, SftpException, JSchException {
        SftpSender sftpSender = new SftpSender("sftp-host.example", SFTP_DEFAULT_PORT, "demo-user", "<PASSWORD>");
        sftpSender.connect();
        System.out.print(sftpSender.executeGet("/upload/fedex.pdf", "/Users/demo-user/Desktop/fedex1.pdf"));
        System.out.println(sftpSender.executeList("/upload/"));
        sftpSender.disconnect();
    }
}
