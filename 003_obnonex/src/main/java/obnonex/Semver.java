/*
 * Lets a type report a product name and its version.
 */
package obnonex;

/**
 * A product name with its version.
 */
public interface Semver {

    String productName();

    String version();
}
