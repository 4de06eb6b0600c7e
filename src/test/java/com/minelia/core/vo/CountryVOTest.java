/*
 * Checks that setting the postcode normalisation text compiles it into an Expression. It also
 * checks how this maps to MongoDB: only the text is stored, and loading a document compiles the
 * expression again. The tests run against an in-memory MongoDB server from mongo-java-server.
 */
package com.minelia.core.vo;

import com.minelia.core.expressions.Expression;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import static org.junit.jupiter.api.Assertions.*;

class CountryVOTest {

    @Test
    void normalisationTextCompilesIntoAnExpression() {
        CountryVO country = new CountryVO();
        // Text that does not compile throws and leaves no expression set.
        assertThrows(IllegalArgumentException.class, () -> country.setPostcodeNormalizationExpressionText("#postcode +"));
        assertNull(country.getPostcodeNormalizationExpression());

        country.setPostcodeNormalizationExpressionText("#postcode.trim()");
        Expression expression = country.getPostcodeNormalizationExpression();
        assertEquals("#postcode.trim()", expression.toString());

        country.setPostcodeNormalizationExpressionText(" ");
        // Blank text is ignored, and the earlier expression stays as the same instance.
        assertSame(expression, country.getPostcodeNormalizationExpression());
    }

    @Test
    void mongoStoresTheTextAndLoadsACompiledExpression() {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        // A five-second server selection timeout makes a server that is not up fail fast, not
        // after the driver's thirty-second default.
        String uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort() + "/?serverSelectionTimeoutMS=5000";
        try (MongoClient client = MongoClients.create(uri)) {
            MongoTemplate template = new MongoTemplate(client, "countries");
            CountryVO country = new CountryVO();
            country.setCode("IN");
            country.setPostcodePattern("\\d{6}");
            country.setPostcodeNormalizationExpressionText("#postcode.trim()");
            template.save(country);

            Document stored = client.getDatabase("countries").getCollection("country").find().first();
            assertEquals("IN", stored.getString("_id"));
            assertEquals("\\d{6}", stored.getString("postcodePattern"));
            assertEquals("#postcode.trim()", stored.getString("postcodeNormalizationExpressionText"));
            // Only the text is persisted; the compiled form gets no field of its own.
            assertFalse(stored.containsKey("postcodeNormalizationExpression"));

            // A raw document holding only the text shows that the expression is compiled on load
            // rather than read back.
            client.getDatabase("countries").getCollection("country").insertOne(
                    new Document("_id", "DE").append("postcodeNormalizationExpressionText", "#postcode.toUpperCase()"));
            CountryVO loaded = template.findById("DE", CountryVO.class);
            assertEquals("#postcode.toUpperCase()", loaded.getPostcodeNormalizationExpression().toString());
        } finally {
            // The try block has already closed the client before this runs, and then the server
            // stops.
            server.shutdownNow();
        }
    }
}
