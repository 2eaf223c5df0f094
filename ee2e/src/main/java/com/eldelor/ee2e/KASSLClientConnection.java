/*
 * Runs the client side of a small encrypted channel over a plain TCP socket. A caller first calls
 * connect, which opens or adopts a socket and wraps its streams. Then doHandShake sends a hello
 * and reads the server hello. It RSA-encrypts a fresh 16-byte IV and 16-byte SEED key under a
 * certificate read from a local file, sends them, and waits for a finished packet. cipherUtil
 * exists only after that, so sendData and readData need the handshake first; they frame SEED-CBC
 * ciphertext as an opcode byte, an int length and the bytes. With a connect timeout, a daemon
 * thread creates the socket and hands it back through shared fields, wait and notify on this
 * object.
 */
package com.eldelor.ee2e;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.log4j.Logger;

/**
 * KASSL 서버와의 연결설정 및 SSL Handshake 처리, 메시지 암복호화 등을 수행한다. IKASSLConnection
 * 인터페이스를 구현한다.
 */
public class KASSLClientConnection implements IKASSLConnection {
    private static Logger Loger = Logger.getLogger(KASSLClientConnection.class
            .getName());

    /**
     * Default target when no host is given; the socket constructors leave it as is, so getIP then
     * reports this value, not the socket's peer.
     */
    private String m_host = "127.0.0.1";

    private int m_port = 9091;

    /**
     * Zero means connect leaves the socket's SO_TIMEOUT untouched; any other value is applied
     * before the streams are made.
     */
    private int m_readTimeout = 0;

    /**
     * Zero makes connect build the socket on the calling thread; any other value is the most
     * connect waits, in milliseconds, for a helper thread to do it.
     */
    private int m_connTimeout = 0;

    private Socket m_socket = null;

    /**
     * Non-null only after a successful connect, which treats a non-null value as already connected
     * and returns at once; disconnect and close reset it.
     */
    private DataInputStream m_dis = null;

    private DataOutputStream m_dos = null;

    /**
     * Both arrays are placeholders: doHandShake replaces them with fresh 16-byte random arrays and
     * builds cipherUtil from them.
     */
    private byte[] iv = new byte[16];

    private byte[] sKey = new byte[16];

    /**
     * Set only when doHandShake receives FINISHED; until then sendData and readData have no cipher
     * and end in an EE2EException.
     */
    private KASSLCipherUtil cipherUtil = null;

    private boolean m_bDebug = false;

    /**
     * Written by the connecting thread when socket creation fails and read by connect after its
     * wait; cleared at the start of each connect.
     */
    private EE2EException m_exception = null;

    /**
     * Made fresh by each doHandShake with the no-argument constructor, so it loads no files; null
     * until the first handshake.
     */
    private KASSLContext sslContext;

    /**
     * KASSLClientConnection 을 생성한다. 이미 Connection 이 생성된 경우는 그 Connection 을 KASSLClientConnection
     * 에 설정한다.
     * 
     * @param sock
     *            연결된 Socket
     * @param timeout
     *            Connection Read-timeout (ms)
     */
    public KASSLClientConnection(Socket sock, int timeout) {
        // With a socket already set, connect skips socket creation whatever the timeouts, and only
        // applies the read timeout and wraps the streams.
        m_socket = sock;
        m_readTimeout = timeout;
    }

    /**
     * KASSLClientConnection 을 생성한다. 이미 Connection 이 생성된 경우는 그 Connection 을 KASSLClientConnection
     * 에 설정한다.
     * 
     * @param sock
     *            연결된 Socket
     */
    public KASSLClientConnection(Socket sock) {
        this(sock, 0);
    }

    /**
     * @param host
     *            IP Address 또는 Host name
     * @param port
     *            접속포트
     * @param read_timeout
     *            Connection Read-timeout (ms)
     * @param conn_timeout
     *            Connect-timeout (ms)
     */
    public KASSLClientConnection(String host, int port, int read_timeout,
            int conn_timeout) {
        m_host = host;
        m_port = port;
        m_readTimeout = read_timeout;
        m_connTimeout = conn_timeout;
    }

