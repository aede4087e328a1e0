/*
 * Names the three product variants the agent can run as and decides which one is active. A
 * configured container home always gives ENTERPRISE; otherwise a product-type string picks SECURE
 * or PATCH. The version comes from the manifest values returned by
 * Configuration.getValvirelJarManifestValues.
 */
package obnonex;

import obnonex.safezone.Configuration;

public enum Product implements Semver {
    ENTERPRISE,
    PATCH,
    SECURE;

    /**
     * Key names for the product and the version in a JSON document.
     */
    public static final String PRODUCT_JSON_KEY = "product";
    public static final String VERSION_JSON_KEY = "version";

    public String productName() {
        // The constant's name in lower case; for example, PATCH gives "patch".
        return name().toLowerCase();
    }

    public String version() {
        return valvirelVersion();
    }

    private static String valvirelVersion() {
        try {
            // Any exception while reading the manifest gives null, so callers must accept a null
            // version.
            return Configuration.getValvirelJarManifestValues().get("Implementation-Version");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * productType matters only when no container home is configured, and the result can be null.
     */
    public static Product getCurrentlyRunning(final String productType) {
        if (Configuration.hasContainerHome()) {
            return Product.ENTERPRISE;
        }

        return chooseSecureOrPatch(productType);
    }

    private static Product chooseSecureOrPatch(final String productType) {
        // A null type defaults to SECURE, and the comparison ignores case, so "Secure" matches;
        // any other value, such as "enterprise", returns null.
        if (productType == null || "secure".equalsIgnoreCase(productType)) {
            return SECURE;
        } else if ("patch".equalsIgnoreCase(productType)) {
            return PATCH;
        }
        return null;
    }
}
