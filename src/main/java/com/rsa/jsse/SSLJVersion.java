package com.rsa.jsse;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.sslj.asn1.FipsSupport;

/**
 * This class provides version information on the SSL Java solution and the
 * names of its system properties.
 * 
 */
public final class SSLJVersion {
  /** The multithreaded property name. */
  public static final String MULTITHREADED_PROP = "com.rsa.jsse.multithreaded";
  /** The log file property name. */
  public static final String LOGFILE_PROP = "com.rsa.jsse.logFile";

  /** The SSL/TLS record splitting prop name. */
  public static final String SPLIT_OPTION_PROP = "com.rsa.jsse.split";

  private SSLJVersion() {
    // ensure no one constructs this.
  }


  /**
   * Gets the string representation of this version.
   * 
   * @return the string representation of this version.
   */
  public static String getVersionString() {
    return
        com.rsa.jsse.engine.util.VersionInfo.getVersionLabel();
  }

  /**
   * Gets the product identification.
   * 
   * @return product identification
   */
  public static String getProductID() {
    return
        com.rsa.jsse.engine.util.VersionInfo.getFullVersionString();
  }

  /**
   * Gets the build information.
   * 
   * @return build information
   */
  public static String getBuiltOn() {
    return
        com.rsa.jsse.engine.util.VersionInfo.getBuildDate();
  }

  /**
   * Is this version of the SSL Java an evaluation version?
   * 
   * @return <code>true</code> if this version is an evaluation version
   */
  public static boolean isEval() {
    return FipsSupport.isEvaluation();
  }

  /**
   * Determine if the SSL Java library is FIPS 140-2 capable.
   * 
   * @return <code>true</code> if FIPS 140 compliant crypto is available
   * @throws SecurityException
   *           if the check fails
   */
  public static boolean isFIPS140Compliant() {
    try {
      return FipsSupport.isFips140Compliant();
    } catch (Throwable t) {
      throw new SecurityException(t);
    }
  }



  /**
   * Re-initialize the debug logging from the current logging properties.
   */
  public static void reInitializeLogProperties() {
    Debug.debugInitialize();
  }



  /**
   * Prints the product ID and information about whether FIPS 140 compliant
   * crypto is available and whether this is an evaluation toolkit.
   * 
   * @param args
   *          not used
   */
  public static void main(final String[] args) {
    System.out.println(getProductID());
    if (isFIPS140Compliant()) {
      System.out.println("FIPS 140 compliant crypto available");
    } else {
      System.out.println("Non-FIPS 140 compliant crypto available");
    }
    if (isEval()) {
      System.out.println("Evaluation toolkit");
    } else {
      System.out.println("Production (non-evaluation) toolkit");
    }
  }
}
