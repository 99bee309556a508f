package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility class for compressing/expanding a file with GZIP.
 */
@Version("@(#) %full_filespec: GzipUtil.java,1:java:W#1 %")
class GzipUtil {
	/**
	 * Compress a file to a new file with GZIP.
	 * @param inputFile the file to compress
	 * @param outputFile the compressed file. If it already exists it is overwritten.
	 * @throws IOException
	 */
	public static void gzipFile(File inputFile, File outputFile) throws IOException {
		BufferedInputStream is = null;
		GZIPOutputStream os = null;
		
		try {
			is = new BufferedInputStream(new FileInputStream(inputFile));
			// True only if the file did not exist before, so a file that already existed is never
			// deleted on failure.
			boolean created = outputFile.createNewFile();
			os = new GZIPOutputStream(new FileOutputStream(outputFile));

			try {
				pipe(is, os);
				os.close();
			} 
			catch (IOException e) {
				// Remove the file we just created.
				if (created) {
					//noinspection ResultOfMethodCallIgnored
					outputFile.delete();
				}
				
				throw e;
			}
		} finally {
			IoUtils.closeQuietly(is);
			// Closing the GZIP stream writes the trailer, so a missed close leaves a truncated
			// archive.
			IoUtils.closeQuietly(os);
		}
	}

	/**
	 * Expand a file compressed with GZIP to a new file.
	 * @param inputFile the file to expand
	 * @param outputFile the expanded file. If it already exists it is overwritten.
	 * @throws IOException
	 */
	public static void gunzipFile(File inputFile, File outputFile) throws IOException {
		GZIPInputStream is = null;
		BufferedOutputStream os = null;
		
		try {
			is = new GZIPInputStream(new FileInputStream(inputFile));
			// True only if the file did not exist before, so a file that already existed is never
			// deleted on failure.
			boolean created = outputFile.createNewFile();
			os = new BufferedOutputStream(new FileOutputStream(outputFile));

			try {
				pipe(is, os);
				os.close();
			} 
			catch (IOException e) {
				// Remove the file we just created.
				if (created) {
					//noinspection ResultOfMethodCallIgnored
					outputFile.delete();
				}
				
				throw e;
			}
		} finally {
			IoUtils.closeQuietly(is);
			IoUtils.closeQuietly(os);
		}
	}

	private static void pipe(InputStream is, OutputStream os) throws IOException {
		// The data is copied in 4096-byte chunks.
		final int BUFFER_SIZE = 1024*4;
		ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
		
		ReadableByteChannel inChannel = Channels.newChannel(is);
		WritableByteChannel outChannel = Channels.newChannel(os);
		
		// flip() readies the read bytes for writing, and compact() keeps any unwritten bytes for
		// the next pass. The loop ends when the input reports end of stream (-1).
		while (inChannel.read(buffer) != -1) {
			buffer.flip();
			outChannel.write(buffer);
			buffer.compact();
		}
	}
}
