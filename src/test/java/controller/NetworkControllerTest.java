/*
 * Checks the network helpers against a local HTTP server that the s4mm.server property points them
 * at. It covers plain bodies, JSON objects and arrays, the image search's first picture, a path
 * nothing serves, and a port nothing listens on. Each test sets the property itself, and the
 * after-each step clears it and stops any server, so no test leaks its endpoint into the next.
 */
package controller;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import utils.WebLinks;

/** s4mm.server sends every request of the program to a local server. */
class NetworkControllerTest {
    /**
     * Made per test; it stays null in the test that needs no server.
     */
    HttpServer server;

    @AfterEach
    void stop() {
        System.clearProperty("s4mm.server");
        if (server != null) server.stop(0);
    }

    /**
     * Answers every request on this path with 200 and the body as UTF-8, sending the exact length
     * up front so the response ends there.
     */
    void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    void readsBodiesJsonAndImageSearch() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The padding around the version number shows that the body comes back trimmed.
        serve("/s4mm/version.html", "  1007000001\n");
        serve("/S4MM/language/languageList.php", "[{\"name\":\"Deutsch\"}]");
        serve("/s4mm/version/version.php", "{\"version\":7}");
        // The inline data: image comes first, so the expected result shows that getFirstUrl skips
        // it and takes the first https picture.
        serve("/search", "<html><img src=\"data:image/gif;base64,R0lGOD\"><img src=\"https://img.example/first.jpg\">"
                + "<img src=\"https://img.example/second.jpg\"></html>");
        server.start();
        System.setProperty("s4mm.server", "http://127.0.0.1:" + server.getAddress().getPort());

        assertEquals("1007000001", NetworkController.getBodyFromUrls(WebLinks.version_old));
        assertEquals(7, NetworkController.getJsonFromUrls(WebLinks.version).getInt("version"));
        assertEquals("Deutsch", NetworkController.getJsonArrayFromUrls(WebLinks.allLanguages).getJSONObject(0).getString("name"));
        assertEquals("https://img.example/first.jpg", NetworkController.getFirstUrl("blue hair"));
        // No context serves the supporter path, so the server answers with an error and the call
        // gives null.
        assertNull(NetworkController.getBodyFromUrls(WebLinks.supporter));
    }

    @Test
    void closedServerFailsFast() throws Exception {
        int port;
        // Binding a socket and closing it again yields a port that is free, so every request gets
        // refused at once.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        System.setProperty("s4mm.server", "http://127.0.0.1:" + port);
        long start = System.nanoTime();
        assertNull(NetworkController.getBodyFromUrls(WebLinks.version_old));
        assertNull(NetworkController.getJsonFromUrls(WebLinks.version));
        assertNull(NetworkController.getJsonArrayFromUrls(WebLinks.allLanguages));
        assertTrue(NetworkController.getGooglePicturesUrls("hair").isEmpty());
        assertEquals("", NetworkController.getFirstUrl("hair"));
        assertFalse(NetworkController.downloadGoogleImage("hair", new File("never.png")));
        // All six calls must finish within two seconds, showing that a refused connection ends
        // each one without waiting out a timeout.
        assertTrue(System.nanoTime() - start < 2_000_000_000L, "took " + (System.nanoTime() - start) / 1_000_000 + " ms");
    }
}
