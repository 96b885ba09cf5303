/*
 * Fixed set of four authentication kinds, each pairing a one-byte code with a display name; the
 * private constructor keeps the set closed.
 */
package com.rsa.sslj.handshake;

public final class AuthType
{
  public static final AuthType ANON = new AuthType((byte)0, "ANON");

  public static final AuthType RSA = new AuthType((byte)1, "RSA");

  public static final AuthType DSA = new AuthType((byte)2, "DSA");

  public static final AuthType ECDSA = new AuthType((byte)3, "ECDSA");
  /**
   * Codes 0 to 3 follow declaration order.
   */
  private byte code;
  private String name;

  private AuthType(byte code, String name)
  {
    this.code = code;
    this.name = name;
  }

  public byte getCode() {
    return this.code;
  }

  public String getName() {
    return this.name;
  }
}
