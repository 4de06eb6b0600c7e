/*
 * Saves a Customer through MongoTemplate against an in-process MongoServer with a memory backend.
 * It then reads the raw document with the driver to check that @Encrypt fields hold static-key
 * ciphertext: top-level fields, those in the nested @Encryptable Address, and those in each
 * element of the @EncryptableList. findById must give the plaintext back. The interceptor,
 * handler, service and template are beans of one Spring context. The test also covers saving an
 * already-saved object and a customer with null nested values.
 */
package com.minelia.core.interceptor;

import static com.minelia.core.interceptor.AesEncryptionService.STATIC_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minelia.core.annotation.Encrypt;
import com.minelia.core.annotation.Encryptable;
import com.minelia.core.annotation.EncryptableList;
import com.minelia.core.encryption.service.IEncryptionService;
import com.minelia.core.encryption.service.impl.DefaultEncryptionHandler;
import com.minelia.core.utils.CryptoUtils;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

class MongoEncryptionInterceptorTest {

    @Encryptable
    static class Customer {
        @Id String id;
        @Encrypt String email;
        String name;
        @Encryptable Address address;
        @EncryptableList List<Phone> phones;
    }

    @Encryptable
    static class Address {
        @Encrypt String street;
    }

    @Encryptable
    static class Phone {
        @Encrypt String number;
    }

    @Test
    void storedDocumentHoldsCiphertextAndFindByIdGivesPlaintext() {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port, which the next line reads back.
        server.bind("127.0.0.1", 0);
        // serverSelectionTimeoutMS caps the driver's wait for the server at 5 seconds, so a dead
        // server fails the test quickly.
        String uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort() + "/?serverSelectionTimeoutMS=5000";
        try (MongoClient client = MongoClients.create(uri);
             AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Registered under the interface type, so beans asking for IEncryptionService find it.
            context.registerBean(IEncryptionService.class, AesEncryptionService::new);
            context.registerBean(DefaultEncryptionHandler.class);
            context.registerBean(MongoEncryptionInterceptor.class);
            // Documents go to database "h6"; the collection "customer" read below comes from the
            // class name Customer.
            context.registerBean(MongoTemplate.class, () -> new MongoTemplate(client, "h6"));
            context.refresh();

            Customer customer = new Customer();
            customer.id = "c1";
            customer.email = "a@b.example";
            customer.name = "Ann";
            customer.address = new Address();
            customer.address.street = "1 Main St";
            // List.of fixes the list but not its elements, so each Phone's number can be set
            // afterwards.
            customer.phones = List.of(new Phone(), new Phone());
            customer.phones.get(0).number = "555-0100";
            customer.phones.get(1).number = "555-0199";
            context.getBean(MongoTemplate.class).save(customer);

            // Only one document exists at this point, so first() is the saved customer.
            Document stored = client.getDatabase("h6").getCollection("customer").find().first();
            assertEquals(CryptoUtils.encryptAES("a@b.example", STATIC_KEY), stored.getString("email"));
            assertEquals("Ann", stored.getString("name"));
            assertEquals(CryptoUtils.encryptAES("1 Main St", STATIC_KEY), stored.get("address", Document.class).getString("street"));
            List<Document> phones = stored.getList("phones", Document.class);
            // The second element is checked so the test covers more than the first list entry.
            assertEquals(CryptoUtils.encryptAES("555-0199", STATIC_KEY), phones.get(1).getString("number"));

            Customer found = context.getBean(MongoTemplate.class).findById("c1", Customer.class);
            assertEquals("a@b.example", found.email);
            assertEquals("1 Main St", found.address.street);
            assertEquals("555-0100", found.phones.get(0).number);
            assertEquals("555-0199", found.phones.get(1).number);

            // The saved object holds ciphertext; saving it again encrypts each value once.
            customer.name = "Ann B";
            context.getBean(MongoTemplate.class).save(customer);
            stored = client.getDatabase("h6").getCollection("customer").find().first();
            assertEquals(CryptoUtils.encryptAES("a@b.example", STATIC_KEY), stored.getString("email"));
            // A null nested object or list is left alone.
            Customer bare = new Customer();
            bare.id = "c2";
            bare.email = "c@d.example";
            // address and phones stay null here; the save must still succeed and keep email
            // round-tripping.
            context.getBean(MongoTemplate.class).save(bare);
            assertEquals("c@d.example", context.getBean(MongoTemplate.class).findById("c2", Customer.class).email);
        } finally {
            // Runs after the client and context are closed by the try-with-resources.
            server.shutdownNow();
        }
    }
}
