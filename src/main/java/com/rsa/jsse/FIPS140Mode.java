package com.rsa.jsse;

import com.rsa.sslj.asn1.CryptoContext;

/**
 * FIPS140Mode is a simple enum that specifies whether a SSLJ implementation
 * is running using FIPS 140-2 mode or not.
 * 
 */

public final class FIPS140Mode {
  private static final int VERSION = 1;
  
  /**
   * Must stay above the mode constants. Static fields initialize in textual order, and each
   * constructor call stores into this array. A length of 5 covers values 0 to 4.
   */
  private static final FIPS140Mode[] modesByValue = new FIPS140Mode[5];

  /**
   * FIPS 140 mode, value 0.
   */
  public static final FIPS140Mode FIPS140_MODE =
      new FIPS140Mode("FIPS140", fips140Value());

  /**
   * Non-FIPS 140 mode, value 1.
   */
  public static final FIPS140Mode NON_FIPS140_MODE =
      new FIPS140Mode("NON_FIPS140", nonFips140Value());

  /**
   * FIPS 140 mode for the SSL implementation, value 2.
   */
  public static final FIPS140Mode FIPS140_SSL_MODE =
      new FIPS140Mode("FIPS140_SSL", fips140SslValue());

  /**
   * FIPS 140 mode with ECC algorithms, value 3.
   */
  public static final FIPS140Mode FIPS140_ECC_MODE =
      new FIPS140Mode("FIPS140_ECC", fips140EccValue());

  /**
   * FIPS 140 mode for the SSL implementation with ECC algorithms, value 4.
   */
  public static final FIPS140Mode FIPS140_SSL_ECC_MODE =
      new FIPS140Mode("FIPS140_SSL_ECC", fips140SslEccValue());

  private int value;
  private String name;

  private FIPS140Mode(final String name, final int value) {
    this.value = value;
    this.name = name;
    // A second mode with the same value would replace the first one in this lookup table.
    modesByValue[value] = this;
  }

  /**
   * Get the name of the mode.
   * 
   * @return the name is returned
   */
  public String getName() {
    return name;
  }

  /**
   * Get the value of the mode.
   * 
   * @return the value is returned
   */
  public int getValue() {
    return value;
  }

  /**
   * Get a <code>String</code> representation of the mode.
   * 
   * @return a <code>String</code> representation is returned
   */
  @Override
  public String toString() {
    return name;
  }

  /**
   * Is this a FIPS mode?
   * 
   * @param mode
   *          a FIPS140 mode
   * @return <code>true</code> if mode is not null and not NON_FIPS140_MODE,
   *         else <code>false</code>
   */
  public static boolean isFIPSMode(final FIPS140Mode mode) {
    // Identity comparison is enough because the constructor is private and only the five constants
    // exist. A null mode yields false.
    return mode != null && mode != NON_FIPS140_MODE;
  }

  /**
   * Lookup the FIPS140Mode.
   * 
   * @param value
   *          value of the desired mode
   * @return looks up the associated mode and returns it
   */
  public static FIPS140Mode lookup(final int value) {
    // A value outside 0 to 4 throws ArrayIndexOutOfBoundsException. Every value in that range is
    // filled, so none of them returns null.
    return modesByValue[value];
  }

  /**
   * Both branches return the same number, so the mode values never depend on JSAFE_PRESENT.
   */
  private static int nonFips140Value() {
    if (CryptoContext.JSAFE_PRESENT) {
      return 1;
    } else {
      return 1;
    }
  }

  private static int fips140Value() {
    if (CryptoContext.JSAFE_PRESENT) {
      return 0;
    } else {
      return 0;
    }
  }

  private static int fips140SslValue() {
    if (CryptoContext.JSAFE_PRESENT) {
      return 2;
    } else {
      return 2;
    }
  }

  private static int fips140EccValue() {
    if (CryptoContext.JSAFE_PRESENT) {
      return 3;
    } else {
      return 3;
    }
  }

  private static int fips140SslEccValue() {
    if (CryptoContext.JSAFE_PRESENT) {
      return 4;
    } else {
      return 4;
    }
  }
}
