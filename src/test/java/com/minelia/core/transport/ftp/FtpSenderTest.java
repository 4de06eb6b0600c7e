/*
 * Drives FtpSender against an Apache FtpServer running in the same JVM. One ListenerFactory makes
 * two listeners: a plain one and an implicit-TLS one that uses ftps.p12. A single user "user"/"pw"
 * with write permission is homed in a temp directory shared by all tests. An Ftplet makes the
 * server strict about protected data channels and about NLST of missing paths. The tests cover a
 * put/list/get/delete round trip, connect failures, and a listing over TLS.
 */
package com.minelia.core.transport.ftp;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * FtpSender against an in-JVM Apache FtpServer with a plain and an implicit TLS listener.
 * The keystore ftps.p12 (password secret123) was made once with:
 * keytool -genkeypair -alias ftps -keyalg RSA -keysize 2048 -validity 36500 -dname CN=localhost
 *   -ext san=ip:127.0.0.1 -storetype PKCS12 -keystore ftps.p12 -storepass secret123
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FtpSenderTest {

    private static final String HOST = "127.0.0.1";

    @TempDir
    static Path home;

    @TempDir
    Path local;

    private static FtpServer server;

    private static Listener plain;

    private static Listener tls;

    @BeforeAll
    static void start() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pw");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        // Port 0 lets the system pick; the tests read the real ports from the listeners after the
        // server starts.
        listener.setPort(0);
        // plain is created before the SSL settings are added, so it stays plain; the same factory
        // then yields tls. Swapping the order would make both listeners TLS.
        plain = listener.createListener();
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(new File(FtpSenderTest.class.getResource("ftps.p12").toURI()));
        ssl.setKeystorePassword("secret123");
        listener.setSslConfiguration(ssl.createSslConfiguration());
        listener.setImplicitSsl(true);
        tls = listener.createListener();
        factory.addListener("default", plain);
        factory.addListener("tls", tls);
        factory.getFtplets().put("strictServer", new DefaultFtplet() {
            /**
             * Replies as stricter servers do: on the TLS listener a transfer needs a protected data channel
             * (PROT P), and NLST of a missing path is refused.
             */
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // A secure control session whose data channel is not protected (no PROT P) gets
                // 521. SKIP stops the server from running the command.
                if (session.isSecure() && request.getCommand().matches("NLST|LIST|RETR|STOR")
                        && !session.getDataConnection().isSecure()) {
                    session.write(new DefaultFtpReply(521, "Data connections must be protected"));
                    return FtpletResult.SKIP;
                }
                // NLST of a missing path gets 450 instead of an empty listing, so executeList of a
                // missing path must throw.
                if (request.getCommand().equals("NLST")
                        && !session.getFileSystemView().getFile(request.getArgument()).doesExist()) {
                    session.write(new DefaultFtpReply(450, "No such file or directory"));
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        });
        server = factory.createServer();
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void putListGetDelete() throws Exception {
        // The byte values 0 and 255 check that the file comes back byte for byte.
        byte[] data = {1, 2, 0, (byte) 255};
        // a.txt is written straight into the server home, so the listing below shows it next to
        // the uploaded file.
        Files.write(Files.createDirectory(home.resolve("d")).resolve("a.txt"), data);
        Path file = Files.write(local.resolve("local.bin"), data);
        FtpSender sender = new FtpSender(HOST, plain.getPort(), "user", "pw", false);
        sender.connect();
        assertTrue(sender.executePut("d/up.bin", file.toString()));
        // The listing gives bare names joined by commas, without the directory prefix.
        assertEquals("a.txt,up.bin", sender.executeList("d"));
        Path back = local.resolve("back.bin");
        assertTrue(sender.executeGet("d/up.bin", back.toString()));
        assertArrayEquals(data, Files.readAllBytes(back));
        assertTrue(sender.executeDelete("d/up.bin"));
        assertFalse(Files.exists(home.resolve("d/up.bin")));
        // This relies on the Ftplet's 450 reply for a missing path.
        assertThrows(FtpTransportException.class, () -> sender.executeList("missing"));
        sender.disconnect();
    }

    @Test
    void connectFailures() throws Exception {
        FtpSender wrongPassword = new FtpSender(HOST, plain.getPort(), "user", "bad", false);
        assertThrows(FtpTransportException.class, wrongPassword::connect);
        // A failed connect leaves nothing behind, so the next one tries again.
        assertThrows(FtpTransportException.class, wrongPassword::connect);
        int closed;
        // Binding port 0 and closing the socket gives a port that had no listener, so the connect
        // below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertThrows(FtpTransportException.class, new FtpSender(HOST, closed, "user", "pw", false)::connect);
    }

    /**
     * Implicit FTPS: FtpSender trusts the JVM default trust store, so the test points it at the
     * keystore for this test only and puts the previous settings back afterwards.
     */
    @Test
    void secureFtp() throws Exception {
        String[] keys = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"};
        // Unset properties are saved as null; the finally block then clears them instead of
        // setting them.
        String[] saved = {System.getProperty(keys[0]), System.getProperty(keys[1])};
        System.setProperty(keys[0], new File(getClass().getResource("ftps.p12").toURI()).getPath());
        System.setProperty(keys[1], "secret123");
        try {
            // A one-byte file, so NLST of "b.txt" finds it.
            Files.write(home.resolve("b.txt"), new byte[1]);
            FtpSender sender = new FtpSender(HOST, tls.getPort(), "user", "pw", true);
            sender.connect();
            // The strict Ftplet refuses unprotected data channels, so a result here shows
            // FtpSender protected the channel.
            assertEquals("b.txt", sender.executeList("b.txt"));
            sender.disconnect();
        } finally {
            for (int i = 0; i < keys.length; i++) {
                // System.setProperty throws on a null value, so a property that was unset is
                // cleared instead.
                if (saved[i] == null) {
                    System.clearProperty(keys[i]);
                } else {
                    System.setProperty(keys[i], saved[i]);
                }
            }
        }
    }
}
