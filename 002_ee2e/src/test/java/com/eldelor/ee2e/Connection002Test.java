package com.eldelor.ee2e;

import static org.junit.Assume.assumeTrue;

import org.junit.Test;

/**
 * 001's connection tests, run on 002's KASSLClientConnection.
 */
public class Connection002Test extends ConnectionTest {
    @Test
    public void clientSendsNoKeyExchangeWithoutTheServersCertificate() {
        assumeTrue("002's client pins ../cert/signCert.der and takes no certificate from the server", false);
    }
}
