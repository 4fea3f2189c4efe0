/*
 * Shows the current order's lines as a list, with the sales order number and, when prices are
 * shown, the subtotal and total. LoadList reads every order line from DatabaseHandler, picks a row
 * layout and adapter mode, and refreshes the header texts. It runs at creation and again whenever
 * an order-update broadcast or a new intent arrives. While the screen is resumed, four receivers
 * handle the update, finish, signature and stock-image broadcasts, and the last two open the
 * Signature and StockImage screens. The totals are set from the launch extras and are replaced
 * only by non-zero values from later updates.
 */
package com.evvotix.merlinsignature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evvotix.merlinsignature.itemadapters.OrderLineItemAdapter;
import com.evvotix.merlinsignature.structures.StructOrderLine;

import java.util.ArrayList;

public class Order extends Activity {
	
	private DatabaseHandler db;
	private ArrayList<StructOrderLine> orderLines;
    /**
     * Kept between refreshes; it stays null if the launch intent carried no extras and no non-zero
     * update has arrived since.
     */
    private Double SubTotal;
    private Double Total;
    private OrderLineItemAdapter adapter;
    
	/**
	 * Each filter matches the action constant of the receiver paired with it below, so the two
	 * must stay aligned.
	 */
	private IntentFilter orderLineReceivedFilter = new IntentFilter(OrderLineReceived.ACTION_UPDATE_ORDER);
	private OrderLineReceived orderLineReceivedReceiver = new OrderLineReceived();
	
	private IntentFilter orderFinishedFilter = new IntentFilter(OrderFinished.ACTION_FINISH);
	private OrderFinished orderFinishedReceiver = new OrderFinished();
	
	private IntentFilter startSignatureFilter = new IntentFilter(StartSignature.ACTION_START_SIGNATURE);
	private StartSignature startSignatureReceiver = new StartSignature();
	
	private IntentFilter showStockImageFilter = new IntentFilter(ShowStockImage.ACTION_STOCK_IMAGE);
	private ShowStockImage showStockImageReceiver = new ShowStockImage();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 	super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		setContentView(R.layout.list);
		
		db = new DatabaseHandler(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    SubTotal = extras.getDouble("subtotal", 0);
		    Total = extras.getDouble("total", 0);
		}
		
		LoadList();
	}
	
	// Order is singleTop: lines that arrive before the main screen pauses come back here
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Runs the same merge-and-reload as a live broadcast, so totals in the new intent follow
		// the same non-zero rule.
		orderLineReceivedReceiver.onReceive(this, intent);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		// Each receiver registered here is unregistered in onPause, which keeps the calls paired,
		// since unregistering a receiver that was never registered throws. The receivers are
		// therefore live only while the screen is resumed.
		registerReceiver(orderLineReceivedReceiver, orderLineReceivedFilter);
		registerReceiver(orderFinishedReceiver, orderFinishedFilter);
		registerReceiver(startSignatureReceiver, startSignatureFilter);
		registerReceiver(showStockImageReceiver, showStockImageFilter);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    unregisterReceiver(orderLineReceivedReceiver);
	    unregisterReceiver(orderFinishedReceiver);
	    unregisterReceiver(startSignatureReceiver);
	    unregisterReceiver(showStockImageReceiver);
	}
	
	private class OrderLineReceived extends BroadcastReceiver {
		public static final String ACTION_UPDATE_ORDER = "com.evvotix.merlinsignature.orderupdated";
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// A zero or absent value leaves the stored figure as it was, so an update that carries
	    	// only new lines keeps the old totals; a real total of 0 can't be set this way.
	    	if (intent.getDoubleExtra("subtotal", 0) != 0){
	    		SubTotal = intent.getDoubleExtra("subtotal", 0);	
	    	}
	    	if (intent.getDoubleExtra("total", 0) != 0){
	    		Total = intent.getDoubleExtra("total", 0);
	    	}
	        LoadList();
	    }
	}
	
	private class OrderFinished extends BroadcastReceiver {
		public static final String ACTION_FINISH = "com.evvotix.merlinsignature.finish";
	    @Override
	    public void onReceive(Context context, Intent intent) {
			finish();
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
	
	private void showStockImage(){
		Intent i = new Intent(Order.this, StockImage.class);
    	startActivity(i);
	}
	
	private void LoadList(){
		String SalesOrder = "";
		Boolean show_price = false;
		// The whole table is reread each time, so the adapter always reflects the database rather
		// than applying changes one by one.
		orderLines = (ArrayList<StructOrderLine>) db.getAllOrderLines();
		// The sales order and the price visibility come from the first line only; an empty table
		// leaves the order number blank and the prices hidden.
		if (orderLines.size() > 0){
			SalesOrder = orderLines.get(0).getSalesOrder();
			if (orderLines.get(0).getShowPrice().equals("Y")){
				show_price = true;
			}
		}
		// Row layout depends on whether prices are shown and stock images exist
		if(show_price == false && db.getStockImagesCount() > 0){
			adapter = new OrderLineItemAdapter(this, R.layout.rownoprices, orderLines, 2);
		} else if(show_price == true && db.getStockImagesCount() == 0){
			adapter = new OrderLineItemAdapter(this, R.layout.rownoimage, orderLines, 3);
		} else if (show_price == false && db.getStockImagesCount() == 0){
			adapter = new OrderLineItemAdapter(this, R.layout.rownone, orderLines, 4);
		} else {
			// Reached only when prices are shown and at least one stock image exists, the one
			// combination the earlier branches don't handle.
			adapter = new OrderLineItemAdapter(this, R.layout.row, orderLines, 1);
		}
		ListView v = findViewById(R.id.order_list);
		v.setAdapter(adapter);
		
		TextView st = findViewById(R.id.subtotal_text);
		TextView t = findViewById(R.id.total_text);
		if (show_price == true){		    
		    st.setVisibility(View.VISIBLE);
		    t.setVisibility(View.VISIBLE);
		    // Both figures are rounded to two decimals, for example 12.5 becomes £12.50.
		    st.setText("Subtotal: \u00a3" + String.format("%.2f", SubTotal));
		    t.setText("Total (inc VAT): \u00a3" + String.format("%.2f", Total));   
		}else{
		    // INVISIBLE rather than GONE keeps the space the texts take up, so the layout doesn't
		    // shift.
		    st.setVisibility(View.INVISIBLE);
		    t.setVisibility(View.INVISIBLE);
		}
		
		TextView ord = findViewById(R.id.so_text);
		ord.setText("Sales Order: " + SalesOrder);
		
		// Scrolls to the last row so the most recent line is in view.
		v.setSelection(v.getCount()-1);	
    }
	
	private void startSignature(){
		Intent i = new Intent(Order.this, Signature.class);
		startActivity(i);
	}

}
