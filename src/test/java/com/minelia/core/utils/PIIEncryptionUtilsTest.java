/*
 * Checks how PIIEncryptionUtils picks the handler that decides whether an entity needs encryption.
 * A handler bean whose supportsEntity accepts the entity wins, even though a
 * DefaultEncryptionHandler bean is also registered. Other entities get the default bean's answer.
 * With no handler beans at all, the test expects a fallback that answers (true, "").
 */
package com.minelia.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minelia.core.encryption.IEntityEncryption;
import com.minelia.core.encryption.service.impl.DefaultEncryptionHandler;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.util.Pair;

class PIIEncryptionUtilsTest {

    /**
     * Its simple name is Order, the name that the orders handler's supportsEntity accepts.
     */
    static class Order { }

    @Test
    void supportingHandlerWinsOverTheDefaultOne() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The application's own default handler, registered first: it never encrypts.
            context.registerBean("quietDefault", DefaultEncryptionHandler.class, () -> new DefaultEncryptionHandler() {
                @Override
                public Pair<Boolean, String> isEncryptionRequired(Object entity) {
                    return Pair.of(false, "");
                }
            });
            context.registerBean("orders", IEntityEncryption.class, () -> new IEntityEncryption() {
                @Override
                public boolean supportsEntity(String entityName) {
                    return entityName.equals("Order");
                }

                @Override
                public Pair<Boolean, String> isEncryptionRequired(Object entity) {
                    return Pair.of(true, "ORD");
                }
            });
            // Beans registered with registerBean can only be looked up once the context has been
            // refreshed.
            context.refresh();
            assertEquals(Pair.of(true, "ORD"), PIIEncryptionUtils.isEncryptionRequired(new Order(), context));
            // A String is not an Order, so the orders handler is passed over and the quiet
            // default's (false, "") comes back.
            assertEquals(Pair.of(false, ""), PIIEncryptionUtils.isEncryptionRequired("text", context));
        }
    }

    @Test
    void withoutHandlerBeansTheDefaultHandlerAnswers() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.refresh();
            assertEquals(Pair.of(true, ""), PIIEncryptionUtils.isEncryptionRequired(new Order(), context));
        }
    }
}
