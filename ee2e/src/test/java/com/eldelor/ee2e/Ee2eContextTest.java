package com.eldelor.ee2e;

/**
 * eldelor's KASSLContext tests, run on ee2e's KASSLContext.
 */
public class Ee2eContextTest extends KASSLContextTest {
}
