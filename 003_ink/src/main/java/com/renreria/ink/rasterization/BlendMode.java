package com.renreria.ink.rasterization;

/**
 * Blend modes used when a stroke is drawn or a layer is composited onto the current target.
 */
public enum BlendMode {
	/** The source replaces the target. */
	BLENDMODE_NONE(0),
	/** The source is drawn over the target (source over). */
	BLENDMODE_NORMAL(1),
	/** The source is drawn under the target (destination over). */
	BLENDMODE_NORMAL_REVERSE(2),
	/** Target channels, alpha included, are multiplied by the source channels. */
	BLENDMODE_MULTIPLY_NO_ALPHA(3),
	/** Target channels, alpha included, are multiplied by one minus the source channels. */
	BLENDMODE_MULTIPLY_NO_ALPHA_INVERT(4),
	/** The source overwrites the target. */
	BLENDMODE_OVERWRITE(5);

	private final int value;

	BlendMode(int value) {
		this.value = value;
	}

	/**
	 * @return Numeric representation of the blend mode.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * @return The blend mode with the given numeric value, or null if there is none.
	 */
	public static BlendMode fromValue(int value) {
		for (BlendMode mode : values()) {
			if (mode.value == value) {
				return mode;
			}
		}
		return null;
	}
}
