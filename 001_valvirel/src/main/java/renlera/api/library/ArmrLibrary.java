/*
 * Describes a library rule by the library paths whose loading it governs.
 */
package renlera.api.library;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * library("name") { load("/path/lib.so", ...) action(...) }
 */
public interface ArmrLibrary extends ArmrActionableRule {

    ArmrList getLibraryList();
}
