package com.eldelor.ee2e;

import org.junit.BeforeClass;
import org.junit.Test;

import eldelor.jce.util.JCEUtil;

/**
 * ee2eClient on 002's KASSLClientConnection, which pins ../cert/signCert.der, against 001's server.
 */
public class ClientConnection002Test {
    @BeforeClass
    public static void registerProvider() {
        JCEUtil.initProvider();
        new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
    }

    @Test(timeout = 60000)
    public void clientTradesTenPacketsWithTheServer() throws Exception {
        LoopbackPeer.assertTenExchanges(LoopbackPeer.runClient(LoopbackPeer.serveOne(new KASSLContext())));
    }
}
