/*
 * Reads an ink tool set from a JSON asset into two lists: stroke brushes, which are either direct
 * or scatter brushes, and dynamics configurations. It can also turn those objects back into JSON
 * in the same key layout. load must run before the lookups or allocateResources, because the lists
 * start empty and only load fills them. allocateResources then turns each scatter brush's texture
 * file names into OpenGL texture ids, using the optional texture location set beforehand.
 */
package com.renreria.ink.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.renreria.ink.path.PathBuilder.InputDynamicsType;
import com.renreria.ink.path.PathBuilder.PropertyName;
import com.renreria.ink.rasterization.DirectBrush;
import com.renreria.ink.rasterization.ScatterStrokeBrush;
import com.renreria.ink.rasterization.StrokeBrush;
import com.renreria.ink.tools.DynamicsConfig.PropertyDynamicsConfig;
import com.renreria.ink.utils.JSONUtil;
import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.OpenGLUtils;
import com.renreria.ink.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ToolSet contains the rendering configurations and the dynamics configurations loaded from a (ink-toolset) JSON file.
 *  
 */
public class ToolSet {
    /** The logger instance. */
    static final Logger logger = new Logger(ToolSet.class);
    
    /** The filename of the associated JSON file. */
    private String jsonRessourceName;
    
    /** The rendering configurations. */
    private LinkedList<StrokeBrush> strokeBrushes;
    
    /** The dynamic configurations. */
    private LinkedList<DynamicsConfig> dynamicConfigs;
    
    /** Exponential, AKA power, function to compute the curving of the dynamics using the function parameter. */
    public final static String BRUSH_DYNAMICS_FUNC_EXPONENTIAL = "POWER";
    
    /** Sigmoid function to compute the curving of the dynamics using the function parameter. */
    public final static String BRUSH_DYNAMICS_FUNC_SIGMOID = "SIGMOID";
    
    /** Periodic function to compute the curving of the dynamics using the function parameter. */
    public final static String BRUSH_DYNAMICS_FUNC_PERIODIC = "PERIODIC";

    /**
     * JSON key names shared by load and the convert methods, so what the convert methods write
     * uses the same keys that load reads.
     */
    private static final String JSON_RENDERINGCONFIGS = "renderingConfigs";
    private static final String JSON_DYNAMICSCONFIGS = "dynamicsConfigs";
    private static final String JSON_NAME = "name";
    private static final String JSON_IDENTIFIER = "identifier";
    private static final String JSON_BLENDMODE = "blendMode";
    private static final String JSON_LAYERBLENDMODE = "layerBlendMode";
    private static final String JSON_WETEDGES = "wetEdges";
    private static final String JSON_SHAPEFILLMETHOD = "shapeFillMethod";
    private static final String JSON_SCATTERMETHOD = "scatterMethod";
    private static final String JSON_ENABLED = "enabled";
    private static final String JSON_ROTATEALONGTRAJECTORY = "rotateAlongTrajectory";
    private static final String JSON_FILLTEXTURE = "fillTexture";
    private static final String JSON_SHAPETEXTURE = "shapeTexture";
    private static final String JSON_BUILDUP = "buildup";
    private static final String JSON_RANDOMIZEFILL = "randomizeFill";
    private static final String JSON_ROTATERANDOM = "rotateRandom";
    private static final String JSON_SPACING = "spacing";
    private static final String JSON_SCATTERING = "scattering";
    private static final String JSON_GRADIENTANTIALIAZINGENABLED = "gradientAntialiasingEnabled";
    private static final String JSON_ALPHACONSTANTVALUE = "alphaConstantValue";
    private static final String JSON_PRESSURECONFIG = "pressureConfig";
    private static final String JSON_MAXPRESSURE = "maxPressure";
    private static final String JSON_MINPRESSURE = "minPressure";
    private static final String JSON_MAXVELOCITY = "maxVelocity";
    private static final String JSON_MINVELOCITY = "minVelocity";
    private static final String JSON_MINMOVEMENT = "minMovement";
    private static final String JSON_RADIUSCONFIG = "radiusConfig";
    private static final String JSON_ALPHACONFIG = "alphaConfig";
    private static final String JSON_FLIP = "flip";
    private static final String JSON_SMOOTHING = "smoothing";
    private static final String JSON_ALPHA = "alpha";
    private static final String JSON_BETA = "beta";
    private static final String JSON_MAXVALUE = "maxValue";
    private static final String JSON_FUNCTIONPARAMETER = "functionParameter";
    private static final String JSON_MINVALUE = "minValue";
    private static final String JSON_INITIALVALUE = "initialValue";
    private static final String JSON_FINALVALUE = "finalValue";
    private static final String JSON_FUNCTION = "function";
    private static final String JSON_TOOLS = "tools";
    private static final String JSON_DYNAMICSID = "dynamicsId";
    private static final String JSON_RENDERERID = "rendererId";


