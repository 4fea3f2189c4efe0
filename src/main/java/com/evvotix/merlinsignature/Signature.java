/*
 * Captures a handwritten signature, saves it as a PNG through DatabaseHandler and broadcasts that
 * it was confirmed. SignatureCapture builds a MyView and the shared stroke Paint. When the view is
 * sized, it makes a white offscreen bitmap headed with a sign prompt, the customer name and
 * today's date. Finger strokes are drawn live and committed to that bitmap when the finger lifts.
 * A tap on the tick corner, or a force broadcast, saves the bitmap and finishes; the cross corner
 * starts a fresh view and discards the strokes.
 */
package com.evvotix.merlinsignature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Signature extends Activity {
    
	private MyView myView; 
	
	/**
	 * Offscreen image that committed strokes go into and that GetSignature saves; it is recreated
	 * on every size change.
	 */
	private Bitmap mBitmap;
    private Paint mPaint;
    
    private DatabaseHandler db;
    
	private IntentFilter orderFinishedFilter = new IntentFilter(OrderFinished.ACTION_FINISH);
	private OrderFinished orderFinishedReceiver = new OrderFinished();
	
	private IntentFilter forceSignatureFilter = new IntentFilter(ForceSignature.ACTION_FORCE_SIGNATURE);
	private ForceSignature forceSignatureReceiver = new ForceSignature();
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        
        db = new DatabaseHandler(this);
        
        SignatureCapture();        
    }
	
	@Override
	public void onResume() {
	    super.onResume();
		registerReceiver(orderFinishedReceiver, orderFinishedFilter);
		registerReceiver(forceSignatureReceiver, forceSignatureFilter, ForceSignature.PERMISSION, null);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    unregisterReceiver(orderFinishedReceiver);
	    unregisterReceiver(forceSignatureReceiver);
	}
	
	private class OrderFinished extends BroadcastReceiver {
		public static final String ACTION_FINISH = "com.evvotix.merlinsignature.finish";
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	finish();
	    }
	}
	
	public class ForceSignature extends BroadcastReceiver {
		public static final String ACTION_FORCE_SIGNATURE = "com.evvotix.merlinsignature.force";
		// only this app holds it, so no other app can force the signature
		public static final String PERMISSION = "com.evvotix.merlinsignature.permission.FORCE_SIGNATURE";
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	myView.GetSignature();
	    }
	}
	
	private void gotSignature(){
		Intent i = new Intent("com.evvotix.merlinsignature.signatureconfirmed");
		i.setPackage(getPackageName());
		// Limited to this package, so only receivers in this app get the confirmation.
		sendBroadcast(i);
	}
    
    protected void SignatureCapture (){
    	myView = new MyView(this);
    	setContentView(myView);    
    	
    	mPaint = new Paint();
    	mPaint.setAntiAlias(true);
    	mPaint.setDither(true);
    	mPaint.setColor(Color.BLACK);
    	mPaint.setStyle(Paint.Style.STROKE);
    	mPaint.setStrokeJoin(Paint.Join.ROUND);
    	mPaint.setStrokeCap(Paint.Cap.ROUND);
    	// This width is replaced by 8 in onSizeChanged, which runs after this setup, so strokes
    	// are drawn 8 wide.
    	mPaint.setStrokeWidth(2);
    	mPaint.setFilterBitmap(true);
    }
    
    public class MyView extends View{
    	
    	private static final float TOUCH_TOLERANCE = 4;
    	
		private int bgColour = Color.WHITE;
    	
    	private float mX, mY;
    	private float scrW, scrH;
    	private float tickW, tickH;
    	private float crossW, crossH;
    	
    	private Path mPath;
        private Paint  mBitmapPaint;
        private Canvas mCanvas;

        public MyView(Context c){
        	super(c);
        	
        	mPath = new Path();
        	mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }
        
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            
            scrW = w;
            scrH = h;
            
            String DATE_FORMAT_NOW = "dd-MM-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
            String dt = sdf.format(new Date(System.currentTimeMillis()));            
            
            // A new size discards any strokes already drawn, because the old bitmap is replaced
            // rather than copied.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            
            //---Clear BG with white
            mPaint.setColor(Color.WHITE);
            mCanvas.drawPaint(mPaint);
            
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(8);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setAntiAlias(true);
            
			// Text size is an integer twentieth of the height, so h = 660 gives 33. The x offsets
			// w - w/1.05 and w - w/3.8 put text about 5% and 74% of the way across, so with w =
			// 1050 the left column starts at 50 and the date at about 774.
			mPaint.setTextSize(h/20);
			mCanvas.drawText("Sign", (float) (w - (w/1.05)), (float)(h - (h/1.1)), mPaint);
			mCanvas.drawText("Print: "+" " + CommunicationService.CustName, (float) (w - (w/1.05)), (float)(h - (h/2.0)), mPaint);
			mCanvas.drawText("Date: "+" ("+dt+")", (float) (w - (w/3.8)), (float)(h - (h/2.0)), mPaint);
			
			// Back to STROKE so touch paths are outlined, not filled.
			mPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
        	super.onDraw(canvas);
        	
        	canvas.drawColor(bgColour);
        	// Drawn in layers: the committed bitmap, then the stroke still in progress, then the
        	// tick, cross and logo. Those three go to the screen only, so they never appear in the
        	// saved image.
        	canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        	canvas.drawPath(mPath, mPaint);
        	
        	Bitmap tick = BitmapFactory.decodeResource(getResources(), R.drawable.tick);
        	Bitmap cross = BitmapFactory.decodeResource(getResources(), R.drawable.cross);
        	Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.merlinsmall);
        	
        	canvas.drawBitmap(tick, 0, scrH - tick.getHeight(), null);
        	canvas.drawBitmap(cross, scrW - cross.getWidth(), scrH - cross.getHeight(), null);
        	canvas.drawBitmap(logo, scrW - logo.getWidth(), 0, null);
        	
        	// Button sizes are recorded on each draw. Until the first draw they are zero, so no
        	// tap can hit the tick or cross and every touch starts a stroke.
        	tickW = tick.getWidth();
        	tickH = tick.getHeight();
        	crossW = cross.getWidth();
        	crossH = cross.getHeight();
        
        } 
        
        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // Moves of under 4 pixels on both axes are ignored. Each accepted move curves to the
            // midpoint of the last and new points; for example, going from (10,10) to (16,10) adds
            // a curve that ends at (13,10).
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        private void touch_up() {
            // Ends the stroke at the last accepted point before it is copied into the bitmap.
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	// The tick is the bottom-left corner and the cross the bottom-right; the tick
                	// is checked first.
                	if (x > 0 && x < tickW && y > scrH - tickH){
                		GetSignature();
                	} else if (x > scrW - crossW && y > scrH - crossH){
                		// Replaces this view and resets the Paint, so a new onSizeChanged draws a
                		// blank, headed bitmap.
                		SignatureCapture();
                	} else{
                		touch_start(x, y);
                		invalidate();
                	}
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            return true;
        }
        
        public void GetSignature(){
        	ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
        	// PNG is lossless, so the quality value 25 has no effect on the output.
        	mBitmap.compress(Bitmap.CompressFormat.PNG, 25, stream);
        	
        	db.signatureInsert(stream.toByteArray());
        	gotSignature();
        	// With the Paint transparent, any draw before the activity closes adds nothing
        	// visible.
        	mPaint.setColor(Color.TRANSPARENT);
        	finish();
        }
    }
    
    /**
     * Affects only later strokes, since strokes already committed to the bitmap keep their colour;
     * a size change resets the colour to black.
     */
    public void colorChanged(int color) {
        mPaint.setColor(color);
    }

}
