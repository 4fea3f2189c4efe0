/*
 * Runs a TCP server on port 8888 that reads newline-terminated, tag-wrapped commands from a PC
 * client, one connection at a time, and turns each line into local database changes and broadcast
 * intents for the app's screens. The server thread reads a line, tests its ending tag against each
 * known command, and either stores order lines and images through DatabaseHandler or sends an
 * action broadcast. Signature and PIN answers travel the other way. Two inner receivers set static
 * flags when the screens report back. A later <GETSIG> or <GETPIN> line then writes the stored
 * data down the socket and clears the flag.
 */
package com.evvotix.merlinsignature;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Base64;

import com.evvotix.merlinsignature.structures.StructImage;
import com.evvotix.merlinsignature.structures.StructOrderLine;
import com.evvotix.merlinsignature.structures.StructStockImage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Started rather than bound, since onBind returns null, so screens reach it only through
 * broadcasts and the shared database.
 */
public class CommunicationService extends Service {

    /**
     * ServerSocket(port) binds this port on every local interface; if the port is already taken,
     * the bind fails and the server thread ends.
     */
    public static final int SERVERPORT = 8888;
    /**
     * Holds the latest line read from the client, and every tag check below reads it.
     */
    public String message;
    private DatabaseHandler db;
    public byte[] IMAGE_BYTES;
    /**
     * Replies are written to this socket, which points at the current connection after each line
     * is read.
     */
    public Socket tmpclient;
    /**
     * These are the broadcast actions the screens listen for. Only update-order (through
     * orderUpdate) and sync-images carry extras, while hidePrices sends update-order with none.
     */
    private static final String ACTION_UPDATE_ORDER = "com.evvotix.merlinsignature.orderupdated";
    private static final String ACTION_FINISH = "com.evvotix.merlinsignature.finish";
    private static final String ACTION_START_SIGNATURE = "com.evvotix.merlinsignature.startsignature";
    private static final String ACTION_FORCE_SIGNATURE = "com.evvotix.merlinsignature.force";
    private static final String ACTION_REQUEST_PIN = "com.evvotix.merlinsignature.requestpin";
    private static final String ACTION_SYNC_IMAGES = "com.evvotix.merlinsignature.syncimages";
    private static final String ACTION_STOCK_IMAGE = "com.evvotix.merlinsignature.stockimage";
    private static final String ACTION_IMAGE_FINISH = "com.evvotix.merlinsignature.stockimagefinish";
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy, so they live
     * exactly as long as the service.
     */
    private IntentFilter signatureConfirmedFilter = new IntentFilter(SignatureConfirmed.ACTION_SIGNATURE_CONFIRMED);
    private SignatureConfirmed signatureConfirmedReceiver = new SignatureConfirmed();
    private IntentFilter gotPINFilter = new IntentFilter(GotPIN.ACTION_GOT_PIN);
    private GotPIN gotPINReceiver = new GotPIN();
    /**
     * Set by SignatureConfirmed and cleared as a <GETSIG> reply starts, so each confirmation
     * releases the signature at most once.
     */
    public static boolean GOT_SIGNATURE;
    /**
     * Customer name taken from the latest <SIGNATURE> line; a line without a <NAME> tag leaves the
     * previous value in place.
     */
    public static String CustName = "";
    public static int Sopheadid;
    /**
     * Raised by GotPIN and cleared when a <GETPIN> reply is written; PIN holds the value to send.
     */
    public static boolean GOT_PIN;
    public static String PIN = "";
    /**
     * Assigned on the server thread and closed in onDestroy to stop that thread.
     */
    private ServerSocket serverSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        db = new DatabaseHandler(this);
        // Order lines left from an earlier run are removed, so the screens start with an empty
        // order.
        db.removeAllOrderLines();


        registerReceiver(signatureConfirmedReceiver, signatureConfirmedFilter);
        registerReceiver(gotPINReceiver, gotPINFilter);
        
