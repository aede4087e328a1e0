/*
 * Builds library rules: addLibraryList stores the list, and createArmrRule copies it into an
 * immutable Library whose only operand is that list.
 */
package renlera.impl.library;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.library.ArmrLibrary;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilderBase;

public class ArmrLibraryRuleBuilder extends ArmrRuleBuilderBase<ArmrLibraryRuleBuilder> {
  private ArmrList libraryList;

  public ArmrLibraryRuleBuilder addLibraryList(ArmrList libraryList) {
    this.libraryList = libraryList;
    return this;
  }

  @Override
  public ArmrRule createArmrRule(ArmrString appName) {
    return new Library(this);
  }

  /**
   * Reads the builder's list at construction, so a later addLibraryList on the same builder does
   * not change rules already made.
   */
  private static final class Library extends ArmrRuleBase implements ArmrLibrary {
    private final ArmrList libraryList;

    Library(ArmrLibraryRuleBuilder builder) {
      super(ArmrRuleType.LIBRARY, builder);
      this.libraryList = builder.libraryList;
    }

    @Override
    public ArmrList getLibraryList() {
      return libraryList;
    }

    @Override
    protected Object[] operands() {
      return new Object[] {libraryList};
    }
  }
}
