package com.rsa.ssl;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;

/**
 * Binds a Cert-J object and the database holding its CRLs for certificate
 * path checking.
 */
public class CertJIntegrator
{
    private final CertJ certJ;
    private final DatabaseService database;

    public CertJIntegrator(CertJ certJ, DatabaseService database)
    {
        this.certJ = certJ;
        this.database = database;
    }

    public CertJ getCertJObject()
    {
        return certJ;
    }

    public DatabaseService getDatabaseService()
    {
        return database;
    }
}
