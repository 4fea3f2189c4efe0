/*
 * Holds one sales order line, read by the order line list adapter through its getters. Every
 * string starts empty and every number at zero, so a freshly built line can be shown at once. The
 * picture starts null, which the adapter shows as a placeholder image. Setters store values as
 * given, with no checks and no derived fields.
 */
package com.evvotix.merlinsignature.structures;

public class StructOrderLine {
    private int SopdetID = 0;
    private int LineNo = 0;
    private int SopheadID = 0;
    private String SalesOrder = "";
    private String Part = "";
    private String Desc = "";
    private Double Qty = 0.0;
    private Double Price = 0.0;
    private String ShowPrice = "";
    /**
     * OrderLineItemAdapter calls equals("M") on this value to find a message line, so it
     * must not be set to null.
     */
    private String LineType = "";
    /**
     * Null means no picture; setImage keeps the caller's array itself, so later changes to that
     * array show up here.
     */
    private byte[] Image = null;
    /**
     * Set on its own; nothing in this class keeps it equal to Qty times Price.
     */
    private Double Total = 0.0;

    /**
     * Returns SopdetID under the shorter name getID; SopheadID has its own getter, getSopheadid.
     */
    public int getID() {
        return SopdetID;
    }

    public void setID(int id) {
        SopdetID = id;
    }

    public int getLineNo() {
        return LineNo;
    }

    public void setLineNo(int linenum) {
        LineNo = linenum;
    }

    public int getSopheadid() {
        return SopheadID;
    }

    public void setSopheadid(int sopid) {
        SopheadID = sopid;
    }

    public String getPart() {
        return Part;
    }

    public void setPart(String part) {
        Part = part;
    }

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        Desc = desc;
    }

    public Double getQty() {
        return Qty;
    }

    public void setQty(Double qty) {
        Qty = qty;
    }

    public Double getPrice() {
        return Price;
    }

    public void setPrice(Double price) {
        Price = price;
    }

    public String getShowPrice() {
        return ShowPrice;
    }

    public void setShowPrice(String showprice) {
        ShowPrice = showprice;
    }

    public String getSalesOrder() {
        return SalesOrder;
    }

    public void setSalesOrder(String salesorder) {
        SalesOrder = salesorder;
    }

    public byte[] getImage() {
        return Image;
    }

    public void setImage(byte[] image) {
        Image = image;
    }

    public String getLineType() {
        return LineType;
    }

    public void setLineType(String linetype) {
        LineType = linetype;
    }

    public Double getTotal() {
        return Total;
    }

    public void setTotal(Double total) {
        Total = total;
    }

}
