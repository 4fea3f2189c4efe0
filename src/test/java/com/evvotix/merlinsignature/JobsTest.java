/*
 * Runs each job as the PC and the customer would: each test starts from PcSession's fresh launch
 * and connected socket, writes tagged messages, then steps the app with await or host.idle until
 * the expected screen shows. The app reads messages on another thread, so every check after a send
 * sits behind an await.
 */
package com.evvotix.merlinsignature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evvotix.merlinsignature.structures.StructImage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/** One test for each job of the app, driven as the PC program and the customer drive it. */
public class JobsTest extends PcSession {

    @Test
    public void startShowsMainScreenServesPortAndKeepsScreenAndWifiOn() throws Exception {
        assertTrue(showing(MainActivity.class));
        assertTrue(pc.isConnected());
        assertTrue((top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The Wi-Fi lock is a private MainActivity field, read by reflection; renaming that field
        // breaks this test.
        java.lang.reflect.Field lock = MainActivity.class.getDeclaredField("wifiLock");
        lock.setAccessible(true);
        assertTrue(((WifiManager.WifiLock) lock.get(top())).isHeld());
    }

    @Test
    public void slideshowShowsPicturesInTurnAndATapShowsTheNext() throws Exception {
        // Ends the setup's launch, so the pictures are stored before the fresh launch below reads
        // them.
        close();
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        for (int color : new int[] {Color.RED, Color.GREEN}) {
            StructImage image = new StructImage();
            image.setImage(Base64.getDecoder().decode(png(color)));
            db.imageInsert(image);
        }
        launch();
        View bg = top().findViewById(R.id.bg);
        // Red, inserted first, shows first and still shows at 9 s; green shows by 10 s; a tap then
        // moves on at once, wrapping from the last picture to the first.
        assertEquals(Color.RED, shown(bg));
        host.idle(9000);
        assertEquals(Color.RED, shown(bg));
        host.idle(1000);
        assertEquals(Color.GREEN, shown(bg));
        host.touch(640, 400);
        assertEquals(Color.RED, shown(bg));
    }

    @Test
    public void showOrderListsLinesAndTotals() throws Exception {
        send(line(2, "P2", "Deliver Friday", "M", "Y", "<ORDERTOTAL>5</ORDERTOTAL><SUBTOTAL>4</SUBTOTAL>"),
                line(1, "P1"));
        stored(2);
        await(() -> showing(Order.class) && rows() == 2);
        assertEquals("P1|Widget|Qty: 2.00|3.50|Total: 7.00", row(0));
        // A message line shows only its description and leaves its other four texts empty, though
        // a part was sent with it.
        assertEquals("|Deliver Friday|||", row(1));
        assertEquals("Sales Order: SO42", text(R.id.so_text));
        assertEquals("Subtotal: \u00a37.00", text(R.id.subtotal_text));
        assertEquals("Total (inc VAT): \u00a38.40", text(R.id.total_text));
    }

    @Test
    public void amendLineChangesTheLineAndTotals() throws Exception {
        send(line(1, "P1"));
        await(() -> showing(Order.class) && rows() == 1);
        // The amend finds the line by its SOPDETID and carries the new quantity, line total and
        // order totals.
        send("<AMENDLINE><SOPDETID>1</SOPDETID><QTY>3</QTY><PRICE>3.5</PRICE><TOTAL>10.5</TOTAL>"
                + "<ORDERTOTAL>12.6</ORDERTOTAL><SUBTOTAL>10.5</SUBTOTAL></AMENDLINE>");
        // Waits for the new quantity, as the amend is applied on the app's reading thread.
        await(() -> row(0).contains("Qty: 3.00"));
        assertEquals("P1|Widget|Qty: 3.00|3.50|Total: 10.50", row(0));
        assertEquals("Subtotal: \u00a310.50", text(R.id.subtotal_text));
        assertEquals("Total (inc VAT): \u00a312.60", text(R.id.total_text));
    }

    @Test
    public void deleteLineRemovesIt() throws Exception {
        send(line(1, "P1"), line(2, "P2"));
        stored(2);
        await(() -> showing(Order.class) && rows() == 2);
        send("<DELETELINE><SOPDETID>1</SOPDETID></DELETELINE>");
        await(() -> rows() == 1);
        assertTrue(row(0).startsWith("P2|"));
    }

    @Test
    public void hidePricesDropsPricesAndTotals() throws Exception {
        send(line(1, "P1"));
        await(() -> showing(Order.class) && rows() == 1);
        send("<HIDEPRICES>");
        // row() skips views that are not visible, so the hidden price and line total drop out of
        // the row; the totals turn invisible, not gone.
        await(() -> top().findViewById(R.id.text_price) == null);
        assertEquals("P1|Widget|Qty: 2.00", row(0));
        assertEquals(View.INVISIBLE, top().findViewById(R.id.subtotal_text).getVisibility());
        assertEquals(View.INVISIBLE, top().findViewById(R.id.total_text).getVisibility());
    }

    @Test
    public void voidOrQuitEndsTheOrder() throws Exception {
        send(line(1, "P1"), line(2, "P2"));
        stored(2);
        await(() -> showing(Order.class) && rows() == 2);
        send("</VOID>");
        await(() -> showing(MainActivity.class));
        pc.shutdownOutput(); // the PC leaves without QUIT: the app lets the connection go
        assertEquals(-1, pc.getInputStream().read());
        pc.close();
        // A fresh connection is accepted after the first one has ended.
        connect();
        send(line(1, "P1"));
        await(() -> showing(Order.class) && rows() == 1);
        send("<QUIT>"); // ends the order at once, and the connection with it
        await(() -> showing(MainActivity.class));
        assertEquals(-1, pc.getInputStream().read());
        // After QUIT no order lines are left stored.
        assertTrue(new DatabaseHandler(top()).getAllOrderLines().isEmpty());
    }

    @Test
    public void signatureIsDrawnSavedAndSentBack() throws Exception {
        send("<NAME>Ann</NAME><SIGNATURE>");
        await(() -> showing(Signature.class));
        // The name is kept in a static field of CommunicationService.
        assertEquals("Ann", CommunicationService.CustName);
        // A stroke along y = 300 from x = 300 to 500; the tap at (40, 760) is the tick that saves
        // it.
        host.touch(300, 300, 400, 300, 500, 300);
        host.touch(40, 760);
        await(() -> showing(MainActivity.class));
        send("<GETSIG>");
        Bitmap signature = signature(reply("<<END>>"));
        // Black on the stroke and white 100 px above it: the saved picture keeps the screen's
        // coordinates.
        assertEquals(Color.BLACK, signature.getPixel(400, 300));
        assertEquals(Color.WHITE, signature.getPixel(400, 200));
    }

    @Test
    public void forcedSignatureSavesTheDrawingSoFar() throws Exception {
        send("<SIGNATURE>");
        await(() -> showing(Signature.class));
        host.touch(300, 300, 400, 300, 500, 300);
        // Sent without the tick, while the drawing is unfinished.
        send("<GETSIGFORCE>");
        await(() -> showing(MainActivity.class));
        send("<GETSIG>");
        assertEquals(Color.BLACK, signature(reply("<<END>>")).getPixel(400, 300));
    }

    @Test
    public void pinIsKeyedAndSentBack() throws Exception {
        send("<PIN>");
        await(() -> showing(PinEntry.class));
        // Clear wipes the 1 keyed before it, leaving 42.
        for (String key : new String[] {"1", "Clear", "4", "2"}) {
            assertTrue(host.tap(key));
        }
        assertEquals("42", text(R.id.textpin));
        host.tap("Send");
        await(() -> showing(MainActivity.class));
        send("<GETPIN>");
        // reply() matches its end marker as ISO-8859-1 text, so the UTF-16BE marker is first
        // turned into those same bytes by utf16().
        assertEquals("<PIN>42</PIN>", new String(reply(utf16("</PIN>")), StandardCharsets.UTF_16BE));
    }

    @Test
    public void syncedPicturesReplaceTheOldAndShowAtOnce() throws Exception {
        View bg = top().findViewById(R.id.bg);
        // A first sync of one yellow picture, shown once FINISH arrives.
        send("<SYNCIMAGES>", "<IMAGE>" + png(Color.YELLOW) + "</IMAGE>", "<FINISH>");
        await(() -> ((ImageView) bg).getDrawable() != null && shown(bg) == Color.YELLOW);
        send("<SYNCIMAGES>");
        View bar = top().findViewById(R.id.progressBar1);
        await(() -> bar.getVisibility() == View.VISIBLE);
        send("<IMAGE>" + png(Color.RED) + "</IMAGE>", "<IMAGE>" + png(Color.GREEN) + "</IMAGE>", "<FINISH>");
        await(() -> bar.getVisibility() == View.INVISIBLE);
        // the slideshow goes on from its place, now in the new pictures
        int first = shown(bg);
        assertTrue(first == Color.RED || first == Color.GREEN);
        host.idle(10000);
        // RED + GREEN - first gives the other colour, e.g. GREEN when first is RED, so 10 s later
        // the other new picture shows, not yellow.
        assertEquals(Color.RED + Color.GREEN - first, shown(bg));
    }

    @Test
    public void syncedStockImageShowsOnItsPartsRows() throws Exception {
        send("<SYNCSTOCK>", "<PART>P1</PART><STOCKIMAGE>" + png(Color.RED) + "</STOCKIMAGE>", "<FINISH>",
                line(1, "P1"), line(2, "P2"));
        stored(2);
        await(() -> showing(Order.class) && rows() == 2);
        assertEquals(Color.RED, rowImage(0));
        // A part with no stock picture shows the noimage drawable, compared by its corner pixel.
        int noimage = BitmapFactory.decodeResource(top().getResources(), R.drawable.noimage).getPixel(0, 0);
        assertEquals(noimage, rowImage(1));
        assertEquals("P1|Widget|Qty: 2.00|3.50|Total: 7.00", row(0));
    }

    @Test
    public void shownStockImageFillsItsScreenUntilFinished() throws Exception {
        // SHOWIMAGE opens a screen of the picture alone, until STOCKIMAGEFINISH returns to the
        // main screen.
        send("<SHOWIMAGE>" + png(Color.BLUE) + "</SHOWIMAGE>");
        await(() -> showing(StockImage.class));
        assertEquals(Color.BLUE, shown(top().findViewById(R.id.img_stock)));
        send("<STOCKIMAGEFINISH>");
        await(() -> showing(MainActivity.class));
    }

    static Bitmap signature(byte[] reply) {
        // ISO-8859-1 maps each byte to one char, so the markers' char lengths are the byte counts
        // used to cut out the PNG; reply() has stopped right after <<END>>.
        String text = new String(reply, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("<<START>>"));
        byte[] png = Arrays.copyOfRange(reply, "<<START>>".length(), reply.length - "<<END>>".length());
        assertNotEquals(0, png.length);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
