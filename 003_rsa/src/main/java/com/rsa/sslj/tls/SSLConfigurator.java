/*
 * Gathers the settings of one SSL configuration and builds socket factories from them. Every
 * public constructor reaches the private one, which takes modes and providers from the config
 * object and sets up a FIPS 140 context when the library reports compliance. It then builds the
 * random source, key store and handshake factory in that order, because each later object receives
 * earlier ones. The context object is built lazily on the first factory request and kept until
 * resetContext clears it. Each factory call also initializes suiteSelector with the current
 * params.
 */
package com.rsa.sslj.tls;

import com.rsa.jcp.RSAJCP;
import com.rsa.jsafe.CryptoJ;
import com.rsa.jsafe.FIPS140Context;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.ssl.CertPathValidationAlgorithm;
import com.rsa.ssl.FIPS140Role;
import com.rsa.ssl.SSLJVersion;
import com.rsa.ssl.SSLParams;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

//public SSLJ internal settings
public final class SSLConfigurator {
    // SSL initializing parameters
    public com.rsa.jsse.g jsseConfig;

    // handles and holders for derived data
    public RSAJCP rsaJcp;
    public JsafeJCE jce;
    public FIPS140Mode fips140Mode;
    private FIPS140Context fipsContext;
    public SuiteBMode suiteBMode;
    private com.rsa.jsse.d jsseContext;

    /**
     * Field initializers run before the constructor body, so these objects receive this while jce,
     * keyMaterial and handshakeFactory are still null.
     */
    public ProtocolHandler protocolHandler = new ProtocolHandler(this);
    public PrivateKeyStore keyMaterial;
    public HandshakeFactory handshakeFactory;
    public RandomSourceHolder randomSource;

    public CipherSuiteSelection sessionCache = new CipherSuiteSelection(this);
    public ClientAuthSetting clientAuth = new ClientAuthSetting(); // client authentication settings
    public int bufferSize = 16384; // default
    /**
     * Its toString is the algorithm name used to create the trust manager in initContext.
     */
    public CertPathValidationAlgorithm certPathValidation = CertPathValidationAlgorithm.PKIX;
    public SessionConfig sessionConfig = new SessionConfig();
    public SessionCache2 suiteSelector = new SessionCache2();

    /**
     * Stays null until setParams is called. Each factory request passes it to suiteSelector as it
     * stands at that moment.
     */
    SSLParams params;

    public SSLConfigurator() {
        this(new com.rsa.jsse.g());
    } // SSLConfigurator()

    public SSLConfigurator(com.rsa.ssl.FIPS140Mode fipsMode) {
        // The public enum is mapped to the internal one by its numeric value through lookup.
        this(new com.rsa.jsse.g(FIPS140Mode.lookup(fipsMode.getValue())));
    } // SSLConfigurator(FIPS140Mode)

    public SSLConfigurator(com.rsa.ssl.SuiteBMode suiteBMode) {
        this(new com.rsa.jsse.g(SuiteBMode.lookup(suiteBMode.getValue())));
    } // SSLConfigurator(SuiteBMode)

    public SSLConfigurator(com.rsa.ssl.FIPS140Mode fipsMode, com.rsa.ssl.SuiteBMode suiteBMode) {
        this(new com.rsa.jsse.g(FIPS140Mode.lookup(fipsMode.getValue()), SuiteBMode.lookup(
            suiteBMode.getValue())));
    } // SSLConfigurator(FIPS140Mode, SuiteBMode)

    public SSLConfigurator(com.rsa.ssl.FIPS140Mode fipsMode,
        FIPS140Role role) {
        this(new com.rsa.jsse.g(FIPS140Mode.lookup(fipsMode.getValue()),
            com.rsa.jsse.FIPS140Role.lookup(role.getValue())));
    } // SSLConfigurator(FIPS140Mode, FIPS140Role)

    public SSLConfigurator(com.rsa.ssl.FIPS140Mode mode,
        FIPS140Role role, com.rsa.ssl.SuiteBMode suiteBMode) {
        this(new com.rsa.jsse.g(FIPS140Mode.lookup(mode.getValue()),
            com.rsa.jsse.FIPS140Role.lookup(role.getValue()),
            SuiteBMode.lookup(suiteBMode.getValue())));
    } // SSLConfigurator(FIPS140Mode, FIPS140Role, SuiteBMode)

