/*
 * Stores sessions for the com.rsa.ssl API in a SessionCache and converts between
 * com.rsa.ssl.SSLSession objects and the engine's SslSession. Until configure attaches the
 * context's cache, puts, lookups and removals work on pendingCache instead; configure moves those
 * sessions over and drops pendingCache. Lookups on the attached cache first purge entries older
 * than the stored timeout. Certificate chains are mapped between client/server and local/peer
 * according to isClient, and peer hosts are stored as resolved IP address text. Every method that
 * reads or changes the cache fields is synchronized or is called from one that is.
 */
package com.rsa.sslj.asn1;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.CipherSuiteLists;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLSession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSessionContext;

/**
 * Session cache for JSSE.
 */
public final class SocketFactoryConfigurer {

    synchronized void configure(SSLParams params, JsafeJCE certJProvider, 
            SSLSessionContext sessionContext, boolean isClient) {
        
        // The context must be a SessionCache or this cast throws. The cache is assigned before
        // applyTimeout, which uses it, so a timeout stored earlier through setTimeout takes effect
        // now.
        sessionCache = (SessionCache)sessionContext;
        applyTimeout(timeout);
        this.params = params;
        this.isClient = isClient;

        try {
            // toCachedSession reparses chains with this factory, so a putSession after configure
            // depends on it.
            certFactory = CertificateFactory.getInstance("X.509", certJProvider);
        } catch (CertificateException e1) {
            throw new RuntimeException(e1);
        }
        
        // move sessions cached before initialization into the real cache
        if(pendingCache != null) {
            Enumeration ids = pendingCache.getIds();
            while(ids.hasMoreElements()) {
                byte[] id = (byte[])ids.nextElement();
                // Sessions put before configure carry over; pendingCache then becomes null, and
                // later calls use only sessionCache.
                sessionCache.addSession((SslSession)pendingCache.getSession(id));
            }
            pendingCache = null;
        }
    }

	/**
	 * Before configure the value is only stored, and configure applies it later.
	 */
	public synchronized void setTimeout(long milis) {
        timeout = milis;
        if(sessionCache != null) {
            applyTimeout(milis);
        }
    }

    private synchronized void applyTimeout(long milis) {
        // Both zero constants are 0, so 0 disables caching and never reaches the other branches.
        // -1 enables the cache with a timeout of NO_TIMEOUT_MARKER_OFF; any other value, such as
        // the default 120000, is passed through as milliseconds.
        if(milis == SocketFactoryConfigurer.ZERO_TIMEOUT) {
            sessionCache.setEnabled(false);
        } else if(milis == SocketFactoryConfigurer.FOREVER_MARKER) {
            sessionCache.setEnabled(true);
            sessionCache.setTimeoutMillis(SocketFactoryConfigurer.NO_TIMEOUT_MARKER_OFF);
        } else {
            sessionCache.setEnabled(true);
            sessionCache.setTimeoutMillis(milis);
        }
    }

	public synchronized long getTimeout() {
        return timeout;
    }

    public synchronized void removeExpiredSessions(long milis) {
        // A negative age means no purge, so with a timeout of -1 the lookups below never remove
        // anything.
        if(milis < 0) {
            return;
        }
        // not initialized yet: work on the pending cache
        if(sessionCache == null) {
            if(pendingCache != null) {
                pendingCache.purge(milis);
            }
        } else {
            sessionCache.purge(milis);
        }
    }

	public synchronized void removeSession(byte[] sessionId) {
        if(sessionId == null) {
            return;
        }
        if(sessionCache == null) {
            if(pendingCache != null) {
                pendingCache.removeSessionById(sessionId);
            }
        } else {
            sessionCache.removeSessionById(sessionId);
        }
    }

	public synchronized void putSession(SSLSession session)
			throws SSLException {
        if(session == null) {
            throw new SSLException("Session to be cached is null");
        }
        // The conversion runs before the cache branch, so a host that cannot be resolved fails the
        // put with SSLException and nothing is cached.
        SslSession sessionNew = toCachedSession(session);
        if(sessionCache == null) { //cache not initialized
            if(pendingCache == null) {
                pendingCache = new SessionCache();
            }
            pendingCache.addSession(sessionNew);
        } else { //cache initialized, adds immediately
            sessionCache.addSession(sessionNew);
        }
    }

	public synchronized SSLSession getSessionById(byte[] rawId) {
        if(rawId == null) {
            return null;
        }
        SslSession sessionImpl = null;
        if(sessionCache == null) {
            if(pendingCache == null) {
                return null;
            }
            sessionImpl = (SslSession) pendingCache.getSession(rawId);
        } else {
            // On the attached cache, purge(timeout) runs before the lookup; the pending cache is
            // searched without purging.
            removeExpiredSessions(timeout);
            sessionImpl = (SslSession)sessionCache.getSession(rawId);
        }
        if(sessionImpl == null) {
            return null;
        }
        return toSSLSession(sessionImpl, isClient, params);
    }

	/**
	 * This method is not synchronized, so the name lookup runs outside the lock; the resulting IP
	 * text is matched the same way putSession stored it.
	 */
	public SSLSession getSessionForHost(String host)
			throws SSLException {
        if(host == null) {
            throw new SSLException("Host name parameter was null");
        }
        return getSessionForAddress(resolveAddress(host));
    }

	public synchronized SSLSession getSessionForAddress(String address)
			throws SSLException {
        if(address == null) {
            throw new SSLException("Address parameter was null");
        }
        SslSession sessionImpl = null;
        if(sessionCache == null) {//cache not initialized, search in the pending cache
            if(pendingCache == null) {
                return null;
            }
            // Lookups always use port 443, whatever port the session was stored with.
            sessionImpl = (SslSession)pendingCache.getSessionByAddress(address, 443);
        } else {
            removeExpiredSessions(timeout);
            sessionImpl = (SslSession)sessionCache.getSessionByAddress(address, 443);
        }
        if(sessionImpl == null) {
            return null;
        }
        return toSSLSession(sessionImpl, isClient, params);
    }

