/*
 * Holds the file path of one image, fixed at construction and read through getImagePath.
 */
package com.talbevex.airlink;

/**
 * One image of an album.
 */
public class PhotoUpImageItem {

    private final String imagePath;

    public PhotoUpImageItem(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }
}
