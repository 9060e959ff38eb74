/*
 * Draws a SelectionView showing a rectangular path into bitmaps over several animation frames and
 * checks its visibility, reported bounds and where its pixels land.
 */
package com.renreria.ink.manipulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionViewTest {

	@Test
	public void drawsDisplayedPathAndReportsBounds() {
		SelectionView view = new SelectionView(RuntimeEnvironment.getApplication(), null);
		view.initialize(3, 8, Color.RED, 2f);
		Path path = new Path();
		path.addRect(10, 20, 50, 60, Path.Direction.CW);
		view.display(path);
		assertTrue(view.isDisplayed());
		assertEquals(View.VISIBLE, view.getVisibility());
		// The bounds equal the path's rectangle exactly.
		assertEquals(new RectF(10, 20, 50, 60), view.getSelectionBounds());

		// More frames than phases: the dash animation cycles through its paints.
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		int red = 0;
		for (int frame = 0; frame < 4; frame++) {
			bitmap.eraseColor(Color.TRANSPARENT);
			view.draw(new Canvas(bitmap));
		}
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				if (bitmap.getPixel(x, y) != 0) {
					// The allowed box is the path's rectangle, 10 to 50 by 20 to 60, widened by 2
					// px on every side.
					assertTrue(x >= 8 && x <= 52 && y >= 18 && y <= 62);
					red++;
				}
		assertTrue(red > 0);

		// Initialized again with fewer phases than the frame reached, it still draws.
		view.initialize(1, 8, Color.RED, 2f);
		view.draw(new Canvas(bitmap));

		view.hide();
		assertFalse(view.isDisplayed());
		assertEquals(View.GONE, view.getVisibility());
	}
}
