/*
 * Fetches the list of payment channels from the payment server. The constructor builds a themed
 * loading dialog, and load() builds a GET URL with app id, user id, API version and an optional
 * country code, shows the dialog and queues a JSON request. A response with status 1 and
 * data.channels passes that array to the delegate's onFinished. Any other response, a parse
 * failure or a network error shows an alert and passes a distinct ObterexError to onError. The
 * dialog is dismissed first in every callback.
 */
package com.obterex.sdk.payment.thirdparty.views.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.obterex.sdk.payment.thirdparty.util.PLog;
import com.obterex.sdk.payment.thirdparty.util.ThemeContext;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayAsyncLoader {

	/**
	 * Captured once, when the loader is built, from whatever activity is current; the dialogs use
	 * it later, so the loader should be used while that activity is alive.
	 */
	private Context context = ContextUtils.getCurrentActivity();

	private String countryCode;
	private Delegate delegate;
	private Dialog loadingDialog;

	/**
	 * For each load(), the response callback calls exactly one of these methods, after the loading
	 * dialog is dismissed.
	 */
	public interface Delegate {
		void onFinished(JSONArray channelsInfo);
		void onError(ObterexError error);
	}

	public GatewayAsyncLoader(Delegate delegate, String countryCode) {
		this.countryCode = countryCode;
		this.delegate = delegate;
		this.loadingDialog = createThemeDialog();
	}

	/**
	 * With no country code, load() leaves out the country_code parameter.
	 */
	public GatewayAsyncLoader(Delegate delegate) {
		this(delegate, null);
	}

	private Dialog createThemeDialog() {
		// non-cancelable loading window
		Dialog dlg = new Dialog(context, ResourceUtils.getStyleId(
				ContextUtils.getCurrentActivity(), "StyleLoadingWindow"));
		// Layout and background come from ThemeContext at construction, so a theme change after
		// that does not affect this loader's dialog.
		dlg.setContentView(ThemeContext.getInstance().getLoadingWindowLayout());
		dlg.getWindow().setBackgroundDrawableResource(ThemeContext.getInstance().
                    getLoadingWindowBackgroundResource());
		dlg.setCancelable(false);
		return dlg;
	}

	private void showLoading() {
		loadingDialog.show();
	}

	private void dismissLoading() {
		loadingDialog.dismiss();
	}

	/**
	 * The alert's title, message and button text are string resources resolved by name; the OK
	 * button only closes it, and the delegate is told about the failure separately, right after.
	 */
	private void showError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(ResourceUtils.getStringId(ContextUtils.getCurrentActivity(),
                "fp__payment_thirdparty_oppps")).setMessage(ResourceUtils.getStringId(
                        ContextUtils.getCurrentActivity(),"fp__payment_thirdparty_unavailable_at_this_moment"))
				.setPositiveButton(ResourceUtils.getStringId(
						ContextUtils.getCurrentActivity(),
                        "fp__payment_thirdparty_ok"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Returns as soon as the request is queued; the result reaches the delegate later through the
	 * listeners below.
	 */
	public void load() {
		Uri.Builder url = Uri.parse(ObterexThirdpartyHelper.getInstance()
										.getPaymentServerUrl()).buildUpon();

		url.appendQueryParameter("appid", ObterexThirdpartyHelper.getInstance().
    			getPaymentAppId());
		// Precondition: a current user must exist, since its uid is read directly.
		url.appendQueryParameter("uid", ContextUtils.getCurrentUser().getUid());
		url.appendQueryParameter("api_version", ObterexThirdpartyHelper.getInstance().
				getApiVersion());
		// For example, new GatewayAsyncLoader(d, "US") adds country_code=US, while the
		// one-argument constructor adds nothing.
		if (this.countryCode != null) {
			url.appendQueryParameter("country_code", this.countryCode);
		}

		showLoading();
		PLog.v("Loading gateways from " + url.toString());
		ObterexJsonRequest request = new ObterexJsonRequest(
				Request.Method.GET, url.toString(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissLoading();
                try {
                    // getInt throws JSONException when status is missing or not a number, which
                    // leads to the parsing error; the has() checks turn a missing data or channels
                    // key into the non-success error. For example, {"status":1,"data":{}} gives
                    // NonSuccessGetLocalPackagesResponse.
                    if (response.getInt("status") == 1
                            && response.has("data")
                            && response.getJSONObject("data").has("channels")) {
                        delegate.onFinished(response.getJSONObject("data").getJSONArray("channels"));
                    } else {
                        PLog.e("Non-successful get_local_package response: " + response.toString());
                        showError();
                        delegate.onError(ObterexError.NonSuccessGetLocalPackagesResponse);
                    }
                } catch (JSONException je) {
                    PLog.e("Illegal get_local_package response: " + response.toString());
                    showError();
                    delegate.onError(ObterexError.ErrorParsingGetLocalPackagesResponse);
                }
            }
		}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissLoading();
                PLog.e("Failed to send get_local_package request: " + volleyError.toString());
                showError();
                delegate.onError(ObterexError.ErrorSendingGetLocalPackagesRequest);
            }
		});
		
		// Volley's policy here means a 2500 ms first timeout and up to 2 retries. With multiplier
		// 1, each retry doubles the timeout: 2500, then 5000, then 10000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1));
		NetworkUtils.add(request);
	}
}