    /**
     * Stays null until setTextureResourcesLocation is called; allocateResources passes null to
     * Utils.openFile in that case.
     */
    private String textureResourcesLocation;

    /**
     * Constructs a new ToolSet for a JSON asset file.
     *
     * @param jsonRessourceName the asset name of the JSON file
     */
    public ToolSet(String jsonRessourceName) {
    	// Only the asset name is stored here; nothing is opened or parsed until load is called.
    	this.jsonRessourceName = jsonRessourceName;
    	
        // load appends to these lists without clearing them, so calling load twice adds each entry
        // again, and the by-id lookups then return the first copy.
        strokeBrushes = new LinkedList<StrokeBrush>();
        dynamicConfigs = new LinkedList<DynamicsConfig>();
    }

    /**
     * Set the location the texture resources are loaded from.
     *
     * @param textureResourcesLocation The location of the texture resources
     */
    public void setTextureResourcesLocation(String textureResourcesLocation) {
    	this.textureResourcesLocation = textureResourcesLocation;
    }
    
    /**
     * Get the location the texture resources are loaded from.
     */
    public String getTextureResourcesLocation() {
		return textureResourcesLocation;
    }
    
    /**
     * Fills an existing property config in place; a null JSON object leaves it untouched. flip
     * defaults to false and functionParameter to 0, while function is read with getString and so
     * throws JSONException when the key is absent.
     */
    private void loadPropertyDynamicsConfig(PropertyDynamicsConfig propertyConfig, JSONObject jsonPropertyDynamicsConfig) throws JSONException {
        if (jsonPropertyDynamicsConfig != null) {
            propertyConfig.setFlip(JSONUtil.getBoolean(jsonPropertyDynamicsConfig, JSON_FLIP, false));
            propertyConfig.setFunction(jsonPropertyDynamicsConfig.getString(JSON_FUNCTION));
            propertyConfig.setFunctionParameter(JSONUtil.getFloat(jsonPropertyDynamicsConfig, JSON_FUNCTIONPARAMETER, 0.0f));
            propertyConfig.setMinValue(JSONUtil.getFloat(jsonPropertyDynamicsConfig, JSON_MINVALUE));
            propertyConfig.setMaxValue(JSONUtil.getFloat(jsonPropertyDynamicsConfig, JSON_MAXVALUE));
            propertyConfig.setInitialValue(JSONUtil.getFloat(jsonPropertyDynamicsConfig, JSON_INITIALVALUE));
            propertyConfig.setFinalValue(JSONUtil.getFloat(jsonPropertyDynamicsConfig, JSON_FINALVALUE));
           
            JSONObject jsonSmoothing = JSONUtil.getJSONObject(jsonPropertyDynamicsConfig, JSON_SMOOTHING);
            // A smoothing block turns the override on only if its own enabled flag is true; alpha
            // and beta are copied even when it is false.
            if (jsonSmoothing != null) {
                propertyConfig.setOverrideDefaultSmoothing(JSONUtil.getBoolean(jsonSmoothing, JSON_ENABLED, false));
                propertyConfig.setSmoothingAlpha(JSONUtil.getFloat(jsonSmoothing, JSON_ALPHA));
                propertyConfig.setSmoothingBeta(JSONUtil.getFloat(jsonSmoothing, JSON_BETA));
            }           
            else {
                // Without a smoothing block the override is cleared explicitly, so the config
                // always leaves here with a definite smoothing setting.
                propertyConfig.setOverrideDefaultSmoothing(false);
            }
        }
    }
    
