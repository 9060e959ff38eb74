/*
 * Holds a document's sections, properties and brush data, and owns a working folder under which
 * media, style, property, section and zip staging subfolders are created on first request and then
 * cached. Node, section, image and paths factory methods bind new objects to this document.
 * DataSource records where a node's binary content came from and the file that stores it, and
 * WILLWriter reads that file, the zip folder and the package-private counters from here. After
 * recycle the working folder is deleted, the factory is notified, and every method that calls
 * checkRecycled throws WILLException.
 */
package com.renreria.ink.willformat;

import android.content.Context;
import android.graphics.Bitmap;

import com.renreria.ink.WILLException;
import com.renreria.ink.serialization.BrushData;
import com.renreria.ink.serialization.BrushDecoder;
import com.renreria.ink.serialization.BrushEncoder;
import com.renreria.ink.serialization.InkPathData;
import com.renreria.ink.utils.Logger;
import com.renreria.ink.willformat.xml.XMLParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import org.w3c.dom.Document;

public class WillDocument implements Recyclable {
	
	@SuppressWarnings("unused")
	private static final Logger logger = new Logger(WillDocument.class);
	
	/**
	 * The sections in the order they were added, which is the order WILLWriter numbers and writes
	 * them.
	 */
	private ArrayList<Section> svgSections = new ArrayList<Section>();
	
	private File workingFolder;
	private File mediaFolder;
	private File styleFolder;
	private File propertiesFolder;
	private File sectionsFolder;
	private File zipRootFolder;
	
	/**
	 * Counters WILLWriter increments to build section, image, bookmark and group ids; resetIndices
	 * zeroes them at the start of each write.
	 */
	int sectionIndex;
	int imageIndex;
	int bookmarkIndex;
	int groupIndex;
	
	private CoreProperties coreProperties;
	private ExtendedProperties extendedProperties;
	
	/**
	 * Encoded brush file; hasBrushes is true exactly when this file exists, whatever it contains.
	 */
	File paintsFile;
	float density;
	
	WillDocumentFactory factory;
	private boolean recycled;
	
	WillDocument() {  }
	
	/**
	 * Adds a new section to the document.
	 * @param section the new section to add to the document
	 */
	public void addSection(Section section) {
		checkRecycled();
		svgSections.add(section);
	}
	
	/**
	 * Returns the first section whose id equals the argument, or null if none does; a null id
	 * throws NullPointerException because equals is called on it.
	 */
	public Section getSectionById(String id) {
		checkRecycled();
		for (Section section: svgSections) {
			if (id.equals(section.getId())) {
				return section;
			}
		}
		return null;
	}
	
	public ArrayList<Section> getSections() {
		checkRecycled();
		// The live list is returned, so sections a caller adds or removes through it are also
		// written by WILLWriter.
		return svgSections;
	}
	
	// *****************************************************
	// *												   *
	// * Node Factories 								   *
	// *												   *
	// *****************************************************/
	
	/**
	 * 
	 * @return the new rectangle node
	 */
	public Rect createRect() {
		checkRecycled();
		return new Rect(this);
	}
	
	public Circle createCircle() {
		checkRecycled();
		return new Circle(this);
	}
	
	public Ellipse createEllipse() {
		checkRecycled();
		return new Ellipse(this);
	}
	
	public Line createLine() {
		checkRecycled();
		return new Line(this);
	}
	
	public Text createText() {
		checkRecycled();
		return new Text(this);
	}
	
	public TextNode createTextNode() {
		checkRecycled();
		return new TextNode(this);
	}
	
	public TextSpan createTextSpan() {
		checkRecycled();
		return new TextSpan(this);
	}
	
	public Group createGroup() {
		checkRecycled();
		return new Group(this);
	}
	
	public View createView() {
		checkRecycled();
		return new View(this);
	}
	
	// *****************************************************
	// *												   *
	// * Document Factories 							   *
	// *												   *
	// *****************************************************/
	
	Section createSection(Document xmlDoc, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
		return new Section(this, xmlDoc, parts);
	}
	
	public Section createSection() {
		checkRecycled();
		return new Section(this);
	}
	
	public Image createImage(Bitmap bitmap, ContentType contentType) throws IOException, WILLFormatException {
		checkRecycled();
		return new Image(this, bitmap, contentType);
	}
	
	public Image createImage(InputStream is, ContentType contentType) throws IOException, WILLFormatException {
		checkRecycled();
		return new Image(this, is, contentType);
	}
	
	public Image createImage(Context context, int resourceId, ContentType contentType) throws IOException {
		checkRecycled();
		return new Image(this, context, resourceId, contentType);
	}
	 
	public Paths createPaths(LinkedList<InkPathData> inkPaths, int decimalPrecision) throws WILLFormatException {
		checkRecycled();
		try {
			return new Paths(this, inkPaths, decimalPrecision);
		} catch (IOException e) {
			throw new WILLFormatException(e);
		}
	}
	
