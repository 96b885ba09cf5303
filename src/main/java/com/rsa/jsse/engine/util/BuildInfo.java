/*
 * Reads build details from the main attributes of the manifest next to JsseProvider, once at class
 * initialization, and serves them statically; if the manifest is unreadable, every lookup returns
 * a fixed message instead.
 */
package com.rsa.jsse.engine.util;

import com.rsa.jsse.JsseProvider;

import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class BuildInfo {

    private static final String resourcePath = "/com/rsa/jsse/JsseProvider.class";
    /**
     * Must stay declared before buildOn and specificationVersion, because their initializers read
     * it through readManifestValue.
     */
    private static final Attributes manifestAttributes = readManifest();

    private static final String buildOn = readManifestValue("Build-On");
    private static final String specificationVersion = readManifestValue("Specification-Version");

    private static final String missingManifestMessage = "Attributes could not be determined, problem reading manifest.";

	private static Attributes readManifest() {
        try {
            // Cuts the class's resource URL at the resource path and appends the manifest path, so
            // a jar URL ending in "!/com/..." becomes "!/META-INF/MANIFEST.MF".
            String rurl = JsseProvider.class.getResource(resourcePath).toString();
            rurl = rurl.substring(0, rurl.indexOf(resourcePath))
                    + "/META-INF/MANIFEST.MF";
            Manifest manifest = new Manifest(new URL(rurl).openStream());
            return manifest.getMainAttributes();
        } catch (Throwable t) {
        }
        return null;
    }

    private static String readManifestValue(String key) {
        return (manifestAttributes != null) ? manifestAttributes.getValue(key)
                : missingManifestMessage;
    }

   
    public static String getBuildOn() {
        return buildOn;
    }

    public static String getSpecificationVersion() {
        return specificationVersion;
    }

    public static double getVersion() {
        double s;
        try {
            // Keeps the text before the second dot, so "5.1.2" parses as 5.1. A value with fewer
            // than two dots, a null value or the failure message yields 0.0.
            int firstDecimal = specificationVersion.indexOf('.', 0);
            int secondDecimal = specificationVersion.indexOf('.', firstDecimal + 1);
            s = Double.parseDouble(specificationVersion.substring(0,secondDecimal));
        } catch (Exception e) {
            s = 0.0;
        }
        return s;
    }

    // a shareTLS build says so in the manifest's Implementation-Title
    public static boolean isShareBuild() {
        // Looked up on every call rather than cached; the failure message never starts with
        // "Share", so an unreadable manifest gives false.
        String title = readManifestValue("Implementation-Title");
        return title != null && title.startsWith("Share");
    }

    public static String getVersionString() {
        return "SSLJ " + specificationVersion + " " + buildOn;
    }

}