    /**
     * @param host
     *            IP Address 또는 Host name
     * @param port
     *            접속포트
     * @param timeout
     *            Connection Read-timeout (ms)
     */
    public KASSLClientConnection(String host, int port, int timeout) {
        this(host, port, timeout, 0);
    }

    /**
     * @param host
     *            IP Address 또는 Host name
     * @param port
     *            접속포트
     */
    public KASSLClientConnection(String host, int port) {
        this(host, port, 0, 0);
    }

    /**
     * @param port
     *            접속포트
     */
    public KASSLClientConnection(int port) {
        this("127.0.0.1", port, 0, 0);
    }

    public KASSLClientConnection() {
        m_dis = null;
        m_dos = null;
        m_socket = null;
    }

    /**
     * close the connection
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        // Unlike disconnect, m_socket keeps the closed socket, so a later connect skips creation
        // and fails with an EE2EException when it asks that socket for its streams.
        m_dis = null;
        m_dos = null;
        if (m_socket != null)
            m_socket.close();
    }

    /**
     * KASSL 서버에 연결하고 입출력 스트림을 생성한다. Connect-timeout 이 설정된 경우 별도 스레드에서
     * 연결하며 제한시간 동안 기다린다.
     */
    public void connect() throws EE2EException {
        Thread t = null;

        // A second call on a connected object does nothing.
        if (m_dis != null) {
            return;
        }
        m_exception = null;
        if (m_socket == null && m_connTimeout == 0) {
            // The socket is made on the caller's thread; the myNotify at its end finds no waiter
            // and has no effect.
            createConnection();
        } else if (m_socket == null) { // else a socket handed in, whose streams are made below
            // The helper is a daemon, so a connect attempt that outlives the timeout does not keep
            // the JVM alive.
            t = new Thread(new Runnable() {
                public void run() {
                    createConnection();
                }
            }, "KASSLClientConnection");
            t.setDaemon(true);
            t.start();
            try {
                // Returns early when createConnection calls myNotify, otherwise after
                // m_connTimeout milliseconds.
                myWait(m_connTimeout);
            } catch (InterruptedException ex) {
                // The interrupt tells createConnection to drop any socket it still makes;
                // disconnect closes one it has already stored.
                t.interrupt();
                disconnect();
                throw new EE2EException("Interrupted connect operation");
            }
        }

        if (m_socket == null) {
            // A helper ran, but neither a socket nor an error arrived within the wait, so this is
            // reported as a timeout.
            if (t != null && m_exception == null) {
                t.interrupt();
                disconnect();
                throw new EE2EException("connect timeout, " + m_host
                        + " might be unreachable", 0);
            }
            // The error recorded by createConnection is thrown as it is, on either path.
            if (m_exception != null) {
                throw m_exception;
            }
            throw new EE2EException("failed to connect to server ", 0);
        }

        try {
            // After this, a blocked read throws SocketTimeoutException, an IOException, which
            // readData and readSSLPacket turn into disconnect and an EE2EException.
            if (m_readTimeout != 0)
                m_socket.setSoTimeout(m_readTimeout);
            m_dis = new DataInputStream(m_socket.getInputStream());
            m_dos = new DataOutputStream(m_socket.getOutputStream());
        } catch (IOException ex) {
            throw new EE2EException("failed to connect to server ");
        }
    }

