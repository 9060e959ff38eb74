package com.renreria.ink.manipulation;

import android.graphics.RectF;

import com.renreria.ink.FloatArrayList;
import com.renreria.ink.PathPoint;
import com.renreria.ink.PathPointLayout;
import com.renreria.ink.Spline;
import com.renreria.ink.format.enums.CommonShapeURIs;
import com.renreria.ink.manipulation.callbacks.ErasingCallback;
import com.renreria.ink.manipulation.callbacks.SelectingCallback;
import com.renreria.ink.model.IStroke;
import com.renreria.ink.model.Identifier;
import com.renreria.ink.model.InkStroke;
import com.renreria.ink.model.StrokeAttributes;
import com.renreria.ink.rendering.BrushPrototype;
import com.renreria.ink.rendering.VectorBrush;
import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ranges.IntRange;

/**
 * Tests a trace or selection area against each stroke, one stroke at a time, through 001_com's
 * SpatialModel. Subclasses react through the on* callbacks and read the per-stroke results through the
 * two reusable interval iterators.
 */
public class Slicer<E extends IStroke> {

	/**
	 * A reusable cursor over flat result buffers. Each interval takes two entries, a start and an
	 * end, from both indices and values. reset() rewinds it for every stroke, so a callback must
	 * consume it before the stroke loop moves on.
	 */
	protected static class IntervalIterator implements Iterator<Interval> {
		public IntBuffer indices;
		public FloatBuffer values;
		public ByteBuffer marked;
		private int size;
		private int stride;
		/**
		 * The same instance is returned from every next(), so copy its fields to keep them.
		 */
		private Interval interval = new Interval();
		
		public void reset(int size, int stride) {
			indices.position(0);
			values.position(0);
			if (marked != null){
				marked.position(0);
			}
			this.size = size;
			this.stride = stride;
		}
		
		@Override
		public boolean hasNext() {
			// size counts entries, not intervals. With size 4, hasNext is true at positions 0 and
			// 2, which gives two intervals.
			if (indices.position() < size-1) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public Interval next() {
			// Indices are point numbers, and multiplying by stride gives float offsets. For
			// example, point 3 with stride 3 starts at offset 9.
			interval.fromIndex = indices.get()*stride;
			interval.fromValue = values.get();
			interval.toIndex = indices.get()*stride;
			interval.toValue = values.get();
			if (marked != null){
				// There is one marker byte per entry. The interval takes the start's byte and
				// skips the end's byte so this buffer stays aligned with indices.
				interval.marked = marked.get() != 0;
				marked.get();
			} else {
				// Results installed without a marker buffer report every interval as unmarked.
				interval.marked = false;
			}
			return interval;
		}

		/**
		 * Removal is not supported and does nothing.
		 */
		@Override
		public void remove() {
			
		}
		
	}
	
	protected static class Interval {
		public int fromIndex;
		public int toIndex;
		public float fromValue;
		public float toValue;
		public boolean marked;
	}
	

	/** Constant for logger. */
	private static final Logger logger = new Logger(Slicer.class);
	
	/**
	 * The handle passed to the native* methods; always 0, as the slicer works on the shared model.
	 */
	public long handle;
	
	protected Iterable<E> strokes;

    private IntervalIterator slicesIterator;

    private IntervalIterator holesIterator;

    private boolean bStrokeSelected;
	
	protected Slicer(Iterable<E> strokes) {
		super();
		this.strokes = strokes;
		handle = nativeInitialize();
		slicesIterator = new IntervalIterator();
		holesIterator = new IntervalIterator();
	}
	
	/**
	 * The new strokes are used from the next call on.
	 */
	public void setStrokes(Iterable<E> strokes){
		this.strokes = strokes;
	}

