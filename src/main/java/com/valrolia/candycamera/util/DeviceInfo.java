/*
 * Carries device and build details as public strings, the memory class included; each field stays
 * null until set.
 */
package com.valrolia.candycamera.util;

/**
 * Device and build details, filled by CameraUtils.collectDeviceInfo.
 */
public class DeviceInfo {
	public String product;
	public String model;
	public String manufacturer;
	public String cpuAbi;
	public String hardware;
	public String device;
	public String display;
	public String release;
	public String memoryClassMb;
	public String appVersion;
}
