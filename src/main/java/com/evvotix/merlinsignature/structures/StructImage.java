package com.evvotix.merlinsignature.structures;

/**
 * Plain holder for one picture of the main screen's slideshow.
 */
public class StructImage {
    private int ImageID = 0;
    private byte[] Image = null;

    public void setID(int id) {
        ImageID = id;
    }

    public byte[] getImage() {
        return Image;
    }

    public void setImage(byte[] image) {
        Image = image;
    }

}
