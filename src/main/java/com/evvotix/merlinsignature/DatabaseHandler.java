/*
 * Stores an order's lines, slideshow images, per-part stock images and one signature in a local
 * SQLite database that Android creates at version 3 on first use. Each data method opens the
 * database, runs one query or statement, and closes it again, so no connection is kept between
 * calls. Order lines are written one at a time and read back ordered by line number, each joined
 * to the stock image for its part. The insertStmt and updateStmt fields are compiled again and
 * closed in every method that uses them, so they carry nothing from one call to the next.
 */
package com.evvotix.merlinsignature;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.evvotix.merlinsignature.structures.StructImage;
import com.evvotix.merlinsignature.structures.StructOrderLine;
import com.evvotix.merlinsignature.structures.StructStockImage;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
 
	/**
	 * Raising this makes Android call onUpgrade on existing installs, and onUpgrade only acts when
	 * the new version is 3.
	 */
	private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "MBSdbV1";
    private static final String TABLE_SOPLINE = "sopline";
    private static final String TABLE_ORDERTOTAL = "ordertotal";
    private static final String TABLE_ORDERSUBTOTAL = "ordersubtotal";
    private static final String TABLE_IMAGES = "images";
    private static final String TABLE_STOCKIMAGES = "stockimages";
    private static final String KEY_ID = "_id";
    private static final String KEY_LINE = "line_no";
    private static final String KEY_SOPHEADID = "sopheadid";
    public static final String KEY_PART = "part";  
    private static final String KEY_DESC = "desc";
    private static final String KEY_QTY = "qty";
    private static final String KEY_PRICE = "price";
    private static final String KEY_SHOWPRICE = "show_price";
    private static final String KEY_SALESORDER = "sales_order";
    private static final String KEY_LINETYPE = "line_type";
    private static final String KEY_TOTAL = "total";
    private static final String IMAGES_ID = "_id";
    private static final String IMAGES_IMAGE = "image";
    private static final String IMAGES_NO = "image_no";
    private static final String ORDERTOTAL_TOTAL = "total";
    private static final String ORDERSUBTOTAL_TOTAL = "subtotal";
    private static final String STOCKIMAGES_ID = "_id";
    private static final String STOCKIMAGES_IMAGE = "image";
    private static final String STOCKIMAGES_PART = "part";
    /**
     * Holds at most one row, because signatureInsert empties the table before each insert.
     */
    private static final String TABLE_SIGNATURE_CREATE = "CREATE TABLE signature (image BLOB);";
    /**
     * Shared by the insert methods: each call compiles a fresh statement into this field and
     * closes it before returning.
     */
    private SQLiteStatement insertStmt;
    private SQLiteStatement updateStmt;
    /**
     * The column order matters because getAllOrderLines reads sopline.* by position, from 0 for
     * _id to 10 for total.
     */
    private static final String SOPLINE_CREATE = 
        "CREATE TABLE sopline(_id INTEGER PRIMARY KEY," +    
        "line_no INT," +
        "sopheadid INT," +
        "part TEXT," +
        "desc TEXT," +
        "qty DOUBLE," +
        "price DOUBLE," +
        "show_price TEXT," +
        "sales_order TEXT," +
        "line_type TEXT," +
        "total DOUBLE" + ");";  
    private static final String IMAGES_CREATE = 
	        " CREATE TABLE images" + "(" +
			"_id INTEGER PRIMARY KEY," +
			"image_no INTEGER," +
			"image BLOB" + ");";
    private static final String ORDERTOTAL_CREATE =
	        "CREATE TABLE ordertotal" +
	        "(" +
	        "total DOUBLE" + ");";
    private static final String ORDERSUBTOTAL_CREATE =
	        "CREATE TABLE ordersubtotal" +
	        "(" +
	        "subtotal DOUBLE" + ");";
    private static final String STOCKIMAGES_CREATE = 
	        " CREATE TABLE stockimages" + "(" +
			"_id INTEGER PRIMARY KEY," +
			"part TEXT," +
			"image BLOB" + ");";
	/**
	 * The index on part serves both the join in getAllOrderLines and the delete by part in
	 * removeStockImage.
	 */
	private static final String STOCKIMAGES_INDEX_CREATE = 
			"CREATE INDEX idx_stockimages1 ON stockimages (part);";
    
	/**
	 * Nothing is opened here; the helper creates or upgrades the file on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);  
    }

    @Override
    public void onCreate(SQLiteDatabase db) {        
        // Runs only when the database file does not exist yet and creates every table at the
        // current schema, including signature, so a fresh install never goes through onUpgrade.
        db.execSQL(SOPLINE_CREATE);
        db.execSQL(IMAGES_CREATE);
        db.execSQL(STOCKIMAGES_CREATE);
        db.execSQL(STOCKIMAGES_INDEX_CREATE);
        db.execSQL(ORDERTOTAL_CREATE);
        db.execSQL(ORDERSUBTOTAL_CREATE);
        db.execSQL(TABLE_SIGNATURE_CREATE);
    }
    
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// A device coming from version 1 or 2 only gets the signature table added, and its
    	// existing tables keep their data.
    	if (newVersion == 3) {
    		db.execSQL(TABLE_SIGNATURE_CREATE);
    	}
    }
    
    public int getStockImagesCount() {
    	// Counts by selecting every row and asking the cursor for its size; on an empty table
    	// moveToFirst is false and 0 is returned.
    	String query = "SELECT * FROM " + TABLE_STOCKIMAGES;
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cursor = db.rawQuery(query, null);
    	
    	int count = 0;
    	
    	if (cursor.moveToFirst()) {
    		count = cursor.getCount();
    	}
    	cursor.close();
    	db.close();
    	
    	return count;
    }
    
    public boolean orderLineInsert(StructOrderLine _orderline) {  
        SQLiteDatabase db = this.getWritableDatabase();
        try {
        // Every column is bound, including _id from the caller, so an _id that already exists
        // breaks the primary key and returns false. A null text value makes bindString throw,
        // which also ends in false.
        String sql = "INSERT INTO " + TABLE_SOPLINE + " (_id,line_no,sopheadid,part,desc,qty,price,show_price,sales_order,line_type, total) values (?,?,?,?,?,?,?,?,?,?,?)";  
        insertStmt = db.compileStatement(sql);  
        insertStmt.bindLong(1, _orderline.getID());  
        insertStmt.bindLong(2, _orderline.getLineNo());
        insertStmt.bindLong(3, _orderline.getSopheadid());
        insertStmt.bindString(4, _orderline.getPart()); 
        insertStmt.bindString(5, _orderline.getDesc());
        insertStmt.bindDouble(6, _orderline.getQty());
        insertStmt.bindDouble(7, _orderline.getPrice());
        insertStmt.bindString(8, _orderline.getShowPrice());
        insertStmt.bindString(9, _orderline.getSalesOrder());
        insertStmt.bindString(10, _orderline.getLineType());
        insertStmt.bindDouble(11, _orderline.getTotal());
        insertStmt.executeInsert();  
        insertStmt.close();
        db.close();  
        return true;
        }
        catch (Exception e) {
        	db.close();
        	return false;
        }
    }  
    
    public boolean orderLineUpdate(StructOrderLine _orderline) {  
        SQLiteDatabase db = this.getWritableDatabase();
        try {
	        // Only price, qty and total change, and the row is picked by its _id.
	        String sql = "UPDATE " + TABLE_SOPLINE + " SET price=?, qty=?, total=? WHERE _id=?";  
	        updateStmt = db.compileStatement(sql);  
	        updateStmt.bindDouble(1, _orderline.getPrice());
	        updateStmt.bindDouble(2, _orderline.getQty());
	        updateStmt.bindDouble(3, _orderline.getTotal());
	        updateStmt.bindLong(4, _orderline.getID());
	        updateStmt.executeInsert();  
	        updateStmt.close();
	        db.close();
	        return true;
        }
        catch (Exception e) {
        	db.close();
        	return false;
        }
    }
    
    public void orderLineDelete(int lineID) {  
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the row whose _id equals lineID; an id with no matching row deletes nothing.
        db.delete(TABLE_SOPLINE, KEY_ID + "=" + lineID, null);
        db.close();  
    } 
    
    public List<StructOrderLine> getAllOrderLines() {  
        List<StructOrderLine> orderlineList = new ArrayList<StructOrderLine>();  
        // The left join keeps every order line even when no stock image matches its part, and
        // column 11 is then null. A part with two stockimages rows gives two list entries for that
        // line.
        String selectQuery = "SELECT " + TABLE_SOPLINE + ".*, COALESCE(" + TABLE_STOCKIMAGES + ".image, null) FROM " + TABLE_SOPLINE + 
			        		" LEFT OUTER JOIN " + TABLE_STOCKIMAGES + " ON " + 
			        		TABLE_SOPLINE + "." + KEY_PART + "=" + TABLE_STOCKIMAGES + "." + STOCKIMAGES_PART +
			        		" ORDER BY line_no";  
        SQLiteDatabase db = this.getReadableDatabase();  
        Cursor cursor = db.rawQuery(selectQuery, null);  
        if (cursor.moveToFirst()) {  
            do {
                StructOrderLine orderline = new StructOrderLine();
                // Positions 0 to 10 follow the sopline column order in SOPLINE_CREATE, and 11 is
                // the joined image.
                orderline.setID(Integer.parseInt(cursor.getString(0)));
                orderline.setLineNo(Integer.parseInt(cursor.getString(1)));
                orderline.setSopheadid(Integer.parseInt(cursor.getString(2)));
                orderline.setPart(cursor.getString(3));
                orderline.setDesc(cursor.getString(4));
                orderline.setQty(Double.parseDouble(cursor.getString(5)));
                orderline.setPrice(Double.parseDouble(cursor.getString(6)));
                orderline.setShowPrice(cursor.getString(7));
                orderline.setSalesOrder(cursor.getString(8));
                orderline.setLineType(cursor.getString(9));
                orderline.setTotal(Double.parseDouble(cursor.getString(10)));
                orderline.setImage(cursor.getBlob(11));
                orderlineList.add(orderline);  
            } while (cursor.moveToNext());  
        }  
        
        cursor.close();
        db.close();
          
        return orderlineList;  
    }
    
    public void removeAllOrderLines() {  
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears only the order lines; images, stock images and the signature stay as they are.
        db.delete(TABLE_SOPLINE, null, null);
        db.close();
    }
    
    public boolean signatureInsert(byte[] bImage) {  
        SQLiteDatabase db = this.getWritableDatabase();
        
        // only ever want 1 signature
        db.delete("signature", null, null);
        
        try {
        String sql = "INSERT INTO signature (image) values (?)";  
        insertStmt = db.compileStatement(sql);  
        insertStmt.bindBlob(1, bImage);
        insertStmt.executeInsert();  
        insertStmt.close();
        db.close();  
        return true;
        }
        catch (Exception e) {
        	db.close();
        	return false;
        }
    }
    
    /**
     * Returns the first stored signature, or null when the table is empty or its blob cannot be
     * read.
     */
    public byte[] getSignature() {  
        String selectQuery = "SELECT image FROM signature;";
        SQLiteDatabase db = this.getReadableDatabase();  
        Cursor cursor = db.rawQuery(selectQuery, null);  
        byte[] image = null;
        if (cursor.moveToFirst()) {  
            do {
            	try {
            		image = cursor.getBlob(0);
            	}
            	catch(Exception ex) {
            		// unreadable signature is treated as none
            	}
                // Stops after the first row, since the table is meant to hold a single signature.
                break;
            } while (cursor.moveToNext());  
        }  
        cursor.close();
        db.close();
          
        return image;
    }
    
    public boolean imageInsert(StructImage image) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	try {
    		// Only the blob is bound, so SQLite assigns _id as the next rowid and image_no stays
    		// null.
    		String sql = "INSERT INTO " + TABLE_IMAGES + " (image) values (?)";  
	        insertStmt = db.compileStatement(sql);  
	        insertStmt.bindBlob(1, image.getImage());
	        insertStmt.executeInsert();  
	        insertStmt.close();
	        db.close();  
	        return true;
    	}
    	catch (Exception e) {
        	db.close();
        	return false;
        }
    }
    
    public void removeAllImages() {
    	SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_IMAGES, null, null);
        db.close();
    }
    
    public boolean stockImageInsert(StructStockImage image) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	try {
    		// Adds a row even when the part already has one; removeStockImage(part) deletes every
    		// row for that part.
    		String sql = "INSERT INTO " + TABLE_STOCKIMAGES + " (image, part) values (?,?)";  
	        insertStmt = db.compileStatement(sql);  
	        insertStmt.bindBlob(1, image.getImage());
	        insertStmt.bindString(2, image.getPart());
	        insertStmt.executeInsert();  
	        insertStmt.close();
	        db.close();  
	        return true;
    	}
    	catch (Exception e) {
        	db.close();
        	return false;
        }
    }
    
    public void removeAllStockImages() {
    	SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_STOCKIMAGES, null, null);
        db.close();
    }
    
    public void removeStockImage(String part) {
    	SQLiteDatabase db = this.getWritableDatabase();
        // The part is passed as a bound argument, so the string is matched exactly as given.
        db.execSQL("DELETE FROM " + TABLE_STOCKIMAGES + " WHERE " + STOCKIMAGES_PART + " = ?;", new Object[] { part });
        db.close();
    }
    
    /**
     * A row that fails to convert is printed and skipped, so the list can be shorter than the
     * table. There is no ORDER BY, so rows come back in the table's natural order, and
     * MainActivity shows them in that order.
     */
    public List<StructImage> getAllImages() {
    	List<StructImage> imageList = new ArrayList<StructImage>();
        
        String selectQuery = "SELECT " + IMAGES_ID + ", " + IMAGES_IMAGE + 
        					 " FROM " + TABLE_IMAGES + ";";  
        
        SQLiteDatabase db = this.getReadableDatabase();  
        
        Cursor cursor = db.rawQuery(selectQuery, null);  
        if (cursor.moveToFirst()) {  
            do {  
            	StructImage image;
            	try {
	                image = new StructImage();
	                image.setID(Integer.parseInt(cursor.getString(0)));
	                image.setImage(cursor.getBlob(1));
	                imageList.add(image);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            } while (cursor.moveToNext());  
        }  
        cursor.close();
        db.close();
          
        return imageList;
    }
    
    public boolean hidePrices() {  
        SQLiteDatabase db = this.getWritableDatabase();
        try {
        // With no WHERE clause, show_price becomes 'N' on every order line in the table.
        String sql = "UPDATE " + TABLE_SOPLINE + " SET show_price=?;";  
        updateStmt = db.compileStatement(sql);  
        updateStmt.bindString(1, "N");
        updateStmt.executeInsert();  
        updateStmt.close();
        db.close();
        return true;
        }
        catch (Exception e) {
        	db.close();
        	return false;
        }
    }
    
}
