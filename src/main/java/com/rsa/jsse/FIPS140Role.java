package com.rsa.jsse;

/**
 * FIPS140Role is a simple enum that specifies the FIPS 140-2 role an SSLJ
 * implementation takes on with its crypto module.
 */
public final class FIPS140Role {

  private static final FIPS140Role[] rolesByValue = new FIPS140Role[2];

  /**
   * The user role, value 0.
   */
  public static final FIPS140Role USER_ROLE = new FIPS140Role("USER", 0);

  /**
   * The crypto officer role, value 1.
   */
  public static final FIPS140Role CRYPTO_OFFICER_ROLE = new FIPS140Role("CRYPTO_OFFICER", 1);

  private final int value;
  private final String name;

  private FIPS140Role(final String name, final int value) {
    this.value = value;
    this.name = name;
    rolesByValue[value] = this;
  }

  /**
   * Get the name of the role.
   *
   * @return the name is returned
   */
  public String getName() {
    return name;
  }

  /**
   * Get the value of the role.
   *
   * @return the value is returned
   */
  public int getValue() {
    return value;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Lookup the FIPS140Role.
   *
   * @param value
   *          value of the desired role
   * @return the associated role
   */
  public static FIPS140Role lookup(final int value) {
    return rolesByValue[value];
  }
}
