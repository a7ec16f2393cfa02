/*
 * Loads images for ImageViews through three levels: a soft-reference memory cache, files in a save
 * directory, and a background download. display checks them in that order and sets a found bitmap
 * at once; otherwise it starts an ImageDownloadTask, and pendingUrls blocks a second start for a
 * name while it is listed. downloadToFile copies a URL to disk and decodes the saved file; every
 * decode goes through decodeStream.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ImageLoader
{
	/**
	 * Maps a file name to a SoftReference of its Bitmap; the garbage collector may clear the
	 * bitmap, and display then falls back to the disk.
	 */
	static ConcurrentMap memoryCache = new ConcurrentHashMap();
	/**
	 * File names whose download has been started; display will not start another while a name is
	 * listed.
	 */
	static List pendingUrls = new ArrayList();

	/**
	 * Streams the URL into saveDir/name in 1024-byte chunks with 30-second connect and read
	 * timeouts, then decodes the saved file. Null on a bad URL or I/O error, and also when the
	 * saved file does not decode.
	 */
	public static Bitmap downloadToFile(String imgUrl, String saveDir, String name)
	{
		Bitmap pic = null;
		BufferedInputStream bin = null;
		BufferedOutputStream bot = null;
		try {
			HttpURLConnection conn = (HttpURLConnection)new URL(imgUrl).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);

			bin = new BufferedInputStream(conn.getInputStream());
			bot = new BufferedOutputStream(new FileOutputStream(new File(saveDir, name)));
			byte buf[] = new byte[1024];
			for (int len = 0; (len = bin.read(buf)) > 0;) {
				bot.write(buf, 0, len);
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closes both streams on success and on error alike.
			try {
				if (bin != null)
					bin.close();
				if (bot != null)
					bot.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		InputStream ins = null;
		try {
			ins = new FileInputStream(new File(saveDir, name));
			pic = decodeStream(ins);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ins != null) {
				try {
					ins.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return pic;
	}

	/**
	 * Decodes straight from the network without saving; null on any error.
	 */
	private static Bitmap decodeFromUrl(String imgUrl) {
		Bitmap pic = null;

		InputStream is = null;
		try {
			is = new URL(imgUrl).openStream();
			pic = decodeStream(is);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return pic;
	}

	private static Bitmap decodeStream(InputStream is) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and has no alpha channel, half the memory of
		// ARGB_8888.
		op.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeStream(is, null, op);
	}

	/**
	 * Null when the file is missing or BitmapFactory cannot decode it.
	 */
	private static Bitmap decodeFromFile(String saveDir, String name) {
		Bitmap pic = null;

		InputStream ins = null;
		try {
			ins = new FileInputStream(new File(saveDir, name));
			pic = decodeStream(ins);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return pic;
	}

	// Sets the image on the view directly when it is available; always returns null.
	public static Bitmap display(Context context, ImageView imageView, String imgUrl, String saveDir)
	{
		Bitmap pic = null;
		ImageViewTarget target = new ImageViewTarget(imageView);
		ImageDownloadCallback callback = new ImageDownloadCallback(imageView, target);

		// This name is both the memory-cache key and the file name inside saveDir.
		String name = HashUtils.hash(imgUrl) + ".png";

		if (memoryCache.containsKey(name))
			pic = (Bitmap)((SoftReference)memoryCache.get(name)).get();

		if (pic == null)
		{
			// Creates saveDir on first use so the file check and a later download have a
			// directory.
			File dir = new File(saveDir);
			if (!dir.exists())
				dir.mkdirs();

			File f = new File(dir, name);
			// A file that exists but does not decode falls through to the download branch.
			if (f.exists() && (pic = decodeFromFile(saveDir, name)) != null)
			{
				memoryCache.put(name, new SoftReference(pic));
			}
			else if ((!pendingUrls.contains(name)) && 
					(((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null))
			{
				pendingUrls.add(name);
				ImageDownloadTask task = new ImageDownloadTask(context, imgUrl, saveDir, name, callback);
				// Runs asynchronously, with the view and its target handed to the task through the
				// callback.
				task.execute(new String[0]);
			}
		}

		// Only a bitmap found in memory or on disk is set here.
		if (pic != null)
			imageView.setImageBitmap(pic);

		return null;
	}
}
