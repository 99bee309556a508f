/*
 * Keeps a long counter in a file. The constructor reads the first eight bytes, set rewrites them
 * at offset zero and then updates the in-memory copy, and getAndIncrement goes through set. close
 * releases the open file handle.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads, saves and increments a long number to a file.
 */
@Version("@(#) %full_filespec: SavedId.java,6:java:W#1 %")
public class SavedId implements Closeable {	
	private static final long FIRST_ID = 0;
	private long id;
	private final RandomAccessFile file;
	
	public SavedId(File f) throws IOException {
		f.createNewFile();
		this.file = new RandomAccessFile(f, "rw");
		
		long id;
		try {
			// A new file, or one shorter than eight bytes, makes readLong throw, so the counter
			// starts at FIRST_ID, which is 0.
			id = this.file.readLong();
		}
		catch (IOException e) {
			id = FIRST_ID;
		}
		this.id = id; 
	}
	
	public long get() { return id; }
	
	/**
	 * For a file holding 5 this writes 6 and returns 5. The file is written before the in-memory
	 * value changes, so a failed write leaves get unchanged.
	 */
	public long getAndIncrement() throws IOException {
		final long id = this.id;
		set(id + 1);
		return id;
	}

	public void set(long id) throws IOException {
		this.file.seek(0);
		this.file.writeLong(id);
		this.id = id;
	}	

    public void close() {
    	IoUtils.closeQuietly(file);
    }

	@Override
    public String toString() { return String.valueOf(id); }

	@Override
    public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	/**
	 * Equality and hashCode use only the current counter value, not the file.
	 */
	@Override
    public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final SavedId other = (SavedId) obj;
		if (this.id != other.id) return false;
		return true;
    }
}
