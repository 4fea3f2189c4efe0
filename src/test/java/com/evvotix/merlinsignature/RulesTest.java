/*
 * Checks the rules under the jobs in the same way as JobsTest: send the PC's messages, await the
 * screen, then read rows, totals, drawn pixels or the socket's reply.
 */
package com.evvotix.merlinsignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The rules that the jobs rest on: row designs, totals, stock images, replies, the signature's buttons. */
public class RulesTest extends PcSession {

    @Test
    public void rowsWithoutPricesShowStockImagesAndMessageLines() throws Exception {
        // SHOWPRICE N drops price and line total from both rows; the message line, with no part,
        // shows the messageline drawable instead of a stock picture, and joins just three texts.
        send("<SYNCSTOCK>", "<PART>P1</PART><STOCKIMAGE>" + png(Color.RED) + "</STOCKIMAGE>", "<FINISH>",
                line(1, "P1", "Widget", "S", "N", "<ORDERTOTAL>8.4</ORDERTOTAL>"),
                line(2, "", "Deliver Friday", "M", "N", "<ORDERTOTAL>8.4</ORDERTOTAL>"));
        stored(2);
        await(() -> showing(Order.class) && rows() == 2);
        assertEquals("P1|Widget|Qty: 2.00", row(0));
        assertEquals(Color.RED, rowImage(0));
        assertEquals("|Deliver Friday|", row(1));
        int messageline = BitmapFactory.decodeResource(top().getResources(), R.drawable.messageline).getPixel(0, 0);
        assertEquals(messageline, rowImage(1));
        assertEquals(View.INVISIBLE, top().findViewById(R.id.total_text).getVisibility());
    }

    @Test
    public void lineWithoutSubtotalUsesTheOrderTotal() throws Exception {
        // No SUBTOTAL tag, so the subtotal falls back to ORDERTOTAL: 8.4 shown as 8.40.
        send(line(1, "P1", "Widget", "S", "Y", "<ORDERTOTAL>8.4</ORDERTOTAL>"));
        await(() -> showing(Order.class) && rows() == 1);
        assertEquals("Subtotal: \u00a38.40", text(R.id.subtotal_text));
    }

    @Test
    public void replacedStockImageLeavesOnePictureForThePart() throws Exception {
        // The second P1 picture, marked REPLACE, is the one the P1 row shows, and the order still
        // has just its two rows.
        send("<SYNCSTOCK>", "<PART>P1</PART><STOCKIMAGE>" + png(Color.RED) + "</STOCKIMAGE>",
                "<PART>P1</PART><REPLACE>TRUE</REPLACE><STOCKIMAGE>" + png(Color.GREEN) + "</STOCKIMAGE>", "<FINISH>",
                line(1, "P1"), line(2, "P2"));
        stored(2);
        await(() -> showing(Order.class) && rows() == 2);
        assertEquals(Color.GREEN, rowImage(0));
        assertTrue(row(1).startsWith("P2|"));
    }

    @Test
    public void nothingIsSentBackBeforeConfirmationAndAnEmptyPinIsSentEmpty() throws Exception {
        // GETSIG and GETPIN come before anything is confirmed; the first bytes read later are the
        // PIN reply itself, so neither sent anything. Send with no digits keyed gives an empty
        // PIN.
        send("<GETSIG>", "<GETPIN>", "<PIN>");
        await(() -> showing(PinEntry.class));
        host.tap("Send");
        await(() -> showing(MainActivity.class));
        send("<GETPIN>");
        assertEquals("<PIN></PIN>", new String(reply(utf16("</PIN>")), StandardCharsets.UTF_16BE));
    }

    @Test
    public void crossClearsTheDrawingAndOnlyTheTickSavesIt() throws Exception {
        send("<SIGNATURE>");
        await(() -> showing(Signature.class));
        host.touch(300, 300, 400, 300, 500, 300);
        assertEquals(Color.BLACK, host.draw().getPixel(400, 300));
        // The cross at (1230, 760) wipes the drawing; touches at (640, 760) and (1230, 300) leave
        // the screen open, and only the tick at (40, 760) saves the now blank pad.
        host.touch(1230, 760);
        await(() -> host.draw().getPixel(400, 300) == Color.WHITE);
        host.touch(640, 760);
        host.touch(1230, 300);
        assertTrue(showing(Signature.class));
        host.touch(40, 760);
        await(() -> showing(MainActivity.class));
        send("<GETSIG>");
        assertEquals(Color.WHITE, JobsTest.signature(reply("<<END>>")).getPixel(400, 300));
    }
}
