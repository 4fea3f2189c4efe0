package com.evvotix.merlinsignature.structures;

/**
 * Plain holder for the picture of one stock part, shown on the order lines of that part.
 */
public class StructStockImage {
    private String Part = "";
    private byte[] Image = null;

    public String getPart() {
        return Part;
    }

    public void setPart(String part) {
        Part = part;
    }

    public byte[] getImage() {
        return Image;
    }

    public void setImage(byte[] image) {
        Image = image;
    }

}
