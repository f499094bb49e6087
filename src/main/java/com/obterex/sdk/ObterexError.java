/*
 * Error catalogue for the SDK. Each constant pairs a numeric code with an English message.
 * fromCode turns a code from elsewhere back into a constant. getLocalizedErrorMsg looks up a
 * translated Android string resource named after the code, through the current activity.
 * toJsonString packs the code, both messages and an optional extra string into one JSON text. Each
 * constant is a single shared instance, so an extra set through setExtra stays attached to that
 * constant for every later caller until it is set again.
 */
package com.obterex.sdk;

import android.app.Activity;

import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public enum ObterexError {

	/**
	 * Code 0 means success. Through the padding in getLocalizedErrorMsg it maps to the resource
	 * key fp__error_00.
	 */
	ErrorNone(0, "No error"),

	SdkNotInstall(100, "SDK install failed"),
	FailedToConnectToConfigServer(101, "Failed to connect to config server"),
	InvalidConfigRequestData(102, "Config server request data failed"),
	FailedToParseConfig(103, "Parse config failed"),
	InvalidConfigData(104, "Invalid game config"),
	ReflectionError(105, "Reflection error"),
	NoLocalConfigFound(106, "No local configuration found"),

	// account server errors
	WrongSignature(1101, "Signature incorrect"),
	FailedCreateID(1102, "Failed to create ObteRex ID, please try again later"),
	WrongGameID(1103, "Incorrect game ID"),
	WrongEmail(1104, "Invalid email"),
	WrongPassword(1105, "Incorrect password"),
	WrongGUID(1106, "Invalid GUID"),
	EmailExisted(1107, "Email has already been used"),
	FailedCreateAccount(1108, "Failed to create account"),
	AccountBound(1109, "This account has already been bound"),
	EmailNotFound(1110, "Unable to find email"),
	LoginFailed(1111, "Login failed"),
	PasswordLength(1112, "Password length error"),
	FailedResetPassword(1113, "Reset password failed"),
	WrongResetPasswordToken(1114, "Reset password failed due to invalid token"),
	EmptyResetPasswordToken(1115, "Reset password failed due to empty token"),
	PasswordNotChanged(1116, "New password is similar to old one"),
	FailedChangePassword(1117, "Change password failed"),
	FailedAccountNotFound(1118, "Account not found"),
	FailedResetPasswordEmail(1119, "Couldn't send password reset email to your email address"),
	FailedWrongGameSetting(1120, "Invalid game settings"),
	FailedResetPasswordTemp(1121, "You have reset your password too many times, please try again later"),
	EmptyFPID(1122, "Empty FPID"),
	WrongPlatformId(1123, "Incorrect platform ID"),
	FailedToBindWithSocialID(1124, "Bind with Social ID failed"),
	ReachLoginLimit(1125, "Login limit exceeded"),

	EmailTooLong(1126, "Email too long"),
	EmptySession(1127, "Session is empty"),
	SessionNotFound(1128, "Session not found"),
	SessionExpired(1129, "Session expired"),
	SessionAppMismatch(1130, "Session and current game ID mismatch"), // session的gameId和当前游戏ID不一致
	BadPlatformToken(1131, "Platform token error"),
	BadPlatformType(1132, "Platform type error"),
	InvalidPlatformToken(1133, "Platform token invalid"),
	PlatformIdFpidMismatch(1134, "Platform ID and Obterex ID do not match"),
	PlatformInfoNotFound(1135, "Platform information is not found"),

	BadMobileCountryCode(1136, "Mobile country code is invalid"),
	BadMobileNumber(1137, "Mobile number is invalid"),
	MobileExist(1138, "This mobile number has been taken"),
	MobileNotFound(1139, "This mobile number does not exist"),
	FailedGenerateConfirmCode(1140, "Failed to generate confirmation code"),
	BadConfirmCode(1141, "Confirmation code is invalid"),
	MobileNotConfirmed(1142, "This mobile number has not been confirmed"),
	FailedResetPasswordMobile(1143, "Failed to reset password for this mobile number"),

	// account errors
	UnknownAccountType(1200, "Account type unknown"),
	UserNotLoggedIn(1201, "User not logged in"),
	UserAlreadyLoggedIn(1202, "User already logged in"),
	LoginInProgress(1203, "Another login currently in progress"),
	WrongLoginParams(1204, "Login parameters invalid"),
	FailedLoginAccount(1205, "Login failed"),
	AccountBoundToOther(1206, "Bind account failed"),
	FailedToConnectToAccountServer(1207, "Connect to account server failed"),
	FailedToParseAccountResponse(1208, "Failed to parse account response data"),

	// ============================================================wx====================================================================//
	WechatClientIssue(2000, "WeChat: Client error"),
	WechatUserCancel(2001, "WeChat: User cancelled action"),
	WechatLoginFailed(2002, "WeChat: User login failed"),
	WechatDiffId(2003, "WeChat: Inconsistent WeChat accounts"),
	WechatNotInWhiteList(2004, "WeChat: Not in White List"),
	WechatAccountBoundToOther(2005, "WeChat: Obterex ID is already bound to another account"),
	WechatGetUserDataFailed(2006, "WeChat: Failed to get user data"),
	WechatException(2007, "WeChat: Undefined exception"),
	WechatGetFriendsDataFailed(2008, "WeChat: Get friends data failed"),
	WechatPayFailed(2009, "WeChat: pay error"),
	WechatCancel(20010, "WeChat: wechat pay cancel"),

	
	//=====================================facebook========================================//
	FacebookNotLoggedIn(2100, "Facebook: User not logged in"),
	FacebookLoginFailed(2101, "Facebook: User login failed"),
	FacebookGetUserDataFailed(2102, "Facebook: Failed to get user data"),
	FacebookSendRequestError(2103, "Facebook: Failed to send game invite"),
	FacebookUserCanceledAction(2104, "Facebook: User cancelled action"),
	FacebookException(2105, "Facebook: User cancelled action"),
	FacebookAccountBoundToOther(2106, "Facebook: ObteRex ID is already bound to another account"),
	FacebookGetFriendsDataFailed(2107, "Facebook: Get friends data failed"),
	FacebookNeedUserFriendsPermission(2108, "Facebook: Friends permission required"),

	// VK errors
	VkNotLoggedIn(2200, "VK: User not logged in"),
	VkLoginFailed(2201, "VK: User login failed"),
	VkCaptchaError(2202, "VK: Captcha error"),
	VkAccessDenied(2203, "VK: Access denied"),
	VkAcceptUserTokenFailed(2204, "VK: Accept user token failed"),
	VkReceiveNewTokenFailed(2205, "VK: Get user token failed"),
	VkRenewTokenFailed(2206, "VK: Token renew failed"),
	VkException(2207, "VK: Undefined exception"),
	VkUserCanceledAction(2208, "VK: User cancelled action"),
	VkGetUserDataFailed(2209, "VK: Failed to get user data"),
	VkAccountBoundToOther(2210, "VK: ObteRex ID is already bound to another account"),
	VkGetFriendsDataFailed(2211, "VK: Get friends data failed"),

	// Google Plus
	GooglePlusCurrentPersonIsNull(2300, "Google Plus: Get current user data failed"),
	GooglePlusGetAccessTokenFailed(2301, "Google Plus: Get user token failed"),
	GooglePlusConnectionFailed(2302, "Google Plus: Connection failed"),
	GooglePlusAccountBoundToOther(2303, "Google Plus: ObteRex ID is already bound to another account"),
	
	// payments
	FailedToConnectPaymentServer(3000, "Connection to payment server failed"),
	InvalidPaymentRequestData(3001, "Payment request data invalid"),
	FailedToParsePaymentResponse(3002, "Failed to parse payment response data"),
	UnsuccessfulPaymentResponsedata(3003, "Payment server response invalid"),
	/**
	 * fromCode matches by value, not by position, so these 39xx codes listed before the 31xx ones
	 * resolve the same as if they were in numeric order.
	 */
	NonSuccessGetLocalPackagesResponse(3900, "Non-successful get_local_pacakges response"),
    ErrorParsingGetLocalPackagesResponse(3901, "Error parsing get_local_pacakges response"),
    ErrorSendingGetLocalPackagesRequest(3902, "Error sending get_local_pacakges request"),
	// ============================================================google
	// iaberror=========================================================//
	InitGoogleIabFailed(3100, "Google Iab: Initialization error"),
	GoogleIabFailedToBuy(3101, "Google Iab: Purchase failed"),
	GoogleAccountNotConfigured(3102, "Google Iab: Google account not configured"),
	GoogleIabFailedToConsume(3103, "Google Iab: Unable to complete purchase"),
    GoogleIabUserCanceled(3104, "Google Iab: User canceld the purchase"),
    GoogleIabItemUnavailable(3105, "Google Iab: The item is not available"),
    GoogleIabAlreadyOwned(3106, "Google Iab: The item is already owned, you could try restart the game to get the item"),

	// BI事件
	BiNoSuchEvent(4000, "BI: No such BI event"),
	BiEventPropertiesNotValid(4001, "BI: BI event properties are not valid"),
	
    ErrorUnspecific(9999, "Unspecific error");

	/**
	 * Fixed per constant by the constructor. The code drives fromCode lookup and the localized
	 * resource key. The message is the fallback when no resource is found.
	 */
	private int errorCode;
	private String errorMsg;

	/**
	 * Not set by the constructor, so it is null until setExtra is called. It is then shared by
	 * every use of that constant, because enum constants are singletons.
	 */
	private String extra;

	ObterexError(int errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getIntValue() {
		return this.errorCode;
	}

	/**
	 * Scans the constants in declaration order and returns the first one whose code matches. Any
	 * code not listed falls back to ErrorUnspecific rather than null: for example, fromCode(1101)
	 * gives WrongSignature and fromCode(5) gives ErrorUnspecific. values() copies the array on
	 * each call, so this is a linear search.
	 */
	public static ObterexError fromCode(int errorCode) {
		ObterexError error = ErrorUnspecific;
		for (ObterexError obterexError: ObterexError.values()) {
			if (obterexError.getIntValue() == errorCode) {
				error = obterexError;
				break;
			}
		}
		return error;
	}
	
	/**
	 * Overwrites the value shown to every holder of this constant. Passing null removes the extra
	 * field from later toJsonString output.
	 */
	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	/**
	 * Expects ContextUtils.getCurrentActivity to return an activity, since the result is used
	 * directly to reach resources and the package name. The resource is looked up in the
	 * activity's own package.
	 */
	public String getLocalizedErrorMsg() {
		Activity activity = ContextUtils.getCurrentActivity();
		// Codes below 1000 get one leading zero. So 105 becomes "0105", 0 becomes "00", 1101 stays
		// "1101", and 20010 stays "20010". The key is then, for example, fp__error_0105.
		String code = this.errorCode / 1000 == 0 ? "0"+this.errorCode : this.errorCode+"";
		String key = "fp__error_" + code;
		// getIdentifier returns 0 when no string resource has this name. getString(0) then throws
		// Resources.NotFoundException, which the catch below turns into the English errorMsg.
		int id = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
		String msg = null;
		try {
			msg = activity.getString(id);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure to read the resource falls back to the built-in English message, so this
			// method returns a non-null string whenever the activity lookup succeeds.
			msg = this.errorMsg;
		}
		
		return msg;
	}

	/**
	 * Includes the localized message, so it needs a current activity just as getLocalizedErrorMsg
	 * does. It returns null instead of throwing if a JSONException occurs while building the
	 * object.
	 */
	public String toJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("errorCode", this.errorCode);
			json.put("errorMsg", this.errorMsg);
			json.put("errorLocalizedMsg", this.getLocalizedErrorMsg());
			// The extra key appears only after setExtra has given this constant a non-null value.
			if (extra != null) {
				json.put("extra", this.extra);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}
}