    /**
     * Convert a dynamic configuration to a JSON file.
     * 
     * @param dynamicsConfig the dynamic configuration
     * @param overwriteIdentifier the identifier to write to the JSON
     * @param overwriteName the name to write to the JSON
     * @return a JSON object associated to the configuration
     * @throws JSONException
     */
	public JSONObject convertDynamicsConfigToJSON(DynamicsConfig dynamicsConfig, int overwriteIdentifier, String overwriteName) throws JSONException {
		// Identifier and name come from the arguments rather than from the config. The velocity
		// width block is always written as radiusConfig, which matches load, where radiusConfig is
		// required and velocity width is always enabled.
		JSONObject json = new JSONObject();
		json.put(JSON_IDENTIFIER, overwriteIdentifier);
		json.put(JSON_NAME, overwriteName);
		JSONUtil.put(json, JSON_MAXVELOCITY, dynamicsConfig.getMaxVelocity());
		JSONUtil.put(json, JSON_MINVELOCITY, dynamicsConfig.getMinVelocity());
		JSONUtil.put(json, JSON_MINMOVEMENT, dynamicsConfig.getMinMovement());
		
        JSONObject jsonPropertyDynamicsConfig = convertProperyDynamicsConfigToJSON(dynamicsConfig.getVelocityWidthConfig());
        json.put(JSON_RADIUSCONFIG, jsonPropertyDynamicsConfig);
            
    	// Velocity alpha is written only when enabled, mirroring load, which enables it only when
    	// an alphaConfig block is present; the round trip therefore keeps the flag.
    	if (dynamicsConfig.isPropertyConfigEnabled(InputDynamicsType.Velocity, PropertyName.Alpha)) {
            jsonPropertyDynamicsConfig = 
            		convertProperyDynamicsConfigToJSON(dynamicsConfig.getVelocityAlphaConfig());
            json.put(JSON_ALPHACONFIG, jsonPropertyDynamicsConfig);
    	}
    	
        json.put(JSON_ALPHACONSTANTVALUE, dynamicsConfig.getAlphaConstantValue());
		
    	// A disabled pressure config is left out entirely; load treats a missing pressureConfig as
    	// disabled and resets the pressure range to 0..1.
    	if (dynamicsConfig.isPressureConfigEnabled()) {
    		JSONObject jsonPressureConfig = new JSONObject();
    		// Always true at this point, because this branch only runs when pressure is enabled.
    		jsonPressureConfig.put(JSON_ENABLED, dynamicsConfig.isPressureConfigEnabled());
    		JSONUtil.put(jsonPressureConfig, JSON_MINPRESSURE, dynamicsConfig.getMinPressure());
    		JSONUtil.put(jsonPressureConfig, JSON_MAXPRESSURE, dynamicsConfig.getMaxPressure());
    		
	    	if (dynamicsConfig.isPropertyConfigEnabled(InputDynamicsType.Pressure, PropertyName.Width)) {
	            jsonPropertyDynamicsConfig = convertProperyDynamicsConfigToJSON(dynamicsConfig.getPressureWidthConfig());
	            jsonPressureConfig.put(JSON_RADIUSCONFIG, jsonPropertyDynamicsConfig);
	    	}
	            
	    	if (dynamicsConfig.isPropertyConfigEnabled(InputDynamicsType.Pressure, PropertyName.Alpha)) {
	            jsonPropertyDynamicsConfig = convertProperyDynamicsConfigToJSON(dynamicsConfig.getPressureAlphaConfig());
	            jsonPressureConfig.put(JSON_ALPHACONFIG, jsonPropertyDynamicsConfig);
	    	}	    		
            
            json.put(JSON_PRESSURECONFIG, jsonPressureConfig);
    	}
		return json;
	}
    
