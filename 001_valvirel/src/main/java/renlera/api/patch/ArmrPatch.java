package renlera.api.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;

/**
 * patch("name") { function("signature", occurrences: [..], checksums: [..]) code(language: java) {{ ... }} }
 */
public interface ArmrPatch extends ArmrRule {

    ArmrString getFunction();

    /**
     * Checksums (strings) of the class versions the patch applies to; empty for any.
     */
    ArmrList getChecksums();

    /**
     * Occurrences (integers) to patch; empty for all.
     */
    ArmrList getOccurrences();
}
