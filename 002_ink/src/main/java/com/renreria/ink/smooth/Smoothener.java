package com.renreria.ink.smooth;

import com.renreria.ink.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Smoothening filter implementation.
 * <p/>
 * It is used to process a sequence of points and smooth them.
 * <p/>
 * The parameters used can be configured for specific use cases.
 * <p/>
 * 
 * @hide
 */
public class Smoothener {
	
	private static final Logger logger = new Logger(Smoothener.class, true);
	
	/**
	 * Filter handle created by nativeInitialize and passed to every filter call; the filter state
	 * is this instance's own, so each instance smooths independently.
	 */
	private long handle;

	/* Double exponential smoothing of level and trend; a NaN level means no value since reset. */
	private float alpha = DEFAULT_ALPHA;
	private float beta = DEFAULT_BETA;
	private float level = Float.NaN;
	private float trend;
	/*
	 * smoothTo's transition runs on a copy of level and trend; smoothToSide is the target's side
	 * at its start, smoothToSteps counts its values, -1 once it has ended.
	 */
	private float smoothToLevel;
	private float smoothToTrend;
	private float smoothToSide;
	private int smoothToSteps;
	/** A transition ends with the target once it comes this close to it or moves less towards it. */
	private static final float SMOOTH_TO_TOLERANCE = 0.01f;

	private long nativeInitialize() {
		return 0;
	}

	private float nativeSmooth(long handle, float value) {
		if (Float.isNaN(level)) {
			level = value;
			trend = 0;
			return value;
		}
		float previous = level;
		level = alpha * value + (1 - alpha) * (level + trend);
		trend = beta * (level - previous) + (1 - beta) * trend;
		return level;
	}

	/**
	 * @return The next value of the transition from the running state to value, smoothed with
	 * finalBeta as the trend weight; the value itself once the transition has reached or passed it
	 * or stopped moving towards it, then NaN.
	 */
	private float nativeSmoothTo(long handle, float value, float finalBeta) {
		if (smoothToSteps < 0) {
			smoothToSteps = 0;
			return Float.NaN;
		}
		if (smoothToSteps == 0) {
			smoothToLevel = Float.isNaN(level) ? value : level;
			smoothToTrend = Float.isNaN(level) ? 0 : trend;
			smoothToSide = Math.signum(value - smoothToLevel);
		}
		float previous = smoothToLevel;
		smoothToLevel = alpha * value + (1 - alpha) * (smoothToLevel + smoothToTrend);
		smoothToTrend = finalBeta * (smoothToLevel - previous) + (1 - finalBeta) * smoothToTrend;
		if ((value - smoothToLevel) * smoothToSide < SMOOTH_TO_TOLERANCE
				|| (smoothToLevel - previous) * smoothToSide < SMOOTH_TO_TOLERANCE
				|| ++smoothToSteps >= MAX_BUFFERED_POINTS_COUNT) {
			smoothToSteps = -1;
			return value;
		}
		return smoothToLevel;
	}

	/**
	 * Clears the filter state; NaN keeps the parameter as it is.
	 */
	private void nativeReset(long handle, float alpha, float beta) {
		if (!Float.isNaN(alpha)) {
			this.alpha = alpha;
		}
		if (!Float.isNaN(beta)) {
			this.beta = beta;
		}
		level = Float.NaN;
		trend = 0;
		smoothToSteps = 0;
	}
	
	private static int MAX_BUFFERED_POINTS_COUNT = 2000;

	private FloatBuffer smoothToValuesBuffer;

