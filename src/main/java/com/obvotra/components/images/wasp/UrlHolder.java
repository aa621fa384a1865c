package com.obvotra.components.images.wasp;

import java.util.Observer;

/**
 * Observer that holds the URL of the bitmap it is associated to.
 */
public interface UrlHolder extends Observer {

    /**
     * Get the URL of the file containing the bitmap associated to this holder.
     *
     * @return the URL of the file containing the bitmap associated to this holder.
     */
	String getUrl();

}
