/*
 * An input stream that reads a file through a FileInputStream and deletes that file when closed.
 * It can also remove the parent directory once the file is gone. Reads, skip and available pass
 * straight to the delegate.
 */
package com.torlavex.cs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AutoDeleteFileInputStream extends InputStream {
	public static final String SCCS_ID = "@(#) %full_filespec: AutoDeleteFileInputStream.java,4:java:W#1 %";
	
	final File file;
	final InputStream delegate;
	final boolean deleteParentIfEmpty;
	public AutoDeleteFileInputStream(File f) throws FileNotFoundException {
		this(f, false);
	}
	public AutoDeleteFileInputStream(File f, boolean deleteParentIfEmpty) throws FileNotFoundException {
		this.file = f;
		this.delegate = new FileInputStream(file);
		this.deleteParentIfEmpty = deleteParentIfEmpty;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		return delegate.read();
	}
	
	@Override
	public void close() throws IOException {
		// The delegate is closed first, since some platforms refuse to delete a file that is still
		// open.
		delegate.close();
		// If deletion fails, the file is queued for removal at JVM exit instead of throwing.
		boolean deleted = file.delete();
		if (!deleted)
			file.deleteOnExit();
		else {
		    if (deleteParentIfEmpty) {
		        // File.delete on a directory succeeds only when it is empty, so a directory that
		        // still has files is left in place.
		        file.getParentFile().delete();
		    }
		}
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return this.delegate.read(b, off, len);
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return this.delegate.read(b);
	}
	@Override
	public int available() throws IOException {
		return this.delegate.available();
	}
	
	@Override
	public long skip(long n) throws IOException {
		return this.delegate.skip(n);
	}
	
	public File getFile() {
	    return this.file;
	}
}
