/*
 * Singleton module that installs the Helpshift support library from a JSON config and opens its
 * conversation and FAQ screens with metadata and tags built from the current user. initialize
 * stores the credentials in static fields that initHelpshift reads, sets the SDK language and user
 * identifier, and marks the module initialized so later calls do nothing. showFAQs also builds one
 * contact-us conversation flow per localized category, temporarily switching the activity's
 * resource locale to read them and restoring it afterward. Unread counts reach a registered
 * Delegate asynchronously, and push tokens and GCM messages are passed on to Helpshift's Core.
 */
package com.obterex.sdk.helpshift;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ResourceUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.google.android.gms.gcm.GcmListenerService;
import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.helpshift.support.flows.ConversationFlow;
import com.helpshift.support.flows.Flow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexHelpshift extends BaseModule {

	private static final String LOG_TAG = ObterexHelpshift.class.getSimpleName();
    private static final String SERVER_COUNT      = "server_count";
	private static String hsAppId;
	private static String hsAppKey;
	private static String hsDomain;
	/**
	 * Created eagerly; all callers share this one instance.
	 */
	private static final ObterexHelpshift instance = new ObterexHelpshift();
	/**
	 * Receives unread counts; while null, counts are dropped.
	 */
	private Delegate mDelegate;
	/**
	 * Saved in showFAQs before the resource locale is changed, and written back by resetLocale.
	 */
	private Locale mCurLocale;

	/**
	 * When empty, metadata IDs are sent without a prefix.
	 */
	private String hsPrefix = "";

	public static ObterexHelpshift getInstance() {
		return instance;
	}

    /**
     * RequestUnreadMessageCount calls unreadServerCount from its success handler and
     * unreadCacheCount from its error handler.
     */
    public interface Delegate {

        void unreadServerCount( int count);

        void unreadCacheCount( int count);

    }

	public void setDelegate(Delegate delegate) {
		try {
			JSONObject json = new JSONObject();
			// A null delegate throws NullPointerException here, before the field is assigned.
			json.put("delegate",delegate.getClass());
			LogUtil.LogToFile(json.toString(),"setDelegate",LOG_TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.mDelegate = delegate;
	}

	@Override
	@TargetApi(21)
	public void initialize(JSONObject config) throws Exception {
		Log.i(LOG_TAG,"helpshift library version = 6.4.1");
		if (!isModuleInitialized()) {
			// getString throws JSONException for a missing key, which propagates before
			// moduleInitialized is set, so a later call can retry.
			hsAppId = config.getString("helpshift_app_id");
			hsAppKey = config.getString("helpshift_app_key");
			hsDomain = config.getString("helpshift_domain");
			try{
				hsPrefix = config.getString("helpshift_prefix");
			} catch (JSONException e) {
				// prefix is optional
			}
			initHelpshift();
			try {
				// toLanguageTag needs API 21, hence the NoSuchMethodError catch; only the exact
				// tags "zh-CN" and "zh-TW" are mapped to the SDK language enum.
				String languageCode = ObterexSdk.gameLanguageCode != null ? ObterexSdk.gameLanguageCode :
						Locale.getDefault().toLanguageTag();
				if (languageCode.equals("zh-CN")) {
					ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.SimplifiedChinese);
				} else if (languageCode.equals("zh-TW")) {
					ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.TraditionalChinese);
				}
			} catch (NoSuchMethodError e) {

			}

			Log.e(LOG_TAG, "helpshift languagecode:" + getGameLang());

			Support.setSDKLanguage(getGameLang());
			// Reads the current user's UID, which is why isUserLoginRequired returns true.
			Support.setUserIdentifier(ContextUtils.getCurrentUser().getUid());

			moduleConfig = config;
			moduleInitialized = true;
		}
	}

	@Override
	public boolean isUserLoginRequired() {
		return true;
	}

	public void initHelpshift() {
		Core.init(All.getInstance());
		Map<String, Object> conf = new HashMap<>();
		conf.put("enableInAppNotification", true);
		InstallConfig installConf = new InstallConfig.Builder().build();
		installConf.toMap();
		try {
			// InstallException is only logged, so initialize still goes on to mark the module
			// initialized.
			Core.install(ContextUtils.getCurrentActivity().getApplication(), hsAppKey, hsDomain, hsAppId, installConf);
		} catch (InstallException e) {
			Log.e(LOG_TAG, "InstallException:" + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Prefix example: hsPrefix "ab", game ID "7", server ID "3" give "abid7" and "abserver3"; the
	 * UID gets the prefix with no separator.
	 */
	private HashMap<String, Object> getHelpshiftMetadata() {
		HashMap<String, Object> customMetadata = new HashMap<>();
		ArrayList<String> tags = new ArrayList<>();
		UserInfo user = ContextUtils.getCurrentUser();
		tags.add(RuntimeConstantsUtils.getLanguageTag());
		if (user.isPaidUser()) {
			tags.add("Paid User");
		}
		if (user.getVipLevel() != null) {
			tags.add("vip" + user.getVipLevel());
		}
		customMetadata.put("Game ID", !TextUtils.isEmpty(hsPrefix) ? hsPrefix +"id" + ContextUtils.getGameId() : ContextUtils.getGameId());
		customMetadata.put("Obterex ID", !TextUtils.isEmpty(hsPrefix) ? hsPrefix+ user.getUid() : user.getUid());
		customMetadata.put("Game Server ID", !TextUtils.isEmpty(hsPrefix) ? hsPrefix+ "server"+ user.getGameServerId() : user.getGameServerId());
		customMetadata.put("Game User ID", !TextUtils.isEmpty(hsPrefix) ? hsPrefix+ "user"+ user.getGameUserId() :  user.getGameUserId());
		customMetadata.put("Game User Name", user.getGameUserName());
		customMetadata.put("Game User VIP Level", user.getVipLevel());
		customMetadata.put("Game User Level", user.getLevel());
		String[] tagsArr = tags.toArray(new String[tags.size()]);
		customMetadata.put("hs-tags", tagsArr);
		return customMetadata;
	}

	private String[] getTagsData() {
		ArrayList<String> tags = new ArrayList<>();
		UserInfo user = ContextUtils.getCurrentUser();
		tags.add(RuntimeConstantsUtils.getLanguageTag());
		if (user.isPaidUser()) {
			tags.add("Paid User");
		}
		if (user.getVipLevel() != null) {
			tags.add("vip" + user.getVipLevel());
		}
		return tags.toArray(new String[tags.size()]);
	}

	public void showConversation() {
		LogUtil.LogToFile(null, "showConversation", LOG_TAG);
		HashMap<String, Object> customMetadata = getHelpshiftMetadata();
		ApiConfig apiConfig = new ApiConfig.Builder()
				.setRequireEmail(true)
				.setShowSearchOnNewConversation(true)
				.setShowConversationResolutionQuestion(false)
				.setCustomMetadata(new Metadata(customMetadata, getTagsData()))
				.build();

		// Re-applied on every call, so a game language changed since initialize takes effect.
		Support.setSDKLanguage(getGameLang());
		Support.showConversation(ContextUtils.getCurrentActivity(), apiConfig);
	}
	

	@RequiresApi(api = 9)
	public void showFAQs() {
		LogUtil.LogToFile(null, "showFAQs", LOG_TAG);
		HashMap<String, Object> customMetadata = getHelpshiftMetadata();
		ApiConfig.Builder apiConfigBuilder = new ApiConfig.Builder();
		ApiConfig apiConfig = apiConfigBuilder
				.setRequireEmail(true)
				.setShowSearchOnNewConversation(true)
				.setEnableContactUs(Support.EnableContactUs.AFTER_VIEWING_FAQS)
				.setCustomMetadata(new Metadata(customMetadata, getTagsData()))
				.build();
		// Snapshot of the builder's settings; each flow below starts from its own copy.
		Map<String, Object> config = apiConfig.toMap();
		Resources res = ContextUtils.getCurrentActivity().getResources();
		mCurLocale = res.getConfiguration().locale;

		String gameLang = getGameLang();
        Log.i(LOG_TAG, "gameLang " + gameLang);

		// Load the contact-us categories and their tags in the game language
		Resources resGameLang = getResourcesByLocale(res, gameLang);
		// getResourcesByLocale changes and returns the same Resources object, so these arrays are
		// read in the game language.
		String[] helpshift_categories = resGameLang.getStringArray(ResourceUtils.getArrayId(ContextUtils.getCurrentActivity(), "helpshift_categories"));
		String[] helpshift_tags = resGameLang.getStringArray(ResourceUtils.getArrayId(ContextUtils.getCurrentActivity(), "helpshift_tags"));

		List<Flow> flows = new ArrayList<>();
		// A length mismatch is only logged; entries beyond the shorter array get no flow. Example:
		// 5 categories and 4 tags give 4 flows.
		if (helpshift_categories.length != helpshift_tags.length) {
			Log.e(LOG_TAG, "helpshift_categories LEN != helpshift_tags LEN");
		}
		int cnt = Math.min(helpshift_tags.length, helpshift_categories.length);
		for(int i=0; i < cnt; i++) {
			// Copied per flow so each flow carries its own hs-tags: the user tags plus that
			// category's tag, e.g. ["en", "Paid User"] plus "billing".
			HashMap<String, Object> newMeta = new HashMap<String, Object>(customMetadata);
			String[] tags = getTagsData();
			String[] flowTags = Arrays.copyOf(tags, tags.length + 1);
			flowTags[flowTags.length-1] = helpshift_tags[i];
			newMeta.put("hs-tags", flowTags);
			HashMap<String, Object> newConf = new HashMap<String, Object>(config);
			newConf.put("hs-custom-metadata", newMeta);
			ConversationFlow flow = new ConversationFlow(helpshift_categories[i], newConf);
			flows.add(flow);
		}
		// The same builder is reused and built again below, now with the flows; the earlier
		// apiConfig only supplied the config map.
		apiConfigBuilder.setExtras(config);
		apiConfigBuilder.setCustomContactUsFlows(flows);

		String gameLanguageCode =  ObterexSdk.gameLanguageCode != null ? ObterexSdk.gameLanguageCode :
			Locale.getDefault().getLanguage();
		Support.setSDKLanguage(gameLanguageCode);
		Support.showFAQs(ContextUtils.getCurrentActivity(), apiConfigBuilder.build());

		// Restores the locale captured in mCurLocale above.
		resetLocale(res);
	}

	public void registerDeviceToken(Bundle params) {
		// "reg_id" is the key the registration service puts into this Bundle.
		Core.registerDeviceToken(ContextUtils.getCurrentActivity(), params.getString("reg_id"));

	}

	@TargetApi(21)
	public String getGameLang() {
		try {
			String languageCode = ObterexSdk.gameLanguageCode != null ? ObterexSdk.gameLanguageCode :
					Locale.getDefault().toLanguageTag();
			if (languageCode.equals("zh-CN")) {
				ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.SimplifiedChinese);
			} else if (languageCode.equals("zh-TW")) {
				ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.TraditionalChinese);
			}
		} catch (NoSuchMethodError e) {
		}
		return ObterexSdk.gameLanguageCode != null ? ObterexSdk.gameLanguageCode :
				Locale.getDefault().getLanguage();
	}

	public void handlePush(GcmListenerService listenerService, Bundle data ){
		Core.handlePush(listenerService,data);
	}

	/**
	 * The success handler ignores cached results, so only server counts reach unreadServerCount;
	 * the error handler reports the locally stored count instead.
	 */
	public void RequestUnreadMessageCount(final boolean isServer) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("isServer", isServer);
			LogUtil.LogToFile(jsonObject.toString(), "RequestUnreadMessageCount", LOG_TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        Support.getNotificationCount(new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d(LOG_TAG, "getNotificationCount" + msg );

                Bundle data = (Bundle) msg.obj;
                // getInt yields 0 when "value" is absent.
                Integer value = data.getInt("value");
                Boolean isCached = data.getBoolean("cache");
                if ( isCached || mDelegate == null )
                    return;

                Log.d(LOG_TAG, "server" + value);

                mDelegate.unreadServerCount( value );
            }
        },
        new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d("Notification Count", "error：" + msg.toString());

                if ( mDelegate == null )
                    return;

                Log.d(LOG_TAG, "local" + Support.getNotificationCount());

                mDelegate.unreadCacheCount(Support.getNotificationCount());
            }
        });
	}

	/**
	 * Changes the passed Resources' own configuration in place and returns that same object. Only
	 * "zh_CN" and "zh_TW" map to the Chinese locales; any other name becomes new Locale(name),
	 * e.g. "fr".
	 */
	Resources getResourcesByLocale(Resources res, String localeName) {
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		if (localeName.equals("zh_CN")) {
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (localeName.equals("zh_TW")) {
			conf.locale = Locale.TRADITIONAL_CHINESE;
		} else {
			conf.locale = new Locale(localeName);
		}
		res.updateConfiguration(conf, dm);
		return res;
	}

	void resetLocale(Resources res) {
		// Works on a copy of the configuration; called only from showFAQs, after mCurLocale has
		// been set.
		Configuration conf = new Configuration(res.getConfiguration());
		conf.locale = mCurLocale;
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}
}
