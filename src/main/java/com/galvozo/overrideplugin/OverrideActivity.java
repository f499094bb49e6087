/*
 * Extends Unity's player activity with lifecycle hooks. Other classes register callbacks through
 * static methods that add to lists on the current instance. Each of onStart, onStop, onDestroy and
 * onActivityResult runs its listeners in registration order, then calls super, then forwards the
 * event to ObterexSdk. Registration works only between onCreate, which sets the static instance
 * and creates the lists, and onDestroy, which clears the instance. Calls outside that window are
 * dropped without notice.
 */
package com.galvozo.overrideplugin;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.obterex.sdk.ObterexSdk;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class OverrideActivity extends UnityPlayerActivity
{
	static final String TAG = "Unity::OverrideActivity";
	protected static OverrideActivity instance;
	protected List<ActivityResultCallback> ActivityResultListeners;
	protected List<StopCallback> StopListeners;
	protected List<StartCallback> StartListeners;
	protected List<DestroyCallback> DestroyListeners;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // Immersive sticky flags exist from KitKat on, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        
        // SQLCipher's native libraries have to be loaded before its database classes are used, and
        // doing it here ties that to activity creation.
        SQLiteDatabase.loadLibs(this);
        
		instance = this;
		ActivityResultListeners = new ArrayList<ActivityResultCallback>();
		DestroyListeners = new ArrayList<DestroyCallback>();
		StartListeners = new ArrayList<StartCallback>();
		StopListeners = new ArrayList<StopCallback>();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Listeners see the result before super and ObterexSdk do.
		for (ActivityResultCallback callback : ActivityResultListeners)
			callback.onActivityResult(requestCode, resultCode, data);
		
		super.onActivityResult(requestCode, resultCode, data);
        ObterexSdk.onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	public void onStart() 
	{
		for (StartCallback callback : StartListeners)
			callback.onStart();
		
		super.onStart();
		ObterexSdk.onStart(this);
	}
	
	@Override
	public void onStop()
	{
		for (StopCallback callback : StopListeners)
			callback.onStop();
		
		super.onStop();
		ObterexSdk.onStop(this);
	}
	
	@Override
	public void onDestroy()
	{
		for (DestroyCallback callback : DestroyListeners)
			callback.onDestroy();
		
		super.onDestroy();
		ObterexSdk.onDestroy(this);
		// Clears the destroy and result lists and then drops the instance, so later register calls
		// do nothing until the next onCreate.
		DestroyListeners.clear();
		ActivityResultListeners.clear();
		
		instance = null;
	}
	
	@Override
    protected void onPause() 
	{
		super.onPause();
		ObterexSdk.onPause(this);
    }
    
    @Override
    protected void onResume() 
    {
		super.onResume();
		ObterexSdk.onResume(this);
    }
    

	/**
	 * Adds to the current instance's list, so with no instance the callback is discarded. The same
	 * callback added twice runs twice.
	 */
	public static void registerOnActivityResultCallback(ActivityResultCallback callback)
	{
		if (instance != null)
			instance.ActivityResultListeners.add(callback);
	}
	
	public static void registerOnStartCallback(StartCallback callback)
	{
		if (instance != null)
			instance.StartListeners.add(callback);
	}
	
	public static void registerOnStopCallback(StopCallback callback)
	{
		if (instance != null)
			instance.StopListeners.add(callback);
	}
	
	public static void registerOnDestroyCallback(DestroyCallback callback)
	{
		if (instance != null)
			instance.DestroyListeners.add(callback);
	}
	
	public interface ActivityResultCallback
    {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
    }
	
	public interface StartCallback
	{
		public void onStart();
	}
	
	public interface StopCallback
	{
		public void onStop();
	}
	
	public interface DestroyCallback
	{
		public void onDestroy();
	}
	
	public static final int IAB_REQUEST_CODE = 20151013;
}
