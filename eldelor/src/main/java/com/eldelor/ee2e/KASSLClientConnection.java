/*
 * Client end of a small record protocol over a plain TCP socket. connect opens the socket, inline
 * or on a helper thread with a time limit, and wraps its streams. doHandShake then sends
 * CLIENT_HELLO, reads SERVER_HELLO carrying the server's X.509 certificate, draws 32 random bytes
 * whose first half becomes the IV and second half the key, sends them RSA-encrypted to the
 * certificate's public key in KEY_EXCHANGE, and waits for FINISHED before creating the
 * KASSLCipherUtil that sendData and readData share. So connect must come before doHandShake, and
 * doHandShake must succeed before any data is moved.
 */
package com.eldelor.ee2e;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Random;

import com.eldelor.util.KAUtil;

import org.apache.log4j.Logger;

public class KASSLClientConnection implements IKASSLConnection {

    /**
     * Zero means connect opens the socket in the calling thread with no limit; otherwise connect
     * waits at most this many milliseconds for a helper thread.
     */
    private int m_connTimeout = 0;
    private String m_host = "127.0.0.1";
    private int m_port = 9091;
    private Socket m_socket = null;
    /**
     * Applied to the socket in connect; zero leaves the socket's own setting untouched.
     */
    private int m_readTimeout = 0;
    private DataInputStream m_dis = null;
    private DataOutputStream m_dos = null;
    /**
     * iv and sKey are filled by doHandShake from one 32-byte random draw.
     */
    private byte[] iv = new byte[16];
    private byte[] sKey = new byte[16];
    /**
     * Null until a handshake completes, so sendData and readData throw EE2EException before that.
     */
    private KASSLCipherUtil cipherUtil = null;
    private boolean m_bDebug = false;
    /**
     * Set by createConnection when opening the socket fails, so connect can rethrow that cause
     * after the wait.
     */
    private EE2EException m_exception = null;
  	private static Logger Loger = Logger.getLogger(KASSLClientConnection.class.getName());
    private KASSLContext sslContext;
    public KASSLClientConnection()
    {
        m_dis = null;
        m_dos = null;
        m_socket = null;
    }

    /**
     * Wraps an already open socket: connect then only applies the read timeout and opens the
     * streams, and getIP still reports the default host rather than the socket's peer.
     */
    public KASSLClientConnection(Socket socket, int readTimeout) {
        m_socket = socket;
        m_readTimeout = readTimeout;
    }

    public KASSLClientConnection(Socket socket) {
        this(socket, 0);
    }

    public KASSLClientConnection(int port) {
        this("127.0.0.1", port, 0, 0);
    }

    public KASSLClientConnection(String host, int port) {
        this(host, port, 0, 0);
    }

    public KASSLClientConnection(String host, int port, int readTimeout) {
        this(host, port, readTimeout, 0);
    }

    public KASSLClientConnection(String host, int port, int readTimeout,
                              int connTimeout) {
        m_host = host;
        m_port = port;
        m_readTimeout = readTimeout;
        m_connTimeout = connTimeout;

    }


    /**
     * Unlike disconnect, keeps the socket reference, so a later connect fails on the closed socket
     * instead of opening a new one; with no socket it only clears the streams, as one test checks.
     */
    public void close() throws IOException {
        m_dis = null;
        m_dos = null;
        if (m_socket != null)
            m_socket.close();
    }
    public void connect() throws EE2EException
    {
        Thread t = null;

        if (m_dis != null) { // Already connected.
            return;
        }
        // Cleared so that a failure from an earlier attempt is not rethrown.
        m_exception = null;
        if (m_socket == null && m_connTimeout == 0) {
            createConnection();
        } else if (m_socket == null) { // else a socket handed in, whose streams are made below
            // The socket is opened on a daemon thread while this thread waits on the object's
            // monitor until createConnection notifies or m_connTimeout milliseconds pass.
            t = new Thread((new Runnable() {
                public void run() { createConnection(); }
            }), "KASSLClientConnection");
            t.setDaemon(true);
            t.start();

            try {
                myWait(m_connTimeout);
            } catch (InterruptedException e) {
                t.interrupt();
                disconnect();
                throw new EE2EException("Interrupted connect operation");
            }
        }

        if (m_socket == null) { // connection timeout or failure
            // Only a timeout leaves both the socket and the exception unset while a helper thread
            // exists; interrupting it makes createConnection close any socket it opens later.
            if (t != null && m_exception == null) {
                t.interrupt();
                disconnect();
                throw new EE2EException("connect timeout, " + m_host +
                                          " might be unreachable", 0);
            }
            if (m_exception != null)
                throw m_exception;
            throw new EE2EException("failed to connect to server ", 0);
        }

        try {
            if (m_readTimeout != 0)
                m_socket.setSoTimeout(m_readTimeout);
            m_dis = new DataInputStream(m_socket.getInputStream());
            m_dos = new DataOutputStream(m_socket.getOutputStream());
        }
        catch (IOException ex) {
            throw new EE2EException("failed to connect to server ");
        }
    }

