package com.renreria.ink.path;

import android.graphics.Matrix;

import com.renreria.ink.utils.MathUtils;
import com.renreria.ink.utils.Utils;

import java.nio.FloatBuffer;

/**
 * PathChunk represents part of full path which is usually defined with start and end value. It consists of only points
 * that are needed to draw part of the path and also the position in full path from which those points are taken.
 */
public class PathChunk {


	FloatBuffer points;

	/**
	 * This is an offset in floats, not points; create divides it by the stride.
	 */
	int position;

	/**
	 * This is also counted in floats.
	 */
	int addedPointsSize;

	/**
	 * This is the float count of all points in the buffer, including reference points.
	 */
	int size;

	PathFormat pathFormat;

	/**
	 * Returns chunk's points. Usually number of points in this buffer is more than interpolated points defined as
	 * {@link PathChunk#addedPointsSize()}
	 *
	 * @return Float buffer of chunk's points.
	 */
	public FloatBuffer points() {
		return points;
	}

	/**
	 * If <tt>PathChunk</tt> is representing middle part of the curve this position offset is index in the original curve
	 * points from which this chunk goes. If <tt>PathChunk</tt> is most left part then this position should be 0.
	 *
	 * @return The position offset of the source curve points.
	 */
	public int position() {
		return position;
	}

	/**
	 * Return size of the added points to the <tt>PathChunk</tt>.
	 *
	 * @return Size of added points to the <tt>PathChunk</tt>.
	 * @see #points()
	 */
	public int addedPointsSize() {
		return addedPointsSize;
	}

	/**
	 * Returns size of all chunk points. If this <tt>PathChunk</tt> has reference points
	 * this value will be larger than {@link #addedPointsSize()}.
	 *
	 * @return Size of the all chunk points, including reference points.
	 * @see #addedPointsSize()
	 */
	public int totalPointsSize() {
		return size;
	}

	/**
	 * Returns stride for this <tt>PathChunk</tt>.
	 *
	 * @return Stride of the <tt>PathChunk</tt> points.
	 */
	public int stride() {
		return pathFormat.getStride();
	}

	/**
	 * Each <tt>PathChunk</tt> has path format that describes its points. This method returns {@link PathFormat} of
	 * this path chunk.
	 *
	 * @return Path chunk's path format.
	 * @see PathFormat
	 */
	public PathFormat pathFormat() {
		return pathFormat;
	}

	@Override
	public PathChunk clone() {
		PathChunk chunk = new PathChunk();
		if (points != null) {
			// Copies the first size floats into a new native buffer, so changing the clone leaves
			// the source untouched. A null points buffer stays null in the clone.
			chunk.points = Utils.createNativeFloatBuffer(points, 0, size);
		}
		chunk.pathFormat = pathFormat;
		chunk.size = size;
		chunk.addedPointsSize = addedPointsSize;
		chunk.position = position;
		return chunk;
	}

	/**
	 * These are static scratch arrays shared by all calls. point is only used while holding the
	 * lock on transformationValues.
	 */
	private static float[] transformationValues = new float[9];
	private static float[] point = new float[2];
	/**
	 * Creates clone of the path chunk and applies transformation to the points of chunk.
	 *
	 * @param pathChunk Source path chunk that will be cloned and transformed
	 * @param transformationMatrix Matrix used to transform points
	 * @param total Apply transformation to the all points of the cloned {@link PathChunk} if value is true.
	 * @return Clone of the source path chunk
	 * @see PathChunk#clone()
	 */
	public static PathChunk create(PathChunk pathChunk, Matrix transformationMatrix, boolean total){
		PathChunk out = pathChunk.clone();
		synchronized (transformationValues) {
			transformationMatrix.getValues(transformationValues);
			int start;
			int end;
			float width = 0;
			//scale factor from the determinant
			float scaleFactor = (float)Math.sqrt(Math.abs(MathUtils.matrixDeterminant(transformationValues)));
			if (total) {
				start = 0;
				end = out.totalPointsSize() / out.stride();
			} else {
				// Example: with stride 3, position 6 and addedPointsSize 9, only points 2 to 4 are
				// transformed.
				start = out.position() / out.stride();
				end = start + out.addedPointsSize() / out.stride();
			}
			for (int i = start; i < end; i++) {
				int index = i * out.stride();
				point[0] = out.points().get(index);
				point[1] = out.points().get(index + 1);
				if (out.pathFormat().hasProperty(PathBuilder.PropertyName.Width)){
					//scale width
					width = out.points().get(index + 2) * scaleFactor;
				}
				// Only x and y are mapped; alpha is left as it is.
				transformationMatrix.mapPoints(point);
				out.points().put(index, point[0]);
				out.points().put(index + 1, point[1]);
				if (out.pathFormat().hasProperty(PathBuilder.PropertyName.Width)){
					out.points().put(index + 2, width);
				}
			}
		}
		return out;
	}
}
