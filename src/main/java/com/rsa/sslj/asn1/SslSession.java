/*
 * Holds the state of one negotiated TLS session: its id, cipher suite, protocol version, master
 * secret, local and peer certificates, peer host and port, application values, extension
 * attributes and record fragment size. Sessions are built only through the two static factories,
 * which either draw a 32-byte random id or copy a given one. A session joins at most one
 * SessionCache through setSessionContext, and invalidate removes it from that cache by id and
 * drops the link. Application values sit in a synchronized map and notify binding listeners, while
 * the cache link, extension attributes, context id and access time are guarded by the session's
 * own lock.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;

import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

/**
 * Sessions order by last access time, most recent first, so a sorted collection of them lists the
 * freshest session at its head.
 */
public final class SslSession implements Comparable, SSLSession
{

    private static final String NOT_AUTHENTICATED = "Peer not authenticated";

    /**
     * Cloned when stored and when returned by getId, so callers never share this array; it is
     * empty only for NULL_SESSION, which is what makes that session report itself invalid.
     */
    private byte[] sessionId;

    /**
     * Stored and returned as the same array, under the session lock.
     */
    private byte[] contextId;

    CipherSuite3 cipherSuite;

    private byte[] masterSecret;

    ProtocolVersion protocolVersion;

    /**
     * Zero means no access was ever recorded, and getLastAccessedTime then falls back to
     * creationTime.
     */
    private long creationTime;

    private long lastAccessedTime;

    private String peerHost;

    private int peerPort;

    /**
     * Set only by invalidate and never cleared again in this class.
     */
    private boolean invalidated;

    /**
     * Wrapped in a synchronized map, so putValue, getValue and removeValue work without taking the
     * session lock.
     */
    private Map<String, Object> values;

    /**
     * Null until the peer is authenticated; each peer getter throws SSLPeerUnverifiedException
     * while it is null, and setPeerCertificates fills it only once.
     */
    X509Certificate[] peerCertificates;

    private X509Certificate[] localCertificates;

    /**
     * Takes the first cache given to setSessionContext and is reset to null by invalidate.
     */
    private SessionCache sessionContext;
    /**
     * A plain HashMap, read and written only through the synchronized putAttribute and
     * getAttribute.
     */
    private Map<ExtensionType, TlsExtension> attributes;

    /**
     * The maximum size of SSL record fragments.
     */
    private int maxFragmentSize = 16384;
    /**
     * Stays NOT_SUITEB until setSuiteBStatus is called.
     */
    private SuiteBMode.ConnectionStatus suiteBStatus = SuiteBMode.ConnectionStatus.NOT_SUITEB;

    /**
     * Shared placeholder session with TLS 1.0, the null suite, an empty id, no host and port -1;
     * the empty id keeps isValid false for it.
     */
    public final static SslSession NULL_SESSION = createWithId(ProtocolVersion.TLS_V1.getCode(), CipherSuite3.NULL_SUITE, new byte[0], null, -1);

    public static SslSession createWithRandomId(int protocolId, CipherSuite3 suite,
                                                SecureRandom rng, String host,
                                                int port) {
        assert rng != null;
        // 32 bytes is the longest session id TLS allows.
        byte[] sessionId = new byte[32];
        rng.nextBytes(sessionId);
        return new SslSession(protocolId, suite, sessionId, host, port);
    }

    public static SslSession createWithId(int protocolId, CipherSuite3 suite,
                                          byte[] id, String host, int port) {
        return new SslSession(protocolId, suite, id, host, port);
    }

