package com.torlavex.cs.migrate;

import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressWarnings("nls")
class CvidFileStore implements CvidStore {
	public static final String SCCS_ID = "@(#) %full_filespec: CvidFileStore.java,3:java:W#2 %";
	
	private static final Logger log = Logger.getLogger(CvidFileStore.class);
	
	private final File file;

	public CvidFileStore(File file) {
		this.file = file;
	}
	
	/** Write the given CVIDs out as a binary file. If empty, just deletes the file. */
	@Override
	public void write(List<Integer> cvids) throws IOException {
		// An empty list deletes the file, and read treats a missing file as empty, so writing then
		// reading gives the same result. The delete result is ignored.
		if (cvids.isEmpty()) {
			file.delete();
			return;
		}
		
		// The format is bare 4-byte big-endian ints with no header: 3 CVIDs make 12 bytes. A null
		// element throws NullPointerException when unboxed.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		
		try {
			for (Integer cvid : cvids)
				out.writeInt(cvid);
			out.flush();
		} finally {
			IoUtils.closeQuietly(out);
		}
	}
	
	/** Read the given file to a list of integers. If the file does not exist the list will be empty. */
	@Override
	public List<Integer> read() throws IOException {
		List<Integer> result = Generic.arrayList();
		
		DataInputStream in = null;
		// A missing file means nothing is pending, not an error.
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		} catch (FileNotFoundException doesn_not_exist) {
			return Collections.emptyList();
		}
		
		try {
			// The loop ends only through an exception. A trailing partial int also raises
			// EOFException, so those bytes are dropped and the whole ints before them are kept.
			while (true) {
				int value = in.readInt();				
				result.add(value);
			}
		} catch (EOFException eof) {
			return result;
		} catch (IOException e) {
			// If the file was present but could not be read, nothing is returned.
			log.error("Error reading CVID file '" + file + "'.", e);
			// Values read before the failure are discarded.
			return Collections.emptyList();
		} finally {
			IoUtils.closeQuietly(in);
		}
	}
	
	@Override
	public String toString() {
		return "CVID file " + file;
	}
	
	/**
	 * Prints each file's CVIDs, one per line, for inspection.
	 */
	public static void main(String[] args) throws IOException {
		for (String fileName : args) {			
			CvidFileStore store = new CvidFileStore(new File(fileName));
			List<Integer> cvids = store.read();
			for (Integer cvid : cvids) {
				System.out.println(cvid);
			}
		}
	}
}
