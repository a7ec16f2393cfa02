package com.brivanex.rest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * RestTemplate with the default message converters (String, form, Jackson) whose calls fail with
 * one checked exception, YWMRestClientException, marked retryable for I/O and server-side
 * failures.
 */
public class YWMRestTemplate extends RestTemplate {

	public YWMRestTemplate() {
		// true registers the default message converters.
		super(true);
	}

	public <T> ResponseEntity<T> invokeRequest(String url, HttpMethod method,
			HttpEntity<?> requestEntity, Class<T> responseType)
			throws YWMRestClientException {
		try {
			return exchange(url, method, requestEntity, responseType);
		} catch (ResourceAccessException e) {
			throw new YWMRestClientException(e, true);
		} catch (HttpServerErrorException e) {
			throw new YWMRestClientException(e, true);
		} catch (RestClientException e) {
			throw new YWMRestClientException(e, false);
		}
	}
}
