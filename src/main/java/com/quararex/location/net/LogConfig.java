/*
 * Holds the log tag and priority level that LogInterceptor checks before dumping requests.
 */
package com.quararex.location.net;

class LogConfig {

  String tag;
  int level;
}