    private void createConnection() {
        // Captured so the interrupt checks refer to this call's thread: the helper on the timed
        // path, the caller on the other.
        Thread current = Thread.currentThread();

        try {
            Socket socket = new Socket(m_host, m_port);
            synchronized (this) { // connect() may have given up on this thread meanwhile
                // The timeout test keeps an interrupt on the caller's own thread from discarding
                // the socket on the synchronous path. Under this lock, either the interrupt is
                // already seen and the socket closed here, or the socket is stored before
                // connect's synchronized disconnect runs and closes it.
                if (m_connTimeout != 0 && current.isInterrupted())
                    socket.close();
                else
                    m_socket = socket;
            }
        } catch (IOException ex) {
            // No socket is stored, so connect throws this error; on the timed path it counts only
            // if set before connect's wait ends.
            m_exception = new EE2EException("failed to connect to server "
                    + m_host + ":" + m_port, 0);
        }
        // When connect has already given up, nobody waits, so the notify is skipped.
        if (current.isInterrupted()) {
            return;
        }
        myNotify();
    }

    /**
     * Synchronized on this, the lock createConnection holds while storing the socket. Clearing
     * m_socket lets a later connect open a new one; if close throws, the exception is dropped and
     * m_socket keeps the old socket.
     */
    public synchronized void disconnect() {
        try {
            m_dis = null;
            m_dos = null;
            if (m_socket != null)
                m_socket.close();
            m_socket = null;
        } catch (Exception e) {
        }
    }

    /**
     * Needs connect first, since it writes to m_dos. Every failure, including the EE2EExceptions
     * thrown inside, is rewrapped with the "Failed to SSL Handshake." prefix, so the method never
     * returns false.
     */
    public boolean doHandShake() throws EE2EException {
        /*
         * KASSL Handshake Process
         * 
         * C -> S : Client_Hello
         * 
         * S -> C : Server_Hello
         * 
         * C -> S : Key exchage(encryped cipher seed iv and key with server'
         * public key)
         * 
         * S -> C : Finished
         */

        KASSLPacket packet = null;
        KASSLPacket retPacket = null;

        byte[] serverCert = null;
        // 32 bytes in all: the IV goes in bytes 0 to 15 and the key in 16 to 31, then the whole
        // array is RSA-encrypted at once.
        byte[] secureRandom = new byte[32];

        byte[] enSessionKey = null;

        sslContext = new KASSLContext();

        try {
            // send ClientHello
            packet = KASSLPacket.genPacket(KASSLPacket.OP_CLIENT_HELLO, KASSLPacket.F_LAST_PACKET);

            sendSSLPacket(packet);

            if (this.m_bDebug) {
                if (Loger.isDebugEnabled()) {
                    Loger.debug("SEND : CLINET_HELLO");
                    Loger.debug(packet.toString());
                }
            }
            //
            // recv ServerHello
            //
            retPacket = readSSLPacket();
            // The alert record is shown as text in the platform default charset.
            if (retPacket.getOpcode() == KASSLPacket.OP_HS_ALERT) {
                throw new EE2EException("RECV  ALERT : "
                        + new String(retPacket.getRecord()));
            }
            if (retPacket.getOpcode() != KASSLPacket.OP_SERVER_HELLO) {
                throw new EE2EException("SSL Hand Shake Error");
            }
            if (this.m_bDebug) {
                if (Loger.isDebugEnabled()) {
                    Loger.debug("RECV : SERVER_HELLO");
                    Loger.debug(retPacket.toString());
                }
            }

            // The certificate is read from ../cert/signCert.der relative to the working directory,
            // not from the server hello; on the native path it comes back as hex text.
            serverCert = readServerCert();

            sKey = KASSLCipherUtil.genRandomKey(16);
            iv = KASSLCipherUtil.genRandomKey(16);

            System.arraycopy(iv, 0, secureRandom, 0, 16);
            System.arraycopy(sKey, 0, secureRandom, 16, 16);

            enSessionKey = KASSLCipherUtil.RSAEncryptWithPublicKey(secureRandom,
                    serverCert);
            // KASSLCipherUtil returns null instead of throwing on RSA failure, so this check turns
            // that into a handshake error.
            if (enSessionKey == null)
                throw new EE2EException("Failed to encrypt the session key.");

            //
            // send key exchange pakcet with encrypted session key,
            //
            packet = KASSLPacket.genPacket(KASSLPacket.OP_KEY_EXCHANGE, KASSLPacket.F_LAST_PACKET, enSessionKey);

            sendSSLPacket(packet);

            if (this.m_bDebug) {
                if (Loger.isDebugEnabled()) {
                    Loger.debug("SEND : KEY_EXCHANGE");
                    Loger.debug(packet.toString());
                }
            }

            //
            // recv Finished
            //
            retPacket = readSSLPacket();
            if (retPacket.getOpcode() == KASSLPacket.OP_HS_ALERT) {
                throw new EE2EException("RECV  ALERT : "
                        + new String(retPacket.getRecord()));
            }
            if (retPacket.getOpcode() != KASSLPacket.OP_FINISHED) {
                throw new EE2EException("SSL Hand Shake Error");
            }

            // Key and IV stay fixed for the session: every sendData and readData runs SEED-CBC
            // from this same IV.
            cipherUtil = new KASSLCipherUtil("SEED", sKey, iv);
            if (this.m_bDebug) {
                if (Loger.isDebugEnabled()) {
                    Loger.debug("RECV : FINISHED");
                    Loger.debug(retPacket.toString());
                    Loger.debug("SSL HandShake Done.....");
                }
            }
        } catch (Exception ex) {
            throw new EE2EException("Failed to SSL Handshake. "
                    + ex.toString());
        }
        return true;
    }

