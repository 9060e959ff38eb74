package com.renreria.ink.rasterization;

/**
 * Base of the brushes a {@link StrokePaint} draws with: an identifier, the blend mode used while the
 * stroke is drawn and the blend mode used when its layer is composited.
 */
public class StrokeBrush {

	/**
	 * The brush handle that subclasses pass to their native* setters; always 0.
	 */
	protected long handle;

	private int identifier;
	private BlendMode blendMode = BlendMode.BLENDMODE_NORMAL;
	private BlendMode layerBlendMode = BlendMode.BLENDMODE_NORMAL;
	private boolean ready;

	/**
	 * Sets the blend mode from its numeric value (see {@link BlendMode#getValue()}).
	 */
	protected void nativeSetBlendMode(long handle, int blendMode) {
		this.blendMode = BlendMode.fromValue(blendMode);
	}

	public BlendMode getBlendMode() {
		return blendMode;
	}

	public BlendMode getLayerBlendMode() {
		return layerBlendMode;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	/**
	 * @param blendMode name of a {@link BlendMode}, with or without the BLENDMODE_ prefix, in any
	 * case; "" (or an unknown name) gives BLENDMODE_NORMAL.
	 */
	public void setBlendModeFromString(String blendMode) {
		nativeSetBlendMode(handle, blendModeFromString(blendMode).getValue());
	}

	/**
	 * @param layerBlendMode name of a {@link BlendMode} as for {@link #setBlendModeFromString(String)}.
	 */
	public void setLayerBlendModeFromString(String layerBlendMode) {
		this.layerBlendMode = blendModeFromString(layerBlendMode);
	}

	/**
	 * Marks the brush as fully configured.
	 */
	public void setReady() {
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	private static BlendMode blendModeFromString(String name) {
		String key = name.trim().toUpperCase(java.util.Locale.ROOT);
		for (BlendMode mode : BlendMode.values()) {
			if (mode.name().equals(key) || mode.name().equals("BLENDMODE_" + key)) {
				return mode;
			}
		}
		return BlendMode.BLENDMODE_NORMAL;
	}
}
