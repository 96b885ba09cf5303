package com.rsa.sslj.asn1;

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

    ClientHello() {
    }
    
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
        // The caller's random and session ID are copied, so later changes to the caller's arrays
        // do not alter the encoded message. renegoInfo must be non-null; an empty array means "no
        // renegotiation info".
        this.version = version;
        this.random = ArrayCopies.cloneBytes(random);
        this.sessionId = ArrayCopies.cloneBytes(sessionId);
        this.suiteMode = suite;
        // With renegotiation info, the caller's list is kept as the same reference. Without it,
        // the renegotiation SCSV is appended to a copy, so the caller's list is never modified.
        if (renegoInfo.length > 0) {
            this.cipherSuites = ciphersuites;
        } 
        else {
            this.cipherSuites = new ArrayList(ciphersuites);
            cipherSuites.add(CipherSuite3.RENEGOTIATION_SUITE);
        }
        
        // This must run after cipherSuites and suiteMode are set. It reads both, so the SCSV and
        // the suite-B mode affect which extensions are sent.
        int extLength = buildExtensions(hostname, renegoInfo);
        // Body length: 2 version + 32 random + 1 session ID length + session ID + 2 suites length
        // + 2 per suite + 2 compression (1 count, 1 null method) + extensions. For example, a
        // 32-byte session ID, 10 suites and no extensions give 2+32+1+32+2+20+2 = 91.
        int len = 2 + 32 + 1 + this.sessionId.length + 2 + 2 *
                cipherSuites.size() + 2 + extLength;
        setLength(len);
    }
    
    /**
     * Builds the encoded extensions block and returns its length including
     * the 2-byte length prefix, or 0 when there are no extensions.
     */
    private int buildExtensions(String hostname, byte []renegoInfo) {
        // Extensions are encoded in the order they are added here.
        List values = new ArrayList();
        // SNI is sent only for a non-null name that HOSTNAME_PATTERN does not classify as an IP
        // literal.
        if (TlsConfig.isClientServerNameIndication()
        && hostname != null
        && isHostName(hostname)) {
            values.add(new ServerNameExtension(hostname));
        }
        if (TlsConfig.isClientTruncatedHmac()) {
            values.add(new EmptyExtension());
        }
        if (TlsConfig.isClientMaxFragmentEnabled()) {
            values.add(new MaxFragmentLengthExtension(TlsConfig
                    .getMaxFragmentLength()));
        }
        // The EC point formats and supported curves extensions are sent only when at least one
        // offered suite looks like an EC suite.
        if (hasEccSuites(cipherSuites)) {
            values.add(new EcPointFormatsExtension());
            values.add(new SupportedCurvesExtension(suiteMode));
        }
        // Signature algorithms are offered only from TLS 1.2 upward. The check compares numeric
        // version codes.
        if (version >= ProtocolVersion.TLS_V1_2.getCode()) {
            values.add(new SignatureAlgorithmsExtension(suiteMode));
        }
        if (renegoInfo.length > 0) {
            values.add(new RenegotiationInfoExtension(renegoInfo));
        }
        // The result stays 0 and extensions stays null when nothing was added; writeTo then writes
        // no extensions block at all.
        int length = 0;
        if (values.iterator().hasNext()) {
            // The outer hasNext check guarantees at least one element, so this loop can call
            // next() before testing hasNext().
            for (Iterator i=values.iterator();;) {
                TlsExtension ext = (TlsExtension)i.next();
                length += ext.getSize();
                if (!i.hasNext()) {
                    break;
                }
            }
            // now we have the length, and the array of the values to send, so build the bytearray
            ByteBuffer bb = ByteBuffer.allocate(length);
            Iterator j=values.iterator();
            for (;;) {
                TlsExtension ext = (TlsExtension)j.next();
                byte [] v = ext.getData();
                bb.put(v);
                if (!j.hasNext()) {
                    break;
                }
            }
            extensions = bb.array();
            // This accounts for the 2-byte length prefix that writeTo adds through writeBytes16.
            length += 2;
        }
        return length;
    }

    /* 
     * Matches names that contain ':' or consist only of digits and dots,
     * i.e. IP address literals rather than host names.
     */
    private static final Pattern HOSTNAME_PATTERN = Pattern.compile(".*:.*|^[0-9.]*$");

    /**
     * This returns false for anything containing ':' or made only of digits and dots, so such
     * values are never sent as SNI.
     */
    private boolean isHostName(String name) {
        Matcher m = HOSTNAME_PATTERN.matcher(name);
        return !m.matches();
    }

    private static boolean hasEccSuites(List suites) {
        for (Iterator i = suites.iterator(); i.hasNext();) {
            // This is a substring test on the suite name: any name containing "_EC" counts.
            if (((CipherSuite3) i.next()).getName().indexOf("_EC") >= 0) {
                return true;
            }
        }
        return false;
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
    public int getUniversalTagNumber() {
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
    public void readFrom(ByteBuffer bb) {
        readHeader(bb);
        version = LengthCodec.readUint16(bb);
        random = new byte[32];
        bb.get(random, 0, 32);
        
        // The session ID length is a single byte on the wire.
        int sessionIdLength = bb.get();
        sessionId = new byte[sessionIdLength];
        bb.get(sessionId, 0, sessionIdLength);
        
        // The wire field is a byte count; each suite takes 2 bytes, so 20 bytes means 10 suites.
        int suitesLen = LengthCodec.readUint16(bb) / 2;
        byte [] s = new byte[2];
        List ciphers = new ArrayList(suitesLen);
        for (int i=0; i < suitesLen; i++) {
            bb.get(s);
            CipherSuite3 suite = CipherSuite3.fromWireCode(s);
            // Unknown suites are dropped. The SCSV is only recorded in hasScsv and is never kept
            // in cipherSuites.
            if (suite != null) {
                if (suite == CipherSuite3.RENEGOTIATION_SUITE) {
                    hasScsv = true;
                } else {
                    ciphers.add(suite);
                }
            } else if (Debug.verbose) {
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
        setConstructed(true);
    }
    
    /*
     * Returns whether the peer's cipher suite list contained the
     * renegotiation SCSV.
     */
     public boolean hasRenegoScsv() {
         return hasScsv;
     }
    
    /**
     * Populates this object from an SSLv2-compatible client hello, converting
     * it into an SSLv3+ Client Hello message.
     * @param bb buffer positioned at the SSLv2 record length field
     */
    public void parse(ByteBuffer bb) { 
        // The top bit of the 2-byte SSLv2 record header is masked off, leaving a 15-bit length.
        int packet_length =  bb.getShort() & 0x7FFF;
        setLength(packet_length);
        // This skips the single message-type byte.
        bb.get();
        version = LengthCodec.readUint16(bb);
        int suites_length = LengthCodec.readUint16(bb);
        int sessionid_length = LengthCodec.readUint16(bb);
        int challengedata_length = LengthCodec.readUint16(bb);
        // SSLv2 cipher specs are 3 bytes each, so 30 bytes means 10 specs.
        int suitesLen = suites_length / 3;
        byte [] s = new byte[2];
        List ciphers = new ArrayList(suitesLen);
        for (int i=0; i < suitesLen; i++) {
            byte prefix = bb.get();
            bb.get(s);
            // Only specs whose first byte is zero map to SSLv3/TLS suites; the trailing 2 bytes
            // are the wire code. All others are dropped.
            if (prefix == 0x00) {
                CipherSuite3 suite = CipherSuite3.fromWireCode(s);
                if (suite != null) {
                    if (suite == CipherSuite3.RENEGOTIATION_SUITE) {
                        hasScsv = true;
                    } else {
                        ciphers.add(suite);
                    }
                } else if (Debug.verbose) {
                    Debug.println("Filtering out unknown cipher suite:", s, true);
                }
            } else if (Debug.verbose) {
                byte[] ciphersuite = new byte[3];
                ciphersuite[0] = (byte) prefix;
                ciphersuite[1] = s[0];
                ciphersuite[2] = s[1];
                Debug.println("Filtering out SSLv2 cipher suite:", ciphersuite, true); 
            }
        }
        cipherSuites = ciphers;
        // The session ID is read after the cipher specs, and the challenge after that, matching
        // the SSLv2 field order.
        sessionId = new byte[sessionid_length];
        bb.get(sessionId, 0, sessionid_length);
        random = new byte[32];
        // The challenge is right-aligned in the 32-byte random, and the leading bytes stay zero.
        // For example, a 16-byte challenge gives random_size 16 and fills random[16..31].
        int random_size = 32 - challengedata_length;
        bb.get(random, random_size, 32 - random_size);
        // Any bytes left in the record are drained, so the buffer ends fully consumed.
        while(bb.hasRemaining()) {
            bb.get();
        }
        
        // Log what we read to help debug connection problems
        setConstructed(true);
    }
    
    /**
     * Write the message body into the specficied buffer
     * @param bb the buffer to write the message body into.  There should be
     * sufficient space avaiable to write prior to calling this method. 
     */
    @Override()
    public void writeTo(ByteBuffer bb) {
        writeHeader(bb);
        LengthCodec.writeUint16(bb, version);
        bb.put(random);
        bb.put((byte)sessionId.length);
        bb.put(sessionId);
        byte[] ciphers = CipherSuite3.toWireCodes(cipherSuites);
        LengthCodec.writeUint16(bb, ciphers.length);
        bb.put(ciphers);
        // This writes one compression method, the null method 0. It matches the 2 bytes counted in
        // the constructor's length.
        bb.put((byte)1);
        bb.put((byte)0);
        // Extensions are written, with their 2-byte length, only when buildExtensions produced
        // some. This keeps the output in step with setLength.
        if (extensions != null) {
            LengthCodec.writeBytes16(bb, extensions);
        }
    }

    /**
     * Log a nice message on the debug stream to help analyze connection
     * problems.  The message also shows if this as just read or written.
     * @param read this is passed as a true value if the messaage is
     * being read.
     */
    @Override
    public void setConstructed(boolean read) {
        // This method only logs. It changes no state, so calling it has no effect unless
        // Debug.verbose is on.
        if (Debug.verbose) {
            String msg = (read) ? "***READ ClientHello" : "***WRITE ClientHello";
            Debug.println(msg);
            Debug.println("ProtocolVersion: " + ProtocolVersion.nameOf(version));
            Debug.println("Client Random", random, true);
            Debug.println("Session ID", sessionId, true);
            Debug.println("Cipher Suites:");
            Debug.println(cipherSuites.toArray());
            if (extensions != null) {
                Debug.println("Extensions", extensions, true);
            }
        }
    }
}
