/*
 * JUnit tests that run the client connection against a real server end over loopback sockets.
 * Class setup registers the crypto provider and loads the server certificate and key into
 * KASSLContext's static fields; tests that swap or clear those restore them in finally, since
 * later tests depend on them. ServerEnd accepts one client, runs the server handshake on a daemon
 * thread through a FutureTask and can then write raw frames. Other tests use the LoopbackPeer
 * helpers or a whole server program on port 9001.
 */
package com.eldelor.ee2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.BeforeClass;
import org.junit.Test;

import com.eldelor.ee2e.test.ee2eServer;

import eldelor.jce.util.JCEUtil;

public class ConnectionTest {
    @BeforeClass
    public static void registerProvider() {
        JCEUtil.initProvider();
        new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
    }

    @Test(timeout = 60000)
    public void programsTradeTenPacketsOnPort9001() throws Exception {
        final ee2eServer server = new ee2eServer();
        Field socket = ee2eServer.class.getDeclaredField("svrSocket");
        socket.setAccessible(true);
        Thread thread = new Thread() {
            public void run() {
                server.doService();
            }
        };
        thread.setDaemon(true);
        thread.start();
        // Polls the private svrSocket field by reflection, up to 100 times 100 ms, so the client
        // starts only once the server is listening.
        for (int i = 0; i < 100 && socket.get(server) == null; i++)
            Thread.sleep(100);
        try {
            String printed = LoopbackPeer.runClient(9001);
            LoopbackPeer.assertTenExchanges(printed);
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
            // number of occurrences: 11 pieces means ten echoed packets.
            assertEquals(printed, 10, printed.split("RECV data : this is test packet\n", -1).length - 1);
        } finally {
            ((ServerSocket) socket.get(server)).close();
            thread.join(5000);
        }
    }

    /** The server's end of one connection: KASSLServerConnection's handshake in a thread, then the frames given and "ok". */
    private static class ServerEnd implements Callable {
        /**
         * Port 0 lets the system pick a free port, read back with getLocalPort.
         */
        final ServerSocket listener = new ServerSocket(0);
        final byte[] frames;
        Socket socket;
        KASSLServerConnection connection;

        ServerEnd(byte[] frames) throws IOException {
            this.frames = frames;
        }

        /**
         * The client connects first so accept returns at once; the server handshake then runs on
         * its own thread because both ends block waiting for each other's packets.
         */
        FutureTask accept(KASSLClientConnection client) throws Exception {
            client.connect();
            socket = listener.accept();
            listener.close();
            connection = new KASSLServerConnection(socket);
            connection.connect();
            connection.setContext(new KASSLContext());
            FutureTask handShake = new FutureTask(this);
            Thread thread = new Thread(handShake);
            thread.setDaemon(true);
            thread.start();
            return handShake;
        }

        public Object call() throws Exception {
            connection.doHandShake();
            if (frames != null) {
                // Writes the raw frames unencrypted, then one properly encrypted "ok" frame, so
                // the client reads them in that order.
                socket.getOutputStream().write(frames);
                connection.sendData("ok".getBytes());
            }
            return null;
        }
    }

    @Test
    public void handshakeThenDataBothWaysWithAndWithoutConnectTimeoutOrOnAGivenSocket() throws Exception {
        // 0 connects inline, 5000 goes through the helper thread with a time limit, and -1 hands
        // in an already open socket.
        int[] connectTimeouts = { 0, 5000, -1 };
        for (int i = 0; i < connectTimeouts.length; i++) {
            int port = LoopbackPeer.serveOne(new KASSLContext());
            KASSLClientConnection client = connectTimeouts[i] < 0 ? new KASSLClientConnection(new Socket("127.0.0.1", port), 10000)
                    : new KASSLClientConnection("127.0.0.1", port, 10000, connectTimeouts[i]);
            client.connect();
            assertTrue(client.doHandShake());
            assertTrue(client.sendData("this is test packet".getBytes()));
            assertEquals("ok$0$", new String(client.readData()));
            client.disconnect();
            LoopbackPeer.awaitServed();
        }
    }

    /** The client's handshake fails with message, and so does the server's. */
    private static void assertHandShakeFails(String message) throws Exception {
        ServerEnd server = new ServerEnd(null);
        KASSLClientConnection client = new KASSLClientConnection("127.0.0.1", server.listener.getLocalPort(), 10000, 0);
        FutureTask handShake = server.accept(client);
        try {
            client.doHandShake();
            fail("handshake passed");
        } catch (EE2EException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        } finally {
            client.disconnect();
        }
        // The server's failure arrives as the cause of the ExecutionException from the FutureTask.
        try {
            handShake.get();
            fail("the server's handshake passed");
        } catch (ExecutionException ex) {
            assertTrue(ex.getCause() instanceof EE2EException);
        }
    }

    @Test(timeout = 60000)
    public void serverWithoutKeyAnswersWithAnAlertAndFails() throws Exception {
        try {
            // A missing key file leaves the static private key null, so the server cannot decrypt
            // the key exchange and answers with an alert.
            new KASSLContext(LoopbackPeer.CERT, "../cert/none.key", LoopbackPeer.PIN);
            assertHandShakeFails("RECV  ALERT : Failed to decrypt sessionkey by private key.");
        } finally {
            new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
        }
    }

    @Test(timeout = 60000)
    public void clientSendsNoKeyExchangeWithoutTheServersCertificate() throws Exception {
        try {
            KASSLContext.setCertificate(null);
            assertHandShakeFails("Failed to encrypt the session key.");
        } finally {
            new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
        }
    }

    @Test(timeout = 60000)
    public void clientPrintsWhereNothingListens() throws Exception {
        // Opening and closing a server socket leaves a port on which nothing listens.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        String message = "failed to connect to server 127.0.0.1:" + port;
        assertEquals("com.eldelor.ee2e.EE2EException: " + message + " (0); " + message + "\n", LoopbackPeer.runClient(port));
    }

    @Test(timeout = 60000)
    public void connectTimeoutGivesTheRefusalAndCloseNeedsNoSocket() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // 5000 forces the helper-thread path; the refusal comes long before the limit and is
        // rethrown from m_exception.
        KASSLClientConnection client = new KASSLClientConnection("127.0.0.1", port, 0, 5000);
        try {
            client.connect();
            fail("connected");
        } catch (EE2EException ex) {
            assertEquals("failed to connect to server 127.0.0.1:" + port, ex.getMessage());
        }
        client.close();
    }

    @Test(timeout = 60000)
    public void clientSkipsAnOverlongFrameAndRefusesOneThatDoesNotDecrypt() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream frames = new DataOutputStream(bytes);
        // First frame: a length beyond what the client accepts, so readData skips it and returns
        // null; second: 15 bytes, not a whole 16-byte block, so decryption fails; after both, the
        // server's encrypted "ok" still reads.
        frames.writeByte(5);
        frames.writeInt(2048 * 1024 + 1);
        frames.write(new byte[2048 * 1024 + 1]);
        frames.writeByte(5);
        frames.writeInt(15);
        frames.write(new byte[15]);
        ServerEnd server = new ServerEnd(bytes.toByteArray());
        KASSLClientConnection client = new KASSLClientConnection("127.0.0.1", server.listener.getLocalPort(), 10000, 0);
        server.accept(client);
        try {
            client.doHandShake();
            assertNull(client.readData());
            try {
                client.readData();
                fail("read a frame that does not decrypt");
            } catch (EE2EException ex) {
            }
            assertEquals("ok", new String(client.readData()));
        } finally {
            client.disconnect();
        }
    }
}
