/*
 * Holds one named, numbered set of input-dynamics settings: pressure and velocity input ranges, a
 * minimum movement, a constant alpha, and four nested settings for width and alpha, each driven by
 * velocity or by pressure. Every setter except a nested setting's setEnabled raises a changed flag
 * when the new value differs from the old one. isChanged reports the outer flag or any nested one,
 * and setReady clears all five, so a caller can apply the configuration, call setReady, and later
 * ask isChanged whether it must apply it again. getPropertyConfig maps an input type and a
 * property name to one of the nested settings.
 */
package com.renreria.ink.tools;

import com.renreria.ink.path.PathBuilder.InputDynamicsType;
import com.renreria.ink.path.PathBuilder.PropertyFunction;
import com.renreria.ink.path.PathBuilder.PropertyName;
import com.renreria.ink.utils.Logger;

import java.util.Comparator;

public class DynamicsConfig {

	public static class DynamicsConfigComparator implements Comparator<DynamicsConfig> {

		@Override
		public int compare(DynamicsConfig lhs, DynamicsConfig rhs) {
			// Returns the difference of identifiers, so for identifiers 3 and 7 it gives -4 and a
			// sort puts the lower identifier first.
			return lhs.getIdentifier() - rhs.getIdentifier();
		}
		
	}
	
	static final Logger logger = ToolSet.logger;
	
	// basic properties
	private int identifier;
	
	private float minPressure;//Input value that corresponds to 'initialPressure' value
	private float maxPressure;//Input value that is above or equals to or 'finalValue' value
	private boolean bPressureConfigEnabled;
	
	private float minVelocity;//Input value that corresponds to 'initialVelocity' value
	private float maxVelocity;//Input value that is above or equals to or 'finalValue' value
	private float minMovement;//The minimal distance to have a velocity value calculated.
	
	private float alphaConstantValue;//The constant alpha used instead of the computed ones
	
	private String name;//The configuration name
	
	/**
	 * The four nested settings are created with the configuration and are never replaced, so the
	 * getters always return these same objects and edits made through them show up in isChanged.
	 */
	PropertyDynamicsConfig velocityWidthConfig = new PropertyDynamicsConfig();
	PropertyDynamicsConfig velocityAlphaConfig = new PropertyDynamicsConfig();
	
	PropertyDynamicsConfig pressureWidthConfig = new PropertyDynamicsConfig();
	PropertyDynamicsConfig pressureAlphaConfig = new PropertyDynamicsConfig();
	
	private boolean bChanged;

	public DynamicsConfig() {
		// Only the constant alpha starts at -1; the other numbers start at 0. A later call with -1
		// therefore leaves bChanged unset.
		this.alphaConstantValue = -1.0f;
	}

