package com.renreria.ink;

import android.content.Context;

import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PressurePathBuilder;
import com.renreria.ink.path.SpeedPathBuilder;
import com.renreria.ink.rasterization.StrokeJoin;
import com.renreria.ink.smooth.MultipleChannelsSmoothener;
import com.renreria.ink.tools.DynamicsConfig;
import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.Utils;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Class taking the responsibility for calling drawing of the stroke. It provides step-by-step API for
 * drawing stroke, directly linking to {@link StrokeInkCanvas} API.
 */
public class StrokeBuilder  {

	private static final Logger logger = new Logger(StrokeBuilder.class, true);

	public StrokeBuilder(Context context) {
		this.context = context;
	}
	
	/**
	 * Currently active path builder, either the velocity or the pressure one.
	 * @see PathBuilder
	 */
	private PathBuilder pathBuilder;
	/**
	 * Path builder used for velocity based input dynamics.
	 */
	private SpeedPathBuilder velocityPathBuilder;
	/**
	 * Path builder used for pressure based input dynamics.
	 */
	private PressurePathBuilder pressurePathBuilder;

	/**
	 * Mini class defining a composite point with position, pressure and timestamp.
	 */
	public static class CompositePoint {
		/**
		 * Each point carries both pressure and timestamp, but only the one matching the active
		 * input dynamics type is used.
		 */
		public float x;
		public float y;
		public float pressure;
		public double timestamp;
	}
	private Context context;

	/**
	 * Smoothener for smoothing all channels at once
	 */
	private MultipleChannelsSmoothener smoothener;
	private StrokeJoin curveJoin = new StrokeJoin();
	/**
	 * @see PathBuilder#getPreliminaryPathPart()
	 */
	private StrokeJoin prelimJoin = new StrokeJoin();
	
	private boolean bStroking = false;

	private PathBuilder.InputDynamicsType inputDynamicsType;
	/**
	 * Dynamics and smoothing configuration.
	 */
	private DynamicsConfig dynamicsConfig;

	public PathBuilder getPathBuilder() {
		return pathBuilder;
	}


	/**
	 * Begins a new stroke. Does nothing if a stroke is already in progress.
	 * @param x starting position in pixels
	 * @param y starting position in pixels
	 * @param pressure starting pressure
	 * @param timestamp starting timestamp
	 * @param bUseSmoothing apply smoothing or not
	 * @return true if a new stroke was started
	 */
	public boolean beginStroke(float x, float y, float pressure,  double timestamp, boolean bUseSmoothing) {
		// If a stroke is already in progress, this returns before any builder, smoothener or join
		// state is touched.
		if (bStroking) {
			return false;
		}

		// Begin path via pathBuilder
		if (inputDynamicsType == PathBuilder.InputDynamicsType.Velocity) {
			// Velocity mode uses the timestamp and ignores pressure. Pressure mode does the
			// reverse.
			velocityPathBuilder.beginPath(x, y, timestamp);
		} else {
			pressurePathBuilder.beginPath(x, y, pressure);
		}

		// Reset smoothener
		smoothener.reset();
		if (bUseSmoothing) {
			// Use smoothor only for smoothing
			for (int channelIndex = 0; channelIndex < pathBuilder.getStride(); ++channelIndex) {
				// Input and output are the same buffer, so each channel is smoothed in place,
				// interleaved at the given stride.
				smoothener.smoothMultiple(
						channelIndex, pathBuilder.getPathPartBuffer(), channelIndex, pathBuilder.getStride(),
						pathBuilder.getPathPartBuffer(), channelIndex, pathBuilder.getStride(), pathBuilder.getPathPartSize());
			}
		}
		// Add path part to stroke via pathBuilder
		pathBuilder.addPathPart(pathBuilder.getPathPartBuffer(), pathBuilder.getPathPartSize());

		//reset Join into "no values" state:
		curveJoin.getLastPoint().setInf();
		curveJoin.getDirtyArea().setNaN();
		prelimJoin.getDirtyArea().setNaN();
		bStroking = true;
		
		return true;
	}

