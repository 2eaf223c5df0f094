package com.eldelor.ee2e;

/**
 * 001's KASSLContext tests, run on 002's KASSLContext.
 */
public class KASSLContext002Test extends KASSLContextTest {
}
