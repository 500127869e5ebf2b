/*
 * Robolectric tests of in-app purchases in Main, with the market billing service bound to a Store
 * that records every request bundle, and markPurchased choosing which products count as charged.
 * Results are checked through the callback URL the page receives, the page's paidChallenge flag,
 * main.billing's purchase list and the db_initialized preference. Tests that restart Main check
 * what survives in the purchase database, or is restored from the store when the database and
 * preferences are gone.
 */
package com.galvitec.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingStandIn;
import com.galvitec.totraceronline.AppHarness;
import com.galvitec.totraceronline.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/** The store stand-in, with the requests it was sent kept for the test. */
	static class Store extends MarketBillingStandIn {
		/**
		 * Every bundle passed to sendBillingRequest, in order, so a test can read the last ones.
		 */
		final List<Bundle> requests = new ArrayList<Bundle>();

		Store(Context context) {
			super(context);
		}

		@Override
		public Bundle sendBillingRequest(Bundle request) {
			requests.add(request);
			return super.sendBillingRequest(request);
		}
	}

	private Store bindStore() {
		Application app = RuntimeEnvironment.getApplication();
		Store store = new Store(app);
		// Makes a bind to the market billing action and package connect to store; the last test
		// skips this, so there no service is bound.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), store);
		return store;
	}

	private static boolean dbInitialized(Main main) {
		return main.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false);
	}

	@Test
	public void aPurchaseStaysUnpaidUntilTheStoreChargesItAndIsKeptForTheNextStart() {
		Store store = bindStore();
		// setup runs the activity through create, start and resume; the controller is kept so the
		// test can destroy the activity later.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		AppHarness.idle();
		// The restore run at start, with a service bound, sets db_initialized.
		assertTrue("a successful restore is remembered", dbInitialized(main));

		AppHarness.page(main).payPurchase("prod4");
		AppHarness.idle();
		// Before markPurchased, a purchase gives the page no callback.
		assertFalse(AppHarness.lastUrl(main).contains("_TRfffe1"));
		assertFalse(AppHarness.page(main).paidChallenge());

		store.markPurchased("prod4");
		AppHarness.page(main).payPurchase("prod4");
		// The first argument is 0 for prod4 here and 1 for prod5 in a later test.
		assertEquals("javascript:_TRfffe1(0, 'prod4');", AppHarness.awaitUrl(main, "_TRfffe1"));
		assertTrue(AppHarness.page(main).paidChallenge());

		// Destroying this Main and starting another checks that the paid state outlives the
		// activity.
		controller.pause().stop().destroy();
		Main again = AppHarness.start();
		AppHarness.idle();
		assertTrue(AppHarness.page(again).paidChallenge());
	}

	@Test
	public void aRestoreOnStartBringsBackWhatTheStoreChargedAndNothingElse() {
		Store store = bindStore();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		AppHarness.idle();
		assertTrue("with nothing charged, a restore brings nothing", main.billing.getPurchases().isEmpty());
		assertEquals("file:///android_asset/main.html", AppHarness.lastUrl(main));

		store.markPurchased("prod4");
		store.markPurchased("prod5");
		AppHarness.page(main).payPurchase("prod4");
		AppHarness.awaitUrl(main, "_TRfffe1");
		controller.pause().stop().destroy();
		// With the database and preferences wiped, the next start has only the store's records to
		// restore from.
		main.deleteDatabase("purchase.db");
		main.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();

		Main again = AppHarness.start();
		assertEquals("javascript:_TRfffe1(0, 'prod4');", AppHarness.awaitUrl(again, "_TRfffe1"));
		assertTrue(AppHarness.page(again).paidChallenge());
		// prod5 was marked but no purchase was sent for it, so only prod4 comes back.
		assertEquals("only what was charged", Arrays.asList("prod4"), again.billing.getPurchases());
		assertTrue(dbInitialized(again));
	}

	@Test
	public void prod5IsFreeAndTheSubscriptionIsRequestedAsSubs() {
		Store store = bindStore();
		Main main = AppHarness.start();
		AppHarness.idle();
		store.markPurchased("prod5");
		AppHarness.page(main).payPurchase("prod5");
		assertEquals("javascript:_TRfffe1(1, 'prod5');", AppHarness.awaitUrl(main, "_TRfffe1"));
		assertFalse("prod5 is not the challenge", AppHarness.page(main).paidChallenge());

		AppHarness.page(main).payPurchase("13insc");
		AppHarness.idle();
		// The last request is for the subscription, with item type "subs"; the one before, for
		// prod5, used "inapp".
		Bundle request = store.requests.get(store.requests.size() - 1);
		assertEquals("REQUEST_PURCHASE", request.getString(Consts.BILLING_REQUEST_METHOD));
		assertEquals("13insc", request.getString(Consts.BILLING_REQUEST_ITEM_ID));
		assertEquals("subs", request.getString(Consts.BILLING_REQUEST_ITEM_TYPE));
		assertEquals("inapp", store.requests.get(store.requests.size() - 2).getString(Consts.BILLING_REQUEST_ITEM_TYPE));
	}

	@Test
	public void withNoStoreBillingIsNotSupportedAndNothingIsBought() {
		Main main = AppHarness.start();
		AppHarness.idle();
		// With no service bound, no restore succeeds, so db_initialized stays false.
		assertFalse(dbInitialized(main));
		AppHarness.page(main).payPurchase("prod4");
		AppHarness.idle();
		assertFalse(AppHarness.lastUrl(main).contains("_TRfffe1"));
		assertFalse(AppHarness.page(main).paidChallenge());
	}
}
