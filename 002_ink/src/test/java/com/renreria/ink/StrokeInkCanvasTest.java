/*
 * Runs a StrokeInkCanvas on an unattached TextureView under Robolectric and checks pixels. Strokes
 * built by a StrokeBuilder from synthetic MotionEvents, first with velocity and then with pressure
 * dynamics, must appear white in the strokes layer and on the presented screen. A selected part of
 * a stroke must be removable, movable and applied back to the layer.
 */
package com.renreria.ink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;

import com.renreria.ink.path.PathBuilder.InputDynamicsType;
import com.renreria.ink.path.PathBuilder.PropertyFunction;
import com.renreria.ink.path.PathBuilder.PropertyName;
import com.renreria.ink.tools.DynamicsConfig;
import com.renreria.ink.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrokeInkCanvasTest {

	private static final int SIZE = 100;
	private static final int WHITE = 0xffffffff;
	private static final int BACKGROUND = 0xff102030;

	private final Context context = RuntimeEnvironment.getApplication();
	private final TextureView view = new TextureView(context);
	/**
	 * A one-element array lets the anonymous callback record the call from inside its body.
	 */
	private final boolean[] ready = {false};
	private final StrokeInkCanvas canvas = new StrokeInkCanvas(view, new StrokeInkCanvas.DefaultCallback() {
		@Override
		public void onReadyToStroke(StrokeInkCanvas canvas) {
			ready[0] = true;
		}
	});
	private final StrokeBuilder builder = new StrokeBuilder(context);

	{
		// The view is never attached, so the listener the canvas set on it is called directly with
		// a 100x100 surface, the size screen() indexes by.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), SIZE, SIZE);
		builder.initialize();
		DynamicsConfig dynamics = new DynamicsConfig();
		dynamics.setMinVelocity(100);
		dynamics.setMaxVelocity(4000);
		dynamics.setMaxPressure(1);
		dynamics.setMinMovement(1);
		for (InputDynamicsType type : InputDynamicsType.values()) {
			for (PropertyName name : PropertyName.values()) {
				DynamicsConfig.PropertyDynamicsConfig config = dynamics.getPropertyConfig(type, name);
				// alpha only for pressure: velocity paths are XYW, pressure paths XYWA
				config.setEnabled(name == PropertyName.Width || type == InputDynamicsType.Pressure);
				// Width varies from 4 to 8 while every other property has equal bounds of 1, so
				// only width changes along a stroke.
				config.setMinValue(name == PropertyName.Width ? 4 : 1);
				config.setMaxValue(name == PropertyName.Width ? 8 : 1);
				config.setFunction(PropertyFunction.Power);
				config.setFunctionParameter(1);
			}
		}
		builder.setDynamics(dynamics);
		builder.setInputDynamicsType(InputDynamicsType.Velocity);
	}

	/** Strokes from x 10 to 85 along y, from MotionEvents 16 ms apart with rising pressure. */
	private void stroke(float y) {
		for (int i = 0; i < 6; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Points run through x 10, 25, 40, 55, 70, 85 at y, with pressure 0.2 to 0.7 and event
			// times 0 to 80 ms.
			MotionEvent event = MotionEvent.obtain(0, i * 16, action, 10 + 15 * i, y, 0.2f + 0.1f * i, 1, 0, 1, 1, 0, 0);
			float x = event.getX(), pressure = event.getPressure();
			// Milliseconds become seconds: 15 px every 0.016 s is about 937 px/s, inside the 100
			// to 4000 velocity range.
			double timestamp = event.getEventTime() / 1000.0;
			if (action == MotionEvent.ACTION_DOWN) {
				builder.beginStroke(x, y, pressure, timestamp, true);
				builder.drawStrokeBeginning(canvas);
			} else if (action == MotionEvent.ACTION_MOVE) {
				builder.addControlPoint(x, y, pressure, timestamp, true, true, true);
				builder.drawStrokePart(canvas, true);
			} else {
				builder.endStroke(x, y, pressure, timestamp, true);
				builder.drawStrokeEnding(canvas);
			}
			event.recycle();
		}
	}

	private int screen(int x, int y) {
		// Presented pixels are row-major, so (x, y) is at y * 100 + x.
		return canvas.renderingContext.getPresentedPixels()[y * SIZE + x];
	}

	@Test
	public void strokesFromVelocityAndPressureDynamicsReachStrokesLayerAndScreen() {
		assertTrue(ready[0]);
		Bitmap background = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		background.eraseColor(BACKGROUND);
		canvas.setBackground(background);
		stroke(30);
		builder.setInputDynamicsType(InputDynamicsType.Pressure);
		canvas.getStrokePaint().useVariableAlpha();
		// a disabled last channel must not cut the stroke's end
		builder.disableSmoothenerForProperty(InputDynamicsType.Pressure, PropertyName.Alpha);
		stroke(70);
		canvas.updateScene();
		canvas.presentToScreen();
		for (int y : new int[] {30, 70}) {
			// x 11 and 84 lie just inside the stroke ends at 10 and 85, so the beginning and
			// ending draws are checked along with the middle.
			for (int x : new int[] {11, 50, 84}) {
				assertEquals(WHITE, canvas.allStrokesLayer.getPixel(x, y));
				assertEquals(WHITE, screen(x, y));
			}
		}
		// Between the strokes the layer stays transparent while the screen shows the background
		// beneath it.
		assertEquals(0, canvas.allStrokesLayer.getPixel(50, 50));
		assertEquals(BACKGROUND, screen(50, 50));
	}

	@Test
	public void selectionIsDeletedMovedAndApplied() {
		stroke(30);
		StrokeInkCanvas.PathSelector selector = canvas.getSelector();
		selector.buffer = Utils.createNativeFloatBuffer(8);
		// A 50x50 square at the origin as four x, y pairs, 8 floats at stride 2, covering the
		// stroke from x 10 to 50.
		selector.buffer.put(new float[] {0, 0, 50, 0, 50, 50, 0, 50});
		selector.size = 8;
		selector.stride = 2;
		canvas.beginSelection(selector);
		canvas.deleteSelectionArea();
		assertEquals(0, canvas.allStrokesLayer.getPixel(30, 30));
		assertEquals(WHITE, canvas.allStrokesLayer.getPixel(70, 30));

		Matrix move = new Matrix();
		move.setTranslate(0, 40);
		// Moving the selection 40 down and applying it puts the cut piece at y 70, leaves its old
		// place empty and does not carry the unselected part at x 70.
		canvas.updateSelectionMatrix(move);
		canvas.applySelection();
		assertEquals(0, canvas.allStrokesLayer.getPixel(30, 30));
		assertEquals(WHITE, canvas.allStrokesLayer.getPixel(30, 70));
		assertEquals(0, canvas.allStrokesLayer.getPixel(70, 70));
	}
}