	public Paths createPaths(InputStream is) throws WILLFormatException {
		checkRecycled();
		try {
			return new Paths(this, is);
		} catch (IOException e) {
			throw new WILLFormatException(e);
		}
	}
	
	// *****************************************************
	// *												   *
	// * Working Folders 							   *
	// *												   *
	// *****************************************************/
	
	File getMediaFolder() throws IOException { 
		// Requires setWorkingFolder to have run; the folder is created on the first call and the
		// cached File is returned afterwards.
		if (mediaFolder == null) {
			mediaFolder = FileUtils.createSubFolder(workingFolder, "sections/media"); 
		}
		return mediaFolder;
	}
	
	File getStyleFolder() throws IOException { 
		if (styleFolder == null) {
			styleFolder = FileUtils.createSubFolder(workingFolder, "style"); 
		}
		return styleFolder;
	}
	
	File getPropertiesFolder() throws IOException { 
		if (propertiesFolder == null) {
			propertiesFolder = FileUtils.createSubFolder(workingFolder, "props");
		}
		return propertiesFolder;
	}
	
	File getPagesFolder() throws IOException { 
		if (sectionsFolder == null) {
			sectionsFolder = FileUtils.createSubFolder(workingFolder, "sections"); 
			// The _rels subfolder is created together with the sections folder.
			FileUtils.createSubFolder(sectionsFolder, "_rels"); 
		}
		return sectionsFolder;
	}
	
	File getZipRootFolder() throws IOException { 
		if (zipRootFolder == null) {
			zipRootFolder =  FileUtils.createSubFolder(workingFolder, "zip");
			// The zip root gets its own _rels folder, where WILLWriter writes the root rels file.
			FileUtils.createSubFolder(zipRootFolder, "_rels"); 
		}
		return zipRootFolder;
	}
	
	// *****************************************************
	// *												   *
	// * Getters/Setters 							   *
	// *												   *
	// *****************************************************/
	
	void setWorkingFolder(File workingFolder) { 
		checkRecycled();
		this.workingFolder = workingFolder;
	}
	
	File getWorkingFolder() {
		checkRecycled();
		return this.workingFolder;
	}
	
	public CoreProperties getCoreProperties() {
		checkRecycled();
		return this.coreProperties;
	}
	
	public ExtendedProperties getExtendedProperties() {
		checkRecycled();
		return this.extendedProperties;
	}
	
	public void setCoreProperties(CoreProperties coreProperties) {
		checkRecycled();
		this.coreProperties = coreProperties;
	}
	
	public void setExtendedProperties(ExtendedProperties extendedProperties) {
		checkRecycled();
		this.extendedProperties = extendedProperties;
	}
	
	// *****************************************************
	// *												   *
	// * Data Sources to write the relationships 		   *
	// *												   *
	// *****************************************************/
	
	DataSource createDataSource(int resourceId, ContentType contentType, File file) {
		return new DataSource(resourceId, contentType, file);
	}
	
	DataSource createDataSource(Bitmap bitmap, ContentType contentType, File file) {
		return new DataSource(bitmap, contentType, file);
	}
	
	DataSource createDataSource(InputStream is, ContentType contentType, File file) {
		return new DataSource(is, contentType, file);
	}
	
	DataSource createDataSource(LinkedList<InkPathData> list, int decimalPrecision, File file) {
		return new DataSource(list, decimalPrecision, file);
	}
	
	DataSource createDataSource(File file) {
		return new DataSource(file);
	}
	
	/**
	 * Describes the origin of a node's binary data. type tells which constructor built it, and uid
	 * combines the source kind with an identity. For example, resource 5 gives "res:5_" followed
	 * by the content type's extension. Bitmaps, streams and lists are held only through a
	 * WeakReference, so the collector may clear them, while file is what WILLWriter copies into
	 * the archive.
	 */
	static class DataSource {
		
		public final static int TYPE_FROM_OBJECT = 0;
		public final static int TYPE_FROM_RESOURCE_ID = 1;
		public final static int TYPE_FROM_FILE = 2;
		
		private int type;
		
		int resourceId;
		WeakReference<Object> objectRef;
		File file;
		String uid;
		ContentType contentType;
		
		public DataSource(int resourceId, ContentType contentType, File file) {
			this.resourceId = resourceId;
			type = TYPE_FROM_RESOURCE_ID;
			this.file = file;
			this.contentType = contentType;
			uid = "res:" + resourceId + "_" + contentType.getExtension();
		}
		
		public DataSource(Bitmap bitmap, ContentType contentType, File file) {
			objectRef = new WeakReference<Object>(bitmap);
			type = TYPE_FROM_OBJECT;
			this.file = file;
			this.contentType = contentType;
			uid = "bitmap:" + bitmap.hashCode() + "_" + contentType.getExtension();
		}
		
