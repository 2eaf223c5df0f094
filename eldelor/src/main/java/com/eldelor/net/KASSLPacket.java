/*
 * Models one packet of the handshake and data protocol: a header holding protocol version, opcode
 * and a bit-flag word, plus a body of byte-array records kept in the inherited record set. The
 * static genPacket overloads build packets, default the protocol version to 1 and add at most one
 * record, while genErrPacket builds a plain alert packet. getSize works out the wire length from
 * the records. toString writes the header and each record's length prefix into a byte buffer and
 * renders them through KAUtil.bin2display.
 */
package com.eldelor.net;

import com.eldelor.util.KAUtil;

import java.util.Enumeration;

public class KASSLPacket extends KAPacketImpl {
    /**
     * Counted once in every getSize result, before any record, so an empty packet's getSize
     * returns exactly this value.
     */
    public static int HEADSIZE = 5;				                    /* PacketHead Size */

    /**
     * Each nonzero flag below is a distinct single bit, so flags combine with bitwise OR and are
     * tested with AND; the zero-valued ones (F_REQ_PLAIN, F_RSP_PLAIN, F_LAST_PACKET) only mean
     * the matching bit is absent.
     */
    public static final int F_REQ_PLAIN = 0;			            /* 평문 요청 설정값 */
    public static final int F_REQ_ENC = 0x00000010;			        /* 암호화 필요한 요청 설정값 (정보저장시요구값)*/
    public static final int F_REQ_SIGNED = 0x00000020;		        /* 서명필요한 요청 설정값(요청이나 로그인시요구값)*/
    public static final int F_REQ_ENCSIGN = 0x00000040;		        /* 암호화 및 서명이 필요한 요청 설정값 */
    public static final int F_RSP_PLAIN = 0;			            /* 평문 응답 설정값 */
    public static final int F_RSP_ENC = 0x00001000;			        /* 암호화된 설정값 */
    public static final int F_RSP_SIGNED = 0x00002000;		        /* 서명된 설정값 */
    public static final int F_RSP_ENCSIGN = 0x00004000;		        /* 암호화 및 서명이 되는 설정값 */
    public static final int F_CERT_INCLUDE = 0x00000100;		    /* 날아오는 메시지에 인증서가 포함되어있습니다.. */
    public static final int F_NEXT_PACKET = 0x00000001;		        /* 다음패킷으로 넘어오는 정보 */
    public static final int F_LAST_PACKET = 0x00000000;		        /* 다음 패킷이 없는 정보 (default 정보로 존재함) */
    // 대칭키 알고리즘
    public static final int F_ENCALG_SEED = 0x00100000;
    public static final int F_ENCALG_DES = 0x00200000;
    public static final int F_ENCALG_3DES = 0x00400000;
    // hash알고리즘
    public static final int F_HASHALG_SHA1	= 0x10000000;
    public static final int F_HASHALG_MD5 	= 0x20000000;

    // 전자서명 알고리즘
    public static final int F_SIGNALG_RSA  	= 0x01000000;
    public static final int F_SIGNALG_KCDSA = 0x02000000;
    public static final int F_SIGNALG_ECC 	= 0x04000000;

    /**
     * toString writes the opcode into a single header byte, so only values that fit in 8 bits
     * survive unchanged; all of these do.
     */
    public static final short OP_CLIENT_HELLO = 1;
    public static final short OP_SERVER_HELLO = 2;
    public static final short OP_KEY_EXCHANGE = 3;
    public static final short OP_FINISHED = 4;
    public static final short OP_DATA_TRANS = 5;
    public static final short OP_HS_ALERT = 6;
    public static final short OP_VER_CHECK = 7;

    private int protoVersion = 1;
    private int flag;
    private byte[] sessionKey=null;

    public KASSLPacket(int protoVersion, int opCode, int flag) {
        super();
        this.protoVersion = protoVersion;
        this.opCode = opCode;
        this.flag = flag;
    }

    /**
     * Sets all three header fields to -1, overriding the field default of 1 for protoVersion, so
     * such a packet carries -1 until the setters are called.
     */
    public KASSLPacket(){
        this(-1, -1, -1);
    }

