package com.renreria.ink;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;

import com.renreria.ink.geometry.WRect;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.DirectBrush;
import com.renreria.ink.rasterization.InkCanvas;
import com.renreria.ink.rasterization.Layer;
import com.renreria.ink.rasterization.StrokeBrush;
import com.renreria.ink.rasterization.StrokeJoin;
import com.renreria.ink.rasterization.StrokePaint;
import com.renreria.ink.rendering.RenderingContext;
import com.renreria.ink.rendering.RenderingSurfaceHandler;
import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.OpenGLUtils;
import com.renreria.ink.utils.Utils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Class representing a canvas for drawing strokes on OpenGL. A {@link StrokeInkCanvas} creates and handles
 * {@link RenderingContext} and {@link RenderingSurfaceHandler}, and provides access to the rendering layers,
 * logic to draw the strokes received from a {@link PathBuilder}, and some extra features such as
 * path selection, transformation and deletion.
 * <p/>
 *
 * {@link StrokeInkCanvas} provides a callback API:
 * <ul>
 * <li>
 * <b>{@link StrokeInkCanvas.Callback#onCreate(StrokeInkCanvas, Object, int, int)}:</b>
 * Called when the rendering surface is created.
 * </li>
 * <li>
 * <b>{@link StrokeInkCanvas.Callback#onInitialize(StrokeInkCanvas, int, int)} :</b>
 * Called when the rendering surface is initialized with its dimensions. This is when
 * the OpenGL resources are to be created.
 * </li>
 * <li>
 * <b>{@link StrokeInkCanvas.Callback#onReadyToStroke(StrokeInkCanvas)} :</b>
 * Called when a {@link StrokeInkCanvas} is ready to stroke.
 * </li>
 * <li>
 * <b>{@link StrokeInkCanvas.Callback#onUpdate(StrokeInkCanvas, int, int)} :</b>
 * Called when the rendering surface is updated.
 * </li>
 * <li>
 * <b> {@link StrokeInkCanvas.Callback#onDestroy(StrokeInkCanvas)} :</b>
 * Called when the rendering surface is destroyed. This is when
 * the OpenGL resources are to be destroyed or detached.
 * </li>
 * </ul>
 */
public class StrokeInkCanvas {

    private static final Logger logger = new Logger(StrokeInkCanvas.class);

    /**
     * {@link InkCanvas} instance.
     *
     */
    protected InkCanvas inkCanvas;

    /**
     * Layer the stroke currently in progress is drawn into.
     *
     */
    protected Layer currentStrokeLayer;

    /**
     * Layer of the stroke currently in progress together with its preliminary path, as displayed.
     *
     */
    protected Layer currentStrokeDisplayLayer;

    /**
     * Layer of all the strokes that have been completed.
     *
     */
    protected Layer allStrokesLayer;

    /**
     * Layer of the rendered scene.
     *
     */
    protected Layer sceneLayer;

    /**
     * Layer of the rendered background.
     *
     */
    protected Layer backgroundLayer;

    /**
     * Layer bound to the screen framebuffer.
     *
     */
    protected Layer displayLayer;

    /**
     * All three areas are in canvas pixels.
     */
    private WRect prevPrelimArea = new WRect();    // Previous time preliminary dirty area
    private WRect totalDirtyArea = new WRect();    // Total updated area
    private WRect dirtyArea      = new WRect();    // New path updated area

    private RenderingSurfaceHandler surfaceHandler;

    /**
     * {@link RenderingContext} instance.
     *
     */
    protected RenderingContext renderingContext;

    private StrokePaint paint = new StrokePaint();            // Color and width setting

    private StrokePaint prelimPaint = new StrokePaint();
    private StrokePaint beginPaint = new StrokePaint();
    private StrokePaint endPaint = new StrokePaint();
    private StrokePaint movePaint = new StrokePaint();

    private StrokeBrush brush = new DirectBrush();

    private View inkView;

    /**
     * Instance of {@link Callback} interface.
     *
     */
    private Callback canvasCallback;

    private Matrix matrix = new Matrix();

    /**
     * True from drawStrokeBeginning until the first part that actually draws something.
     */
    private boolean bBeginDrawing;
    private boolean bDrawSelectionLayer;

    private PathSelector selector;

    // Selection

    /**
     * Layer of the selection mask.
     *
     */
    protected Layer selectionMaskLayer;

    /**
     * Layer of the backup of selection mask.
     *
     */
    protected Layer selectionMaskBackupLayer;

    /**
     * Layer rendering the selection.
     *
     */
    protected  Layer selectionLayer;

    /**
     * Backup layer for the selection.
     *
     */
    protected Layer selectionBackupLayer;

    private Matrix selectionMatrix;


    /**
     * {@link StrokeInkCanvas} constructor with the rendering view and {@link Callback}.
     *
     * @param inkView View which is used for the rendering
     * @param callback Callback handling the rendering surface events (create, initialize, update, destroy)
     */
    public StrokeInkCanvas(View inkView, Callback callback) {
        this.inkView = inkView;
        this.canvasCallback = callback;
        this.selector = new PathSelector();

        // The surface handler is set up at construction. Its callbacks arrive later, once the
        // view's surface exists.
        initSurfaceCallback();

    }

    /**
     * Returns the width of the canvas.
     * @return width of the canvas
     */
    public int getWidth() {
        // Meaningful only after create has set the dimensions.
        return inkCanvas.getWidth();
    }

    /**
     * Returns the height of the canvas.
     * @return height of the canvas
     */
    public int getHeight() {
        return inkCanvas.getHeight();
    }

    private void initSurfaceCallback() {

        // inkCanvas exists before the handler is set up, so surface callbacks always find it,
        // though its layers exist only after create.
        inkCanvas = new InkCanvas();

        renderingContext = new RenderingContext(new RenderingContext.EGLConfigSpecification());

        surfaceHandler = new InkCanvasRenderingSurfaceHandler(inkView, renderingContext);
        surfaceHandler.setup();
    }

    /**
     * {@link RenderingSurfaceHandler} that forwards the rendering surface events to the
     * {@link StrokeInkCanvas.Callback} of this canvas.
     */
    private class InkCanvasRenderingSurfaceHandler extends RenderingSurfaceHandler {

        /**
         * Public constructor
         * @param inkView View which is used for the rendering
         * @param renderingContext Rendering context
         */
        public InkCanvasRenderingSurfaceHandler(View inkView, RenderingContext renderingContext) {
            super(inkView, renderingContext);
        }

        /**
         * Called when the native surface is created; forwards to
         * {@link Callback#onCreate(StrokeInkCanvas, Object, int, int)}.
         * @param surface the native surface
         * @param width of the view
         * @param height of the view
         */
        @Override
        protected boolean onRenderingSurfaceCreate(Object surface, int width, int height)
        {
            canvasCallback.onCreate(StrokeInkCanvas.this, surface, width, height);
            return true;
        }

        /**
         * Called when the native surface is initialized; forwards to
         * {@link Callback#onInitialize(StrokeInkCanvas, int, int)} and, once the surface is initialized,
         * to {@link Callback#onReadyToStroke(StrokeInkCanvas)}.
         * @param width of the view
         * @param height of the view
         */
        @Override
        public void onRenderingSurfaceInitialize(int width, int height)
        {
            canvasCallback.onInitialize(StrokeInkCanvas.this, width, height);
            // onReadyToStroke fires only if the handler reports the surface initialized after
            // onInitialize returns.
            if (isSurfaceInitialized())
                canvasCallback.onReadyToStroke(StrokeInkCanvas.this);
        }
        
        /**
         * Called when an on-screen update is wanted; forwards to
         * {@link Callback#onUpdate(StrokeInkCanvas, int, int)}.
         * @param width of the view
         * @param height of the view
         */
        @Override
        public void onRenderingSurfaceUpdate(int width, int height)
        {
            canvasCallback.onUpdate(StrokeInkCanvas.this, width, height);
        }

        @Override
        protected void onRenderingSurfaceDestroy()
        {
            canvasCallback.onDestroy(StrokeInkCanvas.this);
        }
    }

    /**
     * Clear all the strokes and update the scene.
     */
    public void clear() {
        // Only completed strokes are erased; the background and any selection layers are kept.
        inkCanvas.setTarget(allStrokesLayer);
        inkCanvas.clearColor();
        updateScene();
    }

    /**
     * Copy current scene render to the screen. {@link StrokeInkCanvas#updateScene(boolean)} must be called first to perform
     * some work on frame.
     * @see StrokeInkCanvas#updateScene(boolean)
     */
    public void presentToScreen() {
        presentToScreen(null);
    }

    /**
     * Copy current scene render to the screen. {@link StrokeInkCanvas#updateScene(boolean)} must be called first to perform
     * some work on frame.
     * @see StrokeInkCanvas#updateScene(boolean)
     * @param matrix An optional Matrix to apply
     */
    public void presentToScreen(Matrix matrix) {
        // The field is reused on every call, so it must be set or reset first. Otherwise the flip
        // from the previous call would stack and cancel itself every other frame.
        if (matrix != null)
            this.matrix.set(matrix);
        else
            this.matrix.reset();

        // Flip vertically after the caller's matrix: y becomes height - y, so with a height of 800
        // a scene row at y=0 lands at 800 and one at 800 lands at 0. Because both steps are
        // post-applied, the flip acts in screen space whatever the caller passed.
        this.matrix.postScale(1.0f, -1.0f);
        this.matrix.postTranslate(0, inkCanvas.getHeight());

        inkCanvas.setTarget(displayLayer);
        inkCanvas.drawLayer(sceneLayer, this.matrix, BlendMode.BLENDMODE_NONE);
        renderingContext.swap();
    }

    /**
     * Clear the drawing layer and prepare it for the new stroke (render target,color values, etc)
     */
    public void drawStrokeBeginning() {
        inkCanvas.setTarget(currentStrokeLayer);
        inkCanvas.clearColor();

        inkCanvas.setTarget(currentStrokeDisplayLayer);
        inkCanvas.clearColor();

        // NaN marks an empty area, so areas from the previous stroke do not carry into this one.
        totalDirtyArea.setNaN();
        prevPrelimArea.setNaN();

        beginPaint.copy(paint);
        movePaint.copy(paint);
        endPaint.copy(paint);
        prelimPaint.copy(paint);

        // Only the first piece keeps a round start cap and only the end and preliminary pieces
        // keep a round end cap. Inner pieces have none, so consecutive pieces join without caps in
        // the middle of the stroke.
        beginPaint.setRoundCapEnding(false);
        movePaint.setRoundCapBeginning(false);
        movePaint.setRoundCapEnding(false);
        endPaint.setRoundCapBeginning(false);
        prelimPaint.setRoundCapBeginning(false);

        bBeginDrawing = true;
    }

    /**
     * Draw the rest of the current stroke (which isn't covered by the "drawStrokePart" function)
     * onto the current layer, and combine the current layer to the scene render and make dirty rectangle updates.
     *
     * @param path Path data
     * @param join Stroke path join
     */
    public void drawStrokeEnding(PathBuilder path, StrokeJoin join) {

        inkCanvas.setTarget(currentStrokeLayer);

        // Draw rest stroke by existing points
        // Draw only the points not yet drawn, starting at pathSize - newPointsSize. For example, a
        // path size of 40 with 12 new points draws 12 starting at 28. A path that had less than
        // four points before was never drawn by drawStrokePart, so it is drawn whole.
        int position = path.getPathSize()-path.getNewPointsSize();
        if (position < 4*path.getStride())
            position = 0;
        Utils.dumpBuffer("drawStrokeEnding / points: ", path.getPathBuffer(), position, path.getPathSize()-position, path.getStride());
        // A stroke that ends before any part was drawn keeps its start cap too.
        inkCanvas.drawStroke(bBeginDrawing ? paint : endPaint, join, path.getPathBuffer(),
                position, path.getPathSize()-position, 0.0f, 1.0f);
        dirtyArea.set(join.getDirtyArea());

        // dirtyArea updated
        totalDirtyArea.union(dirtyArea);
        // Clamp the accumulated area to the layer bounds before reporting it through onDrawStroke.
        totalDirtyArea.intersect(0.0f, 0.0f, allStrokesLayer.getWidth(), allStrokesLayer.getHeight());
        onDrawStroke(totalDirtyArea);

        inkCanvas.setTarget(allStrokesLayer);
        // Merge the finished stroke with the brush's own blend mode, then rebuild the whole scene:
        // the background replaces it and all strokes are drawn over it.
        inkCanvas.drawLayer(currentStrokeLayer, null, paint.getStrokeBrush().getLayerBlendMode());

        inkCanvas.setTarget(sceneLayer);
        inkCanvas.drawLayer(backgroundLayer, null, BlendMode.BLENDMODE_NONE);
        inkCanvas.drawLayer(allStrokesLayer, null, BlendMode.BLENDMODE_NORMAL);
    }

    /**
     * Draw the part of the stroke to the current layer, and combine the current layer to
     * the scene render, then make dirty rectangle updates.
     *
     * @param path Path data
     * @param pathSize Path size to draw.
     * @param join Stroke path join
     * @param prelimJoin Preliminary path join
     */
    public void drawStrokePart(PathBuilder path, int pathSize, StrokeJoin join, StrokeJoin prelimJoin) {

        inkCanvas.setTarget(currentStrokeLayer);
        // Drop any clip left over from earlier drawing so the stroke is drawn in full.
        inkCanvas.disableClipRect();

        StrokePaint strokePaint;
        if (bBeginDrawing)
            strokePaint = beginPaint;
        else
            strokePaint = movePaint;

        // Draw only once the incomplete part holds at least four points (4 * stride values, e.g.
        // 12 when stride is 3). Below that nothing is drawn into currentStrokeLayer, but the
        // display and scene are still refreshed below.
        if (path.getIncompleteSize() >= 4*path.getStride()) {
            // The part that reaches four points also draws the parts skipped before it.
            int position = path.getIncompleteSize()-pathSize;
            if (position < 4*path.getStride())
                position = 0;

            Utils.dumpBuffer("drawStrokePart / points: ", path.getPathBuffer(), position, path.getIncompleteSize()-position, path.getStride());

            // Draw stroke except preliminary path
            inkCanvas.drawStroke(strokePaint, join, path.getPathBuffer(), position, path.getIncompleteSize()-position, 0.0f, 1.0f);

            // Keep using beginPaint until a draw actually yields a dirty area; a NaN area means
            // nothing was drawn yet. This way the start cap lands on the first visible piece.
            if (bBeginDrawing && !join.getDirtyArea().isNaN())
                bBeginDrawing = false;
        }

        dirtyArea.set(join.getDirtyArea());
        // Include last call's preliminary area so copying currentStrokeLayer over it with
        // BLENDMODE_NONE erases the old preliminary tail before a new one is drawn.
        dirtyArea.union(prevPrelimArea);

        inkCanvas.setTarget(currentStrokeDisplayLayer);
        inkCanvas.setClipRect(dirtyArea);
        // BLENDMODE_NONE replaces the display layer's pixels inside the clip rect instead of
        // blending over them.
        inkCanvas.drawLayer(currentStrokeLayer, null, BlendMode.BLENDMODE_NONE);
        inkCanvas.disableClipRect();

        // The preliminary path is drawn only on the display layer, never on currentStrokeLayer, so
        // the next call can overwrite it.
        if (prelimJoin != null && path.hasPreliminaryPath()) { // add preliminary path
            inkCanvas.drawStroke(prelimPaint, prelimJoin, path.getPreliminaryPathBuffer(),
                    0, path.getPreliminaryPathSize(), 0.0f, 1.0f);
            dirtyArea.union(prelimJoin.getDirtyArea());
        }

        // Rebuild the scene only inside the dirty area: completed strokes first, the stroke in
        // progress blended with the brush mode, then the background with BLENDMODE_NORMAL_REVERSE.
        // updateScene(…, true) uses the same order.
        inkCanvas.setTarget(sceneLayer);
        inkCanvas.setClipRect(dirtyArea);
        inkCanvas.drawLayer(allStrokesLayer, null, BlendMode.BLENDMODE_NONE);
        inkCanvas.drawLayer(currentStrokeDisplayLayer, null, paint.getStrokeBrush().getLayerBlendMode());
        inkCanvas.drawLayer(backgroundLayer, null, BlendMode.BLENDMODE_NORMAL_REVERSE);
        inkCanvas.disableClipRect();

        // Remember the preliminary area so the next part redraws it
        if (prelimJoin != null)
            prevPrelimArea.set(prelimJoin.getDirtyArea());
        else
            prevPrelimArea.setNaN();
        // Accumulates every area touched during this stroke; drawStrokeEnding adds the last piece
        // and reports the total.
        totalDirtyArea.union(dirtyArea);
    }

    /**
     * Delete a stroke in progress and perform all required OpenGL calls.
     */
    public void abortStroke() {
        // Only the stroke layers are cleared. sceneLayer keeps showing the partial stroke until
        // updateScene is called.
        inkCanvas.setTarget(currentStrokeLayer);
        inkCanvas.clearColor();
        inkCanvas.setTarget(currentStrokeDisplayLayer);
        inkCanvas.clearColor();
    }

    /**
     * Callback method called when a stroke is finished, with the area it covers.
     *
     * @param rect The drawn area.
     */
    protected void onDrawStroke(WRect rect) {
    }

    /**
     * Update the scene rendering. Should be called before any on screen rendering.
     * This render all the strokes in a main texture.
     *
     * @param includeSelection Render the selection.
     * @see {@link StrokeInkCanvas#presentToScreen() StrokeInkCanvas#presentToScreen}
     */
    public void updateScene(boolean includeSelection) {
        updateScene(includeSelection, false);
    }

    /**
     * Update the scene rendering without the selection layer. Should be called before any on screen rendering.
     * This render all the strokes in a main texture.
     *
     * @see {@link StrokeInkCanvas#presentToScreen() StrokeInkCanvas#presentToScreen}
     */
    public void updateScene() {
        updateScene(false, false);
    }


    /**
     * Update the scene rendering. Should be called before any on screen rendering.
     * This render all the strokes in a main texture.
     *
     * @param includeSelection Render the selection.
     * @param includePath Render the stroke currently in progress.
     * @see {@link StrokeInkCanvas#presentToScreen() StrokeInkCanvas#presentToScreen}
     */
    public void updateScene(boolean includeSelection, boolean includePath) {
        inkCanvas.setTarget(sceneLayer);

        if (includePath) {
            inkCanvas.drawLayer(allStrokesLayer, null, BlendMode.BLENDMODE_NONE);
            inkCanvas.drawLayer(currentStrokeDisplayLayer, null, paint.getStrokeBrush().getLayerBlendMode());
            inkCanvas.drawLayer(backgroundLayer, null, BlendMode.BLENDMODE_NORMAL_REVERSE);
        } else {
            inkCanvas.drawLayer(backgroundLayer, null, BlendMode.BLENDMODE_NONE);
            inkCanvas.drawLayer(allStrokesLayer, null, BlendMode.BLENDMODE_NORMAL);
        }

        // The selection is drawn only between beginSelection or restoreSelection and
        // applySelection. selectionMatrix may still be null here, the same value other drawLayer
        // calls pass for no transform.
        if (includeSelection)
            if (bDrawSelectionLayer)
                inkCanvas.drawLayer(selectionLayer, selectionMatrix, BlendMode.BLENDMODE_NORMAL);
    }

    /**
     * Cause a buffer swap.
     */
    public void updateScreen() {
        renderingContext.swap();
    }

    /**
     * Return the {@link StrokePaint} object of StrokeInkCanvas.
     *
     * @return {@link StrokePaint} object.
     */
    public StrokePaint getStrokePaint() {
        return paint;
    }

    /**
     * Set the background texture.
     *
     * @param bg The background texture.
     */
    public void setBackground(Bitmap bg) {

        // Uploads into the existing background texture, so create must have run first.
        int id = backgroundLayer.getColorTexture();
        OpenGLUtils.bitmapToOpenGL(bg, id, GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE);

        updateScene();
    }

    /**
     * Initialize the EGL surface.
     *
     * @param surface An Android surface.
     * @param width   The width of the view.
     * @param height  The height of the view.
     */
    public void createSurface(Object surface, int width, int height) {
       surfaceHandler.initializeEGLSurface(surface, width, height);
    }


    /**
     * Destroy the EGL surface.
     */
    public void destroySurface() {

        surfaceHandler.destroyEGLSurface();
    }

    /**
     * Create InkCanvas module and internal textures with a given size.
     *
     * @param width  texture width.
     * @param height texture height.
     */
    public void create(int width, int height) {

        // Dimensions and GL init must come before any Layer.init, which takes the canvas and the
        // same size.
        inkCanvas.setDimensions(width, height);
        inkCanvas.glInit();

        currentStrokeLayer = new Layer("currentStrokeLayer");
        currentStrokeDisplayLayer = new Layer("currentStrokeDisplayLayer");
        allStrokesLayer = new Layer("allStrokesLayer");
        sceneLayer = new Layer("sceneLayer");
        displayLayer = new Layer("displayLayer");
        backgroundLayer = new Layer("backgroundLayer");

        currentStrokeLayer.init(inkCanvas, width, height, 1.0f, true);
        currentStrokeDisplayLayer.init(inkCanvas, width, height, 1.0f, true);
        allStrokesLayer.init(inkCanvas, width, height, 1.0f, true);
        sceneLayer.init(inkCanvas, width, height, 1.0f, true);
        backgroundLayer.init(inkCanvas, width, height, 1.0f, true);

        // Wraps whichever framebuffer is bound at this moment, so create must run while the
        // surface's framebuffer is bound.
        displayLayer.initWithFramebuffer(inkCanvas,width,height,1.0f,OpenGLUtils.getFramebufferBinding());

        selectionMaskLayer = new Layer("selectionMaskLayer");
        selectionMaskLayer.init(inkCanvas, width, height, 1.0f, true);

        selectionLayer = new Layer("selectionLayer");
        selectionLayer.init(inkCanvas, width, height, 1.0f, true);

        selectionMaskBackupLayer = new Layer("selectionMaskBackupLayer");
        selectionMaskBackupLayer.init(inkCanvas, width, height, 1.0f, true);

        selectionBackupLayer = new Layer("selectionBackupLayer");
        selectionBackupLayer.init(inkCanvas, width, height, 1.0f, true);

        inkCanvas.setTarget(sceneLayer);
        inkCanvas.clearColor();

        // The stroke paint is reset here on every create, so settings made before the surface
        // initializes are overwritten.
        paint.setStrokeBrush(brush);
        paint.setColor(Color.WHITE);
        paint.setWidth(Float.NaN);

        renderingContext.swap();
    }

    /**
     * Returns the {@link PathSelector} used for the selection of the strokes.
     * @return the {@link PathSelector} used for the selection of the strokes
     */
    public PathSelector getSelector() {
        return selector;
    }

    /**
     * Reset the transformation matrix for selection with the one given as parameter.
     *
     * @param matrix selection transformation matrix
     */
    public void resetSelectionMatrix(Matrix matrix) {
        // Created lazily; a null argument leaves the identity.
        if (selectionMatrix == null)
            selectionMatrix = new Matrix();

        selectionMatrix.reset();
        if (matrix != null)
            selectionMatrix.postConcat(matrix);
    }

    /**
     * Update the transformation matrix for selection.
     *
     * @param matrix selection transformation matrix
     */
    public void updateSelectionMatrix(Matrix matrix) {
        if (selectionMatrix == null) {
            selectionMatrix = new Matrix();
            selectionMatrix.reset();
        }

        // postConcat applies the new transform after the accumulated one. For example, a translate
        // by 10 followed by a scale of 2 moves x=0 to x=20.
        selectionMatrix.postConcat(matrix);
    }

    /**
     * Get the selection transformation matrix.
     *
     * @param destMatrix destination transformation matrix
     */
    public void getSelectionMatrix(Matrix destMatrix) {
        // With no selection matrix yet, the destination is left as identity.
        destMatrix.reset();
        if (selectionMatrix != null)
            destMatrix.set(selectionMatrix);
    }

    /**
     * A class for path selection. It holds the path data.
     */
    public static class PathSelector {
        /**
         * Read by fillPath in beginSelection as the buffer, the number of values and the stride.
         */
        public FloatBuffer buffer;
        public int size;
        public int stride;
    }

    /**
     * Begin to select the part of the strokes which is in intersection with the given path selection. The
     * resulting selection area is stored in a layer.
     *
     * @param selector {@link PathSelector}
     */
    public void beginSelection(PathSelector selector) {
        bDrawSelectionLayer = true;

        // selection mask
        inkCanvas.setTarget(selectionMaskLayer);
        inkCanvas.clearColor();
        inkCanvas.fillPath(selector.buffer, selector.size, selector.stride, Color.WHITE, true);
        // copy all strokes
        inkCanvas.setTarget(selectionLayer);
        inkCanvas.drawLayer(allStrokesLayer, null, BlendMode.BLENDMODE_NONE);
        // keep only the selected part
        inkCanvas.drawLayer(selectionMaskLayer, null, BlendMode.BLENDMODE_MULTIPLY_NO_ALPHA);
    }

    /**
     * Draw the selection into the strokes layer.
     */
    public void applySelection() {

        if (bDrawSelectionLayer) {
            inkCanvas.setTarget(allStrokesLayer);
            // Draw the moved selection back with its accumulated transform, then reset to identity
            // so the next selection starts untransformed.
            inkCanvas.drawLayer(selectionLayer, selectionMatrix, BlendMode.BLENDMODE_NORMAL);
            resetSelectionMatrix(null);
            bDrawSelectionLayer = false;
        }
    }

    /**
     * Save the current selection in the backup.
     */
    public void saveSelection() {

        // selection
        inkCanvas.setTarget(selectionBackupLayer);
        inkCanvas.drawLayer(selectionLayer, null, BlendMode.BLENDMODE_NONE);
        // selection mask
        inkCanvas.setTarget(selectionMaskBackupLayer);
        inkCanvas.drawLayer(selectionMaskLayer, null, BlendMode.BLENDMODE_NONE);
    }

    /**
     * Restore the current selection using the backup selection.
     */
    public void restoreSelection() {

        // selection
        inkCanvas.setTarget(selectionLayer);
        inkCanvas.drawLayer(selectionBackupLayer, null, BlendMode.BLENDMODE_NONE);
        // selection mask
        inkCanvas.setTarget(selectionMaskLayer);
        inkCanvas.drawLayer(selectionMaskBackupLayer, null, BlendMode.BLENDMODE_NONE);

        // A restored selection is drawn again by updateScene(true) and can be applied.
        bDrawSelectionLayer = true;
    }

    /**
     * Delete the area defined by the selection from the strokes layer.
     */
    public void deleteSelectionArea() {

        inkCanvas.setTarget(allStrokesLayer);
        // Remove selected area
        inkCanvas.drawLayer(selectionMaskLayer, null, BlendMode.BLENDMODE_MULTIPLY_NO_ALPHA_INVERT);
    }

    /**
     * Simple implementation of {@link Callback} that creates the surface and the canvas with the
     * view dimensions and presents the scene each time {@link Callback#onUpdate(StrokeInkCanvas, int, int)} is called.
     */
    public static abstract class DefaultCallback implements StrokeInkCanvas.Callback
    {
        @Override
        public void onCreate(StrokeInkCanvas canvas, Object surface, int width, int height)
        {
            canvas.createSurface(surface, width, height);
        }

        @Override
        public void onInitialize(StrokeInkCanvas canvas, int width, int height)
        {
            canvas.create(width, height);
        }

        @Override
        public void onUpdate(StrokeInkCanvas canvas, int width, int height)
        {
            // Shows the last built scene; it does not call updateScene first.
            canvas.presentToScreen();
        }

        @Override
        public void onDestroy(StrokeInkCanvas canvas)
        {
            canvas.destroySurface();
        }
    }

    /**
     * A callback interface that is used to listen to {@link StrokeInkCanvas} rendering surface events.
     */
    public interface Callback
    {
        /**
         * Called when the rendering surface is created.
         * @param canvas the {@link StrokeInkCanvas}
         * @param nativeSurface the native surface
         * @param width of the view
         * @param height of the view
         */
        void onCreate(StrokeInkCanvas canvas, Object nativeSurface, int width, int height);

        /**
         * Called when the rendering surface is initialized with its dimensions.
         *
         * @param canvas the {@link StrokeInkCanvas}
         * @param width The width of the surface
         * @param height The height of the surface
         */
        void onInitialize(StrokeInkCanvas canvas, int width, int height);

        /**
         * Called when the rendering surface is updated.
         *
         * @param canvas the {@link StrokeInkCanvas}
         * @param width The width of the surface
         * @param height The height of the surface
         */
        void onUpdate(StrokeInkCanvas canvas, int width, int height);

        /**
         * Called after the rendering surface is initialized and the canvas is ready to stroke.
         *
         * @param canvas the {@link StrokeInkCanvas}
         */
        void onReadyToStroke(StrokeInkCanvas canvas);

        /**
         * Called when the rendering surface is destroyed.
         *
         * @param canvas the {@link StrokeInkCanvas}
         */
        void onDestroy(StrokeInkCanvas canvas);
    }

}
