/*
 * Routes connect and disconnect through the shared pool in SftpConnectionManager, so senders for
 * one host reuse a bounded set of sessions and channels instead of each opening a session of its
 * own. Each instance carries a session limit and a per-session channel limit, which the manager
 * reads whenever this sender asks for a channel; constructors without limits use 10 for both.
 * After connect, the inherited transfer methods run on the borrowed channel, and disconnect hands
 * that channel back to be closed.
 */
package com.minelia.core.transport.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy sftp sender for a host that holds a limited no of sessions and their corresponding channels within those
 * sessions
 */
public class ProxySftpSender extends SftpSender {

    private static final int DEFAULT_MAX_NO_OF_SESSIONS = 10;
    private static final int DEFAULT_MAX_NO_OF_CHANNELS = 10;
    /**
     * The manager checks the host's session count against the limit of whichever sender is asking,
     * so senders for one host with different values are each held to their own number.
     */
    private int maxAllowedNoOfSessions;
    /**
     * A session whose channel list is shorter than this gets the next channel; with 10, a session
     * holding 9 receives one more and then counts as full.
     */
    private int maxAllowedNoOfChannels;
    private static final Logger LOG = LoggerFactory.getLogger(ProxySftpSender.class);



    public ProxySftpSender(String host, int port, String username, String password, int maxAllowedNoOfSessions, int maxAllowedNoOfChannels) {
        super(host, port, username, password);
        this.maxAllowedNoOfSessions = maxAllowedNoOfSessions;
        this.maxAllowedNoOfChannels = maxAllowedNoOfChannels;
    }

    public ProxySftpSender(String host, int port, String username, String password) {
        this(host, port, username, password, DEFAULT_MAX_NO_OF_SESSIONS, DEFAULT_MAX_NO_OF_CHANNELS);
    }

    public ProxySftpSender(String host, String username, String password, int maxAllowedNoOfSessions, int maxAllowedNoOfChannels) {
        super(host, username, password);
        this.maxAllowedNoOfSessions = maxAllowedNoOfSessions;
        this.maxAllowedNoOfChannels = maxAllowedNoOfChannels;
    }

    public ProxySftpSender(String host, String username, String password) {
        super(host, username, password);
        this.maxAllowedNoOfSessions = DEFAULT_MAX_NO_OF_SESSIONS;
        this.maxAllowedNoOfChannels = DEFAULT_MAX_NO_OF_CHANNELS;
    }

    public ProxySftpSender(String host, int maxAllowedNoOfSessions, int maxAllowedNoOfChannels) {
        super(host);
        this.maxAllowedNoOfSessions = maxAllowedNoOfSessions;
        this.maxAllowedNoOfChannels = maxAllowedNoOfChannels;
    }

    public ProxySftpSender(String host) {
        super(host);
        this.maxAllowedNoOfSessions = DEFAULT_MAX_NO_OF_SESSIONS;
        this.maxAllowedNoOfChannels = DEFAULT_MAX_NO_OF_CHANNELS;
    }

    public int getMaxAllowedNoOfSessions() {
        return maxAllowedNoOfSessions;
    }

    public int getMaxAllowedNoOfChannels() {
        return maxAllowedNoOfChannels;
    }

    /**
     * Connects to an available channel from the connection pool for the host corresponding to this SftpSender instance
     */
    @Override
    public void connect() {
        try {
            // The pool call holds the manager's class lock, so concurrent connects are served one
            // at a time, and the channel it returns is already connected.
            ChannelSftp channelSftp = SftpConnectionManager.getChannelSftpFromSftpConnectionPool(this);
            setChannelSftp(channelSftp);
        } catch (Exception e) {
            LOG.error("Exception while trying to get channel from connection pool due to - {} .", e.getCause(), e);
            // Logged, then rethrown unchanged; the pool call declares no checked exceptions, so
            // whatever arrives here is unchecked.
            throw e;
        }
    }

    /**
     * Remove channel from channel pool
     */
    @Override
    public void disconnect() {
        try {
            // If connect was never called or failed, the channel is null and the manager returns
            // without doing anything.
            SftpConnectionManager.disconnectChannelSftpInConnectionPool(getChannelSftp());
        } catch (Exception e) {
            LOG.error("Exception while trying to disconnect channel from connection pool due to - {}", e.getCause(), e);
            throw e;
        }
    }

    /**
     * Returns the manager's own map for this host, or null before any connect and again once the
     * host's last session has been closed and removed.
     */
    public Map<Session, List<ChannelSftp>> getSftpConnectionPool() {
        return SftpConnectionManager.getSftpConnectionPool(getHost());
    }
}
