package com.renreria.ink.rasterization;

import android.util.Log;

import com.renreria.ink.geometry.WRect;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.utils.Logger;

import java.nio.FloatBuffer;

/**
 * The StrokeRender can be used for drawing strokes on a 2D context using rasterized stroke geometry and advanced brushes.
 */
public class StrokeRenderer implements Disposable {

	private static final Logger logger = new Logger(StrokeRenderer.class, true);

	/**
	 * Rendering layer.
	 */
	private Layer strokeLayer;
	/**
	 * Rendering layer with preliminary path points.
	 */
	private Layer strokeWithPreliminaryLayer;

	/** 
	 * Provides information about StrokeRenderer rendering phase. 
	 */
	private int phase;

	/** 
	 * Initialization phase. 
	 */
	private static final int PHASE_NONE = -1;
	/** 
	 * Initial phase of the rendering. Reset state. 
	 */
	private static final int PHASE_RESET = 0;
	/** 
	 * Waiting for the first points of the new stroke. 
	 */
	private static final int PHASE_READY_TO_BEGIN = 1;
	/** 
	 * Drawing state. 
	 */
	private static final int PHASE_DRAWING = 2;
	/** 
	 * Stroke has ended. 
	 */
	private static final int PHASE_FINISHED = 3;

	private StrokePaint strokePaint;
	private StrokePaint prelimPaint;
	private StrokePaint internalPaint;

	private StrokeJoin strokeJoin;
	private StrokeJoin prelimJoin;

	/**
	 * Canvas associated with rendering layers.
	 */
	private InkCanvas canvas;

	private boolean bReadFromPrelimLayer;
	private boolean bNeedsBlending;

	private int width;
	private int height;
	private int stride;

	private WRect drawnPointsArea = new WRect();
	private WRect drawnPrelimPointsArea = new WRect();
	private WRect lastPrelimArea = new WRect();
	private WRect totalStrokeArea = new WRect();
	/**
	 * Preserves previous updated stroke area
	 */
	private WRect strokeUpdatedArea = new WRect();
	/**
	 * Preserves max of strokeUpdatedArea and strokeWithPreliminaryLayer dirty area
	 */
	private WRect strokeAndPrevPrelimArea = new WRect();

	private boolean disposed;
	private boolean strokeLayerIsManaged;
	private boolean strokeWithPreliminaryLayerIsManaged;

	
	/**
	 * Initializes StrokeRenderer with specified stroke paint. Needs to be called from the OpenGL thread.
	 * @param canvas InkCanvas to which this StrokeRenderer is bound.
	 * @param paint paint used for the first renderer phase.
	 * @param stride
	 * @param width
	 * @param height
	 */
	public StrokeRenderer(InkCanvas canvas, StrokePaint paint, int stride, int width, int height) {
		// The stride is set after the chained constructor runs, because the constructors it chains
		// to do not take a stride.
		this(canvas, paint, width, height);
		this.stride = stride;
	}