		public DataSource(InputStream is, ContentType contentType, File file) {
			objectRef = new WeakReference<Object>(is);
			type = TYPE_FROM_OBJECT;
			this.file = file;
			this.contentType = contentType;
			uid = "stream:" + is.hashCode() + "_" + contentType.getExtension();
		}
		
		public DataSource(LinkedList<InkPathData> list, int decimalPrecision, File file) {
			objectRef = new WeakReference<Object>(list);
			type = TYPE_FROM_OBJECT;
			this.file = file;
			this.contentType = ContentType.WILL_PATHS;
			// LinkedList.hashCode depends on the elements, so two lists with equal paths and the
			// same precision yield the same uid.
			uid = "strokes:" + list.hashCode() + "_" + decimalPrecision;
		}
		
		/**
		 * This constructor leaves contentType null.
		 */
		public DataSource(ArrayList<BrushData> list, File file) {
			objectRef = new WeakReference<Object>(list);
			type = TYPE_FROM_OBJECT;
			this.file = file;
			uid = "brushes:" + list.hashCode();
		}
		
		public DataSource(File file) {
			type = TYPE_FROM_FILE;
			this.file = file;
			// Built from the absolute path, so two sources for the same file share a uid.
			uid = "file:" + file.getAbsolutePath();
		}
		
		public String getUniqueId() {
			return uid;
		}
		
		public int getType() {
			return type;
		}
		
	}
	
	// *****************************************************
	// *												   *
	// * Brushes 									   *
	// *												   *
	// *****************************************************/
	
	void setBrushes(File paintsFile) {
		checkRecycled();
		this.paintsFile = paintsFile;
	}

	/**
	 * Deletes the previous paints file and encodes the brushes into a new temporary file in the
	 * style folder. A null or empty list still writes an empty file, so hasBrushes becomes true
	 * and WILLWriter writes an empty paints part.
	 */
	public void setBrushesData(LinkedList<BrushData> brushesData) throws IOException {
		checkRecycled();
		FileUtils.deleteFile(paintsFile);
		File f = File.createTempFile("paints", ".protobuf", getStyleFolder());
		if (brushesData != null && brushesData.size() > 0) {
			BrushEncoder brushEncoder = new BrushEncoder();
			for (BrushData brushData : brushesData) {
				brushEncoder.encodeBrush(brushData);
			}
			FileUtils.saveFile(f, brushEncoder.getEncodedData(), 0, brushEncoder.getEncodedDataSizeInBytes());
		} else {
			FileUtils.saveFile(f, ByteBuffer.allocate(0), 0, 0);
		}
		this.paintsFile = f;
	}

	public ArrayList<BrushData> getBrushesData() throws IOException {
		checkRecycled();
		ArrayList<BrushData> brushesData = new ArrayList<BrushData>();
		// With no paints file there is nothing to decode and an empty list is returned.
		if (!FileUtils.fileExists(paintsFile)) {
			return brushesData;
		}
		ByteBuffer buffer = FileUtils.loadFile(paintsFile);
		BrushDecoder brushDecoder = new BrushDecoder(buffer, buffer.limit());
		// Decodes brushes one at a time until the decoder reports none left, copying each brush's
		// textures into arrays sized by the decoder's counts.
		while (brushDecoder.decodeNextBrush()) {
			Bitmap[] fillTextures = new Bitmap[brushDecoder.getFillTexturesCount()];
			Bitmap[] shapeTextures = new Bitmap[brushDecoder.getShapeTexturesCount()];
			for (int index = 0; index < fillTextures.length; index++) {
				fillTextures[index] = brushDecoder.getFillTexture(index);
			}
			for (int index = 0; index < shapeTextures.length; index++) {
				shapeTextures[index] = brushDecoder.getShapeTexture(index);
			}
			BrushData brushData = new BrushData(
					shapeTextures,	
					fillTextures,
					brushDecoder.getFillTextureWidth(), 
					brushDecoder.getFillTextureHeight(), 
					brushDecoder.getSpacing(),
					brushDecoder.getScattering(),
					brushDecoder.shouldRandomizeFill(),
					brushDecoder.getRotationMode(),
					brushDecoder.getBlendMode());
			brushesData.add(brushData);
		}
		return brushesData;
	}
	
	public boolean hasBrushes() {
		checkRecycled();
		return FileUtils.fileExists(paintsFile);
	}
	
	void resetIndices() {
		sectionIndex = 0;
		imageIndex = 0;
		bookmarkIndex = 0;
		groupIndex = 0;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		// A second call does nothing. The flag is set before the factory is notified, so the
		// factory already counts this document as recycled.
		if (!isRecycled()) {
			FileUtils.deleteRecursive(workingFolder);
			recycled = true;
			factory.onDocumentRecycled(this);
		}
	}
	
	private void checkRecycled() {
		if (isRecycled()) {
			throw new WILLException("This WillDocument instance has been recycled.");
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// A document dropped without an explicit recycle still has its folder removed when it is
		// finalized.
		recycle();
		super.finalize();
	}
	
}
