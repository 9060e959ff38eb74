package com.renreria.ink.path;

import com.renreria.ink.Phase;
import com.renreria.ink.PointerData;

/**
 * {@link PathBuilder} whose properties follow the pressure of the input: the normalization config
 * is the pressure range.
 */
public class PressurePathBuilder extends PathBuilder {

	public PressurePathBuilder(float density) {
		super(density);
	}

	public void beginPath(float x, float y, float pressure) {
		addInput(Phase.BEGIN, createInput(x, y, pressure));
	}

	public void addPoint(float x, float y, float pressure) {
		addInput(Phase.UPDATE, createInput(x, y, pressure));
	}

	public void endPath(float x, float y, float pressure) {
		addInput(Phase.END, createInput(x, y, pressure));
	}

	private PointerData createInput(float x, float y, float pressure) {
		return new PointerData(x, y, Phase.UPDATE, 0L, null, pressure, null, null, null, null);
	}

	/**
	 * As for speed: the initial and final values, when set, are taken for the first and last point;
	 * otherwise the pressure within the normalization range picks the value.
	 */
	@Override
	protected Float computeValue(PropertyConfig config, PointerData previous, PointerData current, PointerData next) {
		if (previous == null && config.initialValue > 0) {
			return config.initialValue;
		}
		if (previous != null && next == null && config.finalValue > 0) {
			return config.finalValue;
		}
		float k = (current.getForce() - normalizationMin) / (normalizationMax - normalizationMin);
		k = Math.min(Math.max(k, 0f), 1f);
		return config.minValue + config.remap().invoke(k) * (config.maxValue - config.minValue);
	}
}
