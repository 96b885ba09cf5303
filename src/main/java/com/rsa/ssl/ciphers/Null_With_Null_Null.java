package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * The NULL_WITH_NULL_NULL suite: no key exchange, no cipher, no MAC. It may
 * not be enabled.
 */
public final class Null_With_Null_Null
  extends CipherSuiteImple
{
  public static final String CIPHERSUITE_NAME = "Null_With_Null_Null";
  private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("SSL", "NULL_WITH_NULL_NULL");
  public static final CipherSuite INSTANCE = new Null_With_Null_Null();

  public Null_With_Null_Null()
  {
    super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, null, null, null, null, true, true, false, false);
  }
}
