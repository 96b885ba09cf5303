package com.rsa.sslj.context;

import com.rsa.jsse.engine.util.Debug;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * This class provides the SSLContext interface used to instantiate
 * default SSLContext objects.
 *
 */
public class DefaultSSLContext extends ContextSpiBase {

  /**
   * Default SSLContext constructor.
   * @param config The configuration
   */
  public DefaultSSLContext(KeyManagerConfig config) throws Exception {
    // The base constructor runs first. Setup then calls super.engineInit directly, because this
    // class's own engineInit always throws.
    super(config);
    try {
      if (Debug.defaultCtx) {
        Debug.println("Default SSLContext initialization");
      }
      /**
       * To initialize the default SSLContext, use the key managers from the
       * system properties and the default trust managers.
       */
      super.engineInit(
        loadKeyManagers(config),    // KeyManager[]
        loadTrustManagers(config),  // TrustManager[]
        null);                      // null SecureRandom
    } catch (Exception e) {
      if (Debug.defaultCtx) {
        Debug.println("Exception while initializing default context" +
          e.getMessage());
      }
      // The original exception is rethrown unchanged after the debug message.
      Exception f = e;
      throw f;
    }
  }

  /**
   * The default context's managers are fixed at construction, so any later init is refused.
   */
  @Override
  public void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
    throws KeyManagementException
  {
    throw new KeyManagementException(
      "Key managers, trust managers already initialized with default settings");
  }

  /**
   * Retrieves applicable key managers.
   * @param config The configuration
   * @return The key managers
   */
  static KeyManager[] loadKeyManagers(KeyManagerConfig config)
    throws Exception
  {
    KeyStore       ks = null;
    String         kStoreName;
    String         kStoreType;
    String         kStorePasswd;
    String         kStoreProviderName;
    FileInputStream fis;
    char[]         kStorePassword = null;

    KeyManagerFactoryImpl kmf;

    /**
     * Read the key store name and type from the system properties.
     * The key store is only loaded if a name is given.
     */
    kStoreName = System.getProperty("javax.net.ssl.keyStore", "");
    kStoreType = System.getProperty("javax.net.ssl.keyStoreType",
                                    KeyStore.getDefaultType());

    if (Debug.defaultCtx) {
      Debug.println("Key Store: " + kStoreName);
      Debug.println("Key Store type: " + kStoreType);
    }
    // With no key store name, ks and the password stay null, and the key manager factory is
    // initialized with a null store.
    if (kStoreName != null && kStoreName.length() > 0) {
      // Get user-defined system properties.
      kStorePasswd = System.getProperty("javax.net.ssl.keyStorePassword", "");
      kStoreProviderName =
        System.getProperty("javax.net.ssl.keyStoreProvider", "");

      // Instantiate a FileInputStream to load in the keystore
      fis = new FileInputStream(kStoreName);

      if (kStoreProviderName.length() > 0) {
        ks = KeyStore.getInstance(kStoreType, kStoreProviderName);
      } else {
        ks = KeyStore.getInstance(kStoreType);
      }

      // A missing password property gives an empty char array, not null.
      kStorePassword = kStorePasswd.toCharArray();

      ks.load(fis, kStorePassword);

      if (Debug.defaultCtx) {
        Debug.println("Key Store provider: " + ks.getProvider().getName());
      }
    }

    if (Debug.defaultCtx) {
      Debug.println("Initializing key managers");
    }
    kmf = new KeyManagerFactoryImpl(config);
    kmf.engineInit(ks, kStorePassword);
    return kmf.engineGetKeyManagers();
  }

  /**
   * Retrieves applicable trust managers
   * @param config The configuration
   * @return The trust managers.
   */
  static TrustManager[] loadTrustManagers(KeyManagerConfig config)
    throws Exception
  {
    TrustManager[] de;

    de = TrustManagerLoader.createTrustManagers(
        ManagerFactoryBase.getDefaultTrustStore(), config);

    // With no trust managers from the default trust store, the context falls back to the single
    // default trust manager.
    if (de == null) {
      de = new TrustManager[1];
      de[0] = DefaultTrustManager.INSTANCE;
    }

    return de;
  }
}
