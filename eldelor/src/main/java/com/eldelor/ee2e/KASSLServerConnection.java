/*
 * Serves one client socket through a key-establishment handshake and then an encrypted data
 * exchange. setContext and connect must come first. doHandShake reads a client hello, answers with
 * the context's certificate, then reads a key exchange. It RSA-decrypts that payload with the
 * context's private key into an IV and a SEED key and replies FINISHED. readData and sendData use
 * the resulting cipherUtil for length-prefixed encrypted frames, so they need a completed
 * handshake. handShakeStatus is shared between doHandShake and the handlers, and only HS_DONE lets
 * the handshake succeed.
 */
package com.eldelor.ee2e;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;

import org.apache.log4j.Logger;

public class KASSLServerConnection implements IKASSLConnection{
    private static Logger Loger			= Logger.getLogger (KASSLServerConnection.class.getName());
    private Socket socket 			= null;
    private DataInputStream dis;
    private DataOutputStream dos;
    private boolean m_bDebug			= false;
    private int handShakeStatus;
    /**
     * The handlers advance the status from READY to DOING to DONE. Error replies leave it
     * unchanged.
     */
    public static final short HS_DOING	= 1;
    public static final short HS_READY	= 0;
    public static final short HS_DONE	= 2;

    /**
     * Both arrays are overwritten in place from the decrypted session key, 16 bytes each.
     */
    private byte[] iv					= new byte[16];
    private byte[] sKey					= new byte[16];
    private KASSLContext context		= null;
    private KASSLCipherUtil cipherUtil	= null;
    /**
     * getIP returns this field, and no method here changes it.
     */
    private String host					= "127.0.0.1";
    private int port					= 9091;
    /**
     * Given in seconds; connect multiplies it by 1000. Zero leaves the socket's read timeout as it
     * is.
     */
    private int timeout					= 0;


    /**
     * The socket stays null, so one must be supplied another way before connect.
     */
    public KASSLServerConnection() {
        dis = null;
        dos = null;
        socket = null;
    }
    public KASSLServerConnection(Socket socket, int timeout) {
        this.socket = socket;
        this.timeout = timeout;
    }
    public KASSLServerConnection(Socket socket) {
        this(socket, 0);
    }

    /**
     * Unlike disconnect, this passes a failure from socket.close on to the caller.
     */
    public void close() throws IOException {
        this.dis = null;
        this.dos = null;

        if(socket != null) socket.close();
        socket = null;
    }

    public void connect()throws EE2EException {

        try {

            this.dis = null;
            this.dos = null;

            if(this.timeout != 0)
                socket.setSoTimeout(this.timeout*1000);

            dis = new DataInputStream(socket.getInputStream());
            dos = new DataOutputStream(socket.getOutputStream());

        } catch (IOException e) {
            throw new EE2EException("Failed in socket read/write.");
        }
    }

    public void disconnect() {
        try {
            this.dis = null;
            this.dos = null;

            if(socket != null) socket.close();
            socket = null;
        } catch (Exception e) {
        }
    }

    /**
     * Accepts two sequences: CLIENT_HELLO followed by KEY_EXCHANGE, or KEY_EXCHANGE alone. Any
     * other first opcode sends nothing and fails the final status check. The handlers return alert
     * packets instead of throwing, and those alerts are sent like normal replies. Failure
     * therefore shows up only as a status other than HS_DONE, which makes the method throw. Any
     * exception inside is rethrown as EE2EException with the same message.
     */
    public boolean doHandShake()throws EE2EException {
        KASSLPacket record = null;
        KASSLPacket msg    = null;

        try {
            this.setHandShakeStatus(HS_READY);

            record = readSSLPacket();
            if(m_bDebug) {
                if(Loger.isDebugEnabled())
                    Loger.debug("1. RECV CLIENT_HELLO : \n" + record.toString());
            }

            if(record.getOpcode() == KASSLPacket.OP_CLIENT_HELLO) {
                msg =  handleClientHello(record);
                if(msg != null) {
                    sendResponse(msg);
                    if(m_bDebug) {
                        if(Loger.isDebugEnabled())
                            Loger.debug("2. SEND SERVER_HELLO : \n" + msg.toString());
                    }
                }
                else {
                    // The alert goes out before the exception so that the client sees why the
                    // hello was refused.
                    msg = KASSLPacket.genErrPacket("Protocol ERROR : CLIENT HELLO.");
                    sendResponse(msg);
                    throw new EE2EException("Protocol ERROR : CLIENT HELLO.");
                }

                record = readSSLPacket();
                if(m_bDebug) {
                    if(Loger.isDebugEnabled())
                        Loger.debug("3. RECV CLIENT_KEY_EXCHANGE: \n" + record.toString());
                }

                // A second packet that is not KEY_EXCHANGE gets no reply and leaves the status at
                // DOING, so the check below throws.
                if(record.getOpcode() != KASSLPacket.OP_KEY_EXCHANGE)
                {
                    msg = null;
                }
                else {
                    if(record.getOpcode() == KASSLPacket.OP_KEY_EXCHANGE) {
                        msg = handleClientKeyExchange(record);
                        if(msg != null) {
                            if(m_bDebug) {
                                if(Loger.isDebugEnabled())
                                    Loger.debug("4. SEND FINISH : \n" + record.toString());
                            }
                            sendResponse(msg);
                        }
                    }
                }
            }
            else if(record.getOpcode() == KASSLPacket.OP_KEY_EXCHANGE) {
                if(record.getOpcode() == KASSLPacket.OP_KEY_EXCHANGE) {
                    msg = handleClientKeyExchange(record);
                    if(msg != null) {
                        if(m_bDebug) {
                            if(Loger.isDebugEnabled())
                                Loger.debug("4. SEND FINISH : \n" + record.toString());
                        }
                        sendResponse(msg);
                    }
                }
            }
        } catch (Exception e) {
            throw new EE2EException(e.getMessage());
        }

        // This single check covers every failed path, including alerts sent by the handlers.
        if(this.getHandShakeStatus() != HS_DONE)
            throw new EE2EException("Protocol ERROR : KEY EXCHANGE.");
        return(true);
    }

