/*
 * Defines the ECDH_Anon_With_Null_SHA suite through constructor arguments alone, plus a shared
 * INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDH_Anon_With_Null_SHA
  extends CipherSuiteImple
{
  public static final String CIPHERSUITE_NAME = "ECDH_Anon_With_Null_SHA";
  private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDH_anon_WITH_NULL_SHA");
  public static final CipherSuite INSTANCE = new ECDH_Anon_With_Null_SHA();
  
  public ECDH_Anon_With_Null_SHA()
  {
    // Both the signature and cipher arguments are null, so the first two booleans are true here.
    super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "ECDH", null, null, "SHA1", true, true, false, true);
  }
}