    /**
     * Computes if the trace stroke is hitting on the strokes list and gives back info of all the hit strokes.
     * This is done only using the trace points in the argument. It's equivalent
     * to call {@code isSlicing(points, size, pointsStride, Float.NaN);}.
     *
     * @param points only X and Y of the finger trace
     * @param size number of points in the trace stroke
     * @param pointsStride 2 if only XY are defined in points
     *
     * @see #isSlicing(FloatBuffer, int, int, float)
     *
     * @return true if trace is hitting any stroke and onSlicingStroke is called for each of the hitted strokes
     */
    public boolean isSlicing(FloatBuffer points, int size, int pointsStride)
    {
        return isSlicing(points, size, pointsStride, Float.NaN);
    }

    /**
     * Computes if the trace stroke is hitting on the strokes list and gives back info of all the hit strokes.
     *
     * @param points only X and Y of the finger trace
     * @param size number of points in the trace stroke
     * @param pointsStride 2 if only XY are defined in points
     * @param width -1f, Float.NaN or a negative value will render a Path to perform the calculation, otherwise the {@code strokeWidth}
     *              will thicken the stroke likewise.
     *
     * @return true if trace is hitting any stroke and onSlicingStroke is called for each of the hitted strokes
     */
    public boolean isSlicing(FloatBuffer points, int size, int pointsStride, float width) {
        boolean bSliced = false;
        // The trace is computed once per call, and then each stroke is tested against it.
        nativeCalculateTrace(handle, points, size, pointsStride, width, 0.25f, 0.5f);

        for (Iterator<E> iterator = strokes.iterator(); iterator.hasNext(); ) {
            E stroke = iterator.next();
            boolean sliced = nativeIsSlicingStroke(handle, stroke.getPoints(), stroke.getSize(), stroke.getStride(),
                    stroke.getWidth(), stroke.getStartValue(), stroke.getEndValue(), stroke.getBounds().left, stroke.getBounds().top, stroke.getBounds().width(), stroke.getBounds().height(), stroke.getSegmentsBounds());
            if (sliced) {
                // The live loop iterator is passed so the callback can act on the current stroke,
                // for example by removing it. Calling next() on it inside the callback would skip
                // strokes.
                onSlicingStroke(stroke, iterator);
                bSliced = true;
            }
        }
        return bSliced;
    }

    public boolean select(FloatBuffer points, int size, int stride)
    {
        // The selection area is built once, and then each stroke is tested against it.
        nativeCalculateSelectionArea(handle, points, size, stride);

        boolean bSuccess = false;

        for (Iterator<E> iterator = strokes.iterator(); iterator.hasNext(); ) {
            E stroke = iterator.next();
            boolean bResult = nativeIsSelectingStroke(handle, stroke.getPoints(), stroke.getSize(), stroke.getStride(),
                    stroke.getWidth(), stroke.getStartValue(), stroke.getEndValue(), stroke.getBounds().left, stroke.getBounds().top, stroke.getBounds().width(), stroke.getBounds().height(), stroke.getSegmentsBounds());
            if (bResult) {
                onSelectStroke(stroke, iterator);
                bSuccess = true;
            }
        }

        return bSuccess;
    }

    public boolean selectAndSlice(FloatBuffer points, int size, int stride)
    {
        boolean bSuccess = false;

        nativeCalculateSelectionArea(handle, points, size, stride);

        for (Iterator<E> iterator = strokes.iterator(); iterator.hasNext(); ) {
            E stroke = iterator.next();
            boolean bSliced = nativeSelectStrokeSlices(handle, stroke.getPoints(), stroke.getSize(), stroke.getStride(),
                    stroke.getWidth(), stroke.getStartValue(), stroke.getEndValue(), stroke.getBounds().left, stroke.getBounds().top, stroke.getBounds().width(), stroke.getBounds().height(), stroke.getSegmentsBounds());
            if (bSliced) {
                // Rewinds the shared slices iterator to this stroke's result, using this stroke's
                // stride.
                int slicesSize = this.getStrokeSlicesSize();
                slicesIterator.reset(slicesSize, stroke.getStride());
                onSelectAndSlice(stroke, iterator, slicesIterator);
                bSuccess = true;
            } else if (bStrokeSelected) {
                onSelectStroke(stroke, iterator);
                bSuccess = true;
            }
        }
        return bSuccess;
    }

