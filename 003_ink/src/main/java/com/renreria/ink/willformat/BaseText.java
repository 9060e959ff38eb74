package com.renreria.ink.willformat;

import android.graphics.Matrix;

import com.renreria.ink.willformat.aspects.FillColorable;
import com.renreria.ink.willformat.aspects.FontStyle;
import com.renreria.ink.willformat.aspects.FontWeight;
import com.renreria.ink.willformat.aspects.StrokeColorable;
import com.renreria.ink.willformat.aspects.TextDecoration;
import com.renreria.ink.willformat.aspects.Transformable;
import com.renreria.ink.willformat.aspects.impl.FillColorableImpl;
import com.renreria.ink.willformat.aspects.impl.StrokeColorableImpl;
import com.renreria.ink.willformat.aspects.impl.TransformNatureImpl;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract base for text elements. T is the concrete subclass returned by the fluent setters, so
 * each subclass must name itself as T. The unchecked (T)this casts are checked only where the
 * caller uses the result. Fill, stroke and transform are delegated to three helper objects, one
 * per aspect interface.
 */
public abstract class BaseText<T extends BaseText<?>>  extends BaseElement<BaseText<?>> implements FillColorable, StrokeColorable, Transformable {

	private float[] x;
	private float[] y;
	private String desc;
	private String title;
	/**
	 * NaN marks a length that was neither parsed nor set. getFontSize returns it unchanged, so
	 * callers must test with Float.isNaN, not ==.
	 */
	private float textLength = Float.NaN;
	private float fontSize = Float.NaN;
	/**
	 * Ordered list of family names; getFont reads only the first entry.
	 */
	private String[] fontFamily;
	private FontStyle fontStyle;
	private TextDecoration textDecoration;
	private FontWeight fontWeight;
	
	
    private FillColorableImpl fillNatureImpl = new FillColorableImpl();
    private StrokeColorableImpl strokeNatureImpl = new StrokeColorableImpl();
    private TransformNatureImpl transformNatureImpl = new TransformNatureImpl();
    
    

	BaseText(WillDocument document, Node node) throws XMLParseException {
		super(document, node);
	}

	BaseText(WillDocument document) {
		super(document);
	}

	@Override
	protected void parseNodeProperties(Node node, ArrayList<Part> parts)
			throws XMLParseException, WILLFormatException {
		
		// Each attribute is assigned only when present on the node. A missing attribute keeps the
		// field's current value (NaN or null on a fresh element) instead of clearing it.
		XMLAttributeValue attr;
		
		attr = XMLUtils.getAttributeValue(node, "x", 5, 3, document.density);
		if (attr!=null) {
			// x and y hold one coordinate per entry, while getX and getY expose only the first.
			x = attr.floatArray();
		}
		
		attr = XMLUtils.getAttributeValue(node, "y", 5, 3, document.density);
		if (attr!=null) {
			y = attr.floatArray();
		}
		
		attr = XMLUtils.getAttributeValue(node, "desc", 1, 1, document.density);
		if (attr!=null) {
			desc = attr.strValue;
		}
		
		attr = XMLUtils.getAttributeValue(node, "title", 1, 1, document.density);
		if (attr!=null) {
			title = attr.strValue;
		}
		
		attr = XMLUtils.getAttributeValue(node, "textLength", 3, 3, document.density);
		if (attr!=null) {
			textLength = attr.floatValue;
		}
		
		attr = XMLUtils.getAttributeValue(node, "font-family", 7, 1, document.density);
		if (attr!=null) {
			fontFamily = attr.stringArray();
		}
		
		attr = XMLUtils.getAttributeValue(node, "font-size", 3, 2, document.density);
		if (attr!=null) {
			fontSize = attr.floatValue;
		}
		
		attr = getAttributeValue(node, "font-style", 1, 1);
		if (attr!=null) {
			fontStyle = FontStyle.getFontStyle(attr.strValue);
		}
		
		attr = getAttributeValue(node, "text-decoration", 1, 1);
		if (attr!=null) {
			textDecoration = TextDecoration.getTextDecoration(attr.strValue);
		}
		
		attr = getAttributeValue(node, "font-weight", 1, 1);
		if (attr!=null) {
			fontWeight = FontWeight.getFontWeight(attr.strValue);
		}
		
        // The aspect helpers read their own attributes from the same node after the text
        // attributes are read.
        fillNatureImpl.parseAttributes(node, document.density);
        strokeNatureImpl.parseAttributes(node, document.density);
        transformNatureImpl.parseAttributes(node, document.density);
	}

