/*
 * Holds the state of one TLS session behind the SSLSession interface: id, negotiated suite and
 * protocol, master secret, certificates, extension values, application attributes and timing.
 * Sessions come from createSession, which draws a random 32-byte id, or from createSessionWithId;
 * NULL_SESSION has an empty id and so never reports valid. A session joins one
 * EngineSessionContext through setSessionContext and leaves it on invalidate, which drops the link
 * under the session lock and only then asks the context to remove the id. Attribute changes notify
 * SSLSessionBindingListener values, and compareTo orders sessions by how recently they were
 * accessed.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.Hex;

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

public final class SslSessionImpl
  implements Comparable, SSLSession
{
  private static final String PEER_NOT_AUTHENTICATED = "Peer not authenticated";
  private byte[] sessionId;
  private byte[] sessionTicket;
  CipherSuite2 cipherSuite;
  private byte[] masterSecret;
  ProtocolVersion sslProtocol;
  private long creationTime;
  private long lastAccessedTime;
  private String peerHost;
  private int peerPort;
  private boolean invalidated;
  private Map<String, Object> values;
  X509Certificate[] peerCertificates;
  private X509Certificate[] localCertificates;
  private EngineSessionContext sessionContext;
  private Map<ExtensionType, ExtensionValue> extensions;
  /**
   * Base record size; the two buffer-size getters add fixed margins to it.
   */
  private int bufferSize = 16384;

  private SuiteBMode.ConnectionStatus suiteBStatus = SuiteBMode.ConnectionStatus.NOT_SUITEB;

  /**
   * Built with an empty id, no host and port -1; isValid is false for it, and SslSocketImpl
   * returns it when a session cannot be prepared.
   */
  public static final SslSessionImpl NULL_SESSION = createSessionWithId(ProtocolVersion.DEFAULT.getCode(), CipherSuite2.NULL_SUITE, new byte[0], null, -1);

  public static SslSessionImpl createSession(int sslProtocol, CipherSuite2 cipherSuite, SecureRandom random, String peerHost, int peerPort)
  {
    assert (random != null);
    // The id is 32 random bytes from the caller's generator; the assertion above only runs when
    // assertions are enabled.
    byte[] sessId = new byte[32];
    random.nextBytes(sessId);
    return new SslSessionImpl(sslProtocol, cipherSuite, sessId, peerHost, peerPort);
  }

  public static SslSessionImpl createSessionWithId(int sslProtocol, CipherSuite2 cipherSuite, byte[] sessionId, String peerHost, int peerPort)
  {
    return new SslSessionImpl(sslProtocol, cipherSuite, sessionId, peerHost, peerPort);
  }

  private SslSessionImpl(int sslProtocol, CipherSuite2 cipherSuite, byte[] sessionId, String peerHost, int peerPort)
  {
    this.sslProtocol = ProtocolVersion.forCode(sslProtocol);
    assert (this.sslProtocol != null);
    this.creationTime = System.currentTimeMillis();
    this.cipherSuite = cipherSuite;
    assert (sessionId != null);
    // The id is copied so later changes to the caller's array cannot alter it; getId hands out a
    // copy for the same reason.
    this.sessionId = ((byte[])sessionId.clone());
    this.peerHost = peerHost;
    this.peerPort = peerPort;

    // Attributes may be set and read from several threads, so the map is synchronized; extensions
    // are guarded instead by their synchronized accessors.
    this.values = Collections.synchronizedMap(new HashMap());
    this.extensions = new HashMap();

    if (Debug.isSession())
    {
      Debug.println("*** Session created: \n" + toString());
    }
  }

  public byte[] getMasterSecret()
  {
    return this.masterSecret;
  }

  public void setMasterSecret(byte[] masterSecret) {
    this.masterSecret = masterSecret;
  }

  public void setCreationTime(long creationTime) {
    this.creationTime = creationTime;
  }

  public synchronized void putExtension(ExtensionType eType, ExtensionValue eValue) {
    this.extensions.put(eType, eValue);
  }

  public synchronized ExtensionValue getExtension(ExtensionType eType) {
    return (ExtensionValue)this.extensions.get(eType);
  }

  public int getApplicationBufferSize()
  {
    // With the default size of 16384 this returns 16704.
    return this.bufferSize + 320;
  }

  public String getCipherSuite()
  {
    return this.cipherSuite.getName();
  }

  public CipherSuite2 getSuite() {
    return this.cipherSuite;
  }

  public long getCreationTime()
  {
    return this.creationTime;
  }

  public byte[] getId()
  {
    return (byte[])this.sessionId.clone();
  }

  public synchronized long getLastAccessedTime()
  {
    // Zero means no access has been recorded yet, so a new session reports its creation time.
    return this.lastAccessedTime != 0L ? this.lastAccessedTime : this.creationTime;
  }

  public synchronized void setLastAccessedTime(long time)
  {
    this.lastAccessedTime = time;
  }

  public Certificate[] getLocalCertificates()
  {
    return this.localCertificates;
  }

  public void setLocalCertificates(X509Certificate[] localCerts) {
    this.localCertificates = localCerts;
  }

  public Principal getLocalPrincipal()
  {
    // The first certificate in the chain supplies the principal; null when no local chain is set.
    return this.localCertificates == null ? null : this.localCertificates[0].getSubjectX500Principal();
  }

  public int getPacketBufferSize()
  {
    // Five more than the application size, 16709 with the default.
    return this.bufferSize + 320 + 5;
  }

  public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException
  {
    if (this.peerCertificates == null)
    {
      throw new SSLPeerUnverifiedException("Peer not authenticated");
    }

    // Each certificate is re-parsed from its DER encoding into the legacy javax.security.cert
    // type; any encoding or parsing failure is reported as an unverified peer with the cause's
    // message appended.
    javax.security.cert.X509Certificate[] chain = new javax.security.cert.X509Certificate[this.peerCertificates.length];
    for (int i = 0; i < this.peerCertificates.length; i++)
      try {
        chain[i] = javax.security.cert.X509Certificate.getInstance(this.peerCertificates[i].getEncoded());
      } catch (CertificateException e) {
        throw new SSLPeerUnverifiedException("Peer not authenticated" + e.getMessage());
      } catch (CertificateEncodingException e) {
        throw new SSLPeerUnverifiedException("Peer not authenticated" + e.getMessage());
      }
    return (javax.security.cert.X509Certificate[])chain;
  }

  public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
    if (this.peerCertificates == null)
    {
      throw new SSLPeerUnverifiedException("Peer not authenticated");
    }

    // Callers get a copy of the array, so they cannot replace entries held by the session.
    return (Certificate[])this.peerCertificates.clone();
  }

  public void setPeerCertificates(X509Certificate[] peerCerts) {
    // Only the first call takes effect; once a chain is stored, later calls are ignored.
    if (this.peerCertificates == null) {
      this.peerCertificates = ((X509Certificate[])peerCerts.clone());
    }
  }

  public String getPeerHost()
  {
    return this.peerHost;
  }

  public int getPeerPort() {
    return this.peerPort;
  }

  public Principal getPeerPrincipal()
    throws SSLPeerUnverifiedException
  {
    if (this.peerCertificates == null)
    {
      throw new SSLPeerUnverifiedException("Peer not authenticated");
    }
    // The first certificate in the peer chain is taken as the peer's identity.
    return this.peerCertificates[0].getSubjectX500Principal();
  }

  public String getProtocol()
  {
    return this.sslProtocol.toString();
  }

  public ProtocolVersion getSslProtocol() {
    return this.sslProtocol;
  }

  public synchronized SSLSessionContext getSessionContext()
  {
    return this.sessionContext;
  }

  public Object getValue(String key) {
    if (key == null) {
      throw new IllegalArgumentException("Key is null");
    }
    return this.values.get(key);
  }

  public String[] getValueNames() {
    // The key set is copied into a new list, so the returned array is a snapshot that later
    // changes do not affect.
    List totalSet = new ArrayList(this.values.keySet());
    return (String[])totalSet.toArray(new String[totalSet.size()]);
  }

  public void invalidate()
  {
    EngineSessionContext tempRef = null;
    synchronized (this) {
      this.invalidated = true;
      if (Debug.isSession()) {
        Debug.println("***Session invalidated: \n" + toString());
      }
      // Clearing the context reference under the lock means only the first invalidate call removes
      // the id from the context.
      if (this.sessionContext != null) {
        tempRef = this.sessionContext;
        this.sessionContext = null;
      }
    }
    // The context is told outside the lock.
    if (tempRef != null)
      tempRef.removeSession(this.sessionId);
  }

  public synchronized boolean isValid()
  {
    // A session with an empty id, such as NULL_SESSION, is never valid.
    return (this.sessionId.length > 0) && (!this.invalidated);
  }

  public void putValue(String key, Object value) {
    if ((key == null) || (value == null)) {
      throw new IllegalArgumentException("The key and/or value cannot be null");
    }
    // When the key already held a value, the old value is told it is unbound before the new one is
    // told it is bound.
    Object o = this.values.put(key, value);

    if ((o instanceof SSLSessionBindingListener)) {
      ((SSLSessionBindingListener)o).valueUnbound(new SSLSessionBindingEvent(this, key));
    }
    if ((value instanceof SSLSessionBindingListener))
      ((SSLSessionBindingListener)value).valueBound(new SSLSessionBindingEvent(this, key));
  }

  public synchronized void setSessionContext(EngineSessionContext sessionContext2)
  {
    // The first context set wins; later calls leave it unchanged until invalidate clears it.
    if (this.sessionContext == null)
      this.sessionContext = sessionContext2;
  }

  public void removeValue(String key)
  {
    if (key == null) {
      throw new IllegalArgumentException("Key to be removed cannot be null");
    }
    Object value = this.values.remove(key);
    if ((value instanceof SSLSessionBindingListener))
      ((SSLSessionBindingListener)value).valueUnbound(new SSLSessionBindingEvent(this, key));
  }

  // Most recently accessed sessions sort first.
  public int compareTo(Object otherSession)
  {
    SslSessionImpl sess = (SslSessionImpl)otherSession;
    int rv = 0;
    // Example: a session last accessed at time 200 compared with one at 100 returns -1; equal
    // times return 0.
    if (getLastAccessedTime() > sess.getLastAccessedTime())
      rv = -1;
    else if (getLastAccessedTime() < sess.getLastAccessedTime()) {
      rv = 1;
    }
    return rv;
  }

  public String toString()
  {
    // The id is printed in hex next to the suite name.
    return "[Session ID [" + Hex.toHexString(this.sessionId, 0, this.sessionId.length) + "], " + getCipherSuite() + "]";
  }

  int getBufferSize()
  {
    return this.bufferSize;
  }

  void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  public void setSuiteBStatus(SuiteBMode.ConnectionStatus suiteBStatus)
  {
    this.suiteBStatus = suiteBStatus;
  }

  public SuiteBMode.ConnectionStatus getSuiteBStatus()
  {
    return this.suiteBStatus;
  }

  public synchronized void setSessionTicket(byte[] sessionTicket) {
    this.sessionTicket = sessionTicket;
  }

  public synchronized byte[] getSessionTicket() {
    return this.sessionTicket;
  }
}
