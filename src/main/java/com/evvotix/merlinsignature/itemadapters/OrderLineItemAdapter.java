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

/**
 * Renders order lines in one of four row designs. The resource must contain every view id the
 * chosen design looks up, or findViewById returns null and the setText call throws.
 */
public class OrderLineItemAdapter extends ArrayAdapter<StructOrderLine> {
    int resource;
    int rowLayout=1;

    public OrderLineItemAdapter(Context context, int _resource, List<StructOrderLine> items, int layoutnum) {
        super(context, _resource, items);
        resource = _resource;

        // Only values 1 to 4 fill the row. Any other value returns the row with none of its fields
        // set.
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

        // A new row is a LinearLayout wrapping the inflated resource. The cast below holds only
        // while every recycled view was made by this branch.
        if (convertView == null) {
            view = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, view, true);
        } else {
            view = (LinearLayout) convertView;
        }

        // Layouts: 1 = full with image, 2 = no price/total, 3 = no image, 4 = part/desc/qty only
        if (rowLayout == 1) {
            TextView text1 = (TextView) view.findViewById(R.id.text_part);
            TextView text2 = (TextView) view.findViewById(R.id.text_desc);
            TextView text3 = (TextView) view.findViewById(R.id.text_qty);
            TextView text4 = (TextView) view.findViewById(R.id.text_price);
            TextView text5 = (TextView) view.findViewById(R.id.text_total);
            ImageView image1 = (ImageView) view.findViewById(R.id.item_image);

            // "M" marks a message line, matched exactly and case-sensitively. A null line type
            // throws here. Both branches write every field, clearing or recoloring it, because a
            // recycled row still holds the previous line's text, color and image.
            if (LineType.toString().equals("M")) {
                text1.setText("");
                text2.setTextColor(Color.BLUE);
                text2.setText(Desc);
                text3.setText("");
                text4.setText("");
                image1.setImageResource(R.drawable.messageline);
                text5.setText("");
            } else {
                text1.setText(Part);
                text2.setTextColor(Color.BLACK);
                text2.setText(Desc);
                // Uses two decimals in the default locale, so 12.5 shows as "Qty: 12.50".
                text3.setText("Qty: " + String.format("%.2f", Qty));
                text4.setText("" + String.format("%.2f", Price));
                if (Image != null) {
                    // decodeByteArray returns null for bytes it cannot decode, including an empty
                    // array. The image view is then left blank instead of showing noimage.
                    image1.setImageBitmap(BitmapFactory.decodeByteArray(Image, 0, Image.length));
                } else {
                    image1.setImageResource(R.drawable.noimage);
                }
                // Total is shown as stored, not recomputed from Qty and Price.
                text5.setText("Total: " + String.format("%.2f", Total));
            }
        } else if (rowLayout == 2) {
            // Design 2 drops price and total, so only part, description, quantity and image are
            // looked up.
            TextView text1 = (TextView) view.findViewById(R.id.text_part);
            TextView text2 = (TextView) view.findViewById(R.id.text_desc);
            TextView text3 = (TextView) view.findViewById(R.id.text_qty);
            ImageView image1 = (ImageView) view.findViewById(R.id.item_image);

            if (LineType.toString().equals("M")) {
                text1.setText("");
                text2.setTextColor(Color.BLUE);
                text2.setText(Desc);
                text3.setText("");
                image1.setImageResource(R.drawable.messageline);
            } else {
                text1.setText(Part);
                text2.setTextColor(Color.BLACK);
                text2.setText(Desc);
                text3.setText("Qty: " + String.format("%.2f", Qty));
                if (Image != null) {
                    image1.setImageBitmap(BitmapFactory.decodeByteArray(Image, 0, Image.length));
                } else {
                    image1.setImageResource(R.drawable.noimage);
                }
            }
        } else if (rowLayout == 3) {
            // Design 3 has no image view, so message lines get no messageline icon.
            TextView text1 = (TextView) view.findViewById(R.id.text_part);
            TextView text2 = (TextView) view.findViewById(R.id.text_desc);
            TextView text3 = (TextView) view.findViewById(R.id.text_qty);
            TextView text4 = (TextView) view.findViewById(R.id.text_price);
            TextView text5 = (TextView) view.findViewById(R.id.text_total);

            if (LineType.toString().equals("M")) {
                text1.setText("");
                text2.setTextColor(Color.BLUE);
                text2.setText(Desc);
                text3.setText("");
                text4.setText("");
                text5.setText("");
            } else {
                text1.setText(Part);
                text2.setTextColor(Color.BLACK);
                text2.setText(Desc);
                text3.setText("Qty: " + String.format("%.2f", Qty));
                text4.setText("" + String.format("%.2f", Price));
                text5.setText("Total: " + String.format("%.2f", Total));
            }
        } else if (rowLayout == 4) {
            // Design 4 shows only part, description and quantity, with no image.
            TextView text1 = (TextView) view.findViewById(R.id.text_part);
            TextView text2 = (TextView) view.findViewById(R.id.text_desc);
            TextView text3 = (TextView) view.findViewById(R.id.text_qty);

            if (LineType.toString().equals("M")) {
                text1.setText("");
                text2.setTextColor(Color.BLUE);
                text2.setText(Desc);
                text3.setText("");
            } else {
                text1.setText(Part);
                text2.setTextColor(Color.BLACK);
                text2.setText(Desc);
                text3.setText("Qty: " + String.format("%.2f", Qty));
            }
        }

        return view;
    }
}
