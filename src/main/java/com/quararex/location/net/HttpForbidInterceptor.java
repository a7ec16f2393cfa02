/*
 * Aborts every outgoing HttpClient request with a RuntimeException while NetworkClient.forbidHttp
 * reads true; a null flag lets the request through.
 */
package com.quararex.location.net;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

final class HttpForbidInterceptor implements HttpRequestInterceptor {

  @Override
  public void process(HttpRequest request, HttpContext context) {
    if (NetworkClient.forbidHttp.get() != null && NetworkClient.forbidHttp.get() == true) {
      throw new RuntimeException("This thread forbids HTTP requests");
    }
  }
  
}
