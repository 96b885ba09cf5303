/*
 * Defines the ECDHE_ECDSA_With_AES_256_GCM_SHA384 suite by the arguments it passes to
 * CipherSuiteImple, and exposes a shared INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDHE_ECDSA_With_AES_256_GCM_SHA384
  extends CipherSuiteImple
{
  public static final String CIPHERSUITE_NAME = "ECDHE_ECDSA_With_AES_256_GCM_SHA384";
  private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
  public static final CipherSuite INSTANCE = new ECDHE_ECDSA_With_AES_256_GCM_SHA384();
  
  public ECDHE_ECDSA_With_AES_256_GCM_SHA384()
  {
    // Same key exchange, signature and flags as the 256-bit CBC SHA384 class; only the cipher
    // string switches to GCM.
    super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", "AES256/GCM/NoPad", "SHA384", false, false, true, true);
  }
}