    /**
     * return target host ip
     * 
     * @return
     */
    public String getIP() {
        return m_host;
    }

    /**
     * Null before the first doHandShake.
     */
    public KASSLContext getSSLContext() {
        return sslContext;
    }

    private synchronized void myNotify() {
        notify();
    }

    /**
     * Called only with a non-zero connect timeout; wait releases the lock on this, so
     * createConnection can enter its synchronized block and call myNotify.
     */
    private synchronized void myWait(long timeout) throws InterruptedException {
        wait(timeout);
    }

    /**
     * Receive an encrypted packet from the KASSL Server and return the
     * Decrypted message, null if the packet is too large
     * 
     * @return byte[]
     */
    public byte[] readData() throws EE2EException {
        int packetLen = 0;
        byte[] encText = null;

        try {
            // Frame layout as sendData writes it: one opcode byte, read and ignored, then an int
            // length and that many ciphertext bytes.
            m_dis.readByte();
            packetLen = m_dis.readInt();
            // An oversized frame is skipped and null returned, not an error. A negative length
            // passes this test and makes the array allocation throw, which ends as an
            // EE2EException.
            if (packetLen > KASSLPacket.MAX_PACKET_LEN) {
                m_dis.skipBytes(packetLen);
                return null;
            }

            encText = new byte[packetLen];
            m_dis.readFully(encText);
            // Null here means the ciphertext was not whole blocks with valid padding or the native
            // call failed; only the size check above returns null to the caller.
            byte[] plainText = cipherUtil.doDecrypt(encText);
            if (plainText == null)
                throw new EE2EException("failed to decrypt data.");

            return plainText;
        } catch (EOFException ex) {
            disconnect();
            throw new EE2EException("disconnected by peer.");
        } catch (IOException ex) {
            disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception ex) {
            // Anything else, including the decrypt failure above, is rethrown with its message but
            // without disconnecting.
            throw new EE2EException(ex.getMessage());
        }
    }

