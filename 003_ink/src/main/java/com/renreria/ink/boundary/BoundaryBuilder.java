package com.renreria.ink.boundary;

import com.renreria.ink.WILLLoader;
import com.renreria.ink.utils.Utils;

import java.nio.FloatBuffer;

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
		// The native library must be loaded before any native method here runs, including
		// nativeInitialize in the constructor.
		WILLLoader.loadLibrary();
	}

	private native long nativeInitialize();
	/**
	 * This is the native builder created by the constructor and released in finalize. Every native
	 * call passes it.
	 */
	public long handle;

	/**
	 * Creates BoundaryBuilder object.
	 */
	public BoundaryBuilder(){
		handle = nativeInitialize();
	}

	private native void nativeSetFlatteningTolerance(long handle, float flatteningTolerance);
	/**
	 * This is a Java-side copy of the last value set. The getter returns 0 until the setter is
	 * called and never reads the native value.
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

	private native void nativeSetCurveFittingTolerance(long handle, float curveFitTolerance);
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


	private native void nativeAddPath(long handle, FloatBuffer points, int size, int stride, float defaultRadius, float start, float end);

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

	private native int[] nativeCalculateBoundary(long handle, boolean flat);
	private native void nativeFillBoundary(long handle, FloatBuffer boundary);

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

	private native void nativeFinalize(long handle);

	@Override
	protected void finalize() throws Throwable {
		// This releases the native builder, so handle must not be used afterwards.
		nativeFinalize(handle);
	}
}