	/**
	 * Ends the current stroke. Does nothing if no stroke is in progress.
	 * @param x
	 * @param y
	 * @param pressure
	 * @param timestamp
	 * @param bUseSmoothing
	 * @return true if a stroke was ended
	 */
	public boolean endStroke(float x, float y, float pressure, double timestamp, boolean bUseSmoothing) {
		// With no stroke in progress, nothing is finished and the builders are left as they are.
		if (!bStroking) {
			return false;
		}
		
		// End path via pathBuilder
		if (inputDynamicsType == PathBuilder.InputDynamicsType.Velocity) {
			velocityPathBuilder.endPath(x, y, timestamp);
		} else {
			pressurePathBuilder.endPath(x, y, pressure);
		}

		if (bUseSmoothing) {
			// Use smoothor only for smoothing
			for (int channelIndex = 0; channelIndex < pathBuilder.getStride(); ++channelIndex) {
				// The last point is left out here because smoothTo below smooths towards it and
				// writes its output from that point onward.
				smoothener.smoothMultiple(
						channelIndex, pathBuilder.getPathPartBuffer(), channelIndex, pathBuilder.getStride(),
						pathBuilder.getPathPartBuffer(), channelIndex, pathBuilder.getStride(), pathBuilder.getPathPartSize() - pathBuilder.getStride());
			}

			// Use smoothor to do smoothTo
			int smoothToPosition = pathBuilder.getPathPartSize() - pathBuilder.getStride();
			int newSize = smoothTo(pathBuilder.getPathPartBuffer(), smoothToPosition);
			// smoothTo replaces the last point with newSize points, so the size grows by (newSize
			// - 1) points. With 5 points of stride 4 (20 floats) and newSize 3, finishPath gets 20
			// + 2 * 4 = 28 floats.
			pathBuilder.finishPath(pathBuilder.getPathPartBuffer(), pathBuilder.getPathPartSize() + (newSize - 1) * pathBuilder.getStride());
		} else {
			pathBuilder.finishPath(pathBuilder.getPathPartBuffer(), pathBuilder.getPathPartSize());
		}

		// The stroke is marked ended only after finishPath, so an exception above leaves it in
		// progress.
		bStroking = false;
		
		return true;
	}
	
	/**
	 * This keeps its value until the next successful addControlPoints. Single-point additions do
	 * not update it.
	 */
	private int multipleNewPointsSize = 0;

	public boolean addControlPoints(List<CompositePoint> compositePoints, boolean bUseSmoothing, boolean bCalculatePreliminaryCurve, boolean bUseSmoothingForPreliminaryCurve) {
		if (!bStroking) {
			return false;
		}
		// A batch of 0 or 1 points adds nothing and returns false. A single point has to go
		// through addControlPoint.
		if (compositePoints.size() < 2) {
			return false;
		}

		int idx = 0;
		int firstNewPointPosition = 0;
		for (CompositePoint compositePoint : compositePoints) {
			if (idx < compositePoints.size() - 1) {
				addControlPoint(compositePoint.x, compositePoint.y, compositePoint.pressure, compositePoint.timestamp,
						bUseSmoothing, false, false
		        );
				if (idx == 0) {
					// This is the offset where the batch's first new output starts. Later points
					// only append after it, so it stays valid for the whole loop.
					firstNewPointPosition = pathBuilder.getIncompleteSize() - pathBuilder.getNewPointsSize();
				}
			} else {
				// Only the last point of the batch computes the preliminary curve. Curves for the
				// earlier points would be replaced at once.
				addControlPoint(compositePoint.x, compositePoint.y, compositePoint.pressure, compositePoint.timestamp,
						bUseSmoothing, bCalculatePreliminaryCurve, bUseSmoothingForPreliminaryCurve
		        );
				// This spans everything the batch added, from the first point's output to the end.
				// drawStrokeParts draws this range, while drawStrokePart only draws the last
				// addition.
				multipleNewPointsSize = pathBuilder.getIncompleteSize() - firstNewPointPosition;
			}
			idx++;
		}
		return true;
	}

