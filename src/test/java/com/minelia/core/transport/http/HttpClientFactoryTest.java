/*
 * Checks the client cache behind HttpSender. A name maps to one cached client (seen through
 * getId). Another flag value gives another client. A three-argument constructor replaces the entry
 * for its name. The static name decorator changes the cache key, and clearCacheEntry removes a
 * single entry under whatever decorator is in force.
 */
package com.minelia.core.transport.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.apache.http.client.HttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpClientFactoryTest {

    @AfterEach
    void resetDecorator() {
        // The decorator is static, so it is reset after each test to keep it out of other tests.
        HttpClientFactory.setHttpClientNameDecorator(null);
    }

    @Test
    void oneNameGivesOneCachedClientUntilRefreshed() {
        String id = new HttpSender("cache-a").getId();
        // The same name with a second argument of true gives a different client.
        assertNotEquals(id, new HttpSender("cache-a", true).getId());
        String refreshed = new HttpSender("cache-a", true, false).getId();
        assertNotEquals(id, refreshed);
        // After the three-argument call, the plain name returns the new client, so that call
        // replaced the cached entry.
        assertEquals(refreshed, new HttpSender("cache-a").getId());
        assertNotEquals(id, new HttpSender("cache-b").getId());
    }

    @Test
    void decoratorRenamesEntriesAndClearCacheEntryDropsOne() {
        HttpClient plain = HttpClientFactory.getCachedHttpClient("deco", false);
        HttpClient other = HttpClientFactory.getCachedHttpClient("deco-other", false);
        HttpClientFactory.setHttpClientNameDecorator(name -> "t-" + name);
        // Under the decorator, "deco" is looked up as "t-deco", which has no cached client yet.
        HttpClient decorated = HttpClientFactory.getCachedHttpClient("deco", false);
        assertNotSame(plain, decorated);

        HttpClientFactory.setHttpClientNameDecorator(null);
        // With the decorator off, asking for "t-deco" directly returns the client stored under the
        // decorator, so the decorated name was the key.
        assertSame(decorated, HttpClientFactory.getCachedHttpClient("t-deco", false));
        // Without a decorator, this removes only "deco"; "deco-other" keeps its client.
        HttpClientFactory.clearCacheEntry("deco");
        assertNotSame(plain, HttpClientFactory.getCachedHttpClient("deco", false));
        assertSame(other, HttpClientFactory.getCachedHttpClient("deco-other", false));

        HttpClientFactory.setHttpClientNameDecorator(name -> "t-" + name);
        // With the decorator back, clearing "deco" removes the "t-deco" entry.
        HttpClientFactory.clearCacheEntry("deco");
        assertNotSame(decorated, HttpClientFactory.getCachedHttpClient("deco", false));
    }
}
