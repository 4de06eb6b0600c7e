/*
 * Runs HibernateEncryptionInterceptor inside a real Hibernate session factory over an in-memory H2
 * database. Stored columns are read back with plain JDBC and compared with CryptoUtils output. A
 * Spring context builds the interceptor, DefaultEncryptionHandler and SourceHandler, and that
 * interceptor bean is then handed to Hibernate, so the context must be refreshed before the
 * factory is built. The three entities cover the default @Encryptable policy, the SOURCE policy
 * and no @Encryptable. All tests share one database and keep apart by table and id.
 */
package com.minelia.core.interceptor;

import static com.minelia.core.interceptor.AesEncryptionService.SOURCE_KEY;
import static com.minelia.core.interceptor.AesEncryptionService.STATIC_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minelia.core.annotation.Encrypt;
import com.minelia.core.annotation.Encryptable;
import com.minelia.core.annotation.EncryptionPolicy;
import com.minelia.core.encryption.IEntityEncryption;
import com.minelia.core.encryption.service.impl.DefaultEncryptionHandler;
import com.minelia.core.utils.CryptoUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.function.Consumer;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.CallbackException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.util.Pair;

class HibernateEncryptionInterceptorTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
     * column() sees what Hibernate committed.
     */
    private static final String URL = "jdbc:h2:mem:h6enc;DB_CLOSE_DELAY=-1";
    private static AnnotationConfigApplicationContext context;
    private static SessionFactory sessionFactory;

    @Entity @Table(name = "person") @Encryptable
    static class Person {
        @Id Long id;
        @Encrypt String name;
        String note;
        /**
         * Hibernate needs the no-argument constructors to build entities on load.
         */
        Person() { }
        Person(Long id, String name, String note) { this.id = id; this.name = name; this.note = note; }
    }

    @Entity @Table(name = "account") @Encryptable(policy = EncryptionPolicy.SOURCE)
    static class Account {
        @Id Long id;
        @Encrypt String secret;
        String source;
        Account() { }
        Account(Long id, String secret, String source) { this.id = id; this.secret = secret; this.source = source; }
    }

    @Entity @Table(name = "plain")
    static class Plain {
        @Id Long id;
        @Encrypt String secret;
        Plain() { }
        Plain(Long id, String secret) { this.id = id; this.secret = secret; }
    }

    /** The application's handler: an account's own source code ("OFF": no encryption), else SRC1. */
    static class SourceHandler implements IEntityEncryption {
        @Override
        public boolean supportsEntity(String entityName) {
            return entityName.equals("Person") || entityName.equals("Account");
        }

        @Override
        public Pair<Boolean, String> isEncryptionRequired(Object entity) {
            // Only an Account answers its own source field; every other entity answers SRC1, yet
            // Person is still stored under the static key (see the first test).
            String source = entity instanceof Account a ? a.source : AesEncryptionService.SOURCE;
            // The first value says whether to encrypt and the second is the source code. Only
            // "OFF" turns encryption off, so an empty source still asks for encryption.
            return Pair.of(!source.equals("OFF"), source);
        }
    }

    @BeforeAll
    static void setUp() {
        context = new AnnotationConfigApplicationContext();
        // The supplier passes an AesEncryptionService straight to the constructor, so that service
        // is not a bean in the context.
        context.registerBean(HibernateEncryptionInterceptor.class, () -> new HibernateEncryptionInterceptor(new AesEncryptionService()));
        context.registerBean(DefaultEncryptionHandler.class);
        context.registerBean(SourceHandler.class);
        // The context must be refreshed before getBean below can hand the interceptor to
        // Hibernate.
        context.refresh();
        sessionFactory = new Configuration()
                .setProperty("hibernate.connection.url", URL)
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .addAnnotatedClass(Person.class).addAnnotatedClass(Account.class).addAnnotatedClass(Plain.class)
                .setInterceptor(context.getBean(HibernateEncryptionInterceptor.class))
                .buildSessionFactory();
    }

    @AfterAll
    static void tearDown() {
        // The factory is closed before the context that owns its interceptor.
        sessionFactory.close();
        context.close();
    }

    /**
     * The interceptor runs when the session flushes, at commit or at an explicit flush. If work
     * throws, commit is skipped and the exception leaves after the session closes.
     */
    private static void inTransaction(Consumer<Session> work) {
        try (Session session = sessionFactory.openSession()) {
            session.beginTransaction();
            work.accept(session);
            session.getTransaction().commit();
        }
    }

    /** The stored column value, read with plain JDBC; null when there is no such row. */
    private static String column(String table, String column, long id) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL);
             ResultSet rs = connection.createStatement().executeQuery("select " + column + " from " + table + " where id = " + id)) {
            // Returns null when there is no row; the failing-save test relies on this.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void saveStoresCiphertextLoadGivesPlaintextUpdateReEncrypts() throws Exception {
        inTransaction(s -> s.save(new Person(1L, "Alice", "hello")));
        // STATIC policy: the static key even though the handler answers a source code.
        assertEquals(CryptoUtils.encryptAES("Alice", STATIC_KEY), column("person", "name", 1));
        // note has no @Encrypt, so it is stored as given.
        assertEquals("hello", column("person", "note", 1));

        inTransaction(s -> {
            Person person = s.get(Person.class, 1L);
            assertEquals("Alice", person.name);
            assertEquals("hello", person.note);
            // Changing the loaded entity makes commit issue an update, which must encrypt "Bob"
            // again with the static key.
            person.name = "Bob";
        });
        assertEquals(CryptoUtils.encryptAES("Bob", STATIC_KEY), column("person", "name", 1));

        // The saved entity holds ciphertext; a later flush of another change encrypts it once.
        inTransaction(s -> {
            Person person = new Person(2L, "Carol", "x");
            s.save(person);
            s.flush();
            person.note = "y";
        });
        // If the flushed ciphertext had been encrypted a second time, the column would hold
        // encryptAES of that ciphertext instead of encryptAES("Carol").
        assertEquals(CryptoUtils.encryptAES("Carol", STATIC_KEY), column("person", "name", 2));
    }

    @Test
    void sourcePolicyUsesTheHandlersSourceCodeElseTheStaticKey() throws Exception {
        inTransaction(s -> {
            s.save(new Account(1L, "one", AesEncryptionService.SOURCE));
            // An empty source still asks for encryption, and the column then holds static-key
            // ciphertext (checked below).
            s.save(new Account(2L, "two", ""));
            // "OFF" makes the handler answer false, so "three" is stored as plaintext.
            s.save(new Account(3L, "three", "OFF"));
        });
        assertEquals(CryptoUtils.encryptAES("one", SOURCE_KEY), column("account", "secret", 1));
        assertEquals(CryptoUtils.encryptAES("two", STATIC_KEY), column("account", "secret", 2));
        assertEquals("three", column("account", "secret", 3));
        // Loading decrypts SRC1 ciphertext: the static key leaves it unchanged, then the SRC1 key
        // yields "one".
        inTransaction(s -> assertEquals("one", s.get(Account.class, 1L).secret));
    }

    @Test
    void entityWithoutEncryptableIsLeftAlone() throws Exception {
        inTransaction(s -> s.save(new Plain(1L, "open")));
        assertEquals("open", column("plain", "secret", 1));
    }

    @Test
    void failingEncryptionAbortsTheSave() throws Exception {
        // "NOPE" has no key, so encryptSourceData throws IllegalArgumentException inside the
        // interceptor. Hibernate may wrap the CallbackException further, so the loop walks the
        // cause chain to find it.
        Throwable thrown = assertThrows(Exception.class, () -> inTransaction(s -> s.save(new Account(9L, "x", "NOPE"))));
        while (!(thrown instanceof CallbackException) && thrown.getCause() != null) {
            thrown = thrown.getCause();
        }
        assertTrue(thrown instanceof CallbackException, "no CallbackException in the cause chain");
        assertTrue(thrown.getCause() instanceof IllegalArgumentException);
        // No row with id 9 means the abort stopped the insert.
        assertNull(column("account", "secret", 9));
    }
}
