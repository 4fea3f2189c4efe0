/*
 * Displays one stock image. On creation, ShowImage takes the byte array held by
 * Image.getInstance(), decodes it with BitmapFactory and puts the bitmap into the image view, so
 * the bytes must be set before this screen starts. While the screen is resumed, a
 * stock-image-finish broadcast closes it.
 */
package com.evvotix.merlinsignature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

public class StockImage extends Activity {
	
	public static Thread th;
	
	private byte[] image;
	
	private IntentFilter imageFinishedFilter = new IntentFilter(ImageFinished.ACTION_IMAGE_FINISH);
	private ImageFinished imageFinishedReceiver = new ImageFinished();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 	super.onCreate(savedInstanceState);
		setContentView(R.layout.stockimage);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		ShowImage();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		registerReceiver(imageFinishedReceiver, imageFinishedFilter);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    unregisterReceiver(imageFinishedReceiver);
	}
	
	private class ImageFinished extends BroadcastReceiver {
		public static final String ACTION_IMAGE_FINISH = "com.evvotix.merlinsignature.stockimagefinish";
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	finish();
	    }
	}	
	
	private void ShowImage(){
		image = Image.getInstance().GetImage();
		ImageView img = findViewById(R.id.img_stock);
		// Bytes that don't decode give a null bitmap, which leaves the view empty.
		img.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
	}
	
}
