package com.rsa.sslj.asn1;

public final class t {
  private static final boolean available = probeNestedClass();

  // True when the nested probe class cannot be loaded under this name.
  private static boolean probeNestedClass() {
    try {
      Class.forName("com.rsa.sslj.x.t$a");
      return false;
    } catch (ClassNotFoundException e) {
      return true;
    }
  }

  private t() {
  }

  public static boolean isAvailable() {
    return available;
  }

  static class a {
  }
}
