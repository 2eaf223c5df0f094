package com.eldelor.ee2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.eldelor.ee2e.test.ee2eServer;

import eldelor.jce.util.JCEUtil;

public class ConnectionTest {
    private static final String ALERT = "RECV  ALERT : Failed to decrypt sessionkey by private key.";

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
        for (int i = 0; i < 100 && socket.get(server) == null; i++)
            Thread.sleep(100);
        try {
            String printed = LoopbackPeer.runClient(9001);
            LoopbackPeer.assertTenExchanges(printed);
            assertEquals(printed, 10, printed.split("RECV data : this is test packet\n", -1).length - 1);
        } finally {
            ((ServerSocket) socket.get(server)).close();
            thread.join(5000);
        }
    }

    @Test
    public void handshakeThenDataBothWaysWithAndWithoutConnectTimeout() throws Exception {
        int[] connectTimeouts = { 0, 5000 };
        for (int i = 0; i < connectTimeouts.length; i++) {
            int port = LoopbackPeer.serveOne(new KASSLContext());
            KASSLClientConnection client = new KASSLClientConnection("127.0.0.1", port, 10000, connectTimeouts[i]);
            client.connect();
            assertTrue(client.doHandShake());
            assertTrue(client.sendData("this is test packet".getBytes()));
            assertEquals("ok$0$", new String(client.readData()));
            client.disconnect();
        }
    }

    private static void assertAlert() throws Exception {
        KASSLClientConnection client = new KASSLClientConnection("127.0.0.1", LoopbackPeer.serveOne(new KASSLContext()), 10000, 0);
        client.connect();
        try {
            client.doHandShake();
            fail("handshake passed");
        } catch (EE2EException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(ALERT));
        } finally {
            client.disconnect();
        }
    }

    @Test
    public void serverWithoutCertificateOrKeyAnswersWithAnAlert() throws Exception {
        try {
            KASSLContext.setCertificate(null);
            assertAlert();
            new KASSLContext(LoopbackPeer.CERT, "../cert/none.key", LoopbackPeer.PIN);
            assertAlert();
        } finally {
            new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
        }
    }

    @Test(timeout = 60000)
    public void clientPrintsWhereNothingListens() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        String message = "failed to connect to server 127.0.0.1:" + port;
        assertEquals("com.eldelor.ee2e.EE2EException: " + message + " (0); " + message + "\n", LoopbackPeer.runClient(port));
    }
}