    /**
     * Recevice the KASSL packet @see class KASSLPacket
     * 
     * @return KASSLPacket
     * @exception EE2EException
     */
    private KASSLPacket readSSLPacket() throws EE2EException {
        KASSLPacket packet = new KASSLPacket();
        // totLen includes the header, as the HEADSIZE test below implies: a packet of exactly
        // HEADSIZE carries no record length and no record.
        int totLen = 0, recLen = 0;

        try {
            // protocol version
            packet.setProtoVersion(m_dis.readShort());

            // read remaining packet size
            totLen = m_dis.readInt();

            // The IOException is caught below, so an oversized packet disconnects just like a
            // socket error.
            if (totLen > KASSLPacket.MAX_PACKET_LEN)
                throw new IOException();

            // read packet type
            packet.setOpcode(m_dis.readByte());

            // read packet flag
            packet.setFlag(m_dis.readInt());

            // if no content in packet, return immediately
            if (totLen == KASSLPacket.HEADSIZE)
                return packet;

            // read record size
            recLen = m_dis.readInt();

            // A negative length, or one beyond the declared total, is rejected before the buffer
            // is allocated.
            if (recLen < 0 || recLen > totLen)
                throw new IOException();

            // read record
            byte[] buffer = new byte[recLen];
            m_dis.readFully(buffer);

            packet.setRecord(buffer);
            return packet;

        } catch (EOFException ex) {
            disconnect();
            throw new EE2EException("disconnected by peer.");
        } catch (IOException ex) {
            disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception ex) {
            throw new EE2EException(ex.getMessage());
        }

    }

    /**
     * Returns null on any failure, after printing it to stdout and logging it.
     */
    private byte[] readServerCert() {
        Certificate certificate = null;
        String cert = "";
        try {
            FileInputStream fIn = new FileInputStream("../cert/signCert.der");

            CertificateFactory cf = CertificateFactory.getInstance("X.509",
                    "Eldelor");
            certificate = cf.generateCertificate(fIn);
            fIn.close();

            // On the native path the certificate goes on as the ASCII bytes of its lowercase hex
            // text; a first byte 0x30 becomes "30". NativeCipherTest gives the native RSA
            // encryption the certificate in this same form.
            if (KASSLCipherUtil.isUseJNICipher == true) {
                cert = KASSLCipherUtil.transCert(certificate.getEncoded());
                return cert.getBytes();
            }
            return certificate.getEncoded();
        } catch (Exception e) {
            System.out.println("Failed to read certificate." + e.getMessage());
            Loger
                    .error("Failed to read certificate." + e.getMessage());

            return null;
        }
    }

    /**
     * 상대 KASSL 서버에 Plain text 를 암호화해서 전송한다. TCP로 전송한다.
     * 
     * @return boolean
     * @param plainText
     *            전송할 메시지
     * @exception EE2EException
     */
    public boolean sendData(byte[] plainText) throws EE2EException {
        try {
            // Needs doHandShake first. If encryption returns null, reading its length throws and
            // the caller gets an EE2EException.
            byte[] encText = cipherUtil.doEncrypt(plainText);

            // Unlike sendSSLPacket, there is no version or flag here, only the opcode, the length
            // and the ciphertext that readData expects.
            m_dos.writeByte(KASSLPacket.OP_DATA_TRANS);
            m_dos.writeInt(encText.length);
            m_dos.write(encText);

            return true;

        } catch (IOException ex) {
            disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception ex) {
            throw new EE2EException(ex.getMessage());
        }
    }

    /**
     * KASSL 패킷을 헤더와 레코드 순서로 전송한다.
     * 
     * @return boolean
     * @exception EE2EException
     */
    private boolean sendSSLPacket(KASSLPacket packet) throws EE2EException {

        try {
            m_dos.writeShort( packet.getProtoVersion() );
            // The size comes from the packet, not from the bytes written here; the reader's
            // HEADSIZE test decides from it whether a record follows.
            m_dos.writeInt( packet.getSize() );
            m_dos.writeByte( packet.getOpcode() );
            m_dos.writeInt( packet.getFlag() );

            // A null record writes no record length at all, which fits a packet whose size equals
            // HEADSIZE.
            if( packet.getRecord() != null ) {
                m_dos.writeInt( packet.getRecord().length );
                m_dos.write(packet.getRecord() );                
            }

            return true;
        } catch (IOException ex) {
            disconnect();
            throw new EE2EException("failed to read/write socket.");
        } catch (Exception ex) {
            throw new EE2EException(ex.getMessage());
        }
    }

    /**
     * Packet dumps are logged only when this is set and log4j has debug enabled for this class.
     */
    public void setDebug(boolean value) {
        m_bDebug = value;
    }
}
