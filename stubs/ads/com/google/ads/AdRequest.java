/*
 * Stand-in for the ad service's ad request: it carries nothing, as no ads are fetched.
 */
package com.google.ads;

public class AdRequest {
	public void addTestDevice(String deviceId) {
	}
}
