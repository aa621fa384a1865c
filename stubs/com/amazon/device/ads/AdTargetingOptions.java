// Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads.AdTargetingOptions).
package com.amazon.device.ads;

public class AdTargetingOptions {
}
