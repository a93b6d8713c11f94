/*
 * Starts the plug-in once per class in an embedded Jetty host on a free port and calls its REST
 * paths over HTTP as Basic users, checking whom each request runs as. The call helper carries the
 * JSESSIONID cookie between calls in one test, so later requests reuse the same server-side
 * session, which the share test depends on. The last test drives the URL parser directly.
 */
package org.obvoto.plugin.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.host.PluginHost;

public class ExtendedJAXRSPluginServletTest {

    private static Server server;
    private static String base;
    /**
     * Empty until a response sets JSESSIONID; JUnit makes a new instance for each test, so every
     * test starts without a session.
     */
    private String cookie = "";

    /** The hex AES text that EncodeUtil decrypts. */
    static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key string and transformation match EncodeUtil, whose decrypt reverses this; the
        // lower-case hex from %02x is read back by its parseInt with radix 16.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("obvoto-share-key".getBytes(StandardCharsets.UTF_8), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, so base can only read the bound port from the
        // first connector after start.
        server = PluginHost.start(0);
        base = "http://localhost:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/pentaho/plugin";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Calls the path as the user (null for anonymous) with header pairs, keeping the HTTP session. */
    private HttpURLConnection call(String path, String user, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
        }
        // The cookie is sent even when empty; header pairs are set afterwards, so a test passing
        // its own Cookie pair replaces it.
        connection.setRequestProperty("Cookie", cookie);
        // Headers come as name, value pairs, so the count must be even or the last name reads past
        // the array.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Reading a response header sends the request, so the call is already made when this
        // returns; only a JSESSIONID cookie is kept, cut at its first ';' to drop attributes such
        // as Path.
        String session = connection.getHeaderField("Set-Cookie");
        if (session != null && session.startsWith("JSESSIONID")) {
            cookie = session.split(";")[0];
        }
        return connection;
    }

    private String body(String path, String user, String... headers) throws Exception {
        HttpURLConnection connection = call(path, user, headers);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // \A matches only at the start of input, so the one token is the whole body; an empty
            // body would throw NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void sessionAnswersTheSignedInUser() throws Exception {
        String answer = body("/obvoto/api/session", "suzy");
        // Expects exactly three keys in SessionResource's order, a word-character session id, and
        // the single role the host gives every named user.
        assertTrue(answer, answer.matches("\\{\"username\":\"suzy\",\"sessionid\":\"\\w+\",\"roles\":\\[\"Authenticated\"]}"));
    }

    @Test
    public void anonymousCallerIsChallengedOutsideTheOpenPaths() throws Exception {
        // The Cookie pair replaces the JSESSIONID cookie and names a cookie that the expected
        // response deletes with Max-Age=0.
        HttpURLConnection connection = call("/obvoto/api/session", null, "Cookie", "session-flushed=1");
        assertEquals(401, connection.getResponseCode());
        assertEquals("basic realm=\"Pentaho Realm\"", connection.getHeaderField("WWW-Authenticate"));
        assertTrue(connection.getHeaderFields().get("Set-Cookie").toString().matches(".*session-flushed=1;.*Max-Age=0.*"));
        // The datafor locale path is expected to answer 404, not 401, to a caller with no user.
        assertEquals(404, call("/datafor/api/core/locale", null).getResponseCode());
    }

    @Test
    public void registeredShareRunsAsItsUserThenTheCallerIsBack() throws Exception {
        String joe = encrypt("joe");
        // Registers joe's share id as a system property named SHAREID_ plus its cipher text; the
        // unregistered test below shows an id without it switches nobody.
        System.setProperty("SHAREID_" + joe, "1");
        // Each call keeps the session cookie, so the switch to joe is expected through the shareid
        // parameter, a Referer carrying shareid, a Referer naming the share page, and then the
        // same page with no hint; only another path without a share gives suzy back.
        assertTrue(body("/obvoto/api/suzy/discover?shareid=" + joe, "suzy").contains("\"user\":\"joe\""));
        String page = "/obvoto/api/suzy/export?from=share";
        assertTrue(body(page, "suzy", "Referer", "http://x/pentaho/a?shareid=" + joe).contains("\"user\":\"joe\""));
        assertTrue(body("/obvoto/api/statistics", "suzy", "Referer", base + page).contains("\"user\":\"joe\""));
        assertTrue(body(page, "suzy").contains("\"user\":\"joe\""));
        assertTrue(body("/obvoto/api/suzy/discover", "suzy").contains("\"user\":\"suzy\""));
    }

    @Test
    public void unregisteredShareSwitchesNobody() throws Exception {
        // bob's id decrypts but has no SHAREID_ property, so the caller stays suzy.
        assertTrue(body("/obvoto/api/suzy/discover?shareid=" + encrypt("bob"), "suzy").contains("\"user\":\"suzy\""));
    }

    @Test
    public void parseSplitsBaseAndParameters() {
        // Expects surrounding spaces trimmed and a key without '=' mapped to an empty string; null
        // gives an empty base, blank input no parameters, and an absent key null.
        ExtendedJAXRSPluginServlet.UrlEntity entity = ExtendedJAXRSPluginServlet.parse(" /a/b?x=1&flag ");
        assertEquals("/a/b", entity.baseUrl);
        assertEquals("1", entity.params.get("x"));
        assertEquals("", entity.params.get("flag"));
        assertEquals("", ExtendedJAXRSPluginServlet.parse(null).baseUrl);
        assertTrue(ExtendedJAXRSPluginServlet.parse("  ").params.isEmpty());
        assertNull(ExtendedJAXRSPluginServlet.parse("/a").params.get("x"));
    }
}
