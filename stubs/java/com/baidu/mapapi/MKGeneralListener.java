// Stand-in for com.baidu.mapapi.MKGeneralListener (Baidu Map SDK): BMapManager reports network
// and key (permission) errors through it; 300 = the key was refused.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
