/*
 * Checks SftpSender and the pooled ProxySftpSender against an Apache SSHD server that runs once in
 * this JVM, with its SFTP file system rooted at the shared directory home. The direct test
 * uploads, lists, downloads and deletes files and checks that failures raise errors. The pooled
 * test fills the host's pool, overfills it and then empties it one channel at a time. Each pooled
 * sender a test makes goes into pooled, so that emptyPool can disconnect it afterwards.
 */
package com.minelia.core.transport.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.minelia.core.transport.ftp.FtpTransportException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SftpSender and the pooled ProxySftpSender against an in-JVM Apache SSHD server with SFTP.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SftpSenderTest {

    /**
     * Both the address the server binds and the key its connection pool is looked up by.
     */
    private static final String HOST = "127.0.0.1";

    /**
     * Static so that start can root the server at it; it lives for the whole class, so files
     * written here stay visible to later tests.
     */
    @TempDir
    static Path home;

    @TempDir
    Path local;

    private static SshServer server;

    /** Pooled senders of a test; all are disconnected afterwards, which empties the static pool. */
    private final List<ProxySftpSender> pooled = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost(HOST);
        // Port 0 lets the system choose a free port; the tests read the chosen one from
        // server.getPort().
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user with pw logs in, which the wrong-password case relies on.
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "pw".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Every session sees home as its root, so the remote path /d/a.txt is home/d/a.txt.
        server.setFileSystemFactory(new VirtualFileSystemFactory(home));
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(true);
    }

    @AfterEach
    void emptyPool() {
        for (ProxySftpSender sender : pooled) {
            // Senders that a test already disconnected are skipped; dropping every remaining
            // channel is what must remove the host's pool.
            if (sender.isConnected()) {
                sender.disconnect();
            }
        }
        assertNull(SftpConnectionManager.getSftpConnectionPool(HOST));
    }

    @Test
    void putListGetDelete() throws Exception {
        // Includes 0 and 255 so that the round trip shows every byte arrives unchanged.
        byte[] data = {1, 2, 0, (byte) 255};
        Files.write(Files.createDirectory(home.resolve("d")).resolve("a.txt"), data);
        Path file = Files.write(local.resolve("local.bin"), data);
        SftpSender sender = new SftpSender(HOST, server.getPort(), "user", "pw");
        sender.connect();
        assertTrue(sender.isConnected());
        assertTrue(sender.executePut("/d/up.bin", file.toString()));
        // Names come back as one comma-separated string in no order the test relies on, hence the
        // set.
        assertEquals(Set.of("a.txt", "up.bin"), Set.of(sender.executeList("/d").split(",")));
        Path back = local.resolve("back.bin");
        assertTrue(sender.executeGet("/d/up.bin", back.toString()));
        assertArrayEquals(data, Files.readAllBytes(back));
        assertTrue(sender.executeDelete("/d/up.bin"));
        assertFalse(Files.exists(home.resolve("d/up.bin")));
        assertThrows(FtpTransportException.class, () -> sender.executeDelete("/d/missing"));
        sender.disconnect();
        assertFalse(sender.isConnected());

        SftpSender wrongPassword = new SftpSender(HOST, server.getPort(), "user", "bad");
        // The second attempt checks that a failed connect leaves the sender failing the same way
        // again.
        assertThrows(JSchException.class, wrongPassword::connect);
        assertThrows(JSchException.class, wrongPassword::connect);
    }

    @Test
    void pooledSenders() throws Exception {
        for (int i = 0; i < 5; i++) {
            pooled.add(new ProxySftpSender(HOST, server.getPort(), "user", "pw", 2, 2));
        }
        for (int i = 0; i < 4; i++) {
            pooled.get(i).connect();
            // A new session opens only when every open one holds two channels: i = 0 and 1 share
            // one session, i = 2 and 3 bring a second.
            assertEquals(i / 2 + 1, pool().size());
        }
        assertEquals(List.of(2, 2), channelCounts());
        // With both sessions full, the fifth connect fails and the pool keeps its two sessions;
        // the exception's message is shown if it does not.
        RuntimeException full = assertThrows(RuntimeException.class, pooled.get(4)::connect);
        assertEquals(2, pool().size(), full.getMessage());
        Path file = Files.write(local.resolve("p.txt"), new byte[] {7});
        pooled.get(0).executePut("/p0.txt", file.toString());
        pooled.get(3).executePut("/p3.txt", file.toString());
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(home.resolve("p0.txt")));
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(home.resolve("p3.txt")));

        // Kept before the disconnect so that the session can still be checked once its last
        // channel leaves.
        Session first = pooled.get(0).getChannelSftp().getSession();
        pooled.get(0).disconnect();
        assertEquals(List.of(1, 2), channelCounts());
        pooled.get(1).disconnect();
        // The session goes when its second channel does, which leaves one session holding two
        // channels.
        assertFalse(first.isConnected());
        assertEquals(List.of(2), channelCounts());
        pooled.get(2).disconnect();
        pooled.get(3).disconnect();
        assertNull(pool());

        // A channel whose session the server dropped still leaves the pool, and its session with it.
        pooled.get(4).connect();
        server.getActiveSessions().forEach(session -> session.close(true));
        // Waits until the client notices the dropped session; the class timeout ends the loop if
        // it never does.
        while (pooled.get(4).getChannelSftp().isConnected()) {
            Thread.sleep(10);
        }
        pooled.get(4).disconnect();
        assertNull(pool());
    }

    private Map<Session, List<ChannelSftp>> pool() {
        return pooled.get(0).getSftpConnectionPool();
    }

    private List<Integer> channelCounts() {
        // Sorted so that the result does not depend on the map's order.
        return pool().values().stream().map(List::size).sorted().toList();
    }
}
