/*
 * Tests in-app purchases against a StandInStore that Robolectric hands to any bind with the
 * billing intent, so the activity reaches it through its normal bind. Each test launches after the
 * store has its items and buys through the activity. It then answers the store's dialog with a
 * chosen result and checks the store's ownership and the engine's last call.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PurchaseTest
{
  /**
   * Given as the dialog's result code to say the item is already owned.
   */
  private static final int ALREADY_OWNED = 7;

  private final StandInStore store = new StandInStore(RuntimeEnvironment.getApplication());
  private DGKitActivity activity;

  private void launchWithStore() throws Exception
  {
    store.addItem("gems", "0.99");
    store.addItem("sword", "1.99");
    // Must be set before launch, because the bind is requested at start-up.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
        new ComponentName("com.android.vending", "StandInStore"), store);
    activity = GameHarness.launch().get();
  }

  /** The store's dialog that the last purchase opened. */
  private Intent dialog()
  {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // 123 is the request code purchases are expected to use.
    assertEquals(123, started.requestCode);
    return started.intent;
  }

  private String lastEngineCall() throws Exception
  {
    String log = GameHarness.engineLog();
    // Searches back from the character before the final newline, so the result is the last whole
    // line with its newline.
    return log.substring(log.lastIndexOf('\n', log.length() - 2) + 1);
  }

  @Test
  public void priceAndOwnershipComeFromTheStore() throws Exception
  {
    launchWithStore();
    assertEquals("0.99", activity.iapGetPrice("gems"));
    assertNull(activity.iapGetPrice("shield"));

    assertFalse(activity.iapIsPurchased("sword"));
    store.own("sword");
    assertTrue(activity.iapIsPurchased("sword"));
  }

  @Test
  public void boughtConsumableIsConsumedAndReported() throws Exception
  {
    launchWithStore();
    assertFalse(activity.iapPurchase(true, "shield"));

    assertTrue(activity.iapPurchase(true, "gems"));
    Intent dialog = dialog();
    // completePurchase builds the result data from the dialog's intent; a consumable is then
    // consumed, so the store no longer owns gems.
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, store.completePurchase(dialog));
    assertFalse(store.owns("gems"));
    assertEquals("NativeOnIAPPurchaseComplete gems true\n", lastEngineCall());
  }

  @Test
  public void alreadyOwnedConsumableIsConsumedAndBoughtAgainOnce() throws Exception
  {
    launchWithStore();
    store.own("gems");
    activity.iapPurchase(true, "gems");
    shadowOf(activity).receiveResult(dialog(), ALREADY_OWNED, null);
    assertFalse(store.owns("gems"));

    // Consuming an owned consumable opens a second dialog; answering that as owned too ends in an
    // error instead of another round.
    Intent second = dialog();
    shadowOf(activity).receiveResult(second, ALREADY_OWNED, null);
    assertEquals("NativeOnIAPPurchaseComplete ERROR false\n", lastEngineCall());
  }

  @Test
  public void alreadyOwnedOrCancelledPurchaseFails() throws Exception
  {
    launchWithStore();
    store.own("sword");
    // false marks a non-consumable: an owned one stays owned and the purchase fails.
    activity.iapPurchase(false, "sword");
    shadowOf(activity).receiveResult(dialog(), ALREADY_OWNED, null);
    assertTrue(store.owns("sword"));
    assertEquals("NativeOnIAPPurchaseComplete ERROR false\n", lastEngineCall());

    activity.iapPurchase(true, "gems");
    shadowOf(activity).receiveResult(dialog(), Activity.RESULT_CANCELED, null);
    assertFalse(store.owns("gems"));
    assertTrue(GameHarness.engineLog().endsWith("ERROR false\nNativeOnIAPPurchaseComplete ERROR false\n"));
  }

  @Test
  public void withoutAStoreNothingIsSold() throws Exception
  {
    // No bind was registered, so there is no store and every call answers null or false.
    activity = GameHarness.launch().get();
    assertNull(activity.iapGetPrice("gems"));
    assertFalse(activity.iapIsPurchased("gems"));
    assertFalse(activity.iapPurchase(true, "gems"));
  }
}
