/*
 * Checks that the two KASSLPacket classes in different packages give the same size and the same
 * hex header display for the same input. Also checks how KAPlainPacket splits the first record
 * into fields.
 */
package com.eldelor.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PacketTest {
    private static final byte[] RECORD = { 1, 2, 3 };
    private static final String HELLO_HEADER = "\n00 01 00 00 00 05 01 00 00 00 00";
    /**
     * The header bytes are on the first line and RECORD's three bytes on the second.
     */
    private static final String SERVER_HELLO = "\n00 01 00 00 00 0C 02 00 00 01 00 00 00 00 03\n01 02 03";

    @Test
    public void ee2ePacketSizeAndHeaderDisplay() {
        // This class takes plain numbers, while the net class uses named constants, so both tests
        // expect identical output.
        com.eldelor.ee2e.KASSLPacket hello = com.eldelor.ee2e.KASSLPacket.genPacket(1, 0);
        assertEquals(5, hello.getSize());
        assertEquals(HELLO_HEADER, hello.toString());
        com.eldelor.ee2e.KASSLPacket withRecord = com.eldelor.ee2e.KASSLPacket.genPacket(2, 0x100, RECORD);
        assertEquals(12, withRecord.getSize());
        assertEquals(SERVER_HELLO, withRecord.toString());
    }

    @Test
    public void netPacketSizeAndHeaderDisplay() {
        KASSLPacket hello = KASSLPacket.genPacket(KASSLPacket.OP_CLIENT_HELLO, KASSLPacket.F_LAST_PACKET);
        assertEquals(5, hello.getSize());
        assertEquals(HELLO_HEADER, hello.toString());
        KASSLPacket withRecord = KASSLPacket.genPacket(KASSLPacket.OP_SERVER_HELLO, KASSLPacket.F_CERT_INCLUDE, RECORD);
        assertEquals(12, withRecord.getSize());
        assertEquals(SERVER_HELLO, withRecord.toString());
    }

    @Test
    public void plainPacketTokenizesItsFirstRecord() {
        // An error packet splits into "nok" followed by the message.
        assertArrayEquals(new String[] { "nok", "fail" }, KAPlainPacket.tokenizePacket(KAPlainPacket.genErrPacket(1, "fail")));
        assertArrayEquals(new String[] { "ok", "3" }, KAPlainPacket.tokenizePacket(KAPlainPacket.genPacket(1, "ok$3$")));
        // Two delimiters in a row yield an empty field.
        assertArrayEquals(new String[] { "a", "", "b" }, KAPlainPacket.tokenizePacket(KAPlainPacket.genPacket(1, "a$$b$")));
        // Only text that ends in the delimiter becomes a field, so the trailing "z" is dropped.
        assertArrayEquals(new String[] { "x", "y" }, KAPlainPacket.tokenizePacket(KAPlainPacket.genPacket(1, "x##y##z"), "##"));
        // A packet with no record gives null.
        assertNull(KAPlainPacket.tokenizePacket(new KAPlainPacket(1)));
    }
}
