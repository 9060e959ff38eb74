package com.renreria.ink.smooth;

import com.renreria.ink.utils.Logger;

import java.nio.FloatBuffer;

/**
 * Routes per-channel calls to one Smoothener per channel, so each channel keeps its own filter
 * state and parameters.
 */
public class MultipleChannelsSmoothener {

	private static final Logger logger = new Logger(MultipleChannelsSmoothener.class, true);
	
	private Smoothener smootheners[];
	private FloatBuffer smoothBuffer;
	private int channels;

	/**
	 * Creates a MultipleChannelsSmoothener instance.
	 * <p>
	 * Channels 0 and 1 are enabled with the default smoothing parameters.
	 * 
	 * @param channels
	 *            number of channels data
	 */
	public MultipleChannelsSmoothener(int channels) {
		this.channels = channels;
		smoothBuffer  = null;

		smootheners = new Smoothener[channels];
		for (int i = 0; i < channels; i++) {
			smootheners[i] = new Smoothener();
		}
		// Channels 0 and 1 are always enabled here, so channels must be at least 2 or construction
		// throws ArrayIndexOutOfBoundsException. Any further channels start disabled and pass
		// values through unchanged.
		smootheners[0].enableDefault();
		smootheners[1].enableDefault();
	}

	/**
	 * Set smoothener for specific channel, each channel can be configured
	 * independently.
	 * 
	 * @param channel
	 *            channel index. : 0 : x channel : 1 : y channel
	 * @param smoothener
	 *            The Smoothener to set
	 */
	public void setSmoothener(int channel, Smoothener smoothener) {
		// The given instance is stored as is, so later calls through either reference act on the
		// same filter. A null entry makes every later call on this channel, and reset, throw
		// NullPointerException.
		smootheners[channel] = smoothener;
	}

	/**
	 * Smoothes one value in time.
	 * 
	 * @param channel
	 *            channel index. : 0 : x channel : 1 : y channel
	 * @param value
	 *            unsmooth value
	 * @return smooth value.
	 */
	public float smooth(int channel, float value) {
		return this.smootheners[channel].smooth(value);
	}

	/**
	 * Smoothes multiple values in place or into another buffer of a specific
	 * channel
	 * <p>
	 * 
	 * @param channel
	 *            channel index. : 0 : x channel : 1 : y channel
	 * @param sourceBuffer
	 *            source buffer containing the values to smooth;
	 * @param srcStartOffset
	 *            offset in buffer
	 * @param srcStride
	 *            stride in buffer
	 * @param destBuffer
	 *            destination buffer; can be same as source
	 * @param destStartOffset
	 *            offset in destination buffer
	 * @param destStride
	 *            stride in destination buffer
	 * @param count
	 *            number of points to smooth
	 */
	public void smoothMultiple(int channel, FloatBuffer sourceBuffer, int srcStartOffset, int srcStride, FloatBuffer destBuffer, int destStartOffset, int destStride, int count) {
		this.smootheners[channel].smoothMultiple(sourceBuffer, srcStartOffset, srcStride, destBuffer, destStartOffset, destStride, count);
	}

	/**
	 * Generates smooth transitions to a target value , on a specific channel,
	 * using the same smoothing method as in
	 * {@link #smoothMultiple(int, FloatBuffer, int, int, FloatBuffer, int, int, int)}
	 * 
	 * @param channel
	 *            : 0 : x channel : 1 : y channel
	 * @param smoothToValue
	 *            value to transit to
	 * @param destBuffer
	 *            destination buffer
	 * @param destStartOffset
	 *            offset in destination buffer
	 * @param destStride
	 *            stride in buffer
	 * @return number of points written in destination buffer
	 */
	public int	smoothTo(int channel, float smoothToValue, FloatBuffer destBuffer, int destStartOffset, int destStride) {
		// Returns 0 without writing anything when the channel is disabled.
		return this.smootheners[channel].smoothTo(smoothToValue, destBuffer, destStartOffset, destStride);
	}

	/**
	 * Gets the smooth buffer.
	 * 
	 * @return the smooth buffer, or null if none is set
	 */
	public FloatBuffer getSmoothBuffer() {
		return this.smoothBuffer;
	}

	/**
	 * Resets the smooth instance. <br/>
	 * Used whenever processing over multiple vectors of data - e.g. when
	 * starting a curve. Also used when source buffers change.
	 */
	public void reset() {
		if (smoothBuffer != null) {
			smoothBuffer.clear();
		}
		// Resets every channel, whether enabled or not.
		for (int i = 0; i < channels; i++) {
			this.smootheners[i].reset();
		}

	}

	/**
	 * Enables smoothing for the channel and configures it with the specific
	 * alpha and beta parameters.
	 * 
	 * @param channel
	 *            : 0 : x channel : 1 : y channel
	 * @param alpha
	 *            alpha parameter
	 * @param beta
	 *            beta parameter
	 */
	public void configure(int channel, float alpha, float beta) {
		// Smoothener.configure alone leaves the enabled flag untouched, so enable it here.
		// Otherwise a disabled channel would keep passing values through unchanged after
		// configuring.
		this.smootheners[channel].enable();
		this.smootheners[channel].configure(alpha, beta);
	}

	/**
	 * enable default channel configuration alpha = 0.75 beta = 0.04844
	 * 
	 * @param channel
	 *            : 0 : x channel : 1 : y channel
	 */
	public void enableDefault(int channel) {
		
		this.smootheners[channel].enableDefault();
	}

	/**
     * disable smooth for the specified channel.
     * <p>
     * The smooth function will be bypassed.
     *
     * @param channel
	 *            : 0 : x channel : 1 : y channel
     */
    public void disable(int channel)
    {
    	this.smootheners[channel].disable();
    }

    public boolean isEnabled(int channel)
    {
    	return this.smootheners[channel].isEnabled();
    }
    

}
