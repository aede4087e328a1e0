/*
 * Describes a filesystem rule: whether it guards reads or writes of the listed paths, or relative
 * or absolute path traversal, together with the action to take.
 */
package renlera.api.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * filesystem("name") { read("/path", ...) | write("/path", ...) | traversal(relative, absolute) action(...) }
 */
public interface ArmrFileSystem extends ArmrActionableRule {

    ArmrBoolean onPathTraversalRelative();

    ArmrBoolean onPathTraversalAbsolute();

    /**
     * The paths (strings) of a read or write rule; empty for a traversal rule.
     */
    ArmrList getPaths();

    ArmrFileSystemOperation getOperation();
}
