/*
 * Stores a list of enabled cipher-suite names built from CipherSuite objects and turns them back
 * into CipherSuite objects, either as stored or after filtering through a server socket created
 * from the configurator. setCipherSuites has to run before either getter, which otherwise throws.
 */
package com.rsa.sslj.tls;

import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.CipherSuiteLists;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.ciphers.Null_With_Null_Null;

import java.io.IOException;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Encapsulates the logic of making/getting a cipher suite selection for a socket factory.
 */
public final class CipherSuiteSelection
{
	private SSLConfigurator context;

	private String[] enabledNames;


	public CipherSuiteSelection(SSLConfigurator context)
	{
		this.context = context;
	}


	/**
	 * All checks run before enabledNames is replaced, so a rejected call leaves the previous
	 * selection in place.
	 */
	public void setCipherSuites(CipherSuite[] cipherSuites) throws SSLException
	{

		if (cipherSuites == null || cipherSuites.length == 0) throw new SSLException("Null/empty cipher suites parameter not allowed.");
		else
		{
			// count ends as the number of non-legacy suites. Legacy ones are dropped without
			// error, but at least one non-legacy suite is required; three suites with one legacy
			// give a two-element name array.
			int count = cipherSuites.length;
			for (int i = 0; i < cipherSuites.length; ++i)
			{
				if (cipherSuites[i] == null) throw new SSLException("cipherSuites[" + i + "] is null which is not allowed");
				else if (cipherSuites[i] instanceof Null_With_Null_Null) throw new SSLException("NULL_WITH_NULL_NULL cipher suite is not allowed");
				else if (cipherSuites[i].isLegacy()) --count;
			}


			if (count == 0) throw new SSLException("At least one non-legacy cipher suite must be specified");

			enabledNames = new String[count];
			int next = 0;

			for (int i = 0; i < cipherSuites.length; ++i)
			{
				if (!cipherSuites[i].isLegacy())
				{
					// Every name is looked up with the fixed code 0x0301.
					enabledNames[next++] = cipherSuites[i].getJsseCipherSuiteName(0x0301);
				}
			}
		}
	}


	public CipherSuite[] getCipherSuites() throws SSLException
	{
		if (enabledNames == null || enabledNames.length == 0) throw new SSLException("no cipher suites have been set yet");
		else
		{
			return toCipherSuites(enabledNames);
		}
	}


	/**
	 * @return the String array of names, the programmer can make their own changes.
	 */
	public String[] getEnabledNames()
	{
		// Returns the stored array itself, so edits made by the caller change what both getters
		// report.
		return enabledNames;
	}


	/**
	 * Returns the server-filtered cipher suites.
	 */
	public CipherSuite[] getServerCipherSuites() throws SSLException
	{
		if (enabledNames == null || enabledNames.length == 0) throw new SSLException("no cipher suites have been set yet");
		else
		{
			// The socket is never bound. It only applies the server's filtering, and the names it
			// reports back are returned.
			SSLServerSocketFactory sf = context.getServerSocketFactory();
			TlsServerSocket s;
			try
			{
				s = (TlsServerSocket)sf.createServerSocket();
			}
			catch (IOException ioe)
			{
				// The I/O failure is rethrown unchecked because this method declares only
				// SSLException.
				throw new RuntimeException(ioe);
			}

			s.setEnabledCipherSuites(enabledNames);
			return toCipherSuites(s.getEnabledCipherSuites());
		}
	}


	private CipherSuite[] toCipherSuites(String[] cipherSuiteNames)
	{
		CipherSuite[] cipherSuites = new CipherSuite[cipherSuiteNames.length];
		for (int i = 0; i < cipherSuiteNames.length; ++i)
		{
			cipherSuites[i] = CipherSuiteLists.getCipherSuite(cipherSuiteNames[i]);
		}
		return cipherSuites;
	}
}