    private SslSession(int protocolId, CipherSuite3 suite, byte[] id,
                       String host, int port) {
        // The protocol code must be one ProtocolVersion knows; the assertions here and on the id
        // only fire when assertions are enabled.
        this.protocolVersion = ProtocolVersion.fromCode(protocolId);
        assert this.protocolVersion != null;
        this.creationTime = System.currentTimeMillis();
        this.cipherSuite = suite;
        assert id != null;
        this.sessionId = (byte[]) id.clone();
        this.peerHost = host;
        this.peerPort = port;
        // Value names are kept in a synchronized map, while extension attributes rely on the
        // session's methods for locking.
        this.values = Collections.synchronizedMap(new HashMap());
        this.attributes = new HashMap();

        if (Debug.session) {
            Debug.println("*** Session created: \n" + toString());
        }

    }

    public byte[] getMasterSecret() {
        return this.masterSecret;
    }

    public void setMasterSecret(byte[] secret) {
        this.masterSecret = secret;
    }

    public void setCreationTime(long time) {
        this.creationTime = time;
    }

    public synchronized void putAttribute(final ExtensionType extType, final TlsExtension extension) {
        this.attributes.put(extType, extension);

    }

    public synchronized TlsExtension getAttribute(final ExtensionType extType) {
        return this.attributes.get(extType);
    }

    public int getApplicationBufferSize() {
        // Room for one full fragment plus 320 bytes; with the default 16384 this gives 16704.
        return this.maxFragmentSize + 320;
    }

    public String getCipherSuite() {
        return this.cipherSuite.getName();
    }

