/*
 * Runs a native engine inside one full-screen activity and gives it access to platform services.
 * Lifecycle callbacks, focus, back presses and surface changes go to native methods in
 * libDGKit.so. The public methods provide banner ads, in-app purchases, a news download, local
 * notifications, URL opening and resolution changes. Purchase state lives in m_strItemId,
 * m_bConsumable and m_bConsumableConsumeForced: iapPurchase sets it and onActivityResult reads it,
 * so a second purchase started before the first result arrives overwrites it. The news feature
 * keeps its state in small files in the cache directory and does its network check on a worker
 * thread, which reports back through a volatile status field.
 */
package com.zalmevan.dgkit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------------------------------------
public class DGKitActivity extends Activity implements SurfaceHolder.Callback, AdListener, ServiceConnection
{
	private ClassLoader						classLoader;
	private AssetManager				    assetManager;
	/**
	 * SurfaceView-based view created in StartApp; its holder reports surface events to this
	 * activity and it is the target of UI-thread posts. It stays null until StartApp runs.
	 */
	private DGView					      	mainView;
  /**
   * Root layout set as the content view in StartApp; it holds mainView and, while one exists,
   * adView. Banner status codes are passed to it.
   */
  private DGLayout            mainLayout;
	private AdView						      adView;
	private IInAppBillingService 		billingService;
  /**
   * Last resolution applied to the surface holder, read back from the native side or set by
   * setResolution. Zero means no surface has been handed to native code yet, so the next
   * surfaceChanged passes the surface on.
   */
  private int                     nLastSurfaceW;
  private int                     nLastSurfaceH;
  /**
   * Guards StartApp so it runs once, either from onCreate or from the first focus gain in
   * landscape.
   */
  private boolean                 bAppStarted;
  /**
   * Item of the purchase in progress; iapPurchase_Sub and iapFlagAsConsumed use it for the buy
   * intent and the owned-purchase lookup.
   */
  private String                  m_strItemId = "";
  /**
   * True when the current item should be consumed after purchase so it can be bought again.
   */
  private boolean                 m_bConsumable;
  /**
   * Set after one consume-and-retry for an already-owned item, so a second "already owned" result
   * is reported as failure instead of looping.
   */
  private boolean                 m_bConsumableConsumeForced;
  public  static final int        NOTIFICATIONS_MAX_COUNT = 10;
  /**
   * Ring buffer of scheduled alarm intents, kept so LocalNotification_DeleteAll can cancel them;
   * slot i uses broadcast request code i + 1.
   */
  private PendingIntent []        m_pendingIntent = new PendingIntent[NOTIFICATIONS_MAX_COUNT];
  /**
   * Next slot in m_pendingIntent to fill; it wraps from NOTIFICATIONS_MAX_COUNT back to 0.
   */
  private int                     m_pendingIntentIndex = 0;
  /**
   * Status codes for the news download, returned by OnlineNews_GetDownloadStatus.
   */
  public  static final int        NEWS_DOWNLOADSTATUS_NONE = 0;
  public  static final int        NEWS_DOWNLOADSTATUS_IDLE = 1;
  public  static final int        NEWS_DOWNLOADSTATUS_INITIATED = 2;
  public  static final int        NEWS_DOWNLOADSTATUS_NOT_TIME = 3;
  public  static final int        NEWS_DOWNLOADSTATUS_FAILED = 4;
  public  static final int        NEWS_DOWNLOADSTATUS_NO_NEWS = 5;
  public  static final int        NEWS_DOWNLOADSTATUS_GOT_NEWS = 6;
  /**
   * Base name for every news cache file; BuildFileName and BuildURL add an optional "_x2" and one
   * of the file type suffixes below.
   */
  public  static final String     NEWS_BASENAME = "androidnews";
  /**
   * Each type string is used both as the cache file extension and as the URL suffix, so a local
   * file mirrors the server file of the same type.
   */
  public  static final String     NEWS_FILE_TYPE_DATE = "date";
  public  static final String     NEWS_FILE_TYPE_IMAGE = "gfx";
  public  static final String     NEWS_FILE_TYPE_LAST = "last";
  public  static final String     NEWS_FILE_TYPE_SHOWN = "info";
  public  static final String     NEWS_FILE_TYPE_TIME = "time";
  public  static final String     NEWS_FILE_TYPE_TXT = "txt";
  /**
   * Base address for news downloads; BuildURL appends the same suffixes as BuildFileName.
   */
  public  static final String     NEWS_URL = "http://mobile.example/news/android/dgnewsglobal";

  /**
   * Written by the news worker thread and read from other threads through
   * OnlineNews_GetDownloadStatus, hence volatile.
   */
  private volatile int            iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_IDLE;
  /**
   * Force flag for the next news check. The worker thread reads it when it starts, not when
   * OnlineNews_DownloadNewNews is called.
   */
  private boolean                 g_bForceCheck = false;
  /**
   * SDK level recorded in StartApp and passed to the native engine.
   */
  private int                     apiLevel;


    /**
     * Implemented in libDGKit.so, which onCreate loads; any call made before that load fails with
     * UnsatisfiedLinkError.
     */
    public native void NativeCreateApp(AssetManager am, String sFilesDir, String sCacheDir, float fResolution, int android_api, int nAudioSampleRate, int nAudioFramesPerBuffer);
	public native void NativeSetSurface(Surface surface);
  public native void NativeOnPause();
  public native void NativeOnResume();
  public native void NativeOnStart();
  public native void NativeOnStop();
  public native void NativeOnDestroy();
  public native void NativeOnFocus(boolean bHasFocus);
  public native void NativeOnBackPressed();
  public native int NativeGetAppResolutionW();
  public native int NativeGetAppResolutionH();
  public native int NativeGetScreenGfxMultiplier();
  public native void NativeOnIAPPurchaseComplete(String strItemId, boolean bSuccess);
	
	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	   // The library load comes next, before any native method can be called by lifecycle or
	   // surface callbacks.
	   super.onCreate(savedInstanceState);		
	   
		 // Load native library.
		 try
		 {
       // Loads by absolute path from the app's native library directory instead of using
       // System.loadLibrary.
       System.load(getApplicationInfo().nativeLibraryDir + "/libDGKit.so");
		 }
		 catch (UnsatisfiedLinkError error)
		 {
			System.err.println("Native code library failed to load.\n" + error);
			// The activity cannot work without its native code, so the whole process exits.
			System.exit(1);
		 }
     
     nLastSurfaceW = 0;
     nLastSurfaceH = 0;
     bAppStarted = false;
     adView = null;
		
		 // requestWindowFeature has to be called before any content view is set, which happens
		 // later in StartApp.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
     getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
     getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
     getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
     
     // Hardware volume keys then change the music stream, which is presumably the one the engine's
     // audio plays on.
     this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