	public void printInfo() {
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		// The new name is the receiver of equals, so a null argument throws NullPointerException.
		// On a fresh instance, whose name is still null, any first name counts as a change.
		if (name.equals(this.name) == false) {
			this.bChanged = true;
		}
		this.name = name;
	}
	
	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int identifier) {
		if (this.identifier != identifier) {
			this.bChanged = true;
		}
		this.identifier = identifier;
	}

	public float getMinPressure() {
		return minPressure;
	}

	public void setMinPressure(float minPressure) {
		
		// Float != is true whenever either side is NaN, so passing NaN marks the configuration
		// changed on every call. The same holds for every float setter below.
		if (this.minPressure != minPressure) {
			this.bChanged = true;
		}
		
		this.minPressure = minPressure;
	}

	public float getMaxPressure() {
		return maxPressure;
	}
	
	public void setPressureConfigEnabled(boolean bPressureConfigEnabled) {
		if (this.bPressureConfigEnabled != bPressureConfigEnabled) {
			this.bChanged = true;
		}
		
		this.bPressureConfigEnabled = bPressureConfigEnabled;
	}
	
	
	public boolean isPressureConfigEnabled() {
		return bPressureConfigEnabled;
	}

	public void setMaxPressure(float maxPressure) {
		
		if (this.maxPressure != maxPressure) {
			this.bChanged = true;
		}
		
		this.maxPressure = maxPressure;
	}

	public float getMinVelocity() {
		return minVelocity;
	}

	public void setMinVelocity(float minVelocity) {
		
		if (this.minVelocity != minVelocity) {
			this.bChanged = true;
		}
		
		this.minVelocity = minVelocity;
	}

	public float getMaxVelocity() {
		return maxVelocity;
	}

	public void setMaxVelocity(float maxVelocity) {
		
		if (this.maxVelocity != maxVelocity) {
			this.bChanged = true;
		}
		
		this.maxVelocity = maxVelocity;
	}

	public float getMinMovement() {
		return minMovement;
	}

	public void setMinMovement(float minMovement) {
		
		if (this.minMovement != minMovement) {
			this.bChanged = true;
		}
		
		this.minMovement = minMovement;
	}

	public boolean isChanged() {
		// One pending edit anywhere is enough: the outer flag is checked first, then velocity
		// width, velocity alpha, pressure width and pressure alpha.
		if (this.bChanged == true || 
			this.getVelocityWidthConfig().isChanged() == true ||
			this.getVelocityAlphaConfig().isChanged() == true ||
			this.getPressureWidthConfig().isChanged() == true ||
			this.getPressureAlphaConfig().isChanged() == true
		) {
			return true;
		}
		return false;
		
	}
	
	public PropertyDynamicsConfig getVelocityWidthConfig() {
		return velocityWidthConfig;
	}

	public PropertyDynamicsConfig getVelocityAlphaConfig() {
		return velocityAlphaConfig;
	}
	
	public void setAlphaConstantValue(float alphaConstantValue) {
		
		if (this.alphaConstantValue != alphaConstantValue) {
			this.bChanged = true;
		}
		
		this.alphaConstantValue = alphaConstantValue;
	}

	public float getAlphaConstantValue() {
		return alphaConstantValue;
	}
	
	/**
	 * Clears each nested flag and then the outer one. After this, isChanged is false until some
	 * setter stores a different value.
	 */
	public void setReady() { 
		velocityWidthConfig.setReady();
		velocityAlphaConfig.setReady();
		
		pressureWidthConfig.setReady();
		pressureAlphaConfig.setReady();
		
		this.bChanged = false;
	}

	/**
	 * Describes how one output property follows one input. It holds an input range, initial and
	 * final values, a shaping function kept both as an enum and as an upper-case name, a flip
	 * flag, optional smoothing parameters and an enabled flag, and it keeps its own changed flag.
	 */
	public static class PropertyDynamicsConfig {
		
		private float minValue;
		private float maxValue;
		
		private float initialValue;
		private float finalValue;
		
		private PropertyFunction function;
		private String functionString;
		private float functionParameter;
		
		private boolean bFlip;
		
		private boolean bOverrideDefaultSmoothing;
		private float smoothingAlpha;
		private float smoothingBeta;
		
		
		
		private boolean bChanged;
		private boolean bEnabled;
		
		public PropertyDynamicsConfig() {
			// The range and end values start as NaN. Because NaN never equals itself, the first
			// set of any of them counts as a change, even when the value set is NaN.
			this.minValue = Float.NaN;
			this.maxValue = Float.NaN;
			
			this.initialValue = Float.NaN;
			this.finalValue = Float.NaN;
			
			this.bEnabled = false;
			
			this.bOverrideDefaultSmoothing = false;//Override default smoothing parameters.
			this.bFlip = false;//true when "initialValue" correspond to the max pressure.
			this.smoothingAlpha = 0.0f;
			this.smoothingBeta = 0.0f;
		 }
		
		/**
		 * Does not touch bChanged, so turning a property on or off is never reported by isChanged.
		 */
		public void setEnabled(boolean bEnabled) {
			this.bEnabled = bEnabled;
		}
		
		public boolean isEnabled() {
			return this.bEnabled;
		}
		
		
		
		public float getMinValue() {
			return minValue;
		}
		public void setMinValue(float minValue) {
			if (this.minValue != minValue) {
				this.bChanged = true;
			}
			this.minValue = minValue;
		}
		public float getMaxValue() {
			return maxValue;
		}
		public void setMaxValue(float maxValue) {
			if (this.maxValue != maxValue) {
				this.bChanged = true;
			}
			this.maxValue = maxValue;
		}
		public float getInitialValue() {
			return initialValue;
		}
		public void setInitialValue(float initialValue) {
			if (this.initialValue != initialValue) {
				this.bChanged = true;
			}
			this.initialValue = initialValue;
		}
		public float getFinalValue() {
			return finalValue;
		}
		public void setFinalValue(float finalValue) {
			if (this.finalValue != finalValue) {
				this.bChanged = true;
			}
			this.finalValue = finalValue;
		}
		
		public String getFunctionString() {
			return functionString;
		}
		
		public PropertyFunction getFunction() {
			return this.function;
		}
		public void setFunction(PropertyFunction function) {
			// Keeps functionString in step with the enum for Power, Sigmoid and Periodic. Any
			// other value, null included, updates the enum but leaves the previous string in
			// place.
			if (function != this.function) {
				this.bChanged = true;
				this.function = function;
				
				// update PropertyFunction String description
				if (function == PropertyFunction.Power) {
					this.functionString = "POWER";
				} else if (function == PropertyFunction.Sigmoid) {
					this.functionString = "SIGMOID";
				} else if (function == PropertyFunction.Periodic) {
					this.functionString = "PERIODIC";
				}
				
			}
		}
		/**
		 * Matches the name without regard to case, so "sigmoid" selects Sigmoid while
		 * functionString keeps the lowercase spelling. An unknown name changes the string but
		 * keeps the old enum. A null argument throws NullPointerException.
		 */
		public void setFunction(String functionString) {
			if (functionString.equals(this.functionString) == false) {
				this.bChanged = true;
				this.functionString = functionString;
				
				// update PropertyFunction
				if (this.isExponentialFunc()) {
					function = PropertyFunction.Power;
				} else if (this.isPeriodicFunc()) {
					function = PropertyFunction.Periodic;
				} else if (this.isSigmoidFunc()) {
					function = PropertyFunction.Sigmoid;
				}
			}
			
		}
		
		public float getFunctionParameter() {
			return functionParameter;
		}
		
		public void setFunctionParameter(float functionParameter) {
			if (this.functionParameter != functionParameter) {
				this.bChanged = true;
			}
			this.functionParameter = functionParameter;
		}
		
		public boolean shouldFlip() {
			return bFlip;
		}
		
		public void setFlip(boolean bFlip) {
			if (this.bFlip != bFlip) {
				this.bChanged = true;
			}
			this.bFlip = bFlip;
		}
		
		public boolean shouldOverrideDefaultSmoothing() {
			return bOverrideDefaultSmoothing;
		}
		
		public void setOverrideDefaultSmoothing(boolean bOverrideDefaultSmoothing) {
			if (this.bOverrideDefaultSmoothing != bOverrideDefaultSmoothing) {
				this.bChanged = true;
			}
			this.bOverrideDefaultSmoothing = bOverrideDefaultSmoothing;
		}
		
		public float getSmoothingAlpha() {
			return smoothingAlpha;
		}
		
		public void setSmoothingAlpha(float smoothingAlpha) {
			if (this.smoothingAlpha != smoothingAlpha) {
				this.bChanged = true;
			}
			this.smoothingAlpha = smoothingAlpha;
		}

		public float getSmoothingBeta() {
			return smoothingBeta;
		}
		
		public void setSmoothingBeta(float smoothingBeta) {
			if (this.smoothingBeta != smoothingBeta) {
				this.bChanged = true;
			}
			this.smoothingBeta = smoothingBeta;
		}
		
		public boolean isChanged() {
			return bChanged;
		}
		
		public void setReady() { 
			this.bChanged = false;
		}
		
		/**
		 * Calls equalsIgnoreCase on the constant, so a null functionString gives false instead of
		 * throwing. isSigmoidFunc and isPeriodicFunc work the same way.
		 */
		public boolean isExponentialFunc() {
			//Power
			return "POWER".equalsIgnoreCase(functionString);
		}

		public boolean isSigmoidFunc() {
			//Sigmoid
			return "SIGMOID".equalsIgnoreCase(functionString);
		}
		
		public boolean isPeriodicFunc() {
			//Periodic
			return "PERIODIC".equalsIgnoreCase(functionString);
		}
		
		@Override
		public String toString() {
			// Lists only the range, the end values, the function and its parameter. The flip flag,
			// the smoothing fields and the enabled flag are left out.
			return new StringBuilder("minValue: ").append(minValue).append(", ")
					.append("maxValue: ").append(maxValue).append("; ")
					.append("initialValue: ").append(initialValue).append(", ")
					.append("finalValue: ").append(finalValue).append("; ")
					.append("function: ").append(function).append("(").append(functionString).append("), ")
					.append(functionParameter).toString();
		}
	
	}

	
	/*===================================================================
	 * Access Methods.
	 *===================================================================*/
	PropertyDynamicsConfig getPressureWidthConfig() {
		return this.pressureWidthConfig;
	}
	
	PropertyDynamicsConfig getPressureAlphaConfig() {
		return this.pressureAlphaConfig;
	}
	
	
	public void setPropertyConfigEnabled(InputDynamicsType type, PropertyName name, boolean bEnabled) {
		PropertyDynamicsConfig propertyConfig = getPropertyConfig(type, name);
		propertyConfig.setEnabled(bEnabled);
	}
	
	/**
	 * Returns null for any pair not matched below, for example a property name other than Width or
	 * Alpha. setPropertyConfigEnabled and isPropertyConfigEnabled pass that null straight on, so
	 * such a pair makes them throw NullPointerException.
	 */
	public PropertyDynamicsConfig getPropertyConfig(InputDynamicsType type, PropertyName name) {
		PropertyDynamicsConfig propertyConfig = null;
		if (type == InputDynamicsType.Velocity) {
			if (name == PropertyName.Width) {
				propertyConfig = this.getVelocityWidthConfig();
			} else if (name == PropertyName.Alpha) {
				propertyConfig = this.getVelocityAlphaConfig();
			}
		} else if (type == InputDynamicsType.Pressure) {
			if (name == PropertyName.Width) {
				propertyConfig = this.getPressureWidthConfig();
			} else if (name == PropertyName.Alpha) {
				propertyConfig = this.getPressureAlphaConfig();
			}
		}
		
		return propertyConfig;
	}
	
	public boolean isPropertyConfigEnabled(InputDynamicsType type, PropertyName name) {
		
		PropertyDynamicsConfig propertyConfig = getPropertyConfig(type, name);
		// Reads the nested enabled flag, which the outer isChanged never reflects.
		return propertyConfig.isEnabled();
	}
	
}
