/*
 * Collects, as string constants, the names of classes that other code reaches only by name.
 */
package valvirel.core.env;

/**
 * Names of classes reached only through strings, kept in one place so that they follow any renaming.
 */
public final class ProGuardNames {

    public static final String valvirel_host_lang_ProcessHelper = "valvirel.host.lang.ProcessHelper";

    private ProGuardNames() {
    }
}