     // The engine is started only in landscape; in any other orientation start-up waits for
     // onWindowFocusChanged.
     Configuration config = getResources().getConfiguration();
     if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
     {
       StartApp();
       bAppStarted = true;
     }

    // Binds to the Play Store billing service; billingService stays null, and every iap method
    // returns early, until onServiceConnected runs.
    bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
  }


	@Override
  public void onStart()
	{
	   super.onStart();	
     
     // Each lifecycle event is forwarded to native code, even when StartApp has not run yet.
     NativeOnStart();
  }

	
	@Override
  public void onResume()
	{
	   super.onResume();	
		  
    NativeOnResume();
  }


	@Override
  public void onPause()
	{
		super.onPause();
		
	 	NativeOnPause();
    
    if(adView != null)
    {
      // Tells the layout the banner is disabled, then removes and destroys the AdView. Banners
      // have to be requested again after resuming.
      mainLayout.setBannerStatus(3);  // disabled
      mainLayout.removeView(adView);
      adView.destroy();
      adView = null;
    }
  }


	@Override
  public void onStop()
	{
	   super.onStop();

     NativeOnStop();
  }


	@Override
  public void onDestroy()
	{
	   super.onDestroy();	
     
     NativeOnDestroy();
     
     // Matches the bindService call in onCreate.
     unbindService(this);
  }
	
	
	@Override
	public void onWindowFocusChanged(boolean bHasFocus)
	{
     // Covers starts that onCreate deferred because the device was not in landscape. A focus gain
     // while not in landscape still leaves the app unstarted.
     if(!bAppStarted && bHasFocus)
     {
       Configuration config = getResources().getConfiguration();
       if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
       {
         StartApp();
         bAppStarted = true;
       }
     }
    
    // Focus changes go to native code whether or not the engine has started.
    NativeOnFocus(bHasFocus);
	}

    public boolean onKeyDown(int iKey, KeyEvent event)
    {
        return super.onKeyDown(iKey, event);
    }


    public boolean onKeyUp(int iKey, KeyEvent event)
    {
        return super.onKeyUp(iKey, event);
    }
	
	@Override
  public void onBackPressed()
	{
   // The back key is handed to the engine instead of calling super, so the activity is not
   // finished by default.
   NativeOnBackPressed();
  }


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

  
	@Override
	public void surfaceChanged(SurfaceHolder holder, int iFormat, int width, int height)
	{
    // width, height : size from layout, not exact surface size set by setFixedSize()
    if(width != nLastSurfaceW || height != nLastSurfaceH)
    {
  		// The resolution is handed on only when the reported size differs from the last applied
  		// one. When setFixedSize below causes another surfaceChanged at the app resolution, the
  		// sizes match and this block is skipped. The holder first goes back to layout size before
  		// native code sees the surface.
  		holder.setSizeFromLayout();

		  Surface surface = holder.getSurface();
	  	// Native code gets the surface first and then decides its render resolution, which is read
	  	// back on the next lines.
	  	NativeSetSurface(surface);
      
      nLastSurfaceW = NativeGetAppResolutionW();
      nLastSurfaceH = NativeGetAppResolutionH();
      // Fixes the surface buffer at the engine's resolution; the system scales it to the view, and
      // the remembered size prevents a loop.
      holder.setFixedSize(nLastSurfaceW, nLastSurfaceH);
    }
	}


	public void surfaceCreated(SurfaceHolder holder)
	{
    
  }


	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Native code must stop using the surface before it is destroyed.
		NativeSetSurface(null);
	
    // Resetting to 0 makes the next surfaceChanged always pass the new surface to native code.
    nLastSurfaceW = 0;
    nLastSurfaceH = 0;
	}
  
  
  protected void StartApp()
  {
    assetManager = getAssets();

    // Create main layout
    mainLayout = new DGLayout(this);
    
    // Create our view
    mainView = new DGView(this);
		// Fixed view ids: 1 for the game view, 2 for the banner in requestBanner.
		mainView.setId(1);
		// Surface callbacks are routed to this activity's surfaceChanged and surfaceDestroyed.
		mainView.getHolder().addCallback(this);
    mainLayout.addView(mainView);
    
    setContentView(mainLayout);

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Average of horizontal and vertical DPI, e.g. xdpi 320 and ydpi 300 give 310, passed to
    // native code as the screen resolution.
    float fResolution = (metrics.xdpi + metrics.ydpi) * 0.5f;
    
    apiLevel = android.os.Build.VERSION.SDK_INT;
    // Defaults sent to the engine. The device properties queried below are only printed and do not
    // replace these values.
    int nAudioSampleRate = 44100;
    int nAudioFramesPerBuffer = 512;
    
    // PROPERTY_OUTPUT_SAMPLE_RATE and PROPERTY_OUTPUT_FRAMES_PER_BUFFER need API 17
    // (JELLY_BEAN_MR1).
    if(apiLevel >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      
      String strAudioSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
      String strAudioBufferSize = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
      
      System.out.println("low latency features: Sample rate = " + strAudioSampleRate + ", Buffer samples = " + strAudioBufferSize);
    }
    
    // The engine receives the asset manager plus the files and cache directory paths; the news
    // files used below live in the same cache directory.
    NativeCreateApp(assetManager, getFilesDir().getAbsolutePath(), getCacheDir().getAbsolutePath(), fResolution, apiLevel, nAudioSampleRate, nAudioFramesPerBuffer);
  }


  public void setResolution(final int nWidth, final int nHeight)
  {
 		// Runs on the UI thread, so it may be called from other threads. Storing the size first
 		// makes the surfaceChanged that follows treat it as already applied and skip
 		// NativeSetSurface.
 		mainView.post(new Runnable()
    {
      public void run()
      {
        nLastSurfaceW = nWidth;
        nLastSurfaceH = nHeight;
        mainView.getHolder().setFixedSize(nWidth, nHeight);
        // Re-lays out the view at its current bounds so the new fixed size is applied right away.
        mainView.layout(mainView.getLeft(), mainView.getTop(), mainView.getRight(), mainView.getBottom());
      }
    });
  }
  
  
  public void disableScreenSaver(final boolean bDisable)
  {
		mainView.post(new Runnable()
    {
      public void run()
      {
        // Keeping the screen on is a view property, so it is cleared when bDisable is false.
        mainView.setKeepScreenOn(bDisable == true);
      }
    });
  }


  public void openUrl(String strUrl)
  {
    // Opens strUrl with whatever app handles ACTION_VIEW for it; throws if no activity can handle
    // it.
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
    startActivity(browserIntent);
  }
  
  
  public void requestBanner(final int nSize, final String strAuthCode)
  {
    // The loading status is set on the calling thread right away; the AdView itself is built later
    // on the UI thread.
    final int iStatusLoading = 0;
    mainLayout.setBannerStatus(iStatusLoading);
    
 		// Any earlier banner is destroyed first, so at most one AdView is attached at a time.
 		mainLayout.post(new Runnable()
    {
      public void run()
      {
        if(adView != null)
        {
          mainLayout.removeView(adView);
          adView.destroy();
          adView = null;
        }
        
        AdRequest adRequest = new AdRequest();

        // nSize 2 selects IAB_BANNER; 1 and every other value leave the standard BANNER.
        AdSize adSize = AdSize.BANNER;
        if(nSize == 1)
          adSize = AdSize.BANNER;
        if(nSize == 2)
          adSize = AdSize.IAB_BANNER;

        adView = new AdView(DGKitActivity.this, adSize, strAuthCode);
        adView.setId(2);
        // The banner starts hidden; the layout positions and shows it through setBannerPos and the
        // status set by the listener callbacks.
        adView.setVisibility(View.GONE);
        // Load results come back through onReceiveAd and onFailedToReceiveAd on this activity.
        adView.setAdListener(DGKitActivity.this);
        adView.loadAd(adRequest);

        mainLayout.addView(adView);
      }
    });
  }
  

  public void setBannerPos(final int nPosX, final int nPosY, final boolean bVisible)
  {
    mainLayout.setBannerPos(nPosX, nPosY, bVisible);
  }
  
  
  public void onDismissScreen(Ad ad)
  {
  }


  public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error)
  {
    // Status 2 marks a failed load. The banner is dropped, so a later requestBanner builds a new
    // one.
    final int iStatusFailed = 2;
    mainLayout.setBannerStatus(iStatusFailed);
    if(adView != null)
    {
      mainLayout.removeView(adView);
      adView.destroy();
      adView = null;
    }
  }


  public void onLeaveApplication(Ad ad)
  {
  }


  public void onPresentScreen(Ad ad)
  {
  }


  /**
   * Status 1 marks a banner that loaded successfully.
   */
  public void onReceiveAd(Ad ad)
  {
    final int iStatusWithAds = 1;
    mainLayout.setBannerStatus(iStatusWithAds);
  }
  
  
  /**
   * Returns the localized price string of one in-app item. Returns null when billing is not
   * connected, the query fails, or the item is not in the reply.
   */
  public String iapGetPrice(String strItemId)
  {
    if(billingService == null)
      return null;
    
    ArrayList<String> strAryItems = new ArrayList<String>();
        
    strAryItems.add(strItemId);
        
    Bundle querySkus = new Bundle();
    querySkus.putStringArrayList("ITEM_ID_LIST", strAryItems); 
    
    try
    {
      // Billing API version 3 and product type "inapp" are used by every billing call in this
      // class.
      Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
      
      int response = skuDetails.getInt("RESPONSE_CODE");
      if (response == 0)
      {
        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
         
        // Each entry is a JSON string; the entry whose productId matches strItemId is the one that
        // supplies the price.
        for (String thisResponse : responseList) 
        {
          JSONObject jo = new JSONObject(thisResponse);
          String sku = jo.getString("productId");
          String price = jo.getString("price"); 
          if(sku.equals(strItemId))
            return price;
        }
      }
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    } 
    catch (JSONException e)
    {       
      e.printStackTrace();
    } 
    
    return null;
  }
    

  /**
   * Reports whether the item appears in the owned in-app purchases. Any error or missing
   * connection yields false.
   */
  public boolean iapIsPurchased(String strItemId)
  {
    if(billingService == null)
      return false;
    
    try
    {
      Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
         
      int response = ownedItems.getInt("RESPONSE_CODE");
       
       if(response == 0)
       {
        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
          
        for (String strSku : ownedSkus)
          if(strSku.equals(strItemId))
            return true;
       }
      } 
      catch (RemoteException e) 
      {
         e.printStackTrace();
      }

    return false;
  }
  
    
  // Purchase the item
  public boolean iapPurchase(boolean bConsumable, String strItemId) 
  {
    // The item and its consumable flag are stored for onActivityResult, and the retry guard is
    // cleared for this new purchase.
    if(billingService == null)
      return false;
      
    m_bConsumable = bConsumable;
    m_bConsumableConsumeForced = false;
    m_strItemId = strItemId;
    
    return iapPurchase_Sub();
  }

  
  /**
   * Starts the store's purchase UI for m_strItemId. Returns true when the UI was launched, not
   * when the purchase succeeded; the result arrives in onActivityResult.
   */
  private boolean iapPurchase_Sub()
  {
    if(billingService == null)
      return false;
    
    try
    {
      // The developer payload is the fixed string "payload" and is not checked when the result
      // comes back.
      Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), m_strItemId, "inapp", "payload");
       
      int response = buyIntentBundle.getInt("RESPONSE_CODE");
      if(response == 0)
      { 
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        
        // Request code 123 is how onActivityResult recognises purchase results.
        startIntentSenderForResult(pendingIntent.getIntentSender(), 123, new Intent(), 0, 0, 0);
        return true;
      }
    }
    catch (RemoteException e) 
    {
    }
    catch (IntentSender.SendIntentException e)
    {
    }
 
    return false;
  }
  
  
  /**
   * Consumes the owned purchase of m_strItemId so it can be bought again. Returns true after the
   * first matching purchase is sent to consumePurchase, whatever that call returns, and false for
   * non-consumables, no match or errors.
   */
  private boolean iapFlagAsConsumed()
  {
    // Non-consumable items are left owned.
    if(m_bConsumable == false)
      return false;
    
    try 
    {
      // INAPP_PURCHASE_DATA_LIST holds one JSON string per owned purchase, each with productId and
      // purchaseToken.
      Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
        
      int response = ownedItems.getInt("RESPONSE_CODE");
         
      if(response == 0)
      {
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
           
        for (int i = 0; i < purchaseDataList.size(); ++i) 
        {
          try 
          {
            String purchaseData = purchaseDataList.get(i).toString();
            
            JSONObject jo = new JSONObject(purchaseData);
            String strItemId = jo.getString("productId");
            
            // Only the purchase of the item being bought is consumed; a JSON error on one entry
            // moves on to the next entry.
            if(m_strItemId.equals(strItemId))
            {
              String sPurchaseToken = jo.getString("purchaseToken");
              int iConsumed = billingService.consumePurchase(3, getPackageName(), sPurchaseToken);
              
              return true;
            }
          }
          catch (RemoteException e) 
          {
          }
          catch (JSONException e)
          {
          }
        }
      }
      
     } 
     catch (RemoteException e) 
     {
     }
    
    return false;
  }
  

  @Override
  protected void onActivityResult(int iRequestCode, int iResultCode, Intent data)
  {
    if (iRequestCode == 123) // 123 == the value passed to startIntentSenderForResult in iapPurchase_Sub
    { 
      if (iResultCode == Activity.RESULT_OK)
      {
        // On success the store returns the purchase as JSON; productId and purchaseToken are read
        // from it.
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

        try
        {
          JSONObject jo = new JSONObject(purchaseData);
          
          String strItemId = jo.getString("productId");
          
          // Consumables are consumed right away so they can be bought again. A failed consume
          // still counts as a completed purchase.
          if(m_bConsumable)
          {
            String sPurchaseToken = jo.getString("purchaseToken");
            
            try
            {
              int iConsumed = billingService.consumePurchase(3, getPackageName(), sPurchaseToken);
            } 
            catch (RemoteException e) 
            {
            }
          }
          
          // The item id reported is the one from the store's reply, not m_strItemId. A JSON parse
          // error skips this callback.
          NativeOnIAPPurchaseComplete(strItemId, true);
        }
        catch (JSONException e)
        {
        }
      } 
      else if(7 == iResultCode)
      {
        // Client tried to purchase an item that he already owns.
        
        // has to consume purchase before purchasing item again (otherwise error reported in previous call)
        if(m_bConsumable && !m_bConsumableConsumeForced)
        {
          // flag as consumed and try again
          m_bConsumableConsumeForced = true;
          // Consume the owned copy first and then restart the buy flow; its result comes back
          // through this method again with the guard already set.
          iapFlagAsConsumed();
          iapPurchase_Sub();
        }
        else
        {
          // failed. report to code            
          NativeOnIAPPurchaseComplete("ERROR", false);
        }
      }
      else
      {
        NativeOnIAPPurchaseComplete("ERROR", false);
      }
    }
  }


  /**
   * From here on billingService is non-null and the iap methods can reach the store.
   */
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    // Bind is successful, now we can make the call
    billingService = IInAppBillingService.Stub.asInterface(service);
  }


  public void onServiceDisconnected(ComponentName name)
  {
  }
  

  /**
   * All the diagnostic calls in this class go here; the body is empty, so they have no effect.
   */
  public static void WriteLog(String sCaption, String sText)
  {
  }
  
  
  /**
   * Every news file lives directly in the app cache directory; an empty name returns the directory
   * itself.
   */
  private String OnlineNews_GetUserPath(String sFile)
  {
    if(sFile.equals(""))
      return getCacheDir().getAbsolutePath();

    return getCacheDir().getAbsolutePath() + "/" + sFile;
  }
  
  
  /**
   * Builds the cache path for a news file type. For example, type "gfx" on a screen with
   * multiplier 2 gives "<cache>/androidnews_x2.gfx", and type "txt" gives
   * "<cache>/androidnews.txt".
   */
  private String BuildFileName(String sFileType)
  {
    String sFileName = OnlineNews_GetUserPath(NEWS_BASENAME);
    int iScale = NativeGetScreenGfxMultiplier();

    // Only the image type gets the "_x2" variant; the text, date and other files are shared across
    // screen densities.
    if((sFileType == NEWS_FILE_TYPE_IMAGE) && (iScale >= 2))
      sFileName = sFileName + "_x2";
      
    sFileName = sFileName + ".";
    sFileName = sFileName + sFileType;
    
    return sFileName;
  }
  
  
  /**
   * Same naming rule as BuildFileName applied to NEWS_URL, so the image fetched for a density is
   * stored under the matching local name.
   */
  private String BuildURL(String sFileType)
  {
    String sURL = NEWS_URL;
    int iScale = NativeGetScreenGfxMultiplier();
    
    if((sFileType == NEWS_FILE_TYPE_IMAGE) && (iScale >= 2))
      sURL = sURL + "_x2";
      
    sURL = sURL + ".";
    sURL = sURL + sFileType;
    
    return sURL;
  }
  
  
  /**
   * Downloads the whole response into memory. Returns an empty array on any exception, which
   * callers use to detect failure.
   */
  private byte[] DownloadImageFromURL(String sFileType)
  {
    String sUrl = BuildURL(sFileType);
    
    WriteLog("DownloadImageFromURL", "Url: " + sUrl);
    
    InputStream in = null;
    try
    {
      URL url = new URL(sUrl);
      in = url.openStream();

      // Copies in 4096-byte chunks until read returns -1, growing the buffer as needed.
      ByteArrayOutputStream byArrayBuffer = new ByteArrayOutputStream();
      byte byBuf[] = new byte[4096];      // More memory-friendly
      int count;

      while ((count = in.read(byBuf)) != -1) 
      {
        byArrayBuffer.write(byBuf, 0, count);
      }
      
      byArrayBuffer.close();
      byte[] byArray = byArrayBuffer.toByteArray();
      
      in.close();

      
      // Debug
      WriteLog("DownloadImageFromURL", "Content Length: " + byArray.length);
      // Debug
      
      return byArray;
    }
    catch (Exception e)
    {
      WriteLog("DownloadImageFromURL", "Exception: " + e.getMessage());
      
      if(in != null)
        try { in.close(); } catch (Exception eClose) { }
    }
    
    // A zero-length result stands for failure, so a successful but empty download looks the same
    // as an error.
    return new byte[0];
  }
  
  
  /**
   * Downloads text line by line. Returns "" on any exception, and the news thread treats "" as a
   * failed download.
   */
  private String DownloadStringFromURL(String sFileType)
  {
    String sUrl = BuildURL(sFileType);
    
    WriteLog("DownloadStringFromURL", "Url: " + sUrl);
    
    BufferedReader in = null;
    try
    {
      String sOutput = "";
      URL url = new URL(sUrl);
      in = new BufferedReader(new InputStreamReader(url.openStream()));
      
      String sTemp;
      
      while ((sTemp = in.readLine()) != null)
      {
        // Line breaks are normalized to a trailing "\r" after every line, including the last, so
        // the text keeps its line structure but not its original separators.
        sOutput = sOutput + sTemp + "\r";
      }
      
      in.close();
      
      
      // Debug
      WriteLog("DownloadStringFromURL", "Content: " + sOutput);
      // Debug
      
      return sOutput;
    }
    catch (Exception e)
    {
      WriteLog("DownloadStringFromURL", "Exception: " + e.getMessage());
      
      if(in != null)
        try { in.close(); } catch (Exception eClose) { }
    }
    
    return "";
  }

  
  /**
   * yyyy-MM-dd is zero-padded, so comparing these strings gives the same order as comparing the
   * dates.
   */
  private String GetFormattedDate(Date dateInput)
  {
    SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
    
    return sdfInput.format(dateInput);
  }
  
  
  private String GetFormattedDateAndTime(Date date)
  {
    SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    return sdfInput.format(date);
  }

  
  private String GetCurrentDate()
  {
    Date dateToday = new Date();
    
    return GetFormattedDate(dateToday);
  }
  
  
  /**
   * Converts Calendar's Sunday=1 numbering to Monday=1 through Sunday=7.
   */
  private int GetWeekDay()
  {
    // Sunday = 1
    GregorianCalendar date = new GregorianCalendar();

    // Example: Monday is 2 in Calendar and becomes 1; Sunday is 1 and becomes 0, which the next
    // line changes to 7.
    int iDay = date.get(Calendar.DAY_OF_WEEK) - 1;
    
    if(iDay <= 0)	// if sunday (first day of week) then set to 7
      iDay = 7;   
      
    return iDay;
  }
  
  
  /**
   * Overwrites the whole file for this type. Errors are swallowed, so a failed write leaves the
   * old file or a partial one.
   */
  private void SaveDataToFile(String sFileType, byte[] byArray)
  {
    String sFileName = BuildFileName(sFileType);
    
    WriteLog("SaveDataToFile", "Name: " + sFileName);
    
    try
    {
      FileOutputStream foStream = new FileOutputStream(sFileName);
		
      foStream.write(byArray);
		
      foStream.flush();
      foStream.close();
    }
    catch (Exception e)
    {
      WriteLog("SaveDataToFile", "Exception: " + e.getMessage());
    }
  }

  
  /**
   * Same write-and-replace as SaveDataToFile for string data.
   */
  private void SaveStringToFile(String sFileType, String sData)
  {
    String sFileName = BuildFileName(sFileType);
    
    WriteLog("SaveStringToFile", "Name: " + sFileName);
    
    try
    {
      FileOutputStream foStream = new FileOutputStream(sFileName);
		
      // Encodes with the platform default charset, which OnlineNews_ReadFile also uses when
      // decoding.
      foStream.write(sData.getBytes());
		
      foStream.flush();
      foStream.close();
    }
    catch (Exception e)
    {
      WriteLog("SaveStringToFile", "Exception: " + e.getMessage());
    }
  }

  
  /**
   * Returns the stored next-check date string, or "" when the file is missing or unreadable.
   */
  private String OnlineNews_LoadNextUpdateDateFromDisk()
  {
    String sFileName = BuildFileName(NEWS_FILE_TYPE_DATE);
    String sTemp = OnlineNews_ReadFile(sFileName);
    
    // Debug
    WriteLog("OnlineNews_LoadNextUpdateDateFromDisk", "Content: " + sTemp);
    // Debug    
    
    return sTemp;
  }

   
   /**
    * Reads a whole file into a string. Returns "" on any error, including a missing file, so
    * callers cannot tell a missing file from an empty one.
    */
   private String OnlineNews_ReadFile(String sFileName)
   {
    try
    {
      File file = new File(sFileName);
      FileInputStream fis = new FileInputStream(file);
      
      // Sizes the buffer from the file length and fills it with a single read call.
      byte[] data = new byte[(int) file.length()];
      fis.read(data);
      fis.close();
      
      return new String(data);
    }
    catch (Exception e)
    {
      WriteLog("OnlineNews_ReadFile", "Exception: " + e.getMessage());
    }
    
    return "";
   }
  
  
  /**
   * The news version is the first six characters of the text; shorter input yields "", which
   * callers treat as no version.
   */
  private String OnlineNews_GetVersionFromString(String sInput)
  {
    String sVersion = "";
    
    // Example: an input of eight characters returns characters 0 to 5; an input of five characters
    // returns "".
    if(sInput.length() >= 6)
      sVersion = sInput.substring(0, 6);
      
    return sVersion;
  }

  
  /**
   * Version of the news text currently in the cache, or "" when there is none.
   */
  private String OnlineNews_GetVersionOnDisk()
  {
    String sFileName = BuildFileName(NEWS_FILE_TYPE_TXT);
    String sFileContent = OnlineNews_ReadFile(sFileName);
    
    // Debug
    WriteLog("OnlineNews_GetVersionOnDisk", "Content: " + sFileContent);
    // Debug
    
    return OnlineNews_GetVersionFromString(sFileContent);
  }
  
  
  /**
   * Returns today's date plus iDayCount days as yyyy-MM-dd; Calendar.add rolls over month and year
   * ends.
   */
  private String GetCurrentDateAndAddDays(int iDayCount)
  {
    GregorianCalendar calendar = new GregorianCalendar();
    String sDateInput = GetFormattedDate(calendar.getTime());
    
    // Debug
    WriteLog("GetCurrentDateAndAddDays", "Old Date: " + sDateInput + " Days to Add: " + iDayCount);
    // Debug
    
    calendar.add(Calendar.DATE, iDayCount);  
    
    String sDate = GetFormattedDate(calendar.getTime());
    
    // Debug
    WriteLog("GetCurrentDateAndAddDays", "New Date: " + sDate);
    // Debug
    
    return sDate;
  }

  
  /**
   * Turns a target weekday (1 to 7, Monday first) into the date of its next occurrence, strictly
   * after today. -1 means retry tomorrow, and any other value falls back to one week.
   */
  private String OnlineNews_CalculateNextUpdateDate(int iNextWeekDay)
  {
    int iDayCountDiff;
    
    // OnlineNews_SetNextUpdateDateToTomorrow passes -1 on purpose to get a one-day delay.
    if(-1 == iNextWeekDay)        // If incorrect data was loaded and wrong variable was set
    {
      iDayCountDiff = 1;
    }
    else if(iNextWeekDay >= 1 && iNextWeekDay <= 7)    // If correct day
    {
      int iCurrentWeekDay = GetWeekDay();
 
      // Example: target 3 (Wednesday) on a Friday (5) gives -2, which becomes 5 days. Target equal
      // to today gives 0, which becomes 7, so the next check is a week away and not today.
      iDayCountDiff = iNextWeekDay - iCurrentWeekDay;
        
      if(iDayCountDiff <= 0)
        iDayCountDiff += 7;
    }
    else                          // Other case just as if it was wrong data
    {
      // Values outside 1 to 7 and other than -1 schedule the check one week ahead.
      iDayCountDiff = 7;
    }

    String sNextDate = GetCurrentDateAndAddDays(iDayCountDiff);

    // Debug
    WriteLog("OnlineNews_CalculateNextUpdateDate", "Next Date: " + sNextDate + " Diff (days): " + iDayCountDiff);
    // Debug
    
    return sNextDate;
  }

  
  /**
   * Reads the next-check weekday as the single character at index 7 of the news text. Anything
   * missing or outside 1 to 7 becomes today's weekday, which OnlineNews_CalculateNextUpdateDate
   * turns into a date seven days ahead.
   */
  private int OnlineNews_GetNextUpdateWeekDayFromString(String sInput)
  {
    String sWeekDay = "";
    
    // The text must have at least 8 characters for index 7 to exist; otherwise sWeekDay stays ""
    // and the parse below fails.
    if( !sInput.equals("") && sInput.length() >= 8)
      sWeekDay = sInput.substring(7, 8);
    
    int iWeekDay;
    try
    {
      // Example: '4' at index 7 gives 4 (Thursday); a letter there gives -1 and then today's
      // weekday.
      iWeekDay = Integer.parseInt(sWeekDay);
    }
    catch (NumberFormatException e)
    {
      // missing or non-numeric week day falls back to the current one below
      iWeekDay = -1;
    }
    
    // A digit 0, 8 or 9 also ends up here.
    if(iWeekDay < 1 || iWeekDay > 7)
      iWeekDay = GetWeekDay();
    
    return iWeekDay;
  }
  
  
  // Sets Next Update Date to Tomorrow so we can make another try to connect and check if news are available for download
  void OnlineNews_SetNextUpdateDateToTomorrow()	 
  {
    // -1 makes the calculation add exactly one day.
    String sNextUpdateDate = OnlineNews_CalculateNextUpdateDate(-1);
    
    SaveStringToFile(NEWS_FILE_TYPE_DATE, sNextUpdateDate);
  }


  /**
   * Stores an hour count as text in the "time" file; OnlineNews_GetHoursBetween reads it back.
   */
  void OnlineNews_SetHoursBetween(int iHours)	
  {
    // Debug
    WriteLog("OnlineNews_SetHoursBetween", "Method Called! Value: " + iHours);
    // Debug
    
	  SaveStringToFile(NEWS_FILE_TYPE_TIME, Integer.toString(iHours));
  }
  
  
  /**
   * Runs off the UI thread and ends by setting iOnlineNewsDownloadStatus. It checks the stored
   * next-check date, fetches the text, compares its version with the cached one, and on a new
   * version fetches the image and rewrites the cache files. Any outcome other than new news or
   * not-yet-time reschedules the check.
   */
  private void OnlineNews_DownloadNewNews_Thread(boolean bForceCheck)
  {
    // Debug
    WriteLog("OnlineNews_DownloadNewNews_Thread", "Method Called!");
    // Debug
    
    if(!bForceCheck)
    {
      // Without a force flag the check is skipped until the stored date is reached. A missing or
      // empty date file lets the check go ahead.
      String sNextUpdateDate = OnlineNews_LoadNextUpdateDateFromDisk();
      
      if(!sNextUpdateDate.equals(""))
      {
        String sCurrentDate = GetCurrentDate();
        
        // Both values are yyyy-MM-dd strings, so a negative compareTo means today is before the
        // scheduled date.
        if(sCurrentDate.compareTo(sNextUpdateDate) < 0)
        {
          // Debug
          WriteLog("OnlineNews_DownloadNewNews_Thread", "Not time to run check yet!");
          // Debug
        
		      iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_NOT_TIME;
          
		      return;
        }
      }
    }
    
    // Read before anything is downloaded, because the cached text is replaced once new news is
    // saved.
    String sOldVersion = OnlineNews_GetVersionOnDisk();	// Check if there was a previously stored version on disk
    
    // An empty result means failure, and that includes a server reply with no content.
    String sFileContentFromServer = DownloadStringFromURL(NEWS_FILE_TYPE_TXT);
    
    if(!sFileContentFromServer.equals(""))   // If could get the file
    {
      // A forced check downloads the image again even when the version is unchanged, as long as
      // the server text has a version.
      String sNewVersion = OnlineNews_GetVersionFromString(sFileContentFromServer);
      
      // Debug
      WriteLog("OnlineNews_DownloadNewNews_Thread", "Old Version: " + sOldVersion);
      WriteLog("OnlineNews_DownloadNewNews_Thread", "New Version: " + sNewVersion);
      // Debug
      
      if(sNewVersion != "" && ( !sNewVersion.equals(sOldVersion) || bForceCheck == true) )
      {
        // The text is saved only after the image downloads, so a cached version always has an
        // image that was downloaded with it.
        byte[] byArrayNewImage = DownloadImageFromURL(NEWS_FILE_TYPE_IMAGE);
        
        if(byArrayNewImage.length > 0)           // If could get the image
        {
          // Debug
          WriteLog("OnlineNews_DownloadNewNews_Thread", "New News Version Found!");
          // Debug
          
          int iNextUpdateWeekDay = OnlineNews_GetNextUpdateWeekDayFromString(sFileContentFromServer);
          // The next check date comes from the weekday digit in the new text.
          String sNextUpdateDate = OnlineNews_CalculateNextUpdateDate(iNextUpdateWeekDay);
        
          // Image first, then text, date and the shown flag. The "0" written to the info file
          // marks the new news as not yet shown, for OnlineNews_HasBeenShown.
          SaveDataToFile(NEWS_FILE_TYPE_IMAGE, byArrayNewImage);
          SaveStringToFile(NEWS_FILE_TYPE_TXT, sFileContentFromServer);
          SaveStringToFile(NEWS_FILE_TYPE_DATE, sNextUpdateDate);
          SaveStringToFile(NEWS_FILE_TYPE_SHOWN, "0");
          
          iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_GOT_NEWS;
          
          // Writes -1 to the "time" file when new news arrives.
          OnlineNews_SetHoursBetween(-1);
        }
        else                                    // If couldn't get the image
        {
          // Debug
          WriteLog("OnlineNews_DownloadNewNews_Thread", "Couldn't load image from server!");
          // Debug
      
		      iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_FAILED;
          
		      // A forced check does not move the schedule; an unforced one tries again the next
		      // day.
		      if(!bForceCheck)
            OnlineNews_SetNextUpdateDateToTomorrow();
        }
      }
      else	// If there was no newer version on server
      {
        // Debug
        WriteLog("OnlineNews_DownloadNewNews_Thread", "There was no new version!");
        // Debug
      
		    iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_NO_NEWS;
        
		    if(!bForceCheck)
        {
          // Debug
          WriteLog("OnlineNews_DownloadNewNews_Thread", "Update next check date!");
          // Debug
          
          // just saves the update date
          int iNextWeekDay;
          
          // With no new version, the next check is scheduled from the weekday digit in the cached
          // text, or today's weekday (a week ahead) when nothing is cached.
          String sFileName = BuildFileName(NEWS_FILE_TYPE_TXT);
          String sFileContent = OnlineNews_ReadFile(sFileName);
      
          // Debug
          WriteLog("OnlineNews_DownloadNewNews_Thread", "sFileContent: " + sFileContent);
          // Debug
          
          if(!sFileContent.equals(""))
            iNextWeekDay = OnlineNews_GetNextUpdateWeekDayFromString(sFileContent);
          else
            iNextWeekDay = GetWeekDay();
            
          String sNextUpdateDate = OnlineNews_CalculateNextUpdateDate(iNextWeekDay);
          
          SaveStringToFile(NEWS_FILE_TYPE_DATE, sNextUpdateDate);
        }
      }
    }
    else  // If couldn't connect to server or couldn't download the file
    {
      // Debug
      WriteLog("OnlineNews_DownloadNewNews_Thread", "Couldn't connect to server (or download file)!");
      // Debug
	    
      iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_FAILED;
      
      if(!bForceCheck)
        OnlineNews_SetNextUpdateDateToTomorrow();
    }
  }
  
  
  /**
   * Starts a new thread for each call; nothing here stops two checks from running at the same
   * time.
   */
  private void DownloadNewNewsThreadCaller()
  {
    // Debug
    WriteLog("DownloadNewNewsThreadCaller", "Method Called!");
    // Debug
    
    new Thread(new Runnable()
    {
      public void run() 
      {
        // g_bForceCheck is read when the thread runs, so a later OnlineNews_DownloadNewNews call
        // made before that point changes what this thread sees.
        OnlineNews_DownloadNewNews_Thread(g_bForceCheck);
      }
    }).start();
  }
  
  
  // Start download if new news available
  public void OnlineNews_DownloadNewNews(boolean bForceCheck)
  {
    // Debug
    WriteLog("OnlineNews_DownloadNewNews", "Method Called!");
    // Debug
    
    g_bForceCheck = bForceCheck;
    
    // INITIATED is set before the thread starts, so a caller polling OnlineNews_GetDownloadStatus
    // does not see the previous result.
    iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_INITIATED;
    
    DownloadNewNewsThreadCaller();
  }


  /**
   * Records when the news was shown, with second precision, and sets the shown flag. The "last"
   * file feeds OnlineNews_GetHoursSinceLastShowDate.
   */
  public void OnlineNews_FlagAsShown()
  {
    // Debug
    WriteLog("OnlineNews_FlagAsShown", "Method Called!");
    // Debug
      
    String sCurrentTimeAndDate = GetFormattedDateAndTime(new Date());
    
    // Debug
    WriteLog("OnlineNews_FlagAsShown", "Date and Time: " + sCurrentTimeAndDate);
    // Debug

    SaveStringToFile(NEWS_FILE_TYPE_LAST, sCurrentTimeAndDate);
    // "1" is the value OnlineNews_HasBeenShown checks for; the download thread resets it to "0"
    // when new news arrives.
    SaveStringToFile(NEWS_FILE_TYPE_SHOWN, "1");
  }


  /**
   * Returns one of the NEWS_DOWNLOADSTATUS_* codes; it stays at the last result until a new
   * download starts or OnlineNews_ClearDownloadStatus runs.
   */
  public int OnlineNews_GetDownloadStatus()
  {
    // Debug
    WriteLog("OnlineNews_GetDownloadStatus", "Download Status: " + iOnlineNewsDownloadStatus);
    // Debug
    
    return iOnlineNewsDownloadStatus;
  }
  
  
  /**
   * Returns the stored hour count as text, or "-1" when the file does not exist.
   */
  private String OnlineNews_LoadHoursBetweenFromDisk()
  {
    String sFileName = BuildFileName(NEWS_FILE_TYPE_TIME);
      
    boolean bResult = (new File(sFileName)).isFile();

    // Debug
    WriteLog("OnlineNews_LoadHoursBetweenFromDisk", "File name: " + sFileName);
    // Debug
    
    String sTemp;
    if(bResult)
    {
      sTemp = OnlineNews_ReadFile(sFileName);
      
      // Debug
      WriteLog("OnlineNews_LoadHoursBetweenFromDisk", "Content: " + sTemp);
      // Debug    
    }
    else
    {
      // A missing file reads as -1, the same value the download thread writes after new news.
      sTemp = "-1";
      
      // Debug
      WriteLog("OnlineNews_LoadHoursBetweenFromDisk", "No File Found!!!");
      // Debug
    }
    
    return sTemp;
  }

  
  /**
   * Content that is not an integer, such as an empty or unreadable file, makes Integer.parseInt
   * throw NumberFormatException to the caller.
   */
  public int OnlineNews_GetHoursBetween()
  { 
    // Debug
    WriteLog("OnlineNews_GetHoursBetween", "Method Called!");
    // Debug
    
    String sHours = OnlineNews_LoadHoursBetweenFromDisk();
    
    return Integer.parseInt(sHours);
  }
  
  
  /**
   * Parses the "yyyy-MM-dd HH:mm:ss" form written by OnlineNews_FlagAsShown. Returns null when
   * parsing fails.
   */
  private Date ConvertStringToDate(String sDate)
  {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
    Date date = null;
    
    try
    {
      date = dateFormat.parse(sDate);  
    }
    catch (Exception e)
    {
      WriteLog("ConvertStringToDate", "Exception: " + e.getMessage());
    }

    return date;
  }
  
  
  /**
   * Returns the last time the news was shown. When no record exists yet it returns a time 24 hours
   * ago, so a caller sees 24 hours elapsed.
   */
  private Date OnlineNews_LoadLastShowDateFromDisk()
  {
    String sFileName = BuildFileName(NEWS_FILE_TYPE_LAST);
    
    Date date;
    
    if( (new File(sFileName)).isFile() )
    {
      String sTemp = OnlineNews_ReadFile(sFileName);
  
      // Debug
      WriteLog("OnlineNews_LoadLastShowDateFromDisk", "Content: " + sTemp);
      // Debug
      
      date = ConvertStringToDate(sTemp);
    }
    else
    {
      GregorianCalendar calendar = new GregorianCalendar();
      
      // Calendar.add with a negative HOUR moves the time back a day.
      int iHoursBehind = -24;
      
      calendar.add(Calendar.HOUR, iHoursBehind); 
      
      // Debug
      WriteLog("OnlineNews_LoadLastShowDateFromDisk", "No File Found!!! Created Time Stamp: " + GetFormattedDateAndTime(calendar.getTime()));
      // Debug
    
      date = calendar.getTime();
    }
    
    return date;
  }
  
  
  /**
   * Returns whole hours since the news was last shown, rounded down.
   */
  public int OnlineNews_GetHoursSinceLastShowDate()
  {
    // Debug
    WriteLog("OnlineNews_GetHoursSinceLastShowDate", "Method Called!");
    // Debug
    
    int iHoursSinceLastShow;
    
    Date lastShowDate = OnlineNews_LoadLastShowDateFromDisk();
    Date dateToday = null;
      
    // Default used when the stored time cannot be parsed, so corrupt data acts like 24 hours
    // elapsed.
    iHoursSinceLastShow = 24;
    
    if(null != lastShowDate)
    {
      dateToday = new Date();
      
      // Milliseconds to seconds to hours, each step rounded down; for example 90 minutes gives
      // 5400 seconds and then 1 hour. A stored time in the future gives a negative count.
      long lDateDiffSeconds = ( dateToday.getTime() - lastShowDate.getTime() ) / 1000;
      long lSecondsInAnHour = 3600;
        
      // The hour count is cast to int; it fits unless the gap is longer than int can hold, about
      // 245,000 years.
      long lDateDiffHours = lDateDiffSeconds / lSecondsInAnHour;
      iHoursSinceLastShow = (int)lDateDiffHours;
      
      // Debug
      WriteLog("OnlineNews_GetHoursSinceLastShowDate", "Current Time: " + GetFormattedDateAndTime(dateToday));
      WriteLog("OnlineNews_GetHoursSinceLastShowDate", "Diff (hours): " + iHoursSinceLastShow);
      // Debug
    
    }

    return iHoursSinceLastShow;
  }

  
  /**
   * Returns the shown flag's raw text, or "" when the file is missing.
   */
  String OnlineNews_LoadShownFromDisk()
  {
    String sFileName = BuildFileName(NEWS_FILE_TYPE_SHOWN);
    String sTemp = OnlineNews_ReadFile(sFileName);

    // Debug
    WriteLog("OnlineNews_LoadShownFromDisk", "Content: " + sTemp);
    // Debug
    
    return sTemp;
  }
  
  
  /**
   * True only when the flag file holds exactly "1". A missing file or "0" counts as not shown.
   */
  public boolean OnlineNews_HasBeenShown()
  {
    // Debug
    WriteLog("OnlineNews_HasBeenShown", "Method Called!");
    // Debug
    
    String sResult = OnlineNews_LoadShownFromDisk();
    
    return sResult.equals("1");
  }
  
  
  /**
   * News counts as available when cached text has a six-character version and the image file for
   * the current density exists.
   */
  public boolean OnlineNews_HasNews()
  {
    // Debug
    WriteLog("OnlineNews_HasNews", "Method Called!");
    // Debug
      
    boolean bResult = true;
    
    // An empty version covers both a missing text file and text shorter than six characters.
    String sOldVersion = OnlineNews_GetVersionOnDisk();
    
    if(sOldVersion.equals(""))
      bResult = false;
    
    if(bResult)
    {
      String sFileName = BuildFileName(NEWS_FILE_TYPE_IMAGE);
      
      // Checks the density-specific name, so an image cached for another multiplier does not
      // count.
      bResult = (new File(sFileName)).isFile();
    }
    
    return bResult;
  }
  
  
  /**
   * Returns the path only; the file may not exist, and OnlineNews_HasNews checks that first.
   */
  public String OnlineNews_GetTextPath()
  {  
    // Debug
    WriteLog("OnlineNews_GetTextPath", "Method Called!");
    // Debug
      
    return BuildFileName(NEWS_FILE_TYPE_TXT);
  }

  
  /**
   * The path depends on the screen multiplier in the same way the download did.
   */
  public String OnlineNews_GetImagePath()
  {   
    // Debug
    WriteLog("OnlineNews_GetImagePath", "Method Called!");
    // Debug
      
    return BuildFileName(NEWS_FILE_TYPE_IMAGE);
  }
  
  
  /**
   * Returns the status to IDLE, for example after the caller has handled GOT_NEWS or FAILED.
   */
  public void OnlineNews_ClearDownloadStatus()
  {
    // Debug
    WriteLog("OnlineNews_ClearDownloadStatus", "Method Called!");
    // Debug
      
    iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_IDLE;
  }


  
  /**
   * Reports whether an app with the fixed package prefix followed by sGameName is installed, by
   * scanning every installed application.
   */
  public boolean HasGameInstalled(String sGameName)
  {
    boolean bInstalled = false;

    // sGameName must be the exact package suffix; the comparison is case-sensitive and exact.
    String sPackageName = "com.zalmevan." + sGameName;

    PackageManager pm = getPackageManager();
    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
    
    for (ApplicationInfo packageInfo : packages)
    {
      if(packageInfo.packageName.equals(sPackageName))
      {
        bInstalled = true;
        
        break;
      }
    }
    
    return bInstalled;
  }
  

  /**
   * Cancels every alarm this activity still has a PendingIntent for. The array entries are kept,
   * so a later call cancels them again.
   */
  public void LocalNotification_DeleteAll()
  {
    // Debug
    WriteLog("LocalNotification_DeleteAll", "Method Called!");
    // Debug
    
    AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    
    // Walks every slot, because the ring index does not show how many slots are filled.
    for(int i = 0; i < NOTIFICATIONS_MAX_COUNT; i++)
    {   
      if(null != m_pendingIntent[i])
      {
        try
        {
          am.cancel(m_pendingIntent[i]);
        }
        catch(Exception e)
        {
          // cancel() may throw for an invalid PendingIntent
        }
      }
    }
  }  
  


  /**
   * Schedules a broadcast to AlarmNotification iMinutesFromNow minutes ahead, carrying the app
   * title, message and slot id. Slots are reused in rotation, so the eleventh call replaces the
   * first.
   */
  public void LocalNotification_Set(int iMinutesFromNow, String sMessage)
  {
    // Debug
    WriteLog("LocalNotification_Set", "Method Called!");
    // Debug
    
    AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

    // getTitle() supplies the activity title shown as the app name; "theid" is the slot index from
    // 0 to 9.
    Intent intent = new Intent(getBaseContext(), AlarmNotification.class);
    intent.putExtra("theappname", getTitle().toString());
    intent.putExtra("themessage", sMessage); 
    intent.putExtra("theid", m_pendingIntentIndex); 

    // Request codes 1 to 10 keep the slots' PendingIntents apart. FLAG_CANCEL_CURRENT cancels an
    // older intent with the same code, so reusing a slot drops its earlier alarm.
    m_pendingIntent[m_pendingIntentIndex] = PendingIntent.getBroadcast(getBaseContext(), m_pendingIntentIndex + 1, intent, PendingIntent.FLAG_CANCEL_CURRENT); 
    
    // 60L forces long arithmetic so large minute counts do not overflow int; for example 30
    // minutes adds 1,800,000 ms. RTC_WAKEUP fires at wall-clock time and wakes the device.
    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (iMinutesFromNow * 60L * 1000), m_pendingIntent[m_pendingIntentIndex]);
	
    m_pendingIntentIndex++;
    
    // Example: after filling slot 9 the index becomes 10 and wraps to 0.
    if(m_pendingIntentIndex >= NOTIFICATIONS_MAX_COUNT)
      m_pendingIntentIndex = 0;
  }

}
//--------------------------------------------------------------------------------
