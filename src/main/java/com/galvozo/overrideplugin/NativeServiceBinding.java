/*
 * Exposes device services to the Unity side (storage paths, locale, background downloads,
 * clipboard, package queries, keyboard-size tracking and a third-party payment dialog) and reports
 * results through UnityPlayer.UnitySendMessage to the NativeServiceManager object. The constructor
 * hooks the activity's result callback for purchase results and installs a layout listener for
 * keyboard changes. It must therefore run after OverrideActivity.onCreate has set the static
 * instance, and while UnityPlayer.currentActivity is set; otherwise the result callback is
 * silently not registered. Methods that touch clipboard or payment UI post their work to the UI
 * thread.
 */
package com.galvozo.overrideplugin;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;

import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;

public class NativeServiceBinding {
	
    static final String TAG = "NativeServiceBinding";
    private DownloadManager dm;
    /**
     * Created once in the constructor and handed to the payment helper as its delegate by
     * onObterexSDKInstalled.
     */
    ObterexThirdPartyPayment paymentCallback;

    public NativeServiceBinding()
    {
        paymentCallback = new ObterexThirdPartyPayment();
        initiateKeyboardCallback();
        OverrideActivity.registerOnActivityResultCallback(new OverrideActivity.ActivityResultCallback()
        {

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                // Only results for request code 10001 are handled by this listener; every other
                // code is ignored here.
                if (requestCode == 10001)
                {
                    if (data == null)
                    {
                        return;
                    }

                    // A missing RESPONSE_CODE extra yields 0, so it counts as success in the check
                    // below.
                    int responseCode = getResponseCodeFromIntent(data);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    // Unity is told only when the activity returned RESULT_OK, the response code
                    // is 0 and both purchase extras are present. Every other case returns without
                    // any message, and the signature itself is not forwarded.
                    if (resultCode == Activity.RESULT_OK && responseCode == 0)
                    {
                        if (purchaseData == null || dataSignature == null)
                        {
                            return;
                        }

                        UnityPlayer.UnitySendMessage("NativeServiceManager", "OnPurchaseDetails", purchaseData);
                    }
                }
            }

        });
    }

    public boolean isExternalStorageMountedAndWritable()
    {
        // Only MEDIA_MOUNTED counts, so a read-only mount reports a different state and yields
        // false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    public String getExternalStorageState()
    {
        return Environment.getExternalStorageState();
    }

    public String getAndroidExternalStorageFolder()
    {
    	File path = UnityPlayer.currentActivity.getExternalFilesDir(null);
		// getExternalFilesDir can return null when shared storage is unavailable, and that null is
		// passed on to the caller.
		return path != null ? path.getAbsolutePath() : null;
    }
    
    public String getAndroidInternalStorageFolder()
    {
    	File path = UnityPlayer.currentActivity.getFilesDir();
		return path != null ? path.getAbsolutePath() : null;
    }
    
    public String getCurrentLanguage()
    {
    	// Locale.toString joins language and country with an underscore, for example en_US, or
    	// gives just the language when no country is set.
    	return Locale.getDefault().toString();
    }
    
    /**
     * Queues url for download to filepath/filename through the system DownloadManager, replacing
     * any file already there. Once the system broadcasts completion for this download id, it
     * reports DownloadCompleted or DownloadFailed with the url.
     */
    public void downloadInBackground(final String url, String filepath, String filename)
    {
    	File dir = new File(filepath);
    	if (!dir.exists())
    		dir.mkdirs();
    	
    	File file = new File(filepath, filename);
    	// An existing file is removed first so the download manager writes to a fresh destination.
    	if (file.exists())
    		file.delete();
    	
    	// dm is a field reassigned on each call, and the receiver below reads it when the
    	// broadcast arrives.
    	dm = (DownloadManager) UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
    	
    	DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
		.setTitle(UnityPlayer.currentActivity.getString(R.string.app_name))
		.setDescription("Downloading...")
		.setDestinationUri(Uri.fromFile(file));
    	
    	final String finalURL = url;
    	final long enqueue = dm.enqueue(request);
    	BroadcastReceiver receiver = new BroadcastReceiver()
    	{
    		@Override
    		public void onReceive(Context context, Intent intent) {
    		    // One receiver is registered per download, and each sees every completion
    		    // broadcast. Ids other than this enqueue are skipped and leave the receiver
    		    // registered.
    		    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != enqueue)
    		        return;
    		    String action = intent.getAction();
    		    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
    		    {
    		        DownloadManager.Query query = new DownloadManager.Query();
    		        
    		        query.setFilterById(enqueue);
    		        Cursor c = dm.query(query);
    		        // If the query finds no row, no message is sent to Unity, but the cursor is
    		        // still closed and the receiver still unregistered.
    		        if (c.moveToFirst())
    		        {
    		            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
    		            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex))
    		            	UnityPlayer.UnitySendMessage("NativeServiceManager", "DownloadCompleted", finalURL);
    		            else
    		            	UnityPlayer.UnitySendMessage("NativeServiceManager", "DownloadFailed", finalURL);
    		        }  
    		        c.close();
    		    }
    		    // Unregistering after the first matching broadcast limits each receiver to one
    		    // use.
    		    context.unregisterReceiver(this);
    		}
    	};
    	
    	UnityPlayer.currentActivity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
    /**
     * Infers software keyboard show and hide from changes in the visible window height between
     * layout passes, ignoring changes of 150 pixels or less.
     */
    void initiateKeyboardCallback()
    {
    	final View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();
    	decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;
    
            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();
    
                // The first layout pass only records a baseline, because
                // lastVisibleDecorViewHeight starts at 0.
                if (lastVisibleDecorViewHeight != 0) {
                    // Example: the height drops from 1920 to 1100, and 1920 > 1100 + 150, so the
                    // keyboard is reported with height equal to the decor view height minus the
                    // frame's bottom edge. Going back from 1100 to 1920 gives 1100 + 150 < 1920,
                    // so OnKeyboardHidden is sent.
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                        int currentKeyboardHeight = decorView.getHeight() - windowVisibleDisplayFrame.bottom;
                        UnityPlayer.UnitySendMessage("NativeServiceManager", "OnKeyboardSizeChanged", Integer.toString(currentKeyboardHeight));
                    } else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
                        UnityPlayer.UnitySendMessage("NativeServiceManager", "OnKeyboardHidden", "");
                    }
                }
                // Updated on every pass, so the next comparison is against the latest height even
                // when no message was sent.
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        });
    }
    
    public void copyToClipboard (final String text)
    {
    	// Posted to the activity's UI thread, so the clip is set after this method has returned.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
            	ClipData clip = ClipData.newPlainText("VF Referral Code", text);
            	clipboard.setPrimaryClip(clip);
            }
        });
    }
    
    /**
     * True when the package manager knows packageName; a NameNotFoundException means it is not
     * installed.
     */
    public boolean IsAppInstalled(String packageName)
    {
        boolean app_installed = false;
        try
        {
            UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed;
    }

    public String getBundleVersion() {
        // Stays null, and null is returned, if the lookup of this app's own package fails.
        String versionName = null;
        try
        {
            String packageName = UnityPlayer.currentActivity.getPackageName();
            PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Returns the bytes of the first entry in this app's signatures array, or null when the array
     * is empty or the package lookup fails.
     */
    public byte[] getSig()
    {
        byte[] sig = null;
        try
        {
            String packageName = UnityPlayer.currentActivity.getPackageName();
            PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 64);
            
            Signature[] signities = info.signatures;
            if (signities.length > 0)
            	sig = signities[0].toByteArray();
        }
        catch (PackageManager.NameNotFoundException e) {
        	
        }
		return sig;
    }
    
	/**
	 * Installs paymentCallback as the helper's delegate on the UI thread, so purchase events from
	 * the helper reach ObterexThirdPartyPayment.
	 */
	public void onObterexSDKInstalled()
	{        
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ObterexThirdpartyHelper.getInstance().setDelegate(paymentCallback);
			}
		});
	}

    /**
     * Opens the helper's payment UI for playerID on the UI thread; results come back through the
     * delegate set in onObterexSDKInstalled.
     */
    public void onObterexThirdPartyPaymentCalled(final String playerID)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexThirdpartyHelper.getInstance().show(playerID);
            }
        });
    }

    /**
     * Accepts RESPONSE_CODE as an Integer or a Long. A Long is narrowed to int, a missing value
     * gives 0, and any other type throws a RuntimeException naming that type.
     */
    int getResponseCodeFromIntent(Intent i)
    {
        Object responseCode = i.getExtras().get("RESPONSE_CODE");
        if (responseCode == null) 
        {
        	return 0;
        }
        else if (responseCode instanceof Integer)
        {
        	return ((Integer) responseCode).intValue();
        }
        else if (responseCode instanceof Long)
        {
        	return (int) ((Long) responseCode).longValue();
        }
        else 
        {
        	throw new RuntimeException("Unexpected type for intent response code: "
        	+ responseCode.getClass().getName());
        }
    }
}
