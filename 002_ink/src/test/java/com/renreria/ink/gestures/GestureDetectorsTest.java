/*
 * Drives the gesture detectors with hand-built MotionEvents and records their callbacks as strings
 * in a list, so each test checks both the reported values and their order. Two-finger detectors
 * each get the same pinch; single-finger translation, tap and long-press detectors get short down,
 * move and up sequences, with the long press timed on Robolectric's main looper clock.
 */
package com.renreria.ink.gestures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorsTest {

	private final List<String> calls = new ArrayList<>();

	/** An event with pointers 0..n-1 at the given x, y pairs. */
	private static MotionEvent ev(int action, long time, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Two fingers 100 px apart, then 200 px apart turned a quarter and moved by (10, 5). */
	private void pinch(TwoFingerGestureDetector d) {
		d.onTouch(null, ev(MotionEvent.ACTION_DOWN, 0, 200, 100));
		// The second finger goes down at pointer index 1, encoded in the action's index bits; the
		// fingers are then 100 px apart with midpoint (150, 100).
		d.onTouch(null, ev(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 100, 100, 100));
		// Now 200 px apart, the line between them turns from (100, 0) to (0, 200), a quarter turn,
		// with midpoint (160, 105): scale 2, angle 90, shift (10, 5).
		d.onTouch(null, ev(MotionEvent.ACTION_MOVE, 20, 160, 205, 160, 5));
	}

	@Test
	public void twoFingerDetectorsReportScaleTurnAndShift() {
		ScaleDetector scale = new ScaleDetector(500, 500) {
			public void onGestureEnded() {}
			public void onScaling(double f, float x, float y) { calls.add("scale " + f + " " + x + " " + y); }
		};
		pinch(scale);
		// The getters give the current midpoint, (160, 105), while the callbacks report (150,
		// 100), the midpoint when the second finger landed.
		assertEquals(2d, scale.getScaleFactor(), 1e-9);
		assertEquals(160f, scale.getFocusPtX(), 1e-4);
		assertEquals(105f, scale.getFocusPtY(), 1e-4);
		pinch(new RotationDetector(500, 500) {
			public void onGestureEnded() {}
			public void onRotating(float a, float x, float y) { calls.add("rotate " + a + " " + x + " " + y); }
		});
		pinch(new TranslationDetector(500, 500) {
			public void onTranslating(float x, float y) { calls.add("translate " + x + " " + y); }
		});
		TransformationDetector t = new TransformationDetector(500, 500) {
			public void onGestureEnded() {}
			public void onTransforming(double s, float tx, float ty, float a, float x, float y) {
				calls.add("transform " + s + " " + tx + " " + ty + " " + a + " " + x + " " + y);
			}
		};
		pinch(t);
		assertEquals(2d, t.getScaleFactor(), 1e-9);
		// Each detector fires once for the single move, in the order the pinches ran.
		assertArrayEquals(new String[] {"scale 2.0 150.0 100.0", "rotate 90.0 150.0 100.0", "translate 10.0 5.0",
				"transform 2.0 10.0 5.0 90.0 150.0 100.0"}, calls.toArray());
	}

	@Test
	public void singleFingerTranslationReportsOffset() {
		SingleFingerTranslationDetector d = new SingleFingerTranslationDetector(500, 500) {
			public void onTranslating(float x, float y) { calls.add(x + " " + y); }
		};
		d.onTouch(null, ev(MotionEvent.ACTION_DOWN, 0, 10, 10));
		// Offsets are taken from the previous event, not the down: (15 - 10, 20 - 10) = (5, 10),
		// then (14 - 15, 0) = (-1, 0).
		d.onTouch(null, ev(MotionEvent.ACTION_MOVE, 10, 15, 20));
		d.onTouch(null, ev(MotionEvent.ACTION_MOVE, 20, 14, 20));
		assertArrayEquals(new String[] {"5.0 10.0", "-1.0 0.0"}, calls.toArray());
	}

	@Test
	public void singleTapConfirmsAndFailsPastSlop() {
		SingleTapGestureDetector d = new SingleTapGestureDetector() {
			public void onSingleTapConfirmed(MotionEvent e) { calls.add("tap " + e.getX()); }
			public void onSingleTapFailed(MotionEvent e) { calls.add("failed " + e.getX()); }
		};
		d.onTouch(null, ev(MotionEvent.ACTION_DOWN, 0, 10, 10));
		// A 2 px move before the up stays a tap, reported with the up's x of 12; the next press
		// moves 10 px and fails, reported at x 20.
		d.onTouch(null, ev(MotionEvent.ACTION_UP, 100, 12, 10));
		d.onTouch(null, ev(MotionEvent.ACTION_DOWN, 200, 10, 10));
		d.onTouch(null, ev(MotionEvent.ACTION_MOVE, 220, 20, 10));
		d.onTouch(null, ev(MotionEvent.ACTION_UP, 240, 20, 10));
		assertArrayEquals(new String[] {"tap 12.0", "failed 20.0"}, calls.toArray());
	}

	@Test
	public void longPressConfirmsAfterDelayAndFailsOnMoveOrEarlyUp() {
		LongPressGestureDetector d = new LongPressGestureDetector() {
			public void onLongPressConfirmed(float x, float y) { calls.add("long " + x + " " + y); }
			public void onLongPressFailed(float x, float y) { calls.add("failed " + x + " " + y); }
		};
		d.onTouch(null, ev(MotionEvent.ACTION_DOWN, 0, 50, 60));
		// Advancing the main looper runs delayed messages: no call by 600 ms, and the long press
		// listed first is expected after 100 ms more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(0, calls.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		d.onTouch(null, ev(MotionEvent.ACTION_DOWN, 1000, 50, 60));
		// Moving 20 px cancels the pending press, reported at the move's position (70, 60).
		d.onTouch(null, ev(MotionEvent.ACTION_MOVE, 1100, 70, 60));
		d.onTouch(null, ev(MotionEvent.ACTION_DOWN, 2000, 50, 60));
		// An up after 100 ms also fails, reported at the down's (50, 60), not the up's 51; the
		// final 1000 ms of idling shows no cancelled press confirming late.
		d.onTouch(null, ev(MotionEvent.ACTION_UP, 2100, 51, 60));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertArrayEquals(new String[] {"long 50.0 60.0", "failed 70.0 60.0", "failed 50.0 60.0"}, calls.toArray());
	}
}
