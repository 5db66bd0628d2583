package com.dranenex.rayyanstudio;

/**
 * What the audio cache offers a bound caller: a listener for its items' status changes.
 */
public interface CacheEventSource {
    void setStatusListener(StatusListener listener);
}
