/*
 * Dumps each outgoing request to the Android log through NetworkClient.dumpRequest when the client
 * has a LogConfig and Log.isLoggable allows its tag and level. The config is read from the client
 * on every request, so a null config turns logging off. Requests that are not HttpUriRequest are
 * skipped.
 */
package com.quararex.location.net;

import android.util.Log;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class LogInterceptor implements HttpRequestInterceptor {

  final NetworkClient                client;

  LogInterceptor(NetworkClient client){
    this.client = client;
  }

  @Override
  public void process(HttpRequest request, HttpContext context) {
    final LogConfig logConfig = client.logConfig;
    if (logConfig != null) {
      if (!Log.isLoggable(logConfig.tag, logConfig.level)) {
        return;
      }
      if (request instanceof HttpUriRequest) {
        HttpUriRequest uriReq = (HttpUriRequest) request;
        String msg = NetworkClient.dumpRequest(uriReq, false);
        Log.println(logConfig.level, logConfig.tag, msg);
      }
    }
  }

}
