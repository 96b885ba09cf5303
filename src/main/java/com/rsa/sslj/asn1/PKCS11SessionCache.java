/*
 * Holds a set of device sessions and derives one PKCS11SessionParameterSpec per session from it on
 * demand. Setting new sessions marks the derived specs stale, and the next getParameters call
 * rebuilds them. Every public method is synchronized on the instance, so the sessions and specs
 * are read and replaced under one lock.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.JSAFE_PKCS11SessionSpec;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_SessionSpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

public class PKCS11SessionCache {
	private JSAFE_Session[] sessions = new JSAFE_Session[0];
	/**
	 * Starts true because there are no sessions yet, and getParameters then returns null without
	 * rebuilding.
	 */
	private boolean parametersCurrent = true;
	private PKCS11SessionParameterSpec[] parameters;

	public synchronized JSAFE_Session[] getSessions() {
		return sessions;
	}

	public synchronized void setSessions(JSAFE_Session[] sessions) {
		if (sessions == null) {
			throw new IllegalArgumentException(
					"Null parameter value is not allowed");
		}

		// The array is cloned so later changes to the caller's array do not alter the cache, and
		// the stale flag forces the specs to be rebuilt.
		this.sessions = (JSAFE_Session[]) sessions.clone();
		this.parametersCurrent = false;
	}

	public synchronized void closeSessions() {
		for (int i = 0; i < sessions.length; i++) {
			sessions[i].closeSession();
		}
	}

	public synchronized PKCS11SessionParameterSpec[] getParameters() {
		if (!parametersCurrent) {
			refreshParameters();
		}

		return parameters;
	}

	/**
	 * Runs only from getParameters, and so under its lock; with no sessions the specs become null
	 * instead of an empty array.
	 */
	private void refreshParameters() {
		int n = sessions.length;

		if (n == 0) {
			this.parameters = null;
		} else {
			PKCS11SessionParameterSpec[] result = new PKCS11SessionParameterSpec[n];

			for (int i = 0; i < result.length; i++) {
				JSAFE_SessionSpec sessionSpec = sessions[i].getSessionSpec();
				// Every session must carry a PKCS #11 spec; a single one that does not aborts the
				// whole rebuild, and the old specs and stale flag stay as they were.
				if (!((Object) sessionSpec instanceof JSAFE_PKCS11SessionSpec)) {
					throw new RuntimeException(
							"Unexpectedly, device session not"
									+ " a PKCS #11 session");
				}

				JSAFE_PKCS11SessionSpec pkcs11SessionSpec = (JSAFE_PKCS11SessionSpec) (Object) sessionSpec;

				byte[] passPhraseBytes = pkcs11SessionSpec.getPassPhrase();
				char[] passPhraseChars = new char[passPhraseBytes.length];
				// Each passphrase byte becomes one char.
				for (int j = 0; j < passPhraseBytes.length; j++) {
					passPhraseChars[j] = (char) passPhraseBytes[j];
				}

				result[i] = new PKCS11SessionParameterSpec(pkcs11SessionSpec
						.getLibraryName(), pkcs11SessionSpec.getTokenLabel(),
						passPhraseChars);
			}

			this.parameters = result;
		}

		this.parametersCurrent = true;
	}
}
