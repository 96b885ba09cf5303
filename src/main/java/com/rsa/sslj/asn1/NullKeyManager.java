package com.rsa.sslj.asn1;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Singleton key manager that provides no keys or certificates.
 */
public final class NullKeyManager implements X509KeyManager {
   
    /**
     * The only instance: the constructor is private and the class holds no state, so it can be
     * shared freely.
     */
    public static final NullKeyManager instance =
        new NullKeyManager();
    
    private NullKeyManager() {
    }
    
    /**
     * Every method returns null. Under the X509KeyManager contract this means no alias is chosen
     * and no key, chain or alias list exists, so no local certificate is ever offered.
     */
    @Override
    public String chooseClientAlias (
        String[] keyType,
        Principal[] issuers,
        Socket socket) {
        
        /* Return 'null' to indicate no key is available. */
        return null;
    }
    
    @Override
    public String chooseServerAlias (
        String keyType,
        Principal[] issuers,
        Socket socket) {
        
        /* Return 'null' to indicate no key is available. */
        return null;
    }
    
    @Override
    public X509Certificate[] getCertificateChain (String alias) {
        /* Return 'null' to indicate no certificates for certain alias. */
        return null;
    }
    
    @Override
    public String[] getClientAliases (String keyType, Principal[] issuers) {
        /* Return 'null' to indicate no client aliases. */
        return null;
    }
    
    @Override
    public PrivateKey getPrivateKey (String alias) {
        /* Return 'null' to indicate no key for certain alias. */
        return null;
    }
    
    @Override
    public String[] getServerAliases (String keyType, Principal[] issuers) {
        /* Return 'null' to indicate no server aliases available. */
        return null;
    }
}
