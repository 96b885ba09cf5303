package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SSLv3/TLS ClientHello handshake message.
 */
public class ClientHello extends ExtendableHandshakeMessage {
    
    private int version;
    private List cipherSuites;
    private byte []extensions;
    private SuiteBMode suiteMode;
    private boolean hasScsv;
    
    /**
     * Create a new ClientHello message
     * @param version protocol version of this message
     * @param random 32 byte random structure.
     * @param sessionId an already established sessionId for reconnect, or [0]
     * @param ciphersuites a list of ciphersuites supported on this client
     * @param hostname A hostname, IP address isn't allowed, null is allowed
     * @param suite suite-b mode of the connection
     * @param renegoInfo renegotiation info, empty if none
     */
    public ClientHello(int version, byte[] random, byte[] sessionId, List ciphersuites,
            String hostname, SuiteBMode suite, byte[] renegoInfo) {
        this.version = version;
        clientRandom = com.rsa.jsse.engine.util.ByteArrays.copy(random);
        this.sessionId = com.rsa.jsse.engine.util.ByteArrays.copy(sessionId);
        this.suiteMode = suite;
        if (renegoInfo.length > 0) {
            this.cipherSuites = ciphersuites;
        } 
        else {
            this.cipherSuites = new ArrayList(ciphersuites);
            cipherSuites.add(CipherSuite2.RENEGOTIATION_SCSV);
        }
        
        int extLength = buildExtensions(hostname, renegoInfo);
        int len = 2 + 32 + 1 + this.sessionId.length + 2 + 2 *
                cipherSuites.size() + 2 + extLength;
        setLength(len);
    }
    
    /**
     * Builds the encoded extensions block and returns its length including
     * the 2-byte length prefix, or 0 when there are no extensions.
     */
    private int buildExtensions(String hostname, byte []renegoInfo) {
        List values = new ArrayList();
        if (JsseSecurityProperties.isClientServerNameEnabled()
        && hostname != null
        && isHostName(hostname)) {
            values.add(new TlsServerNameExtension(hostname));
        }
        if (JsseSecurityProperties.isClientTruncatedHmacEnabled()) {
            values.add(new TlsEmptyExtension());
        }
        if (JsseSecurityProperties.isMaxFragmentLengthSet()) {
            values.add(new TlsMaxFragmentLengthExtension(JsseSecurityProperties
                    .getMaxFragmentLength()));
        }
        if (CipherSuite2.hasEccSuites(cipherSuites)) {
            values.add(new TlsEcPointFormatsExtension());
            values.add(new TlsEllipticCurvesExtension(suiteMode));
        }
        if (version >= ProtocolVersion.TLS_V1_2.getValue()) {
            values.add(new TlsSignatureAlgorithmsExtension(suiteMode));
        }
        if (renegoInfo.length > 0) {
            values.add(new TlsRenegotiationInfoExtension(renegoInfo));
        }
        int length = 0;
        if (values.iterator().hasNext()) {
            for (Iterator i=values.iterator();;) {
                ExtensionValue ext = (ExtensionValue)i.next();
                length += ext.getEncodedLength();
                if (!i.hasNext()) {
                    break;
                }
            }
            // now we have the length, and the array of the values to send, so build the bytearray
            ByteBuffer bb = ByteBuffer.allocate(length);
            Iterator j=values.iterator();
            for (;;) {
                ExtensionValue ext = (ExtensionValue)j.next();
                byte [] v = ext.getEncoded();
                bb.put(v);
                if (!j.hasNext()) {
                    break;
                }
            }
            extensions = bb.array();
            length += 2;
        }
        return length;
    }

    /* 
     * Matches names that contain ':' or consist only of digits and dots,
     * i.e. IP address literals rather than host names.
     */
    private static final Pattern HOSTNAME_PATTERN = Pattern.compile(".*:.*|^[0-9.]*$");

    private boolean isHostName(String name) {
        Matcher m = HOSTNAME_PATTERN.matcher(name);
        return !m.matches();
    }
    
    /**
     * Get a list of supported ciphersuites
     * @return a list of ciphersuites this client supports
     */
    List getCipherSuites() {
        return cipherSuites;
    }
    
    /**
     * get the handshake type for this message
     * @return 1, the ClientHello handshake type
     */
    @Override
    public int getHandshakeType() {
        return 1;
    }
    
    /**
     * Get the SSL version associated with this connection.
     * @return returns an integer version id of the SSL protocol
     */
    public int getVersion() {
        return version;
    }
    