	/**
	 * Initializes StrokeRenderer with specified stroke paint. Needs to be called from the OpenGL thread.
	 * @param canvas InkCanvas to which this StrokeRenderer is bound.
	 * @param paint paint used for the first renderer phase.
	 * @param width
	 * @param height
	 */
	public StrokeRenderer(InkCanvas canvas, StrokePaint paint, int width, int height) {
		this(canvas, paint);
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Initializes StrokeRenderer with specified stroke paint. Needs to be called from the OpenGL thread.
	 * @param canvas InkCanvas to which this StrokeRenderer is bound.
	 * @param paint paint used for the first renderer phase.
	 * @param stride
	 */
	private StrokeRenderer(InkCanvas canvas, StrokePaint paint, int stride) {
		this(canvas, paint);
		this.stride = stride;
	}

	/**
	 * Initializes StrokeRenderer with specified stroke paint. Needs to be called from the OpenGL thread.
	 * @param canvas InkCanvas to which this StrokeRenderer is bound.
	 * @param paint paint used for the first renderer phase.
	 */
	private StrokeRenderer(InkCanvas canvas, StrokePaint paint) {
		this.canvas = canvas;

		internalPaint = new StrokePaint();
		strokePaint = new StrokePaint();
		strokePaint.copy(paint);

		strokeJoin = new StrokeJoin();
		prelimJoin = new StrokeJoin();

		prelimPaint = new StrokePaint();

		this.phase = PHASE_NONE;
		this.disposed = false;
		// Without a given stride, points hold x, y and the width and alpha the paint leaves per point.
		this.stride = paint.getPointStride();
		
		this.strokeLayerIsManaged = false;
		this.strokeWithPreliminaryLayerIsManaged = false;
	}

	
	/**
	 * Constructor for StrokeRenderer.
	 * @param layersStride  
	 * @param canvas     instance of the DrawingContext binding with
	 * @param paint     initial brush paint. Brush paint defines initial setting of stroke rendering. During the different phases of the drawing brush paint can be changed without re-instantiation of StrokeRenderer.
	 * @param strokeLayer stroke layer
	 * @param strokeWithPreliminaryLayer stroke with preliminary layer
	 */
	public StrokeRenderer(InkCanvas canvas, StrokePaint paint, int layersStride, Layer strokeLayer, Layer strokeWithPreliminaryLayer) {
		this(canvas, paint, strokeLayer, strokeWithPreliminaryLayer);
		this.stride = layersStride;
	}

	/**
	 * Constructor for StrokeRenderer.
	 * @param canvas This InkCanvas to which this StrokeRenderer is bound.
	 * @param paint Stroke paint used for geometry generation. Brush paint defines initial setting of stroke rendering. 
	 * During the different phases of the drawing brush paint can be changed without re-instantiation of StrokeRenderer.
	 * @param strokeLayer Stroke layer into which stroke will be rendered. If <code>null</code>, then a new stroke layer will
	 * be created when this StrokeRenderer is asked to render.
	 * @param strokeWithPreliminaryLayer Stroke with preliminary layer into which stroke will be rendered. If <code>null</code>, 
	 * then a new stroke with preliminary layer will be created when this StrokeRenderer is asked to render.
	 */
	public StrokeRenderer(InkCanvas canvas, StrokePaint paint, Layer strokeLayer, Layer strokeWithPreliminaryLayer) {
		// A null layer here is created lazily on first use. Width and height stay 0 in this
		// constructor chain.
		this(canvas, paint);
		this.strokeLayer = strokeLayer;
		this.strokeWithPreliminaryLayer = strokeWithPreliminaryLayer;
	}


	/**
	 * Allows to change the stroke paint during the stroke rendering process. Can be useful when to add
	 * multiple effects to the single stroke.
	 * @param paint Stroke paint used for geometry generation.
	 */
	public void setStrokePaint(StrokePaint paint) {
		strokePaint.copy(paint);
	}

	/**
	 * Reset settings and layers of the renderer to initial state. Needs to be called before a new stroke is drawn.
	 */
	public void reset() {
		checkIsDisposed();
		
		this.bReadFromPrelimLayer = false;

		drawnPointsArea.setNaN();
		drawnPrelimPointsArea.setNaN();
		lastPrelimArea.setNaN();
		totalStrokeArea.setNaN();
		this.bNeedsBlending = false;

		validateStrokeLayer();
		canvas.clearLayer(strokeLayer);
		if(strokeWithPreliminaryLayer != null){
			validateStrokeWithPreliminaryLayer();
			canvas.clearLayer(strokeWithPreliminaryLayer);
		}

		this.phase = PHASE_RESET;
	}
	
	
	/**
	 * Standard draw method without acceleration for simple simulated pressure (speed based). 
	 * @param points floating point buffer
	 * @param pointsPosition position of this chunk in parent buffer
	 * @param pointsSize
	 * @param bFinishRendering whether to finish rendering
	 */
	public void drawPoints(FloatBuffer points, int pointsPosition, int pointsSize, boolean bFinishRendering) {
		drawPoints(points, pointsPosition, pointsSize, 0.f, 1.f, bFinishRendering);
	}

	/**
	 * Standard draw method without acceleration for simple simulated pressure (speed based). 
	 * @param points floating point buffer
	 * @param pointsPosition position of this chunk in parent buffer
	 * @param pointsSize
	 * @param stride stride of the path points buffer
	 * @param bFinishRendering whether to finish rendering
	 */
	public void drawPoints(FloatBuffer points, int pointsPosition, int pointsSize, int stride, boolean bFinishRendering) {
		drawPoints(points, pointsPosition, pointsSize, stride, 0.f, 1.f, bFinishRendering);
	}

	/**
	 * Standard path draw method with acceleration, all points of the path are drawn.
	 * @param pathChunk path chunk
	 */
	public void drawFullPath(PathChunk pathChunk) {
		drawPath(pathChunk, 0.f, 1.f, true, true);
	}

	/**
	 * Standard path draw method with acceleration, only added points are drawn.
	 * @param pathChunk path chunk
	 * @param bFinishRendering whether to finish rendering
	 */
	public void drawPath(PathChunk pathChunk, boolean bFinishRendering) {
		drawPath(pathChunk, 0.f, 1.f, false, bFinishRendering);
	}

	/**
	 * Standard path draw method with acceleration, only added points are drawn.
	 * @param pathChunk path chunk
	 * @param ts start parameter 
	 * @param tf finish parameter
	 * @param bFinishRendering whether to finish rendering
	 */
	public void drawPath(PathChunk pathChunk, float ts, float tf, boolean bFinishRendering) {
		drawPath(pathChunk, ts, tf, false, bFinishRendering);
	}

	/**
	 * Standard path draw method with acceleration.
	 * @param pathChunk path chunk
	 * @param ts start parameter 
	 * @param tf finish parameter
	 * @param bDrawTotalPoints whether to draw all points from path, or only added points
	 * @param bFinishRendering whether to finish rendering
	 */
	public void drawPath(PathChunk pathChunk, float ts, float tf, boolean bDrawTotalPoints, boolean bFinishRendering) {
		checkIsDisposed();
		
		int pointsSize = 0;
		int position = 0;
		int pathStride = pathChunk.stride();
		
		if (bDrawTotalPoints) {
			pointsSize = pathChunk.totalPointsSize();	
			position = 0;
		}
		else {
			pointsSize = pathChunk.addedPointsSize();
			position = pathChunk.position();
		}
		
		// A finished or never-started renderer resets itself on the next draw, so a new stroke
		// begins without an explicit reset() call. Reset also clears the stroke layers and all
		// tracked areas.
		if (phase == PHASE_FINISHED || phase == PHASE_NONE) {
			reset();
		}
		
		// Paint setup runs once per stroke. Changes made through setStrokePaint reach
		// internalPaint only here, at the start of the next stroke.
		if (phase == PHASE_RESET) {
			strokeJoin.reset();

			internalPaint.copy(strokePaint);

			// check if there is added Width or Alpha properties to use acceleration
			if (pathChunk.pathFormat().hasProperty(PathBuilder.PropertyName.Width)) {
				internalPaint.useVariableWidth();
			}
			else {
				internalPaint.setWidth(strokePaint.getWidth());
			}
			if (pathChunk.pathFormat().hasProperty(PathBuilder.PropertyName.Alpha)) {
				internalPaint.useVariableAlpha();
			}
			else {
				internalPaint.setAlpha(strokePaint.getAlphaAsFloat());
			}

			prelimPaint.copy(internalPaint);
			// Preliminary points continue the already drawn stroke, so they get no start cap, only
			// an end cap.
			prelimPaint.setRoundCaps(false, true);
			phase = PHASE_READY_TO_BEGIN;
		}
		
		if (pointsSize > 0) {
			// The first draw after a blend starts a new updated area from the last preliminary
			// area. That way the destination also repaints where the old preliminary tail was
			// drawn.
			if(!bNeedsBlending) {
				strokeUpdatedArea.set(lastPrelimArea);
			}

			if (bFinishRendering) {
				// Caps: the first chunk gets a start cap, middle chunks get none, and the
				// finishing chunk gets an end cap. If the stroke is finished in a single chunk
				// (still READY_TO_BEGIN), it gets both caps.
				internalPaint.setRoundCaps(phase == PHASE_READY_TO_BEGIN, true);
				phase = PHASE_FINISHED;
			}
			else {
				if (phase == PHASE_DRAWING) {
					internalPaint.setRoundCaps(false, false);
				}
				else {
					internalPaint.setRoundCaps(true, false);
					phase = PHASE_DRAWING;
				}
			}

			validateStrokeLayer();
			canvas.setTarget(strokeLayer);
			// strokeJoin carries state between chunks, so consecutive chunks join into one stroke.
			// Its dirty area is read right after the draw.
			canvas.drawStroke(internalPaint, strokeJoin, pathChunk.points(), position, pointsSize, pathStride, ts, tf);

			// drawnPointsArea collects what was drawn since the last blend or preliminary pass.
			// totalStrokeArea collects the whole stroke since reset.
			drawnPointsArea.union(strokeJoin.getDirtyArea());
			totalStrokeArea.union(strokeJoin.getDirtyArea());
			readFinishedStrokeFromStrokeLayer();

			this.bNeedsBlending = true;
		}
		else if (bFinishRendering) {
			phase = PHASE_FINISHED;
		}
	}
	
	
	/**
	 * Standard draw method without acceleration for simple simulated pressure (speed based). 
	 * @param points floating point buffer
	 * @param pointsPosition position of this chunk in parent buffer
	 * @param pointsSize
	 * @param ts start parameter 
	 * @param tf finish parameter
	 * @param bFinishRendering whether to finish rendering
	 */
	public void drawPoints(FloatBuffer points, int pointsPosition, int pointsSize, float ts, float tf, boolean bFinishRendering) {
		drawPoints(points, pointsPosition, pointsSize, stride, ts, tf, bFinishRendering);
	}
	
	/**
	 * Standard draw method without acceleration for simple simulated pressure (speed based). 
	 * @param points floating point buffer
	 * @param pointsPosition position of this chunk in parent buffer
	 * @param pointsSize
	 * @param stride stride of the path points buffer
	 * @param ts start parameter 
	 * @param tf finish parameter
	 * @param bFinishRendering whether to finish rendering
	 */
	public void drawPoints(FloatBuffer points, int pointsPosition, int pointsSize, int stride, float ts, float tf, boolean bFinishRendering) {
		checkIsDisposed();
		
		if (phase == PHASE_FINISHED || phase == PHASE_NONE) {
			reset();
		}
		
		// Same phase handling as drawPath, but the paint is copied as is, with no per-point width
		// or alpha.
		if (phase == PHASE_RESET) {
			strokeJoin.reset();

			internalPaint.copy(strokePaint);

			prelimPaint.copy(internalPaint);
			prelimPaint.setRoundCaps(false, true);
			phase = PHASE_READY_TO_BEGIN;
		}
		
		if (pointsSize > 0) {
			if(!bNeedsBlending) {
				strokeUpdatedArea.set(lastPrelimArea);
			}

			if (bFinishRendering) {
				// Same cap rule as drawPath: a start cap only when no earlier chunk was drawn, and
				// always an end cap on finish.
				internalPaint.setRoundCaps(phase == PHASE_READY_TO_BEGIN, true);
				phase = PHASE_FINISHED;
			}
			else {
				if (phase == PHASE_DRAWING) {
					internalPaint.setRoundCaps(false, false);
				}
				else {
					internalPaint.setRoundCaps(true, false);
					phase = PHASE_DRAWING;
				}
			}

			validateStrokeLayer();
			canvas.setTarget(strokeLayer);
			canvas.drawStroke(internalPaint, strokeJoin, points, pointsPosition, pointsSize, stride, ts, tf);

			drawnPointsArea.union(strokeJoin.getDirtyArea());
			totalStrokeArea.union(strokeJoin.getDirtyArea());
			readFinishedStrokeFromStrokeLayer();

			this.bNeedsBlending = true;
		}
		else if (bFinishRendering) {
			phase = PHASE_FINISHED;
		}
	}
	
	/**
	 * After the finishing draw, the updated area (the last part and all not yet blended) is read
	 * from the stroke layer, as the preliminary layer lacks the last part.
	 */
	private void readFinishedStrokeFromStrokeLayer() {
		if (phase == PHASE_FINISHED && bReadFromPrelimLayer) {
			drawnPointsArea.union(strokeUpdatedArea);
			this.bReadFromPrelimLayer = false;
		}
	}

	private void validateStrokeLayer() {
		if(strokeLayer == null) {
			// Layers not supplied by the caller are created here on first need, sized from width
			// and height. They are marked as managed, so dispose() releases them.
			strokeLayer = canvas.createLayer(width, height);
			strokeLayerIsManaged = true;
		}
	}
	
	private void validateStrokeWithPreliminaryLayer() {
		if(strokeWithPreliminaryLayer == null) {
			strokeWithPreliminaryLayer = canvas.createLayer(width, height);
			strokeWithPreliminaryLayerIsManaged = true;
		}
	}
	
	/**
	 * Renders given preliminary points backed by a FloatBuffer with the renderer's stride into strokeWithPreliminary layer. It is 
	 * assumed that stroke layer was not changed after the previous call of the drawFullPath/drawPath
	 * draw method. If finishedRendering was true for the last method call will be skipped.
	 * @param points floating point buffer
	 * @param pointsPosition position of this chunk in parent buffer
	 * @param pointsSize Size of points.
	 */
	public void drawPrelimPoints(FloatBuffer points, int pointsPosition, int pointsSize) {
		drawPrelimPoints(points, pointsPosition, pointsSize, stride);
	}
	
	/**
	 * Renders given preliminary points backed by a FloatBuffer into strokeWithPreliminary layer. It is 
	 * assumed that stroke layer was not changed after the previous call of the drawFullPath/drawPath
	 * draw method. If finishedRendering was true for the last method call will be skipped.
	 * @param prelimPathChunk preliminary path chunk
	 */
	public void drawPrelimPoints(PathChunk prelimPathChunk) {
		drawPrelimPoints(prelimPathChunk.points(), prelimPathChunk.position(), prelimPathChunk.addedPointsSize(), 
				prelimPathChunk.stride());
	}
	
	/**
	 * Renders given preliminary points backed by a FloatBuffer with given stride into strokeWithPreliminary layer. It is 
	 * assumed that stroke layer was not changed after the previous call of the drawFullPath/drawPath
	 * draw method.If finishedRendering was true for the last method call will be skipped.
	 * @param points floating point buffer
	 * @param pointsPosition position of this chunk in parent buffer
	 * @param pointsSize Size of points.
	 * @param stride
	 */
	public void drawPrelimPoints(FloatBuffer points, int pointsPosition, int pointsSize, int stride) {
		
		checkIsDisposed();
		
		// The area to restore covers the stroke drawn since the last pass plus the previous
		// preliminary tail. Copying the stroke layer over it removes the old preliminary points
		// before the new ones are drawn.
		strokeAndPrevPrelimArea.set(drawnPointsArea);
		strokeAndPrevPrelimArea.union(lastPrelimArea);
		
		validateStrokeLayer();
		validateStrokeWithPreliminaryLayer();
		canvas.setTarget(strokeWithPreliminaryLayer, strokeAndPrevPrelimArea);
		// The copy is clipped to the restore area, and clipping is then turned off so the
		// preliminary stroke is not cut by it.
		canvas.drawLayer(strokeLayer, null, BlendMode.BLENDMODE_OVERWRITE);
		canvas.disableClipRect();

		// After a finishing draw, preliminary points are ignored. The layer copy above still runs,
		// so the preliminary layer then matches the finished stroke in that area.
		if (pointsSize > 0 && phase != PHASE_FINISHED) {
			if(!bNeedsBlending) {
				strokeUpdatedArea.set(lastPrelimArea);
			}

			// The preliminary stroke starts from a copy of the main join state. Drawing it
			// continues the real stroke without advancing strokeJoin.
			prelimJoin.copy(strokeJoin);
			canvas.drawStroke(prelimPaint, prelimJoin, points, pointsPosition, pointsSize, stride, 0, 1);

			lastPrelimArea.set(prelimJoin.getDirtyArea());
			drawnPrelimPointsArea.union(lastPrelimArea);
			// The updated area now holds the new stroke points and the new preliminary tail.
			// drawnPointsArea is cleared because its points are already counted here.
			strokeUpdatedArea.union(drawnPointsArea);
			strokeUpdatedArea.union(lastPrelimArea);
			drawnPointsArea.setNaN();

			// From now on the renderer reports and blends from the preliminary layer until the
			// next reset.
			this.bReadFromPrelimLayer = true;
			this.bNeedsBlending = true ;
		}
	}

	/**
	 * Retrieves by pointer value active area which was changed by the last operation drawFullPath/drawPath/drawPrelimPoints.
	 * In case in last operation prelim points were passed method returns area on the strokeWithPreliminary layer. Return rectangle area
	 * with NaN values, if there was no rendering after reset call.
	 * @return Area changed by the last draw operation on the stroke layer, or on the strokeWithPreliminary layer in case in last operation 
	 * prelim points were passed. Area value can be NaN.
	 */
	public WRect getStrokeUpdatedArea() {
		// Returns the internal rectangle, not a copy. Later draws and blends change it in place.
		if(bReadFromPrelimLayer) {
			return strokeUpdatedArea;
		}
		
		return drawnPointsArea;
	}

	/**
	 * Retrieves by pointer value active area of the stroke.
	 * @return Area of the stroke. Area value can be NaN.
	 */
	public WRect getTotalArea() {
		return totalStrokeArea;
	}

	/**
	 * Draws area of the stroke modified by the last draw operation. If there was
	 * a strokeWithPreliminary rendering, redraw (in the same place as strokeWithPreliminary rendering) this part of the strokeWithPreliminary layer on the destinationLayer layer
	 * with given blending mode. If there was not strokeWithPreliminary rendering, 
	 * draw given stroke layer area on destinationLayer layer. 
	 * @param destinationLayer target layer
	 * @param blendMode blending mode
	 */
	public void blendStrokeUpdatedArea(Layer destinationLayer, BlendMode blendMode) {

		Layer sourceLayer = null;
		WRect area = null;
		if(bReadFromPrelimLayer) {
			validateStrokeWithPreliminaryLayer();
			sourceLayer = strokeWithPreliminaryLayer;
			area = strokeUpdatedArea;
		}
		else {
			validateStrokeLayer();
			sourceLayer = strokeLayer;
			area = drawnPointsArea;
		}
		
		// A null destination keeps whatever target the canvas already has.
		if(destinationLayer != null) {
			canvas.setTarget(destinationLayer);
		}
	
		canvas.setClipRect(area);			
		canvas.drawLayer(sourceLayer, blendMode);
		canvas.disableClipRect();

		// Clearing these marks the start of the next updated area. The next draw rebuilds
		// strokeUpdatedArea from lastPrelimArea.
		drawnPointsArea.setNaN();
		drawnPrelimPointsArea.setNaN();
		this.bNeedsBlending = false;
	}

	/**
	 * Draws the total stroke area rendered into strokeLayer by rendering operations on destinationLayer layer with given blending mode.
	 * Applicable if the blended stroke does not intent to be changed in future.
	 * @param destinationLayer target layer
	 * @param blendMode blending mode
	 */
	public void blendStroke(Layer destinationLayer, BlendMode blendMode) {
		
		validateStrokeLayer();
		if(destinationLayer != null) {
			canvas.setTarget(destinationLayer);
		}
		
		// Uses the whole stroke area since reset and leaves the per-update areas untouched, so
		// calling it does not affect blendStrokeUpdatedArea.
		canvas.setClipRect(totalStrokeArea);
		canvas.drawLayer(strokeLayer, blendMode);
		canvas.disableClipRect();
	}
	
	/**
	 * Enables/disables random seed for the internal rendering operation.
	 * @param useSeed Enables/disables random seed for the internal rendering operation.
	 */
	public void setUseSeed(boolean useSeed) {
		strokeJoin.setUseSeed(useSeed);
	}

	/**
	 * Sets random seed for internal rendering operation.
	 * @param seed
	 */
	public void setSeed(int seed) {
		strokeJoin.setSeed(seed);
	}
	
	@Override
	public boolean isDisposed() {
		// Once true, the result is kept. Only layers this renderer created count. If both layers
		// were created here, both must be disposed. If only one was, that one decides. Layers
		// supplied by the caller never mark the renderer disposed.
		if (!disposed) {
			boolean strokeLayerIsDisposed = strokeLayer!= null ? strokeLayer.isDisposed() : false;
			boolean strokeWithPreliminaryLayerIsDisposed = strokeWithPreliminaryLayer != null ? 
					strokeWithPreliminaryLayer.isDisposed() : false;
			
			if(strokeLayerIsManaged && strokeWithPreliminaryLayerIsManaged) {
				disposed = strokeLayerIsDisposed && strokeWithPreliminaryLayerIsDisposed;
			}
			else {
				disposed = (strokeLayerIsManaged && strokeLayerIsDisposed) || 
					(strokeWithPreliminaryLayerIsManaged && strokeWithPreliminaryLayerIsDisposed);
			}
		}

		return disposed;
	}

	@Override
	public void dispose() throws DisposableException {
		if (!isDisposed()) {
			// Only managed layers are disposed here. Layers passed in by the caller stay owned by
			// the caller.
			if(strokeLayerIsManaged && strokeLayer != null && !strokeLayer.isDisposed()) {
				strokeLayer.dispose();
			}
			if(strokeWithPreliminaryLayerIsManaged && strokeWithPreliminaryLayer != null && 
					!strokeWithPreliminaryLayer.isDisposed()) {
				strokeWithPreliminaryLayer.dispose();
			}
			disposed = true;
		}
		else {
			// A second dispose() is an error, not a no-op.
			throw new DisposableException("This StrokeRenderer has been already disposed.");
		}
	}
	
	/**
	 * Returns associated StrokePaint.
	 * @return associated StrokePaint.
	 */
	public StrokePaint getStrokePaint() {
		return strokePaint;
	}
	
	/**
	 * Checks if this object has been disposed and if true throws DisposableException.
	 * @throws DisposableException
	 */
	private void checkIsDisposed() throws DisposableException {
		if(isDisposed()) {
			throw new DisposableException("This StrokeRenderer has been already disposed.");
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// Only logs a warning. GL layers are not released here, because this does not run on the
		// GL thread.
		if (!isDisposed()) {
			String msg = "Warning: An undisposed StrokeRenderer has been garbage collected, which may lead to memory leaks or an unexpected "
					+ "behaviour! Please do your own housekeeping: call StrokeRenderer.dispose() on the GL thread.";
			Log.e("WILL", msg);
		}
	}
}