    public int getHandShakeStatus() {
        return(this.handShakeStatus);
    }

    public String getIP() {
        return(this.host);
    }

    /**
     * A hello with F_CERT_INCLUDE set is answered with an alert and the status is not advanced.
     * Otherwise the reply carries the server certificate with F_CERT_INCLUDE set and marks the
     * handshake DOING.
     */
    private KASSLPacket handleClientHello(KASSLPacket hello) {
        KASSLPacket msg = null;
        byte[] cert = null;
        int flag = 0;
        
        try {
            flag = hello.getFlag();
            
            if((flag & KASSLPacket.F_CERT_INCLUDE) != 0) {
                return(KASSLPacket.genErrPacket("Not supported yet."));
            }
            
            cert = context.getCertificate();
            msg = KASSLPacket.genPacket(KASSLPacket.OP_SERVER_HELLO, KASSLPacket.F_CERT_INCLUDE, cert);
            this.setHandShakeStatus(KASSLServerConnection.HS_DOING);
        } catch (Exception e) {
            msg= KASSLPacket.genErrPacket("Failed in Client Hello : " + e.toString());
            return(msg);
        }

        return(msg);
    }

    /**
     * The decrypted key must be at least 32 bytes long. A shorter one makes arraycopy throw, and
     * the catch turns that into an alert. For a 32-byte result, bytes 0–15 become the IV and bytes
     * 16–31 the SEED key.
     */
    private KASSLPacket handleClientKeyExchange(KASSLPacket keyExchage) {
        KASSLPacket msg = null;
        PrivateKey privateKey=null;
        byte[] e_sessionKey = null;
        byte[] sessionKey   = null;

        try {
            privateKey = context.getPrivatekey();
            e_sessionKey = keyExchage.getRecord();

            sessionKey = KASSLCipherUtil.RSADecrypt(e_sessionKey, privateKey);
            if(sessionKey == null) {
                return(KASSLPacket.genErrPacket("Failed to decrypt sessionkey by private key."));
            }
            // first 16 bytes are the IV, the next 16 bytes the SEED key
            System.arraycopy(sessionKey, 0, this.iv, 0, 16);
            System.arraycopy(sessionKey, 16, this.sKey, 0, 16);
            msg = KASSLPacket.genPacket(KASSLPacket.OP_FINISHED, KASSLPacket.F_LAST_PACKET);
            
            this.setHandShakeStatus(KASSLServerConnection.HS_DONE);
            this.cipherUtil = new KASSLCipherUtil("SEED", this.sKey, this.iv);
        } catch (Exception e) {
            msg = KASSLPacket.genErrPacket("Failed in KEY_EXCHANGE : " + e.toString());
            return(msg);
        }
        return(msg);
    }