    /**
     * Runs inline or on the helper thread and never throws: success shows only through m_socket
     * and failure only through m_exception.
     */
    private void createConnection() {
        Thread t = Thread.currentThread();
        try {
            Socket socket = new Socket(m_host, m_port);
            synchronized (this) { // connect() may have given up on this thread meanwhile
                // Holding the monitor that disconnect also takes keeps this check and the store of
                // m_socket together.
                if (m_connTimeout != 0 && t.isInterrupted())
                    socket.close();
                else
                    m_socket = socket;
            }
        } catch (IOException ex) {
            m_exception = new EE2EException("failed to connect to server " +
                                              m_host +
                                              ":" + m_port, 0);
        }
        // An interrupted helper has been given up by connect, so no one is waiting to be woken.
        if (t.isInterrupted())
            return;
        // Wakes connect's myWait; in the inline case nothing waits and the notify has no effect.
        myNotify();
    }
    /**
     * Drops the streams and the socket reference, so a later connect opens a new socket to m_host
     * and m_port; errors from close are ignored.
     */
    public synchronized void disconnect() {
        try {
            m_dis = null;
            m_dos = null;
            if (m_socket != null)
                m_socket.close();
            m_socket = null;
        } catch (Exception ex) {}

    }
    public boolean doHandShake() throws EE2EException
    {
        KASSLPacket spk = null;
        KASSLPacket rpk = null;
        byte[] cert = null;
        byte[] rnd = new byte[32];
        byte[] enc_sKey= null;

        // A new context on each call; getSSLContext returns the one from the latest handshake.
        sslContext = new KASSLContext();  
        try {

            //1. Client_Hello
            spk = KASSLPacket.genPacket(KASSLPacket.OP_CLIENT_HELLO, KASSLPacket.F_LAST_PACKET);
            sendSSLPacket(spk);
            if(m_bDebug && Loger.isDebugEnabled()) {
            	Loger.debug("SEND : CLINET_HELLO");
            	Loger.debug(spk.toString());
            }

            //2. Server_Hello
            rpk = readSSLPacket();
            if(rpk.getOpcode()==KASSLPacket.OP_HS_ALERT)
            {
                // An alert's record is the server's message text, e.g. "Failed to decrypt
                // sessionkey by private key." in the tests.
                throw new EE2EException("RECV  ALERT : "+new String(rpk.getRecord()));
            }
            else if(rpk.getOpcode()!=KASSLPacket.OP_SERVER_HELLO)
                throw new EE2EException("SSL Hand Shake Error");

            if(m_bDebug && Loger.isDebugEnabled()) {
            	Loger.debug("RECV : SERVER_HELLO");
            	Loger.debug(rpk.toString());
            }
            // The record is the server's encoded certificate; getPublicKey returns null when it
            // cannot be parsed, and that surfaces below as the encrypt failure.
            cert = rpk.getRecord();
            PublicKey pubKey = KASSLContext.getPublicKey(cert);

            // 3. Client_Key_Exchange
            //gen IV/Session_Key
            Random r = new SecureRandom();
            r.nextBytes(rnd);
            // Bytes 0 to 15 become the IV and 16 to 31 the key, while all 32 bytes are what the
            // server receives, so it must split them the same way.
            System.arraycopy(rnd, 0, iv, 0, 16);
            System.arraycopy(rnd, 16, sKey, 0, 16);

            if(m_bDebug && Loger.isDebugEnabled()) {
            	Loger.debug("IV Value : \n" + KAUtil.bin2display(iv, iv.length));
            	Loger.debug("SKey Value : \n" + KAUtil.bin2display(sKey, sKey.length));
            }
            enc_sKey = KASSLCipherUtil.RSAEncryptWithPublicKey(rnd,pubKey);
            if (enc_sKey == null)
                throw new EE2EException("Failed to encrypt the session key.");

            spk = KASSLPacket.genPacket(KASSLPacket.OP_KEY_EXCHANGE, KASSLPacket.F_LAST_PACKET, enc_sKey);
            sendSSLPacket(spk);

            if(m_bDebug && Loger.isDebugEnabled()){
            	Loger.debug("SEND : KEY_EXCHANGE");
            	Loger.debug(spk.toString());
            }
            // 4. Finished
            rpk = readSSLPacket();
            if(rpk.getOpcode()==KASSLPacket.OP_HS_ALERT)
            {
                throw new EE2EException("RECV  ALERT : "+new String(rpk.getRecord()));
            }
            else if(rpk.getOpcode()!=KASSLPacket.OP_FINISHED)
                throw new EE2EException("SSL Hand Shake Error");

            // Installed only after FINISHED, so a handshake that fails at any step leaves the
            // previous cipherUtil, or null, in place.
            cipherUtil = new KASSLCipherUtil("SEED", sKey, iv);

            if(m_bDebug && Loger.isDebugEnabled()){
            	Loger.debug("RECV : FINISHED");
            	Loger.debug(rpk.toString());
            	Loger.debug("SSL HandShake Done.....");
            }
            return true;

        } catch(Exception ex)
        {
            // Every failure, including an alert or a socket error already wrapped, is rewrapped
            // with this prefix, so the inner message follows it.
            throw new EE2EException("Failed to SSL Handshake. "+ex.toString());

        }
    }

