/*
 * Manages one on-disk event file, which may be stored plain or as a .gz copy. Readers and writers
 * first call expand(), which restores the plain file from the compressed one when only the
 * compressed one exists. overwrite() rewrites the file through a temp file, and compress() gzips
 * it and removes the plain copy. Callers therefore see one logical file, whichever form it is
 * stored in.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represents a file that CR sync events are stored in. Uses binary data but
 * can handle garbled data.
 */
@Version("@(#) %full_filespec: SyncEventFile.java,10:java:W#2 %")
class SyncEventFile {
	private static final Logger log = Logger.getLogger(SyncEventFile.class);

	static final String DOT_EXT = ".sync_events";
	static final String DOT_GZ = ".gz";

	private static final String DOT_TMP = ".tmp";

	private final File storeFile;

	SyncEventFile(File storeFile) {
		this.storeFile = storeFile;
	}

	public static SyncEventFile forRange(IdRange range, File parentDir) {
		File f = new File(parentDir, fileForRange(range).getPath());
		return new SyncEventFile(f);
	}

	File getStoreFile() {
		return storeFile;
	}

	private File getTempStoreFile() {
		// The temp file sits next to the store file, so a swap or rename stays within one
		// directory.
		return new File(storeFile.getAbsoluteFile() + DOT_TMP);
	}

	File getCompressedStoreFile() {
		return new File(storeFile.getAbsolutePath() + DOT_GZ);
	}

	public List<SyncEvent> readAll() {
		SyncEventReader reader = openReader();
		try {
			return reader.readAllEvents();
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}

	private SyncEventReader openReader() {
		expand();
		InputStream in;
		try {
			// A missing file gives an empty stream, so readAll() returns an empty list instead of
			// failing.
			if (storeFile.exists()) {
				in = new BufferedInputStream(new FileInputStream(storeFile));
			} else {
				in = new ByteArrayInputStream(new byte[0]); // none
			}
		} catch (FileNotFoundException e) {
			log.error("Error reading " + storeFile.getAbsolutePath(), e);
			in = new ByteArrayInputStream(new byte[0]); // none
		}
		return new SyncEventReader(in);
	}

	public SyncEventWriter openWriter() throws IOException {
		expand();
		touch();
		// Opens in append mode; touch() first creates the parent directories and the file.
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(storeFile, true));
		return new SyncEventWriter(out);
	}

	public void overwrite(List<SyncEvent> events) throws IOException {
		File tempFile = getTempStoreFile();
		try {
			SyncEventWriter writer =
				new SyncEventWriter(new BufferedOutputStream(new FileOutputStream(tempFile)));
			try {
				writer.writeAllEvents(events);
			} finally {
				IoUtils.closeQuietly(writer);
			}

			// Deleting the .gz afterwards stops an older compressed copy from being expanded over
			// the new contents.
			if (storeFile.exists()) {
				IoUtils.swapFiles(storeFile, tempFile);
			} else {
				tempFile.renameTo(storeFile);
			}

			getCompressedStoreFile().delete();
		} finally {
			// Deletes whatever is left under the temp name, on success or failure.
			tempFile.delete();
		}
	}

	private void touch() throws IOException {
		storeFile.getParentFile().mkdirs();
		storeFile.createNewFile();
	}

	private void expand() {
		File compressedFile = getCompressedStoreFile();
		// When both forms exist, the plain file wins and the compressed copy is discarded.
		if (storeFile.exists()) {
			compressedFile.delete();
		} else if (compressedFile.exists()) {
			try {
				GzipUtil.gunzipFile(compressedFile, storeFile);
				compressedFile.delete();
			} catch (IOException ioe) {
				log.warn("Could not uncompress sync events at '" + compressedFile.getAbsolutePath() + "'");
				log.debug("I/O error prevented uncompression ", ioe);
			}
		}
	}

	public void compress() {
		if (!storeFile.exists()) return;

		File compressedFile = getCompressedStoreFile();
		try {
			GzipUtil.gzipFile(storeFile, compressedFile);

			boolean removed = storeFile.delete();

			// If the original cannot be deleted, the .gz is removed so the two forms never
			// coexist.
			if(! removed) {
				log.debug("Compression of sync event file failed. Could not remove original file");
				compressedFile.delete();
			}
		} catch (IOException ioe) {
			log.warn("Could not compress sync events at '" + storeFile.getAbsolutePath() + "'");
			log.debug("I/O error prevented compression ", ioe);
		}
	}

	static File fileForRange(IdRange idRange) {
		long firstId = idRange.firstId();
		String fileName = firstId + "_" + idRange.size() + SyncEventFile.DOT_EXT;

		// Spreads files across 101 subdirectories. For example, firstId 2020 and size 100 give
		// sync_events_0/2020_100.sync_events, because 2020 % 101 = 0.
		long dirNum = firstId % 101;
		String prefix = "sync_events_" + dirNum;
		return new File(prefix, fileName);
	}

	@Override public String toString() {
		return storeFile.getAbsolutePath();
	}
}
