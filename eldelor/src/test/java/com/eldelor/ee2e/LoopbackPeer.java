package com.eldelor.ee2e;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.eldelor.ee2e.test.ee2eClient;
import com.eldelor.ee2e.test.ee2eServer;

/**
 * The test data in the repository's cert/ folder, and the two programs joined on loopback.
 */
public class LoopbackPeer {
    public static final String CERT = "../cert/signCert.der";
    public static final String KEY = "../cert/signPri.key";
    public static final String PIN = "<KEY_PASSWORD>";
    private static Thread served;

    public static byte[] certificate() throws IOException {
        return Files.readAllBytes(Paths.get(CERT));
    }

    /** Serves one client with ee2eServer.inThread on a free loopback port, and returns the port. */
    public static int serveOne(final KASSLContext context) throws IOException {
        final ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread() {
            public void run() {
                try {
                    new ee2eServer().inThread(server.accept(), context);
                } catch (IOException ex) {
                } finally {
                    try { server.close(); } catch (IOException ex) {}
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        served = thread;
        return server.getLocalPort();
    }

    /** Waits until the last server that serveOne started is done, and has printed all it prints. */
    public static void awaitServed() throws InterruptedException {
        served.join(10000);
    }

    /** Runs ee2eClient against 127.0.0.1:port and returns what was printed meanwhile. */
    public static String runClient(int port) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("ee2e.host", "127.0.0.1");
        System.setProperty("ee2e.port", String.valueOf(port));
        System.setOut(new PrintStream(printed, true));
        try {
            ee2eClient.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty("ee2e.host");
            System.clearProperty("ee2e.port");
        }
        return printed.toString();
    }

    /** ee2eClient's ten exchanges, as it prints them. */
    public static void assertTenExchanges(String printed) {
        for (int i = 0; i < 10; i++)
            assertTrue(printed, printed.contains("recv data : ok$" + i + "$\n"));
    }
}
