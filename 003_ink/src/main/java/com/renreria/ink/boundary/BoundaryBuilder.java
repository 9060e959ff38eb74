package com.renreria.ink.boundary;

import com.renreria.ink.WILLLoader;
import com.renreria.ink.DigitalInkFoundation;
import com.renreria.ink.FloatArrayList;
import com.renreria.ink.InterpolatedSpline;
import com.renreria.ink.PathPoint;
import com.renreria.ink.PathPointLayout;
import com.renreria.ink.Spline;
import com.renreria.ink.format.enums.CommonShapeURIs;
import com.renreria.ink.pipeline.BrushApplier;
import com.renreria.ink.pipeline.ConvexHullChainProducer;
import com.renreria.ink.pipeline.CurvatureBasedInterpolator;
import com.renreria.ink.rendering.BrushPrototype;
import com.renreria.ink.rendering.VectorBrush;
import com.renreria.ink.utils.Utils;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Creates {@link Boundary} for full path or for chunk of the path points.
 * To make {@link Boundary} use {@link #addPath(FloatBuffer, int, int, float, float, float) addPath }
 * method and then {@link #getBoundary(boolean)}.
 * Before calling {@link #getBoundary(boolean)} {@link #addPath(FloatBuffer, int, int, float, float, float) addPath }
 * must be called one or more times to add chunks of path.
 *
 * @see Boundary
 */
public class BoundaryBuilder {

	static{
		// The library is loaded before any method here runs, including nativeInitialize in the
		// constructor.
		WILLLoader.loadLibrary();
	}

	/** A round brush whose size is the width, as the stroke pipeline applies it. */
	private static final VectorBrush brush = new VectorBrush("app://brush/round",
			new BrushPrototype[] {BrushPrototype.Companion.createNormalized(
					BrushPrototype.Companion.resolveShape(CommonShapeURIs.CIRCLE.getUri()), 0f, null)},
			1f);
	private static final PathPointLayout layout = new PathPointLayout(PathPoint.Property.X,
			PathPoint.Property.Y, PathPoint.Property.SIZE);
	/** The hulls of every added path, merged when the boundary is calculated. */
	private final ArrayList<FloatArrayList> polygons = new ArrayList<>();
	/** The floats of the last calculated boundary, all sub paths one after another. */
	private FloatArrayList outline;

	private long nativeInitialize() { return 0; }
	/**
	 * The handle passed to the native* methods; always 0, as the builder keeps its state itself.
	 */
	public long handle;

	/**
	 * Creates BoundaryBuilder object.
	 */
	public BoundaryBuilder(){
		handle = nativeInitialize();
	}

	private void nativeSetFlatteningTolerance(long handle, float flatteningTolerance) {}
	/**
	 * The last value set, 0 until the setter is called. It is the simplification tolerance of the
	 * outline.
	 */
	private float flatteningTolerance;

	public float getFlatteningTolerance() {
		return flatteningTolerance;
	}

	/**
	 * Sets flattening tolerance. If <tt>Boundary</tt> has cubic bezier segments, tolerance is used
	 * to split the cubic bezier curves with line segments that fit the given tolerance.
	 *
	 * @param flatteningTolerance
	 * @see Boundary#iterator()
	 */
	public void setFlatteningTolerance(float flatteningTolerance) {
		this.flatteningTolerance = flatteningTolerance;
		nativeSetFlatteningTolerance(handle, flatteningTolerance);
	}

	private void nativeSetCurveFittingTolerance(long handle, float curveFitTolerance) {}
	/**
	 * This is cached the same way as flatteningTolerance, so the getter returns 0 until the setter
	 * is called.
	 */
	private float curveFittingTolerance;

	public float getCurveFittingTolerance() {
		return curveFittingTolerance;
	}

	/**
	 * Sets curve fit tolerance. If <tt>Boundary</tt> has cubic bezier segments, this tolerance controls
	 * how the tightly curve hugs the boundary.
	 *
	 * @param curveFittingTolerance
	 */
	public void setCurveFittingTolerance(float curveFittingTolerance) {
		this.curveFittingTolerance = curveFittingTolerance;
		nativeSetCurveFittingTolerance(handle, curveFittingTolerance);
	}


	private void nativeAddPath(long handle, FloatBuffer points, int size, int stride, float defaultRadius, float start, float end) {
		// size counts floats. The third float is the width unless a default is given, as in
		// PathUtils.scalePath.
		FloatArrayList path = new FloatArrayList();
		for (int p = 0; p + stride <= size; p += stride) {
			path.add(points.get(p));
			path.add(points.get(p + 1));
			path.add(stride > 2 && Float.isNaN(defaultRadius) ? points.get(p + 2) : defaultRadius);
		}
		Spline spline = new Spline(path, layout, start, end);
		// The stroke pipeline: interpolated points, the brush placed on each, then their hulls.
		InterpolatedSpline interpolated = new CurvatureBasedInterpolator().add(true, true, spline, null).getAddition();
		ArrayList<FloatArrayList> prints = new BrushApplier(brush, false).add(true, true, interpolated, null).getAddition();
		polygons.addAll(new ConvexHullChainProducer().add(true, true, prints, null).getAddition());
	}

	/**
	 * Adds part of the path to the boundary.
	 *
	 * @param points Points that are added for build boundary
	 * @param size Points count.
	 * @param stride Stride of the points.
	 * @param defaultRadius If the points do not have width value set use this value as default radius
	 * @param start Start value of the added path. This value is used for adding only part of the curve and values must be between 0.0 and 1.0
	 * @param end End value of the added path. This value is used for adding only part of the curve and values must be between 0.0 and 1.0
	 */
	public void addPath(FloatBuffer points, int size, int stride, float defaultRadius, float start, float end){
		nativeAddPath(handle, points, size, stride, defaultRadius, start, end);
	}

	/**
	 * Adds part of the path to the boundary.
	 * Default radius is {@link Float#NaN}.
	 *
	 * @param points Points that are added for build boundary
	 * @param size Points size.
	 * @param stride Stride value.
	 * @param start Start value of the added path. This value is used for adding only part of the curve and values must be between 0.0 and 1.0
	 * @param end End value of the added path. This value is used for adding only part of the curve and values must be between 0.0 and 1.0
	 */
	public void addPath(FloatBuffer points, int size, int stride, float start, float end){
		// NaN means that no default radius is given.
		addPath(points, size, stride, Float.NaN, start, end);
	}

	/**
	 * Adds Path to the boundary, from start value 0.0 to end value 1.0.
	 *
	 * @param points Points that are added for build boundary
	 * @param size Points size count.
	 * @param stride Stride value.
	 * @param defaultRadius If the points do not have width value set use this value as default radius
	 */
	public void addPath(FloatBuffer points, int size, int stride, float defaultRadius){
		addPath(points, size, stride, defaultRadius, 0.0F, 1.0F);
	}

	/**
	 * Adds Path to the boundary, from start value 0.0 to end value 1.0.
	 * Default radius is {@link Float#NaN}.
	 *
	 * @param points Points that are added for build boundary
	 * @param size Points size count.
	 * @param stride Stride value.
	 */
	public void addPath(FloatBuffer points, int size, int stride){
		addPath(points, size, stride, Float.NaN);
	}

	private int[] nativeCalculateBoundary(long handle, boolean flat) {
		ArrayList<FloatArrayList> merged = DigitalInkFoundation.merge(polygons, null);
		ArrayList<FloatArrayList> polys = DigitalInkFoundation.simplified(merged, flatteningTolerance);
		int[] subPaths = new int[polys.size()];
		outline = new FloatArrayList();
		for (int i = 0; i < subPaths.length; i++) {
			FloatArrayList poly = polys.get(i);
			// Closed by repeating the first point. Cubic segments are the straight sides with
			// control points at their thirds.
			for (int j = 0; j <= poly.size(); j += 2) {
				float x = poly.get(j % poly.size());
				float y = poly.get((j + 1) % poly.size());
				if (!flat && j > 0) {
					float px = poly.get(j - 2);
					float py = poly.get(j - 1);
					outline.add(px + (x - px) / 3);
					outline.add(py + (y - py) / 3);
					outline.add(x - (x - px) / 3);
					outline.add(y - (y - py) / 3);
				}
				outline.add(x);
				outline.add(y);
			}
			subPaths[i] = (poly.size() / 2 * (flat ? 1 : 3) + 1) * 2;
		}
		return subPaths;
	}

	private void nativeFillBoundary(long handle, FloatBuffer boundary) {
		boundary.put(outline.toFloatArray()).position(0);
	}

	/**
	 * Finalize and returns created Boundary.
	 * @return Object that contains boundary information
	 * @see Boundary
	 * @see BoundaryBuilder#addPath(FloatBuffer, int, int, float, float, float)
	 */
	public Boundary getBoundary(){
		return getBoundary(false);
	}

	/**
	 * Finalize and returns created Boundary. This method can return <tt>Boundary</tt> that is build
	 * either from lines or cubic bezier curves.
	 *
	 * @param flat Creates boundary as flat if value is true.
	 * @return Boundary object
	 * @see Boundary
	 * @see BoundaryBuilder#addPath(FloatBuffer, int, int, float, float, float)
	 */
	public Boundary getBoundary(boolean flat){
		// This returns the float count of each sub path. It must run before nativeFillBoundary
		// because the buffer is sized from it. Example: counts {14, 8} give a 22-float buffer.
		int[] subPaths = nativeCalculateBoundary(handle, flat);
		int subPathsSize = 0;
		for (int subPath : subPaths) {
			subPathsSize += subPath;
		}
		// With no sub paths the buffer has size 0, and the Boundary yields no segments.
		FloatBuffer buffer = Utils.createNativeFloatBufferBySize(subPathsSize);
		nativeFillBoundary(handle, buffer);
		return new Boundary(buffer, subPaths, flat);
	}

	private void nativeFinalize(long handle) {}

	@Override
	protected void finalize() throws Throwable {
		nativeFinalize(handle);
	}
}
