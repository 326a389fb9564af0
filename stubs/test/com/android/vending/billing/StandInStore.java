// Stand-in for the store's billing service (the store itself is not rebuilt here): it answers from
// what it holds, a catalogue and the items owned, both filled only by a test's own calls, so it
// answers unpaid until a test buys or owns an item. A test binds it as the host would bind the real
// one, and plays the store's purchase dialog with completePurchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IInAppBillingService.Stub
{
  public static final int RESULT_OK = 0;
  public static final int RESULT_ITEM_UNAVAILABLE = 4;
  public static final int RESULT_ITEM_NOT_OWNED = 8;

  private final Context context;
  private final Map<String, String> catalogue = new LinkedHashMap<>();      // item -> price
  private final Map<String, String> owned = new LinkedHashMap<>();          // item -> purchase token
  private int nTokens;

  public StandInStore(Context context)
  {
    this.context = context;
  }

  public void addItem(String item, String price)
  {
    catalogue.put(item, price);
  }

  /** Makes the item owned, with a new purchase token. */
  public void own(String item)
  {
    owned.put(item, "token-" + (++nTokens));
  }

  public boolean owns(String item)
  {
    return owned.containsKey(item);
  }

  /** The dialog's "buy": the item of that buy intent becomes owned; answers the dialog's result data. */
  public Intent completePurchase(Intent buyIntent)
  {
    String item = buyIntent.getStringExtra("ITEM_ID");
    own(item);
    return new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseData(item));
  }

  private String purchaseData(String item)
  {
    try
    {
      // Purchase data holds only productId and purchaseToken, where the store's also carries
      // orderId, packageName, purchaseTime, purchaseState and developerPayload, so the payload
      // given to getBuyIntent is dropped.
      return new JSONObject().put("productId", item).put("purchaseToken", owned.get(item)).toString();
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static Bundle response(int code)
  {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", code);
    return bundle;
  }

  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
  {
    ArrayList<String> details = new ArrayList<>();
    for (String item : skusBundle.getStringArrayList("ITEM_ID_LIST"))
    {
      if (catalogue.containsKey(item))
      {
        try
        {
          // Each detail holds only productId and price, where the store's also carries type, title
          // and description.
          details.add(new JSONObject().put("productId", item).put("price", catalogue.get(item)).toString());
        }
        catch (JSONException e)
        {
          throw new IllegalStateException(e);
        }
      }
    }
    Bundle bundle = response(RESULT_OK);
    bundle.putStringArrayList("DETAILS_LIST", details);
    return bundle;
  }

  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
  {
    if (!catalogue.containsKey(sku))
      return response(RESULT_ITEM_UNAVAILABLE);

    Intent dialog = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("ITEM_ID", sku);
    Bundle bundle = response(RESULT_OK);
    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, dialog, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    return bundle;
  }

  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
  {
    ArrayList<String> data = new ArrayList<>();
    for (String item : owned.keySet())
      data.add(purchaseData(item));
    Bundle bundle = response(RESULT_OK);
    // Unlike the store, no INAPP_DATA_SIGNATURE_LIST is put and the continuation token is ignored,
    // so purchases come unsigned and in one page.
    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    return bundle;
  }

  public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
  {
    return owned.values().remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
  }
}
