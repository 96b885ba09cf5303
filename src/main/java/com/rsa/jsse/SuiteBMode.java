package com.rsa.jsse;

/**
 * SuiteBMode specifies whether an SSLJ provider runs in Suite B mode
 * (RFC 6460), at which security level and how strictly it is enforced.
 */
public final class SuiteBMode {

  /** The Suite B security levels, in order of preference. */
  public enum SecurityLevel {
    NONE, LEVEL_128, LEVEL_192, LEVEL_128_AND_192, LEVEL_192_AND_128
  }

  /** Whether only Suite B is allowed, or Suite B is preferred. */
  public enum EnforcementLevel {
    STRICT, PREFERRED
  }

  /** The Suite B status of a negotiated connection. */
  public enum ConnectionStatus {
    NOT_SUITEB, SUITEB_128, SUITEB_192, SUITEB_128_TRANSITIONAL, SUITEB_192_TRANSITIONAL
  }

  /** Suite B off. */
  public static final SuiteBMode NON_SUITEB_MODE =
      new SuiteBMode(SecurityLevel.NONE, EnforcementLevel.PREFERRED);

  /** Suite B, 128 bit security level, strictly enforced. */
  public static final SuiteBMode SUITEB_MODE_128 =
      new SuiteBMode(SecurityLevel.LEVEL_128, EnforcementLevel.STRICT);

  /** Suite B, 192 bit security level, strictly enforced. */
  public static final SuiteBMode SUITEB_MODE_192 =
      new SuiteBMode(SecurityLevel.LEVEL_192, EnforcementLevel.STRICT);

  private final SecurityLevel securityLevel;
  private final EnforcementLevel enforcementLevel;

  /**
   * Create a Suite B mode.
   *
   * @param securityLevel the security level(s) to use
   * @param enforcementLevel strict or preferred
   */
  public SuiteBMode(final SecurityLevel securityLevel, final EnforcementLevel enforcementLevel) {
    this.securityLevel = securityLevel;
    this.enforcementLevel = enforcementLevel;
  }

  public SecurityLevel getSecurityLevel() {
    return securityLevel;
  }

  public EnforcementLevel getEnforcementLevel() {
    return enforcementLevel;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof SuiteBMode && ((SuiteBMode) o).securityLevel == securityLevel
        && ((SuiteBMode) o).enforcementLevel == enforcementLevel;
  }

  @Override
  public int hashCode() {
    return securityLevel.hashCode() * 31 + enforcementLevel.hashCode();
  }

  @Override
  public String toString() {
    return securityLevel == SecurityLevel.NONE ? "NON_SUITEB" : "SUITEB_" + securityLevel + "_" + enforcementLevel;
  }
}