    /**
     * Given a buffer containing an encoded client hello message, populate
     * this object with the decoded data.
     * @param bb the data containing the client hello message
     */
    @Override()
    public void readBody(ByteBuffer bb) {
        readHeader(bb);
        version = HandshakeIo.readUint16(bb);
        clientRandom = new byte[32];
        bb.get(clientRandom, 0, 32);
        
        int sessionIdLength = bb.get();
        sessionId = new byte[sessionIdLength];
        bb.get(sessionId, 0, sessionIdLength);
        
        int suitesLen = HandshakeIo.readUint16(bb) / 2;
        byte [] s = new byte[2];
        List ciphers = new ArrayList(suitesLen);
        for (int i=0; i < suitesLen; i++) {
            bb.get(s);
            CipherSuite2 suite = CipherSuite2.fromBytes(s);
            if (suite != null) {
                if (suite == CipherSuite2.RENEGOTIATION_SCSV) {
                    hasScsv = true;
                } else {
                    ciphers.add(suite);
                }
            } else if (Debug.isVerbose()) {
                Debug.println("Filtering out unknown cipher suite:", s, true);
            }
        }
        cipherSuites = ciphers;
        
        // Skip compression methods
        int compMethodsLen = bb.get();
        byte[] compMethods = new byte[compMethodsLen];
        bb.get(compMethods, 0, compMethodsLen);
        
        // This is an extendable message
        if (bb.hasRemaining()) {
            readExtensions(bb);
        }
        
        // Log what we read to help debug connection problems
        logMessage(true);
    }
    
    /*
     * Returns whether the peer's cipher suite list contained the
     * renegotiation SCSV.
     */
     public boolean hasScsvSuite() {
         return hasScsv;
     }
    
    /**
     * Populates this object from an SSLv2-compatible client hello, converting
     * it into an SSLv3+ Client Hello message.
     * @param bb buffer positioned at the SSLv2 record length field
     */
    public void readV2Body(ByteBuffer bb) { 
        int packet_length =  bb.getShort() & 0x7FFF;
        setLength(packet_length);
        bb.get();
        version = HandshakeIo.readUint16(bb);
        int suites_length = HandshakeIo.readUint16(bb);
        int sessionid_length = HandshakeIo.readUint16(bb);
        int challengedata_length = HandshakeIo.readUint16(bb);
        int suitesLen = suites_length / 3;
        byte [] s = new byte[2];
        List ciphers = new ArrayList(suitesLen);
        for (int i=0; i < suitesLen; i++) {
            byte prefix = bb.get();
            bb.get(s);
            if (prefix == 0x00) {
                CipherSuite2 suite = CipherSuite2.fromBytes(s);
                if (suite != null) {
                    if (suite == CipherSuite2.RENEGOTIATION_SCSV) {
                        hasScsv = true;
                    } else {
                        ciphers.add(suite);
                    }
                } else if (Debug.isVerbose()) {
                    Debug.println("Filtering out unknown cipher suite:", s, true);
                }
            } else if (Debug.isVerbose()) {
                byte[] ciphersuite = new byte[3];
                ciphersuite[0] = (byte) prefix;
                ciphersuite[1] = s[0];
                ciphersuite[2] = s[1];
                Debug.println("Filtering out SSLv2 cipher suite:", ciphersuite, true); 
            }
        }
        cipherSuites = ciphers;
        sessionId = new byte[sessionid_length];
        bb.get(sessionId, 0, sessionid_length);
        clientRandom = new byte[32];
        int random_size = 32 - challengedata_length;
        bb.get(clientRandom, random_size, 32 - random_size);
        while(bb.hasRemaining()) {
            bb.get();
        }
        
        // Log what we read to help debug connection problems
        logMessage(true);
    }
    
    /**
     * Write the message body into the specficied buffer
     * @param bb the buffer to write the message body into.  There should be
     * sufficient space avaiable to write prior to calling this method. 
     */
    @Override()
    public void writeBody(ByteBuffer bb) {
        writeHeader(bb);
        HandshakeIo.writeUint16(bb, version);
        bb.put(clientRandom);
        bb.put((byte)sessionId.length);
        bb.put(sessionId);
        byte[] ciphers = CipherSuite2.encode(cipherSuites);
        HandshakeIo.writeUint16(bb, ciphers.length);
        bb.put(ciphers);
        bb.put((byte)1);
        bb.put((byte)0);
        if (extensions != null) {
            HandshakeIo.writeOpaque16(bb, extensions);
        }
    }

    /**
     * Log a nice message on the debug stream to help analyze connection
     * problems.  The message also shows if this as just read or written.
     * @param read this is passed as a true value if the messaage is
     * being read.
     */
    @Override
    public void logMessage(boolean read) {
        if (Debug.isVerbose()) {
            String msg = (read) ? "***READ ClientHello" : "***WRITE ClientHello";
            Debug.println(msg);
            Debug.println("ProtocolVersion: " + ProtocolVersion.nameOf(version));
            Debug.println("Client Random", clientRandom, true);
            Debug.println("Session ID", sessionId, true);
            Debug.println("Cipher Suites:");
            Debug.println(cipherSuites.toArray());
            if (extensions != null) {
                Debug.println("Extensions", extensions, true);
            }
        }
    }
}
