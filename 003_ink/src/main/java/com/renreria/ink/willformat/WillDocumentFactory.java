package com.renreria.ink.willformat;

import android.content.Context;
import android.util.DisplayMetrics;

import com.renreria.ink.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A factory class to generate WillDocument instances.
 * A factory instance works on its own working folder.
 *
 */
public class WillDocumentFactory {
	
	private static final Logger logger = new Logger(WillDocumentFactory.class);
	
	private File folder;
	private File workingFolder;
	/**
	 * Static counters are shared by all factories, so factoryN and docN folder names never repeat
	 * within one process.
	 */
	private static int factoryId = 0;
	private static int docId = 0;
	private float density;
	
	private ArrayList<WeakReference<WillDocument>> documents;
	
	/**
	 * Constructs a new WillDocument factory.
	 * @param context the in-place context
	 * @param folder the work folder where the new documents will work.
	 */
	public WillDocumentFactory(Context context, File folder) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		this.density = metrics.density;
		this.folder = folder;
		this.documents = new ArrayList<WeakReference<WillDocument>>();
	}

	/**
	 * Constructs a new WillDocument factory.
	 * @param density the density to tell the display size in dp of the new created documents
	 * @param folder the work folder where the new documents will work.
	 */
	public WillDocumentFactory(float density, File folder) {
		this.density = density;
		this.folder = folder;
		this.documents = new ArrayList<WeakReference<WillDocument>>();
	}
	
	/**
	 * Every call uses a new factory id and a fresh factoryN folder. A leftover folder with that name
	 * is wiped first.
	 */
	private void createMainDirectory() throws WILLFormatException {
		// The folder passed to the constructor must already be an existing directory.
		if (!folder.isDirectory()) {
			throw new WILLFormatException("The provided working folder can't be accessed: " + folder.getAbsolutePath());
		}
		try {
			workingFolder = FileUtils.createSubFolder(folder, "factory" + factoryId++);
		} catch (IOException e) {
			throw new WILLFormatException("Can't create the main directory.");
		}
		if (workingFolder.exists()) {
			FileUtils.deleteRecursive(workingFolder);
		}
		// create the work folder
		workingFolder.mkdirs();
		if (!workingFolder.exists()) {
			throw new WILLFormatException("Couldn't create a working folder for this factory: " + workingFolder.getAbsolutePath()); 
		}
	}
	
	/**
	 * Creates a new WillDocument instance and initializes the directory.
	 * @return the new initialized WillDocument instance.
	 * @throws WILLFormatException
	 */
	public WillDocument newDocument() throws WILLFormatException {
		// Create the factory work directory, once, or again after the last document deleted it
		if (workingFolder == null || !workingFolder.exists()) {
			createMainDirectory();
		}
		// Create the document work directory
		WillDocument doc = new WillDocument();
		File folder;
		try {
			folder = FileUtils.createSubFolder(workingFolder, "doc" + docId++);
			if (!folder.exists()) {
				throw new WILLFormatException("Couldn't create a working folder for this document (1).");
			}
		} catch (IOException e) {
			throw new WILLFormatException("Couldn't create a working folder for this document (2).");
		}
		doc.setWorkingFolder(folder);
		doc.density = density;
		doc.factory = this;
		// The list is locked because recycle() may also run from a finalizer.
		synchronized (documents) {
			documents.add(new WeakReference<WillDocument>(doc));
		}
		return doc;
	}
	
	private void deleteMainDirectory() {
		FileUtils.deleteRecursive(workingFolder);
	}

	// Deletes the factory folder once every created document is collected or recycled.
	void onDocumentRecycled(WillDocument doc) {
		synchronized (documents) {
			int count = 0;
			// Collected documents count as recycled. Entries are never removed, so the list only
			// grows.
			for (WeakReference<WillDocument> weakRef: documents) {
				WillDocument document = weakRef.get();
				if (document == null || document.isRecycled()) {
					count++;
				}
			}
			// For example, with 3 documents created, 2 recycled and 1 collected, the count is 3
			// and the folder is deleted.
			if (count == documents.size()) {
				deleteMainDirectory();
			}
		}
	}
	
}
