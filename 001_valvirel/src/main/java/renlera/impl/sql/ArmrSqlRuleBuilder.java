/*
 * Collects the database, detection mode and permit of a SQL rule through chained setters. It turns
 * them, together with the common fields kept by ArmrRuleBuilderBase, into an ArmrSql rule. Each
 * add method overwrites the last value and returns this, so calls can be chained in any order, and
 * any value never set stays null. createArmrRule copies the builder's fields into a new Sql, so
 * builder calls made afterwards do not change a rule that is already built.
 */
package renlera.impl.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.sql.ArmrSql;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilderBase;

public class ArmrSqlRuleBuilder extends ArmrRuleBuilderBase<ArmrSqlRuleBuilder> {
    private ArmrConstant database;
    private ArmrConstant detectionMode;
    private ArmrConstant permit;

    public ArmrSqlRuleBuilder addDatabase(ArmrConstant database) {
        this.database = database;
        return this;
    }

    public ArmrSqlRuleBuilder addDetectionMode(ArmrConstant detectionMode) {
        this.detectionMode = detectionMode;
        return this;
    }

    public ArmrSqlRuleBuilder addPermit(ArmrConstant permit) {
        this.permit = permit;
        return this;
    }

    @Override
    public ArmrRule createArmrRule(ArmrString appName) {
        return new Sql(this);
    }

    private static final class Sql extends ArmrRuleBase implements ArmrSql {
        private final ArmrConstant database;
        private final ArmrConstant detectionMode;
        private final ArmrConstant permit;

        /**
         * Copies the three values into final fields at construction; the rule holds no reference
         * to them through the builder.
         */
        Sql(ArmrSqlRuleBuilder builder) {
            super(ArmrRuleType.SQL, builder);
            this.database = builder.database;
            this.detectionMode = builder.detectionMode;
            this.permit = builder.permit;
        }

        @Override
        public ArmrConstant getDatabase() {
            return database;
        }

        @Override
        public ArmrConstant getDetectionMode() {
            return detectionMode;
        }

        @Override
        public ArmrConstant getPermit() {
            return permit;
        }

        @Override
        protected Object[] operands() {
            // Gives the base class the three SQL values in a fixed order: database, then detection
            // mode, then permit.
            return new Object[] {database, detectionMode, permit};
        }
    }
}