	@Override
	protected void setNodeProperties(Document doc, Node node)
			throws XMLParseException {
		Element element = (Element)node;
		
		// Lengths are written with the same document.density that parsing passes in.
		XMLUtils.setAttributeValue(doc, element, "x", XMLUtils.getListOfCoordinatesValue(x, document.density));
		XMLUtils.setAttributeValue(doc, element, "y", XMLUtils.getListOfCoordinatesValue(y, document.density));
		XMLUtils.setAttributeValue(doc, element, "title", title);
		XMLUtils.setAttributeValue(doc, element, "desc", desc);
		XMLUtils.setAttributeValue(doc, element, "textLength", XMLUtils.getLengthValue(textLength, document.density));
		XMLUtils.setAttributeValue(doc, element, "font-family", XMLUtils.getListOfStringsValue(fontFamily));
		XMLUtils.setAttributeValue(doc, element, "font-size", XMLUtils.getLengthValue(fontSize, document.density, "px"));
		
		// The enum-valued attributes are written only when set, because their text comes from a
		// method call on the value itself.
		if (fontStyle!=null) {
			XMLUtils.setAttributeValue(doc, element, "font-style", fontStyle.getStyle());
		}
		
		if (fontWeight!=null) {
			XMLUtils.setAttributeValue(doc, element, "font-weight", fontWeight.getWeight());
		}
		
		if (textDecoration!=null) {
			XMLUtils.setAttributeValue(doc, element, "text-decoration", textDecoration.getTextDecoration());
		}
		
        fillNatureImpl.setAttributes(doc, element, document.density);
        strokeNatureImpl.setAttributes(doc, element, document.density);
        transformNatureImpl.setAttributes(doc, element, document.density);
	}


	public String[] getFontFamily() {
		return fontFamily;
	}

	public String getFont() {
		// A null or an empty family list both give null.
		return fontFamily != null && fontFamily.length > 0 ? fontFamily[0] : null;
	}

	public void setFont(String font) {
		// Replaces the whole family list with a single entry. A null font gives {null}, so getFont
		// then returns null while getFontFamily does not.
		this.fontFamily = new String[] { font };
	}

	public void setFontFamily(String[] fontFamily) {
		// Stored as given, not copied, so later changes to the caller's array show up here and in
		// the saved attribute.
		this.fontFamily = fontFamily;
	}
	
	@SuppressWarnings("unchecked")
	public T font(String font) {
		setFont(font);
		return (T)this;
	}
	
	@SuppressWarnings("unchecked")
	public T fontfamily(String[] fontFamily) {
		setFontFamily(fontFamily);
		return (T)this;
	}

	
	/**
	 * @return The first X coordinate of the text baseline.
	 */
	public float getX() {		
		// NaN when no coordinates are set or the array is empty.
		return x != null && x.length > 0 ? x[0] : Float.NaN;
	}

	/**
	 * @return The first Y coordinate of the text baseline.
	 */
	public float getY() {
        return y != null && y.length > 0 ? y[0] : Float.NaN;
	}
	
    /**
     * Sets X coordinates of the text baseline.
     * @param x Array of X coordinates of the text baseline.
     */
	public void setX(float[] x) {
		// Stored by reference, like setFontFamily.
		this.x = x;
	}
	
    /**
     * Sets Y coordinates of the text baseline.
     * @param y Array of Y coordinates of the text baseline.
     */
	public void setY(float[] y) {
		this.y = y;
	}

    /**
     * Sets X coordinate of the text baseline.
     * @param x X coordinate of the text baseline.
     */
	public void setX(float x) {
		// Replaces any existing coordinate list with this single value.
		this.x = new float[] { x };
	}

    /**
     * Sets Y coordinate of the text baseline.
     * @param y Y coordinate of the text baseline.
     */
	public void setY(float y) {
		this.y = new float[] { y };
	}
	
	/**
	 * Sets font style.
	 * @param fontStyle Font style.
	 */
	public void setFontStyle(FontStyle fontStyle) {
		this.fontStyle = fontStyle;
	}
	
	/**
	 * Sets font weight.
	 * @param fontWeight Font weight.
	 */
	public void setFontWeight(FontWeight fontWeight) {
		this.fontWeight = fontWeight;
	}
	
