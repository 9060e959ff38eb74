/*
 * Writes a WILL document with WILLWriter and reads it back with WILLReader into a new document
 * from the same factory, checking that shapes, ids, colors, a view's target, text, images, ink
 * paths, brushes and core properties survive. The factory density is 2, so lengths are written
 * halved and must come back at their set values. Two further tests parse a bare transform
 * attribute and expect a file that is no package to be rejected.
 */
package com.renreria.ink.willformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.RotationMode;
import com.renreria.ink.serialization.BrushData;
import com.renreria.ink.serialization.InkPathData;

import java.io.File;
import java.nio.file.Files;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class WILLReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsWhatWasWritten() throws Exception {
        WillDocumentFactory factory = new WillDocumentFactory(2f, tmp.newFolder());
        WillDocument doc = factory.newDocument();
        Section section = doc.createSection();
        doc.addSection(section);
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF0000FF);
        // One 2 by 2 blue bitmap serves as the background, as a placed image and as the brush
        // shape, and each is checked by a pixel after loading.
        section.setBackgroundImage(doc.createImage(bitmap, ContentType.IMAGE_PNG));
        section.add(doc.createRect().id("r").x(-5).y(-7.5f).width(10).height(4).fillColor(0x80FF0000));
        Group group = section.add(doc.createGroup());
        // The view targets the group before the ellipse is put in it.
        section.add(doc.createView().bookmarked(true).viewTarget(group));
        group.add(doc.createEllipse().cx(3).cy(4).rx(5).ry(6).strokeColor(0xFF00FF00));
        // A list of two x values; after loading, getX is expected to give the first, -2.
        Text written = section.add(doc.createText().x(new float[] {-2, 6}));
        written.add(doc.createTextSpan()).add(doc.createTextNode().text("big"));
        written.add(doc.createTextNode().text(" "));
        written.add(doc.createTextSpan()).add(doc.createTextNode().text("world"));
        section.add(doc.createImage(bitmap, ContentType.IMAGE_PNG).x(1).y(-1));
        LinkedList<InkPathData> inkPaths = new LinkedList<>();
        inkPaths.add(new InkPathData(FloatBuffer.wrap(new float[] {1, 2, 3, 4}), 4, 2, 1.5f, 0x11223344, 0, 1,
                BlendMode.BLENDMODE_NORMAL, 0, 0, false));
        section.add(doc.createPaths(inkPaths, 2));
        LinkedList<BrushData> brushes = new LinkedList<>();
        brushes.add(new BrushData(new Bitmap[] {bitmap}, new Bitmap[0], 8, 8, 0.5f, 0.25f, true, RotationMode.RANDOM,
                BlendMode.BLENDMODE_NORMAL));
        doc.setBrushesData(brushes);
        CoreProperties properties = new CoreProperties();
        properties.setTitle("title");
        doc.setCoreProperties(properties);
        File file = tmp.newFile("doc.will");
        new WILLWriter(file).write(doc);

        WillDocument loaded = factory.newDocument();
        new WILLReader(file).read(loaded);
        Section s = loaded.getSections().get(0);
        assertEquals(0xFF0000FF, s.getBackgroundImage().getBitmap().getPixel(1, 1));
        assertEquals(1, s.findChildrenRecursivly(BaseNode.TYPE_RECT).size());
        Rect rect = (Rect) s.findChildrenById("r").get(0);
        assertEquals(-5f, rect.getX(), 0f);
        assertEquals(-7.5f, rect.getY(), 0f);
        // The 0x80 alpha of the fill comes back as well.
        assertEquals(0x80FF0000, rect.getFillColor());
        Ellipse ellipse = (Ellipse) s.findChildrenRecursivly(BaseNode.TYPE_ELLIPSE).get(0);
        assertEquals(6f, ellipse.getRy(), 0f);
        assertEquals(0xFF00FF00, ellipse.getStrokeColor());
        View view = (View) s.findChildren(BaseNode.TYPE_VIEW).get(0);
        assertTrue(view.isBookmarked());
        // assertSame: the target must resolve to the very loaded group node that parents the
        // ellipse, not an equal copy.
        assertSame(ellipse.parentNode, view.getViewTarget());
        Text text = (Text) s.findChildren(BaseNode.TYPE_TEXT).get(0);
        assertEquals(-2f, text.getX(), 0f);
        StringBuilder words = new StringBuilder();
        for (TextNode node : text.getTextNodesRecursively()) {
            words.append(node.getText());
        }
        // the space between the spans is text too
        assertEquals("big world", words.toString());
        Image image = (Image) s.findChildren(BaseNode.TYPE_IMAGE).get(0);
        assertEquals(-1f, image.getY(), 0f);
        assertEquals(0xFF0000FF, image.getBitmap().getPixel(0, 0));
        InkPathData path = ((Paths) s.findChildren(BaseNode.TYPE_PATHS).get(0)).getInkPaths().get(0);
        // The fourth point value, 4, after the write and read at density 2, within 0.01.
        assertEquals(4f, path.getPoints().get(3), 0.01f);
        assertEquals(1.5f, path.getWidth(), 0.01f);
        assertEquals(0x11223344, path.getColor());
        BrushData brush = loaded.getBrushesData().get(0);
        assertEquals(0.25f, brush.getScattering(), 0f);
        assertEquals(RotationMode.RANDOM, brush.getRotationMode());
        assertEquals(0xFF0000FF, brush.getShapeTextures()[0].getPixel(1, 0));
        assertEquals("title", loaded.getCoreProperties().getTitle());
    }

    @Test
    public void readsATransformWithOnlyItsTranslationScaledByTheDensity() throws Exception {
        Group group = new WillDocumentFactory(2f, tmp.newFolder()).newDocument().createGroup();
        Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("g");
        // Six bare numbers without the matrix( wrapper; at density 2, e = 5 and f = 7 are expected
        // as 10 and 14 while the scale 3 stays, so only the translation goes by the density.
        node.setAttribute("transform", "3,0,0,3,5,7");
        float[] values = new float[9];
        // 8 is the matrix type in XMLUtils.parseValue.
        group.getAttributeValue(node, "transform", 8, 1).matrix.getValues(values);
        assertEquals(3f, values[Matrix.MSCALE_Y], 0f);
        assertEquals(10f, values[Matrix.MTRANS_X], 0f);
        assertEquals(14f, values[Matrix.MTRANS_Y], 0f);
    }

    @Test(expected = WILLFormatException.class)
    public void rejectsAFileThatIsNoPackage() throws Exception {
        File file = tmp.newFile("notes.will");
        // Plain text instead of a package; reading it must throw WILLFormatException.
        Files.write(file.toPath(), "not a package".getBytes());
        new WILLReader(file).read(new WillDocumentFactory(1f, tmp.newFolder()).newDocument());
    }
}
