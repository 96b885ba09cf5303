/*
 * Defines the ECDH_ECDSA_With_3DES_EDE_CBC_SHA suite through constructor arguments alone, plus a
 * shared INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDH_ECDSA_With_3DES_EDE_CBC_SHA
  extends CipherSuiteImple
{
  public static final String CIPHERSUITE_NAME = "ECDH_ECDSA_With_3DES_EDE_CBC_SHA";
  private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite INSTANCE = new ECDH_ECDSA_With_3DES_EDE_CBC_SHA();
  
  public ECDH_ECDSA_With_3DES_EDE_CBC_SHA()
  {
    // Differs from an ECDHE_ECDSA call only in the third boolean, which is false for every
    // ECDH_ECDSA class.
    super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", "3DES_EDE/CBC/NoPad", "SHA1", false, false, false, true);
  }
}
