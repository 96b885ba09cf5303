package com.rsa.ssl;

/**
 * The parameters of the older API that the bridge reads: the truster used
 * to check peer certificate paths with CRLs or OCSP. Without a truster the
 * trusted roots of the configuration are used alone.
 */
public class SSLParams
{
    private Object truster;

    /**
     * Returns the truster, an {@link com.rsa.ssl.external.IntegratedCertJVerifier}, or null.
     */
    public Object getTruster()
    {
        return truster;
    }

    public void setTruster(Object truster)
    {
        this.truster = truster;
    }
}
