/*
 * Defines the ECDHE_RSA_With_RC4_128_SHA suite through constructor arguments alone, plus a shared
 * INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDHE_RSA_With_RC4_128_SHA
  extends CipherSuiteImple
{
  public static final String CIPHERSUITE_NAME = "ECDHE_RSA_With_RC4_128_SHA";
  private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDHE_RSA_WITH_RC4_128_SHA");
  public static final CipherSuite INSTANCE = new ECDHE_RSA_With_RC4_128_SHA();
  
  public ECDHE_RSA_With_RC4_128_SHA()
  {
    // Its last boolean is false, as in the ECDSA RC4 class; every other ECDHE_RSA class passes
    // true there.
    super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "ECDH", "RSA", "RC4", "SHA1", false, false, true, false);
  }
}
