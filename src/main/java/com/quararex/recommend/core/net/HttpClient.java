/*
 * An HttpURLConnection client whose instance holds the query parameters, headers, charset and
 * progress listener for its requests. It also keeps the connection in flight, so abort on another
 * thread can disconnect it. get and post answer a map with errcode and content. download writes a
 * file, resuming when asked, and reports each step to the listener. getMessage turns any errcode
 * into its user text.
 */
package com.quararex.recommend.core.net;

import android.content.Context;

import com.quararex.recommend.util.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's HTTP client and its error texts. Requests answer with a Map: errcode (Integer, 1 = ok)
 * plus content (the body, for get/post) or path (the saved file, for download). Parameters go into
 * the query string; headers are sent as given.
 */
public class HttpClient {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Insertion-ordered, so query parameters go out in the order they were put.
	 */
	protected Map<String, String> params = new LinkedHashMap<String, String>();
	protected Map<String, String> headers = new LinkedHashMap<String, String>();
	protected String charset = "UTF-8";
	protected ProgressListener listener;
	/**
	 * Set only by abort and never reset here, so after an abort every IOException of this instance
	 * is reported as errcode 2.
	 */
	protected volatile boolean aborted = false;
	protected volatile HttpURLConnection connection;

	public HttpClient(Context context) {
	}

	public static String getMessage(int errcode) {
		switch (errcode) {
		case 1:
			return "成功";
		case 2:
			return "已取消";
		case 102:
			return "参数错误";
		case 103:
		case 105:
			return "网络连接失败，请检查网络";
		case 104:
		case 109:
		case 203:
			return "存储空间不足";
		case 106:
			return "数据解析错误";
		case 107:
			return "文件不存在";
		case 110:
			return "文件已下载完成";
		case 200:
			return "没有返回结果";
		case 201:
			return "没有保存路径";
		case 202:
			return "服务器错误";
		default:
			return "未知错误(" + errcode + ")";
		}
	}

