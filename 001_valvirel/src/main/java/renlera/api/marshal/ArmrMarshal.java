package renlera.api.marshal;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * marshal("name") { deserialize(java, xml) detect|protect(...) }
 */
public interface ArmrMarshal extends ArmrActionableRule {

    /**
     * The deserialization kinds (constants java, xml) the rule hardens.
     */
    ArmrList getDeserializeTypes();
}
