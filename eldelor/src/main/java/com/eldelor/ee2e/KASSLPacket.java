/*
 * Defines one handshake/data packet: a protocol version, an opcode, a bit-flag word and an
 * optional byte record, along with the opcode and flag constants both sides use. Static genPacket
 * overloads build packets, defaulting the version to 1. genErrPacket wraps a text message in an
 * OP_HS_ALERT packet. getSize gives the length value that the connection writes into the header.
 * toString lays out the same header fields in a 15-byte buffer and renders them for logging.
 */
package com.eldelor.ee2e;

import com.eldelor.util.KAUtil;

public class KASSLPacket {
    public static final short OP_CLIENT_HELLO   =   0x01;	
    public static final short OP_SERVER_HELLO   =   0x02;
    public static final short OP_KEY_EXCHANGE   =   0x03;
    public static final short OP_FINISHED		 =	 0x04;		
    public static final short OP_DATA_TRANS	 =	 0x05;		
    public static final short OP_HS_ALERT		 =	 0x06;	
    public static final short OP_VER_CHECK		 =	 0x07;	

    /**
     * Flag bits are masks OR-ed into one int, so each group occupies its own bit range. The PLAIN
     * values are 0 and mean that none of their group's bits are set.
     */
    public static final int F_CERT_INCLUDE  = (1 << 8);
    public static final int F_REQ_PLAIN    = (0);
    public static final int F_REQ_ENC      = (1 << 4);
    public static final int F_REQ_SIGNED   = (1 << 5);
    public static final int F_REQ_ENCSIGN  = (1 << 6);
    public static final int F_RSP_PLAIN    = (0);
    public static final int F_RSP_ENC      = (1 << 12);
    public static final int F_RSP_SIGNED   = (1 << 13);
    public static final int F_RSP_ENCSIGN  = (1 << 14);
    public static final int F_HASHALG_SHA1  = (1 << 28);
    public static final int F_HASHALG_MD5   = (1 << 29);
    public static final int F_SIGNALG_KCDSA = (1 << 25);
    public static final int F_SIGNALG_RSA   = (1 << 24);
    public static final int F_SIGNALG_ECC   = (1 << 26);
    public static final int F_ENCALG_DES   = (1 << 21);
    public static final int F_ENCALG_3DES  = (1 << 22);
    public static final int F_ENCALG_SEED  = (1 << 20); 
    /**
     * These two values describe whether more packets follow, not bit positions.
     */
    public static final int F_LAST_PACKET     =  0;
    public static final int F_NEXT_PACKET     =  1;

    public static int HEADSIZE = 5;
    /**
     * 2 << 20 is 2,097,152 bytes; the reader rejects any length above this.
     */
    public  static final int MAX_PACKET_LEN = (2 << 20);

    private int protoVersion = 1;
    private int opCode;
    private int flag;
    private byte[] record = null;
    private byte[] sessionKey = null;

    public KASSLPacket() {
        this(-1, -1, -1);
    }

    public KASSLPacket(int protoVersion, int opCode,  int flag) {
        this.protoVersion = protoVersion;
        this.opCode = opCode;
        this.flag = flag;
    }

    /**
     * The message becomes the record as bytes, with version 1 and F_LAST_PACKET as the flag.
     */
    public static KASSLPacket genErrPacket(String strMsg) {
        KASSLPacket packet = genPacket(KASSLPacket.OP_HS_ALERT, 
            KASSLPacket.F_LAST_PACKET, 
           strMsg);
        return(packet);
    }

    public static KASSLPacket genPacket(int protoVersion, int opCode, int flag, byte buff[]) {
        KASSLPacket record;
        try {
            record = new KASSLPacket(protoVersion, opCode, flag);

            if(buff != null) record.setRecord(buff);
            return(record);
        }
        catch (Exception e) {
            record = null;
        }

        return(record);
    }
    /**
     * strData must be non-null, because getBytes is called before the inner try.
     */
    public static KASSLPacket genPacket(int protoVersion, int opCode, int flag, String strData) {
        KASSLPacket record;

        record = genPacket(protoVersion, opCode, flag, strData.getBytes());
        return(record);
    }

    public static KASSLPacket genPacket(int opCode, int flag, byte buff[])  {
        return(genPacket(1, opCode, flag, buff));
    }
    
    public static KASSLPacket genPacket(int opCode, int flag, String data) {
        return(genPacket(1, opCode, flag, data));
    }
    public static KASSLPacket genPacket(int opCode, int flag) {
        return(genPacket(1, opCode, flag, (byte[])null));
    }
    
    public int getFlag() {return flag;};

    public int getOpcode() {return opCode;};

    public int getProtoVersion() {return protoVersion;};

    public byte[] getRecord() {
        return record;
    }
    /**
     * Returns HEADSIZE exactly when there is no record. readSSLPacket relies on that equality to
     * decide whether a length and record follow. With a 32-byte record the result is 5 + 4 + 32 =
     * 41.
     */
    public int getSize()  
    {
        int nRet = KASSLPacket.HEADSIZE;
        if(record == null) return(nRet);

        nRet = nRet + 4 + record.length;

        return(nRet);
    }
    public void setFlag(int flag) {
        this.flag = flag;
        return;
    }

    public void setOpcode(int opCode) {
        this.opCode = opCode;
        return;
    }
    public void setProtoVersion(int protoVersion) {
        this.protoVersion = protoVersion;
        return;
    }

    public void setRecord(byte[] record) {
        this.record = record;
        return;
    }

    /**
     * The 15-byte buffer holds the short version (2), size (4), opcode (1), flag (4) and record
     * length (4). Each serialize call returns the next offset, so offset ends at the number of
     * bytes filled, 11 or 15.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        int offset = 0;
        byte[] buff = new byte[15];

        offset = KAUtil.serializeShort((short)protoVersion, buff, offset);

        offset = KAUtil.serializeInt(getSize(), buff, offset);
        buff[offset++] = (byte)opCode;
        offset = KAUtil.serializeInt(flag, buff, offset);

        if(record != null)  {
            offset = KAUtil.serializeInt(record.length, buff, offset);
            sb.append("\n" + KAUtil.bin2display(buff, offset));
            sb.append("\n" + KAUtil.bin2display(record, record.length));
        }
        else  {
            sb.append("\n" + KAUtil.bin2display(buff, offset));
        }

        return(sb.toString());
    }
}