    /**
     * Convert a property dynamic configuration to a JSON file.
     * 
     * @param config the property dynamic configuration
     * @return a JSON object associated to the configuration
     * @throws JSONException
     */
	public JSONObject convertProperyDynamicsConfigToJSON(PropertyDynamicsConfig config) throws JSONException {
		// The function is written through String.valueOf, and load reads it back with getString,
		// so the function is stored as its string form.
		JSONObject json = new JSONObject();
		json.put(JSON_FLIP, config.shouldFlip());
		json.put(JSON_FUNCTION, String.valueOf(config.getFunction()));
		json.put(JSON_FUNCTIONPARAMETER, config.getFunctionParameter());
		JSONUtil.put(json, JSON_MINVALUE, config.getMinValue());
		JSONUtil.put(json, JSON_MAXVALUE, config.getMaxValue());
		JSONUtil.put(json, JSON_INITIALVALUE, config.getInitialValue());
		JSONUtil.put(json, JSON_FINALVALUE, config.getFinalValue());
        // The smoothing block is written only when the override is on; on reload, its absence sets
        // the override back to false, so the flag survives a round trip.
        if (config.shouldOverrideDefaultSmoothing()) {
    		JSONObject jsonSmoothing = new JSONObject();
    		jsonSmoothing.put(JSON_ENABLED, config.shouldOverrideDefaultSmoothing());
    		jsonSmoothing.put(JSON_ALPHA, config.getSmoothingAlpha());
    		jsonSmoothing.put(JSON_BETA, config.getSmoothingBeta());

    		json.put(JSON_SMOOTHING, jsonSmoothing);
        }
		return json;
	}
	
    /**
     * Convert a stroke rendering configuration to a JSON file.
     * 
     * @param rendererConfig the stroke rendering configuration
     * @param overwriteIdentifier the identifier to write to the JSON
     * @param overwriteName the name to write to the JSON
     * @return a JSON object associated to the configuration
     * @throws JSONException
     */
	public JSONObject convertRendererConfigToJSON(StrokeBrush rendererConfig, int overwriteIdentifier, String overwriteName) throws JSONException {
		// A scatter brush is written under scatterMethod and any other brush under
		// shapeFillMethod, which is the same split load uses to pick the brush type.
		JSONObject json = new JSONObject();
		json.put(JSON_IDENTIFIER, overwriteIdentifier);
		json.put(JSON_NAME, overwriteName);
		json.put(JSON_BLENDMODE, rendererConfig.getBlendMode());
		json.put(JSON_LAYERBLENDMODE, rendererConfig.getLayerBlendMode());
		if (rendererConfig instanceof ScatterStrokeBrush) {
			json.put(JSON_SCATTERMETHOD, convertScatterMethodToJSON(rendererConfig));
		} else {
			json.put(JSON_SHAPEFILLMETHOD, convertShapeFillMethodToJSON(rendererConfig));
		}
			
		return json;
	}
	
	/**
	 * The cast means the non-scatter branch of convertRendererConfigToJSON must be given a
	 * DirectBrush.
	 */
	public JSONObject convertShapeFillMethodToJSON(StrokeBrush rendererConfig) throws JSONException {
		JSONObject json = new JSONObject();
		// enabled is written as true so that load takes the shape-fill branch when this JSON is
		// read back.
		json.put(JSON_ENABLED, true);
		json.put(JSON_GRADIENTANTIALIAZINGENABLED, ((DirectBrush) rendererConfig).isGradientAntialiazingEnabled());

		return json;
	}

	/**
	 * Texture file names are written, not texture ids; ids exist only after allocateResources and
	 * are created again from these names.
	 */
	public JSONObject convertScatterMethodToJSON(StrokeBrush rendererConfig) throws JSONException {
		JSONObject json = new JSONObject();
		ScatterStrokeBrush config = (ScatterStrokeBrush) rendererConfig;
		json.put(JSON_ENABLED, true);
		json.put(JSON_ROTATEALONGTRAJECTORY, config.isRotateAlongTrajectory());
		json.put(JSON_FILLTEXTURE, config.getFillTextureFilename());
		json.put(JSON_SHAPETEXTURE, config.getShapeTextureFilename());
		json.put(JSON_RANDOMIZEFILL, config.isRandomizeFill());
		json.put(JSON_ROTATERANDOM, config.isRotateRandom());
		json.put(JSON_SPACING, config.getSpacing());
		json.put(JSON_SCATTERING, config.getScattering());

		return json;
	}
    
