/*
 * Holds the stages for one key and runs a value through them in order. Stages can be appended
 * after creation, and commit sorts them by ranking, so commit must follow the last
 * addValidationStages for the order to hold.
 */
package valvirel.core.armr.http;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.armr.pipeline.PipelineStage;

/**
 * The validation stages that apply to one input of one URI (or of every URI).
 */
@Inaccessible
final class InputValidationTarget {

	private final InputValidationKey key;
	/**
	 * Not final, because addValidationStages replaces the array.
	 */
	private PipelineStage<String>[] stages;

	InputValidationTarget(final InputValidationKey key, final PipelineStage<String>[] stages) {
		this.key = key;
		this.stages = stages;
	}

	InputValidationKey getKey() {
		return key;
	}

	String getName() {
		return key.getName();
	}

	PipelineStage<String>[] getValidationStages() {
		return stages;
	}

	void addValidationStages(final PipelineStage<String>[] moreStages) {
		// Copies into a new array with room for both, old stages first; the previous array is not
		// changed.
		final PipelineStage<String>[] all = Arrays.copyOf(stages, stages.length + moreStages.length);
		System.arraycopy(moreStages, 0, all, stages.length, moreStages.length);
		stages = all;
	}

	/**
	 * Puts the stages in the order of their actions' ranking.
	 */
	void commit() {
		// Arrays.sort on objects is stable, so stages of equal ranking keep the order they were
		// added in.
		Arrays.sort(stages, PipelineStage.BY_RANKING);
	}

	/**
	 * Runs the value through the stages; null once a stage drops it.
	 */
	String validate(String value) {
		for (PipelineStage<String> stage : stages) {
			// Checked before each stage, so no stage is handed null.
			if (value == null) {
				break;
			}
			value = stage.apply(value);
		}
		return value;
	}
}
