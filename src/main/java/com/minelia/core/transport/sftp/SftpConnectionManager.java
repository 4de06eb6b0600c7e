/*
 * Keeps one static map, shared by every ProxySftpSender, from host name to that host's sessions,
 * each mapped to the channels opened in it. Getting a channel creates the host entry if needed,
 * opens a first session when there is none, then opens a channel in a session that still has room;
 * when all are full it adds a session, failing once the sender's session limit is reached.
 * Disconnecting closes the channel, drops it from its session's list, closes and drops the session
 * when the list empties, and drops the host when no session remains. Both paths run under the
 * class lock and then the lock of the host's session map, and report failures as RuntimeException.
 */
package com.minelia.core.transport.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class maintaining connection pool for all connections (channels) to SFTP of different hosts.
 * The connection pool is a HashMap with hostnames as keys and, as values, a map from each session held for
 * that host to the list of channels opened in that session.
 */
public class SftpConnectionManager {

    /**
     * Map holding connection pool objects for each different host. The keys of the map are host names and value is
     * a map with information about sessions and the corresponding channels in that session. It is changed only while
     * holding the class lock.
     */
    private static Map<String, Map<Session, List<ChannelSftp>>> sftpConnectionPool = new HashMap<>();
    private static final Logger LOG = LoggerFactory.getLogger(SftpConnectionManager.class);

    private static Map<String, Map<Session, List<ChannelSftp>>> getSftpConnectionPool() {
        return sftpConnectionPool;
    }

    /**
     * Null for a host with no entry, either never used or already emptied by disconnects.
     */
    public static Map<Session, List<ChannelSftp>> getSftpConnectionPool(String host) {
        return getSftpConnectionPool().get(host);
    }

    /**
     * Works on a session that is already connected; the channel is connected with the sender's
     * timeout before it is returned, and a JSchException is rethrown unchecked.
     */
    private static ChannelSftp openNewChannel(Session session, int connectionTimeout) {
        try {
            ChannelSftp channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect(connectionTimeout);
            LOG.info("Successfully opened a new channel in session - {} for host - {}", session, session.getHost());
            return channelSftp;
        } catch (JSchException e) {
            LOG.error("Exception while opening a new channel due to error - {}", e.getMessage());
            throw new RuntimeException("Exception while opening a new channel", e);
        }
    }


    /**
     * Expects the host entry to exist, which the public caller ensures. HashMap iteration order is
     * unspecified, so which session with room gets the channel is not fixed: with a limit of 10
     * and sessions holding 10 and 3, only the second qualifies and ends with 4.
     */
    private static ChannelSftp getOpenSftpChannel(ProxySftpSender sftpSender) {
        try {
            for (Map.Entry<Session, List<ChannelSftp>> sessionListEntry
                    : sftpConnectionPool.get(sftpSender.getHost()).entrySet()) {

                Session session = sessionListEntry.getKey();
                if (sessionListEntry.getValue().size() < sftpSender.getMaxAllowedNoOfChannels()) {

                    ChannelSftp channelSftp = openNewChannel(session, sftpSender.getConnectionTimeout());

                    // Recorded only after openNewChannel returned, so a channel that failed to
                    // connect never enters the list.
                    sessionListEntry.getValue().add(channelSftp);
                    return channelSftp;
                }
            }
            //If execution reaches here, it means for all sessions held for the host, no of channels have exceeded
            //maximum allowed channel size. Create a new session and then get channel.
            LOG.info("Exhausted number of open channels in a session possible. Creating a new session for host - {}",
                    sftpSender.getHost());
            createSessionInSftpConnectionPool(sftpSender);
            // The new session starts with an empty list, so the next pass opens a channel in it
            // unless the channel limit is 0; then each pass adds another session until the session
            // limit throws.
            return getOpenSftpChannel(sftpSender);
        } catch (Exception e) {
            LOG.error("Exception while trying to open a new channel due to error - {}", e.getMessage());
            throw new RuntimeException("Exception while trying to open a new channel", e);
        }
    }

    private static void addSessionInConnectionPool(String host, Session session) {
        // The host entry must already exist; the empty list marks a session with no channels yet.
        sftpConnectionPool.get(host).put(session, new ArrayList<>(0));
    }

    /**
     * Opens a session independent of any SftpSender field, using password authentication with host
     * key checking turned off, and connects it within the given timeout.
     */
    private static Session createNewSession(String host, int port, String username, String password,
                                            int connectionTimeout) {
        try {
            JSch jsch = new JSch();
            Session session = jsch.getSession(username, host, port);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            config.put("PreferredAuthentications", "password");
            session.setConfig(config);
            session.setPassword(password);
            session.connect(connectionTimeout);
            LOG.info("Successfully created a new session for host - {}", host);
            return session;
        } catch (JSchException e) {
            LOG.error("Exception while creating a new session due to error - {}", e.getMessage());
            throw new RuntimeException("Exception while creating a new session", e);
        }
    }

