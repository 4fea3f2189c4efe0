/*
 * Shows a looping slideshow of images stored in the database and opens other screens when
 * broadcasts arrive. onCreate keeps Wi-Fi and the screen awake, starts CommunicationService and
 * loads the image list. onResume starts the 10-second timer and registers five receivers, and
 * onPause stops the timer and unregisters them. Each tick of the timer shows the next image, and a
 * tap on the image moves on at once. An image-sync broadcast pauses the slideshow behind a
 * progress bar, then reloads the images and restarts it.
 */
package com.evvotix.merlinsignature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evvotix.merlinsignature.structures.StructImage;

import java.util.ArrayList;

public class MainActivity extends Activity {
	Context mContext;
	private IntentFilter filter = new IntentFilter(OrderLineReceived.ORDER_LINE_RECEIVED);
	private OrderLineReceived receiver = new OrderLineReceived();
	private IntentFilter startSignatureFilter = new IntentFilter(StartSignature.ACTION_START_SIGNATURE);
	private StartSignature startSignatureReceiver = new StartSignature();
	private IntentFilter requestPINFilter = new IntentFilter(RequestPIN.ACTION_REQUEST_PIN);
	private RequestPIN requestPINReceiver = new RequestPIN();
	private IntentFilter imageSyncFilter = new IntentFilter(ImageSync.ACTION_IMAGE_SYNC);
	private ImageSync imageSyncReceiver = new ImageSync();
	private IntentFilter showStockImageFilter = new IntentFilter(ShowStockImage.ACTION_STOCK_IMAGE);
	private ShowStockImage showStockImageReceiver = new ShowStockImage();
	private DatabaseHandler db;
	private ArrayList<StructImage> Images;
	/**
	 * Index of the next image to show; setImage sets it back to 0 once it reaches the list size.
	 */
	private Integer imageIndex = 0;
	Handler timerHandler = new Handler();
	/**
	 * Posts setImage to the main-thread queue, then schedules itself again 10000 ms later, so the
	 * image changes about every 10 seconds until its callbacks are removed.
	 */
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			timerHandler.post( new Runnable()
				{
					public void run()
					{
						setImage();
					}
				});
			
			timerHandler.postDelayed(this, 10000);
		}
	};
	private WifiManager.WifiLock wifiLock;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    // The high-performance Wi-Fi lock keeps the connection up while this activity lives, and
	    // onDestroy releases it.
	    if (wifiLock == null) {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
					"SigLock");
			wifiLock.acquire();
	    }
	    
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    mContext = this;
	    db = new DatabaseHandler(this);
	    
	    Intent communicationService = new Intent(this, CommunicationService.class);
	    startService(communicationService);
	    
	    ImageView img = findViewById(R.id.bg);
	    
	    img.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		// Removing the callbacks first keeps a second copy of the runnable from
		    		// running, so a tap shows the next image now and restarts the 10-second wait.
		    		timerHandler.removeCallbacks(timerRunnable);
		    		timerHandler.postDelayed(timerRunnable, 0);
		    	}
	    	});
	    
	    // The list is loaded here, before onResume starts the timer, because setImage reads its
	    // size on the first tick.
	    getImages();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		timerHandler.postDelayed(timerRunnable, 0);
		// Registered here and unregistered in onPause, so broadcasts reach this activity only
		// while it is in the foreground. The two lists must stay matched, because unregistering a
		// receiver that was never registered throws.
		registerReceiver(receiver, filter);
		registerReceiver(startSignatureReceiver, startSignatureFilter);
	    registerReceiver(requestPINReceiver, requestPINFilter);
	    registerReceiver(imageSyncReceiver, imageSyncFilter);
	    registerReceiver(showStockImageReceiver, showStockImageFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		timerHandler.removeCallbacks(timerRunnable);
		unregisterReceiver(receiver);
		unregisterReceiver(startSignatureReceiver);
		unregisterReceiver(requestPINReceiver);
		unregisterReceiver(imageSyncReceiver);
		unregisterReceiver(showStockImageReceiver);
	}
	
    private void loadOrder(Double _subtotal, Double _total)
    {
    	Intent order = new Intent(this, Order.class);
    	order.putExtra("subtotal", _subtotal);
    	order.putExtra("total", _total);
    	startActivity(order);
    }
    
    private void startSignature() {
    	Intent signature = new Intent(this, Signature.class);
    	startActivity(signature);
    }
    
    private void showStockImage() {
    	Intent stockimage = new Intent(this, StockImage.class);
    	startActivity(stockimage);
    }
    
    private void requestPIN() {
    	Intent pinentry = new Intent(this, PinEntry.class);
    	startActivity(pinentry);
    }
    
    /**
     * When enabled is true, this shows the progress bar and halts the slideshow. When false, it
     * hides the bar, rereads the images the sync may have changed and restarts from the current
     * index.
     */
    private void imageSync(boolean enabled) {
    	ProgressBar imageSync = findViewById(R.id.progressBar1);
    	
    	if (enabled) {
    		imageSync.setVisibility(View.VISIBLE);
    		timerHandler.removeCallbacks(timerRunnable);
    	} else {
    		imageSync.setVisibility(View.INVISIBLE);
    		getImages();
    		timerHandler.removeCallbacks(timerRunnable);
    		timerHandler.postDelayed(timerRunnable, 0);
    	}
    }
    
    private void getImages() {
    	// The cast holds because getAllImages builds an ArrayList.
    	Images = (ArrayList<StructImage>) db.getAllImages();
    }
    
    private void setImage() {
    	if (Images.size() > 0)
    	{
    		ImageView img = findViewById(R.id.bg);
    		// Wraps after the last image: with 3 images, index 3 becomes 0 and the show loops. The
    		// same check covers a reload that left fewer images than before.
    		if (imageIndex >= Images.size()) {
    			imageIndex = 0;
    		}
    		
    		Bitmap bmp = BitmapFactory.decodeByteArray(Images.get(imageIndex).getImage(), 0, Images.get(imageIndex).getImage().length);
    		img.setImageBitmap(bmp);
    		imageIndex++;
    	}
    }
    
    private class OrderLineReceived extends BroadcastReceiver {
    	public static final String ORDER_LINE_RECEIVED = "com.evvotix.merlinsignature.orderupdated";
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Missing extras default to 0 before they are passed on to Order.
    		Double subtotal = intent.getDoubleExtra("subtotal", 0);
    		Double total = intent.getDoubleExtra("total", 0);
    		loadOrder(subtotal, total);
    	}
    }
    
    private class StartSignature extends BroadcastReceiver {
    	private static final String ACTION_START_SIGNATURE = "com.evvotix.merlinsignature.startsignature";
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		startSignature();
    	}
    }
    
    private class ShowStockImage extends BroadcastReceiver {
    	private static final String ACTION_STOCK_IMAGE = "com.evvotix.merlinsignature.stockimage";
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		showStockImage();
    	}
    }
    
    private class RequestPIN extends BroadcastReceiver {
    	private static final String ACTION_REQUEST_PIN = "com.evvotix.merlinsignature.requestpin";
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		requestPIN();
    	}
    }
    
    private class ImageSync extends BroadcastReceiver {
    	private static final String ACTION_IMAGE_SYNC = "com.evvotix.merlinsignature.syncimages";
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// A missing extra counts as false and ends the sync state.
    		boolean enabled = intent.getBooleanExtra("enabled", false);
    		imageSync(enabled);
    	}
    }
}
