/*
 * Writes a document with WILLWriter, unpacks the resulting zip into a map of entry names to bytes
 * and inspects the parts: content types, root and section relationships, the section's SVG, the
 * stored image and the binary ink paths. At the factory density of 2 each length in the SVG is
 * half the value set on the node, while the ink data holds the set values doubled. A second test
 * checks the shared working folder of documents from one factory.
 */
package com.renreria.ink.willformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.serialization.InkDecoder;
import com.renreria.ink.serialization.InkPathData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class WILLWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by unpacking in the test and read by xml(), keyed by the zip entry name, which has no
     * leading slash.
     */
    private final Map<String, byte[]> entries = new HashMap<>();

    private Element xml(String name) throws Exception {
        // The builder factory is not namespace aware by default, so prefixed names such as xmlns:r
        // and r:id are read as plain attribute names.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(entries.get(name))).getDocumentElement();
    }

    private Element child(Element parent, String name, int index) {
        // getElementsByTagName searches all descendants in document order, so the index counts
        // matches anywhere below parent, not only direct children.
        return (Element) parent.getElementsByTagName(name).item(index);
    }

    @Test
    public void writesPartsRelationshipsAndMedia() throws Exception {
        WillDocument doc = new WillDocumentFactory(2f, tmp.newFolder()).newDocument();
        Section section = doc.createSection();
        doc.addSection(section);
        Group group = doc.createGroup().id("g");
        group.add(doc.createRect().x(10).y(20).width(30).height(40).fillColor(0x80FF0000));
        group.add(doc.createCircle().cx(4).cy(6).r(8));
        section.add(group);
        section.add(doc.createLine().x1(0).y1(2).x2(4).y2(6).strokeColor(0xFF00FF00));
        TextSpan span = doc.createTextSpan().fontSize(24);
        span.add(doc.createTextNode().text("Hi"));
        section.add(doc.createText().x(2).y(4)).add(span);
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF0000FF);
        section.add(doc.createImage(bitmap, ContentType.IMAGE_PNG).width(10).height(12));
        LinkedList<InkPathData> inkPaths = new LinkedList<>();
        inkPaths.add(new InkPathData(FloatBuffer.wrap(new float[] {1, 2, 3, 4}), 4, 2, 1f, 0x11223344, 0, 1,
                BlendMode.BLENDMODE_NORMAL, 0, 0, false));
        inkPaths.add(new InkPathData(FloatBuffer.wrap(new float[] {5, 6, 7}), 3, 3, Float.NaN, 0x55667788, 0, 1,
                BlendMode.BLENDMODE_NORMAL, 0, 0, false));
        section.add(doc.createPaths(inkPaths, 2));
        File file = tmp.newFile("doc.will");
        new WILLWriter(file).write(doc);

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                entries.put(e.getName(), zis.readAllBytes());
            }
        }
        Element types = xml("[Content_Types].xml");
        // The fifth Default entry is expected to register the png extension.
        assertEquals("png", child(types, "Default", 4).getAttribute("Extension"));
        assertEquals("image/png", child(types, "Default", 4).getAttribute("ContentType"));
        Element rootRel = child(xml("_rels/.rels"), "Relationship", 0);
        assertEquals("/sections/section0.svg", rootRel.getAttribute("Target"));
        assertEquals("http://schemas.willfileformat.org/2015/relationships/section", rootRel.getAttribute("Type"));

        Element svg = xml("sections/section0.svg");
        assertEquals("http://schemas.openxmlformats.org/officeDocument/2006/relationships", svg.getAttribute("xmlns:r"));
        Element rect = child(svg, "rect", 0);
        // 10 and 40 set on the rect come out as 5 and 20 at density 2; the fill is written without
        // its 0x80 alpha.
        assertEquals("5", rect.getAttribute("x"));
        assertEquals("20", rect.getAttribute("height"));
        assertEquals("#FF0000", rect.getAttribute("fill"));
        // The rect stays nested in the group with id g.
        assertEquals("g", ((Element) rect.getParentNode()).getAttribute("id"));
        assertEquals("4", child(svg, "circle", 0).getAttribute("r"));
        assertEquals("#00FF00", child(svg, "line", 0).getAttribute("stroke"));
        assertEquals("3", child(svg, "line", 0).getAttribute("y2"));
        Element tspan = child(child(svg, "text", 0), "tspan", 0);
        // Font size 24 is halved and written with a px unit, unlike the unitless lengths above.
        assertEquals("12px", tspan.getAttribute("font-size"));
        assertEquals("Hi", tspan.getTextContent());
        Element image = child(svg, "image", 0);
        assertEquals("5", image.getAttribute("width"));

        Element sectionRels = xml("sections/_rels/section0.svg.rels");
        Element imageRel = child(sectionRels, "Relationship", 0);
        assertEquals(image.getAttribute("r:id"), imageRel.getAttribute("Id"));
        // Relationship targets begin with a slash, which substring(1) drops to get the zip entry
        // name.
        Bitmap stored = BitmapFactory.decodeByteArray(entries.get(imageRel.getAttribute("Target").substring(1)), 0,
                entries.get(imageRel.getAttribute("Target").substring(1)).length);
        assertEquals(0xFF0000FF, stored.getPixel(1, 1));
        Element pathsRel = child(sectionRels, "Relationship", 1);
        // The group g is the first g element, so the paths element is the second, and its r:id
        // must match the second section relationship.
        assertEquals(pathsRel.getAttribute("Id"), child(svg, "g", 1).getAttribute("r:id"));
        byte[] strokes = entries.get(pathsRel.getAttribute("Target").substring(1));
        InkDecoder decoder = new InkDecoder(ByteBuffer.wrap(strokes), strokes.length);
        assertTrue(decoder.decodeNextPath());
        assertEquals(8f, decoder.getDecodedPathData().get(3), 0.01f); // scaled by the density
        assertEquals(0x11223344, decoder.getDecodedPathIntColor());
        assertTrue(decoder.decodeNextPath());
        // The second path was built at stride 3 with a NaN width, so its third value is a width
        // per point, and 7 is expected back doubled as 14.
        assertEquals(14f, decoder.getDecodedPathData().get(2), 0.01f); // a width per point too
        assertFalse(decoder.decodeNextPath());
    }

    @Test
    public void documentsShareOneFactoryFolderDeletedWithTheLast() throws Exception {
        WillDocumentFactory factory = new WillDocumentFactory(1f, tmp.newFolder());
        WillDocument a = factory.newDocument();
        WillDocument b = factory.newDocument();
        File folder = a.getWorkingFolder().getParentFile();
        assertEquals(folder, b.getWorkingFolder().getParentFile());
        a.recycle();
        b.recycle();
        // Checked only after both documents are recycled: their common parent folder is gone.
        assertFalse(folder.exists());
    }
}
