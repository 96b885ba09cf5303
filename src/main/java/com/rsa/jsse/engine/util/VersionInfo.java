/*
 * Reports version metadata for the provider: a fixed version and build date, plus attributes read
 * once from the manifest of the archive or directory holding the provider class. Static fields
 * initialize in declaration order, so the manifest attributes load before the implementation title
 * is looked up from them. If reading the manifest fails, the attributes stay null and lookups
 * return a fixed error message instead.
 */
package com.rsa.jsse.engine.util;

import com.rsa.jsse.JsseProvider;

import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class VersionInfo
{

    private static final String providerResourcePath = "/com/rsa/jsse/JsseProvider.class";
    private static final Attributes manifestAttributes = loadManifestAttributes();
    private static final String buildDate = "31 July 2018";
    private static final String versionString = "6.2.4";
    private static final String implementationTitle = getManifestValue("Implementation-Title");
    /**
     * A compile-time constant, so the title lookup can use it even though it is declared after the
     * title field.
     */
    private static final String manifestErrorMessage = "Attributes could not be determined, problem reading manifest.";

    private static Attributes loadManifestAttributes()
    {
        Attributes attributes = null;
        try
        {
            String providerClassResourcePath = JsseProvider.class.getResource("/com/rsa/jsse/JsseProvider.class").toString();
            // Cutting the class path off its resource URL leaves the loading root, e.g.
            // "jar:file:a.jar!/com/rsa/jsse/JsseProvider.class" becomes "jar:file:a.jar!".
            String manifestRelativePath = providerClassResourcePath.substring(0, providerClassResourcePath.indexOf("/com/rsa/jsse/JsseProvider.class"));
            String manifestResourceUrl = manifestRelativePath + "/META-INF/MANIFEST.MF";

            Manifest manifest = new Manifest(new URL(manifestResourceUrl).openStream());
            attributes = manifest.getMainAttributes();
        } catch (Throwable ignore)
        {
            // eat it
        }

        return attributes;
    }

    private static String getManifestValue(String attributeName)
    {

        // A missing attribute yields null here, which is distinct from the error message for an
        // unreadable manifest.
        return ((manifestAttributes != null) ? manifestAttributes.getValue(attributeName) : manifestErrorMessage);
    }

    public static String getBuildDate()
    {

        return buildDate;
    }

    public static String getVersion()
    {

        return versionString;
    }

    public static double getVersionNumber()
    {
        try
        {
            String versionRaw = getVersion();
            // With no dot, index is -1, so major is empty and every character goes to minor.
            int index = versionRaw.indexOf('.', 0);
            // Keep the first dot, drop the rest: "6.2.4" becomes 6.24
            String major = versionRaw.substring(0, index + 1);
            String minor = versionRaw.substring(index + 1, versionRaw.length()).replace(".", "");
            return Double.parseDouble(major + minor);
        } catch (Exception e)
        {
        }
        // Reached on any parse failure.
        return 0.0;
    }

    public static String getImplementationTitle()
    {

        return implementationTitle;
    }

    public static String getFullVersionString()
    {

        return "SSL-J " + versionString + ' ' + buildDate;
    }

    public static String getVersionLabel()
    {

        StringBuffer labelBuffer = new StringBuffer();
        labelBuffer.append("SSL-J ");
        labelBuffer.append(getVersion());
        return labelBuffer.toString();
    }

    public static String getVersionTag()
    {

        StringBuffer tagBuffer = new StringBuffer();
        tagBuffer.append("SSL-J ");
        tagBuffer.append(getVersion());
        return tagBuffer.toString();
    }

}