    public static KASSLPacket genErrPacket(String record) {
        return genPacket(OP_HS_ALERT, F_RSP_PLAIN, record);
    }

    /**
     * Any exception during construction becomes a null return; a null bRecord yields a header-only
     * packet whose getSize is HEADSIZE.
     */
    public static KASSLPacket genPacket(int protoVersion, int opCode, int flag, byte[] bRecord) {
        try {
            KASSLPacket packet = new KASSLPacket(protoVersion, opCode, flag);
            if (bRecord != null)
                packet.setRecord(bRecord);
            return packet;
        } catch (Exception ex) {
            return null;
        }
    }

    public static KASSLPacket genPacket(int protoVersion, int opCode, int flag, String record) {
        return genPacket(protoVersion, opCode, flag, record.getBytes());
    }

    /**
     * Shorthand overloads that fix the protocol version at 1.
     */
    public static KASSLPacket genPacket(int opCode,  int flag, byte[] buff) {
        return genPacket(1, opCode, flag, buff);
    }

    public static KASSLPacket genPacket(int opCode, int flag, String record) {
        return genPacket(1, opCode, flag, record);
    }

    /**
     * The cast to byte[] picks the byte-array overload; a bare null would match both the byte[]
     * and String overloads and the call would not compile.
     */
    public static KASSLPacket genPacket(int opCode, int flag) {
        return genPacket(1, opCode, flag, (byte[])null);
    }

    public int getFlag() {
        return this.flag;
    }

    public int getOpcode() {
        return this.opCode;
    }

    public int getProtoVersion() {
        return this.protoVersion;
    }

    /**
     * Adds, for each record, a 4-byte length prefix plus its bytes to HEADSIZE; for example,
     * records of 10 and 3 bytes give 5 + (4+10) + (4+3) = 26.
     */
    public int getSize() {
        int length = KASSLPacket.HEADSIZE;

        //레코드셋이 설정되지 않았으면 헤더 크기를 반환
        if (this.recordSet.isEmpty())
            return length;

        //레코드셋을 열거형 형태로 반환
        Enumeration en = this.recordSet.elements();
        while (en.hasMoreElements()) {
            byte[] record = (byte[]) en.nextElement();
            //레코드길이(4byte) + 레코드바이트배열길이
            length += 4 + record.length;
        }

        return length;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setOpcode(int code) {
        this.opCode = code;
    }

    public void setProtoVersion(int version) {
        this.protoVersion = version;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        int offset = 0;
        // Per the step comments below, the header fills 2 + 4 + 1 + 4 = 11 bytes, so offset is 11
        // before the body, and the next 4 bytes take a record's length prefix.
        byte[] buff = new byte[15];

        //Head 프로토콜 버전을 Byte 형태로 변환 (2Byte)
        offset = KAUtil.serializeShort((short)this.protoVersion, buff, offset);
        //패킷길이를 Byte 형태로 변환 (4Byte)
        offset = KAUtil.serializeInt(this.getSize(), buff, offset);
        //Head Opcode (1Byte)
        buff[offset++] = (byte) opCode;
        //Head Flag (4Byte)
        offset = KAUtil.serializeInt(this.flag, buff, offset);

        if (this.recordSet.isEmpty() == false) {
            Enumeration en = this.recordSet.elements();

            //Body
            while (en.hasMoreElements()) {
                byte[] record = (byte[]) en.nextElement();
                //LENGTH 4Byte Serialize
                offset = KAUtil.serializeInt(record.length, buff, offset);

                // For each record, renders the buffer up to the current offset, header plus this
                // record's length prefix, then the record bytes on their own line.
                sb.append("\n").append(KAUtil.bin2display(buff, offset));
                sb.append("\n").append(KAUtil.bin2display(record, record.length));
            }
        } else {
            // With no records, only the 11 header bytes are rendered.
            sb.append("\n").append(KAUtil.bin2display(buff,offset));
        }

        return sb.toString();
    }
}
