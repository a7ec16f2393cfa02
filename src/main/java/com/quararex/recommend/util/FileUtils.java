/*
 * Static file helpers: size lookup and display formatting, existence checks, creating a file in a
 * directory, and opening an output stream that falls back to the app's private storage.
 * openOutputStream tries createFile first and createInternalFile second, reporting the chosen
 * file's absolute path through the StringBuffer it is given. Errors are swallowed and show up as
 * 0, false or null.
 */
package com.quararex.recommend.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileUtils
{
	public static long getFileSize(String filePath)
	{
		// Uses FileInputStream.available as the size; 0 when the path is null, missing or
		// unreadable.
		long size = 0L;
		if (fileExists(filePath))
		{
			FileInputStream fin=null;
			try {
				fin = new FileInputStream(filePath);
				size = fin.available();
				fin.close();
			} catch (IOException ex) {
			}
		}
		return size;
	}

	/**
	 * Below 1024 KB the size is shown in whole KB, else in MB with one decimal; example: 3000
	 * bytes is 2.93 KB, shown as 3KB, and 5242880 bytes is 5120 KB, shown as 5.0MB.
	 */
	public static String formatFileSize(long fileS)
	{
		DecimalFormat df = new DecimalFormat("####");
		double KBValue = fileS / 1024.0;
		if (KBValue < 1024.0)
			return df.format(KBValue) + "KB";
		df = new DecimalFormat("####.0");
		double MBValue = KBValue / 1024.0;
		return df.format(MBValue) + "MB";
	}

	public static boolean fileExists(String filePath)
	{
		if (filePath==null) return false;
		File f = new File(filePath);
		return f.exists();
	}

  	public static File createFile(String fileName, String fileType)
  	{
  		// fileName is used as the directory and fileType as the name; an existing file is returned
  		// as is, otherwise it is created and null is returned if that fails.
  		String absFilePath = fileName + "/" + fileType;
  		File absFile = new File(absFilePath);
  		if (!absFile.exists())
  		{
  			boolean OK = false;
  			try
  			{
  				// mkdir makes only the last directory level, so its parent must already exist.
  				absFile.getParentFile().mkdir();
  				OK = absFile.createNewFile();
  			}
  			catch (IOException ioe)
  			{
  			}
  			if (OK == false)
  				absFile = null;
  		}
  		return absFile;
  	}

  	public static File createInternalFile(Context cxt, String fileType)
  	{
  		File file = null;
  		try
  		{
  			// MODE_PRIVATE creates the file in the app's files directory, or empties an existing
  			// one, before its path is looked up; null on failure.
  			FileOutputStream fos=cxt.openFileOutput(fileType, Context.MODE_PRIVATE);
  			if(fos!=null) {
  		    file = cxt.getFileStreamPath(fileType);
  		    fos.close();
  			}
  		}
  		catch (IOException e)
  		{
  		}
  		return file;
  	}

  	/**
  	 * The caller owns and must close the returned stream; fullFilePath must not be null and has
  	 * the absolute path appended to its contents. Returns null if both locations fail.
  	 */
  	public static FileOutputStream openOutputStream(Context context, String path, String filename, boolean append, StringBuffer fullFilePath) {
  		FileOutputStream fos = null;
  		File f = createFile(path, filename);
  		if (f != null ) {
  			try {
  				if (append)
  					fos = new FileOutputStream(f, true);
  				else
  					fos = new FileOutputStream(f);
  				 fullFilePath.append(f.getAbsolutePath());
  				 return fos;
  			} catch
              (FileNotFoundException e) {
  			}
  		}

  		// Falls back to the app's private files directory
  		f = createInternalFile(context, filename);
  		if (f != null) {
  			try {
  				// The append flag maps to MODE_APPEND here.
  				if (append)
  					fos = context.openFileOutput(filename, Context.MODE_PRIVATE|Context.MODE_APPEND);
  				else
  					fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
  				fullFilePath.append(f.getAbsolutePath());
  			} catch (FileNotFoundException e) {
  				fos = null;
  			}
  		}
  		return fos;
  	}

  	public static void deleteFile(String path) {
  		File f = new File(path);
		 try {
			 try {
				 // deleteOnExit is used only if delete throws; a delete that merely returns false
				 // is not retried, and every other error is ignored.
				 f.delete();
			 } catch (Exception e) {
				 f.deleteOnExit();
			 }
		 } catch(Exception e) {
		 }
  	}
}
