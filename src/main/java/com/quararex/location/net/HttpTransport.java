package com.quararex.location.net;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Sends the service's requests through {@link NetworkClient}: a POST to the given URL (which
 * carries the query) with the parameters as a form body, gzipped on request; returns the
 * answer's text, or null when the server does not answer 200.
 */
final class HttpTransport {

	private static HttpTransport instance = null;

	private final NetworkClient client;

	private HttpTransport(Context context) {
		// The user agent carries the host app's package name.
		client = new NetworkClient("QuararexLocation/sdk1.0 (" + context.getPackageName() + ")");
		client.logConfig = new LogConfig();
		client.logConfig.tag = "QuararexLocation";
		// Verbose level; the log interceptor still dumps only when the tag is loggable.
		client.logConfig.level = Log.VERBOSE;
	}

	static synchronized HttpTransport getInstance(Context context) {
		if (instance == null) {
			instance = new HttpTransport(context);
		}
		return instance;
	}

	/**
	 * bodyParams must hold org.apache.http.NameValuePair items, as UrlEncodedFormEntity requires.
	 */
	String request(String url, List bodyParams, boolean gzip) throws IOException {
		HttpPost post = new HttpPost(url);
		UrlEncodedFormEntity form = new UrlEncodedFormEntity(bodyParams, "UTF-8");
		if (gzip) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The whole form is compressed into memory first, so the entity has a known length.
			GZIPOutputStream out = new GZIPOutputStream(bytes);
			form.writeTo(out);
			// close writes the gzip trailer; taking the bytes before it would give a truncated
			// stream.
			out.close();
			ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
			// The content type stays the form's; Content-Encoding gzip tells the server to unpack
			// the body first.
			entity.setContentType(form.getContentType());
			entity.setContentEncoding("gzip");
			post.setEntity(entity);
		} else {
			post.setEntity(form);
		}
		HttpResponse response = client.execute(post);
		// The body is read even on a non-200 answer, which also releases the connection for reuse.
		String text = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
		return response.getStatusLine().getStatusCode() == 200 ? text : null;
	}
}
