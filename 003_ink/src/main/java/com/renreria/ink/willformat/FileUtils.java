/*
 * Static helpers that copy bytes between buffers, streams and files, and create or remove files
 * and folder trees; none keeps any state. copy works through createFileFromStream, and
 * deleteRecursive through deleteFile.
 */
package com.renreria.ink.willformat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * File helpers of the working folders.
 */
class FileUtils {

	/**
	 * Writes len bytes of the buffer from offset off, whatever its position.
	 */
	static void saveFile(File file, ByteBuffer buffer, int off, int len) throws IOException {
		byte[] bytes = new byte[len];
		// A duplicate shares the bytes but has its own position, so the caller's buffer keeps its
		// position and limit.
		ByteBuffer src = buffer.duplicate();
		src.position(off);
		// Fails before the file is opened when off + len runs past the buffer's limit.
		src.get(bytes, 0, len);
		try (OutputStream os = new FileOutputStream(file)) {
			os.write(bytes);
		}
	}

	/**
	 * The whole file, from position 0 to the limit.
	 */
	static ByteBuffer loadFile(File file) throws IOException {
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
	}

	static void createFileFromStream(InputStream in, File file, boolean close) throws IOException {
		try (OutputStream os = new FileOutputStream(file)) {
			byte[] buffer = new byte[16384];
			int length;
			// read returns -1 at the end of the stream; each chunk of up to 16384 bytes is written
			// as it arrives.
			while ((length = in.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		} finally {
			// Runs even when reading or writing fails, so with close set the input is released on
			// every path.
			if (close) {
				in.close();
			}
		}
	}

	static boolean fileExists(File file) {
		return file != null && file.exists();
	}

	static File createSubFolder(File folder, String name) throws IOException {
		File subFolder = new File(folder, name);
		// An existing folder is accepted as is; mkdirs also creates missing ancestors, and fails
		// when a plain file already holds the path.
		if (!subFolder.isDirectory() && !subFolder.mkdirs()) {
			throw new IOException("Can't create the folder " + subFolder.getAbsolutePath());
		}
		return subFolder;
	}

	/**
	 * Creates the parent folders of the path, not the file itself.
	 */
	static File createFile(String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Can't create the folder " + parent.getAbsolutePath());
		}
		return file;
	}

	static void copy(File source, File destination) throws IOException {
		try (InputStream in = new FileInputStream(source)) {
			// close is false because the try-with-resources block already closes the input.
			createFileFromStream(in, destination, false);
		}
	}

	static void deleteRecursive(File file) {
		if (file != null && file.isDirectory()) {
			// Children go first, since File.delete does not remove a folder that still has
			// entries.
			for (File child : file.listFiles()) {
				deleteRecursive(child);
			}
		}
		deleteFile(file);
	}

	static void deleteFile(File file) {
		if (file != null) {
			file.delete();
		}
	}
}