    /**
     * Computes the slices of all strokes in the strokes list that are intersecting with the trace stroke and gives
     * back the intervals and holes of all the strokes.
     *
     * @param points only X and Y of the finger trace
     * @param size number of points in the trace stroke
     * @param stride stride between x coordinates of the points
     * @return true if trace is hitting any stroke and onSliceStroke is called for each of the hitted strokes
     */
    public boolean slice(FloatBuffer points, int size, int stride)
    {
        return slice(points, size, stride, Float.NaN);
    }

	/**
	 * Computes the slices of all strokes in the strokes list that are intersecting with the trace stroke and
	 * gives back the slices-list and holes-list of all the strokes.<br/>
	 *
	 * Remember:
	 * <ul>
	 * 		<li>
	 * 			size = points.limit()/pointsStride and it in [0..pointsBufferSize/2]
	 * 			{@code 0 < size <= pointsBufferSize/2}
	 *		</li>
	 * 		<li><code>pointsBufferSize >= (2 * size)</code></li>
	 * </ul>
	 *
	 * @param points Trace points
	 * @param size Number of trace points
	 * @param pointsStride Stride between x coordinates of the points
	 * @param width -1f, Float.NaN or zero value will render a Path to perform the calculation, otherwise a {@code width}
     *              greater than 0 will thicken the stroke likewise.
	 * @return result if slices or holes found
	 */
	public boolean slice(FloatBuffer points, int size, int pointsStride, float width) {
		boolean bSliced = false;
		nativeCalculateTrace(handle, points, size, pointsStride, width, 0.5f, 0.5f);
		
		for (Iterator<E> iterator = strokes.iterator(); iterator.hasNext(); ){
			E stroke = iterator.next();
			
			boolean sliced = nativeSliceStroke(handle, stroke.getPoints(), stroke.getSize(), stroke.getStride(),
							 stroke.getWidth(), stroke.getStartValue(), stroke.getEndValue(), stroke.getBounds().left, stroke.getBounds().top, stroke.getBounds().width(), stroke.getBounds().height(), stroke.getSegmentsBounds());
			if (sliced){
				// The counts refer to the stroke just passed to nativeSliceStroke, so they must be
				// read before the next stroke is processed.
				int slicesSize = this.getSlicesSize();
				int holesSize = this.getHolesSize();
				// Both iterators use this stroke's stride, so the indices they produce map to
				// float offsets in its points.
				slicesIterator.reset(slicesSize, stroke.getStride());
				holesIterator.reset(holesSize, stroke.getStride());
				onSliceStroke(stroke, iterator, slicesIterator, holesIterator);
				bSliced = true;
			}
		}
		return bSliced;
	}
	
	/**
	 * Callback method called for each stroke hitted by {@link #isSlicing(FloatBuffer, int, int)}.
	 * It is overridden by implementations
	 *
	 * @param stroke the hit stroke
	 * @param strokeIterator the iterator with strokes hit
	 */
	protected void onSlicingStroke(E stroke, Iterator<E> strokeIterator){
	}

    /**
     * Callback method called for each stroke intersected by {@link #slice(FloatBuffer, int, int)}.
     *
     * @param stroke the hit stroke
     * @param strokeIterator the iterator with strokes hit
     * @param slicesIterator the iterator with slices for {@code stroke}
     * @param holesIterator the iterator with holes for {@code stroke}
     */
	protected void onSliceStroke(E stroke, Iterator<E> strokeIterator, Iterator<Interval> slicesIterator, Iterator<Interval> holesIterator) {
	}

    protected void onSelectStroke(E stroke, Iterator<E> strokeIterator) {
    }

    protected void onSelectAndSlice(E stroke, Iterator<E> strokeIterator, Iterator<Interval> slicesIterator) {
    }

