package com.evvotix.merlinsignature;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvotix.merlinsignature.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app launched on the host, and the shop's PC program connected to it on port 8888. */
@RunWith(RobolectricTestRunner.class)
public abstract class PcSession {
    protected Host host;
    protected Socket pc;

    @Before
    public void launch() throws Exception {
        // a new app process starts with nothing confirmed
        CommunicationService.GOT_SIGNATURE = false;
        CommunicationService.GOT_PIN = false;
        host = new Host();
        host.launch();
        connect();
    }

    /** The PC program connects, as soon as the app listens. */
    protected void connect() throws Exception {
        pc = null;
        for (int i = 0; pc == null; i++) {
            try {
                pc = new Socket("localhost", CommunicationService.SERVERPORT);
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        pc.setSoTimeout(5000);
    }

    @After
    public void close() throws IOException {
        pc.close();
        host.shutdown();
    }

    protected void send(String... lines) throws IOException {
        OutputStream out = pc.getOutputStream();
        for (String line : lines) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        out.flush();
    }

    /** Reads what the app sends back until it ends with end. */
    protected byte[] reply(String end) throws IOException {
        InputStream in = pc.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        while (!new String(got.toByteArray(), StandardCharsets.ISO_8859_1).endsWith(end)) {
            got.write(in.read());
        }
        return got.toByteArray();
    }

    protected static String utf16(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_16BE), StandardCharsets.ISO_8859_1);
    }

    /**
     * Waits, with the screens standing still, until the app has stored this many order lines: their
     * broadcasts then all reach the main screen, as when lines come faster than a screen opens.
     */
    protected void stored(int lines) throws InterruptedException {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 500 && db.getAllOrderLines().size() < lines; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200); // the last line's broadcast follows its insert
    }

    /** Runs the app until the condition holds, as the PC's messages arrive on another thread. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            host.idle(50);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("the screen did not change in time");
    }

    protected Activity top() {
        return host.top();
    }

    protected boolean showing(Class<? extends Activity> screen) {
        return screen.isInstance(top());
    }

    protected static String line(int id, String part, String desc, String type, String show, String totals) {
        return "<LINE><SOPDETID>" + id + "</SOPDETID><LINENO>" + id + "</LINENO><SOPHEADID>7</SOPHEADID><PART>" + part
                + "</PART><DESC>" + desc + "</DESC><QTY>2</QTY><PRICE>3.5</PRICE><SALESORDER>SO42</SALESORDER><LINETYPE>"
                + type + "</LINETYPE><TOTAL>7</TOTAL><SHOWPRICE>" + show + "</SHOWPRICE>" + totals + "</LINE>";
    }

    protected static String line(int id, String part) {
        return line(id, part, "Widget", "S", "Y", "<ORDERTOTAL>8.4</ORDERTOTAL><SUBTOTAL>7</SUBTOTAL>");
    }

    protected static String png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    protected int rows() {
        return ((ListView) top().findViewById(R.id.order_list)).getChildCount();
    }

    /** The texts of one order row, joined by |. */
    protected String row(int i) {
        List<View> views = new ArrayList<>();
        Host.collect(((ListView) top().findViewById(R.id.order_list)).getChildAt(i), views);
        StringBuilder texts = new StringBuilder();
        for (View view : views) {
            if (view instanceof TextView) {
                texts.append('|').append(((TextView) view).getText());
            }
        }
        return texts.substring(1);
    }

    protected String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** The colour of the picture that an image view shows, at its corner. */
    protected static int shown(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(0, 0);
    }

    protected int rowImage(int i) {
        return shown(((ListView) top().findViewById(R.id.order_list)).getChildAt(i).findViewById(R.id.item_image));
    }
}
