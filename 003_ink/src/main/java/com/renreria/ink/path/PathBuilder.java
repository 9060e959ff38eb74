package com.renreria.ink.path;

import com.renreria.ink.FloatArrayList;
import com.renreria.ink.PathPoint;
import com.renreria.ink.PathPointLayout;
import com.renreria.ink.Phase;
import com.renreria.ink.PointerData;
import com.renreria.ink.pipeline.PathProducer;
import com.renreria.ink.pipeline.SplineProducer;
import com.renreria.ink.pipeline.base.ProcessorResult;
import com.renreria.ink.utils.Utils;

import java.nio.FloatBuffer;

import kotlin.jvm.functions.Function1;

/**
 * Turns input points into Catmull-Rom control points (x, y, then width and alpha when enabled)
 * through the core's {@link PathProducer} and {@link SplineProducer}. Each input's new points go to
 * the path part buffer, which the caller may smooth before {@link #addPathPart(FloatBuffer, int)}
 * or {@link #finishPath(FloatBuffer, int)} appends it. All sizes count floats.
 */
public abstract class PathBuilder {

	public enum InputDynamicsType {
		Velocity,
		Pressure
	}

	public enum PropertyName {
		Width,
		Alpha
	}

	/**
	 * Maps the normalized input onto 0..1: a power, an S-curve of that steepness or a cosine wave
	 * of that many half periods, by the parameter.
	 */
	public enum PropertyFunction {
		Power,
		Sigmoid,
		Periodic
	}

	/**
	 * The configuration of one property.
	 */
	protected static class PropertyConfig {
		boolean enabled;
		float minValue;
		float maxValue;
		float initialValue;
		float finalValue;
		PropertyFunction function;
		float functionParameter;
		boolean flip;
		/** Value of the last point, used when the input gives none (no time between two points). */
		float lastValue;

		/**
		 * The property function, with flip applied, as the remap the core takes.
		 */
		Function1<Float, Float> remap() {
			return k -> {
				float value;
				if (function == PropertyFunction.Sigmoid && functionParameter != 0) {
					value = (sigmoid(k) - sigmoid(0)) / (sigmoid(1) - sigmoid(0));
				} else if (function == PropertyFunction.Periodic) {
					value = (float) (0.5 - 0.5 * Math.cos(Math.PI * functionParameter * k));
				} else if (function == PropertyFunction.Power) {
					value = (float) Math.pow(k, functionParameter);
				} else {
					value = k;
				}
				return flip ? 1 - value : value;
			};
		}

		private float sigmoid(float k) {
			return (float) (1.0 / (1.0 + Math.exp(-functionParameter * (k - 0.5))));
		}
	}

	/** Room for the points callers write past the end of a part while smoothing. */
	private static final int PART_CAPACITY = 256;

	protected final float density;
	protected float normalizationMin;
	protected float normalizationMax;
	protected float movementThreshold;

	private final PropertyConfig widthConfig = new PropertyConfig();
	private final PropertyConfig alphaConfig = new PropertyConfig();

	private PathFormat pathFormat = PathFormat.XY;
	private final PathProducer pathProducer;
	private final SplineProducer splineProducer;
	/** Floats the spline producer holds from the last addition; its last three points start the next. */
	private int splineSize;
	private boolean building;
	private PointerData lastInput;
	private FloatArrayList predictedGeometry;

	private FloatBuffer pathPartBuffer;
	private int pathPartSize;
	private FloatBuffer pathBuffer;
	private int pathSize;
	private int newPointsSize;
	private FloatBuffer preliminaryPathPartBuffer;
	private int preliminaryPathPartSize;
	private FloatBuffer preliminaryPathBuffer;
	private int preliminaryPathSize;

	/**
	 * @param density display density; velocities and the movement threshold are given per
	 * density-independent pixel.
	 */
	protected PathBuilder(float density) {
		this.density = density;
		PathPointLayout layout = createLayout();
		pathProducer = new PathProducer(layout, (previous, current, next) -> createPathPoint(previous, current, next), false);
		splineProducer = new SplineProducer(layout, false);
		pathPartBuffer = Utils.createNativeFloatBuffer(PART_CAPACITY * 4);
		preliminaryPathPartBuffer = Utils.createNativeFloatBuffer(PART_CAPACITY * 4);
		preliminaryPathBuffer = Utils.createNativeFloatBuffer(PART_CAPACITY * 4 + 16);
		pathBuffer = Utils.createNativeFloatBuffer(1024);
	}

