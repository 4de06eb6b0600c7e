/*
 * Checks JibxUtils with the JiBX-bound Order and Auth types. It covers plain marshalling round
 * trips, SOAP 1.1 envelopes, and full web service calls over HttpSender to a small HttpServer on a
 * free local port. The handler answer parses each request, stores it in lastRequest for later
 * checks, and replies in the request's SOAP version with a priced order or a Fault. Its reply
 * header echoes the SOAPAction and auth token it received, so tests can see what the client sent.
 */
package com.minelia.core.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minelia.core.transport.http.HttpSender;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class JibxUtilsTest {

    private static final String NS = "urn:test:order";
    private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    private static HttpServer server;
    private static String url;
    /**
     * Written by the server's thread and read by the test's, hence volatile.
     */
    private static volatile String lastRequest;

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/orders", JibxUtilsTest::answer);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * A SOAP order service: answers in the request's SOAP version with the order and its total (5
     * a piece), or a Fault when the quantity is not positive, whose
     * SOAP 1.2 Reason has a second Text when it is negative. Its header tells the SOAPAction and
     * the token of the auth header received.
     */
    private static void answer(HttpExchange exchange) throws IOException {
        lastRequest = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Element envelope = parse(lastRequest);
        // The reply reuses the request's envelope namespace, so a SOAP 1.2 call gets a SOAP 1.2
        // answer and Fault layout.
        String soapNs = envelope.getNamespaceURI();
        Element order = (Element) envelope.getElementsByTagNameNS(NS, "order").item(0);
        int quantity = Integer.parseInt(text(order, "quantity"));
        // Each piece costs 5, so a quantity of 3 gives a total of 15.
        String body = "<order xmlns='" + NS + "' id='" + order.getAttribute("id") + "'><item>" + text(order, "item")
                + "</item><quantity>" + quantity + "</quantity><total>" + 5 * quantity + "</total></order>";
        if (quantity <= 0) {
            body = SOAP11.equals(soapNs) ? "<s:Fault><faultcode>s:Client</faultcode><faultstring>no quantity</faultstring>"
                    : "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang='en'>no quantity</s:Text>"
                    + (quantity < 0 ? "<s:Text xml:lang='de'>keine Menge</s:Text>" : "") + "</s:Reason>";
            body += "</s:Fault>";
        }
        // For example 'urn:place/secret'; without an auth header, the token part is 'null'.
        String header = exchange.getRequestHeaders().getFirst("SOAPAction") + "/" + text(envelope, "token");
        // The foreign trace element before auth is a header the tests do not expect back;
        // invokesWebserviceWithHeaders expects exactly one response header.
        byte[] reply = ("<?xml version='1.0'?>\n<s:Envelope xmlns:s='" + soapNs + "'>\n <s:Header>"
                + "<x:trace xmlns:x='urn:other'>1</x:trace>\n  <auth xmlns='" + NS + "'><token>" + header + "</token></auth>"
                + "</s:Header>\n <s:Body>" + body + "</s:Body></s:Envelope>").getBytes(UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
        // Faults go out with status 500, so the client must read the Fault from an error response.
        exchange.sendResponseHeaders(quantity <= 0 ? 500 : 200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Element parse(String xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getNamespaceURI and the NS lookups to work.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8))).getDocumentElement();
        } catch (Exception e) {
            // Wrapped because the handler may only throw IOException.
            throw new IOException(e);
        }
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagNameNS(NS, name);
        // Null for a missing element, for example the token of a call without an auth header.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static Order order(String id, String item, int quantity) {
        Order order = new Order();
        order.id = id;
        order.item = item;
        order.quantity = quantity;
        return order;
    }

    @Test
    void marshallsAndUnmarshallsWithAndWithoutBindingName() throws Exception {
        String xml = JibxUtils.marshall(order("A1", "pen", 3));
        Order back = JibxUtils.unmarshall(Order.class, xml);
        assertEquals("A1/pen/3", back.id + "/" + back.item + "/" + back.quantity);
        // total was never set, and it comes back null.
        assertNull(back.total);
        back = JibxUtils.unmarshall("order", Order.class, JibxUtils.marshall("order", order("A2", "ink", 4)));
        assertEquals("A2/ink/4", back.id + "/" + back.item + "/" + back.quantity);
    }

    @Test
    void marshallsAsSoap11Envelope() throws Exception {
        Element envelope = parse(JibxUtils.marshallAsSoap(order("A1", "pen", 3), url));
        assertEquals(SOAP11 + " Envelope", envelope.getNamespaceURI() + " " + envelope.getLocalName());
        // getFirstChild must be an element, so the envelope may have no whitespace between its
        // tags.
        Element body = (Element) envelope.getFirstChild();
        assertEquals(SOAP11 + " Body", body.getNamespaceURI() + " " + body.getLocalName());
        Element order = (Element) body.getFirstChild();
        assertEquals(NS + " order A1 pen",
                order.getNamespaceURI() + " " + order.getLocalName() + " " + order.getAttribute("id") + " " + text(order, "item"));
    }

    @Test
    void invokesWebserviceWithHeaders() throws Exception {
        Auth auth = new Auth();
        auth.token = "secret";
        List<Object> responseHeaders = new ArrayList<Object>();
        // auth goes out as a request header; responseHeaders receives the bound reply headers.
        Order reply = (Order) JibxUtils.invokeWebservice(order("A1", "pen", 3), List.<Object>of(auth), responseHeaders, url,
                "urn:place", new HttpSender());
        assertEquals("A1/pen/15", reply.id + "/" + reply.item + "/" + reply.total);
        assertEquals(1, responseHeaders.size());
        // The echo shows that both the SOAPAction and the auth token reached the server.
        assertEquals("urn:place/secret", ((Auth) responseHeaders.get(0)).token);
    }

    @Test
    void invokesSoap12WithAdditionalNamespaces() throws Exception {
        // Passes SOAP 1.2 and the extra prefix ex; 2 pieces give a total of 10.
        Order reply = (Order) JibxUtils.invokeWebservice(order("A1", "pen", 2), null, null, url, "urn:place", new HttpSender(),
                new HashMap<String, String>(), true, Map.of("ex", "urn:extra"));
        assertEquals(10, reply.total);
        Element envelope = parse(lastRequest);
        assertEquals(SOAP12, envelope.getNamespaceURI());
        // lastRequest shows that the request itself was SOAP 1.2 and declared ex on the envelope.
        assertEquals("urn:extra", envelope.getAttribute("xmlns:ex"));
    }

    @Test
    void faultEndsInRuntimeException() {
        for (boolean soap12 : new boolean[] {false, true}) {
            RuntimeException e = assertThrows(RuntimeException.class,
                () -> JibxUtils.invokeWebservice(order("A1", "pen", 0), null, null, url, "urn:place", new HttpSender(), soap12));
            // The message is the faultstring in SOAP 1.1 and the Reason text in SOAP 1.2.
            assertEquals("no quantity", e.getMessage());
        }
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> JibxUtils.invokeWebservice(order("A1", "pen", -1), null, null, url, "urn:place", new HttpSender(), true));
        // A negative quantity gives a Reason with two Texts; only the first becomes the message.
        assertEquals("no quantity", e.getMessage());
    }

    @Test
    void invokesWithOwnHttpSender() throws Exception {
        // These overloads take no HttpSender; 2 and 3 pieces give totals of 10 and 15.
        assertEquals(10, ((Order) JibxUtils.invokeWebservice(order("A1", "pen", 2), url, "urn:place", "jibx-test")).total);
        assertEquals(15, ((Order) JibxUtils.invokeWebservice(order("A1", "pen", 3), url, "urn:place")).total);
        // Checks that the last of the two calls is the one the server saw.
        assertTrue(lastRequest.contains(">3</quantity>"));
    }
}
