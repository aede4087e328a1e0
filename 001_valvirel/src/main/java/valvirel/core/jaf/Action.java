package valvirel.core.jaf;

import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public enum Action {
  DENY, PROTECT, DISCONNECT, ALLOW, DETECT;

  void checkIsValid(RuleType type) throws InvalidRuleException {
    // Native file rules take DENY, ALLOW and DETECT: the actions between DENY and ALLOW are refused.
    if (RuleType.FILE_NATIVE.equals(type) && this.ordinal() > DENY.ordinal() && this.ordinal() < ALLOW.ordinal()) {
      throw new InvalidRuleException("Action '" + this + "' is not supported by native file rules");
    }
    // DISCONNECT is accepted only for SQLI_DATABASE rules; every other rule type rejects it.
    if (DISCONNECT.equals(this) && !RuleType.SQLI_DATABASE.equals(type)) {
      throw new InvalidRuleException("Action '" + this + "' is not supported for " + type);
    }
  }

  /**
   * DETECT counts as allowed, so only DENY, PROTECT and DISCONNECT block.
   */
  public boolean isAllowed() {
    return ALLOW.equals(this) || DETECT.equals(this);
  }

  static Action fromArmrAction(ArmrAction action){
    ArmrActionType actionType = action.getActionType();
    switch(actionType){
      // ArmrAction PROTECT maps to DENY, so this method never returns PROTECT or DISCONNECT.
      case PROTECT:
        return DENY;
      case CORRECT:
        // there is no corresponding action for correct, so DENY is used
        return DENY;
      case ALLOW:
        return ALLOW;
      case DETECT:
        return DETECT;
      default:
        throw new IllegalArgumentException("Unsupported ArmrActionType " + actionType.toString());
    }
  }
}