    private SSLConfigurator(com.rsa.jsse.g jsseConfig) {
        // Without compliance, fipsContext stays null and is passed as null to RandomSourceHolder
        // and PrivateKeyStore.
        boolean isFips140Available = SSLJVersion.isFIPS140Compliant();

        // retrieve settings specified by the user
        this.jsseConfig = jsseConfig;

        // derived data and objects
        this.suiteBMode = jsseConfig.c();
        this.fips140Mode = jsseConfig.a();

        int fips140CryptoJMode = fips140Mode.getValue();
        int fips140CryptoJRole = jsseConfig.b().getValue();

        this.rsaJcp = jsseConfig.e();
        this.jce = jsseConfig.d();

        if (isFips140Available) {
            try {
                // setMode and setRole chain on the same context. An invalid-use failure is treated
                // as an AssertionError rather than a recoverable error.
                fipsContext = CryptoJ.getFIPS140Context()
                    .setMode(fips140CryptoJMode)
                    .setRole(fips140CryptoJRole);
            } catch (JSAFE_InvalidUseException e) {
                throw new AssertionError(
                    "Implementation Error: JSAFE API FIPS 140 context");
            }
        } // if

        this.randomSource = new RandomSourceHolder(fipsContext);

        // initialize key store & handshake factories
        this.keyMaterial = new PrivateKeyStore(this, jce, rsaJcp, fipsContext, randomSource);
        this.handshakeFactory = new HandshakeFactory(this);
    } // SSLConfigurator(com.rsa.jsse.g)

    public void setParams(SSLParams params) {
        this.params = params;
    } // setParams(SSLParams)

    /**
     * Synchronized so that concurrent first calls build the context only once.
     */
    private synchronized com.rsa.jsse.d getJsseContext() {
        if (jsseContext == null) {
            initContext();
        }

        return jsseContext;
    } // getJsseContext()

    /**
     * The next factory request rebuilds the context. It then reads the key store,
     * certPathValidation and the PKCS #11 sessions as they are at that time.
     */
    void resetContext() {
        jsseContext = null;
    } // resetContext()

    private void initContext() {
        // initializing JSSE context
        try {
            // The field is assigned before the later steps, so each caught failure below sets it
            // back to null and the next request tries again.
            jsseContext = com.rsa.jsse.d.a(jsseConfig);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(
                "Implementation Error: SSLJ / JSSE inconsistent protocol versions");
        }

        // key manager with the local key store
        com.rsa.jsse.f keyMgr;
        try {
            keyMgr = com.rsa.jsse.f.a(jsseConfig);
        } catch (NoSuchAlgorithmException e) {
            jsseContext = null;
            throw new RuntimeException(e);
        }
        try {
            keyMgr.a(keyMaterial.getKeyStore(), PrivateKeyStore.PASSWORD);
        } catch (NoSuchAlgorithmException e) {
            jsseContext = null;
            throw new RuntimeException(e);
        } catch (KeyStoreException e) {
            jsseContext = null;
            throw new RuntimeException(e);
        } catch (UnrecoverableKeyException e) {
            jsseContext = null;
            throw new RuntimeException(e);
        }

        // trust manager for the configured certificate path validation
        com.rsa.jsse.a trustMgr;
        try {
            // The default PKIX setting yields the name "PKIX" here.
            trustMgr = com.rsa.jsse.a.a(certPathValidation.toString(), jsseConfig);
            trustMgr.a(handshakeFactory.getHandshakeHelper());
        } catch (NoSuchAlgorithmException e) {
            jsseContext = null;
            throw new RuntimeException(e);
        } catch (KeyStoreException e) {
            jsseContext = null;
            throw new RuntimeException(e);
        }

        try {
            // The random source and the PKCS #11 sessions are captured as they stand at build
            // time.
            jsseContext.a(keyMgr.a(), trustMgr.a(), randomSource.getRandom(),
                sessionConfig.getPkcs11Sessions());
        } catch (KeyManagementException e) {
            jsseContext = null;
            throw new RuntimeException(e);
        }
    } // initContext()

    public SSLServerSocketFactory getServerSocketFactory() {
        com.rsa.jsse.d jsseCtx = getJsseContext();
        // Server factories pass false here and client factories pass true, and each reads a
        // different value from the context.
        suiteSelector.initialize(params, rsaJcp, jsseCtx.b(), false);
        return jsseCtx.c();
    } // getServerSocketFactory()

    public SSLSocketFactory getSocketFactory() {
        com.rsa.jsse.d jsseCtx = getJsseContext();
        suiteSelector.initialize(params, rsaJcp, jsseCtx.a(), true);
        return jsseCtx.d();
    } // getSocketFactory()
} // class SSLConfigurator
