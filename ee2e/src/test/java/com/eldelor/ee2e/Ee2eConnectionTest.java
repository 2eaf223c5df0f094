/*
 * Runs the inherited connection tests and skips the one needing a server-supplied certificate.
 */
package com.eldelor.ee2e;

import static org.junit.Assume.assumeTrue;

import org.junit.Test;

/**
 * eldelor's connection tests, run on ee2e's KASSLClientConnection.
 */
public class Ee2eConnectionTest extends ConnectionTest {
    @Test
    public void clientSendsNoKeyExchangeWithoutTheServersCertificate() {
        // A false assumption marks the test skipped, not failed.
        assumeTrue("ee2e's client pins ../cert/signCert.der and takes no certificate from the server", false);
    }
}
