package com.quararex.recommend.receiver;

/**
 * 应用安装、卸载事件监听器
 */
public interface PackageChangeListener
{
	 /**
     * 应用安装事件
     */
	public void onPackageAdded();
	
	/**
     * 应用卸载事件
     */
	public void onPackageRemoved();
}