	/**
	 * Sets text decoration.
	 * @param textDecoration Text decoration.
	 */
	public void setTextDecoration(TextDecoration textDecoration) {
		this.textDecoration = textDecoration;
	}
	
	
	/**
	 * Sets size of the font.
	 * @param fontSize Size of the font in device pixels.
	 * @return Self reference.
	 */
	@SuppressWarnings("unchecked")
	public T fontSize(float fontSize) {
		this.fontSize = fontSize;
		return (T)this;
	}


	
	/**
	 * Sets font style.
	 * @param fontStyle Font style.
	 * @return Self reference.
	 */
	@SuppressWarnings("unchecked")
	public T fontStyle(FontStyle fontStyle) {
		setFontStyle(fontStyle);
		return (T)this;
	}
	
	/**
	 * Sets font weight.
	 * @param fontWeight Font weight.
	 * @return Self reference.
	 */
	@SuppressWarnings("unchecked")
	public T fontWeight(FontWeight fontWeight) {
		setFontWeight(fontWeight);
		return (T)this;
	}
	
	/**
	 * Sets text decoration.
	 * @param textDecoration Text decoration.
	 * @return Self reference.
	 */
	@SuppressWarnings("unchecked")
	public T textDecoration(TextDecoration textDecoration) {
		setTextDecoration(textDecoration);
		return (T)this;
	}
	
	
	
	/**
	 * Sets value of the {@code x} attribute. See {@link #setX(float)}.
	 * @param x X coordinate of the text baseline.
	 * @return Self reference.
	 */
	@SuppressWarnings("unchecked")
	public T x(float x) {
		setX(x);
		return (T)this;
	}

	/**
	 * Sets value of the {@code x} attribute. See {@link #setX(float[])}.
	 * @param x Array of X coordinates of the text baseline.
	 * @return Self reference.
	 */
	@SuppressWarnings("unchecked")
	public T x(float[] x) {
		setX(x);
		return (T)this;
	}
	
	/**
	 * Sets value of the {@code y} attribute. See {@link #setY(float)}.
	 * @param y Y coordinate of the text baseline.
	 * @return Self reference.
	 */
	@SuppressWarnings("unchecked")
	public T y(float y) {
		setY(y);
		return (T)this;
	}

	/**
	 * Sets value of the {@code y} attribute. See {@link #setY(float[])}.
	 * @param y Array of Y coordinates of the text baseline.
	 * @return Self reference.
	 */
	@SuppressWarnings("unchecked")
	public T y(float[] y) {
		setY(y);
		return (T)this;
	}
	

    /**
     * The fill color of the text.
     * @return The fill color.
     */
    @Override
    public int getFillColor() {
        return fillNatureImpl.getFillColor();
    }

    /**
     * Sets the fill color of the text.
     * @param fillColor The fill color.
     */
    @Override
    public void setFillColor(int fillColor) {
        fillNatureImpl.setFillColor(fillColor);
    }
    
    /**
     * The fill color of the text without the alpha channel.
     * @return The fill color.
     */
    @Override
    public int getFillColorRGB() {
        return fillNatureImpl.getFillColorRGB();
    }

    /**
     * Sets the fill color of the text without interfering with the alpha channel value.
     * @param color The new RGB color to use for the fill.
     */
    @Override
    public void setFillColorRGB(int color) {
    	fillNatureImpl.setFillColorRGB(color);
    }

    /**
     * The fill alpha channel of the text.
     * @return Alpha channel of the fill.
     */
    @Override
    public int getFillOpacity() {
        return fillNatureImpl.getFillOpacity();
    }

    /**
     * Sets the fill alpha channel of the text.
     * @param opacity Alpha channel value.
     */
    @Override
    public void setFillOpacity(int opacity) {
    	fillNatureImpl.setFillOpacity(opacity);
    }
    
    /**
     * Alpha channel of the stroke. See {@link #setStrokeOpacity(int)}.
     * @return Alpha channel of the stroke.
     */
    @Override
    public int getStrokeOpacity() {
        return strokeNatureImpl.getStrokeOpacity();
    }
    
    /**
     * Sets alpha channel of the stroke.
     * @param opacity Alpha channel of the stroke.
     */
    @Override
    public void setStrokeOpacity(int opacity) {
    	strokeNatureImpl.setStrokeOpacity(opacity);
    }
    
    /**
     * @return {@code true} if a fill color is defined.
     */
    @Override
    public boolean hasFillColor() {
        return fillNatureImpl.hasFillColor();
    }
    
