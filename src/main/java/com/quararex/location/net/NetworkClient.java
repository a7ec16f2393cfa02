package com.quararex.location.net;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * The library's Apache HTTP client: plain http, https through {@link SystemTrustSocketFactory}
 * (platform trust), every request passing {@link HttpForbidInterceptor} (threads that set
 * forbidHttp may not send) and {@link LogInterceptor} (dumps requests when logConfig's tag is loggable).
 */
class NetworkClient {

	/**
	 * Per thread: only requests from a thread that set this are refused; other threads are
	 * unaffected.
	 */
	static final ThreadLocal<Boolean> forbidHttp = new ThreadLocal<Boolean>();

	LogConfig logConfig;

	private final DefaultHttpClient httpClient;

	NetworkClient(String userAgent) {
		HttpParams params = new BasicHttpParams();
		// 20 s to connect and 30 s for each read that waits for data.
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);
		HttpProtocolParams.setUserAgent(params, userAgent);
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			// If registering https fails, only http works, and https requests then fail for want
			// of a registered scheme.
			schemes.register(new Scheme("https", new SystemTrustSocketFactory(null), 443));
		} catch (Exception e) {
			// no TLS on this platform: plain http only
		}
		// The thread-safe manager lets this one client serve requests from several threads at
		// once.
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
		httpClient.addRequestInterceptor(new HttpForbidInterceptor());
		// Interceptors run in the order they were added, so the forbid check runs before the log
		// dump.
		httpClient.addRequestInterceptor(new LogInterceptor(this));
	}

	HttpResponse execute(HttpUriRequest request) throws IOException {
		return httpClient.execute(request);
	}

	/** The request line and headers, and with withBody a repeatable body's text. */
	static String dumpRequest(HttpUriRequest request, boolean withBody) {
		StringBuilder dump = new StringBuilder(request.getMethod()).append(' ').append(request.getURI());
		for (Header header : request.getAllHeaders()) {
			dump.append('\n').append(header.getName()).append(": ").append(header.getValue());
		}
		if (withBody && request instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
			// Only repeatable bodies are read, so a dump never uses up a body that still has to be
			// sent.
			if (entity != null && entity.isRepeatable()) {
				try {
					// A gzipped entity comes out as its compressed bytes turned to text, not as
					// the form.
					dump.append("\n\n").append(EntityUtils.toString(entity));
				} catch (IOException e) {
				}
			}
		}
		return dump.toString();
	}
}
