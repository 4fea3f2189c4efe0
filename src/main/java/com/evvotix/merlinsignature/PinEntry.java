/*
 * Collects a PIN on an on-screen keypad and hands it back by broadcast. btnClick reads each
 * button's label: "Clear" empties the PIN text, "Send" broadcasts the text (limited to this app's
 * package) and closes the screen, and any other label is appended to the text. A finish broadcast
 * received while the screen is resumed also closes it.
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
import android.widget.Button;
import android.widget.TextView;

public class PinEntry extends Activity {
	
	public static Thread th;
	
	private IntentFilter orderFinishedFilter = new IntentFilter(OrderFinished.ACTION_FINISH);
	private OrderFinished orderFinishedReceiver = new OrderFinished();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 	super.onCreate(savedInstanceState);
		setContentView(R.layout.pin);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		registerReceiver(orderFinishedReceiver, orderFinishedFilter);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    unregisterReceiver(orderFinishedReceiver);
	}
	
	private class OrderFinished extends BroadcastReceiver {
		public static final String ACTION_FINISH = "com.evvotix.merlinsignature.finish";
	    @Override
	    public void onReceive(Context context, Intent intent) {
			finish();
	    }
	}	
	
	private void gotPIN(){
		//send pin
		TextView pin = findViewById(R.id.textpin);
		Intent i = new Intent("com.evvotix.merlinsignature.gotpin");
		i.setPackage(getPackageName());
		i.putExtra("pin", pin.getText().toString());
		sendBroadcast(i);
	}
	
	public void btnClick (View v) {
		// The button's label alone decides the action, so renaming a button in the layout changes
		// what it does.
		String bt = String.valueOf(((Button)v).getText());	
		TextView td = findViewById(R.id.textpin);
		if (bt.equals("Clear")){
			td.setText("");
		} else if (bt.equals("Send")){
			gotPIN();
			finish();
		}else{
			td.setText((td.getText() + bt));
		}
	} 
	
}