	private void setSliceResult(ByteBuffer slicesIndices, ByteBuffer slicesTValues, ByteBuffer holesIndices, ByteBuffer holesTValues)
	{
		// Installs the slice and hole result buffers into the shared iterators. Native byte order
		// makes the int and float views read the values as stored natively. Neither kind carries
		// markers.
		this.slicesIterator.indices = slicesIndices.order(ByteOrder.nativeOrder()).asIntBuffer();
		this.slicesIterator.values = slicesTValues.order(ByteOrder.nativeOrder()).asFloatBuffer();
		this.slicesIterator.marked = null;
		this.holesIterator.indices = holesIndices.order(ByteOrder.nativeOrder()).asIntBuffer();
		this.holesIterator.values = holesTValues.order(ByteOrder.nativeOrder()).asFloatBuffer();
		this.holesIterator.marked = null;
	}

    private void setSelectStrokeSlicesResult(ByteBuffer slicesIndices, ByteBuffer slicesTValues, ByteBuffer slicesSelected) {
        this.slicesIterator.indices = slicesIndices.order(ByteOrder.nativeOrder()).asIntBuffer();
        this.slicesIterator.values = slicesTValues.order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The marker buffer is read one byte at a time, so byte order does not matter for it.
        this.slicesIterator.marked = slicesSelected;
    }

    private void setSelectStrokeResult(boolean bSelected)
    {
        bStrokeSelected = bSelected;
    }
	
	static {
		nativeClassInitialize();
	}

	private static SpatialModel model;
	private static VectorBrush brush;
	private static PathPointLayout layout;
	private Spline trace;
	private Spline area;
	private int slicesSize, holesSize, strokeSlicesSize;

	/**
	 * A stroke, or the piece [from, to) of its points with its start and end values, as the model
	 * takes it. Each point carries its width, so the attributes only fill the interface.
	 */
	private static class Piece implements InkStroke, StrokeAttributes {
		private final Identifier id = new Identifier();
		private final Spline spline;
		private final int from;
		private final int to;
		private final float ts;
		private final float tf;
		private boolean marked;

		Piece(Spline spline, int from, int to, float ts, float tf) {
			this.spline = spline;
			this.from = from;
			this.to = to;
			this.ts = ts;
			this.tf = tf;
		}

		public Identifier getId() { return id; }
		public Spline getSpline() { return spline; }
		public VectorBrush getVectorBrush() { return brush; }
		public StrokeAttributes getStrokeAttributes() { return this; }
		public int getSensorDataOffset() { return 0; }
		public Integer[] getSensorDataMappings() { return new Integer[0]; }
		public float getSize() { return 1f; }
		public float getRotation() { return 0f; }
		public float getScaleX() { return 1f; }
		public float getScaleY() { return 1f; }
		public float getScaleZ() { return 1f; }
		public float getOffsetX() { return 0f; }
		public float getOffsetY() { return 0f; }
		public float getOffsetZ() { return 0f; }
		public float getRed() { return 0f; }
		public float getGreen() { return 0f; }
		public float getBlue() { return 0f; }
		public float getAlpha() { return 1f; }
	}

	/** What the model reports for one stroke: whether it was hit, and its pieces in stroke order. */
	private class Results implements ErasingCallback, SelectingCallback {
		private final ArrayList<Piece> pieces = new ArrayList<>();
		private boolean hit;

		public void onStrokeAdded(InkStroke stroke) { pieces.add((Piece) stroke); }
		public void onStrokeRemoved(Identifier id) { hit = true; }

		public void onStrokeSelected(Identifier id) {
			hit = true;
			// A whole stroke is selected with no pieces; a piece is selected right after it is added.
			if (pieces.isEmpty()) {
				setSelectStrokeResult(true);
			} else {
				pieces.get(pieces.size() - 1).marked = true;
			}
		}
	}

