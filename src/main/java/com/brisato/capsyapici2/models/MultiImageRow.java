package com.brisato.capsyapici2.models;

import java.util.ArrayList;

/**
 * One row of a collage. Each entry is an image path or "empty". getImageList returns the list
 * itself, so callers add and remove through it.
 */
public class MultiImageRow {

    private ArrayList<String> imageList = new ArrayList<String>();

    public ArrayList<String> getImageList() {
        return imageList;
    }

    public String getImage(int index) {
        return imageList.get(index);
    }

    public void setImageList(ArrayList<String> imageList) {
        this.imageList = imageList;
    }
}
