/*
 * Shows a tutorial page in a WebView that supports full-screen video. onCreate posts a JSON body
 * holding the cert id and an empty version to the service path on a worker thread. From an HTTP
 * 200 reply it takes the "installation" field; back on the main thread, that value is loaded as a
 * URL, or a server-error dialog is shown when it is missing. MyWebClient moves video custom views
 * into the window's decor view with immersive flags and restores the earlier state afterwards.
 * Browser keeps all navigation inside the WebView, and Back closes the activity.
 */
package com.prilaza.bdc2;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.prilaza.ui.ShowMessageDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewVideoActivity extends AppCompatActivity {
	/**
	 * Plays the tutorial page: it fetches the page URL from the service on a thread of its own, then
	 * loads it on the main thread.
	 */
	private final String WebAddress = System.getProperty("bdc.tutorial.address", "https://app-service.example");
	/**
	 * Replaces any path in WebAddress; its scheme, user info, host, port, query and fragment are
	 * kept.
	 */
	private final String mCommandPath = "/api/get_app_tutorial_info";
	private WebView mWebView;
	/**
	 * Sent as cert_id in the request body.
	 */
	private static final String mCID = "YOUR_CERT_ID";
	/**
	 * Written by the worker thread and disconnected there once the request ends, on success or
	 * failure.
	 */
	private HttpURLConnection httpConnection = null;

	/**
	 * The "installation" value from the reply, passed to loadUrl; it stays null unless the request
	 * succeeds.
	 */
	private String html;

	private void fullScreen() {
		int screenOrientation = getResources().getConfiguration().orientation;
		// Portrait switches the requested orientation to landscape; any other orientation switches
		// it to portrait.
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Called only for changes the activity declares it handles, otherwise the activity is
		// recreated; landscape turns window fullscreen on and portrait turns it off.
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				break;

			case Configuration.ORIENTATION_LANDSCAPE:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				break;

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view_video);


		mWebView = findViewById(R.id.WebView);
		mWebView.setWebViewClient(new Browser());
		mWebView.setWebChromeClient(new MyWebClient());
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		// Lifts StrictMode's checks on the main thread. The request below runs on a thread of its
		// own and waits up to 12 s for connect plus 12 s per read.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		new Thread(() -> {
			String url;
			try {
				URL address = new URL(WebAddress);
				// The multi-argument URI constructor quotes characters that are illegal in each
				// part.
				URI uri = new URI(address.getProtocol(), address.getUserInfo(), address.getHost(), address.getPort(), mCommandPath, address.getQuery(), address.getRef());
				url = uri.toURL().toString();
				httpConnection = (HttpURLConnection) new URL(url).openConnection();

				httpConnection.setRequestMethod("POST");
				httpConnection.setConnectTimeout(12000);
				httpConnection.setReadTimeout(12000);
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(true);
				httpConnection.setUseCaches(false);
				httpConnection.setRequestProperty("Content-Type", "application/json"); // Web Set to JSON
				// The body is written after connect; the 12 s timeouts cover both steps and the
				// reply.
				httpConnection.connect();

				JSONObject ccObj = new JSONObject();

				ccObj.put("cert_id", mCID);
				ccObj.put("version", "");

				OutputStream os = httpConnection.getOutputStream();
				os.write(ccObj.toString().getBytes("utf-8"));
				os.flush();
				os.close();

				// A status other than 200 leaves html null, which leads to the dialog.
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 取回回應的字串
					BufferedReader in = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
					String line = null;
					StringBuffer strBuf = new StringBuffer();
					// readLine drops line breaks, so the lines are joined with nothing between
					// them; JSON still parses that way.
					while ((line = in.readLine()) != null) {
						strBuf.append(line);
						Log.d("WebViewVideoActivity", "html: " + strBuf.toString());
					}
					JSONObject responseObj = new JSONObject(strBuf.toString());

					// getString throws when the key is missing, and the catch below leaves html
					// null.
					html = responseObj.getString("installation");
				}
			} catch (Exception e) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				String stacktrace = errors.toString();
				Log.e("WebViewVideoActivity", stacktrace);

				if (stacktrace.contains("java.net.ConnectException")) {
				} else if (stacktrace.contains("java.net.SocketTimeoutException")) {
				}
			}

			if (httpConnection != null) {
				httpConnection.disconnect();
			}

			// If the request failed, html is still null: the user is told, and no page is loaded.
			runOnUiThread(() -> {
				if (isDestroyed()) return;	// closed while the request ran
				if (html == null) {
					new ShowMessageDialog(this, getString(R.string.DEI_BDC), getString(R.string.dialog_msg_server),
							getString(R.string.dialog_accept)).show();
				} else {
					mWebView.loadUrl(html);
				}
			});
		}).start();
	}

	@Override
	protected void onDestroy() {
		// The clients are detached before destroy so that no callback reaches the closing
		// activity; clearCache(true) also deletes cached files on disk.
		mWebView.setWebChromeClient(null);
		mWebView.setWebViewClient(null);
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.clearCache(true);
		mWebView.destroy();
		mWebView = null;
		super.onDestroy();
	}

	/**
	 * The fields hold the window state from before full screen so that onHideCustomView can
	 * restore it.
	 */
	public class MyWebClient extends WebChromeClient {
		private View mCustomView;
		private CustomViewCallback mCustomViewCallback;
		private int mOriginalOrientation;
		private int mOriginalSystemUiVisibility;

		@Override
		public Bitmap getDefaultVideoPoster() {
			if (WebViewVideoActivity.this == null) {
				return null;
			}
			// The poster image is shown in the video area before playback starts.
			return BitmapFactory.decodeResource(WebViewVideoActivity.this.getApplicationContext().getResources(), R.drawable.video_poster);
		}

		@Override
		public void onHideCustomView() {
			((FrameLayout) WebViewVideoActivity.this.getWindow().getDecorView()).removeView(this.mCustomView);
			this.mCustomView = null;
			WebViewVideoActivity.this.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
			WebViewVideoActivity.this.setRequestedOrientation(this.mOriginalOrientation);
			this.mCustomViewCallback.onCustomViewHidden();
			this.mCustomViewCallback = null;
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// A second show while a view is already shown hides the current one, and the new view
			// is not added.
			if (this.mCustomView != null) {
				onHideCustomView();
				return;
			}
			this.mCustomView = view;
			this.mOriginalSystemUiVisibility = WebViewVideoActivity.this.getWindow().getDecorView().getSystemUiVisibility();
			this.mOriginalOrientation = WebViewVideoActivity.this.getRequestedOrientation();
			this.mCustomViewCallback = callback;
			((FrameLayout) WebViewVideoActivity.this.getWindow().getDecorView())
					.addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// Immersive flags hide the status and navigation bars until onHideCustomView restores
			// the saved value.
			WebViewVideoActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	class Browser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every link in this WebView and returns true, so no external browser opens.
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press (repeat count 0) closes the activity, even when the WebView
		// has history; held-key repeats go to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
