/*
 * Holds the SDK's runtime settings in static fields: the passport and config endpoints and their
 * versions, the environment name, a backup config endpoint with its flag, and the
 * supported-language table. update applies a settings map and derives the config endpoint from the
 * environment. The getters return whatever the last update or setter left. The language helpers
 * map the default locale to a supported code or display name, falling back to English.
 */
package com.obterex.sdk.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RuntimeConstantsUtils {
    private static final String LOG_TAG = RuntimeConstantsUtils.class.getSimpleName();

    /**
     * Base shared by both passport getters, so setPassportClientEndpoint also changes the server
     * endpoint.
     */
    private static String passportEndpoint = "https://passport.sdkvendor.example";
    private static String passportVersion = "3";
    private static final String CONFIG_ENDPOINT_TEMPLATE = "https://cfg${env}.sdkvendor.example/api/config";
    /**
     * Holds the raw template, placeholder included, until update replaces ${env}.
     */
    private static String configEndpoint = CONFIG_ENDPOINT_TEMPLATE;
    private static String configEndpointBackup = "";
    private static String configVersion = "4.0";
    private static String environment = "production";
    private static boolean isUseBackup = false;
    /**
     * Keys are language codes, with Chinese split into zh_CN and zh_TW; the values are the names
     * getLanguageTag returns.
     */
    private static final Map<String, String> supportedLanguages = new HashMap<>();
    
    static {
        supportedLanguages.put("ar", "Arabic");
        supportedLanguages.put("nl", "Dutch");
        supportedLanguages.put("en", "English");
        supportedLanguages.put("fr", "French");
        supportedLanguages.put("de", "German");
        supportedLanguages.put("id", "Indonesian");
        supportedLanguages.put("it", "Italian");
        supportedLanguages.put("ja", "Japanese");
        supportedLanguages.put("ko", "Korean");
        supportedLanguages.put("nb", "Norwegian");
        supportedLanguages.put("pl", "Polish");
        supportedLanguages.put("pt", "Portuguese");
        supportedLanguages.put("ru", "Russian");
        supportedLanguages.put("zh_CN", "Simplified Chinese");
        supportedLanguages.put("es", "Spanish");
        supportedLanguages.put("sv", "Swedish");
        supportedLanguages.put("th", "Thai");
        supportedLanguages.put("zh_TW", "Traditional Chinese");
        supportedLanguages.put("tr", "Turkish");
    }
    
    public static void update(Map<String, String> settings) {
        if (settings == null) return;
        // A key that is present replaces the field even when its value is null; an absent key
        // keeps the earlier value.
        if (settings.containsKey("passport_version"))
            passportVersion = settings.get("passport_version");
        if (settings.containsKey("config_version"))
            configVersion = settings.get("config_version");
        if (settings.containsKey("environment"))
            environment = settings.get("environment");
        
        // These two lines run before setLOG below, so they appear only if logging was already on
        // from an earlier call.
        LogUtil.d(LOG_TAG, "Note: You're changing the SDK's settings, be careful of what you're doing.");
        LogUtil.d(LOG_TAG, "------------------------------");
        // Only "sandbox" switches LogUtil logging on. Every other environment switches it off.
        // An endpoint derived by an earlier call is derived again for this environment.
        if (configEndpoint.equals(CONFIG_ENDPOINT_TEMPLATE.replace("${env}", "-sandbox"))
                || configEndpoint.equals(CONFIG_ENDPOINT_TEMPLATE.replace("${env}", "")))
            configEndpoint = CONFIG_ENDPOINT_TEMPLATE;
        // Example: with environment sandbox, cfg${env} becomes cfg-sandbox; any other value,
        // including production, removes the placeholder and leaves cfg.
        if ("sandbox".equals(environment)) {
            configEndpoint = configEndpoint.replace("${env}", "-" + environment);
            LogUtil.setLOG(true);
        } else {
            configEndpoint = configEndpoint.replace("${env}", "");
            LogUtil.setLOG(false);
        }
        // An explicit endpoint overrides the derived one; because it matches neither derived form,
        // a later update without this key keeps it.
        if (settings.containsKey("config_endpoint"))
            configEndpoint = settings.get("config_endpoint");
        // These lines print only in sandbox, since setLOG has just run.
        LogUtil.d(LOG_TAG, " # Passport Version: " + passportVersion);
        LogUtil.d(LOG_TAG, " # Config API Endpoint: " + configEndpoint);
        LogUtil.d(LOG_TAG, " # Config Version: " + configVersion);
        LogUtil.d(LOG_TAG, " # Environment: " + environment);
        LogUtil.d(LOG_TAG, "------------------------------");
    }
    
    /**
     * Returns the endpoint left by the last update; before any update it is still the raw
     * template.
     */
    public static String getConfigEndpoint(String environment) {
        return configEndpoint;
    }
    
    public static String getConfigVersion() {
        return configVersion;
    }
    
    public static String getEnvironment() {
        return environment;
    }
    
    public static String getPassportClientEndpoint() {
        // Example: passport version 3 gives the base followed by /client_api.php?ver=3.
        return passportEndpoint + "/client_api.php?ver=" + passportVersion;
    }
    
    public static String getPassportServerEndpoint() {
        return passportEndpoint + "/server_api.php";
    }
    
    public static void setPassportClientEndpoint(String url) {
        passportEndpoint = url;
    }
    
    public static String getPassportVersion() {
        return passportVersion;
    }
    
    public static boolean isProduction() {
        return environment.equals("production");
    }
    
    /**
     * Any code outside the 19 keys becomes en; a bare zh is not a key, so it also becomes en here,
     * while getLanguageTag maps it first.
     */
    public static String getLanguageCode() {
        String code = DeviceUtils.getLanguage(Locale.getDefault());
        if (!supportedLanguages.containsKey(code))
            code = "en";
        return code;
    }
    
    public static String getLanguageTag() {
        String code = DeviceUtils.getLanguage(Locale.getDefault());
        if (code.equals("zh")) {
            String full = Locale.getDefault().toString();
            // Only zh_CN and zh_SG count as Simplified; any other Chinese locale, zh_HK for
            // example, is taken as Traditional.
            if (full.equals("zh_CN") || full.equals("zh_SG"))
                code = "zh_CN";
            else
                code = "zh_TW";
        }
        if (supportedLanguages.containsKey(code))
            return supportedLanguages.get(code);
        else
            return "English";
    }

    public static void setConfigEndpointBackup(String url){
        // With or without a trailing slash, the base ends up with exactly one slash before
        // api/config.
        if(url.endsWith("/")){
            configEndpointBackup = url+"api/config";
        }else{
            configEndpointBackup = url+"/api/config";
        }
    }

    public static String getConfigEndpointBackup() {
        return configEndpointBackup;
    }

    public static boolean isUseBackup() {
        return isUseBackup;
    }

    public static void setUseBackup(boolean useBackup) {
        isUseBackup = useBackup;
    }
}
