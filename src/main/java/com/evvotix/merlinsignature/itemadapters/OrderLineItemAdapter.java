/*
 * Fills list rows for order lines, using one of four row shapes fixed at construction that differ
 * in which part, description, quantity, price, total and picture widgets get filled. getView reads
 * every field of the line first. It then reuses a recycled row or inflates the given layout into a
 * new LinearLayout, and looks up only the widgets its shape needs. Lines whose type is "M" show
 * blue message text with the other widgets blanked. All other lines show black text with
 * two-decimal numbers.
 */
package com.evvotix.merlinsignature.itemadapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvotix.merlinsignature.R;
import com.evvotix.merlinsignature.structures.StructOrderLine;

import java.util.List;

public class OrderLineItemAdapter extends ArrayAdapter<StructOrderLine> {
    /**
     * Layout resource inflated for each new row; it must hold every view id the chosen shape looks
     * up, or findViewById returns null and the following setText calls fail.
     */
    int resource;
    /**
     * Row shape number; the constructor always replaces the default of 1, and a value outside 1 to
     * 4 matches no branch, so the row's widgets are left as they were.
     */
    int rowLayout=1;

    public OrderLineItemAdapter(Context context, int _resource, List<StructOrderLine> items, int layoutnum) {
        super(context, _resource, items);
        resource = _resource;

        rowLayout = layoutnum;
    }

    @Override
    public View getView(int position, View convertView,  ViewGroup parent)
    {
        LinearLayout view;
        StructOrderLine thisItem = getItem(position);

        String LineType = thisItem.getLineType();
        String Part = thisItem.getPart();
        String Desc = thisItem.getDesc();
        Double Qty = thisItem.getQty();
        Double Price = thisItem.getPrice();
        byte[] Image = thisItem.getImage();
        Double Total = thisItem.getTotal();

        // A recycled row is cast straight to LinearLayout, which holds as long as the list only
        // hands back rows built here; a new row gets the inflated layout attached inside a fresh
        // LinearLayout because inflate is passed true.
        if (convertView == null) {
            view = new LinearLayout(getContext());
            LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(resource, view, true);
        } else {
            view = (LinearLayout) convertView;
        }

        // Layouts: 1 = full with image, 2 = no price/total, 3 = no image, 4 = part/desc/qty only
        if (rowLayout == 1) {
            TextView textPart = view.findViewById(R.id.text_part);
            TextView textDesc = view.findViewById(R.id.text_desc);
            TextView textQty = view.findViewById(R.id.text_qty);
            TextView textPrice = view.findViewById(R.id.text_price);
            TextView textTotal = view.findViewById(R.id.text_total);
            ImageView itemImage = view.findViewById(R.id.item_image);

            // Every widget is set in both branches, blank text included, because a recycled row
            // still carries the previous line's text, colour and picture.
            if (LineType.equals("M")) {
                textPart.setText("");
                textDesc.setTextColor(Color.BLUE);
                textDesc.setText(Desc);
                textQty.setText("");
                textPrice.setText("");
                itemImage.setImageResource(R.drawable.messageline);
                textTotal.setText("");
            } else {
                textPart.setText(Part);
                // Colour is reset to black because the row may last have shown a blue message
                // line.
                textDesc.setTextColor(Color.BLACK);
                textDesc.setText(Desc);
                // %.2f rounds to two decimals in the default locale, so a quantity of 2.5 shows as
                // "Qty: 2.50", or "Qty: 2,50" where the comma is the decimal mark.
                textQty.setText("Qty: " + String.format("%.2f", Qty));
                textPrice.setText(String.format("%.2f", Price));
                // The bytes are decoded again each time the row is bound; no bitmap is kept
                // between calls.
                if (Image != null) {
                    itemImage.setImageBitmap(BitmapFactory.decodeByteArray(Image, 0, Image.length));
                } else {
                    itemImage.setImageResource(R.drawable.noimage);
                }
                // Total is shown as stored on the line, not worked out here from quantity and
                // price.
                textTotal.setText("Total: " + String.format("%.2f", Total));
            }
        } else if (rowLayout == 2) {
            // Shape 2 looks up no price or total views, so its layout need not contain them.
            TextView textPart = view.findViewById(R.id.text_part);
            TextView textDesc = view.findViewById(R.id.text_desc);
            TextView textQty = view.findViewById(R.id.text_qty);
            ImageView itemImage = view.findViewById(R.id.item_image);

            if (LineType.equals("M")) {
                textPart.setText("");
                textDesc.setTextColor(Color.BLUE);
                textDesc.setText(Desc);
                textQty.setText("");
                itemImage.setImageResource(R.drawable.messageline);
            } else {
                textPart.setText(Part);
                textDesc.setTextColor(Color.BLACK);
                textDesc.setText(Desc);
                textQty.setText("Qty: " + String.format("%.2f", Qty));
                if (Image != null) {
                    itemImage.setImageBitmap(BitmapFactory.decodeByteArray(Image, 0, Image.length));
                } else {
                    itemImage.setImageResource(R.drawable.noimage);
                }
            }
        } else if (rowLayout == 3) {
            // Shape 3 never touches an image view, so any picture in its layout keeps whatever it
            // last showed.
            TextView textPart = view.findViewById(R.id.text_part);
            TextView textDesc = view.findViewById(R.id.text_desc);
            TextView textQty = view.findViewById(R.id.text_qty);
            TextView textPrice = view.findViewById(R.id.text_price);
            TextView textTotal = view.findViewById(R.id.text_total);

            if (LineType.equals("M")) {
                textPart.setText("");
                textDesc.setTextColor(Color.BLUE);
                textDesc.setText(Desc);
                textQty.setText("");
                textPrice.setText("");
                textTotal.setText("");
            } else {
                textPart.setText(Part);
                textDesc.setTextColor(Color.BLACK);
                textDesc.setText(Desc);
                textQty.setText("Qty: " + String.format("%.2f", Qty));
                textPrice.setText(String.format("%.2f", Price));
                textTotal.setText("Total: " + String.format("%.2f", Total));
            }
        } else if (rowLayout == 4) {
            TextView textPart = view.findViewById(R.id.text_part);
            TextView textDesc = view.findViewById(R.id.text_desc);
            TextView textQty = view.findViewById(R.id.text_qty);

            if (LineType.equals("M")) {
                textPart.setText("");
                textDesc.setTextColor(Color.BLUE);
                textDesc.setText(Desc);
                textQty.setText("");
            } else {
                textPart.setText(Part);
                textDesc.setTextColor(Color.BLACK);
                textDesc.setText(Desc);
                textQty.setText("Qty: " + String.format("%.2f", Qty));
            }
        }

        return view;
    }
}