    public String getIP()
    {
        return m_host;
    }
    public KASSLContext getSSLContext(){
    	return sslContext;
    }
    /**
     * notify and wait must hold the object's monitor, hence the synchronized wrappers that connect
     * and createConnection pair up.
     */
    private synchronized void myNotify() {
        notify();
    }


    private synchronized void myWait(long timeout) throws InterruptedException{
        wait(timeout);
    }


    /***************************
     * IKASSLConnection Interface
     ***************************/


    public byte[] readData() throws EE2EException
    {
        // A data frame is one type byte, a 4-byte big-endian length and that many ciphertext
        // bytes, decrypted as one CBC message.
        try {
            byte [] cipherText;
            // packet type byte, not checked
            m_dis.readByte();
            int recv_length = m_dis.readInt();

            // An oversize frame is skipped and reported as null, not as an error; the test sends
            // one a byte longer than the client accepts and expects null.
            if (recv_length > KASSLPacket.MAX_PACKET_LEN)
            {
            	m_dis.skipBytes(recv_length);
            	return null;
            }
            cipherText = new byte[recv_length];

            m_dis.readFully(cipherText);
            byte[] plainText = cipherUtil.doDecrypt(cipherText);
            if (plainText == null)
                throw new EE2EException("failed to decrypt data.");

            return plainText;

        } catch (EOFException ex1)
        {
            disconnect();
            throw new EE2EException("disconnected by peer.");
        }
        catch (IOException ex2)
        {
            disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception ex){
            throw new EE2EException(ex.getMessage());
        }
    }
    /**
     * Handshake layout: 2-byte protocol version, 4-byte total size, 1-byte opcode, 4-byte flag,
     * then, unless the total equals HEADSIZE, a 4-byte record length and the record.
     */
    private KASSLPacket readSSLPacket() throws EE2EException
    {
        KASSLPacket rp = new KASSLPacket();
        int total_length = 0;
        int rec_body_length= 0;

        try {
            rp.setProtoVersion(m_dis.readShort());
            total_length = m_dis.readInt();

            if (total_length > KASSLPacket.MAX_PACKET_LEN)
            {
                // An oversize total becomes an IOException so it takes the disconnect path below.
                throw new IOException();
            }
            rp.setOpcode(m_dis.readByte());
            rp.setFlag(m_dis.readInt());
            if(total_length==KASSLPacket.HEADSIZE) return rp ;

            rec_body_length = m_dis.readInt();

            byte [] buff = new byte[rec_body_length];
            m_dis.readFully(buff);
            rp.setRecord(buff);

            return rp ;
        }
        catch (EOFException ex1)
        {
            disconnect();
            throw new EE2EException("disconnected by peer.");
        }
        catch (IOException ex2)
        {
            disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception ex){
            throw new EE2EException(ex.getMessage());
        }
    }

    public boolean sendData(byte[] buffer) throws EE2EException
    {
        try {
            // If doEncrypt returns null, cipherText.length throws NullPointerException, which the
            // last catch turns into an EE2EException.
            byte[] cipherText = cipherUtil.doEncrypt(buffer);
            // Same frame layout that readData parses: type byte, ciphertext length, ciphertext.
            m_dos.writeByte(KASSLPacket.OP_DATA_TRANS);
            m_dos.writeInt(cipherText.length);
            m_dos.write(cipherText);

            return true;
        }

        catch (IOException ex2)
        {
            disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception ex){
            throw new EE2EException (ex.getMessage());
        }
    }
    private boolean sendSSLPacket(KASSLPacket pk) throws EE2EException
    {
        try {
            m_dos.writeShort(pk.getProtoVersion());
            m_dos.writeInt(pk.getSize());
            m_dos.writeByte(pk.getOpcode());
            m_dos.writeInt(pk.getFlag());

            // The record length and body are written only when there is a record, mirroring
            // readSSLPacket, which reads them only when the total size is not HEADSIZE.
            if(pk.getRecord()!=null){
                m_dos.writeInt(pk.getRecord().length);
                m_dos.write(pk.getRecord());
            }
            return true;
        }
        catch (IOException ex2)
        {
            disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception ex){
            throw new EE2EException (ex.getMessage());
        }
    }
    /**
     * When on and log4j debug is enabled, the handshake logs each packet and the IV and key bytes
     * in hex.
     */
    public void setDebug(boolean flag){
    	m_bDebug = flag;

    }

}
