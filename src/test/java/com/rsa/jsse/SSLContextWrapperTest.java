/*
 * Checks that PKCS#11 session parameters passed to the wrapper's init are kept by its SPI as the
 * very same array.
 */
package com.rsa.jsse;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import org.junit.jupiter.api.Test;

/** PKCS#11 session parameters given to the wrapper reach the context. */
class SSLContextWrapperTest {

  @Test
  void pkcs11ParametersReachTheContext() throws Exception {
    PKCS11SessionParameterSpec[] specs = {
      new PKCS11SessionParameterSpec("/usr/lib/libpkcs11.so", "token", "pin".toCharArray()) };
    SSLContextWrapper wrapper = SSLContextWrapper.getInstance(new JsseProvider());
    // No key managers, trust managers or random source are given; only the PKCS#11 specs are
    // passed.
    wrapper.init(null, null, null, specs);
    assertSame(specs, wrapper.spi.getPkcs11Params());
  }
}
