/*
 * Models an image element that points at a media file through a relationship id, written as the
 * "r:id" attribute. Each creating constructor stores the owning document first. It then copies its
 * source into a new temp file in the document's media folder: a Bitmap compressed to PNG or JPEG,
 * a caller's InputStream, or a raw Android resource. It registers that file with
 * setDataSource(document.createDataSource(...)), and getInputStream and getBitmap read the file
 * back. Position, size and transform live in separate aspect objects, which the parse and write
 * overrides fill and emit using the document density.
 */
package com.renreria.ink.willformat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.renreria.ink.utils.Logger;
import com.renreria.ink.willformat.aspects.Measurable;
import com.renreria.ink.willformat.aspects.Positionable;
import com.renreria.ink.willformat.aspects.Transformable;
import com.renreria.ink.willformat.aspects.impl.MeasurableImpl;
import com.renreria.ink.willformat.aspects.impl.PositionableImpl;
import com.renreria.ink.willformat.aspects.impl.TransformNatureImpl;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Image extends BaseElement<Image> implements Transformable, Measurable, Positionable {

    private static final Logger logger = new Logger(Image.class);

    /**
     * These three aspect objects hold all of the element's geometry, and the getters, setters and
     * fluent methods below only delegate to them.
     */
    MeasurableImpl rectNature = new MeasurableImpl();
    PositionableImpl positionNature = new PositionableImpl();

    TransformNatureImpl transformNatureImpl = new TransformNatureImpl();

    /**
     * This constructor leaves document unassigned, so the media methods, which all reach document,
     * cannot be used until something else sets it.
     */
    Image() {
        // for loading
    }

    // creating image from existing bitmap
    Image(final WillDocument document, final Bitmap bitmap, final ContentType contentType) throws IOException, WILLFormatException {
        // document must be assigned before setBitmap runs, because the temp file is created in
        // document.getMediaFolder().
        this.document = document;
        setBitmap(bitmap, contentType);
    }

    // creating image from existing input stream
    Image(final WillDocument document, final InputStream is, final ContentType contentType) throws IOException, WILLFormatException {
        this.document = document;
        setInputStream(is, contentType);
    }

    // creating image from existing android resource image
    Image(final WillDocument document, final Context context, final int imageResId, final ContentType contentType) throws IOException {
        this.document = document;
        setResource(context, imageResId, contentType);
    }

    // for load
    Image(final WillDocument document, final Node item) throws XMLParseException {
        super(document, item);
    }

    private void setResource(final Context context, final int resId, final ContentType contentType) throws IOException {
        // createTempFile puts a unique number between the "image" prefix and the dot plus
        // extension, so repeated calls create distinct files instead of overwriting one another.
        final File f = File.createTempFile("image", "." + contentType.getExtension(), document.getMediaFolder());
        InputStream in = context.getResources().openRawResource(resId);

        // Passes true, unlike setInputStream's "don't close" false, because this method opened the
        // resource stream itself.
        FileUtils.createFileFromStream(in, f, true);
        // The resource id, not the stream, is what createDataSource receives as the source.
        setDataSource(document.createDataSource(resId, contentType, f));
    }

    private void setBitmap(final Bitmap bitmap, final ContentType contentType) throws IOException, WILLFormatException {

        // Only PNG and JPEG have a matching Bitmap.CompressFormat here. The check runs before any
        // temp file is created, so a rejected type leaves nothing in the media folder.
        if (!(contentType == ContentType.IMAGE_PNG || contentType == ContentType.IMAGE_JPEG)) {
            throw new WILLFormatException("Invalid or unsupported image content type.");
        }
        positionNature.setX(0.0f);
        positionNature.setY(0.0f);

        // NaN replaces any earlier size rather than taking the bitmap's pixel dimensions.
        rectNature.setWidth(Float.NaN);
        rectNature.setHeight(Float.NaN);

        final File f = File.createTempFile("image", "." + contentType.getExtension(), document.getMediaFolder());

        FileOutputStream os = new FileOutputStream(f);
        // After the check above, anything that is not PNG must be JPEG. Quality 100 is the top of
        // Bitmap.compress's 0 to 100 range, and PNG, being lossless, ignores it.
        if (contentType == ContentType.IMAGE_PNG) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*quality*/, os);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100 /*quality*/, os);

        }
        os.close();
        setDataSource(document.createDataSource(bitmap, contentType, f));
    }

    /**
     * Copies the caller's stream into a new temp file but leaves the stream open, so closing it
     * stays the caller's job. Both the stream and the file go to createDataSource.
     */
    void setInputStream(final InputStream in, ContentType contentType) throws IOException {
        final File f = File.createTempFile("image", "." + contentType.getExtension(), document.getMediaFolder());
        FileUtils.createFileFromStream(in, f, false /*don't close*/);
        setDataSource(document.createDataSource(in, contentType, f));
    }

    /**
     * Opens a fresh stream on the stored file on every call, and the caller must close it. Returns
     * null instead of throwing when the file no longer exists.
     */
    public InputStream getInputStream() throws IOException{
        if (FileUtils.fileExists(getDataSource().file)) {
            return new FileInputStream(getDataSource().file);
        } else {
            return null;
        }
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
     * callers must handle a null Bitmap.
     */
    public Bitmap getBitmap() {
        return BitmapFactory.decodeFile(getDataSource().file.getAbsolutePath());
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Overrides ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    @Override
    int getW3cNodeType() {
        return Node.ELEMENT_NODE;
    }

    @Override
    String getW3cNodeName() {
        return "image";
    }

    @Override
    protected void parseNodeProperties(final Node node, final ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        // The relationship id is applied only when the attribute is present, so an element without
        // "r:id" keeps whatever id it already had.
        XMLAttributeValue attr = XMLUtils.getAttributeValue(node, "r:id", 1, 1, document.density);
        if (attr != null) {
            setRelId(attr.strValue);
        }

        rectNature.parseAttributes(node, document.density);
        positionNature.parseAttributes(node, document.density);
        transformNatureImpl.parseAttributes(node, document.density);
    }

    @Override
    protected void setNodeProperties(final Document doc, final Node node) throws XMLParseException {
        final Element element = (Element) node;
        // Attributes are written in the same order they are parsed: relationship id, size,
        // position, then transform.
        XMLUtils.setAttributeValue(doc, element, "r:id", getRelId());
        rectNature.setAttributes(doc, element, document.density);
        positionNature.setAttributes(doc, element, document.density);
        transformNatureImpl.setAttributes(doc, element, document.density);
    }

    @Override
    protected Node createNodeModel(Document doc) throws XMLParseException {
        return doc.createElement(getW3cNodeName());
    }

    @Override
    protected ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
        // Returns null instead of a list, unlike Group, whose list admits every BaseNode.
        return null;
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Implementation ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    @Override
    public int getType() {
        return TYPE_IMAGE;
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Position Related ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    @Override
    public float getX() {
        return positionNature.getX();
    }

    @Override
    public void setX(float x) {
        positionNature.setX(x);
    }

    @Override
    public float getY() {
        return positionNature.getY();
    }

    @Override
    public void setY(float y) {
        positionNature.setY(y);
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Measurable Related ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    @Override
    public float getWidth() {
        return rectNature.getWidth();
    }

    @Override
    public void setWidth(float width) {
        rectNature.setWidth(width);
    }

    @Override
    public float getHeight() {
        return rectNature.getHeight();
    }

    @Override
    public void setHeight(float height) {
        rectNature.setHeight(height);
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Transform Related ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    @Override
    public void setTransform(Matrix transform) {
        transformNatureImpl.setTransform(transform);
    }

    @Override
    public Matrix getTransform() {
        return transformNatureImpl.getTransform();
    }

    /**
     * Each fluent setter from here down delegates to the matching set method and returns this for
     * chaining.
     */
    public Image transform(final Matrix transform) {
        setTransform(transform);
        return this;
    }

    public Image x(final float x) {
        setX(x);
        return this;
    }

    public Image y(final float y) {
        setY(y);
        return this;
    }

    public Image width(final float width) {
        setWidth(width);
        return this;
    }

    public Image height(final float height) {
        setHeight(height);
        return this;
    }

}