	/**
	 * Adds a point to the current stroke and optionally calculates the preliminary curve.
	 * @param inX ... in pixels
	 * @param inY ... in pixels
	 * @param inPressure
	 * @param inTimestamp
	 * @param bUseSmoothing
	 * @param bCalculatePreliminaryCurve
	 * @param bUseSmoothingForPreliminaryCurve
	 * @return true if the point was added
	 */
	public boolean addControlPoint(
			float inX,
			float inY,
			float inPressure,
			double inTimestamp,
			boolean bUseSmoothing,
			boolean bCalculatePreliminaryCurve,
			boolean bUseSmoothingForPreliminaryCurve
	) {
		if (!bStroking) {
			return false;
		}

		// Add next path part via pathBuilder
		if (inputDynamicsType == PathBuilder.InputDynamicsType.Velocity) {
			velocityPathBuilder.addPoint(inX, inY, inTimestamp);
		} else {
			pressurePathBuilder.addPoint(inX, inY, inPressure);
		}

		if (bUseSmoothing) {
			// Use smoothor only for smoothing
			for (int channelIndex = 0; channelIndex < pathBuilder.getStride(); ++channelIndex) {
				smoothener.smoothMultiple(
						channelIndex, pathBuilder.getPathPartBuffer(), channelIndex, pathBuilder.getStride(),
						pathBuilder.getPathPartBuffer(), channelIndex, pathBuilder.getStride(), pathBuilder.getPathPartSize()
				);
			}
		}

		Utils.dumpBuffer("moveStroke smooth", pathBuilder.getPathPartBuffer(), 0, pathBuilder.getPathPartSize(), pathBuilder.getStride());

		pathBuilder.addPathPart(pathBuilder.getPathPartBuffer(), pathBuilder.getPathPartSize());

		if (bCalculatePreliminaryCurve) {
			// Get preliminary curve
			prelimJoin.getLastPoint().setInf();
			pathBuilder.getPreliminaryPathPart();

			if (bUseSmoothingForPreliminaryCurve) {
				// Use smoothor to do smoothTo
				int newSize = smoothTo(pathBuilder.getPreliminaryPathPartBuffer(), 0);
				// smoothTo writes from offset 0 of the preliminary buffer, so its output is
				// exactly newSize points of stride floats.
				pathBuilder.getPreliminaryPath(pathBuilder.getPreliminaryPathPartBuffer(), newSize * pathBuilder.getStride());
			} else {
				pathBuilder.getPreliminaryPath(pathBuilder.getPreliminaryPathPartBuffer(), pathBuilder.getPreliminaryPathPartSize());
			}
		}

		return true;
	}

	/**
	 * Smooths each channel towards the point at position, writing the transition from there on;
	 * a channel with fewer points (a disabled one has none) is held at its value.
	 * @return number of points written
	 */
	private int smoothTo(FloatBuffer buffer, int position) {
		int stride = pathBuilder.getStride();
		float[] targets = new float[stride];
		int[] counts = new int[stride];
		int newSize = 1;
		for (int channelIndex = 0; channelIndex < stride; ++channelIndex) {
			targets[channelIndex] = buffer.get(position + channelIndex);
			counts[channelIndex] = smoothener.smoothTo(channelIndex, targets[channelIndex], buffer, position + channelIndex, stride);
			newSize = Math.max(newSize, counts[channelIndex]);
		}
		for (int channelIndex = 0; channelIndex < stride; ++channelIndex) {
			for (int i = counts[channelIndex]; i < newSize; i++) {
				buffer.put(position + i * stride + channelIndex, targets[channelIndex]);
			}
		}
		return newSize;
	}

	/**
	 * This must run before setInputDynamicsType and any stroke call, since those use the builders
	 * and the smoothener created here.
	 */
	public void initialize() {
		final float pixelDensity = this.context.getResources().getDisplayMetrics().density;
		velocityPathBuilder = new SpeedPathBuilder(pixelDensity);
		pressurePathBuilder = new PressurePathBuilder(pixelDensity);

		pathBuilder = velocityPathBuilder;

		// Four channels cover x, y, width and alpha, the highest index getChannel can return being
		// 3.
		smoothener = new MultipleChannelsSmoothener(4);
	}

