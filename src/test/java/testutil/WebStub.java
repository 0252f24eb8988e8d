/*
 * Launches a stub web server as a separate Java process on a free loopback port and waits until it
 * accepts connections. It then points s4mm.server at it and returns the process, which is left
 * running.
 */
package testutil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Runs stubs/WebServer.java as a process on a free local port, its image search serving the files of a folder, and points s4mm.server at it. */
public class WebStub {
    /**
     * Three levels above the working directory, which App puts at target/test-run/work.
     */
    public static final File STUBS = new File(App.WORK, "../../../stubs").toPath().normalize().toFile();

    public static Process start(File images) throws Exception {
        int port;
        // The port is freed again before the child process binds it.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File languages = new File(App.WORK, "stub-languages");
        languages.mkdirs();
        // Runs the source file directly with this JVM's java, sending all output to web-stub.log.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), new File(STUBS, "WebServer.java").getPath(),
                "" + port, "1", languages.getPath(), new File(App.WORK, "stub-supporters.txt").getPath(), images.getPath())
                .redirectErrorStream(true).redirectOutput(new File(App.WORK, "web-stub.log")).start();
        // Makes up to 300 tries 100 ms apart, about 30 s; the property is set whether or not a
        // connection was made.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        System.setProperty("s4mm.server", "http://127.0.0.1:" + port);
        return p;
    }
}
