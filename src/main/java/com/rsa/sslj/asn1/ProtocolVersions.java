/*
 * Holds the enabled protocol version codes for one configuration. If no list has been set, it
 * picks defaults from the configuration's Suite B and FIPS 140 modes and the toolkit's FIPS
 * compliance flag. setVersions checks a caller's list against those same modes and keeps only the
 * recognised codes. The getters set up the defaults on their first call, then return a copy of the
 * codes or their names. Two static maps translate between numeric codes and protocol name strings.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.ssl.SSLException;
import com.rsa.jsse.SSLJVersion;

import java.util.HashMap;
import java.util.Map;

public final class ProtocolVersions {

	/**
	 * Null until setVersions runs or a getter fills in defaults; once set, it holds only codes 768
	 * to 771.
	 */
	private int[] versions;

	private SSLConfiguration config;
	/**
	 * FIPS restrictions apply only when this is true and the configuration is not in non-FIPS
	 * mode.
	 */
	private static final boolean fipsCompliant = SSLJVersion.isFIPS140Compliant();

	/**
	 * Each code is the major version byte times 256 plus the minor byte, e.g. 3*256+1 = 769 for
	 * TLSv1.
	 */
	private static final Integer SSLV3_CODE = new Integer(768);
	private static final Integer TLSV1_CODE = new Integer(769);
	private static final Integer TLSV1_1_CODE = new Integer(770);
	private static final Integer TLSV1_2_CODE = new Integer(771);

	/**
	 * These must follow the code constants, because static initialisers run in order and the codes
	 * would otherwise still be null.
	 */
	private static final Map nameByCode = buildVersionNames();
	private static final Map codeByName = buildVersionCodes();

	private static Map buildVersionNames() {
		Map result = new java.util.HashMap();
		result.put(SSLV3_CODE, "SSLv3");
		result.put(TLSV1_CODE, "TLSv1");
		result.put(TLSV1_1_CODE, "TLSv1.1");
		result.put(TLSV1_2_CODE, "TLSv1.2");
		return result;
	}

	private static Map buildVersionCodes() {
		Map result = new java.util.HashMap();
		result.put("SSLv3", SSLV3_CODE);
		result.put("TLSv1", TLSV1_CODE);
		result.put("TLSv1.1", TLSV1_1_CODE);
		result.put("TLSv1.2", TLSV1_2_CODE);
		return result;
	}

	public ProtocolVersions(SSLConfiguration config) {
		this.config = config;
	}
	
	/**
	 * Suite B takes precedence over FIPS and yields TLS 1.2 alone; outside Suite B, FIPS mode
	 * drops only SSLv3.
	 */
	private void initDefaultVersions() {
		boolean isNonSuiteBMode = config.suiteBMode.equals(SuiteBMode.NON_SUITEB_MODE);
		boolean isNonFips140Mode = config.fips140Mode.equals(FIPS140Mode.NON_FIPS140_MODE);

		if (!isNonSuiteBMode) {
			// Suite B mode allows TLS 1.2 only
			versions = new int[] { TLSV1_2_CODE };

		}
		else {
			if (fipsCompliant && !isNonFips140Mode) {
				versions = new int[] { TLSV1_CODE, TLSV1_1_CODE, TLSV1_2_CODE };
			}
			else {
				versions = new int[] { SSLV3_CODE, TLSV1_CODE, TLSV1_1_CODE, TLSV1_2_CODE };
			}
		}
	}

	/**
	 * Example outside Suite B and FIPS: {2, 768, 771} counts 768 and 771, so cnt is 2 and versions
	 * becomes {768, 771}. In Suite B the same input counts only 771 and stores {771}.
	 */
	public void setVersions(int[] newversions) throws SSLException {
		if (newversions == null) {
			throw new SSLException("versions provided is null");
		}

		boolean isNonSuiteBMode = config.suiteBMode.equals(SuiteBMode.NON_SUITEB_MODE);
		boolean isNonFips140Mode = config.fips140Mode.equals(FIPS140Mode.NON_FIPS140_MODE);
		boolean isFips140Compliant = fipsCompliant && !isNonFips140Mode;

		int cnt = 0;

		for (int i = 0; i < newversions.length; ++i) {
			switch (newversions[i]) {
			// Outside FIPS, code 2 is accepted but neither counted nor stored, so it is dropped.
			case 2:
				if (isFips140Compliant) {
					throw new SSLException("SSLv2 is no longer available and can not be specified for FIPS 140 compliant toolkits in FIPS 140 modes");
				}
				break;
			// With no break here, SSLv3 falls through and is counted like TLS 1.0 and 1.1.
			case 768:
				if (isFips140Compliant) {
					throw new SSLException("SSLv3 is not available in FIPS 140 compliant toolkits in FIPS 140 modes");
				}
			case 769:
			case 770:
				if (isNonSuiteBMode) {
					// in Suite B mode only TLS 1.2 is counted
					++cnt;
				}
				break;
			case 771:
				++cnt;
				break;
			default:
				throw new SSLException("versions provided has unknown values");
			}
		}

		// An empty array, or one holding only code 2, ends here.
		if (cnt == 0) {
			throw new SSLException("No non-deprecated protocol versions specified");
		}

		if (!isNonSuiteBMode) {
			// there is only TLS 1.2 allowed
			versions = new int[1];
			versions[0] = TLSV1_2_CODE;
		}
		else {
			// The second pass keeps input order and duplicates, so {771, 771} yields two entries.
			versions = new int[cnt];
			cnt = 0;
			for (int i = 0; i < newversions.length; ++i) {
				switch (newversions[i]) {
				case 768:
				case 769:
				case 770:
				case 771:
					versions[cnt++] = newversions[i];
					break;
				}
			}
		}
	}

	public int[] getVersions() {
		// default versions are set up on first use
		if (versions == null) {
			initDefaultVersions();
		}
		// The clone stops callers from changing the stored array.
		return (int[]) versions.clone();
	}

	public String[] getVersionNames() {
		if (versions == null) {
			initDefaultVersions();
		}
		String[] names = new String[versions.length];
		for (int i = 0; i < versions.length; i++) {
			names[i] = (String) nameByCode.get(new Integer(versions[i]));
		}
		return names;
	}

	/**
	 * Requires an exact, case-sensitive name; an unknown name throws an unchecked exception.
	 */
	public static int toVersionCode(String name) {
		Integer code = (Integer) codeByName.get(name);
		if (code == null) {
			throw new RuntimeException("Unknown JSSE protocol string: " + name);
		}
		return code.intValue();
	}

}
