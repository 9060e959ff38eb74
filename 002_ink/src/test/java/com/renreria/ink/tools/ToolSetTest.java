/*
 * Loads toolset.json from the test assets and checks every brush and dynamics value read from it,
 * then the textures allocated for the scatter brush. A second test writes the loaded configs, plus
 * one never loaded, back to JSON and loads them again as toolset2.json. Both tests build their
 * assets by zipping the assets folder into a temporary file laid out as an APK and handing its
 * AssetManager to a wrapped Robolectric context. Each expected number mirrors toolset.json, so
 * editing that file means editing these assertions.
 */
package com.renreria.ink.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import com.renreria.ink.path.PathBuilder.InputDynamicsType;
import com.renreria.ink.path.PathBuilder.PropertyFunction;
import com.renreria.ink.path.PathBuilder.PropertyName;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.DirectBrush;
import com.renreria.ink.rasterization.ScatterStrokeBrush;
import com.renreria.ink.rasterization.StrokeBrush;
import com.renreria.ink.tools.DynamicsConfig.PropertyDynamicsConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ToolSetTest {

	/** A context whose assets are those of 002_ink/src/test/assets plus the given toolset2.json. */
	private static Context assets(String extraJson) throws Exception {
		// The path is relative, so it resolves against the working directory, which must be the
		// folder holding 002_ink.
		Path root = Paths.get("002_ink/src/test/assets");
		// The .apk suffix and the "assets/" entry prefix give the zip the layout AssetManager
		// expects; deleteOnExit removes it only when the JVM exits.
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)); Stream<Path> files = Files.walk(root)) {
			// The cast turns the stream into an Iterable so a plain loop can run, letting
			// readAllBytes throw its IOException out of this method, which a lambda passed to
			// forEach could not.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Zip entry names need forward slashes, so any Windows separators are replaced.
				zip.putNextEntry(new ZipEntry("assets/" + root.relativize(file).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(file));
			}
			if (extraJson != null) {
				// The assets folder must not hold its own toolset2.json, since ZipOutputStream
				// throws on a duplicate entry name.
				zip.putNextEntry(new ZipEntry("assets/toolset2.json"));
				zip.write(extraJson.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Loading happens after the try block has closed the zip, which is when its central
		// directory is written.
		AssetManager manager = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
		// Only getAssets is overridden; every other call goes to the Robolectric application.
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return manager;
			}
		};
	}

	/**
	 * A delta of 0 demands exact float equality, so each JSON number must parse to exactly the
	 * expected float.
	 */
	private static void assertProperty(PropertyDynamicsConfig config, PropertyFunction function, float parameter, float min, float max, float initial, float end) {
		assertEquals(function, config.getFunction());
		assertEquals(parameter, config.getFunctionParameter(), 0);
		assertEquals(min, config.getMinValue(), 0);
		assertEquals(max, config.getMaxValue(), 0);
		assertEquals(initial, config.getInitialValue(), 0);
		assertEquals(end, config.getFinalValue(), 0);
	}

	@Test
	public void loadsEveryValueAndAllocatesTextures() throws Exception {
		// Passing null adds no toolset2.json, so the context holds only the files in the assets
		// folder.
		Context context = assets(null);
		ToolSet toolSet = new ToolSet("toolset.json");
		toolSet.load(context);

		DirectBrush pen = (DirectBrush) toolSet.getStrokeBrushById(1);
		assertEquals(BlendMode.BLENDMODE_NORMAL, pen.getBlendMode());
		assertEquals(BlendMode.BLENDMODE_MULTIPLY_NO_ALPHA, pen.getLayerBlendMode());
		assertFalse(pen.isGradientAntialiazingEnabled());
		// The pen is expected to be ready right after load, whereas the pencil gets texture ids
		// only after allocateResources further down.
		assertTrue(pen.isReady());
		ScatterStrokeBrush pencil = (ScatterStrokeBrush) toolSet.getStrokeBrushById(2);
		assertEquals(BlendMode.BLENDMODE_NORMAL_REVERSE, pencil.getBlendMode());
		assertEquals(BlendMode.BLENDMODE_NORMAL, pencil.getLayerBlendMode());
		assertTrue(pencil.isRotateAlongTrajectory());
		assertTrue(pencil.isRotateRandom());
		assertFalse(pencil.isRandomizeFill());
		assertEquals("fill.png", pencil.getFillTextureFilename());
		assertEquals("shape.png", pencil.getShapeTextureFilename());
		assertEquals(0.25f, pencil.getSpacing(), 0);
		assertEquals(0.5f, pencil.getScattering(), 0);
		// Identifier 3 is absent from the file, so the lookup returns null.
		assertNull(toolSet.getStrokeBrushById(3));

		DynamicsConfig velocity = toolSet.getDynamicsConfigById(10);
		assertEquals("velocity", velocity.getName());
		assertEquals(4000, velocity.getMaxVelocity(), 0);
		assertEquals(100, velocity.getMinVelocity(), 0);
		assertEquals(1.5f, velocity.getMinMovement(), 0);
		assertEquals(-1, velocity.getAlphaConstantValue(), 0);
		assertProperty(velocity.getVelocityWidthConfig(), PropertyFunction.Power, 2, 1, 3, 0, 1);
		assertTrue(velocity.getVelocityWidthConfig().shouldOverrideDefaultSmoothing());
		assertEquals(0.3f, velocity.getVelocityWidthConfig().getSmoothingAlpha(), 0);
		assertEquals(0.4f, velocity.getVelocityWidthConfig().getSmoothingBeta(), 0);
		// With pressure off, the test still expects the pressure range 0 to 1.
		assertFalse(velocity.isPropertyConfigEnabled(InputDynamicsType.Velocity, PropertyName.Alpha));
		assertFalse(velocity.isPressureConfigEnabled());
		assertEquals(0, velocity.getMinPressure(), 0);
		assertEquals(1, velocity.getMaxPressure(), 0);

		DynamicsConfig pressure = toolSet.getDynamicsConfigById(20);
		assertEquals(0.8f, pressure.getAlphaConstantValue(), 0);
		assertTrue(pressure.getVelocityWidthConfig().shouldFlip());
		assertProperty(pressure.getVelocityWidthConfig(), PropertyFunction.Sigmoid, 0, 2, 4, 0.5f, 1);
		assertTrue(pressure.isPressureConfigEnabled());
		assertEquals(0.1f, pressure.getMinPressure(), 0);
		assertEquals(0.9f, pressure.getMaxPressure(), 0);
		assertTrue(pressure.isPropertyConfigEnabled(InputDynamicsType.Pressure, PropertyName.Width));
		assertProperty(pressure.getPressureWidthConfig(), PropertyFunction.Periodic, 3, 5, 6, 0, 1);
		assertTrue(pressure.isPropertyConfigEnabled(InputDynamicsType.Pressure, PropertyName.Alpha));
		assertProperty(pressure.getPressureAlphaConfig(), PropertyFunction.Power, 0, 0.2f, 1, 0, 1);
		// Loading alone is expected to leave the config unchanged.
		assertFalse(pressure.isChanged());
		assertNull(toolSet.getDynamicsConfigById(30));

		// The location must be set before allocateResources, because the pencil's fill.png and
		// shape.png are looked up under the textures folder.
		toolSet.setTextureResourcesLocation("textures");
		toolSet.allocateResources(context);
		// The 4 by 2 size is that of the fill.png asset.
		assertEquals(4, pencil.getFillTextureSize().x);
		assertEquals(2, pencil.getFillTextureSize().y);
		assertNotEquals(0, pencil.getFillTextureId());
		assertNotEquals(0, pencil.getShapeTextureId());
		// Two different nonzero ids mean each texture got its own allocation.
		assertNotEquals(pencil.getFillTextureId(), pencil.getShapeTextureId());
	}

	@Test
	public void writtenConfigsLoadBackTheSame() throws Exception {
		ToolSet toolSet = new ToolSet("toolset.json");
		toolSet.load(assets(null));
		// a config never loaded: NaN values, no function, pressure on without pressure width
		DynamicsConfig blank = new DynamicsConfig();
		blank.setPressureConfigEnabled(true);
		blank.setPropertyConfigEnabled(InputDynamicsType.Velocity, PropertyName.Width, true);
		// The two loaded configs and the blank one all go through the same write and reload.
		DynamicsConfig[] dynamics = {toolSet.getDynamicsConfigById(10), toolSet.getDynamicsConfigById(20), blank};

		JSONArray brushes = new JSONArray();
		for (StrokeBrush brush : toolSet.getStrokeBrushes()) {
			// Each brush is written under its own identifier so the reloaded set can be searched
			// by it.
			brushes.put(toolSet.convertRendererConfigToJSON(brush, brush.getIdentifier(), "b"));
		}
		JSONArray configs = new JSONArray();
		for (DynamicsConfig config : dynamics) {
			configs.put(toolSet.convertDynamicsConfigToJSON(config, config.getIdentifier(), "d"));
		}
		ToolSet reloaded = new ToolSet("toolset2.json");
		// The configs are wrapped under the two top-level keys, zipped into fresh assets as
		// toolset2.json and loaded by a new ToolSet.
		reloaded.load(assets(new JSONObject().put("renderingConfigs", brushes).put("dynamicsConfigs", configs).toString()));

		for (StrokeBrush brush : toolSet.getStrokeBrushes()) {
			StrokeBrush copy = reloaded.getStrokeBrushById(brush.getIdentifier());
			assertEquals(brush.getClass(), copy.getClass());
			// Both sides are converted with identifier 0 and the same name, so the strings can
			// differ only in a value that changed on the round trip.
			assertEquals(toolSet.convertRendererConfigToJSON(brush, 0, "b").toString(), reloaded.convertRendererConfigToJSON(copy, 0, "b").toString());
		}
		for (DynamicsConfig config : dynamics) {
			DynamicsConfig copy = reloaded.getDynamicsConfigById(config.getIdentifier());
			assertEquals(toolSet.convertDynamicsConfigToJSON(config, 0, "d").toString(), reloaded.convertDynamicsConfigToJSON(copy, 0, "d").toString());
			// All four pairs of input type and property name are compared one by one.
			for (InputDynamicsType type : InputDynamicsType.values()) {
				for (PropertyName name : PropertyName.values()) {
					assertEquals(config.isPropertyConfigEnabled(type, name), copy.isPropertyConfigEnabled(type, name));
				}
			}
		}
		// Identifier 0 is the one the blank config was written under; its NaN minimum and null
		// function are expected to survive the reload.
		DynamicsConfig copy = reloaded.getDynamicsConfigById(0);
		assertTrue(copy.isPressureConfigEnabled());
		assertTrue(Float.isNaN(copy.getVelocityWidthConfig().getMinValue()));
		assertNull(copy.getVelocityWidthConfig().getFunction());
	}
}
