// Stand-in for the legacy Google AdMob SDK (com.google.ads.Ad): what an ad listener is told about.
package com.google.ads;

public interface Ad {
}
