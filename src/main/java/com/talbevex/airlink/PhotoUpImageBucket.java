package com.talbevex.airlink;

import java.util.ArrayList;
import java.util.List;

/**
 * One album (a MediaStore bucket) with its images in the order they were read.
 */
public class PhotoUpImageBucket {

    private final List<PhotoUpImageItem> imageList = new ArrayList<PhotoUpImageItem>();

    public List<PhotoUpImageItem> getImageList() {
        return imageList;
    }
}
