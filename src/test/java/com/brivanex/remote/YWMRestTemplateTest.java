/*
 * Checks YWMRestTemplate's retry flag. A request that gets no answer is marked retryable, while
 * one the server answers with an error is not.
 */
package com.brivanex.remote;

import static com.brivanex.remote.RemoteTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.http.HttpMethod;

import com.brivanex.rest.YWMRestClientException;
import com.brivanex.rest.YWMRestTemplate;

@RunWith(RobolectricTestRunner.class)
public class YWMRestTemplateTest {

	private static boolean canRetry(String url) {
		try {
			// The call is expected to throw. Only the exception's retry flag is of interest.
			new YWMRestTemplate().invokeRequest(url, HttpMethod.GET, null, String.class);
		} catch (YWMRestClientException e) {
			return e.isCanRetry();
		}
		// Reaching here means the request succeeded, which both cases treat as a test failure.
		throw new AssertionError("no failure");
	}

	@Test
	public void onlyUnansweredCallsAreRetryable() throws Exception {
		// app() starts the local server, so the second URL gets an answer.
		app();
		assertTrue(canRetry("http://localhost:9/")); // nothing listens there
		// The server answers this unknown path with an error, which must not be marked retryable.
		assertFalse(canRetry(API + "no/such/path"));
	}
}