	/**
	 * Unlike open, this adds no query, headers or method; it returns null when the URL is
	 * malformed or cannot be opened.
	 */
	public static HttpURLConnection openConnection(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			return conn;
		} catch (IOException e) {
			return null;
		}
	}

	public void abort() {
		aborted = true;
		// Read into a local once because the request thread may set connection to null at any
		// moment. Disconnecting makes a blocked connect or read end with an IOException, which is
		// then reported as 2 because aborted is already true.
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	public void putParam(String key, String value) {
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	public void putHeader(String key, String value) {
		if (key != null && value != null) {
			headers.put(key, value);
		}
	}

	public void setCharset(String charset) {
		if (charset != null) {
			this.charset = charset;
		}
	}

	public void attach(ProgressListener listener) {
		this.listener = listener;
	}

	public Map get(String url) {
		return request(url, "GET", null);
	}

	public Map post(String url, byte[] body) {
		return request(url, "POST", body);
	}

	private String withQuery(String url) {
		if (params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// Uses & when the URL already has a query, e.g. "a?x=1" with k mapped to "v w" gives
		// "a?x=1&k=v+w".
		sb.append(url.indexOf('?') < 0 ? '?' : '&');
		boolean first = true;
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (!first) {
				sb.append('&');
			}
			first = false;
			try {
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				sb.append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return sb.toString();
	}

	private HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(withQuery(url)).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod(method);
		for (Map.Entry<String, String> e : headers.entrySet()) {
			conn.setRequestProperty(e.getKey(), e.getValue());
		}
		// Stored before any I/O starts, so abort can reach the connection while it is still
		// connecting.
		connection = conn;
		return conn;
	}

	private Map request(String url, String method, byte[] body) {
		Map result = new HashMap();
		if (url == null || url.length() == 0) {
			result.put("errcode", Integer.valueOf(102));
			return result;
		}
		HttpURLConnection conn = null;
		try {
			conn = open(url, method);
			// Output is opened only for a non-null body, so get never writes one. Fixed-length
			// mode sends Content-Length and streams without buffering. The type defaults to
			// octet-stream unless a Content-Type header was put.
			if (body != null) {
				conn.setDoOutput(true);
				if (!headers.containsKey("Content-Type")) {
					conn.setRequestProperty("Content-Type", "application/octet-stream");
				}
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// Only 200 counts as success: 404 maps to 107 and every other status, other 2xx
				// included, to 202.
				result.put("errcode", Integer.valueOf(status == HttpURLConnection.HTTP_NOT_FOUND ? 107 : 202));
				return result;
			}
			InputStream in = conn.getInputStream();
			// Decompressed only when the server declares gzip; the whole body is then read as text
			// in charset.
			if ("gzip".equalsIgnoreCase(conn.getHeaderField("Content-Encoding"))) {
				in = new java.util.zip.GZIPInputStream(in);
			}
			String content = StreamUtils.readToString(in, charset);
			in.close();
			result.put("errcode", Integer.valueOf(1));
			result.put("content", content);
		} catch (IOException e) {
			// After an abort the failure reads as cancelled. Otherwise refused connections and
			// unknown hosts give 103, and any other I/O error gives 105.
			result.put("errcode", Integer.valueOf(aborted ? 2 : networkError(e)));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			connection = null;
		}
		return result;
	}

	private static int networkError(IOException e) {
		return (e instanceof ConnectException || e instanceof UnknownHostException) ? 103 : 105;
	}

	/**
	 * Saves url to saveDir/fileName. With useCache a partial file is resumed with a Range request
	 * and a complete one answers errcode 110; without it the file is fetched anew.
	 */
	public Map download(Context context, String url, String saveDir, String fileName, boolean useCache) {
		Map result = new HashMap();
		if (url == null || saveDir == null || fileName == null || fileName.length() == 0) {
			return fail(result, 102);
		}
		File dir = new File(saveDir);
		if (!dir.exists() && !dir.mkdirs()) {
			return fail(result, 104);
		}
		File file = new File(dir, fileName);
		String path = file.getAbsolutePath();
		// With useCache an existing file's length is the resume point, e.g. 4096 bytes on disk
		// asks for "bytes=4096-". Without it the offset is 0 and the file is cut to nothing below.
		long offset = (useCache && file.exists()) ? file.length() : 0L;
		HttpURLConnection conn = null;
		RandomAccessFile out = null;
		try {
			conn = open(url, "GET");
			if (offset > 0) {
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int status = conn.getResponseCode();
			long total;
			// A 416 answer to a ranged request is taken to mean the file on disk is already whole.
			// It reports 110 with the path without reading a body.
			if (status == 416 && offset > 0) {
				if (listener != null) {
					listener.onStateChange(offset, path);
				}
				result.put("errcode", Integer.valueOf(110));
				result.put("path", path);
				return result;
			} else if (status == HttpURLConnection.HTTP_PARTIAL && offset > 0) {
				// A 206 answer carries only the rest of the file, so the total adds its length to
				// the offset, e.g. 4096 + 6000 = 10096.
				total = offset + conn.getContentLength();
			} else if (status == HttpURLConnection.HTTP_OK) {
				// A 200 answer to a ranged request means the server sent the whole file, so
				// writing restarts at 0.
				offset = 0;
				total = conn.getContentLength();
			} else {
				return fail(result, status == HttpURLConnection.HTTP_NOT_FOUND ? 107 : 202);
			}
			if (listener != null) {
				listener.onTotalSize(total);
				listener.onPathReady(path);
			}
			try {
				out = new RandomAccessFile(file, "rw");
				// setLength cuts the file at the offset before seeking there. Bytes past the
				// resume point, or all of them on a full download, are dropped.
				out.setLength(offset);
				out.seek(offset);
			} catch (FileNotFoundException e) {
				return fail(result, 104);
			}
			if (listener != null) {
				listener.onStart(offset);
			}
			InputStream in = conn.getInputStream();
			byte[] b = new byte[8192];
			long pos = offset;
			for (int n; (n = in.read(b)) > 0;) {
				// Checked after each read, so an abort stops the loop at the next buffer; the
				// disconnect may instead end the read with an IOException, also reported as 2.
				if (aborted) {
					in.close();
					return fail(result, 2);
				}
				try {
					out.write(b, 0, n);
				} catch (IOException e) {
					in.close();
					// A failed write is reported as lack of space, 109.
					return fail(result, 109);
				}
				pos += n;
				if (listener != null) {
					listener.onProgress(pos);
				}
			}
			in.close();
			// Fewer bytes than announced means the stream ended early, reported as 105. A 200
			// answer with no length gives a total of -1, which skips this check.
			if (total > 0 && pos < total) {
				return fail(result, 105);
			}
			// Nulled after closing so the finally block does not close it again.
			out.close();
			out = null;
			if (listener != null) {
				listener.onComplete(path);
			}
			result.put("errcode", Integer.valueOf(1));
			result.put("path", path);
		} catch (IOException e) {
			return fail(result, aborted ? 2 : networkError(e));
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
			connection = null;
		}
		return result;
	}

	/**
	 * Each failure in download passes through here, so the listener hears the errcode before the
	 * map is returned. The 110 and success paths set errcode directly instead.
	 */
	private Map fail(Map result, int errcode) {
		if (listener != null) {
			listener.onErrorCode(errcode);
		}
		result.put("errcode", Integer.valueOf(errcode));
		return result;
	}
}
