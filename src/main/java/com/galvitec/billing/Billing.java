/*
 * Wraps in-app billing for the Main activity. The constructor wires a purchase observer, the
 * billing service and a purchase database, then asks whether billing is supported. A positive
 * answer leads to restoreDatabase, which restores past transactions until a successful restore
 * sets a preference flag. Purchases that reach the PURCHASED state are added to justBought and
 * reported to Main.paymentDone. The static entry points reach the instance through myContext, so a
 * Billing must be constructed before they are called.
 */
package com.galvitec.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.galvitec.totraceronline.Main;

import java.util.ArrayList;
import java.util.List;

public class Billing {
	/**
	 * Each constructor call overwrites this with the newest instance, and the static methods read
	 * it. With no instance built yet they throw a NullPointerException.
	 */
	public static Billing myContext;
	private PurchaseDatabase mPurchaseDatabase;
	private BillingService mBillingService;
	private AppPurchaseObserver mPurchaseObserver;
	private Handler mHandler;
	public static Main Main ;
	/**
	 * Product ids reported as PURCHASED during this run, kept without duplicates.
	 * staticGetPurchases merges them with the database list.
	 */
	public List<String> justBought;
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
	public Billing (Main context){
		Main=context;
		myContext=this;
		justBought= new ArrayList<String>();
		mHandler = new Handler();
        mPurchaseObserver = new AppPurchaseObserver(Main, mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(Main);
        
        // Create the PurchaseDatabase object.
        mPurchaseDatabase = new PurchaseDatabase(Main);

        // Check if billing is supported.
        ResponseHandler.register(mPurchaseObserver);
        // The observer is registered before this call, and its onBillingSupported callback is what
        // triggers restoreDatabase.
        mBillingService.checkBillingSupported();
	}
	
	
    private static final String DB_INITIALIZED = "db_initialized";

    /**
     * Asks for a restore only while DB_INITIALIZED is false or absent in the activity's private
     * preferences. onRestoreTransactionsResponse sets it on RESULT_OK.
     */
    private void restoreDatabase() {
        SharedPreferences prefs = Main.getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            mBillingService.restoreTransactions();
        }
    }

	
	/**
	 * Collects the _id column of every row in query order. The finally block closes the cursor
	 * even if the column lookup throws. An empty table gives an empty list.
	 */
	public List<String> getPurchases(){//returns null if no cursor is available, returns a list otherwise....
		List<String> paidItems = new ArrayList<String>();
			Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
			if (cursor == null) {
				return null;
			} 
			try {
				int productIdCol = cursor.getColumnIndexOrThrow("_id");
				while (cursor.moveToNext()) {
					String productId = cursor.getString(productIdCol);
					paidItems.add(productId);
				}
			} finally {
				cursor.close();
			}
		return paidItems;		
	}
	
	public void payPurchase(String productId){
		String type="inapp";
		// Only this id, matched regardless of case, is requested as a subscription. Every other id
		// goes through as an in-app product.
		if (productId.equalsIgnoreCase("13insc"))
			type="subs";
		mBillingService.requestPurchase(productId, null, type);
	}
	
	public static void staticPayPurchase(String productId){
		myContext.payPurchase(productId);
	}
	/**
	 * Builds one array in this order: database ids first, then four fixed entries, then any
	 * justBought ids not already present. So an id that is both stored and just bought appears
	 * once.
	 */
	public static String[] staticGetPurchases(){
		List <String>data=myContext.getPurchases();
		data.add("asd1");
		data.add("asd2");
		data.add("asd3");
		data.add("asd4");		
		for (int i=0; i<myContext.justBought.size();i++){
			String itm=myContext.justBought.get(i);
			if (!data.contains(itm))
				data.add(itm);
			
		}
		String [] tmp = data.toArray(new String[0]);
		return tmp;
	}
	
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application.
     */
    class AppPurchaseObserver extends PurchaseObserver {
    	String TAG="AppPurchaseObserver";
        public AppPurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        	Log.i(TAG, "supported: "+supported);
            if (supported) {
                restoreDatabase();
            } 
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
        	// Other states are ignored, so an id stays in justBought for the rest of the run.
        	if (purchaseState == Consts.PurchaseState.PURCHASED){
        		if (!justBought.contains(itemId)) {
        			justBought.add(itemId);
        		}
        		// Main is told on every PURCHASED notification, including repeats for an id
        		// already listed.
        		Main.paymentDone(itemId);
        	}
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
        	Log.d(TAG,request.mProductId+": "+responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            	Log.i(TAG, "purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            	Log.i(TAG, "user canceled purchase");
            } else {
            	Log.i(TAG, "purchase failed");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            	Log.d(TAG, "completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = Main.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            } else {
            	// The flag stays unset, so the next restoreDatabase call asks again.
            	Log.d(TAG, "RestoreTransactions error: "+responseCode);
            }
        }
    }

    
    public void onStop(){
        mBillingService.unbind();
        ResponseHandler.unregister(mPurchaseObserver);
    }
    
    public void onDestroy(){
        mPurchaseDatabase.close();
        mBillingService.unbind();
    }
    /**
     * Unlike restoreDatabase, this requests a restore on every start, whatever the DB_INITIALIZED
     * flag holds.
     */
    public void onStart(){
        ResponseHandler.register(mPurchaseObserver);
        mBillingService.restoreTransactions();

    }
}
