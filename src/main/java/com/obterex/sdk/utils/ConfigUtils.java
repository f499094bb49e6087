/*
 * Loads the game's config set from a server and caches it in local storage, keyed by a meta id
 * hashed from game id, environment, config version and app version. loadConfig may first ping the
 * main config host on a helper thread to decide whether to use the backup endpoint. It then serves
 * a cached copy when the meta id matches, and it fetches from the server through loadRemoteConfig.
 * The fetch is a signed POST whose response is parsed (and decrypted for config versions 3.0 and
 * 4.0), stored and handed to the listener. On a network failure, the last cached config is used if
 * one exists. configSet and configMetaID are static state shared by these calls.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtils {

	private static final String LOG_TAG = ConfigUtils.class.getSimpleName();
	private static final String KEY_CONFIG = "config_set";
	private static final String KEY_CONFIG_META_ID = "config_meta_id";

	/**
	 * Last config set loaded from cache or server, returned by getConfigSet; it is null until a
	 * load succeeds.
	 */
	private static JSONObject configSet = null;
	/**
	 * Meta id computed by the most recent loadConfig. loadRemoteConfig saves it next to a fresh
	 * config so the next cache check has something to compare against.
	 */
	private static String configMetaID = null;


	public interface OnLoadConfigListener {
		/**
		 * Invoked when the config set has finished loading.
		 * */
		public void onSuccess(JSONObject configSet);

		public void onError(ObterexError error);

	}

	/**
	 * Synchronized on ConfigUtils.class, which the ping handshake below relies on. Needs
	 * ContextUtils to be initialized, since storage and ids come from its activity and game id.
	 */
	synchronized public static void loadConfig(final OnLoadConfigListener listener) {

		try {
			String preMetaId = LocalStorageUtils.retrieve(KEY_CONFIG_META_ID,
					null);
			String preConfigString = LocalStorageUtils.retrieve(KEY_CONFIG,
					null);

			configMetaID = getConfigMetaID(ContextUtils.getGameId(),
					RuntimeConstantsUtils.getEnvironment(),
					RuntimeConstantsUtils.getConfigVersion(), DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));

			final String configBackup =  RuntimeConstantsUtils.getConfigEndpointBackup();
			if(!TextUtils.isEmpty(configBackup)){

				final String [] host = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment()).split("/");
				if(host.length > 0){
					// Switch to the backup endpoint if the config host is unreachable.
					Thread thread = new Thread(new Runnable() {	
						@Override
						public void run() {
							boolean isAvailable = SystemUtil.ping(host[2]);
							if(!isAvailable){
								RuntimeConstantsUtils.setUseBackup(true);
							}
							synchronized(ConfigUtils.class){
								ConfigUtils.class.notifyAll();
							}
						}
					});

					thread.start();
					try {
						// wait releases the ConfigUtils.class monitor held by this synchronized
						// method. The ping thread needs that monitor to call notifyAll, so it
						// cannot signal before this thread is waiting, and loadConfig blocks until
						// the ping is done.
						ConfigUtils.class.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
			// load configCache
			if (configMetaID != null && preMetaId != null
					&& preConfigString != null && configMetaID.equals(preMetaId)) {

				configSet = new JSONObject(preConfigString);
				
				SystemUtil.saveApkOpenTime(System.currentTimeMillis());

				// on success callback
				listener.onSuccess(configSet);
				Log.i(LOG_TAG, "load config from cache success");
			} else {
				// on loadConfig request
				loadRemoteConfig(listener);
				return;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			loadRemoteConfig(listener);
			return;
		}
		
		// Reached only after a cache hit, so the cached set is reported first and a server fetch
		// still follows; the fetch result reaches the same listener.
		loadRemoteConfig(listener);

	}

	private static String getConfigMetaID(String gameId, String environment,
			String version, String gameVersion) {

		// For game 7, env "prod", version "4.0" and app "1.2", the string is "7-prod-4.0-1.2". A
		// change in any of the four gives a different hash and therefore a cache miss.
		String metaID = String.format("%s-%s-%s-%s", gameId, environment,
				version, gameVersion);

		return DeviceUtils.md5(metaID);
	}

	private static void loadRemoteConfig(final OnLoadConfigListener listener) {

		final Activity act = ContextUtils.getCurrentActivity();
		final String configVersion = RuntimeConstantsUtils.getConfigVersion();

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("game_id", ContextUtils.getGameId());
		parameters.put("version", configVersion);
		parameters.put("environment", RuntimeConstantsUtils.getEnvironment());
		parameters.put("game_version", DeviceUtils.getGameVersionName(act));
		parameters.put("android_id", DeviceUtils.getAndroidId(act));

		LogUtil.d(LOG_TAG, "Request for game config, parameters: "
				+ parameters.toString());

		// The ping in loadConfig sets isUseBackup when the main host does not answer.
		String endPoint = RuntimeConstantsUtils.isUseBackup() ? RuntimeConstantsUtils.getConfigEndpointBackup() : RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());

		ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST,
				endPoint, parameters, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Any status other than 1 is reported as InvalidConfigRequestData. A
							// missing field or bad JSON throws into the catch below and becomes
							// FailedToParseConfig.
							if (response.getInt("status") == 1) {
								
								// Versions other than 3.0 and 4.0 carry config_set as a plain JSON
								// object. Those two carry it as an AES-encrypted string, decrypted
								// with the game key, plus a server timestamp.
								if(!"4.0".equals(configVersion) && !"3.0".equals(configVersion)){

									configSet = response
											.getJSONObject(KEY_CONFIG);

								}else{
									String configSetString = response.getString(KEY_CONFIG);
									long ts = response.getLong("ts");

									// A missing ts throws, but a zero or negative ts falls back to
									// the device clock before being saved.
									if(ts <=0 ){
										ts = System.currentTimeMillis();
									}
									
									SystemUtil.saveApkOpenTime(ts);
									
									String decryptConfig = DeviceUtils.decryptAES(
											configSetString,
											ContextUtils.getGameKey());
		
									LogUtil.e(LOG_TAG, "config response"
											+ decryptConfig);
									configSet = new JSONObject(decryptConfig);
								}
								

								// The config and the meta id are saved together, so a later
								// loadConfig with the same meta id can reuse this copy.
								LocalStorageUtils.save(KEY_CONFIG,
										configSet.toString());
								LocalStorageUtils.save(KEY_CONFIG_META_ID,
										ConfigUtils.configMetaID);

								// on success callback
								listener.onSuccess(configSet);
								
							} else {
								Log.e(LOG_TAG, "Invalid configuration response: "
										+ response);
								listener.onError(ObterexError.InvalidConfigRequestData);
								
							}
						} catch (Exception e) {
							e.printStackTrace();
							listener.onError(ObterexError.FailedToParseConfig);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(LOG_TAG, "load config error:" + error.getMessage());

						// On a network error, the last saved config is used whatever its meta id.
						// A corrupt copy is reported as a connection failure.
						String preConfigString = LocalStorageUtils.retrieve(
								KEY_CONFIG, null);
						if (preConfigString != null) {

							try {
								configSet = new JSONObject(preConfigString);
								
								listener.onSuccess(configSet);
							} catch (JSONException e) {
								e.printStackTrace();
								listener.onError(ObterexError.FailedToConnectToConfigServer);
							}

						} else {
							Log.e(LOG_TAG,
									"Can neither load config from server nor load config from local cache");
							listener.onError(ObterexError.FailedToConnectToConfigServer);
						}
					}
				});

		// The Auth value signs the same parameter map that is sent in the body.
		request.setAuth(ConfigUtils.makeSignature(parameters));
		NetworkUtils.add(request);
	}

	public static JSONObject getConfigSet() {
		return ConfigUtils.configSet;
	}

	/**
	 * Sorts the keys, appends each key's value followed by "#", adds the game key and hashes the
	 * result. For {version=2, game_id=7} the input is "7#2#" plus the key, and the result is "FP
	 * 7:" plus its md5. A null value appends "null".
	 */
	public static String makeSignature(Map<String, String> parameters) {
		String signature = "";
		SortedSet<String> keySet = new TreeSet<String>(parameters.keySet());
		for (String key : keySet) {
			signature += parameters.get(key) + "#";
		}
		signature += ContextUtils.getGameKey();
		return "FP " + ContextUtils.getGameId() + ":"
				+ DeviceUtils.md5(signature);
	}
	
}