	/**
	 * Puts the stroke alone into the model, then erases it with the trace or selects it with the
	 * area.
	 */
	private Results run(boolean erase, ManipulationMode mode, FloatBuffer points, int size, int stride, float width,
			float startValue, float endValue) {
		Results results = new Results();
		int count = size / stride;
		Spline spline = spline(points, 0, count, stride, width, 0, startValue, endValue);
		synchronized (model) {
			model.reset();
			model.add(new Piece(spline, 0, count, startValue, endValue));
			if (erase) {
				model.erase(trace, brush, mode, results, null);
			} else {
				model.select(area, mode, results);
			}
		}
		return results;
	}

	/**
	 * The points as a Catmull-Rom spline of x, y and width (the width given if positive, else each
	 * point's third value, else 1), with its end points repeated ends times. No points give an
	 * empty spline.
	 */
	private static Spline spline(FloatBuffer points, int offset, int count, int stride, float width, int ends,
			float ts, float tf) {
		FloatArrayList path = new FloatArrayList();
		for (int i = -ends; count > 0 && i < count + ends; i++) {
			int p = offset + Math.max(0, Math.min(count - 1, i)) * stride;
			path.add(points.get(p));
			path.add(points.get(p + 1));
			path.add(width > 0 ? width : stride > 2 ? points.get(p + 2) : 1f);
		}
		return new Spline(path, layout, ts, tf);
	}

	/**
	 * Result buffers as the iterators read them: two indices, two values and two marker bytes a
	 * piece.
	 */
	private static ByteBuffer[] pack(List<Piece> pieces) {
		ByteBuffer indices = ByteBuffer.allocateDirect(8 * pieces.size()).order(ByteOrder.nativeOrder());
		ByteBuffer values = ByteBuffer.allocateDirect(8 * pieces.size()).order(ByteOrder.nativeOrder());
		ByteBuffer marked = ByteBuffer.allocateDirect(2 * pieces.size());
		for (Piece piece : pieces) {
			indices.putInt(piece.from).putInt(piece.to);
			values.putFloat(piece.ts).putFloat(piece.tf);
			marked.put((byte) (piece.marked ? 1 : 0)).put((byte) 0);
		}
		indices.rewind();
		values.rewind();
		marked.rewind();
		return new ByteBuffer[] {indices, values, marked};
	}

	private long nativeInitialize() {
		return 0;
	}

    private void nativeCalculateTrace(long handle, FloatBuffer points, int size, int pointsStride, float width, float startValue, float endValue) {
        // The trace runs through all its points, so its ends are repeated as Catmull-Rom control points.
        trace = spline(points, 0, size / pointsStride, pointsStride, width, 1, 0f, 1f);
    }

    private boolean nativeSliceStroke(long handle,
			FloatBuffer strokePoints, int strokeSize, int strokeStride, float strokeWidth,
			float strokeStartValue, float strokeEndValue
			, float boundsLeft, float boundsTop, float boundsWidth, float boundsHeight
			, FloatBuffer segmentsBounds
			) {
        Results results = run(true, ManipulationMode.PARTIAL_STROKE, strokePoints, strokeSize, strokeStride,
                strokeWidth, strokeStartValue, strokeEndValue);
        // The holes lie between the slices: from the end of one slice's last segment to the start of
        // the next one's first segment, and likewise before the first slice and after the last.
        ArrayList<Piece> holes = new ArrayList<>();
        int from = 0;
        int count = strokeSize / strokeStride;
        float value = strokeStartValue;
        for (Piece slice : results.pieces) {
            if (slice.from > 0 || slice.ts > strokeStartValue) {
                holes.add(new Piece(null, from, slice.from + 4, value, slice.ts));
            }
            from = slice.to - 4;
            value = slice.tf;
        }
        if (from + 4 < count || value < strokeEndValue) {
            holes.add(new Piece(null, from, count, value, strokeEndValue));
        }
        ByteBuffer[] slices = pack(results.pieces);
        ByteBuffer[] hole = pack(holes);
        setSliceResult(slices[0], slices[1], hole[0], hole[1]);
        slicesSize = 2 * results.pieces.size();
        holesSize = 2 * holes.size();
        return results.hit;
    }