    /**
     * Loads the contents of the JSON file in the tool set.
     *
     * @param context the application context
     * @throws IOException a file I/O error occured
     */
	public void load(Context context) throws IOException, JSONException { 
		// The whole asset is read as UTF-8 into one string, with a newline after each line, before
		// any parsing starts.
		InputStream is = new BufferedInputStream(context.getAssets().open(jsonRessourceName));
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		StringBuffer contents = new StringBuffer();
		line = bufferedReader.readLine();
		while (line != null) {
			contents.append(line);
			contents.append('\n');
			line = bufferedReader.readLine();
		}
		bufferedReader.close();

		// Both top-level arrays are required: getJSONArray throws JSONException if
		// renderingConfigs or dynamicsConfigs is missing, and the whole load stops.
		JSONObject root = new JSONObject(contents.toString());
		JSONObject jsonRendererConfig;
		JSONArray jsonRendererConfigs = root.getJSONArray(JSON_RENDERINGCONFIGS);
		for (int index = 0; index < jsonRendererConfigs.length(); index++) {
			jsonRendererConfig = jsonRendererConfigs.getJSONObject(index);

			// Missing identifier, blend mode and layer blend mode fall back to 0 and empty strings
			// instead of failing.
			int identifier = JSONUtil.getInt(jsonRendererConfig, JSON_IDENTIFIER, 0);
			String blendModeString = JSONUtil.getString(jsonRendererConfig, JSON_BLENDMODE, "");
			String layerBlendModeString = JSONUtil.getString(jsonRendererConfig, JSON_LAYERBLENDMODE, "");

			boolean bShapeFillEnabled = false;
			boolean bScatterEnabled = false;
			JSONObject jsonMethod = null;
			// Shape fill is tried first. A missing object, or an enabled value that is missing or
			// not a boolean, throws and is treated as disabled. The finally block then tries
			// scatter only when shape fill is off. For example, shapeFillMethod {enabled:false}
			// together with scatterMethod {enabled:true} gives a scatter brush. An entry where
			// neither is enabled adds no brush and is skipped silently.
			try
			{
				jsonMethod = jsonRendererConfig.getJSONObject(JSON_SHAPEFILLMETHOD);
				bShapeFillEnabled = jsonMethod.getBoolean(JSON_ENABLED);
	
			}
			catch (JSONException ex) {
				bShapeFillEnabled = false;
			}
			finally
			{
				if (!bShapeFillEnabled)
				{
					try
					{
						// jsonMethod is replaced here so the scatter branch reads its fields from
						// the scatter object. If this lookup throws, bScatterEnabled stays false
						// and the leftover shape-fill object is never used.
						jsonMethod = jsonRendererConfig.getJSONObject(JSON_SCATTERMETHOD);
						bScatterEnabled = jsonMethod.getBoolean(JSON_ENABLED);
					}
					catch (JSONException ex) {
						bScatterEnabled = false;
					}
				}
			}

			if (bShapeFillEnabled)
			{
				DirectBrush config = new DirectBrush();
				config.setIdentifier(identifier);
				
				config.setBlendModeFromString(blendModeString);
				config.setLayerBlendModeFromString(layerBlendModeString);

		        // gradientAntialiasingEnabled is required; if it is missing, JSONException ends
		        // the load with the brushes parsed so far already in the list.
		        config.setGradientAntialiazingEnabled(jsonMethod.getBoolean(JSON_GRADIENTANTIALIAZINGENABLED));

		        // setReady is called only after every setter, so a brush is marked ready once it
		        // is fully configured.
		        config.setReady();
		        strokeBrushes.add(config);
			}
			else if (bScatterEnabled)
			{
				ScatterStrokeBrush config = new ScatterStrokeBrush(true);
				config.setIdentifier(identifier);
				
				config.setBlendModeFromString(blendModeString);
				config.setLayerBlendModeFromString(layerBlendModeString);
		
		        // Every scatter field is required; a missing key throws and stops the load the
		        // same way as a missing gradient flag.
		        config.setRotateAlongTrajectory(jsonMethod.getBoolean(JSON_ROTATEALONGTRAJECTORY));
		        config.setFillTextureFilename(jsonMethod.getString(JSON_FILLTEXTURE));
		        config.setShapeTextureFilename(jsonMethod.getString(JSON_SHAPETEXTURE));
		        config.setRandomizeFill(jsonMethod.getBoolean(JSON_RANDOMIZEFILL));
		        config.setRotateRandom(jsonMethod.getBoolean(JSON_ROTATERANDOM));
		        // Spacing and scattering are read as doubles and narrowed to float.
		        config.setSpacing((float)jsonMethod.getDouble(JSON_SPACING));
		        config.setScattering((float)jsonMethod.getDouble(JSON_SCATTERING));
		        
		        config.setReady();
		        strokeBrushes.add(config);
			}
		}

		
		JSONObject jsonDynamicsConfig;
		JSONObject jsonPropertyDynamicsConfig;
		JSONObject jsonPressureConfig;
		// Unlike rendering configs, each dynamics entry must have an identifier and a name; getInt
		// and getString throw when either is absent.
		JSONArray jsonDynamicsConfigs = root.getJSONArray(JSON_DYNAMICSCONFIGS);
		for (int index = 0; index < jsonDynamicsConfigs.length(); index++) {
			jsonDynamicsConfig = jsonDynamicsConfigs.getJSONObject(index);
			DynamicsConfig config = new DynamicsConfig();
			
			config.setIdentifier(jsonDynamicsConfig.getInt(JSON_IDENTIFIER));
			config.setName(jsonDynamicsConfig.getString(JSON_NAME));
			config.setMaxVelocity(JSONUtil.getFloat(jsonDynamicsConfig, JSON_MAXVELOCITY));
			config.setMinVelocity(JSONUtil.getFloat(jsonDynamicsConfig, JSON_MINVELOCITY));
			config.setMinMovement(JSONUtil.getFloat(jsonDynamicsConfig, JSON_MINMOVEMENT));

			jsonPropertyDynamicsConfig = null;
			// radiusConfig is required here, and velocity width is always marked enabled, whatever
			// the block contains.
			jsonPropertyDynamicsConfig = jsonDynamicsConfig.getJSONObject(JSON_RADIUSCONFIG);
			loadPropertyDynamicsConfig(config.getVelocityWidthConfig(), jsonPropertyDynamicsConfig);
			config.setPropertyConfigEnabled(InputDynamicsType.Velocity,PropertyName.Width, true);	            

			// Velocity alpha is optional; it is enabled only when alphaConfig exists, and
			// otherwise it keeps whatever state a new DynamicsConfig starts with.
			jsonPropertyDynamicsConfig = JSONUtil.getJSONObject(jsonDynamicsConfig, JSON_ALPHACONFIG);
			if (jsonPropertyDynamicsConfig != null) {
				loadPropertyDynamicsConfig(config.getVelocityAlphaConfig(), jsonPropertyDynamicsConfig);
				config.setPropertyConfigEnabled(InputDynamicsType.Velocity,PropertyName.Alpha, true);	
			}

			// -1.0f is the value stored when alphaConstantValue is absent.
			config.setAlphaConstantValue(JSONUtil.getFloat(jsonDynamicsConfig, JSON_ALPHACONSTANTVALUE, -1.0f));

	        // Pressure is enabled only if pressureConfig exists and its enabled flag is true. For
	        // example, {"pressureConfig":{"minPressure":0.2}} leaves pressure disabled, because
	        // enabled defaults to false, and the 0.2 is ignored.
	        jsonPressureConfig = JSONUtil.getJSONObject(jsonDynamicsConfig, JSON_PRESSURECONFIG);
	        if (jsonPressureConfig != null) {
	            config.setPressureConfigEnabled(JSONUtil.getBoolean(jsonPressureConfig, JSON_ENABLED, false));
	        }
	        else {
	            config.setPressureConfigEnabled(false);
	        }

	        // Pressure width and pressure alpha are each enabled only when their own block is
	        // present inside the enabled pressureConfig.
	        if (config.isPressureConfigEnabled()) {
	            config.setMaxPressure(JSONUtil.getFloat(jsonPressureConfig, JSON_MAXPRESSURE));
	            config.setMinPressure(JSONUtil.getFloat(jsonPressureConfig, JSON_MINPRESSURE));

	            jsonPropertyDynamicsConfig = JSONUtil.getJSONObject(jsonPressureConfig, JSON_RADIUSCONFIG);
	            if (jsonPropertyDynamicsConfig != null) {
	                loadPropertyDynamicsConfig(config.getPressureWidthConfig(), jsonPropertyDynamicsConfig);
	                config.setPropertyConfigEnabled(InputDynamicsType.Pressure, PropertyName.Width, true);
	            }

	            jsonPropertyDynamicsConfig = JSONUtil.getJSONObject(jsonPressureConfig, JSON_ALPHACONFIG);
	            if (jsonPropertyDynamicsConfig != null) {
	                loadPropertyDynamicsConfig(config.getPressureAlphaConfig(), jsonPropertyDynamicsConfig);
	                config.setPropertyConfigEnabled(InputDynamicsType.Pressure, PropertyName.Alpha, true);
	            }
	        }
	        else {
	                // With pressure off, the range is reset to 0..1 so the config never keeps
	                // values from an ignored pressureConfig.
	                config.setMinPressure(0.0f);
	                config.setMaxPressure(1.0f);
	        }
			
	        // The config is marked ready and appended only after all its fields and enabled flags
	        // are set.
	        config.setReady();
			dynamicConfigs.add(config);
		}
	}
    
