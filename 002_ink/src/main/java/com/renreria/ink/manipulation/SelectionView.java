package com.renreria.ink.manipulation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.Mx;

/**
 * Specialized view to present a selection path in canvas as an animated dashed line.
 */
public class SelectionView extends View {

    private static final Logger logger = new Logger(SelectionView.class);

    private Matrix mx;

    private RectF bounds;

    private Path path;

    private float transformingPathStrokeWidth;

    private int phase;
    private int phases;
    private Paint[] paints;

    private boolean bDisplayed;

    public SelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A View with no background skips onDraw unless this is cleared, and the animation depends
        // on onDraw running.
        setWillNotDraw(false);

        bounds = new RectF();
        // The view starts hidden (GONE) with bDisplayed false.
        hide();
    }

    /**
     * Initializes the view.
     *
     * @param phases Number of line segments (dash lines) for the dashed path to show
     * @param dashLineLen The length of the dash line
     * @param transformingPathColor The color of the dashed stroke animation
     * @param transformingPathStrokeWidth The stroke width for the path
     */
    public void initialize(int phases, int dashLineLen, int transformingPathColor, float transformingPathStrokeWidth){
        mx = new Matrix();
        mx.reset();

        this.transformingPathStrokeWidth = transformingPathStrokeWidth;

        this.phases = phases;
        phase = 0;

        paints = new Paint[phases];
        for (int i = 0; i < phases; i++) {
            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The offset uses integer division. With phases 5 and length 10 the step is 10/5 = 2, so
            // the offsets are 2, 4, 6, 8 and 10. For phases above the length every offset is 0. Drawing with
            // successive paints shifts the dashes, which produces the animation.
            paints[i].setPathEffect(new DashPathEffect(new float[]{dashLineLen, dashLineLen}, (i + 1) * (dashLineLen/phases)));
            paints[i].setStyle(Paint.Style.STROKE);
            paints[i].setColor(transformingPathColor);
        }
    }

    /**
     * @return defining Path bounds
     */
    public RectF getSelectionBounds()
    {
        // A path must already be set. The same RectF is refilled and returned on every call, so
        // callers holding it see it change.
        path.computeBounds(bounds, true);
        return bounds;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Matrix getTransformationMatrix() {
        // This returns the stored matrix itself, so changes to it affect the next frame.
        return mx;
    }

    public void setTransformationMatrix(Matrix matrix) {
        mx = matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setMatrix(mx);

        if(path == null)
            return;

        // Clears the previous frame so dashes from earlier phases do not accumulate.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // The width is divided by the matrix scale so it stays constant on screen. Width 2 at
        // scale 4 becomes 0.5 in path units, which the matrix draws as 2 pixels.
        paints[phase].setStrokeWidth(transformingPathStrokeWidth / Mx.getScaleFactorX(mx));

        canvas.drawPath(path, paints[phase]);

        phase = phase+1 == phases ? 0 : phase+1;

        // Requests the next frame immediately, so the dashes keep moving for as long as the view
        // is drawn.
        invalidate();
    }

    public void display(Path path) {
        setPath(path);
        display();
    }

    public void display() {
        // With no path nothing happens, and bDisplayed keeps its previous value.
        if(path != null) {

            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }

            invalidate();
            bDisplayed = true;
        }
    }

    public void hide() {

        if(getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
        }

        bDisplayed = false;
    }

    public boolean isDisplayed() {
        return bDisplayed;
    }
}
