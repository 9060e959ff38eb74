package com.renreria.ink.rasterization;

/**
 * Allows to reconfigure native direct brush parameters.
 */
public class DirectBrush extends StrokeBrush {

    private boolean gradientAntialiazingEnabled;
    private BlendMode blendingMode;

    private boolean shapeFillMethodEnabled;
    private boolean robustModeEnabled;

    private void nativeSetShapeFillMethodEnabled(long handle) {
        this.shapeFillMethodEnabled = true;
    }

    private void nativeSetRobustModeEnabled(long handle, boolean robustModeEnabled) {
        this.robustModeEnabled = robustModeEnabled;
    }

    private void nativeSetGradientAntialiazingEnabled(long handle, boolean gradientAntialiazingEnabled) {
        this.gradientAntialiazingEnabled = gradientAntialiazingEnabled;
    }

    /**
     * Constructs default Direct Brush configuration.
     */
    public DirectBrush() {
        // The constructor fixes the native defaults: shape fill on, robust mode off and gradient
        // antialiazing on.
        nativeSetShapeFillMethodEnabled(handle);
        nativeSetRobustModeEnabled(handle, false);
        nativeSetGradientAntialiazingEnabled(handle, true);
        // The field mirrors the native flag, because the getter reads this field and never asks
        // native code.
        this.gradientAntialiazingEnabled = true;
    }

    /**
     * @return True if gradient antialiazing is enabled (default). False otherwise.
     */
    public boolean isGradientAntialiazingEnabled() {
        return this.gradientAntialiazingEnabled;
    }

    /**
     * Enables or disables gradient antialiazing for gradient fill. 
     * @param gradientAntialiazingEnabled True enables antialiazing, false disables it.
     */
    public void setGradientAntialiazingEnabled(boolean gradientAntialiazingEnabled) {
        // The field is updated with the native call so the getter keeps matching native state.
        this.gradientAntialiazingEnabled = gradientAntialiazingEnabled;
        nativeSetGradientAntialiazingEnabled(handle, gradientAntialiazingEnabled);
    }

    /**
     * Sets blend mode for Direct Brush.
     * @param blendingMode BlendMode used for rasterization.
     */
    public void setBlendingMode(BlendMode blendingMode) {
        this.blendingMode = blendingMode;
        nativeSetBlendMode(handle, blendingMode.getValue());
    }

    /**
     * @return the current blend mode
     */
    public BlendMode getBlendingMode() {
        // This is null until setBlendingMode is called, since the constructor never sets a mode.
        return blendingMode;
    }
}