    private boolean nativeIsSlicingStroke(long handle,
			FloatBuffer strokePoints, int strokeSize, int strokeStride, float strokeWidth,
			float strokeStartValue, float strokeEndValue
			, float boundsLeft, float boundsTop, float boundsWidth, float boundsHeight
			, FloatBuffer segmentsBounds
			) {
        return run(true, ManipulationMode.WHOLE_STROKE, strokePoints, strokeSize, strokeStride, strokeWidth,
                strokeStartValue, strokeEndValue).hit;
    }

    private void nativeCalculateSelectionArea(long handle, FloatBuffer points, int size, int stride) {
        // The model closes the polygon through the points.
        area = spline(points, 0, size / stride, stride, Float.NaN, 0, 0f, 1f);
    }

    private boolean nativeIsSelectingStroke(long handle,
                                                 FloatBuffer strokePoints, int strokeSize, int strokeStride, float strokeWidth,
                                                 float strokeStartValue, float strokeEndValue
            , float boundsLeft, float boundsTop, float boundsWidth, float boundsHeight
            , FloatBuffer segmentsBounds
    ) {
        return run(false, ManipulationMode.WHOLE_STROKE, strokePoints, strokeSize, strokeStride, strokeWidth,
                strokeStartValue, strokeEndValue).hit;
    }

    private boolean nativeSelectStrokeSlices(long handle,
                                                      FloatBuffer strokePoints, int strokeSize, int strokeStride, float strokeWidth,
                                                      float strokeStartValue, float strokeEndValue
                        , float boundsLeft, float boundsTop, float boundsWidth, float boundsHeight
                        , FloatBuffer segmentsBounds
                        ) {
        setSelectStrokeResult(false);
        Results results = run(false, ManipulationMode.PARTIAL_STROKE, strokePoints, strokeSize, strokeStride,
                strokeWidth, strokeStartValue, strokeEndValue);
        ByteBuffer[] slices = pack(results.pieces);
        setSelectStrokeSlicesResult(slices[0], slices[1], slices[2]);
        strokeSlicesSize = 2 * results.pieces.size();
        return !results.pieces.isEmpty();
    }

    private int nativeGetStrokeSlicesSize(long handle) {
        return strokeSlicesSize;
    }

    /**
     * Gets the slices size calculated from a successful call to {@link #selectAndSlice(FloatBuffer, int, int)}
     *
     * @return the size of the slices
     */
    protected int getStrokeSlicesSize()
    {
        // This is meaningful only after nativeSelectStrokeSlices returned true for the current
        // stroke.
        return nativeGetStrokeSlicesSize(handle);
    }
	
	private int nativeGetSlicesSize(long handle) {
		return slicesSize;
	}
	/**
	 * Gets the slices size calculated from a successful call to {@link #slice(FloatBuffer, int, int)}
	 *
	 * @return the size of the slices
	 */
	private int getSlicesSize(){
		// This is meaningful only after nativeSliceStroke returned true for the current stroke.
		return nativeGetSlicesSize(handle);
	}

	private int nativeGetHolesSize(long handle) {
		return holesSize;
	}

    /**
     * Gets the holes size corresponding to the stroke segments that are not sliced when they intersect with the
     * trace stroke
     *
     * @return the number of segments of the stroke not hitted by the trace stroke
     */
	private int getHolesSize(){
		return nativeGetHolesSize(handle);
	}
	
	private static void nativeClassInitialize() {
		// One model serves every slicer, one stroke at a time, and adds pieces in place.
		model = new SpatialModel(
				(spline, original, first, count) -> new Piece(spline, first, first + count, spline.getTs(), spline.getTf()),
				InternalProcessingMode.SYNCHRONOUS);
		BrushPrototype circle = BrushPrototype.Companion.createNormalized(
				BrushPrototype.Companion.resolveShape(CommonShapeURIs.CIRCLE.getUri()), 0f, null);
		brush = new VectorBrush("app://brush/round", new BrushPrototype[] {circle}, 1f);
		layout = new PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y, PathPoint.Property.SIZE);
	}

