/*
 * Serializable holder for a file name and its bytes.
 */
package com.torlavex.cs.internal.services.types;

import com.torlavex.cm.annotations.Version;

import java.io.Serializable;

@Version("%full_filespec: FileDownloadInfo.java,2:java:W#1 %")
public class FileDownloadInfo implements Serializable
{

	private static final long serialVersionUID = 1L;

	private String fileName;

	private byte[] binaryFile;

	public FileDownloadInfo(String fileName, byte[] binaryFile)
	{
		this.fileName = fileName;
		// The array is kept as given, not copied, and getBinaryFile returns that same array.
		this.binaryFile = binaryFile;
	}

	public String getFileName()
	{
		return fileName;
	}

	public byte[] getBinaryFile()
	{
		return binaryFile;
	}
}
