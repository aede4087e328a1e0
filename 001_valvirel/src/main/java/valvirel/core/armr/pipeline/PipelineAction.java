/*
 * Base for one action in a validation pipeline stage: apply() only logs the input and hands it
 * back unchanged, so any change to the value comes from a subclass override. Logging goes through
 * the shared rule logger and fires only when the rule reader says this rule should be logged,
 * attaching the validation type with the target name, the stage's validation description and the
 * input text.
 */
package valvirel.core.armr.pipeline;

import renlera.api.core.ArmrActionableRule;
import renlera.api.http.ArmrHttpValidationType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefLogUtils;

@Inaccessible
public abstract class PipelineAction<T> {

    protected final ArmrActionableRule rule;
    private final String validationType;
    protected final int ranking;
    protected final String targetName;
    private final ArmrLogger logger;

    public PipelineAction(String validationType, ArmrActionableRule rule, String targetName, int ranking, ArmrLogger logger) {
        this.rule = rule;
        this.validationType = validationType;
        this.ranking = ranking;
        this.targetName = targetName;
        this.logger = logger;
    }

    public T apply(T input, PipelineStage<T> stage) {
        log(input, stage);
        return input;
    }

    /**
     * Specify whether or not apply() is to be called when the validation stage proceeds to its next stage
     * @return true if apply() be called with a valid request
     */
    protected boolean applyWhenValid() {
        return false;
    }

    public void log(T input, PipelineStage<T> stage) {
        if (ArmrRuleReader.shouldLog(rule)) {
            CefEvent event = logger.buildRuleExecutionEvent(
                rule, "HTTP input validation", CefEventLimits.isAboveLimit(rule));

            // For the HTTP method validation type the target name is not attached to the event.
            if (!ArmrHttpValidationType.METHOD.getName().toString().equals(validationType)) {
                event.addExtension(validationType, targetName);
            }

            event.addExtension("validationRule", stage.getValidationDescription());
            // Input must not be null here, since its string form becomes the logged value.
            event.addExtension("value", input.toString());
            CefLogUtils.writeHttpMetadataExtensions(event);

            event.commit();
        }
    }

    public boolean isAllowed() {
        return true;
    }

    final int getRanking() {
        return ranking;
    }

}
