package com.rsa.sslj.asn1;

import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.CipherSuiteLists;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.ciphers.Null_With_Null_Null;

import java.io.IOException;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Determines what CipherSuites are enabled for a TLS/SSL connection.
 */
public final class CipherSuiteSelector
{

    private String[] cipherSuiteNames;
    private SSLConfiguration context;

    public CipherSuiteSelector(SSLConfiguration context)
    {
        this.context = context;
    }

    /**
     * Specifies the cipher suites that are enabled. Legacy cipher suites are left out.
     * 
     * @param cipherSuites
     *            The list of cipher suites to set.
     * @throws SSLException
     *             The list of cipher suites is null or empty, contains null or NULL_WITH_NULL_NULL,
     *             or has no non-legacy cipher suite
     */
    public void setCipherSuites(CipherSuite[] cipherSuites) throws SSLException
    {
        if (cipherSuites == null || cipherSuites.length == 0)
        {
            throw new SSLException("Null/empty cipher suites parameter not allowed.");
        }

        int i, cnt = cipherSuites.length;
        for (i = 0; i < cipherSuites.length; i++)
        {
            if (cipherSuites[i] == null)
            {
                throw new SSLException("cipherSuites[" + i + "] is null which is not allowed");
            }
            else if (cipherSuites[i] instanceof Null_With_Null_Null)
            {
                throw new SSLException("NULL_WITH_NULL_NULL cipher suite is not allowed");
            }
            else if (cipherSuites[i].isLegacy())
            {
                cnt--;
            }
        }
        if (cnt == 0)
        {
            throw new SSLException("At least one non-legacy cipher suite must be specified");
        }

        cipherSuiteNames = new String[cnt];
        for (i = 0, cnt = 0; i < cipherSuites.length; i++)
        {
            if (!cipherSuites[i].isLegacy())
            {
                cipherSuiteNames[cnt++] = cipherSuites[i].getJsseCipherSuiteName(0x0301);
            }
        }

    }

    /**
     * Gets the entries that were set using setCipherSuites.
     * 
     * @throws SSLException
     *             if there are no cipher suites set
     */
    public CipherSuite[] getCipherSuites() throws SSLException
    {
        if (cipherSuiteNames == null || cipherSuiteNames.length == 0)
        {
            throw new SSLException("no cipher suites have been set yet");
        }
        return toCipherSuites(cipherSuiteNames);
    }

    public String[] getCipherSuiteNames()
    {
        return cipherSuiteNames;
    }

    /**
     * Gets the entries that a server socket enables when given the entries set using setCipherSuites().
     * 
     * @throws SSLException
     *             if there are no cipher suites set
     */
    public CipherSuite[] getEnabledCipherSuites() throws SSLException
    {
        if (cipherSuiteNames == null || cipherSuiteNames.length == 0)
        {
            throw new SSLException("no cipher suites have been set yet");
        }

        SSLServerSocketFactory sf = context.getServerSocketFactory();
        SSLServerSocket2 s = null;
        try
        {
            s = (SSLServerSocket2)sf.createServerSocket();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        s.setEnabledCipherSuites(cipherSuiteNames);
        return toCipherSuites(s.getEnabledCipherSuites());
    }

    private CipherSuite[] toCipherSuites(String[] cipherSuiteNames)
    {
        CipherSuite[] cipherSuiteList = new CipherSuite[cipherSuiteNames.length];
        for (int i = 0; i < cipherSuiteNames.length; i++)
        {
            CipherSuite suite = CipherSuiteLists.getCipherSuite(cipherSuiteNames[i]);
            cipherSuiteList[i] = suite;
        }
        return cipherSuiteList;
    }

}
