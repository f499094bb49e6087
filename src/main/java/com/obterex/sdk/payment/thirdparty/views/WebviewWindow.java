/*
 * Shows a third-party payment gateway page inside a WebView activity. onCreate inflates a layout
 * looked up by name, binds the title, web view, close button and loading panel, wires listeners
 * through initialize, and then loads the redirect URL held by the OrderContext singleton.
 * Navigation stays inside the WebView, and a loading panel covers each page from start to finish.
 * The window ends on the close button or on pause, and onDestroy wipes a stored temporary value
 * before reporting the order's through cargo to doPurchaseFinished.
 */
package com.obterex.sdk.payment.thirdparty.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.obterex.sdk.payment.thirdparty.util.OrderContext;
import com.obterex.sdk.payment.thirdparty.util.PLog;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ResourceUtils;

public class WebviewWindow extends Activity {

	private ImageButton closeBtn;
	private TextView titleTextview;
	private WebView mainWebView;

	private RelativeLayout loadingPanel;

	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout and every id below are resolved by name through the activity returned by
		// ContextUtils, not through this activity, so the resources must contain these names.
		this.view = createThemeView();
        setContentView(view);

		this.mainWebView = (WebView) view.findViewById(ResourceUtils.getId(
				ContextUtils.getCurrentActivity(),"webView"));
        titleTextview = (TextView) view.findViewById(ResourceUtils.getId(
				ContextUtils.getCurrentActivity(),"textView_webtitle"));
		closeBtn = (ImageButton) view.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(),
                "fp__payment_close_button"));
		loadingPanel = (RelativeLayout) view.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(),
                "fp__payment_thirdparty_loadingpanel"));

		// initialize must run before reload so the client and JavaScript setting are in place
		// before the first loadUrl.
		initialize();
		reload();
	}




	/**
	 * Reads the order name and redirect URL fresh from OrderContext on each call, so calling it
	 * again after the context changes opens the new gateway.
	 */
	public void reload() {
		titleTextview.setText(OrderContext.getInstance().getOrderName());

		String targetUrl = OrderContext.getInstance().getRedirectUrl();
		PLog.v("Open Webview for gateway at " + targetUrl);

		mainWebView.loadUrl(targetUrl);
	}

	private View createThemeView() {
		LayoutInflater inflater = (LayoutInflater) ContextUtils.getCurrentActivity().getBaseContext()
			            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(ResourceUtils.getLayoutId(
				ContextUtils.getCurrentActivity(),"fp__payment_thirdparty_webbrowser"), null);
	}

	private void initialize() {

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mainWebView.setWebViewClient(new WebViewClient() {

            // Loading the URL here and returning true keeps redirects and links inside this
            // WebView instead of handing them to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return true;
            }

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingPanel.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {	
				loadingPanel.setVisibility(View.GONE);
			}
		});
		WebSettings webSettings = mainWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	}	

	
	public void dismiss() {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // The wipe and the doPurchaseFinished call run on every destruction, whether it comes from
        // the close button, from onPause or from the system.
        LocalStorageUtils.wipe("fp__payment_thirdparty_through_cargo_tmp");
        ObterexThirdpartyHelper.getInstance().doPurchaseFinished(
                OrderContext.getInstance().getThroughCargo());
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing finishes the activity, so leaving the screen ends the payment window and
		// triggers onDestroy's purchase-finished report.
		finish();
	}
}