    /**
     * Builds an OP_VER_CHECK reply whose record is the fixed string's bytes, and marks the
     * handshake DOING.
     */
    private KASSLPacket handleVersionCheck(KASSLPacket hello) {
        KASSLPacket msg = null;
        String secureURL = "uid$encryp$decrypt$";

        try {
            msg = KASSLPacket.genPacket(KASSLPacket.OP_VER_CHECK, KASSLPacket.F_CERT_INCLUDE, secureURL.getBytes());
            this.setHandShakeStatus(KASSLServerConnection.HS_DOING);
        } catch (Exception e) {
            msg= KASSLPacket.genErrPacket("Failed in Client Hello : " + e.toString());
            return(msg);
        }

        return(msg);
    }

    /**
     * Frame layout: one opcode byte, which is read and discarded, a 4-byte ciphertext length, then
     * the ciphertext. A length outside 0..MAX_PACKET_LEN is skipped and the method returns null
     * instead of throwing. On EOF or another IOException the socket is dropped before the
     * exception is raised.
     */
    public byte[] readData() throws EE2EException {
        byte[] ret				= null;

        try {
            dis.readByte();
            int reclen 			= dis.readInt();
            if(reclen < 0 || reclen > KASSLPacket.MAX_PACKET_LEN) 
            {
                dis.skipBytes(reclen);
                return(null);
            }
            
            byte[] enc			= new byte[reclen];
            dis.readFully(enc);
            ret 				= this.cipherUtil.doDecrypt(enc);
            if(ret == null)
                throw new EE2EException("failed to decrypt data.");
            
        } catch (EOFException e) {
            this.disconnect();
            throw new EE2EException("disconnected by peer.");
        } catch (IOException e) {
            this.disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception e) {
            throw new EE2EException(e.getMessage());
        }
        
        return(ret);
    }

    /**
     * Reads the header that sendSSLPacket writes. A size equal to HEADSIZE means no record length
     * or record follows. A size above MAX_PACKET_LEN is treated as a socket error, which
     * disconnects.
     */
    private KASSLPacket readSSLPacket() throws EE2EException {
        KASSLPacket msg = new KASSLPacket();

        int packetSize = 0;
        int reclen = 0;

        try {
            msg.setProtoVersion(dis.readShort());
            packetSize = dis.readInt();

            if(packetSize > KASSLPacket.MAX_PACKET_LEN) 
            {
                throw new IOException();
            } 

            msg.setOpcode(dis.readByte());
            msg.setFlag(dis.readInt());

            if(packetSize == KASSLPacket.HEADSIZE) return(msg);

            reclen = dis.readInt();
            if(reclen < 0 || reclen > KASSLPacket.MAX_PACKET_LEN) 
            {
                throw new IOException();
            }
            byte buffer[] = new byte[reclen];

            dis.readFully(buffer);
            msg.setRecord(buffer);
        } catch (EOFException e) {
            this.disconnect();
            throw new EE2EException("disconnected by peer.");
        } catch (IOException e) {
            this.disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception e) {
            throw new EE2EException(e.getMessage());
        }

        return(msg);
    }


    /**
     * Writes the same frame layout that readData parses. cipherUtil exists only after
     * handleClientKeyExchange succeeds, so this needs a completed handshake.
     */
    public boolean sendData(byte[] data) throws EE2EException {
        byte[] enc				= null;

        try {
            enc = cipherUtil.doEncrypt(data);

            dos.writeByte(KASSLPacket.OP_DATA_TRANS);
            dos.writeInt(enc.length);
            dos.write(enc);
        } catch (IOException e) {
            this.disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception e) {
            throw new EE2EException(e.getMessage());
        }
        
        return(true);
    }

    private void sendResponse(KASSLPacket msg) throws EE2EException {
        sendSSLPacket(msg);
    }

    /**
     * Writes the version, getSize(), opcode and flag, then the record length and bytes if there is
     * a record. Because the size comes from getSize, a reader can tell from the size alone whether
     * a record follows.
     */
    private boolean sendSSLPacket(KASSLPacket send_msg) throws EE2EException {

        try {
            dos.writeShort(send_msg.getProtoVersion());
            dos.writeInt(send_msg.getSize());
            dos.writeByte(send_msg.getOpcode());
            dos.writeInt(send_msg.getFlag());

            if(send_msg.getRecord() != null) {
                dos.writeInt(send_msg.getRecord().length);
                dos.write(send_msg.getRecord());
            }
        } catch (IOException e) {
            this.disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception e) {
        	throw new EE2EException(e.getMessage());
        }

        return(true);
    }

    public void setContext(KASSLContext context) throws EE2EException {
        this.context = context;
    }

    public void setDebug(boolean debug) {
        this.m_bDebug = debug;

    }

    /**
     * Public, so callers can reset or force the status that doHandShake checks.
     */
    public void setHandShakeStatus(int status) {
        this.handShakeStatus = status;
    }
    
}
