/*
 * Shows the application's web page in a WebView and links it to a background service through
 * Handler messages. The view and its WebView are built once in onCreateView and kept across
 * configuration changes. If no URL token exists yet, the first load is deferred: a reload message
 * sends service message 44 instead. WebFragmentHandler is registered with the application in
 * onResume and handles network status, reload and page-switch messages. Page events, calls from
 * the "dei_app" JavaScript bridge and file-chooser results come back as state changes or as
 * service messages. The flags isCreate and isNet are shared by the clients, the handler and
 * onResume, and decide whether a network-up notice leads to a new load.
 */
package com.prilaza.bdc2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.prilaza.ui.ShowMessageDialog;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class WebFragment extends Fragment {
	private static final String DEBUG_TITLE = "(WebFragment)";

	/**
	 * Public so code that gets this fragment's handler from the application can address it;
	 * MSG_FINISH_ACTIVITY has no case in WebFragmentHandler and falls to its default.
	 */
	public static final int MSG_NET_STATUS		= 0;
	public static final int MSG_RELOAD_URL		= 1;
	public static final int MSG_SWITCH_PAGE		= 2;
	public static final int MSG_FINISH_ACTIVITY	= 3;

	/**
	 * Request code passed to startActivityForResult in openImageChooser and matched again in
	 * onActivityResult.
	 */
	private static final int FILECHOOSER_RESULTCODE   = 1;  
	private View    view  = null;

	private ProgressBar mProgressBar = null;
	private WebFragmentHandler mWebFragmentHandler;

	/**
	 * Stays true until the first page finishes while the progress bar is visible, and is set again
	 * when onResume restarts the service; while it is true, a network-up MSG_NET_STATUS shows the
	 * bar and requests a reload.
	 */
	private boolean isCreate = true;
	/**
	 * Cleared when a load fails for lack of connection; onResume then repeats service message 9,
	 * and MSG_SWITCH_PAGE sets it back.
	 */
	private boolean isNet = true;

	/**
	 * Single-URI file callback; onActivityResult serves it before mUploadMessages when both are
	 * set.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * File the camera is asked to write to; used as the result when the picker returns no data.
	 */
	private Uri mCapturedImageURI = null;

	private ValueCallback<Uri[]> mUploadMessages;
	private String mURL;
	private WebView mWebView;
	private HandlerApp mHandlerApp = null;
	/**
	 * Assigned in onPageFinished; the first load in onCreateView runs only while it is null.
	 */
	private Bundle bundle = null;


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflation and setup happen once: setRetainInstance(true) keeps this fragment object, and
		// so this view, across configuration changes, and later calls return the same WebView
		// without reloading it.
		if (this.view == null){
			this.view = inflater.inflate(R.layout.activity_web, container, false);

			setRetainInstance(true);
			// The cast requires the application class to be HandlerApp.
			mHandlerApp = (HandlerApp)getActivity().getApplicationContext();
			mWebFragmentHandler = new WebFragmentHandler(this);

			mProgressBar = view.findViewById(R.id.ProgressBar);

			mWebView = view.findViewById(R.id.BDCWView);
			mURL = mHandlerApp.getURL();
			if (bundle == null){
				// With no token, the URL is not loaded here: MSG_RELOAD_URL makes the handler send
				// its request to the service first.
				if(mHandlerApp.getURLToken().isEmpty()) {
					Message msg = new Message();
					msg.what = MSG_RELOAD_URL;
					mWebFragmentHandler.sendMessage(msg);
				} else {
					mWebView.loadUrl(mURL);
				}
			}
			// Scripts reach JSInterface as window.dei_app; only its @JavascriptInterface methods
			// are callable.
			mWebView.addJavascriptInterface(new JSInterface(), "dei_app");
			
			if (mHandlerApp.getDebug())
				Log.d(DEBUG_TITLE, "URL = " + mURL);

			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);

			webSettings.setAllowFileAccess(true);
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setSaveFormData(false);
			// A fixed 100 percent text zoom keeps page text independent of the system font scale.
			webSettings.setTextZoom(100);

			mWebView.setWebChromeClient(new WebChromeClient(){
				@Override
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
					Log.d("", "onShowFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");

					// Returning true obliges the app to answer this callback; onActivityResult
					// does so, with null on cancel.
					mUploadMessages = filePathCallback;

					openImageChooser();
					return true;
				}
			});

			mWebView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					// When storage permission is missing, the request dialog is shown and this
					// download is not started; the user has to start it again.
					if (checkStoragePermission() == true) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}
				}
			});

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// Only a finish that finds the bar visible counts: it hides the bar, ends the
					// create phase and saves WebView state into the Bundle that was passed to
					// onCreateView.
					if(mProgressBar.getVisibility() == View.VISIBLE) {
						mProgressBar.setVisibility(View.GONE);
						isCreate = false;
						bundle = savedInstanceState;
						mWebView.saveState(bundle);
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// API 23+ errors are handled by the WebResourceError overload
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						return;

					if (mHandlerApp.getDebug())
						Log.d(DEBUG_TITLE, errorCode + " " + description);

					if (errorCode == ERROR_HOST_LOOKUP) {	// offline: net::ERR_INTERNET_DISCONNECTED
						isNet = false;
						// Service message 9 reports a lost connection; onResume repeats it while
						// isNet stays false.
						sendMessageToService(9, 0);
					}
				}

				@TargetApi(Build.VERSION_CODES.M)
				@Override
				public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
					if(mHandlerApp.getDebug())
						Log.d(DEBUG_TITLE, error.getDescription().toString());

					// The offline case is recognised by the description text, compared without
					// regard to case; other errors are only logged when debugging.
					if(error.getDescription().toString().equalsIgnoreCase("net::ERR_INTERNET_DISCONNECTED")) {
						isNet = false;
						sendMessageToService(9, 0);
					}
				}

				@Override
				public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
					if(mHandlerApp.getDebug())
						Log.d(DEBUG_TITLE, "SSLError:" + error);

					// The default WebViewClient handling cancels the load.
					super.onReceivedSslError(view, handler, error);
				}
			});
		}

		return view;
	}

	/**
	 * Builds a chooser over GET_CONTENT for images and adds a camera capture as an initial option,
	 * writing to Pictures/FolderName/IMG_<millis>.jpg (IMG_123.jpg when the clock reads 123 ms);
	 * any exception is printed and no chooser opens.
	 */
	private void openImageChooser() {
		File imageStorageDir = null;
		try {
			imageStorageDir = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"FolderName");
			if (!imageStorageDir.exists()) {
				imageStorageDir.mkdirs();
			}

			File file = new File(
					imageStorageDir + File.separator + "IMG_"
							+ String.valueOf(System.currentTimeMillis())
							+ ".jpg"
			);
			mCapturedImageURI = Uri.fromFile(file);
			final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

			final Intent i = new Intent(Intent.ACTION_GET_CONTENT);

			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");

			final Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });

			startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Each handler clears its callback after delivering, so a later result with the same code
		// returns early.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage && null == mUploadMessages)
				return;
			else if (null != mUploadMessage)
				handleUploadMessage(requestCode, resultCode, intent);

			else if (null != mUploadMessages)
				handleUploadMessages(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void handleUploadMessage(int requestCode, int resultCode, Intent intent) {
		Uri result = null;
		// A result other than RESULT_OK delivers null; a null intent on success means the camera
		// path, so the capture URI is used.
		if (resultCode == Activity.RESULT_OK) {
			try {
				result = (intent == null) ? mCapturedImageURI : intent.getData();
			} catch (Exception e) {
				result = null;
				e.printStackTrace();
			}
		}
		mUploadMessage.onReceiveValue(result);
		mUploadMessage = null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void handleUploadMessages(int requestCode, int resultCode, Intent intent) {
		// Example: a ClipData with 3 items gives 3 URIs, but a non-null data string then replaces
		// them with a single URI; with neither, the capture URI is used.
		Uri[] resultDatas = null;
		if (resultCode == Activity.RESULT_OK) {
			try {
				if (intent != null) {
					String mStringData = intent.getDataString();
					ClipData mClipData = intent.getClipData();
					if (mClipData != null) {
						resultDatas = new Uri[mClipData.getItemCount()];
						for (int index = 0; index < mClipData.getItemCount(); index++) {
							resultDatas[index] = mClipData.getItemAt(index).getUri();
						}
					}
					if(mStringData != null) {
						resultDatas = new Uri[]{Uri.parse(mStringData)};
					}
					// Neither: the camera wrote to mCapturedImageURI and returned an intent without data.
					if(resultDatas == null) {
						resultDatas = new Uri[]{mCapturedImageURI};
					}
				} else {
					resultDatas = new Uri[]{mCapturedImageURI};
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Called on every path, with null on cancel or failure, so the page's file input can be
		// used again.
		mUploadMessages.onReceiveValue(resultDatas);
		mUploadMessages = null;
	}  

	@Override
	public void onDestroy() {
		// Unregistering the handler and dropping its queued messages comes before destroy, so no
		// later message reaches the destroyed WebView.
		Log.d(DEBUG_TITLE, "onSaveWebView last Url: " + mWebView.getUrl());
		mHandlerApp.setWebActivityHandler(null);
		mWebFragmentHandler.removeCallbacksAndMessages(null);

		mWebView.destroy();
		mWebView = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Registered on every resume so that senders across the app reach this fragment; when the
		// application reports the service destroyed, it is restarted and the create phase starts
		// again so the next network-up notice reloads.
		mHandlerApp.setWebActivityHandler(mWebFragmentHandler);

		if(mHandlerApp.getServiceDestroy()) {
			mHandlerApp.startService();
			isCreate = true;
		}

		if(!isNet)
			sendMessageToService(9, 0);

		super.onResume();
	}

	public boolean checkStoragePermission() {
		// Below API 23 permissions are granted at install, so the method returns true; otherwise
		// it returns false whenever it shows the request, without waiting for the answer.
		if (Build.VERSION.SDK_INT >= 23) {
			if (getContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				Log.d(DEBUG_TITLE, "You have asked for permission");
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				return false;
			} else {  //You already have the permission, just go ahead.

				Log.d(DEBUG_TITLE, "You have permission");
				return true;
			}
		}

		Log.d(DEBUG_TITLE, "You already have the permission");
		return true;
	}

	// 與Javascript 連接介面, SDK >= 17
	public class JSInterface {
		/**
		 * WebView calls these methods on a background thread of its own, not on the main thread.
		 */
		@JavascriptInterface
		public void onNotReadMsg(int count) {//有n個未讀信息
			// The unread count travels as arg1 of service message 5.
			sendMessageToService(5, count);
		}

		@JavascriptInterface
		public void onAddNewDevice() {

		}

		@JavascriptInterface
		public void onBackHome() {// 回到上一page
			getFragmentManager().popBackStack();
		}

		@JavascriptInterface
		public void onWebLogout() {// web 登出頁面
			// Opens LogoActivity in a cleared task, then sends service message 23.
			backLogo();
			sendMessageToService(23, 0);
		}
	}

	/**
	 * Sends {"cmd":"auto_login","param":{"login_token":token}} inside single quotes to the page's
	 * fnWebview_callback, with '1' as its second argument; evaluateJavascript must be called on
	 * the main thread.
	 */
	private void autoLogin(String token) {
		JSONObject commandObj = new JSONObject();
		JSONObject dataObj = new JSONObject();

		try {
			dataObj.put("login_token", token);
			commandObj.put("cmd", "auto_login");
			commandObj.put("param", dataObj);
		} catch(Exception e) {
			e.printStackTrace();
		}

		String msg = "javascript:fnWebview_callback('" + commandObj.toString() + "','1');";
		mWebView.evaluateJavascript(msg, null);
	}

	private void backLogo() {
		Intent intent = new Intent();
		// NEW_TASK with CLEAR_TASK ends every activity in the task, so LogoActivity is left as the
		// only one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setClass(getContext(), LogoActivity.class);
		startActivity(intent);
	}

	private void showNetMessageDialog() {
		ShowMessageDialog smg = new ShowMessageDialog(getContext(),
				getResources().getString(R.string.dialog_title_net),
				getResources().getString(R.string.dialog_msg_net),
				getResources().getString(R.string.dialog_no),
				getResources().getString(R.string.dialog_cell),
				getResources().getString(R.string.dialog_wifi));
		smg.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
			@Override
			public void OnBtnClick(int id) {
				// Button id 0 opens airplane-mode settings and id 1 Wi-Fi settings; any other id
				// does nothing, and a failure to start settings is only printed.
				switch (id) {
					case 0:
						try {
							startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
						} catch ( Exception e ) {
							e.printStackTrace();
						}
						break;

					case 1:
						try {
							startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						} catch ( Exception e ) {
							e.printStackTrace();
						}
						break;

					default:
						break;
				}
			}
		});

		smg.show();
	}

	private void showSSLMessageDialog(SslErrorHandler handler) {
		ShowMessageDialog smg = new ShowMessageDialog(getContext(),
				getResources().getString(R.string.dialog_title_remind),
				getResources().getString(R.string.dialog_msg_ssl),
				getResources().getString(R.string.dialog_no),
				getResources().getString(R.string.dialog_ok));
		smg.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
			@Override
			public void OnBtnClick(int i) {
				// Id 1 lets the load proceed and -1 cancels it; other ids leave the handler
				// without an answer.
				switch (i) {
					case 1:
						handler.proceed();
						break;

					case -1:
						handler.cancel();
						break;

					default:
						break;
				}
			}
		});

		smg.show();
	}

	private void sendMessageToLogoActivity(int id, int arg) {
		// With no handler registered by LogoActivity, the message is dropped.
		Handler logoHandler = mHandlerApp.getLogoActivityHandler();
		if(logoHandler != null) {
			Message msg = new Message();
			msg.what = id;
			msg.arg1 = arg;
			logoHandler.sendMessage(msg);
		}
	}

	private void sendMessageToService(int id, int arg) {
		// With no service handler registered, the message is dropped.
		Handler BDCServiceHandler = mHandlerApp.getBDCServiceHandler();
		if(BDCServiceHandler != null) {
			Message msg = new Message();
			msg.what = id;
			msg.arg1 = arg;
			BDCServiceHandler.sendMessage(msg);
		}
	}

	private void sendMessageToService(int id, Bundle bundle) {
		Handler serviceHandler = mHandlerApp.getBDCServiceHandler();
		// Unlike the int overload, a missing service handler queues MSG_RELOAD_URL on this
		// fragment's handler, which builds the request again and comes back here, so it keeps
		// passing through the queue until a service handler appears.
		if (serviceHandler != null){
			Message msg = new Message();
			msg.what = id;
			msg.setData(bundle);
			serviceHandler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = MSG_RELOAD_URL;
			mWebFragmentHandler.sendMessage(msg);
		}
	}

	/**
	 * Same call form as autoLogin, with cmd "switch_device" and param device_instance_id.
	 */
	private void switchPage(String instanceId) {
		JSONObject commandObj = new JSONObject();
		JSONObject dataObj = new JSONObject();

		try {
			dataObj.put("device_instance_id", instanceId);
			commandObj.put("cmd", "switch_device");
			commandObj.put("param", dataObj);

		} catch (Exception e) {
			e.printStackTrace();
		}

		String msg = "javascript:fnWebview_callback('" + commandObj.toString() + "','1');";
		mWebView.evaluateJavascript(msg, null);
	}

	private static class WebFragmentHandler extends Handler {
		/**
		 * A weak reference lets a destroyed fragment be collected while messages are still queued;
		 * messages that arrive after that are ignored.
		 */
		private WeakReference<WebFragment> mOuter;

		WebFragmentHandler(WebFragment outer) {
			mOuter = new WeakReference<>(outer);
		}

		@Override
		public void handleMessage(Message msg) {
			WebFragment outer = mOuter.get();
			if (outer != null) {
				switch (msg.what){
					case MSG_NET_STATUS:
						// arg1 0 means the network is down and shows the dialog; any other value
						// reloads only during the create phase or after an offline error.
						if (msg.arg1 == 0) {
							outer.showNetMessageDialog();
						} else {
							if(outer.isCreate || !outer.isNet) {
								outer.mProgressBar.setVisibility(View.VISIBLE);

								Message doMsg = new Message();
								doMsg.what = MSG_RELOAD_URL;
								sendMessage(doMsg);
							}
						}
						break;
					case MSG_RELOAD_URL:
						Bundle serviceBundle = new Bundle();
						// Both ids are "-1" in the reload request that goes to service message 44.
						serviceBundle.putString("TASK_ID", "-1");
						serviceBundle.putString("INSTANCE_ID", "-1");
						outer.sendMessageToService(44, serviceBundle);
						break;
					case MSG_SWITCH_PAGE:
						if(outer.mHandlerApp.getDebug())
							Log.d(DEBUG_TITLE, "MSG_SWITCH_PAGE URL = " + outer.mHandlerApp.getURL());
						outer.isCreate = false;
						outer.isNet = true;
						// Loads whatever URL the application holds when the message arrives; it
						// ends the create phase and marks the page online.
						outer.mWebView.loadUrl(outer.mHandlerApp.getURL());
						break;
					default:
						break;
				}
			}

			super.handleMessage(msg);
		}
	}
}
