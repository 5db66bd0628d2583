package com.dranenex.rayyanstudio;

/**
 * One track as a player lists it.
 */
public class AudioItem {
    public final String title;
    public final String location;

    public AudioItem(String title, String location) {
        this.title = title;
        this.location = location;
    }

    @Override
    public String toString() {
        return title;
    }
}
