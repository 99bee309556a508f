package com.torlavex.cs.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Miscellaneous string and file helpers.
 * 
 *
 */
public class CcmMisc 
{
    static final Logger log = Logger.getLogger( CcmMisc.class );

	/**
	 * Takes a unicode string and converts it to a flat ascii string by throwing away the zero bytes in the string.
	 * @param unicodeString
	 * @return the string without zero bytes, or null if the input is null
	 */
	static public String unicode2ascii(String unicodeString)
	{
		if (unicodeString == null)
		{
			return null;
		}
		byte[] bytes = new byte[unicodeString.length()];
		// getBytes uses the platform default charset, and zero bytes are then dropped.
		byte[] rawBytes = unicodeString.getBytes();
		byte[] newBytes = new byte[rawBytes.length];
		int index = 0;
		for (int i=0;i<rawBytes.length;i++)
		{
			if (rawBytes[i] != 0)
			{
				newBytes[index++] = rawBytes[i];
			}
		}

		return new String(newBytes, 0, index);
	}
	
	/**
	 * This is a generic method that can be used to write out an imported temp file
	 * @param data
	 * @param fileName
	 * @return true if the data was written, false otherwise
	 */
	public static boolean writeTempData(String data, String fileName)
	{
		//create a FileOutputStream for the fileName
		FileOutputStream out = null;
		try 
		{
			// Any existing file of that name is overwritten.
			out = new FileOutputStream(fileName);
			byte[] byteData = new byte[data.length()];
			// Written in the platform default charset.
			out.write(data.getBytes());
			out.close();
		} 
		catch (IOException e) 
		{
			log.info("Unable to write to temp file " + fileName);
			return false;
		}
		finally
		{
			IoUtils.closeQuietly(out);
		}

		return true;
	}
	
	/**
	 * Build a path given a base path and an addition to the path.
	 * If the base path ends in File.separator, that separator is dropped.
	 * If the added path is absolute, it is returned as is.
	 * 
	 * Otherwise, add in at the join and return the result.
	 * 
	 * @param basePath
	 * @param path
	 * @return the joined path
	 */
	public static String pathAdd(String basePath, String path)
	{
		// Make sure we are passed something resonable
		if ((path == null) || (path.equals("")))
		{
			if (basePath != null)
				return basePath;
			else
				return null; // Cannot make assumptions at this point on what is being looked for.
		}

		if ((basePath == null) || (basePath.equals("")))
		{
			return path;
		}
		// The path might be an absolute path already (if it has a bogus disk drive letter or whatever.
		File file = new File(path);
		// An absolute path ignores basePath, so ("/a", "/b") gives "/b".
		if( file.isAbsolute() )
			return path;
		
		String retValue;
		// Only one trailing separator is dropped, so on Unix ("/a/", "b") gives "/a/b".
		if (basePath.endsWith(File.separator)) 
			basePath = basePath.substring(0, basePath.length()-1);
		
		retValue = basePath + File.separator + path;

		return retValue;
	}

	/**
	 * Convert a vector to a string of its elements, each followed by the delimiter
	 * @param vector
	 * @param delim
	 * @return the joined string
	 */

	public static String vector2String(Vector vector, String delim)
	{
		String str = "";
		if (!vector.isEmpty())
		{
			for(int i=0;i<vector.size();i++)
			{
				// The delimiter also follows the last element, so [a, b] with "," gives "a,b,".
				str += vector.elementAt(i) + delim;
			}
		}
		return str;
	}	

	public static String formatString(String inString, int fieldSize, 
		String prepend, String append, boolean useHtmlSpace, String lineEnd)
	{
		String outString = inString;

		String padding;
		if (useHtmlSpace)
			padding = "&nbsp";
		else
			padding = " ";
		
		// Pads up to fieldSize, so "ab" with size 5 gives "ab" plus three pads. Longer input is
		// not truncated.
		for(int i=inString.length();i<fieldSize;i++)
			outString += padding;

		// prepend goes after the padding, not before the input.
		outString += prepend + append + lineEnd;

		return outString;
	}
}
