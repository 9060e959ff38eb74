/*
 * Models a group whose data is a binary file of encoded ink paths, referenced through an "r:id"
 * attribute in addition to the group's transform. Paths built from InkPathData are scaled by the
 * document density and encoded with InkEncoder into a temp file in the media folder. Paths built
 * from a stream are copied there as is. getInkPaths decodes the file with InkDecoder and divides
 * the density back out, so callers get density-independent values.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.path.PathUtils;
import com.renreria.ink.serialization.InkDecoder;
import com.renreria.ink.serialization.InkEncoder;
import com.renreria.ink.serialization.InkPathData;
import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.Utils;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Paths extends Group {

    private static final Logger logger = new Logger(Paths.class);

    Paths(final WillDocument document) {
        super(document);
    }

    Paths(final WillDocument document, final Node node) throws XMLParseException {
        super(document, node);
    }

    Paths(final WillDocument document, final LinkedList<InkPathData> inkPaths, int decimalPrecision) throws IOException, WILLFormatException {
        super(document);
        setInkPaths(inkPaths, decimalPrecision);
    }

    Paths(final WillDocument document, final InputStream is) throws IOException, WILLFormatException {
        super(document);
        setInputStream(is, ContentType.WILL_PATHS);
    }

    /**
     * The temp file is created before the empty check, so even a null or empty list produces a
     * registered file of zero bytes.
     */
    private void setInkPaths(final LinkedList<InkPathData> inkPaths, int decimalPrecision) throws IOException {
        final File f = File.createTempFile("strokes", "." + ContentType.WILL_PATHS.getExtension(), document.getMediaFolder());

        if (inkPaths != null && inkPaths.size() > 0) {

            InkEncoder encoder = new InkEncoder();

            // This buffer is reused across paths: each iteration passes it to
            // reallocNativeFloatBuffer with the current path's capacity before copying into it.
            FloatBuffer pathBuffer = null;
            for (InkPathData inkPath : inkPaths) {
                // copy path buffer and scale them depend on document density
                pathBuffer = Utils.reallocNativeFloatBuffer(pathBuffer, inkPath.getPoints().capacity());
                // The points are copied and only the copy is scaled, so the caller's InkPathData
                // buffers are left unscaled.
                Utils.copyFloatBuffer(inkPath.getPoints(), pathBuffer, 0 , 0, inkPath.getPoints().capacity());

                pathBuffer.position(inkPath.getPoints().position());

                PathUtils.scalePath(pathBuffer, document.density, inkPath.getSize(), inkPath.getStride(), inkPath.getWidth());
                // the stored width is scaled by the document density as well
                float width = inkPath.getWidth();
                if (!Float.isNaN(width)) {
                    // Example: width 3 at density 2 is encoded as 6, and getInkPaths divides it
                    // back to 3. NaN widths pass through unchanged.
                    width *= document.density;
                }
                encoder.encodePath(decimalPrecision, pathBuffer, inkPath.getSize(), inkPath.getStride(), width,
                        inkPath.getColor(), inkPath.getTs(), inkPath.getTf(), inkPath.getBlendMode(),
                        inkPath.getPaintIndex(), inkPath.getRandomSeed(), inkPath.hasRandomSeed());
            }
            FileUtils.saveFile(f, encoder.getEncodedData(), 0, encoder.getEncodedDataSizeInBytes());
        } else {
            FileUtils.saveFile(f, ByteBuffer.allocate(0), 0, 0);
        }
        // The data source receives the original, unscaled list and the precision along with the
        // encoded file.
        setDataSource(document.createDataSource(inkPaths, decimalPrecision, f));
    }

    /**
     * Decodes a new list on every call, so changing the returned paths does not change the stored
     * file.
     */
    public LinkedList<InkPathData> getInkPaths() throws WILLFormatException {
        LinkedList<InkPathData> inkPaths = new LinkedList<InkPathData>();
        ByteBuffer buffer;

        try {
            buffer = FileUtils.loadFile(getDataSource().file);
        } catch (IOException e) {
            // Read failures surface as WILLFormatException, the same type callers already handle
            // for format errors.
            throw new WILLFormatException(e);
        }

        InkDecoder decoder = new InkDecoder(buffer, buffer.limit());
        while (decoder.decodeNextPath()) {
            // Each decoded path's points are copied into their own native buffer, sized by the
            // decoded path size, so the paths in the list do not share storage.
            FloatBuffer points = Utils.createNativeFloatBuffer(decoder.getDecodedPathData(), 0, decoder.getDecodedPathSize());

            InkPathData inkPath = new InkPathData(points, decoder.getDecodedPathSize(), decoder.getDecodedPathStride(),
                    decoder.getDecodedPathWidth(), decoder.getDecodedPathIntColor(), decoder.getDecodedPathTs(),
                    decoder.getDecodedPathTf(), decoder.getDecodedBlendMode(), decoder.getDecodedPaintIndex(),
                    decoder.getDecodedRandomSeed(), decoder.getDecodedHasRandomSeed());

            // stored paths are density independent, so undo the document density scaling
            PathUtils.scalePath(inkPath.getPoints(), 1.0f/document.density, inkPath.getSize(), inkPath.getStride(), inkPath.getWidth());

            // the width is stored scaled by the document density as well
            if (!Float.isNaN(inkPath.getWidth())) {
                inkPath.setWidth(inkPath.getWidth() / document.density);
            }

            inkPaths.add(inkPath);
        }

        return inkPaths;
    }

    /**
     * Copies the stream into a new temp file and leaves the stream open for the caller. The stream
     * constructor passes ContentType.WILL_PATHS here.
     */
    void setInputStream(final InputStream in, ContentType contentType) throws IOException {
        final File f = File.createTempFile("image", "." + contentType.getExtension(), document.getMediaFolder());
        FileUtils.createFileFromStream(in, f, false /*don't close*/);
        setDataSource(document.createDataSource(in, contentType, f));
    }

    public InputStream getInputStream() throws IOException {
        if (FileUtils.fileExists(getDataSource().file)) {
            return new FileInputStream(getDataSource().file);
        } else {
            return null;
        }
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Overrides ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    @Override
    public int getType() {
        return TYPE_PATHS;
    }

    @Override
    protected void parseNodeProperties(final Node node, final ArrayList<Part> parts) throws XMLParseException, WILLFormatException {

        // Group's transform is parsed first, then the relationship id, which is applied only when
        // present.
        super.parseNodeProperties(node, parts);

        XMLAttributeValue attr = XMLUtils.getAttributeValue(node, "r:id", 1, 1, document.density);
        if (attr != null) {
            setRelId(attr.strValue);
        }
    }

    @Override
    protected void setNodeProperties(final Document doc, final Node node) throws XMLParseException {
        super.setNodeProperties(doc, node);
        final Element element = (Element) node;
        XMLUtils.setAttributeValue(doc, element, "r:id", getRelId());
    }


}
