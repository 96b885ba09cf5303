/*
 * Registers the four supported protocol versions by wire code and by name, and narrows them by
 * FIPS 140 and Suite B mode. Each constructor call adds the instance to both lookup maps, so the
 * maps must be declared above the constants, because static fields initialize in textual order.
 * getAllowedVersions picks the permitted list, and filterEnabled turns caller-supplied names into
 * a deduplicated list limited to it. Equality, hashing and ordering all use only the numeric code.
 */
package com.rsa.sslj.tls;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProtocolVersion implements Comparable {
  private static final Map versionsByCode = new HashMap();
  private static final Map versionsByName = new HashMap();
  private final String name;
  public final int code;
  /**
   * Each code packs major and minor version into one value: 768 is 3 in the high byte and 0 in the
   * low byte, and each later version adds one.
   */
  public static final ProtocolVersion SSL_V3 = new ProtocolVersion("SSLv3", 768);
  public static final ProtocolVersion TLS_V1_0 = new ProtocolVersion("TLSv1", 769);
  public static final ProtocolVersion TLS_V1_1 = new ProtocolVersion("TLSv1.1", 770);
  public static final ProtocolVersion TLS_V1_2 = new ProtocolVersion("TLSv1.2", 771);
  /**
   * These lists cannot be modified, so callers that need to change a returned list must copy it
   * first.
   */
  private static final List ALL_VERSIONS = toUnmodifiableList(new ProtocolVersion[]{SSL_V3, TLS_V1_0, TLS_V1_1, TLS_V1_2});
  private static final List TLS_VERSIONS = toUnmodifiableList(new ProtocolVersion[]{TLS_V1_0, TLS_V1_1, TLS_V1_2});
  private static final List SUITE_B_VERSIONS = toUnmodifiableList(new ProtocolVersion[]{TLS_V1_2});

  private ProtocolVersion(String name, int code) {
    this.name = name;
    this.code = code;
    versionsByCode.put(new Integer(code), this);
    versionsByName.put(name, this);
  }

  private static List toUnmodifiableList(ProtocolVersion[] versions) {
    return Collections.unmodifiableList(Arrays.asList(versions));
  }

  /**
   * Suite B takes precedence over FIPS: with both on, only TLSv1.2 is allowed; with FIPS alone,
   * SSLv3 is dropped; with neither, all four are returned.
   */
  public static List getAllowedVersions(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
    boolean suiteBEnabled = SuiteBMode.isSuiteBMode(suiteBMode);
    if (!FIPS140Mode.isFIPSMode(fipsMode) && !suiteBEnabled) {
      return ALL_VERSIONS;
    } else if (suiteBEnabled) {
      return SUITE_B_VERSIONS;
    } else {
      return TLS_VERSIONS;
    }
  }

  public int getCode() {
    return this.code;
  }

  public String toString() {
    return this.name;
  }

  /**
   * Returns null for any code not registered here, such as 772.
   */
  public static ProtocolVersion fromCode(int code) {
    return (ProtocolVersion) versionsByCode.get(new Integer(code));
  }

  public static ProtocolVersion fromName(String name) {
    if (name == null) {
      throw new IllegalArgumentException("Enable protocol cannot be null.");
    } else {
      return (ProtocolVersion) versionsByName.get(name);
    }
  }

  /**
   * Keeps each version once, in first-seen order, and returns a mutable list. An unknown name
   * throws, except "SSLv2" outside FIPS mode, which is skipped. For example, {"TLSv1","TLSv1"}
   * under Suite B yields [TLSv1], retainAll then empties the list, and the method throws.
   */
  public static List filterEnabled(String[] names, FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
    if (names == null) {
      throw new IllegalArgumentException("Array of enabled protocols is null.");
    } else if (names.length == 0) {
      throw new IllegalArgumentException("Array of enabled protocols is empty.");
    } else {
      List list = new ArrayList(names.length);
      List allowed = getAllowedVersions(fipsMode, suiteBMode);

      for (int i = 0; i < names.length; ++i) {
        ProtocolVersion version = fromName(names[i]);
        if (version == null) {
          if (!names[i].equals("SSLv2") || FIPS140Mode.isFIPSMode(fipsMode)) {
            throw new IllegalArgumentException(new StringBuffer().append("Unsupported protocol ").append(names[i]).toString());
          }
        } else if (!list.contains(version)) {
          list.add(version);
        }
      }

      list.retainAll(allowed);
      if (list.isEmpty()) {
        throw new IllegalArgumentException("No protocols enabled after filtering based on FIPS 140 and SuiteB mode and removing unsupported protocols");
      } else {
        return list;
      }
    }
  }

  public int hashCode() {
    return this.code;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (this.getClass() != obj.getClass()) {
      return false;
    } else {
      ProtocolVersion other = (ProtocolVersion) obj;
      if (this.code != other.code) {
        return false;
      } else {
        return true;
      }
    }
  }

  public int compareTo(Object obj) {
    ProtocolVersion other = (ProtocolVersion) obj;
    // Codes are small, so the subtraction cannot overflow; an argument of another type throws
    // ClassCastException.
    return this.code - other.code;
  }
}