	public synchronized Enumeration getSessionIds() {
        if(sessionCache == null) {
            return pendingCache.getIds();
        } else {
            removeExpiredSessions(timeout);            
            return sessionCache.getIds();
        }
    }

    /**
     * Builds a com.rsa.ssl.SSLSession from a cached one. For a client, the local chain is the
     * client chain and the peer chain is the server chain; for a server they are swapped. An
     * unverified peer leaves its chain null instead of failing.
     */
    public static SSLSession toSSLSession(SslSession session, boolean isClient, SSLParams params) {
        byte[] id = session.getId();
        String peerIp = session.getPeerHost();
        int port = session.getPeerPort();
        long creationTime = session.getCreationTime();
        int protocol = ProtocolVersions.toVersionCode(session.getProtocol());
        byte[] secret = session.getMasterSecret();
        CipherSuite jsseCS = com.rsa.ssl.CipherSuiteLists.getCipherSuite(session.getCipherSuite());

        X509Certificate[] clientCerts = null;
        X509Certificate[] serverCerts = null;
        try {
            if(isClient) {
                clientCerts = CertificateUtil.toCertjArray((
                		java.security.cert.X509Certificate[])session.getLocalCertificates()); 
            	java.security.cert.X509Certificate[] jceServerCerts = null; 
                try {
                    jceServerCerts = (java.security.cert.X509Certificate[])session.getPeerCertificates();
                } catch (SSLPeerUnverifiedException e) {
                    //peer not verified, its certificates stay null
                }
                serverCerts = CertificateUtil.toCertjArray(jceServerCerts);
            } else {
               	java.security.cert.X509Certificate[] jceClientCerts = null; 
                try {
                    jceClientCerts = (java.security.cert.X509Certificate[])session.getPeerCertificates();
                } catch (SSLPeerUnverifiedException e) {
                    //peer not verified, its certificates stay null
                }
                clientCerts = CertificateUtil.toCertjArray(jceClientCerts);
                serverCerts = CertificateUtil.toCertjArray((
                		java.security.cert.X509Certificate[])session.getLocalCertificates());
            }
        } catch (CertificateException e){
            // A chain that cannot be converted is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }

        com.rsa.ssl.SSLSession s = new com.rsa.ssl.SSLSession(id, peerIp, port, creationTime, secret, jsseCS,
                serverCerts, clientCerts, params, protocol);
        return s;
    }

    private SslSession toCachedSession(SSLSession session) throws SSLException {
        int protocol = session.getVersion();
        byte[] id = session.getID();
        String peerIp = resolveAddress(session.getHost());
        byte[] secret = session.getMasterSecret();
        int port = session.getPort();
        CipherSuite3 cipherSuite3 = null;
        CipherSuite jsseCS = session.getNegotiatedCipehrSuite();
            if (jsseCS != null) {
                // The suite is looked up by its first JSSE name; without a negotiated suite, null
                // is passed to createWithId.
                cipherSuite3 = CipherSuite3.fromName(jsseCS.getJsseCipherSuiteName(0));
            }

        X509Certificate[] rawLocalCerts = session.getClientCertChain();
        X509Certificate[] rawServerCerts = session.getServerCertChain();
        java.security.cert.X509Certificate[] localCerts = null;
        java.security.cert.X509Certificate[] peerCerts = null;
        // The com.rsa.ssl session names chains by role, so for a server the client chain belongs
        // to the peer and the server chain is its own.
        if(isClient) {
            if(rawLocalCerts != null) {
            	localCerts = CertificateUtil.parseCertificates(
                        CertificateUtil.toDerArray(rawLocalCerts), certFactory);
            }
            if(rawServerCerts != null) {
            	peerCerts = CertificateUtil.parseCertificates(
                        CertificateUtil.toDerArray(rawServerCerts), certFactory);
            }
        } else {
        	if(rawServerCerts != null) {
            	localCerts = CertificateUtil.parseCertificates(
                        CertificateUtil.toDerArray(rawServerCerts), certFactory);
            }
            if(rawLocalCerts != null) {
            	peerCerts = CertificateUtil.parseCertificates(
                        CertificateUtil.toDerArray(rawLocalCerts), certFactory);
            }
        }
        SslSession s = SslSession.createWithId(protocol, cipherSuite3, id, peerIp, port);
        s.setMasterSecret(secret);
        if(localCerts != null) {
            s.setLocalCertificates(localCerts);
        }
        if(peerCerts != null) {
            s.setPeerCertificates(peerCerts);
        }
        return s;
    }

    private static String resolveAddress(String peerHost) throws SSLException {
        try {
            return InetAddress.getByName(peerHost).getHostAddress();
        } catch (UnknownHostException e) {
            throw new SSLException(e.getMessage());
        }
    }

    private long timeout = DEFAULT_TIMEOUT;
    private SessionCache sessionCache;
    private SSLParams params;
    private boolean isClient;
    private CertificateFactory certFactory; 
    /**
     * This starts non-null so that putSession before configure has a cache to fill.
     */
    private SessionCache pendingCache = new SessionCache();

    private static final int NO_TIMEOUT_MARKER_OFF = 0;
    private static final int FOREVER_MARKER = -1;
	private static final int ZERO_TIMEOUT = 0;
    /**
     * Two minutes in milliseconds.
     */
    private static final long DEFAULT_TIMEOUT = 2 * 60 * 1000;
}
