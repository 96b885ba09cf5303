package com.rsa.jsse;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.VersionInfo;
import com.rsa.sslj.asn1.AlgorithmEntry;
import com.rsa.sslj.asn1.CertPathTrustManagerFactory;
import com.rsa.sslj.asn1.CryptoContext;
import com.rsa.sslj.asn1.DefaultSslContext;
import com.rsa.sslj.asn1.EngineFactory;
import com.rsa.sslj.asn1.RsaKeyManagerFactory;
import com.rsa.sslj.asn1.SslContextSpi;
import com.rsa.sslj.asn1.StrictSuiteBTrustManagerFactory;
import com.rsa.sslj.asn1.SuiteBTrustManagerFactory;
import com.rsa.sslj.asn1.TrustManagerFactoryImpl;

import java.security.Provider;

/**
 * The RSA JSSE provider. Add it to the JDK with
 * <code>Security.addProvider(new JsseProvider())</code> or a
 * <code>security.provider.N=com.rsa.jsse.JsseProvider</code> line; its
 * name is "RsaJsse", or "RsaJsse/&lt;mode&gt;/&lt;role&gt;" when a FIPS 140 mode,
 * role or Suite B mode is given.
 */
public final class JsseProvider extends Provider {

  private static final long serialVersionUID = 1L;

  /** The services: type, algorithm, implementation and aliases. */
  private static final AlgorithmEntry[] ENTRIES = {
    new AlgorithmEntry("SSLContext", "TLS", SslContextSpi.class,
        new String[] { "SSL", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" }, true),
    new AlgorithmEntry("SSLContext", "Default", DefaultSslContext.class, new String[0], true),
    new AlgorithmEntry("KeyManagerFactory", "X509", RsaKeyManagerFactory.class, new String[0], true),
    new AlgorithmEntry("TrustManagerFactory", "PKIX", CertPathTrustManagerFactory.class, new String[0], true),
    new AlgorithmEntry("TrustManagerFactory", "X509V1", TrustManagerFactoryImpl.class, new String[0], true),
    new AlgorithmEntry("TrustManagerFactory", "PKIX-SuiteB", SuiteBTrustManagerFactory.class, new String[0], true),
    new AlgorithmEntry("TrustManagerFactory", "PKIX-SuiteBTLS", StrictSuiteBTrustManagerFactory.class, new String[0], true),
  };

  /** The crypto context the services are built with. */
  final transient CryptoContext cryptoContext;

  private final transient FIPS140Role fips140Role;

  /** A provider with the crypto module's FIPS 140 mode and role, Suite B off. */
  public JsseProvider() {
    this(CryptoContext.create(), CryptoContext.getDefaultRole());
  }

  /** A provider in the given FIPS 140 mode. */
  public JsseProvider(final FIPS140Mode mode) {
    this(CryptoContext.create(mode), CryptoContext.getDefaultRole());
  }

  /** A provider in the given Suite B mode. */
  public JsseProvider(final SuiteBMode suiteBMode) {
    this(CryptoContext.create(suiteBMode), CryptoContext.getDefaultRole());
  }

  /** A provider in the given FIPS 140 and Suite B modes. */
  public JsseProvider(final FIPS140Mode mode, final SuiteBMode suiteBMode) {
    this(CryptoContext.create(mode, suiteBMode), CryptoContext.getDefaultRole());
  }

  /** A provider in the given FIPS 140 mode and role. */
  public JsseProvider(final FIPS140Mode mode, final FIPS140Role role) {
    this(CryptoContext.create(mode, role), role);
  }

  /** A provider in the given FIPS 140 mode and role and Suite B mode. */
  public JsseProvider(final FIPS140Mode mode, final FIPS140Role role, final SuiteBMode suiteBMode) {
    this(CryptoContext.create(mode, role, suiteBMode), role);
  }

  private JsseProvider(final CryptoContext context, final FIPS140Role role) {
    super(context.providerName, VersionInfo.getVersionNumber(), VersionInfo.getFullVersionString()
        + " JSSE provider (SSLContext, KeyManagerFactory, TrustManagerFactory)");
    this.cryptoContext = context;
    this.fips140Role = role;
    for (int i = 0; i < ENTRIES.length; i++) {
      EngineFactory.DEFAULT.configure(this, ENTRIES[i], context);
    }
  }

  /** Registers a service; public so the engine factories can register. */
  @Override
  public synchronized void putService(final Service s) {
    super.putService(s);
  }

  public SuiteBMode getSuiteBMode() {
    return cryptoContext.suiteBMode;
  }

  public FIPS140Mode getFips140Mode() {
    return cryptoContext.fipsMode != null ? cryptoContext.fipsMode : FIPS140Mode.NON_FIPS140_MODE;
  }

  public FIPS140Role getFips140Role() {
    return fips140Role;
  }

  public JsafeJCE getProvider() {
    return cryptoContext.jsafeJce;
  }
}
