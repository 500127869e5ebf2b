/*
 * Keeps every order the store reports and, from them, how many of each product are owned.
 * updatePurchase writes the order's row into the history table, recounts that product's PURCHASED
 * orders and copies the count into the purchased table. When the count reaches zero, the product's
 * row is deleted. The database is opened writable in the constructor, so each instance must be
 * closed when done.
 */
package com.galvitec.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The purchase history (one row an order) and the purchased items with their quantity. */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

    private final DatabaseHelper mDatabaseHelper;
    /**
     * Opened once in the constructor and used by every query until close.
     */
    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /** Rows with _id (the product id) and quantity, for each product still owned. */
    public Cursor queryAllPurchasedItems() {
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME, new String[] { "_id", "quantity" },
                null, null, null, null, null);
    }

    /** Stores the order's state and returns how many of the product are now owned. */
    public synchronized int updatePurchase(String orderId, String productId,
            Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload) {
        ContentValues order = new ContentValues();
        order.put("_id", orderId);
        order.put("product_id", productId);
        order.put("state", purchaseState.ordinal());
        order.put("purchase_time", purchaseTime);
        order.put("developer_payload", developerPayload);
        // replace keys on the order id, so a later report for the same order overwrites its state
        // rather than adding a row.
        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, order);

        int quantity = 0;
        // Recounts from the whole history rather than adjusting a stored count. Example: orders A
        // and B purchased give 2; A refunded later gives 1.
        Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME, new String[] { "state" },
                "product_id=?", new String[] { productId }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // States are stored as ordinals; an unknown stored value reads as CANCELED and is
                // not counted.
                if (Consts.PurchaseState.valueOf(cursor.getInt(0)) == Consts.PurchaseState.PURCHASED) {
                    quantity += 1;
                }
            }
        } finally {
            cursor.close();
        }
        // A product with no purchased order has no row here, so queryAllPurchasedItems lists only
        // owned products.
        if (quantity == 0) {
            mDb.delete(PURCHASED_ITEMS_TABLE_NAME, "_id=?", new String[] { productId });
        } else {
            ContentValues item = new ContentValues();
            item.put("_id", productId);
            item.put("quantity", quantity);
            mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, item);
        }
        return quantity;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables key on a TEXT _id: the order id in the history table, the product id in
            // the purchased table.
            db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + " (_id TEXT PRIMARY KEY, "
                    + "state INTEGER, product_id TEXT, developer_payload TEXT, purchase_time INTEGER)");
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + " (_id TEXT PRIMARY KEY, "
                    + "quantity INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