	public void setDynamics(DynamicsConfig dynamicsConfig) {
		this.dynamicsConfig = dynamicsConfig;
	}
	
	/**
	 * Selects the path builder for the given input dynamics type and applies the dynamics configuration to it.
	 */
	public void setInputDynamicsType(PathBuilder.InputDynamicsType type) {
		inputDynamicsType = type;

		if (inputDynamicsType == PathBuilder.InputDynamicsType.Velocity) {
			pathBuilder = velocityPathBuilder;
			pathBuilder.setNormalizationConfig(
                    dynamicsConfig.getMinVelocity(),
                    dynamicsConfig.getMaxVelocity()
            );
			// set the movement threshold from the dynamics config
			pathBuilder.setMovementThreshold(dynamicsConfig.getMinMovement());
		} else if (inputDynamicsType == PathBuilder.InputDynamicsType.Pressure) {
			pathBuilder = pressurePathBuilder;
			pathBuilder.setNormalizationConfig(
                    dynamicsConfig.getMinPressure(),
                    dynamicsConfig.getMaxPressure()
            );
			// set the movement threshold from the dynamics config
			pathBuilder.setMovementThreshold(dynamicsConfig.getMinMovement());
		}

		// Property configs go to the builder before the smoothener is configured. The smoothener
		// channel numbers are derived from the same enabled flags.
		if (dynamicsConfig.isPropertyConfigEnabled(type, PathBuilder.PropertyName.Width)){
			DynamicsConfig.PropertyDynamicsConfig propertyConfig = dynamicsConfig.getPropertyConfig(type, PathBuilder.PropertyName.Width);

			pathBuilder.setPropertyConfig(
					PathBuilder.PropertyName.Width,
					propertyConfig.getMinValue(),
					propertyConfig.getMaxValue(),
					propertyConfig.getInitialValue(),
					propertyConfig.getFinalValue(),
					propertyConfig.getFunction(),
					propertyConfig.getFunctionParameter(),
					propertyConfig.shouldFlip()
			);
		} else {
			pathBuilder.disablePropertyConfig(PathBuilder.PropertyName.Width);
		}

		if (dynamicsConfig.isPropertyConfigEnabled(type, PathBuilder.PropertyName.Alpha)){
			DynamicsConfig.PropertyDynamicsConfig alphaConfig = dynamicsConfig.getPropertyConfig(type, PathBuilder.PropertyName.Alpha);

			pathBuilder.setPropertyConfig(
					PathBuilder.PropertyName.Alpha,
					alphaConfig.getMinValue(),
					alphaConfig.getMaxValue(),
					alphaConfig.getInitialValue(),
					alphaConfig.getFinalValue(),
					alphaConfig.getFunction(),
					alphaConfig.getFunctionParameter(),
					alphaConfig.shouldFlip()
			);
		} else {
			pathBuilder.disablePropertyConfig(PathBuilder.PropertyName.Alpha);
		}

		// Smoothener channels are only configured for enabled properties. Channels of disabled
		// properties are left in whatever state they already had.
		if (dynamicsConfig.isPropertyConfigEnabled(type, PathBuilder.PropertyName.Width)) {
			configureSmoothenerForProperty(type, PathBuilder.PropertyName.Width);
		}

		if (dynamicsConfig.isPropertyConfigEnabled(type, PathBuilder.PropertyName.Alpha)) {
			configureSmoothenerForProperty(type, PathBuilder.PropertyName.Alpha);
		}
	}
	/**
	 * Direct draw of stroke beginning.
	 * @param iCanvas
	 */
	public void drawStrokeBeginning(StrokeInkCanvas iCanvas) {
		iCanvas.drawStrokeBeginning();
	}
	
