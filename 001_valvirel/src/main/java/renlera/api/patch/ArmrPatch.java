package renlera.api.patch;

import renlera.api.core.ArmrRule;

/**
 * patch("name") { function("signature", occurrences: [..], checksums: [..]) code(language: java) {{ ... }} }
 */
public interface ArmrPatch extends ArmrRule {
}
