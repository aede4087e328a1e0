/*
 * Holds a socket rule's single operation and builds a Socket rule around it; the nested Operation
 * is the value type that the operation validator produces. Operation keeps one address for one
 * side only, so a host or port lookup for the other side returns null. Operations compare by name,
 * side, host and port.
 */
package renlera.impl.socket;

import renlera.api.ArmrConstant;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilderBase;

import java.util.Objects;

public class ArmrSocketRuleBuilder extends ArmrRuleBuilderBase<ArmrSocketRuleBuilder> {
    private ArmrSocketOperation operation;

    public ArmrSocketRuleBuilder addOperation(ArmrSocketOperation operation) {
        this.operation = operation;
        return this;
    }

    @Override
    public ArmrRule createArmrRule(ArmrString appName) {
        return new Socket(this);
    }

    /**
     * An operation with the address of one side.
     */
    public static final class Operation implements ArmrSocketOperation {
        private final ArmrConstant name;
        private final ArmrSocketType side;
        private final ArmrString host;
        private final ArmrString port;

        public Operation(ArmrConstant name, ArmrSocketType side, ArmrString host, ArmrString port) {
            this.name = name;
            this.side = side;
            this.host = host;
            this.port = port;
        }

        @Override
        public ArmrConstant getOperationName() {
            return name;
        }

        @Override
        public ArmrString getTargetHost(ArmrSocketType type) {
            // Answers only for the side recorded at construction; asking for the other
            // ArmrSocketType returns null rather than an address.
            return type == side ? host : null;
        }

        @Override
        public ArmrString getTargetPort(ArmrSocketType type) {
            return type == side ? port : null;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Operation)) return false;
            Operation that = (Operation) o;
            // All four parts count, so the same host and port under a different operation name or
            // side are unequal; hashCode hashes the same four fields so that it agrees with
            // equals.
            return name.equals(that.name) && side == that.side && host.equals(that.host) && port.equals(that.port);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, side, host, port);
        }

        @Override
        public String toString() {
            // Rebuilds the declaration form. A connect operation with host ::1 and port 80 prints
            // connect("::1:80") without brackets, since the validator strips them.
            return name + "(\"" + host + ":" + port + "\")";
        }
    }

    private static final class Socket extends ArmrRuleBase implements ArmrSocket {
        private final ArmrSocketOperation operation;

        Socket(ArmrSocketRuleBuilder builder) {
            super(ArmrRuleType.SOCKET, builder);
            // The operation is taken as set at creation, and createArmrRule ignores appName.
            this.operation = builder.operation;
        }

        @Override
        public ArmrSocketOperation getOperation() {
            return operation;
        }

        @Override
        protected Object[] operands() {
            return new Object[] {operation};
        }
    }
}