        //Start the socket server thread
        serverThread = new Thread(null, socketServer, "Background");
        // accept and readLine block, so the socket work runs on its own thread instead of the main
        // thread.
        serverThread.start();
    }
    
    private Runnable socketServer = new Runnable() {
        public void run() {

            try {
                // A bind failure falls to the outer catch, and the thread ends without serving
                // anything.
                serverSocket = new ServerSocket(SERVERPORT);
                
                // Clients are served strictly one at a time, because the next accept runs only
                // after the current connection's read loop ends and its socket is closed.
                while(true) {
                    // A failure to accept ends the server thread
                    Socket client = serverSocket.accept();
                    try {

                            // Decodes with the platform default charset, and each command must fit
                            // on one line.
                            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));

                            String tmpMessage = "";
                            // Reading stops when the client closes its side and readLine returns
                            // null, or after <QUIT> has closed the socket.
                            while (!client.isClosed() && (tmpMessage = in.readLine()) != null) {
                                message = tmpMessage;

                                // The totals are reset for every line; only the line, amend and
                                // delete commands set them before calling orderUpdate.
                                Double subtotal = 0.00;
                                Double total = 0.00;
                                // Inside the loop readLine has already returned non-null, so every
                                // line points tmpclient at this connection.
                                if(tmpMessage != null){
                                    tmpclient = client;
                                }

                                // The checks are independent ifs rather than an else chain. Every
                                // tag starts with '<' and none contains another '<', so no tag is
                                // a suffix of another and at most one check matches a line. A
                                // <GETSIG> sent before confirmation gets no reply at all.
                                if(message.endsWith("<GETSIG>") && GOT_SIGNATURE){
                                    //send the signature data back
                                        GOT_SIGNATURE = false;
                                        // The flag is cleared before the write, so a failed write
                                        // loses this signature until another confirmation arrives.
                                        try {
                                            byte[] sig = db.getSignature();
                                            DataOutputStream out = new DataOutputStream(tmpclient.getOutputStream());
                                            // writeBytes keeps only the low byte of each char, so
                                            // the start and end markers go out as single bytes
                                            // around the raw signature bytes.
                                            out.writeBytes("<<START>>");
                                            out.write(sig);
                                            out.writeBytes("<<END>>");

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                }
                                // A force request is ignored while a confirmed signature is still
                                // waiting to be collected.
                                if(message.endsWith("<GETSIGFORCE>") && !GOT_SIGNATURE){
                                    //Force signature, so send a broadcast to say so
                                    forceSignature();
                                }
                                if(message.endsWith("<SIGNATURE>")){
                                    // A Signature is being requested, First check for a CustName

                                   if(message.contains("<NAME>")){
                                       String s = "<NAME>";
                                       String e = "</NAME>";

                                       // Example: for "<NAME>ABC</NAME><SIGNATURE>", the substring
                                       // runs from the first opening tag up to the first closing
                                       // tag, giving "<NAME>ABC", and replace strips the tag to
                                       // leave "ABC". If "</NAME>" is missing, indexOf returns -1
                                       // and substring throws, which drops the connection in the
                                       // catch below.
                                       CustName = message.substring(message.indexOf(s,0), message.indexOf(e,0)).replace(s,"");

                                   }
                                   //Send a broadcast so the signature screen is opened.
                                   startSignature();
                                }
                                // The PIN is sent only after GotPIN has raised GOT_PIN; an earlier
                                // <GETPIN> gets no reply.
                                if(message.endsWith("<GETPIN>") && GOT_PIN){
                                    GOT_PIN = false;
                                    try{
                                        DataOutputStream out = new DataOutputStream(tmpclient.getOutputStream());
                                        // writeChars sends two bytes per character, high byte
                                        // first, unlike the single-byte writeBytes used for the
                                        // signature.
                                        out.writeChars("<PIN>" + PIN + "</PIN>");
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // This only asks the screens for a PIN. The answer comes back
                                // through GotPIN and leaves the device on a later <GETPIN>.
                                if(message.endsWith("<PIN>")){
                                    //Get the pin from user.
                                    requestPIN();
                                }
                                // Every field except SUBTOTAL must be present. A missing closing
                                // tag, or number text that Integer.valueOf or Double.parseDouble
                                // rejects, throws and ends this connection through the catch
                                // below.
                                if(message.endsWith("</LINE>")) {

                                    String s = "<LINE>";
                                    String e = "</LINE>";

                                    // Each field uses the same extraction: take the substring from
                                    // the first opening tag to the first closing tag, then remove
                                    // the opening tag. For "<LINE><SOPDETID>7</SOPDETID>…</LINE>",
                                    // the inner text is parsed again and sopdetid becomes 7.
                                    String line = message.substring(message.indexOf(s, 0), message.indexOf(e, 0)).replace(s, "");
                                    s = "<SOPDETID>";
                                    e = "</SOPDETID>";
                                    int sopdetid = Integer.valueOf(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                    s = "<LINENO>";
                                    e = "</LINENO>";
                                    int linenumber = Integer.valueOf(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                    s = "<SOPHEADID>";
                                    e = "</SOPHEADID>";
                                    int sopheadid = Integer.valueOf(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                    s = "<PART>";
                                    e = "</PART>";
                                    String part = line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, "");
                                    s = "<DESC>";
                                    e = "</DESC>";
                                    String desc = line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, "");
                                    s = "<QTY>";
                                    e = "</QTY>";
                                    Double qty = Double.parseDouble(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                    s = "<PRICE>";
                                    e = "</PRICE>";
                                    Double price = Double.parseDouble(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                    s = "<SALESORDER>";
                                    e = "</SALESORDER>";
                                    String saleorder = line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, "");
                                    s = "<LINETYPE>";
                                    e = "</LINETYPE>";
                                    String linetype = line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, "");
                                    s = "<TOTAL>";
                                    e = "</TOTAL>";
                                    Double linetotal = Double.parseDouble(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                    s = "<SHOWPRICE>";
                                    e = "</SHOWPRICE>";
                                    String showprice = line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, "");
                                    s = "<ORDERTOTAL>";
                                    e = "</ORDERTOTAL>";
                                    total = Double.parseDouble(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                    // Without a <SUBTOTAL> tag the subtotal equals the order
                                    // total, so <ORDERTOTAL>12.5</ORDERTOTAL> alone gives 12.5 for
                                    // both.
                                    subtotal = total;
                                    if (line.contains("<SUBTOTAL>")) {
                                        s = "<SUBTOTAL>";
                                        e = "</SUBTOTAL>";
                                        subtotal = Double.parseDouble(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                    }
                                    StructOrderLine lines = new StructOrderLine();
                                    lines.setID(sopdetid);
                                    lines.setLineNo(linenumber);
                                    lines.setSopheadid(sopheadid);
                                    lines.setPart(part);
                                    lines.setDesc(desc);
                                    lines.setQty(qty);
                                    lines.setPrice(price);
                                    lines.setSalesOrder(saleorder);
                                    lines.setLineType(linetype);
                                    lines.setTotal(linetotal);
                                    lines.setShowPrice(showprice);

                                    // The row is stored before the update broadcast goes out, so
                                    // the database already holds it when the screens are told.
                                    db.orderLineInsert(lines);
                                    orderUpdate(saleorder, subtotal, total);
                                }
                                    // A void clears the stored lines and sends the finish
                                    // broadcast through finishOrder, with no image sync and no
                                    // socket close.
                                    if (message.endsWith("</VOID>")) {
                                        //Order voided, clear it.
                                        finishOrder();
                                    }
                                    //Check for amended line sent from pc app
                                    if (message.endsWith("</AMENDLINE>")) {
                                        // Unlike a new line, an amend requires SUBTOTAL. Only id,
                                        // qty, price and total are set on the struct, and the
                                        // broadcast carries an empty sales order.
                                        String s = "<AMENDLINE>";
                                        String e = "</AMENDLINE>";
                                        String line = message.substring(message.indexOf(s, 0), message.indexOf(e, 0)).replace(s, "");
                                        s = "<SOPDETID>";
                                        e = "</SOPDETID>";
                                        int id = Integer.valueOf(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                        s = "<QTY>";
                                        e = "</QTY>";
                                        Double qty = Double.parseDouble(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                        s = "<PRICE>";
                                        e = "</PRICE>";
                                        Double price = Double.parseDouble(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                        s = "<TOTAL>";
                                        e = "</TOTAL>";
                                        Double linetotal = Double.parseDouble(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                        s = "<ORDERTOTAL>";
                                        e = "</ORDERTOTAL>";
                                        total = Double.parseDouble(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                        s = "<SUBTOTAL>";
                                        e = "</SUBTOTAL>";
                                        subtotal = Double.parseDouble(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                        StructOrderLine lines = new StructOrderLine();
                                        lines.setID(id);
                                        lines.setQty(qty);
                                        lines.setPrice(price);
                                        lines.setTotal(linetotal);
                                        db.orderLineUpdate(lines);
                                        orderUpdate("", subtotal, total);
                                    }
                                    if (message.endsWith("</DELETELINE>")) {
                                        //Delete line.
                                        String s = "<DELETELINE>";
                                        // Only SOPDETID is read; the message carries no totals, so
                                        // the update broadcast sends zeros.
                                        String e = "</DELETELINE>";
                                        String line = message.substring(message.indexOf(s, 0), message.indexOf(e, 0)).replace(s, "");
                                        s = "<SOPDETID>";
                                        e = "</SOPDETID>";
                                        int id = Integer.valueOf(line.substring(line.indexOf(s, 0), line.indexOf(e, 0)).replace(s, ""));
                                        db.orderLineDelete(id);
                                        orderUpdate("", 0.00, 0.00);
                                    }
                                    // Each sync command clears its own table and then broadcasts
                                    // enabled=true. <FINISH> later sends enabled=false.
                                    if (message.endsWith("<SYNCSTOCK>")) {
                                        db.removeAllStockImages();
                                        syncImages(true);
                                    }
                                    if (message.endsWith("<SYNCIMAGES>")) {
                                        db.removeAllImages();
                                        syncImages(true);
                                    }
                                    if (message.endsWith("</STOCKIMAGE>")) {
                                        //PC is sending a Stock Image to store
                                        String s = "<PART>";
                                        String e = "</PART>";
                                        // PART and REPLACE are searched across the whole message,
                                        // and their first occurrences are used.
                                        String part = message.substring(message.indexOf(s, 0), message.indexOf(e, 0)).replace(s, "");
                                        s = "<STOCKIMAGE>";
                                        e = "</STOCKIMAGE>";
                                        String imagestring = message.substring(message.indexOf(s, 0), message.indexOf(e, 0)).replace(s, "");
                                        String replace = "FALSE";
                                        if (message.contains("<REPLACE>")) {
                                            s = "<REPLACE>";
                                            e = "</REPLACE>";
                                            replace = message.substring(message.indexOf(s, 0), message.indexOf(e, 0)).replace(s, "");
                                        }
                                        // Only the exact text TRUE removes the part's earlier
                                        // image before the insert; any other value, or no tag,
                                        // inserts directly.
                                        if (replace.equals("TRUE")) {
                                            db.removeStockImage(part);
                                        }
                                        // Base64.DEFAULT ignores line breaks in the text.
                                        // Malformed input throws IllegalArgumentException, which
                                        // the catch below turns into a dropped connection.
                                        byte[] image = Base64.decode(imagestring.getBytes(), Base64.DEFAULT);

                                        StructStockImage img = new StructStockImage();
                                        img.setPart(part);
                                        img.setImage(image);
                                        db.stockImageInsert(img);
                                    }
                                    if (message.endsWith("</IMAGE>")) {
                                        String s = "<IMAGE>";
                                        String e = "</IMAGE>";
                                        // Unlike a stock image, a plain image has no part tag;
                                        // only the decoded bytes are stored.
                                        String imgstring = message.substring(message.indexOf(s, 0), message.indexOf(e, 0)).replace(s, "");
                                        byte[] image = Base64.decode(imgstring.getBytes(), Base64.DEFAULT);
                                        StructImage i = new StructImage();
                                        i.setImage(image);
                                        db.imageInsert(i);
                                    }
                                    if (message.endsWith("<FINISH>")) {
                                        // The order is cleared and the finish broadcast sent
                                        // before syncing is switched off.
                                        finishOrder();
                                        syncImages(false);
                                    }
                                    if (message.endsWith("<HIDEPRICES>")) {
                                        // Prices are hidden in the database first, then an update
                                        // broadcast goes out with no extras.
                                        hidePrices();
                                    }
                                    if (message.endsWith("</SHOWIMAGE>")) {
                                        //PC is sending a Stock Image to display
                                        String s = "<SHOWIMAGE>";
                                        String e = "</SHOWIMAGE>";
                                        String imagestring = message.substring(message.indexOf(s, 0), message.indexOf(e, 0)).replace(s, "");
                                        byte[] image = Base64.decode(imagestring.getBytes(), Base64.DEFAULT);
                                        // The decoded bytes are placed in the shared Image
                                        // instance, and then the broadcast asks for them to be
                                        // shown.
                                        Image img = Image.getInstance();
                                        img.SetImage(image);

                                        showStockImage();
                                    }
                                    if (message.endsWith("<STOCKIMAGEFINISH>")) {
                                        // Only broadcasts; the image held in the Image instance is
                                        // left unchanged here.
                                        finishImage();
                                    }
                                if (message.endsWith("<QUIT>")) {
                                    // Clearing the order first means the screens get the finish
                                    // broadcast before the socket closes. The isClosed test then
                                    // stops the loop, and the close in finally adds nothing.
                                    finishOrder();
                                    client.close();
                                }
                            }


                    } catch (Exception e) {
                        // Any parse or I/O error on this connection is logged and the connection
                        // dropped; the outer loop then goes on to accept the next client.
                        e.printStackTrace();
                    } finally {
                        try {
                            client.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // Reached when binding fails or accept throws, as it does once onDestroy closes
                // the server socket; the thread then ends.
                e.printStackTrace();
            }

        }

    };

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is refused by returning null, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again, clears the order lines and restarts the server thread.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        unregisterReceiver(signatureConfirmedReceiver);
        unregisterReceiver(gotPINReceiver);
        try {
            // Closing the socket makes the blocked accept throw, which ends the server thread
            // through its outer catch.
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static handle to the server thread, replaced each time onCreate runs.
     */
    public static Thread serverThread;

    /**
     * Receives the PIN entered on a screen and holds it for the next <GETPIN>.
     */
    private class GotPIN extends BroadcastReceiver {
        public static final String ACTION_GOT_PIN = "com.evvotix.merlinsignature.gotpin";

        @Override
        public void onReceive(Context context, Intent i) {
            // A missing "pin" extra leaves PIN null, and string concatenation would then send the
            // text "null" inside the tags.
            PIN = i.getStringExtra("pin");
            GOT_PIN = true;
        }
    }

    /**
     * Marks a drawn signature as ready; the bytes themselves are read from the database when
     * <GETSIG> arrives.
     */
    private class SignatureConfirmed extends BroadcastReceiver {
        public static final String ACTION_SIGNATURE_CONFIRMED = "com.evvotix.merlinsignature.signatureconfirmed";

        @Override
        public void onReceive(Context context, Intent i) {
            GOT_SIGNATURE = true;
        }
    }

    /**
     * Totals travel as Double extras. A new line passes its real sales order, while amend and
     * delete pass an empty string.
     */
    private void orderUpdate(String saleOrder, Double subtotal, Double total) {
        Intent broadcastIntent = new Intent(ACTION_UPDATE_ORDER);
        broadcastIntent.putExtra("salesorder", saleOrder);
        broadcastIntent.putExtra("subtotal", subtotal);
        broadcastIntent.putExtra("total", total);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The stored lines are removed before the finish broadcast, so the screens see an empty order
     * when they react to it.
     */
    private void finishOrder() {
        db.removeAllOrderLines();
        Intent broadcastIntent = new Intent(ACTION_FINISH);
        sendBroadcast(broadcastIntent);
    }
    private void startSignature() {
        Intent broadcastIntent = new Intent(ACTION_START_SIGNATURE);
        sendBroadcast(broadcastIntent);
    }
    private void forceSignature() {
        Intent broadcastIntent = new Intent(ACTION_FORCE_SIGNATURE);
        sendBroadcast(broadcastIntent);
    }
    private void requestPIN(){
        Intent broadcastIntent = new Intent(ACTION_REQUEST_PIN);
        sendBroadcast(broadcastIntent);
    }
    /**
     * Called with true by the sync commands and with false by <FINISH>.
     */
    private void syncImages(boolean enabled){
        Intent broadcastIntent = new Intent(ACTION_SYNC_IMAGES);
        broadcastIntent.putExtra("enabled", enabled);
        sendBroadcast(broadcastIntent);
    }
    private void hidePrices(){
        db.hidePrices();
        Intent broadcastIntent = new Intent(ACTION_UPDATE_ORDER);
        sendBroadcast(broadcastIntent);
    }
    private void showStockImage(){
        Intent broadcastIntent = new Intent(ACTION_STOCK_IMAGE);
        sendBroadcast(broadcastIntent);
    }
    /**
     * Sent on <STOCKIMAGEFINISH>; it carries no extras.
     */
    private void finishImage() {
        Intent broadcastIntent = new Intent(ACTION_IMAGE_FINISH);
        sendBroadcast(broadcastIntent);
    }

}
