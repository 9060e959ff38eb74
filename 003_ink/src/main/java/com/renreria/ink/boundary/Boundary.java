package com.renreria.ink.boundary;

import android.graphics.Path;
import android.graphics.PointF;

import java.nio.FloatBuffer;
import java.util.Iterator;

/**
 * This class contains boundary information for chunk of path points.
 * Boundary information consists of {@link Iterable} content. Each iterable object contains information about continuous boundary segment.
 * More {@link Iterable} objects inside {@link Boundary} means that this boundary contains two or more separate areas.
 * Each iterator provides a segment boundary which consists of points. These points could be 2 or 4 depending on the boundary type.
 * Use this object to get information about the shape that encloses real shape of the path.
 * Use method {@link #createPath()} to get {@link Path} object
 * of a boundary which can be used for test on intersection or in some other use cases. Boundary information can be returned
 * as flat or cubic bezier. It depends on whether boundary was created as flat or not.<br>
 * Flat boundary is constructed from line segments. Each segment iterator returns 2 points
 * which define start and end point of a line. Example is simplest closed square shape, its boundary will be consist from 4 line segments
 * each defined by 2 points:<br>
 * <pre>
 *  D       C
 *  ----------
 *  |         |
 *  |         |
 *  |         |
 *  ----------
 * A        B
 * A(A1, A2), B(B1, B2), C(C1, C2), D(D1, D2)
 * Boundary iterators : {(AB), (BC), (CD), (DA)}
 * </pre>
 * Cubic bezier boundary is constructed from bezier segments that contains 4 points defined as PointF[4].
 * Note that the returned point arrays are shared and are overwritten on each call of the segment iterator.
 *
 * @see com.renreria.ink.boundary.BoundaryBuilder#getBoundary(boolean)
 * @see Boundary#createPath()
 */
public class Boundary implements Iterable<Iterable<PointF[]>> {

	/**
	 * subPaths holds all points as consecutive x, y floats. subPathsLengths gives the float count
	 * of each sub path, and the counts add up to the buffer size.
	 */
	Boundary(FloatBuffer subPaths, int[] subPathsLengths, boolean flat){
		this.subPaths = subPaths;
		this.subPathsLengths = subPathsLengths;
		this.flat = flat;
	}
	/**
	 * These arrays are shared by every Boundary and every iterator, so each next() overwrites the
	 * previous result. Copy the values before advancing, and do not iterate two boundaries at the
	 * same time.
	 */
	private static PointF[] curve = {new PointF(), new PointF(), new PointF(), new PointF()};
	private static PointF[] line = {new PointF(), new PointF()};
	private FloatBuffer subPaths;
	private int[] subPathsLengths;
	private boolean flat;

	/**
	 * Creates  {@link Path} for boundary.
	 * @return Boundary path.
	 */
	public Path createPath(){
		return flat ? createFlatPath() : createCubicBezierPath();
	}

	@Override
	public Iterator<Iterable<PointF[]>> iterator() {
		// Each call starts a fresh iterator at float offset 0, so a Boundary can be iterated
		// again.
		return flat ? flatIterator(): cubicBezierIterator();
	}

	private Path createCubicBezierPath(){
		Path result = new Path();
		//iterate all boundary segments
		for (Iterable<PointF[]> segment : this) {
			boolean first = true;
			//iterate all boundary sub segments
			for (PointF[] cubicBezier : segment) {
				if (first){
					first = false;
					// Only the first curve of a sub path supplies a start point, because later
					// curves begin where the previous one ended. Each sub path becomes its own
					// contour.
					result.moveTo(cubicBezier[0].x, cubicBezier[0].y);

				}
				result.cubicTo(cubicBezier[1].x, cubicBezier[1].y,
						cubicBezier[2].x, cubicBezier[2].y,
						cubicBezier[3].x, cubicBezier[3].y);
			}
		}
		return result;
	}

	private Path createFlatPath(){
		Path result = new Path();
		//iterate all boundary segments
		for (Iterable<PointF[]> segment : this) {
			boolean first = true;
			//iterate all boundary sub segments
			for (PointF[] line : segment) {
				if (first){
					first = false;
					PointF start = line[0];
					result.moveTo(start.x, start.y);

				}
				PointF end = line[1];
				result.lineTo(end.x, end.y);
			}
		}
		return result;
	}

	/**
	 * The float offset lives in the outer iterator. Each segment must therefore be iterated fully,
	 * once and in order, or later segments read from the wrong offset.
	 */
	private Iterator<Iterable<PointF[]>> cubicBezierIterator() {
		return new Iterator<Iterable<PointF[]>>() {
			private int index = -1;
			private int position = 0;
			private static final int controlPointsCount = 4;

			@Override
			public boolean hasNext() {
				// index starts at -1, so with no sub paths there are no segments.
				return index < subPathsLengths.length-1;
			}

			@Override
			public Iterable<PointF[]> next() {
				index++;
				return new Iterable<PointF[]>() {

					@Override
					public Iterator<PointF[]> iterator() {
						return new Iterator<PointF[]>() {
							private int innerIndex = 0;

							@Override
							public boolean hasNext() {
								return innerIndex < subPathsLengths[index];
							}

							@Override
							public PointF[] next() {
								// step back by one point so that each segment starts
								// at the end point of the previous segment
								if (innerIndex > 0){
									// Example: the first curve reads floats 0-7, leaving position
									// at 8, and the second reads floats 6-13. A sub path of n
									// curves thus holds 6n + 2 floats, e.g. 14 for two curves.
									position = position - 2;
									innerIndex = innerIndex - 2;
								}

								subPaths.position(position);
								for (PointF cp : curve) {
									cp.x = subPaths.get();
									cp.y = subPaths.get();
								}
								position = position + controlPointsCount*2;
								innerIndex = innerIndex + controlPointsCount*2;
								// Reads are relative, so the buffer position is set before reading
								// and reset to 0 after. The real offset is kept in position.
								subPaths.position(0);
								return curve;
							}

							@Override
							public void remove() {
								throw new UnsupportedOperationException();
							}
						};
					}
				};
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	private Iterator<Iterable<PointF[]>> flatIterator() {
		return new Iterator<Iterable<PointF[]>>() {
			private int index = -1;
			private int position = 0;
			private static final int linePointCount = 2;

			@Override
			public boolean hasNext() {
				return index < subPathsLengths.length-1;
			}

			@Override
			public Iterable<PointF[]> next() {
				index++;
				return new Iterable<PointF[]>() {

					@Override
					public Iterator<PointF[]> iterator() {

						return new Iterator<PointF[]>() {
							private int innerIndex = 0;

							@Override
							public boolean hasNext() {
								return innerIndex < subPathsLengths[index];
							}

							@Override
							public PointF[] next() {
								// step back by one point so that each line starts
								// at the end point of the previous line
								if (innerIndex > 0){
									// Example: a sub path of 10 floats (5 points) yields 4 lines,
									// reading floats 0-3, 2-5, 4-7 and 6-9.
									position = position - 2;
									innerIndex = innerIndex - 2;
								}
								subPaths.position(position);
								for (PointF cp : line) {
									cp.x = subPaths.get();
									cp.y = subPaths.get();
								}
								position = position + linePointCount*2;
								innerIndex = innerIndex + linePointCount*2;
								subPaths.position(0);
								return line;
							}

							@Override
							public void remove() {
								throw new UnsupportedOperationException();
							}
						};
					}
				};
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
