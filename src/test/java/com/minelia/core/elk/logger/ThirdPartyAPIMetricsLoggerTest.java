/*
 * Tests that ThirdPartyAPIMetricsLogger's builder writes one comma-separated line to the
 * third-party-api-metrics-logger logger. The events are captured with a logback ListAppender that
 * is attached before each test and detached after it.
 */
package com.minelia.core.elk.logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ThirdPartyAPIMetricsLoggerTest {

    /**
     * Cast to logback's Logger so that an appender can be attached and the level set directly.
     */
    private final Logger logger = (Logger) LoggerFactory.getLogger("third-party-api-metrics-logger");
    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    @BeforeEach
    void attach() {
        logger.setLevel(Level.INFO);
        appender.start();
        logger.addAppender(appender);
    }

    @AfterEach
    void detach() {
        logger.detachAppender(appender);
        // A null level makes the logger inherit its level again, undoing the INFO level set before
        // the test.
        logger.setLevel(null);
    }

    private String logLine(int httpResponseCode, String message, String sourceCode) {
        ThirdPartyAPIMetricsLogger.forUrl("https://api.example.com/orders").inScript("orders").forScriptVersion("2")
                .executedIn(120).forSourceCode(sourceCode).forShippingSourceCode("FEDEX")
                .havingHttpResponseCode(httpResponseCode).message(message).log();
        // The latest captured event is the line written by this call.
        return appender.list.get(appender.list.size() - 1).getFormattedMessage();
    }

    @Test
    void writesOneCommaSeparatedLine() {
        // The expected fields are an empty first field, the script, the version, the quoted URL,
        // the time, a '-' for the empty source code, the shipping code and the status. At 200 the
        // message is replaced by '200 : OK'; at 500 the message's line break becomes a space.
        assertEquals(",orders,2,\"https://api.example.com/orders\",120,-,FEDEX,200,200 : OK",
                logLine(200, "created\nfine", ""));
        assertEquals(",orders,2,\"https://api.example.com/orders\",120,SHOP,FEDEX,500,server down for now",
                logLine(500, "server down\nfor now", "SHOP"));
    }
}
