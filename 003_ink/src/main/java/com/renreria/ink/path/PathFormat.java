package com.renreria.ink.path;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * PathFormat defines how points in {@link PathChunk} and Path instances are structured.
 * It defines which properties are coming together with X and Y points.
 * In each object of this class properties defines how stride for points will be calculated.
 * To get index of some property from the point information use method {@link #getPropertyIndex(PathBuilder.PropertyName)}.
 * Available formats:
 * <li> {@link #XY}
 * <li> {@link #XYW}
 * <li> {@link #XYA}
 * <li> {@link #XYWA}
 *
 * @see PathBuilder
 */
public enum PathFormat {
	/**
	 * Path point contains only X, Y coordinate values.
	 */
	XY,
	/**
	 * Path point structure constructed from following properties
	 * <ul>
	 * <li>X</li>
	 * <li>Y</li>
	 * <li>WIDTH<li/>
	 * </ul>
	 */
	XYW(PathBuilder.PropertyName.Width),
	/**
	 * Path point structure constructed from following properties
	 * <ul>
	 * <li>X</li>
	 * <li>Y</li>
	 * <li>ALPHA<li/>
	 * </ul>
	 */
	XYA(PathBuilder.PropertyName.Alpha),
	/**
	 * Path point structure constructed from following properties
	 * <ul>
	 * <li>X</li>
	 * <li>Y</li>
	 * <li>WIDTH<li/>
	 * <li>ALPHA<li/>
	 * </ul>
	 */
	XYWA(PathBuilder.PropertyName.Width, PathBuilder.PropertyName.Alpha);

	/**
	 * Stride counts X and Y plus each property: XY is 2, XYW and XYA are 3, and XYWA is 4.
	 */
	PathFormat(PathBuilder.PropertyName... properties){
		this.properties.addAll(Arrays.asList(properties));
		this.stride = this.properties.size() + 2;
	}
	/**
	 * Field initializers run before the constructor body, so this list already exists when addAll
	 * is called.
	 */
	private ArrayList<PathBuilder.PropertyName> properties = new ArrayList<PathBuilder.PropertyName>();
	private int stride;

	/**
	 * Get all properties that this format is using besides X and Y.
	 *
	 * @return Properties that this format is using
	 * @see com.renreria.ink.path.PathBuilder.PropertyName
	 */
	public ArrayList<PathBuilder.PropertyName> getProperties(){
		// This is the constant's own list. Changing it affects every user and does not update
		// stride.
		return properties;
	}

	/**
	 * Check if {@link com.renreria.ink.path.PathFormat} has property.
	 *
	 * @param property Property name for format
	 * @return True if format has property for it, false otherwise
	 * @see com.renreria.ink.path.PathBuilder.PropertyName
	 */
	public boolean hasProperty(PathBuilder.PropertyName property) {
		return properties.contains(property);
	}

	/**
	 * Get the index of the property among the properties of this path format, not counting X and Y.
	 *
	 * @param property Property name for format
	 * @return integer index of the property, or -1 if the format does not have it
	 */
	public int getPropertyIndex(PathBuilder.PropertyName property){
		// Add 2 to get the offset within a point. For example, Alpha in XYWA gives index 1, which
		// is offset 3.
		return properties.indexOf(property);
	}

	/**
	 * Get stride for path format: X, Y plus the number of properties.
	 *
	 * @return Stride of the points in the path format.
	 * @see com.renreria.ink.path.PathChunk#stride()
	 */
	public int getStride(){
		return stride;
	}
}