    private static void nativeCalculateSegmentBounds(FloatBuffer points, int pointsStride, float width, int index, float scattering, FloatBuffer segmentBounds) {
        // Samples the Catmull-Rom segment on points index to index + 3, and its end point, which the
        // sampling may stop short of. Each sample reaches half its width out, widened by the scattering.
        Spline segment = spline(points, index * pointsStride, 4, pointsStride, width, 0, 0f, 1f);
        FloatArrayList path = ManipulationUtilsKt.discretize(segment, null, null).getPath();
        path.addAll(segment.getPath(), new IntRange(6, 8));
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i < path.size(); i += 3) {
            float reach = path.get(i + 2) * (1 + scattering) / 2;
            left = Math.min(left, path.get(i) - reach);
            top = Math.min(top, path.get(i + 1) - reach);
            right = Math.max(right, path.get(i) + reach);
            bottom = Math.max(bottom, path.get(i + 1) + reach);
        }
        segmentBounds.put(0, left).put(1, top).put(2, right - left).put(3, bottom - top);
    }

    /**
     * Calculates the bounds of a certain segment of a stroke and returns the values on a reusable RectF.
     *
     * @param points the points of the stroke
     * @param pointsStride the stride of {@code points}
     * @param width the width of the stroke
     * @param index the index of the segment to get the bounds of
     * @param scattering the scattering of the stroke (returned bounds will depend on it)
     * @param segmentBoundsRect the {@link RectF} instance to store the right values for bounds
     *
     * @return the {@code left} ({@link RectF#left}), {@code top} ({@link RectF#top}), {@code width} ({@link RectF#right} - {@link RectF#left}) and
     * {@code height} ({@link RectF#bottom} - {@link RectF#top}) of the segment
     */
    public static RectF calculateSegmentBounds(FloatBuffer points, int pointsStride, float width, int index, float scattering, RectF segmentBoundsRect) {
        // A null target gets a new RectF. Otherwise the caller's instance is overwritten and
        // returned.
        if(segmentBoundsRect == null) {
            segmentBoundsRect = new RectF();
        }
        // A new four-float buffer is allocated on every call to receive left, top, width and
        // height in that order.
        FloatBuffer segmentBounds = Utils.createNativeFloatBuffer(4);
        nativeCalculateSegmentBounds(points, pointsStride, width, index, scattering, segmentBounds);

        segmentBounds.position(0);
        segmentBoundsRect.left = segmentBounds.get();
        segmentBoundsRect.top = segmentBounds.get();
        // Width and height become right and bottom, so left 10 with width 5 gives right 15.
        segmentBoundsRect.right = segmentBoundsRect.left + segmentBounds.get();
        segmentBoundsRect.bottom = segmentBoundsRect.top + segmentBounds.get();

        return segmentBoundsRect;
    }

    /**
     * See {@link #calculateSegmentBounds(FloatBuffer, int, float, int, float, android.graphics.RectF)}
     *
     * @param points the points of the stroke
     * @param pointsStride the stride of {@code points}
     * @param width the width of the stroke
     * @param index the index of the segment to get the bounds of
     * @param scattering the scattering of the stroke (returned bounds will depend on it)
     *
     * @return the {@code left} ({@link RectF#left}), {@code top} ({@link RectF#top}), {@code width} ({@link RectF#right} - {@link RectF#left}) and
     * {@code height} ({@link RectF#bottom} - {@link RectF#top}) of the segment
     */
    public static RectF calculateSegmentBounds(FloatBuffer points, int pointsStride, float width, int index, float scattering) {
        return calculateSegmentBounds(points, pointsStride, width, index, scattering, null);
    }

	private void nativeFinalize(long handle) {
		// Nothing is held per slicer: the model is shared.
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// The finally block makes super.finalize() run even if this throws.
			nativeFinalize(handle);
		} finally {
			super.finalize();
		}
	}
}
