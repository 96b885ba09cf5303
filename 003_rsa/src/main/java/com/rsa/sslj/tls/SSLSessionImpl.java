/*
 * Records one TLS session: its id, cipher suite, protocol version, timing, peer and local
 * certificates, extension bindings and application values. Sessions come from the two factories.
 * When a SessionCache adds a session it attaches itself as the context, so invalidate removes the
 * session from that cache by id. Comparison orders sessions by last access, which the cache relies
 * on when evicting, and value puts and removals notify SSLSessionBindingListener values.
 */
package com.rsa.sslj.tls;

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

public final class SSLSessionImpl
    implements Comparable, SSLSession
{

  /**
   * The id is 32 bytes drawn from the given SecureRandom. newSession instead takes an id chosen by
   * the caller.
   */
  public static SSLSessionImpl newRandomSession(int versionCode, CipherSuite2 cipherSuite, SecureRandom sr, String host, int port)
  {
    assert sr != null;
    byte result[] = new byte[32];
    sr.nextBytes(result);
    return new SSLSessionImpl(versionCode, cipherSuite, result, host, port);
  }

  public static SSLSessionImpl newSession(int versionCode, CipherSuite2 cipherSuite, byte id[], String host, int port)
  {
    return new SSLSessionImpl(versionCode, cipherSuite, id, host, port);
  }

  private SSLSessionImpl(int versionCode, CipherSuite2 cipherSuite, byte id[], String host, int port)
  {
    // With this default, getApplicationBufferSize reports 16704 and getPacketBufferSize reports
    // 16709.
    bufferSize = 16384;
    // An unknown version code yields null, which trips the assertion when assertions are enabled.
    protocolVersion = ProtocolVersion.fromCode(versionCode);
    assert protocolVersion != null;
    creationTime = System.currentTimeMillis();
    suite = cipherSuite;
    assert id != null;
    // The id is copied here and again in getId, so neither the creator nor later callers can alter
    // the bytes the cache keys this session by.
    this.id = (byte[])id.clone();
    peerHost = host;
    peerPort = port;
    // Values use a synchronized map because their accessors do not lock the session. Bindings use
    // a plain map guarded by the synchronized putBinding and getBinding.
    values = Collections.synchronizedMap(new HashMap());
    bindings = new HashMap();
    if(SslDebug.sessionTrace)
      SslDebug.log((new StringBuffer()).append("*** Session created: \n").append(toString()).toString());
  }

  public byte[] getExtraData()
  {
    return extraData;
  }

  public void setExtraData(byte d[])
  {
    extraData = d;
  }

  /**
   * Holds one binding per extension type; a second put for the same type replaces the first.
   */
  public synchronized void putBinding(ExtensionType extensionType, TlsMessage binding)
  {
    bindings.put(extensionType, binding);
  }

  public synchronized TlsMessage getBinding(ExtensionType extensionType)
  {
    return (TlsMessage)bindings.get(extensionType);
  }

  public int getApplicationBufferSize()
  {
    return bufferSize + 320;
  }

  public String getCipherSuite()
  {
    return suite.getName();
  }

  public CipherSuite2 getSuite()
  {
    return suite;
  }

  public long getCreationTime()
  {
    return creationTime;
  }

  public byte[] getId()
  {
    return (byte[])id.clone();
  }

  public long getLastAccessedTime()
  {
    // Until a non-zero access time is set, the creation time stands in, so a fresh session sorts
    // by when it was made.
    return lastAccessedTime == 0L ? creationTime : lastAccessedTime;
  }

  public synchronized void setLastAccessedTime(long time)
  {
    lastAccessedTime = time;
  }

  public Certificate[] getLocalCertificates()
  {
    return localCertificates;
  }

  public void setLocalCertificates(X509Certificate certs[])
  {
    localCertificates = certs;
  }

  public Principal getLocalPrincipal()
  {
    // Subject of the first local certificate, or null when none has been set.
    return localCertificates != null ? localCertificates[0].getSubjectX500Principal() : null;
  }

  public int getPacketBufferSize()
  {
    return bufferSize + 320 + 5;
  }

  /**
   * Converts each peer certificate to the legacy javax.security.cert form by re-parsing its
   * encoding. A failure on any one aborts, with the cause message appended directly after the
   * fixed text.
   */
  public javax.security.cert.X509Certificate[] getPeerCertificateChain()
      throws SSLPeerUnverifiedException
  {
    if(peerCertificates == null)
      throw new SSLPeerUnverifiedException("Peer not authenticated");
    javax.security.cert.X509Certificate x509Certs[] = new javax.security.cert.X509Certificate[peerCertificates.length];
    for(int i = 0; i < peerCertificates.length; i++)
      try
      {
        x509Certs[i] = javax.security.cert.X509Certificate.getInstance(peerCertificates[i].getEncoded());
      }
      catch(CertificateException ce)
      {
        throw new SSLPeerUnverifiedException((new StringBuffer()).append("Peer not authenticated").append(ce.getMessage()).toString());
      }
      catch(CertificateEncodingException ce)
      {
        throw new SSLPeerUnverifiedException((new StringBuffer()).append("Peer not authenticated").append(ce.getMessage()).toString());
      }

    return x509Certs;
  }

  public Certificate[] getPeerCertificates()
      throws SSLPeerUnverifiedException
  {
    if(peerCertificates == null)
      throw new SSLPeerUnverifiedException("Peer not authenticated");
    else
      return (Certificate[])peerCertificates.clone();
  }

  // Only the first chain set is kept.
  public void setPeerCertificates(X509Certificate certs[])
  {
    if(peerCertificates == null)
      peerCertificates = (X509Certificate[])certs.clone();
  }

  public String getPeerHost()
  {
    return peerHost;
  }

  public int getPeerPort()
  {
    return peerPort;
  }

  public Principal getPeerPrincipal()
      throws SSLPeerUnverifiedException
  {
    if(peerCertificates == null)
      throw new SSLPeerUnverifiedException("Peer not authenticated");
    else
      return peerCertificates[0].getSubjectX500Principal();
  }

  public String getProtocol()
  {
    return protocolVersion.toString();
  }

  public ProtocolVersion getProtocolVersion()
  {
    return protocolVersion;
  }

  public SSLSessionContext getSessionContext()
  {
    return sessionContext;
  }

  public Object getValue(String key)
  {
    if(key == null)
      throw new IllegalArgumentException("Key is null");
    else
      return values.get(key);
  }

  public String[] getValueNames()
  {
    List valueList = new ArrayList(values.keySet());
    String valueNames[] = new String[valueList.size()];
    valueNames = (String[])valueList.toArray(valueNames);
    return valueNames;
  }

  /**
   * After removing itself from its cache, the session drops the context, so a later call does not
   * touch the cache again. The flag alone makes isValid false, even for sessions that were never
   * cached.
   */
  public synchronized void invalidate()
  {
    invalidated = true;
    if(SslDebug.sessionTrace)
      SslDebug.log((new StringBuffer()).append("***Session invalidated: \n").append(toString()).toString());
    if(sessionContext != null)
    {
      sessionContext.removeSession(id);
      sessionContext = null;
    }
  }

  public synchronized boolean isValid()
  {
    // A zero-length id, as in NULL_SESSION, is never valid.
    return id.length > 0 && !invalidated;
  }

  public void putValue(String key, Object value)
  {
    if(key == null || value == null)
    {
      throw new IllegalArgumentException("The key and/or value cannot be null");
    } else
    {
      // When a value is replaced, the old one gets valueUnbound before the new one gets
      // valueBound. Putting the same listener object again fires both on it.
      Object oldValue = values.put(key, value);
      if(oldValue instanceof SSLSessionBindingListener)
        ((SSLSessionBindingListener)oldValue).valueUnbound(new SSLSessionBindingEvent(this, key));
      if(value instanceof SSLSessionBindingListener)
        ((SSLSessionBindingListener)value).valueBound(new SSLSessionBindingEvent(this, key));
      return;
    }
  }

  public void attachContext(SessionCache context)
  {
    // The first cache kept here stays until invalidate clears it.
    if(sessionContext == null)
      sessionContext = context;
  }

  public void removeValue(String key)
  {
    if(key == null)
      throw new IllegalArgumentException("Key to be removed cannot be null");
    Object oldValue = values.remove(key);
    if(oldValue instanceof SSLSessionBindingListener)
      ((SSLSessionBindingListener)oldValue).valueUnbound(new SSLSessionBindingEvent(this, key));
  }

  // Most recently accessed sessions sort first.
  public synchronized int compareTo(Object sess)
  {
    // For example, a session last used at 200 compared with one used at 100 gives -1, and equal
    // times give 0. Only the receiver is locked.
    SSLSessionImpl ei = (SSLSessionImpl)sess;
    int result = 0;
    if(getLastAccessedTime() > ei.getLastAccessedTime())
      result = -1;
    else
    if(getLastAccessedTime() < ei.getLastAccessedTime())
      result = 1;
    return result;
  }

  public String toString()
  {
    return (new StringBuffer()).append("[Session ID [").append(ByteFormatter.toHex(id, 0, id.length)).append("], ").append(getCipherSuite()).append("]").toString();
  }

  int getBufferSize()
  {
    return bufferSize;
  }

  void setBufferSize(int size)
  {
    // Changes what both buffer-size getters report, since each adds a fixed amount to this value.
    bufferSize = size;
  }

  private byte id[];
  private CipherSuite2 suite;
  private byte extraData[];
  private ProtocolVersion protocolVersion;
  private long creationTime;
  private long lastAccessedTime;
  private String peerHost;
  private int peerPort;
  private boolean invalidated;
  private Map values;
  private X509Certificate peerCertificates[];
  private X509Certificate localCertificates[];
  private SessionCache sessionContext;
  private Map bindings;
  private int bufferSize;
  public static final SSLSessionImpl NULL_SESSION;
  private static final String PEER_NOT_AUTHENTICATED = "Peer not authenticated";

  static
  {
    // Placeholder with an empty id, null host and port -1. It is never valid, and addSession would
    // index it by id only.
    NULL_SESSION = newSession(ProtocolVersion.SSL_V3.getCode(), CipherSuite2.NULL_SUITE, new byte[0], null, -1);
  }

}
