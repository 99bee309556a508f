package com.torlavex.cs.util;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

@Version("@(#) %full_filespec: IoUtils.java,15:java:W#1 %")
public class IoUtils {

  public static void readUntilFull(InputStream in, byte[] buf) throws IOException {
    if (buf.length == 0) {
      return;
    }
    int pending = buf.length;
    int noDataCount = 0;
    while (true) {
      if (in.available() == 0) {
        // wait for data, giving up after 3000 polls
        if (noDataCount++ >= 3000) {
          throw new IOException("Timed out while reading input");
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt(); // restore interrupted status of thread
          break;
        }
      } else {
        int nRead = in.read(buf, buf.length - pending, pending);
        if (nRead < 1) {
          break;
        }
        if ((pending -= nRead) == 0) {
          return;
        }
      }
    }
    if (pending > 0) {
      throw new IOException("Tried to read " + buf.length + " bytes from stream, but only " + (buf.length - pending) + " were available");
    }
  }

  /**
   * Close an {@link Closeable} ignoring any errors.
   * @param c the closeable to close
   */
  public static void closeQuietly(Closeable c) {
    if (null == c) {
      return;
    }
    try {
      c.close();
    } catch (IOException ignoreException) {
    }
  }

  public static void closeQuietly(Socket s) {
    if (null == s) {
      return;
    }
    try {
      s.close();
    } catch (IOException ignoreException) {
    }
  }

  /**
   * 
   * @param filePath
   * @return True if file is not successfully deleted
   */
  public static boolean deleteFile(File filePath) {
    if (filePath == null || !filePath.exists()) return true;

    if (filePath.isDirectory()) {
      File[] list = filePath.listFiles();
      for (File f : list != null ? list : new File[0]) {
        deleteFile(f);                    // recursively delete directory contents
      }
    }
    return !filePath.delete();            // return true if delete failed
  }

  /**
   * @param source - File object
   * @param target - newly created File object (dest.createNewFile() can be called prior to invoking TransferTo)
   * @throws IOException 
   */
  public static void copyFile (File source, File target) throws IOException {   
    FileChannel srcChan = null;
    FileChannel dstChan = null;
    target.createNewFile();
    try {
      srcChan = new FileInputStream(source).getChannel();
      dstChan = new FileOutputStream(target).getChannel();
      long size = srcChan.size();
      long pos = 0;
      while (pos < size) {
        long n = srcChan.transferTo(pos, size - pos, dstChan);
        if (n <= 0) {
          break;
        }
        pos += n;
      }
    } finally {
      closeQuietly(srcChan);
      closeQuietly(dstChan);
    }
  }

  /**
   * Create a temporary file in WSDIR/TEMP
   * @param prefix used to generate a name for the file
   * @return a unique, new filename
   */
  public static File createWsTempFile(String prefix) {
    String TEMP_DIR = PTUtility.getTempDir();

    for (int i = 0; i < 1000; ++i) {
      String filename = DbUtils.GetRandomFileName(prefix);
      File file = new File(TEMP_DIR, filename);
      // note: it is possible for file to be overwritten if another
      // processes deletes it before we create it, but that is one
      // of the risks we take by putting files in a shared temp dir
      // and making it predictable.
      try {
        if (!file.exists() && file.createNewFile()) {
          return file;
        }
      } catch (IOException e) {// try again
      }
    }
    throw new ChangeRuntimeException("Unable to create unique temp file after 1000 tries.");
  }

  public static void copyStreamToFile(InputStream in, File dest) throws IOException {
    dest.createNewFile();

    FileChannel fco = new FileOutputStream(dest).getChannel();
    try {
      fco.transferFrom(Channels.newChannel(new BufferedInputStream(in)), 0, Integer.MAX_VALUE);
    } finally {
      closeQuietly(fco);
    }
  }

  /**
   * Write the <code>content</code> argument with UTF-8 encoding to
   * the file given by <code>path</code>. If the file doesn't exist,
   * create it.
   */
  public static void writeFile(String path, String content) throws FileNotFoundException, IOException {
    writeFile(path, content, false, "UTF-8");
  }

  /**
   * Write the <code>content</code> argument with the given
   * <code>encoding</code> to the file given by <code>path</code>.
   * If the <code>append</code> argument is <code>true</code> the content is
   * appended. If the file doesn't exist, create it.
   */
  public static void writeFile(String path, String content, boolean append, String encoding) throws FileNotFoundException, IOException {
    OutputStreamWriter staleFileWriter = null;
    BufferedWriter bw = null;

    staleFileWriter = new OutputStreamWriter(new FileOutputStream(path, append), encoding);
    bw = new BufferedWriter(staleFileWriter);
    try {
      if (content != null) {
        bw.write(content, 0, content.length());
      }
      bw.close();
    } finally {
      closeQuietly(bw);
    }
  }

  public static String readFile(String path) throws FileNotFoundException, IOException {
    return readFile(path, "UTF-8");
  }

  public static String readFile(String path, String encoding) throws FileNotFoundException, IOException {
    InputStreamReader staleFileReader = null;
    BufferedReader br = null;
    String nextLn = null;
    StringBuilder contents = new StringBuilder(128);

    if (encoding.length() == 0) {
      staleFileReader = new InputStreamReader(new FileInputStream(path));
    } else {
      staleFileReader = new InputStreamReader(new FileInputStream(path), encoding);
    }
    br = new BufferedReader(staleFileReader);
    try {
      while ((nextLn = br.readLine()) != null) {
        if (contents.length() > 0) {
          contents.append(PTUtility.Line_Separator);
        }
        contents.append(nextLn);
      }
    } finally {
      closeQuietly(br);
    }
    return contents.toString();
  }

  /**
   * Swap the names of two files. This method requires that both files are in
   * the same folder
   * @param left
   * @param right
   * @throws IOException if either file is not renamed as desired
   */
  public static void swapFiles(File left, File right) throws IOException {
    assert left.getParentFile().equals(right.getParentFile());
    File temp = File.createTempFile("in_rename", ".tmp", left.getParentFile());
    temp.delete();
    try {
      if (!left.renameTo(temp)) {
        throw new IOException("Could not rename '" + left.getPath() + "'");
      }
      if (!right.renameTo(left)) {
        temp.renameTo(left);
        throw new IOException("Could not rename '" + right.getPath() + "'");
      }
      if (!temp.renameTo(right)) {
        left.renameTo(right);
        temp.renameTo(left);
        throw new IOException("Could not rename '" + temp.getPath() + "'");
      }
    } finally {
      if (left.exists() && right.exists()) {
        temp.delete();
      }
    }
  }
}
