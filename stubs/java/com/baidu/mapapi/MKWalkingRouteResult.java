// Stand-in for com.baidu.mapapi.MKWalkingRouteResult (Baidu Map SDK): named by MKSearchListener
// only; the app plans no routes, so the stand-in search never produces one.
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