	/**
	 * @return The value of the property for the input current, whose neighbours are previous and
	 * next (null at the ends of the path), or null if the input gives none.
	 */
	protected abstract Float computeValue(PropertyConfig config, PointerData previous, PointerData current, PointerData next);

	/**
	 * Sets the input range (velocity or pressure) that is mapped onto the properties' ranges.
	 */
	public void setNormalizationConfig(float min, float max) {
		this.normalizationMin = min;
		this.normalizationMax = max;
	}

	/**
	 * Inputs closer than this to the last input are left out (density-independent pixels).
	 */
	public void setMovementThreshold(float movementThreshold) {
		this.movementThreshold = movementThreshold;
	}

	public void setPropertyConfig(PropertyName name, float minValue, float maxValue, float initialValue, float finalValue,
			PropertyFunction function, float functionParameter, boolean flip) {
		PropertyConfig config = getConfig(name);
		config.enabled = true;
		config.minValue = minValue;
		config.maxValue = maxValue;
		config.initialValue = initialValue;
		config.finalValue = finalValue;
		config.function = function;
		config.functionParameter = functionParameter;
		config.flip = flip;
		updateLayout();
	}

	public void disablePropertyConfig(PropertyName name) {
		getConfig(name).enabled = false;
		updateLayout();
	}

	/**
	 * @return Floats per point: x, y and one per enabled property, in the order width, alpha.
	 */
	public int getStride() {
		return pathFormat.getStride();
	}

	protected void addInput(Phase phase, PointerData input) {
		input.setPhase(phase);
		if (phase == Phase.BEGIN) {
			if (building) {
				// The last path was never ended: close it so that both producers may start anew.
				pathProducer.reset();
				splineProducer.add(false, true, null, null);
			}
			building = true;
			splineSize = 0;
			pathSize = 0;
			newPointsSize = 0;
			lastInput = null;
		} else if (phase == Phase.UPDATE && lastInput != null
				&& Utils.calcDistance(lastInput.getX(), lastInput.getY(), input.getX(), input.getY()) < movementThreshold * density) {
			pathPartSize = 0;
			return;
		}
		lastInput = input;
		preliminaryPathSize = 0;

		ProcessorResult<FloatArrayList> points = pathProducer.add(phase, input, null);
		predictedGeometry = points.getPrediction();
		FloatArrayList addition = points.getAddition();
		int prefixSize = Math.min(3 * getStride(), splineSize);
		// The spline producer puts its last three points before the addition, in the list itself.
		splineProducer.add(phase == Phase.BEGIN, phase == Phase.END, addition, null);
		float[] controlPoints = addition.toFloatArray();
		splineSize = controlPoints.length;
		pathPartSize = controlPoints.length - prefixSize;
		for (int i = 0; i < pathPartSize; i++) {
			pathPartBuffer.put(i, controlPoints[prefixSize + i]);
		}
		if (phase == Phase.END) {
			building = false;
		}
	}

	private PathPoint createPathPoint(PointerData previous, PointerData current, PointerData next) {
		PathPoint point = new PathPoint(current.getX(), current.getY());
		if (widthConfig.enabled) {
			point.setSize(value(widthConfig, previous, current, next));
		}
		if (alphaConfig.enabled) {
			point.setAlpha(value(alphaConfig, previous, current, next));
		}
		return point;
	}

	private float value(PropertyConfig config, PointerData previous, PointerData current, PointerData next) {
		Float value = computeValue(config, previous, current, next);
		if (value == null) {
			return previous == null ? config.minValue : config.lastValue;
		}
		config.lastValue = value;
		return value;
	}

	/**
	 * Appends size floats of part to the path.
	 * @return The chunk of the path whose added points are the new ones.
	 */
	public PathChunk addPathPart(FloatBuffer part, int size) {
		if (pathSize + size > pathBuffer.capacity()) {
			pathBuffer = Utils.reallocNativeFloatBuffer(pathBuffer, Math.max(pathSize + size, 2 * pathBuffer.capacity()));
		}
		Utils.copyFloatBuffer(part, pathBuffer, 0, pathSize, size);
		pathSize += size;
		newPointsSize = size;
		return createChunk(pathBuffer, pathSize - size, size, pathSize);
	}

	/**
	 * Appends the last part of the path, see {@link #addPathPart(FloatBuffer, int)}.
	 */
	public PathChunk finishPath(FloatBuffer part, int size) {
		return addPathPart(part, size);
	}

