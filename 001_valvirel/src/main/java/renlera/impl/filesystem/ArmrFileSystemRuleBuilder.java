/*
 * Extends the common builder with a file operation, its paths and two traversal flags. It builds a
 * private FileSystem rule that copies all four values and includes them in equality through
 * operands. Values never added keep their defaults: paths EMPTY, both flags FALSE and operation
 * null.
 */
package renlera.impl.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilderBase;

public class ArmrFileSystemRuleBuilder extends ArmrRuleBuilderBase<ArmrFileSystemRuleBuilder> {
    private ArmrFileSystemOperation operation;
    /**
     * With this default, a rule built without addOperation has an empty path list rather than null
     * paths.
     */
    private ArmrList paths = ArmrList.EMPTY;
    private ArmrBoolean relative = ArmrBoolean.FALSE;
    private ArmrBoolean absolute = ArmrBoolean.FALSE;

    /**
     * Operation and paths are set in one call, so a later call replaces both together; paths are
     * stored as passed, even null.
     */
    public ArmrFileSystemRuleBuilder addOperation(ArmrFileSystemOperation operation, ArmrList paths) {
        this.operation = operation;
        this.paths = paths;
        return this;
    }

    /**
     * Stored as given; FileSystem returns them through onPathTraversalRelative and
     * onPathTraversalAbsolute.
     */
    public ArmrFileSystemRuleBuilder addPathTraversal(ArmrBoolean relative, ArmrBoolean absolute) {
        this.relative = relative;
        this.absolute = absolute;
        return this;
    }

    @Override
    public ArmrRule createArmrRule(ArmrString appName) {
        return new FileSystem(this);
    }

    private static final class FileSystem extends ArmrRuleBase implements ArmrFileSystem {
        private final ArmrFileSystemOperation operation;
        private final ArmrList paths;
        private final ArmrBoolean relative;
        private final ArmrBoolean absolute;

        /**
         * Copies the builder's current values, so changing the builder afterwards does not affect
         * a rule already built.
         */
        FileSystem(ArmrFileSystemRuleBuilder builder) {
            super(ArmrRuleType.FILESYSTEM, builder);
            this.operation = builder.operation;
            this.paths = builder.paths;
            this.relative = builder.relative;
            this.absolute = builder.absolute;
        }

        @Override
        public ArmrBoolean onPathTraversalRelative() {
            return relative;
        }

        @Override
        public ArmrBoolean onPathTraversalAbsolute() {
            return absolute;
        }

        @Override
        public ArmrList getPaths() {
            return paths;
        }

        @Override
        public ArmrFileSystemOperation getOperation() {
            return operation;
        }

        @Override
        protected Object[] operands() {
            // Two filesystem rules that share every common field but differ only in, say, the
            // absolute flag compare unequal and usually hash differently.
            return new Object[] {operation, paths, relative, absolute};
        }
    }
}