    /**
     * @return {@code true} if a fill opacity value is defined.
     */
    @Override
    public boolean hasFillOpacity() {
        return fillNatureImpl.hasFillOpacity();
    }

	@Override
	public boolean hasFillGradient() {
		// Always throws, unlike the other fill queries, which delegate to fillNatureImpl.
		throw new UnsupportedOperationException();
	}

    /**
     * The stroke color of the text.
     * @return The stroke color.
     */
    @Override
    public int getStrokeColor() {
        return strokeNatureImpl.getStrokeColor();
    }

    /**
     * Sets the stroke color of the text.
     * @param strokeColor The stroke color.
     */
    @Override
    public void setStrokeColor(int strokeColor) {
        strokeNatureImpl.setStrokeColor(strokeColor);
    }
    
    /**
     * The stroke color of the text without the alpha channel.
     * @return The stroke color.
     */
    @Override
    public int getStrokeColorRGB() {
        return strokeNatureImpl.getStrokeColorRGB();
    }

    /**
     * Sets the stroke color of the text without interfering with the alpha channel value.
     * @param color The new RGB color to use for the stroke.
     */
    @Override
    public void setStrokeColorRGB(int color) {
    	strokeNatureImpl.setStrokeColorRGB(color);
    }
    
    /**
     * @return {@code true} if a stroke color is defined.
     */
    @Override
    public boolean hasStrokeColor() {
        return strokeNatureImpl.hasStrokeColor();
    }
    
	@SuppressWarnings("unchecked")
	public T id(String id) {
		setId(id);
		return (T)this;
	}

	@SuppressWarnings("unchecked")
	public T fillColor(int color) {
		setFillColor(color);
		return (T)this;
	}

	@SuppressWarnings("unchecked")
	public T fillColorRGB(int color) {
		setFillColorRGB(color);
		return (T)this;
	}
	
	@SuppressWarnings("unchecked")
	public T fillOpacity(int opacity) {
        setFillOpacity(opacity);
        return (T)this;
	}

	@SuppressWarnings("unchecked")
	public T strokeColor(int color) {
		setStrokeColor(color);
		return (T)this;
	}
	
	@SuppressWarnings("unchecked")
	public T strokeColorRGB(int color) {
		setStrokeColorRGB(color);
		return (T)this;
	}

	@SuppressWarnings("unchecked")
	public T strokeOpacity(int opacity) {
		setStrokeOpacity(opacity);
		return (T)this;
	}

    /**
     * Sets the transformation matrix to be applied to the content.
     * @param transform A transformation matrix defined in the {@link Matrix} class.
     */
    @Override
    public void setTransform(Matrix transform) {
    	transformNatureImpl.setTransform(transform);
    }

    /**
     * Transformation matrix of the text.
     * @return Transformation matrix. It can be null.
     */
    @Override
    public Matrix getTransform() {
    	return transformNatureImpl.getTransform();
    }

    /**
     * Sets the transformation matrix to be applied to the content.
     * @param matrix A transformation matrix defined in the {@link Matrix} class.
     * @return Self reference.
     */
    @SuppressWarnings("unchecked")
    public T transform(Matrix matrix) {
        setTransform(matrix);
        return (T)this;
    }
    



		
	
	/**
	 * @return Size of the font in device pixels.
	 */
	public float getFontSize() {
		return fontSize;
	}

	/**
	 * @return Font style.
	 */
	public FontStyle getFontStyle() {
		return fontStyle;
	}
	
	/**
	 * @return Font weight.
	 */
	public FontWeight getFontWeight() {
		return fontWeight;
	}
	
	/**
	 * @return Text decoration.
	 */
	public TextDecoration getTextDecoration() {
		return textDecoration;
	}
	
	
	/**
	 * Gets all descendant text nodes.
	 * @return List of the text children nodes.
	 */
	public ArrayList<TextNode> getTextNodesRecursively() {
        // Searches all descendants, not only direct children.
        return findChildrenRecursivlyT(TYPE_TEXTNODE);
	}
	
	/**
	 * One static list shared by every text element and subclass. getSupportedChildNodes returns it
	 * directly, so a change made through any caller affects all of them.
	 */
	private static ArrayList<Class<? extends BaseNode>> supportedChildren = new ArrayList<Class<? extends BaseNode>>();
    static {
    	supportedChildren.add(TextSpan.class);
    	supportedChildren.add(TextNode.class);
    }

	@Override
	protected ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
		return supportedChildren;
	}
	
	
	
	
	
}
