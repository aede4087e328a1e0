/*
 * Pairs a predicate with a PipelineAction: apply tests the value and lets the action decide what
 * comes out. BY_RANKING orders stages by their action's ranking, which InputValidationTarget uses
 * to sort its stages.
 */
package valvirel.core.armr.pipeline;

import drlvm.unsafe.Inaccessible;

import java.util.Comparator;
import java.util.function.Predicate;

/**
 * One check of a value and the rule action taken when the value fails it.
 */
@Inaccessible
public final class PipelineStage<T> {

    /**
     * Lower action ranking first.
     */
    public static final Comparator<PipelineStage<?>> BY_RANKING = new Comparator<PipelineStage<?>>() {
        @Override
        public int compare(PipelineStage<?> o1, PipelineStage<?> o2) {
            // Integer.compare avoids the overflow that subtracting extreme rankings could cause.
            return Integer.compare(o1.action.getRanking(), o2.action.getRanking());
        }
    };

    private final String validationDescription;
    private final Predicate<T> validation;
    private final PipelineAction<T> action;

    public PipelineStage(String validationDescription, Predicate<T> validation, PipelineAction<T> action) {
        this.validationDescription = validationDescription;
        this.validation = validation;
        this.action = action;
    }

    /**
     * The check as written in the rule, e.g. "length: 10"; logged with the event.
     */
    public String getValidationDescription() {
        return validationDescription;
    }

    /**
     * A valid value passes (through the action only if it asks for valid values). An invalid one
     * goes through the action and is dropped (null) unless the action allows it.
     */
    public T apply(T input) {
        // There are three cases. A valid value is returned as it is when the action does not ask
        // for valid values; otherwise the action's output is returned. An invalid value gives the
        // action's output when isAllowed, else null. With PROTECT and length: 3, the input "abcd"
        // goes through the action and null comes back.
        boolean valid = validation.test(input);
        if (valid && !action.applyWhenValid()) {
            return input;
        }
        T output = action.apply(input, this);
        return valid || action.isAllowed() ? output : null;
    }
}