	/**
	 * Puts the preliminary part, the control point of the last input, which no later input has
	 * fixed yet, into the preliminary part buffer.
	 */
	public void getPreliminaryPathPart() {
		float[] values = predictedGeometry == null ? new float[0] : predictedGeometry.toFloatArray();
		for (int i = 0; i < values.length; i++) {
			preliminaryPathPartBuffer.put(i, values[i]);
		}
		preliminaryPathPartSize = values.length;
	}

	/**
	 * Builds the preliminary path: the path's last three points, the part and its last point again,
	 * padded with the first point up to four points.
	 * @return Its chunk; the added points are those after the path's.
	 */
	public PathChunk getPreliminaryPath(FloatBuffer part, int size) {
		int stride = getStride();
		preliminaryPathSize = 0;
		if (size > 0) {
			int start = Math.max(0, pathSize - 3 * stride);
			int count = Math.max(4 * stride, pathSize - start + size + stride);
			preliminaryPathBuffer = Utils.reallocNativeFloatBuffer(preliminaryPathBuffer, count);
			int padding = count - (pathSize - start + size + stride);
			int firstPoint = pathSize > start ? start : -1;
			for (int i = 0; i < padding; i++) {
				preliminaryPathBuffer.put(i, firstPoint >= 0 ? pathBuffer.get(firstPoint + i % stride) : part.get(i % stride));
			}
			Utils.copyFloatBuffer(pathBuffer, preliminaryPathBuffer, start, padding, pathSize - start);
			Utils.copyFloatBuffer(part, preliminaryPathBuffer, 0, padding + pathSize - start, size);
			Utils.copyFloatBuffer(part, preliminaryPathBuffer, size - stride, count - stride, stride);
			preliminaryPathSize = count;
		}
		// The points before the part are the ones a join that drew the path holds; with no path, all is new.
		int added = pathSize > 0 ? Math.min(preliminaryPathSize, size + stride) : preliminaryPathSize;
		return createChunk(preliminaryPathBuffer, preliminaryPathSize - added, added, preliminaryPathSize);
	}

	private PathChunk createChunk(FloatBuffer points, int position, int addedPointsSize, int size) {
		PathChunk chunk = new PathChunk();
		chunk.points = points;
		chunk.position = position;
		chunk.addedPointsSize = addedPointsSize;
		chunk.size = size;
		chunk.pathFormat = pathFormat;
		return chunk;
	}

	public FloatBuffer getPathPartBuffer() {
		return pathPartBuffer;
	}

	public int getPathPartSize() {
		return pathPartSize;
	}

	public FloatBuffer getPathBuffer() {
		return pathBuffer;
	}

	public int getPathSize() {
		return pathSize;
	}

	/**
	 * @return Size of the path built so far, as {@link #getPathSize()}.
	 */
	public int getIncompleteSize() {
		return pathSize;
	}

	/**
	 * @return Size of the points the last addPathPart or finishPath appended.
	 */
	public int getNewPointsSize() {
		return newPointsSize;
	}

	public FloatBuffer getPreliminaryPathPartBuffer() {
		return preliminaryPathPartBuffer;
	}

	public int getPreliminaryPathPartSize() {
		return preliminaryPathPartSize;
	}

	public boolean hasPreliminaryPath() {
		return preliminaryPathSize > 0;
	}

	public FloatBuffer getPreliminaryPathBuffer() {
		return preliminaryPathBuffer;
	}

	public int getPreliminaryPathSize() {
		return preliminaryPathSize;
	}

	protected PropertyConfig getConfig(PropertyName name) {
		return name == PropertyName.Width ? widthConfig : alphaConfig;
	}

	private void updateLayout() {
		if (widthConfig.enabled) {
			pathFormat = alphaConfig.enabled ? PathFormat.XYWA : PathFormat.XYW;
		} else {
			pathFormat = alphaConfig.enabled ? PathFormat.XYA : PathFormat.XY;
		}
		PathPointLayout layout = createLayout();
		pathProducer.setLayout(layout);
		splineProducer.setLayout(layout);
	}

	private PathPointLayout createLayout() {
		if (pathFormat == PathFormat.XYWA) {
			return new PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y, PathPoint.Property.SIZE, PathPoint.Property.ALPHA);
		} else if (pathFormat == PathFormat.XYW) {
			return new PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y, PathPoint.Property.SIZE);
		} else if (pathFormat == PathFormat.XYA) {
			return new PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y, PathPoint.Property.ALPHA);
		}
		return new PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y);
	}
}
