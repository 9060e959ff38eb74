/*
 * Checks a Smoothener on a step input from 0 to 10: its first output lies strictly between,
 * smoothTo ends at the target, and 20 steps bring it within 0.1 of 10.
 */
package com.renreria.ink.smooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmoothenerTest {

	@Test
	public void stepIsSmoothedAndSmoothToLeavesStateAsItWas() {
		Smoothener smoothener = new Smoothener();
		// The twin gets exactly the same calls, except the smoothTo, as a reference for the state.
		Smoothener twin = new Smoothener();
		smoothener.enableDefault();
		twin.enableDefault();
		smoothener.smooth(0);
		twin.smooth(0);
		float first = smoothener.smooth(10);
		twin.smooth(10);
		assertTrue(first > 0 && first < 10);

		FloatBuffer buffer = FloatBuffer.allocate(200);
		// Values go into every second float from index 1; equal next outputs of both smootheners
		// show smoothTo left the state unchanged.
		int count = smoothener.smoothTo(10, buffer, 1, 2);
		assertTrue(count > 1 && buffer.get(1) > first);
		assertEquals(10, buffer.get(1 + 2 * (count - 1)), 0);
		assertEquals(twin.smooth(10), smoothener.smooth(10), 0);

		float value = 0;
		for (int i = 0; i < 20; i++) {
			value = smoothener.smooth(10);
		}
		assertEquals(10, value, 0.1f);
	}
}