    public CipherSuite3 getSuite() {
        return this.cipherSuite;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public byte[] getId() {
        return (byte[]) this.sessionId.clone();
    }

    public synchronized long getLastAccessedTime() {
        // A session never accessed reports its creation time, so compareTo can still order it.
        return (this.lastAccessedTime != 0L) ? this.lastAccessedTime
                : this.creationTime;
    }

    public synchronized void setLastAccessedTime(long time) {
        this.lastAccessedTime = time;
    }

    public Certificate[] getLocalCertificates() {
        return this.localCertificates;
    }

    public void setLocalCertificates(X509Certificate[] certificates) {
        this.localCertificates = certificates;
    }

    public Principal getLocalPrincipal() {
        // Takes the subject of the first entry in the local chain, or null when no local
        // certificates were set.
        return this.localCertificates == null ? null
                : this.localCertificates[0].getSubjectX500Principal();
    }

    public int getPacketBufferSize() {
        // Adds the 5-byte TLS record header to the application buffer size: 16384 + 320 + 5 =
        // 16709 by default.
        return this.maxFragmentSize + 320 + 5;
    }

    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
            throws SSLPeerUnverifiedException {

        if (this.peerCertificates == null) {
            throw new SSLPeerUnverifiedException("Peer not authenticated");
        }

        javax.security.cert.X509Certificate[] chain = new javax.security.cert.X509Certificate[this.peerCertificates.length];

        for (int i = 0; i < this.peerCertificates.length; ++i) {
            try {
                // Each peer certificate is re-parsed from its DER encoding into the older
                // javax.security.cert form; any encoding or parsing failure is reported as an
                // unverified peer.
                chain[i] = javax.security.cert.X509Certificate.getInstance(this.peerCertificates[i].getEncoded());
            } catch (CertificateException e) {
                throw new SSLPeerUnverifiedException("Peer not authenticated"
                        + e.getMessage());
            } catch (CertificateEncodingException e) {
                throw new SSLPeerUnverifiedException("Peer not authenticated"
                        + e.getMessage());
            }
        }

        return chain;
    }

    public Certificate[] getPeerCertificates()
            throws SSLPeerUnverifiedException {

        if (this.peerCertificates == null) {
            throw new SSLPeerUnverifiedException("Peer not authenticated");
        }

        return (Certificate[]) this.peerCertificates.clone();
    }

    public void setPeerCertificates(X509Certificate[] certificates) {
        // Only the first call stores certificates; later calls leave the recorded chain as it is.
        if (this.peerCertificates == null) {
            this.peerCertificates = ((X509Certificate[]) certificates.clone());
        }
    }

    public String getPeerHost() {
        return this.peerHost;
    }

    public int getPeerPort() {
        return this.peerPort;
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {

        if (this.peerCertificates == null) {
            throw new SSLPeerUnverifiedException("Peer not authenticated");

        }

        // The subject of the first certificate in the peer chain.
        return this.peerCertificates[0].getSubjectX500Principal();
    }

    public String getProtocol() {
        return this.protocolVersion.toString();
    }

    public ProtocolVersion getProtocolVersion() {
        return this.protocolVersion;
    }

    public synchronized SSLSessionContext getSessionContext() {
        return this.sessionContext;
    }

    public Object getValue(String key) {
        if (key == null) {
            throw new IllegalArgumentException("Key is null");
        }
        return this.values.get(key);
    }

    public String[] getValueNames() {
        // Copies the key set into a new array, giving a snapshot that later puts and removes do
        // not change.
        List list = new ArrayList(this.values.keySet());
        return (String[]) list.toArray(new String[list.size()]);
    }

    public synchronized void invalidate() {
        this.invalidated = true;

        if (Debug.session) {
            Debug.println("***Session invalidated: \n" + toString());
        }

        if (this.sessionContext != null) {
            // The cache drops the session by its id, and the link is cleared so the cache is no
            // longer reported by getSessionContext.
            this.sessionContext.removeSessionById(this.sessionId);
            this.sessionContext = null;
        }
    }

    public synchronized boolean isValid() {
        // Valid only with a non-empty id and before invalidate; NULL_SESSION fails the first test.
        return (this.sessionId.length > 0) && (!this.invalidated);
    }

    public void putValue(String key, Object value) {
        if ((key == null) || (value == null)) {
            throw new IllegalArgumentException("The key and/or "
                    + "value cannot be null");
        }

        // The replaced value is told it was unbound before the new value is told it was bound;
        // putting the same listener twice under one key gives it both events in that order.
        Object originalValue = this.values.put(key, value);

        if (originalValue instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) originalValue).valueUnbound(new SSLSessionBindingEvent(this, key));
        }

        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, key));
        }
    }

    public synchronized void setSessionContext(SessionCache cache) {
        if (this.sessionContext == null) {
            this.sessionContext = cache;
        }
    }

    public void removeValue(String key) {
        if (key == null) {
            throw new IllegalArgumentException("Key to be removed cannot be null");
        }

        Object removed = this.values.remove(key);

        // A key that was absent removes nothing and fires no event.
        if (removed instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) removed).valueUnbound(new SSLSessionBindingEvent(this, key));
        }
    }

    public int compareTo(Object o) {
        int result = 0;
        SslSession other = (SslSession) o;

        // A later access time sorts first: times 200 and 100 give -1, the reverse gives 1, and
        // equal times give 0.
        if (getLastAccessedTime() > other.getLastAccessedTime()) {
            result = -1;
        } else if (getLastAccessedTime() < other.getLastAccessedTime()) {
            result = 1;
        }
        
        return result;
    }

    @Override
    public String toString() {
        // Prints the id in hex together with the suite name.
        return "[Session ID [" + ByteUtil.toHex(this.sessionId, 0, this.sessionId.length) + "], "
                + getCipherSuite() + "]";
    }

    int getMaxFragmentSize() {
        return this.maxFragmentSize;
    }

    void setMaxFragmentSize(int size) {
        // Changes what getApplicationBufferSize and getPacketBufferSize report for this session.
        this.maxFragmentSize = size;
    }

    public void setSuiteBStatus(SuiteBMode.ConnectionStatus connectionStatus) {
        this.suiteBStatus = connectionStatus;

    }

    public SuiteBMode.ConnectionStatus getSuiteBStatus() {
        return this.suiteBStatus;
    }

    public synchronized void setContextId(byte[] contextId) {
        this.contextId = contextId;
    }

    public synchronized byte[] getContextId() {
        return contextId;
    }
}