	/**
	 * Linear search in load order that returns the first config with a matching identifier. It
	 * returns null when none matches, so callers must check the result. A later entry that reuses
	 * an identifier is never returned.
	 */
	public DynamicsConfig getDynamicsConfigById(int identifier) {
		for (DynamicsConfig config: dynamicConfigs) {
			if (config.getIdentifier() == identifier) {
				return config;
			}
		}
		
		return null;
	}
	
	/**
	 * Same first-match search over the brushes. Entries whose identifier was missing in the JSON
	 * all share identifier 0, so only the first of them can be found this way.
	 */
	public StrokeBrush getStrokeBrushById(int identifier) {
		for (StrokeBrush config: strokeBrushes) {
			if (config.getIdentifier() == identifier) {
				return config;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller change this tool set's
	 * brushes.
	 */
	public LinkedList<StrokeBrush> getStrokeBrushes() {
		return strokeBrushes;
	}
	
	/**
	 * Only scatter brushes get textures here; direct brushes are skipped. Each fill texture is
	 * decoded into a bitmap and uploaded without mipmaps, using nearest filtering and repeat
	 * wrapping. Each shape texture gets a mipmapped texture with linear filtering. These are
	 * OpenGL calls, so a GL context must be current on the calling thread.
	 */
	public void allocateResources(Context context) {
		for(StrokeBrush config : getStrokeBrushes()) {
			if (config instanceof ScatterStrokeBrush) {				
				ScatterStrokeBrush scatterConfig = (ScatterStrokeBrush)config;
				String fileLocation = null;
				if (getTextureResourcesLocation() != null) {
					fileLocation = getTextureResourcesLocation();
				}
				
				// An IOException for one brush is only printed, and the loop goes on to the next
				// brush. If the fill file fails, that brush's shape texture is not loaded either,
				// because the shape steps come later in the same try block.
				try {
		        	InputStream is = Utils.openFile(context, scatterConfig.getFillTextureFilename(), fileLocation);
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close(); // close input stream
					int texId = OpenGLUtils.bitmapToOpenGL(bitmap, GL10.GL_NEAREST, GL10.GL_REPEAT); // create an OpenGL texture (without mipmaps) from the bitmap with a REPEAT wrap mode				
					scatterConfig.setFillTextureId(texId);
		
					// The size is taken from the decoded bitmap, so a 256 by 128 fill image is
					// stored as Point(256, 128) next to its texture id.
					scatterConfig.setFillTextureSize(new Point(bitmap.getWidth(), bitmap.getHeight()));					
					
					// The shape texture is created first and then filled from the file by
					// generateMipmaps, so the id is set on the brush only after both steps
					// succeed.
					texId = OpenGLUtils.generateTexture(true); // generate a new OpenGL texture with mipmaps
					OpenGLUtils.generateMipmaps(context, scatterConfig.getShapeTextureFilename(), fileLocation, texId, GL10.GL_LINEAR, GL10.GL_REPEAT); // load mipmaps from bitmap into texture
					scatterConfig.setShapeTextureId(texId);
				} catch (IOException e) {
					e.printStackTrace(); // log i/o exceptions
				}					
			}			
		}
	}
}