    private static void createSessionInSftpConnectionPool(ProxySftpSender sftpSender) {
        try {
            // At or above the limit no session is made; with a limit of 10 and 10 sessions held,
            // this throws. That exception is caught by this method's own catch and wrapped again,
            // so callers find the limit message on the cause.
            if (sftpConnectionPool.get(sftpSender.getHost()).size() >= sftpSender.getMaxAllowedNoOfSessions()) {
                LOG.error("Exhausted number of sessions possible for host - {}. " +
                        "Please wait for the existing sessions to close", sftpSender.getHost());
                throw new RuntimeException("Exhausted number of sessions possible for host - " + sftpSender.getHost()
                        + " . Please wait for the existing sessions to close.");
            } else {
                LOG.info("Creating a new session in connection pool for host - {}", sftpSender.getHost());
                Session session = createNewSession(sftpSender.getHost(), sftpSender.getPort(), sftpSender.getUsername(),
                        sftpSender.getPassword(), sftpSender.getConnectionTimeout());
                addSessionInConnectionPool(sftpSender.getHost(), session);
            }
        } catch (Exception e) {
            LOG.error("Exception while creating a new session in connection pool due to error - {}.", e.getMessage());
            throw new RuntimeException("Exception while creating a new session in connection pool.", e);
        }
    }

    /**
     * The class lock serialises all channel requests for every host and also excludes the
     * synchronized disconnect overload below.
     */
    public static synchronized ChannelSftp getChannelSftpFromSftpConnectionPool(ProxySftpSender sftpSender) {
        // Creates the host entry before the lock on it is taken, since the lock object is this
        // very map.
        sftpConnectionPool.computeIfAbsent(sftpSender.getHost(), k -> new HashMap<>());

        synchronized (sftpConnectionPool.get(sftpSender.getHost())) {
            try {
                LOG.info("Finding channel in connection pool for host - {}", sftpSender.getHost());
                // A host with no sessions gets its first one here, before any channel is searched
                // for.
                if (sftpConnectionPool.get(sftpSender.getHost()).isEmpty()) {
                    createSessionInSftpConnectionPool(sftpSender);
                }

                return getOpenSftpChannel(sftpSender);
            } catch (Exception e) {
                LOG.error("Exception while finding channel in connection pool for host due to error - {}",
                        e.getMessage());
                throw new RuntimeException("Exception while finding channel in connection pool for host", e);
            }
        }
    }

    /**
     * Not synchronized itself; it reads the channel's session and leaves the locking to the
     * overload. A null channel is ignored.
     */
    public static void disconnectChannelSftpInConnectionPool(ChannelSftp channelSftp) {
        // A channel that the server already dropped is no longer connected; it still leaves the pool.
        if (channelSftp != null) {
            try {
                Session session = channelSftp.getSession();
                LOG.info("Removing channel: {} from session: {} from host: {}", channelSftp.getId(), session,
                        session.getHost());
                disconnectChannelSftpInConnectionPool(session, channelSftp);
            } catch (Exception e) {
                LOG.error("Exception while disconnecting channel in connection pool due to error - {}. ", e.getMessage());
                throw new RuntimeException("Exception while disconnecting channel in connection pool. ", e);
            }
        }
    }

    /**
     * Removes a channel from the connection pool corresponding to the channel and session passed
     * @param session
     * @param channelSftp
     */
    private static synchronized void disconnectChannelSftpInConnectionPool(Session session, ChannelSftp channelSftp) {

        // The key is the host string the session was created with, which is the same sender host
        // used as the key when the channel was handed out.
        String hostName = session.getHost();
        if (sftpConnectionPool.get(hostName) == null || !sftpConnectionPool.get(hostName).containsKey(session)) {
            // Already removed by an earlier disconnect.
            return;
        }

        synchronized (sftpConnectionPool.get(hostName)) {
            try {
                // The channel is closed before it leaves the list; if it is not in the list,
                // remove changes nothing and the size check below sees the same count.
                channelSftp.disconnect();
                sftpConnectionPool.get(hostName).get(session).remove(channelSftp);

                // Example: a session holding only this channel drops to 0, so it is closed and
                // removed; sessions that still have channels stay open.
                if (sftpConnectionPool.get(hostName).get(session).size() == 0) {
                    session.disconnect();
                    sftpConnectionPool.get(hostName).remove(session);
                    LOG.info("No open channel in current session. Closed session - {}", session);

                    if (sftpConnectionPool.get(hostName).isEmpty() || sftpConnectionPool.get(hostName).size() == 0) {
                        LOG.info("No open session for host - {}. Removing host from sftpConnectionPool.", hostName);
                        // With the host key gone, getSftpConnectionPool(host) returns null and the
                        // next channel request starts from a new, empty host entry.
                        sftpConnectionPool.remove(hostName);
                    }
                }
            } catch (Exception e) {
                LOG.error("Exception while disconnecting channel in connection pool due to error - {}. ",
                        e.getMessage());
                throw new RuntimeException("Exception while disconnecting channel in connection pool. ", e);
            }
        }
    }
}
