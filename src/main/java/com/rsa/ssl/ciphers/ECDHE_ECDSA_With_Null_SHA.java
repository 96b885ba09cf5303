/*
 * Defines the ECDHE_ECDSA_With_Null_SHA suite through constructor arguments alone, plus a shared
 * INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDHE_ECDSA_With_Null_SHA
  extends CipherSuiteImple
{
  public static final String CIPHERSUITE_NAME = "ECDHE_ECDSA_With_Null_SHA";
  private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDHE_ECDSA_WITH_NULL_SHA");
  public static final CipherSuite INSTANCE = new ECDHE_ECDSA_With_Null_SHA();
  
  public ECDHE_ECDSA_With_Null_SHA()
  {
    // Passes null as the cipher, and its first boolean is true, unlike the ECDHE_ECDSA classes
    // that name a cipher.
    super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", null, "SHA1", true, false, true, true);
  }
}
