/*
 * Holds the keys of a marshal rule and the two deserialization kinds.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;

public final class ArmrMarshalConstants {
    public static final ArmrConstant MARSHAL_KEY = new ArmrConstant("marshal");
    public static final ArmrConstant DESERIALIZE_KEY = new ArmrConstant("deserialize");
    /**
     * Values written inside deserialize(...), of the kind that ArmrMarshal.getDeserializeTypes
     * lists.
     */
    public static final ArmrConstant JAVA = new ArmrConstant("java");
    public static final ArmrConstant XML = new ArmrConstant("xml");

    private ArmrMarshalConstants() {}
}