	/**
	 * Direct draw of the newly added stroke part.
	 * @param iCanvas
	 * @param bDisplayPreliminaryCurve whether the preliminary curve is drawn too
	 */
	public void drawStrokePart(StrokeInkCanvas iCanvas, boolean bDisplayPreliminaryCurve) {
		// This uses the new points of the latest addControlPoint only, so after a batch it covers
		// just the last point.
		iCanvas.drawStrokePart(pathBuilder, pathBuilder.getNewPointsSize(), curveJoin, bDisplayPreliminaryCurve ? prelimJoin : null);
	}
	public void drawStrokeParts(StrokeInkCanvas iCanvas, boolean bDisplayPreliminaryCurve) {
		iCanvas.drawStrokePart(pathBuilder, multipleNewPointsSize, curveJoin, bDisplayPreliminaryCurve ? prelimJoin : null);
	}

	/**
	 * Direct draw of stroke ending.
	 * @param iCanvas
	 */
	public void drawStrokeEnding(StrokeInkCanvas iCanvas) {
		iCanvas.drawStrokeEnding(pathBuilder, curveJoin);
	}

	/**
	 * Abandons the current stroke.
	 * @return true if a stroke was in progress
	 */
	public boolean abortStroke() {
		// Only the flag is cleared. Builder and smoothener state stay until the next beginStroke
		// resets them.
		if (bStroking) {
			bStroking = false;
			return true;
		} else {
			bStroking = false;
			return false;
		}
	}

	public boolean isStroking(){
		return bStroking;
	}

	// Channel of the property in the path buffer: width follows x and y, alpha follows width when that is enabled
	private int getChannel(PathBuilder.InputDynamicsType inputDynamicsType, PathBuilder.PropertyName property) {
		// With width on, width is channel 2. With width off and alpha on, alpha takes channel 2.
		// With both on, alpha is channel 3.
		if (property == PathBuilder.PropertyName.Width) {
			return (dynamicsConfig.isPropertyConfigEnabled(inputDynamicsType, PathBuilder.PropertyName.Width)) ? 2 : -1;
		} else if (property == PathBuilder.PropertyName.Alpha) {
			if (dynamicsConfig.isPropertyConfigEnabled(inputDynamicsType, PathBuilder.PropertyName.Alpha)) {
				if (dynamicsConfig.isPropertyConfigEnabled(inputDynamicsType, PathBuilder.PropertyName.Width)) {
					return 3;
				} else {
					return 2;
				}
			} else {
				return -1;
			}
		}

		return -1;
	}

	public void configureSmoothenerForProperty(PathBuilder.InputDynamicsType inputDynamicsType, PathBuilder.PropertyName property) {
		if (dynamicsConfig.isPropertyConfigEnabled(inputDynamicsType, property)) {
			final int channel = getChannel(inputDynamicsType, property);
			// getChannel returns -1 for a property with no channel. Channels 0 and 1 hold x and y
			// and are never returned, so this only excludes -1.
			if (channel > 0) {
				if (dynamicsConfig.getPropertyConfig(inputDynamicsType, property).shouldOverrideDefaultSmoothing()) {
					smoothener.configure(
							channel,
							dynamicsConfig.getPropertyConfig(inputDynamicsType, property).getSmoothingAlpha(),
							dynamicsConfig.getPropertyConfig(inputDynamicsType, property).getSmoothingBeta()
					);
				} else {
					smoothener.enableDefault(channel);
				}
			}
		}
	}

	public void disableSmoothenerForProperty(PathBuilder.InputDynamicsType inputDynamicsType, PathBuilder.PropertyName property) {
		logger.e("configureSmoothenerForProperty: " + property.toString());
		if (dynamicsConfig.isPropertyConfigEnabled(inputDynamicsType, property)) {
			final int channel = getChannel(inputDynamicsType, property);
			logger.e("configureSmoothenerForProperty: hasPropertyConfig / " + property + " / channel " +channel);
			if (channel > 0) {
				smoothener.disable(channel);
			}
		}
	}

	public boolean isSmoothingEnabled(PathBuilder.InputDynamicsType inputDynamicsType, PathBuilder.PropertyName property) {
		if (dynamicsConfig.isPropertyConfigEnabled(inputDynamicsType, property)) {
			// This is only reached for an enabled property, so the channel passed is 2 or 3 and
			// never -1.
			return smoothener.isEnabled(getChannel(inputDynamicsType, property));
		}
		return false;
	}

	public DynamicsConfig getDynamics() {
		return dynamicsConfig;
	}
}