	/*
	 * Wraps the given byte buffer as a float buffer in native byte order.
	 */
	private void setSmoothToValuesBuffer(ByteBuffer smoothToValuesByteBuffer) {
		this.smoothToValuesBuffer = smoothToValuesByteBuffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	@SuppressWarnings("unused")
	private FloatBuffer getSmoothToValuesBuffer() {
		return smoothToValuesBuffer;
	}

	/**
	 * Constructor
	 */
	public Smoothener() {
		this.handle = this.nativeInitialize();
	}


	/**
	 * Starts disabled, and the constructor does not enable it. smooth returns its input until
	 * enable, enableDefault or configureDefault is called.
	 */
	private boolean bEnabled = false;

	
	/**
	 * Returns next smooth value.
	 * 
	 * @param unsmoothedValue
	 *            is the current unsmoothed value
	 */
	public float smooth(float unsmoothedValue) {
		if (this.isEnabled() == true) {
			return  this.nativeSmooth(this.handle , unsmoothedValue);
		}
		return unsmoothedValue;
	}
	
		
	/**
	 * Returns the next smoothed value towards the given target, using the
	 * default final beta.
	 * 
	 * @param targetValue
	 *            the target value
	 */
	public float smoothTo(float targetValue) {
		if (this.isEnabled() == true) {
			return  this.nativeSmoothTo(this.handle , targetValue, 0.01253f);
		}
		return targetValue;
	}
	
	/**
	 * Unlike smoothTo(float), this does not check the enabled flag and always calls the native
	 * filter.
	 */
	public float smoothTo(float targetValue, float finalBeta) {
		return  this.nativeSmoothTo(this.handle , targetValue, finalBeta);
	}

	/**
	 * Resets the filter. It is used whenever the processing is done over multiple vectors of data.
	 */
	public void reset() {
		// Shares nativeReset with configure, but passes NaN for both parameters instead of new
		// values.
		this.nativeReset(this.handle, Float.NaN , Float.NaN);
	}
	
	/**
	 * Configures smoothing for the specific alpha and beta parameter.
	 * 
	 * @param alpha
	 *            alpha parameter
	 * @param beta
	 *            beta parameter
	 */
	public void configure(float alpha, float beta) {
		this.nativeReset(this.handle , alpha , beta);
	}

	private static float DEFAULT_ALPHA = 0.75f;
	private static float DEFAULT_BETA = 0.04844f;	

	/**
	 * Sets DEFAULT enable default configuration alpha = 0.75 beta = 0.04844
	 */
	public void enableDefault() {
		this.bEnabled = true;
		configureDefault();
	}
	
	/**
	 * Sets DEFAULT enable default configuration alpha = 0.75 beta = 0.04844
	 */
	public void configureDefault() {
		// Also sets the enabled flag, so configuring defaults re-enables a disabled filter.
		this.bEnabled = true;
		this.nativeReset(this.handle , DEFAULT_ALPHA , DEFAULT_BETA);
	}
	
	/**
	 * Generates smooth transitions to a target value using the same smoothing method as in
	 * {@link #smoothMultiple(FloatBuffer, int, int, FloatBuffer, int, int, int)}
	 * 
	 * @param smoothToValue
	 * value to transit to; the final beta is set to the default one
	 * @param destBuffer
	 * destination buffer; 
	 * @param destStartOffset
	 * offset in destination buffer
	 * @param destStride
	 * stride in destination buffer
	 * @return number of points written in destination buffer
	 */
	public int smoothTo(float smoothToValue,FloatBuffer destBuffer, int destStartOffset, int destStride) {
		return this.smoothTo(smoothToValue, 0.01253f, destBuffer, destStartOffset, destStride);
	}
	
	/**
	 * Generates smooth transitions to a target value using the same smoothing method as in
	 * {@link #smoothMultiple(FloatBuffer, int, int, FloatBuffer, int, int, int)}
	 * 
	 * @param smoothToValue
	 * value to transit to
	 * @param destBuffer
	 * destination buffer; 
	 * @param destStartOffset
	 * offset in destination buffer
	 * @param destStride
	 * stride in destination buffer
	 * @return number of points written in destination buffer
	 */
	public int smoothTo(float smoothToValue,float finalBeta,FloatBuffer destBuffer, int destStartOffset, int destStride) {
		
		if(this.isEnabled() == false)
			return 0; /* return if smooth filter is disabled */
		
		destBuffer.position(destStartOffset);
	
		boolean bFirstIter = true;	
		float svalue = smoothTo(smoothToValue, finalBeta);	
		int smoothCount = 0;
		// The native filter ends the transition by returning NaN. That NaN is neither written nor
		// counted.
		for(;Float.isNaN(svalue) ==  false ;	svalue = smoothTo(smoothToValue, finalBeta)) {
			smoothCount ++;
			if (bFirstIter == true) /* first point has precedence */ {
				destBuffer.position(destStartOffset);
				bFirstIter = false;
			} else {
				// put advances the position by one, so adding stride - 1 lands one stride past the
				// previous value. With offset 2 and stride 3, values go to 2, 5, 8.
				destBuffer.position(destBuffer.position()+ (destStride-1));
			}
			destBuffer.put(svalue);
		}
		return smoothCount;
	}	
	

	/**
	 * Smoothes multiple values in place or into another buffer.
	 * <p/>
	 * @param sourceBuffer
	 * source buffer containing the values to smooth;
	 * @param srcStartOffset
	 * offset in buffer
	 * @param srcStride
	 * stride in buffer
	 * @param destBuffer
	 * destination buffer; can be same as source
	 * @param destStartOffset
	 * offset in destination buffer
	 * @param destStride
	 * stride in destination buffer
	 * @param count
	 * number of points to smooth
	 */
	public void smoothMultiple(FloatBuffer sourceBuffer, int srcStartOffset,
			int srcStride, FloatBuffer destBuffer, int destStartOffset,
			int destStride, int count) {
		
		if (this.isEnabled() == false && sourceBuffer == destBuffer
				&& srcStartOffset == destStartOffset) {
			/* no need to process */
			return;
		}
		
		// Iterates count / srcStride times, so count 12 with srcStride 3 smooths 4 values, and
		// srcStride 0 throws ArithmeticException. Absolute get and put leave both buffer positions
		// unchanged.
		for (int i = 0; i < count / srcStride; i++) {
			float value = sourceBuffer.get(srcStartOffset + i * srcStride);
			if (this.isEnabled() == true) {
				float svalue = this.smooth(value);
				destBuffer.put(destStartOffset + i * destStride , svalue);
			} else  {
				destBuffer.put(destStartOffset + i * destStride , value);
			}
		}	
	}

	public boolean isEnabled() {
		return bEnabled;
	}

	/**
     * Enables smoothing.
     */
    public void enable()
    {
        this.bEnabled = true;
    }
    
	/**
     * Disables smoothing.
     * <p>
     * The smooth function will be bypassed.
     *
     */
    public void disable()
    {
        this.bEnabled = false;
    }
}
