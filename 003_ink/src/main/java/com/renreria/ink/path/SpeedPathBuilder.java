package com.renreria.ink.path;

import com.renreria.ink.Phase;
import com.renreria.ink.PointerData;

/**
 * {@link PathBuilder} whose properties follow the speed of the input: the normalization config is
 * the velocity range, in density-independent pixels per second.
 */
public class SpeedPathBuilder extends PathBuilder {

	public SpeedPathBuilder(float density) {
		super(density);
	}

	/**
	 * @param timestamp time of the input in seconds
	 */
	public void beginPath(float x, float y, double timestamp) {
		addInput(Phase.BEGIN, createInput(x, y, timestamp));
	}

	public void addPoint(float x, float y, double timestamp) {
		addInput(Phase.UPDATE, createInput(x, y, timestamp));
	}

	public void endPath(float x, float y, double timestamp) {
		addInput(Phase.END, createInput(x, y, timestamp));
	}

	private PointerData createInput(float x, float y, double timestamp) {
		return new PointerData(x, y, Phase.UPDATE, Math.round(timestamp * 1000), null, null, null, null, null, null);
	}

	@Override
	protected Float computeValue(PropertyConfig config, PointerData previous, PointerData current, PointerData next) {
		return current.computeValueBasedOnSpeed(previous, next, config.minValue, config.maxValue,
				config.initialValue, config.finalValue, normalizationMin * density, normalizationMax * density, config.remap());
	}
}
