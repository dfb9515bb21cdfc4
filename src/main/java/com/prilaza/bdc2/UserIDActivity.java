/*
 * Collects a user ID and a company code, asks a background service about them through Android
 * Message objects, and moves to the next screen based on the replies. The Next button checks the
 * ID and posts a request to the service handler held by the application object. Replies arrive in
 * UserIDActivityHandler, which is handed to the application in onResume and withdrawn in
 * onDestroy. Status replies may look up a company name over HTTP on a worker thread and show
 * confirmation dialogs; each path ends by posting MSG_START_ACTIVITY, which builds the Intent for
 * the chosen screen. A wait overlay, toggled by enableUI, stands for "request pending" and blocks
 * the buttons and back navigation.
 */
package com.prilaza.bdc2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilaza.ui.HintEditView;
import com.prilaza.ui.ShowMessageDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIDActivity extends Activity {

	/**
	 * Application object shared with other screens; it holds the user ID, company code, code
	 * history, login status and the service handler.
	 */
	private HandlerApp mHandlerApp;

	/**
	 * Set by the Next button: true when the typed ID differs from the stored user ID. Read when
	 * launching login (extra IS_AD_ID) and in the TYPE_REGISTER branch.
	 */
	private boolean isADID = false;
	/**
	 * Set by showDisableMessageDialog and passed to the activation screen as the RESEND_MAIL
	 * extra.
	 */
	private boolean isResendMail = true;

	/* MSG */
	public static final int MSG_REGISTER_STATUS = 0;
	public static final int MSG_NET_STATUS = 1;
	public static final int MSG_START_ACTIVITY = 2;
	public static final int MSG_TOKEN_STATUS = 3;

	/**
	 * Values carried in arg1 of MSG_REGISTER_STATUS; the handler maps each one to a dialog or a
	 * screen.
	 */
	public static final int TYPE_NOT_REGISTER = 10;
	public static final int TYPE_REGISTER = 11;
	public static final int TYPE_NONE_PERMISSION = 12;
	public static final int TYPE_DISABLE = 13;
	public static final int TYPE_DISABLE_RESEND = 14;
	public static final int TYPE_UNKNOWN = 15;
	public static final int TYPE_SERVER_MAINTENACE = 16;

	/**
	 * Values carried in arg1 of MSG_START_ACTIVITY; each one picks the target screen class and its
	 * extras.
	 */
	public static final int ACTIVITY_LOGO = 20;
	public static final int ACTIVITY_REGISTER = 21;
	public static final int ACTIVITY_LOGIN = 22;
	public static final int ACTIVITY_SELECTGROUP_FALSE = 23;
	public static final int ACTIVITY_SELECTGROUP_TRUE = 24;
	public static final int ACTIVITY_USERACTIVATE = 25;

	private HintEditView mIDHEView, mServiceCompanyID;

	private static final String HISTORY = "search_history";
    
    /* GUI */
	private AutoCompleteTextView AutoCompleteTV;
    private TextView mHistoryHintView;
    private RelativeLayout mWaitRLayout;
    private Button mHomePageBtn, mNextBtn;

	private UserIDActivityHandler mUserIDActivityHandler;

	/**
	 * Holds the activity only weakly, so a queued message does not keep a destroyed activity in
	 * memory. Messages that arrive after the activity has been collected are dropped without
	 * effect.
	 */
	private static class UserIDActivityHandler extends Handler {

		private WeakReference<UserIDActivity> mOuter;

		UserIDActivityHandler(UserIDActivity activity)
		{
			mOuter = new WeakReference<> (activity);
		}

		@Override
		public void handleMessage (Message msg)
		{
			final UserIDActivity activity = mOuter.get();
			Message msgTemp;
			if (activity != null) {
				switch (msg.what)
				{
					// arg1 0 means no network and shows the settings dialog; any other value only
					// removes the wait overlay.
					case MSG_NET_STATUS:
						activity.enableUI(true);
						if (msg.arg1 == 0)
						{
							activity.showNetMessageDialog();
						}
						break;

					case MSG_START_ACTIVITY:
						activity.enableUI(true);
						Intent intent = new Intent();
						switch (msg.arg1)
						{
							case ACTIVITY_LOGO:
								// Clearing the task makes the logo screen the only screen left on
								// the back stack.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.setClass(activity, LogoActivity.class);
								break;

							case ACTIVITY_REGISTER:
								// REORDER_TO_FRONT brings an already running instance of the
								// screen forward instead of stacking a second copy.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.setClass(activity, RegisterActivity.class);
								break;

							case ACTIVITY_LOGIN:
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.setClass(activity, LoginActivity.class);
								intent.putExtra("IS_AD_ID", activity.isADID);
								break;

							case ACTIVITY_SELECTGROUP_FALSE:
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.setClass(activity, SelectGroupActivity.class);
								intent.putExtra("NewCase", false);
								break;

							case ACTIVITY_SELECTGROUP_TRUE:
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.setClass(activity, SelectGroupActivity.class);
								intent.putExtra("NewCase", true);
								break;

							case ACTIVITY_USERACTIVATE:
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.setClass(activity, UserActivateActivity.class);
								intent.putExtra("FUNCTION_TYPE", LogoActivity.FUNCTION_ADD_DEVICE);
								intent.putExtra("RESEND_MAIL", activity.isResendMail);
								break;

							default:
								break;
						}
						activity.startActivity(intent);
						break;

					// arg1 -1 shows the server error, 0 goes to login, 1 decides between the group
					// screens, and 2 reports an unknown user. The failure message from
					// lookUpDscName also comes back here as -1.
					case MSG_TOKEN_STATUS:
						switch (msg.arg1)
						{
							case -1:
								activity.enableUI(true);
								activity.showServerMessageDialog(activity.getResources().getString(R.string.dialog_msg_server));
								break;

							case 0:
								msgTemp = new Message();
								msgTemp.what = MSG_START_ACTIVITY;
								msgTemp.arg1 = ACTIVITY_LOGIN;
								sendMessage(msgTemp);
								break;

							case 1:
								// With case control off, the flow goes straight to group selection
								// without a new case; with it on, the company code is confirmed
								// first.
								if (!activity.mHandlerApp.getCaseControl())
								{
									msgTemp = new Message();
									msgTemp.what = MSG_START_ACTIVITY;
									msgTemp.arg1 = ACTIVITY_SELECTGROUP_FALSE;
									sendMessage(msgTemp);
								}
								else
								{
									if (Build.VERSION.SDK_INT > 9)
									{
										// Allows every operation on this thread; the HTTP request
										// below runs on a thread of its own.
										StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
										StrictMode.setThreadPolicy(policy);
									}
									activity.sendMessageToService(47, 0);
									String dscCode = activity.mHandlerApp.getDscCode();
									// The UI is enabled again before the request; its result, or
									// the server error dialog on a failure, comes back here.
									activity.enableUI(true);
									if (!dscCode.equals(""))
									{
										// The failure message is obtained up front so the worker
										// thread can send it back into case -1 here, which shows
										// the server error dialog.
										lookUpDscName(activity, dscCode, obtainMessage(MSG_TOKEN_STATUS, -1, 0), activity::showNewCaseMessageDialog);
									}
									else
									{
										activity.showNewCaseMessageDialog();
									}
								}
								break;

							case 2:
								activity.enableUI(true);
								activity.mHandlerApp.setLoginStatus(false);
								activity.showUserNotExistMessageDialog();
								break;
						}
						break;

					case MSG_REGISTER_STATUS:
						// TYPE_REGISTER leaves the overlay up because one of its branches sends
						// message 45 to the service and keeps waiting; its other branch removes
						// the overlay itself.
						if (msg.arg1 != TYPE_REGISTER)
						{
							activity.enableUI(true);
						}
						switch (msg.arg1)
						{
							case TYPE_NONE_PERMISSION:
								activity.showWarnMessageDialog(activity.getResources().getString(R.string.dialog_msg_no_add_permission));
								break;

							case TYPE_NOT_REGISTER:
							{
								if (Build.VERSION.SDK_INT > 9)
								{
									StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
									StrictMode.setThreadPolicy(policy);
								}
								activity.sendMessageToService(47, 0);
								String dscCode = activity.mHandlerApp.getDscCode();
								activity.enableUI(true);
								if (!dscCode.equals(""))
								{
									// A failed lookup returns as TYPE_UNKNOWN, which shows the
									// server error dialog.
									lookUpDscName(activity, dscCode, obtainMessage(MSG_REGISTER_STATUS, TYPE_UNKNOWN, 0), activity::showNotRegisterNewCaseMessageDialog);
								}
								else
								{
									msgTemp = new Message();
									msgTemp.what = MSG_START_ACTIVITY;
									msgTemp.arg1 = ACTIVITY_REGISTER;
									sendMessage(msgTemp);
								}
								break;
							}

							case TYPE_REGISTER:
								// For a different (AD) ID, or when not logged in, the company is
								// confirmed and then login follows; otherwise the service is asked
								// again with message 45.
								if(activity.isADID || !activity.mHandlerApp.getLoginStatus())
								{
									if (Build.VERSION.SDK_INT > 9)
									{
										StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
										StrictMode.setThreadPolicy(policy);
									}
									activity.sendMessageToService(47, 0);
									String dscCode = activity.mHandlerApp.getDscCode();
									activity.enableUI(true);
									if (!dscCode.equals(""))
									{
										lookUpDscName(activity, dscCode, obtainMessage(MSG_REGISTER_STATUS, TYPE_UNKNOWN, 0), activity::showRegisteredNewCaseMessageDialog);
									}
									else
									{
										msgTemp = new Message();
										msgTemp.what = MSG_START_ACTIVITY;
										msgTemp.arg1 = ACTIVITY_LOGIN;
										sendMessage(msgTemp);
									}
								}
								else
								{
									activity.sendMessageToService(45, 0);
								}
								break;

							case TYPE_DISABLE:
								// Without resend, the activation screen opens at once;
								// TYPE_DISABLE_RESEND asks the service first (see
								// showDisableMessageDialog).
								activity.showDisableMessageDialog(false);
								break;

							case TYPE_DISABLE_RESEND:
								activity.showDisableMessageDialog(true);
								break;

							case TYPE_UNKNOWN:
								activity.showServerMessageDialog(activity.getResources().getString(R.string.dialog_msg_server));
								break;

							case TYPE_SERVER_MAINTENACE:
								activity.showServerMessageDialog(activity.getResources().getString(R.string.dialog_msg_server_under_maintenace));
								break;
						}
						break;
				}
			}
			// Runs for every message, including those dropped because the activity is gone.
			super.handleMessage(msg);
		}

		/**
		 * Looks the company code up at the portal on a thread of its own, so the screen goes on
		 * running. The answer comes back through this handler: an unknown code shows its error
		 * dialog, a known one is saved to history and its name goes to showFound, and a failed
		 * request sends failure.
		 */
		private void lookUpDscName(final UserIDActivity activity, final String dscCode, final Message failure, final BiConsumer<String, String> showFound)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						URL url = new URL(HandlerApp.WEB_ADDRESS);
						// Keeps the protocol, user info, host, port, query and fragment of
						// WEB_ADDRESS but replaces its path with /api/get_dsc_name.
						URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), "/api/get_dsc_name", url.getQuery(), url.getRef());
						HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();

						//Header
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						conn.setRequestProperty("Content-Type", "application/json");

						//Body
						JSONObject jsonParam = new JSONObject();
						jsonParam.put("dsc_code", dscCode);
						OutputStream outputStream = conn.getOutputStream();
						// The request body is a single JSON field, e.g. {"dsc_code":"N01"}, sent
						// as UTF-8.
						outputStream.write(jsonParam.toString().getBytes("utf-8"));
						outputStream.flush();
						outputStream.close();

						//Get Result
						InputStream inputStream = conn.getInputStream();
						BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

						StringBuilder result = new StringBuilder();
						String line;
						// Lines are joined without separators; the result is only parsed as JSON,
						// so lost newlines do not matter.
						while((line = bufferReader.readLine()) != null)
							result.append(line);
						bufferReader.close();
						conn.disconnect();

						JSONObject resultObject = new JSONObject(result.toString());
						// getString throws JSONException when the key is
						// missing. That path ends in the server error dialog,
						// as a failed request does.
						String dscName = resultObject.getString("dsc_name");
						// post runs the block on this handler's thread, the main thread where
						// onCreate built it, so the dialogs are created there rather than on the
						// worker.
						post(new Runnable()
						{
							@Override
							public void run()
							{
								// An empty name means the portal does not know the code. Only a
								// known code is added to the history before the confirmation
								// callback runs.
								if(dscName.equals("")){
									activity.showNewCaseMessageDialogError();
								}
								else{
									activity.saveHistoryToSharedPreference(activity.AutoCompleteTV);
									showFound.accept(dscName, dscCode);
								}
							}
						});

						Log.d("dsc_name", result.toString());
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// Each call site obtains a fresh failure message, so sending it here
						// cannot reuse a message that is already queued.
						sendMessage(failure);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						sendMessage(failure);
					} catch (JSONException e) {
						e.printStackTrace();
						sendMessage(failure);
					}
				}
			}).start();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while the wait overlay shows, so a pending reply always finds the screen
		// still open.
		if (mWaitRLayout.getVisibility() == View.GONE)
		{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_userid);

		// The cast throws ClassCastException unless the application context is a HandlerApp.
		mHandlerApp = (HandlerApp)getApplicationContext();
		mUserIDActivityHandler = new UserIDActivityHandler(this);

		/* Company ID Input */
		AutoCompleteTV = findViewById(R.id.autoCompleteTextView);
		// Runs before the focus listener below is set; that listener replaces any focus listener
		// installed here, because a view holds only one.
		initAutoComplete(AutoCompleteTV);
		AutoCompleteTV.setImeOptions(EditorInfo.IME_ACTION_DONE);

		mHistoryHintView = findViewById(R.id.HistoryHintTView);

		/* GUI */
		mWaitRLayout = findViewById(R.id.WaitRLayout);
		mHomePageBtn = findViewById(R.id.HomePageBtn);
		mHomePageBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mWaitRLayout.getVisibility() == View.GONE)
				{
					Message msgTemp = new Message();
					msgTemp.what = MSG_START_ACTIVITY;
					msgTemp.arg1 = ACTIVITY_LOGO;
					// The handler starts the logo screen with a cleared task, and this screen
					// finishes.
					mUserIDActivityHandler.sendMessage(msgTemp);
					finish();
				}
			}
		});

		mNextBtn = findViewById(R.id.NextBtn);
		// Next stays disabled until the ID field reports non-empty text through OnTextEmpty.
		mNextBtn.setEnabled(false);
		mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
		mNextBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mWaitRLayout.getVisibility() == View.GONE)
				{
					// The company code is stored before the ID is checked, so it is kept even if
					// the ID is rejected.
					mHandlerApp.setDscCode(AutoCompleteTV.getText().toString());
					// An ID of 33 or more characters is rejected; exactly 32 passes.
					if (mIDHEView.getEditText().length() > 32)
					{
						showWarnMessageDialog(getResources().getString(R.string.dialog_msg_more_32));
					}
					else if (checkSpecialWord(mIDHEView.getEditText()))
					{
						showWarnMessageDialog(getResources().getString(R.string.id_text) + getResources().getString(R.string.dialog_msg_special_word));
					}
					else
					{
						enableUI(false);
						int tokenflag;
						// The comparison ignores case: stored "User1" and typed "user1" give
						// tokenflag 0. Any other ID is saved as the AD user ID and gives tokenflag
						// 1.
						if(mIDHEView.getEditText().equalsIgnoreCase(mHandlerApp.getUserID()))
						{
							tokenflag = 0;
							isADID = false;
						}
						else
						{
							tokenflag = 1;
							isADID = true;
							mHandlerApp.setADUserID(mIDHEView.getEditText());
						}

						// The overlay stays up until a reply from the service calls
						// enableUI(true).
						sendMessageToService(20, tokenflag);
					}
				}
			}
		});

		/* User ID Input */
		mIDHEView = findViewById(R.id.IDHEView);
		mIDHEView.requestFocus();
		mIDHEView.setHint(getResources().getString(R.string.id_text));
		mIDHEView.setImeOptions(HintEditView.TYPE_NEXT);
		mIDHEView.setButtonType(HintEditView.TYPE_NONE);
		mIDHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener()
		{
			@Override
			public void OnTextEmpty(boolean isBlank)
			{
				if (!isBlank)
				{
					mNextBtn.setEnabled(true);
					mNextBtn.setTextColor(getResources().getColor(R.color.colorWhite));
				}
				else
				{
					mNextBtn.setEnabled(false);
					mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
				}
			}
		});

		// With the company field empty, gaining focus slides the label from 80 px below into place
		// and moves the hint text into it; losing focus reverses this.
		AutoCompleteTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					if(AutoCompleteTV.getText().toString().isEmpty() == true) {
						ObjectAnimator anim = ObjectAnimator.ofFloat(mHistoryHintView, "translationY", 80, 0);
						AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.play(anim);
						animatorSet.setDuration(200);
						animatorSet.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {
								mHistoryHintView.setText(getResources().getString(R.string.company_id_text));
								AutoCompleteTV.setHint(null);
								super.onAnimationStart(animation);
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
							}
						});
						animatorSet.start();
					}
				}
				else
				{
					if(AutoCompleteTV.getText().toString().isEmpty() == true) {
						ObjectAnimator anim = ObjectAnimator.ofFloat(mHistoryHintView, "translationY", 0, 80);
						AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.play(anim);
						animatorSet.setDuration(200);
						animatorSet.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {
								super.onAnimationStart(animation);
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// The label text is cleared only when the animation ends, so it
								// stays visible while it slides away.
								mHistoryHintView.setText(null);
								AutoCompleteTV.setHint(getResources().getString(R.string.company_id_text));
								super.onAnimationEnd(animation);
							}
						});
						animatorSet.start();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Withdrawing the handler from the application stops new messages from being routed here,
		// and the next line drops those already queued.
		mHandlerApp.setUserIDActivityHandler(null);
		mUserIDActivityHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			if (mWaitRLayout.getVisibility() == View.GONE)
			{
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Registered again on every resume so that messages reach this instance; the service is
		// restarted if it is marked destroyed.
		mHandlerApp.setUserIDActivityHandler(mUserIDActivityHandler);
		if (mHandlerApp.getServiceDestroy())
		{
			mHandlerApp.startService();
		}

		// Removes any overlay left from before the pause, since a reply may have been dropped
		// while away.
		enableUI(true);
		sendMessageToService(9, 1);

		if (!mHandlerApp.getUserID().isEmpty())
		{
			// Prefills the ID field with the stored user ID, which the Next button then compares
			// against.
			mIDHEView.setEditText(mHandlerApp.getUserID());
		}
		super.onResume();
	}

	private boolean checkSpecialWord(final String str)
	{
		// A character class of < > / \ ` % & ' ? and "; find() matches anywhere, so "ab&c" returns
		// true and "abc" returns false.
		String regEx = "[<>/\\\\`%&'?\"]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.find();
	}

	/**
	 * Only the ID field is actually disabled; the buttons and back navigation check the overlay's
	 * visibility instead.
	 */
	private void enableUI(boolean enable)
	{
		if (!enable)
		{
			mWaitRLayout.setVisibility(View.VISIBLE);
			mIDHEView.setEnable(false);
		}
		else
		{
			mWaitRLayout.setVisibility(View.GONE);
			mIDHEView.setEnable(true);
		}
	}

	private void showNetMessageDialog()
	{
		ShowMessageDialog dialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
				getResources().getString(R.string.dialog_msg_net),
				getResources().getString(R.string.dialog_no),
				getResources().getString(R.string.dialog_cell),
				getResources().getString(R.string.dialog_wifi));
		dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener()
		{
			// Button id 1 opens Wi-Fi settings and id 0 opens airplane-mode settings. If no
			// activity handles the intent, startActivity throws and the catch keeps the screen
			// alive.
			public void OnBtnClick(int BtnId)
			{
				try
				{
					switch (BtnId)
					{
						case 1:
							startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
							break;

						case 0:
							startActivity(new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS));
							break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		dialog.show();
	}

	private void showNewCaseMessageDialog(){
		ShowMessageDialog dialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
				getResources().getString(R.string.dialog_msg_new_case),
				getResources().getString(R.string.dialog_no),
				getResources().getString(R.string.dialog_ok));
		dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener()
		{
			@Override
			public void OnBtnClick(int i) {
				Message msgTemp;
				// Button id -1 leads to group selection without a new case, and id 1 to group
				// selection with a new case.
				switch (i)
				{
					case -1:
						msgTemp = new Message();
						msgTemp.what = MSG_START_ACTIVITY;
						msgTemp.arg1 = ACTIVITY_SELECTGROUP_FALSE;
						mUserIDActivityHandler.sendMessage(msgTemp);
						break;
					case 1:
						msgTemp = new Message();
						msgTemp.what = MSG_START_ACTIVITY;
						msgTemp.arg1 = ACTIVITY_SELECTGROUP_TRUE;
						mUserIDActivityHandler.sendMessage(msgTemp);
						break;
				}
			}
		});
		dialog.show();
	}

	private void showNewCaseMessageDialog(String msg, String dscCode)
	{
		// The template's %s becomes name(code), e.g. "North" and "N01" give "North(N01)"; %n
		// becomes the platform line separator. replace changes every occurrence.
		String str = getString(R.string.dialog_msg_service_company);
		str = str.replace("%s", msg + "(" + dscCode + ")");
		str = str.replace("%n", System.getProperty("line.separator"));

		ShowMessageDialog dialog = new ShowMessageDialog(this, getResources().getString(R.string.dialog_msg_Confirmation),
				str,
				getResources().getString(R.string.dialog_no),
				getResources().getString(R.string.dialog_ok));
		dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener()
		{
			@Override
			public void OnBtnClick(int i) {
				switch (i)
				{
					case 1:
						// Confirming the company leads on to the new-case choice dialog.
						showNewCaseMessageDialog();
						break;
				}
			}
		});
		dialog.show();
	}

	private void showNewCaseMessageDialogError() {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getResources().getString(R.string.dialog_msg_Confirmation),
				getResources().getString(R.string.dialog_msg_service_company_erro),
				getResources().getString(R.string.dialog_close));
		dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener()
		{
			@Override
			public void OnBtnClick(int i) {
			}
		});
		dialog.show();
	}

	private void showNotRegisterNewCaseMessageDialog(String msg, String dscCode)
	{
		String str = getString(R.string.dialog_msg_service_company);
		str = str.replace("%s", msg + "(" + dscCode + ")");
		str = str.replace("%n", System.getProperty("line.separator"));

		ShowMessageDialog dialog = new ShowMessageDialog(this, getResources().getString(R.string.dialog_msg_Confirmation),
				str,
				getResources().getString(R.string.dialog_no),
				getResources().getString(R.string.dialog_ok));
		dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener()
		{
			public void OnBtnClick(int BtnId)
			{
				switch (BtnId) {
					// Confirming the company goes on to registration; any other button leaves the
					// user on this screen.
					case 1:
						Message msgTemp = new Message();
						msgTemp.what = MSG_START_ACTIVITY;
						msgTemp.arg1 = ACTIVITY_REGISTER;
						mUserIDActivityHandler.sendMessage(msgTemp);
						break;
				}
			}
		});
		dialog.show();
	}

	private void showRegisteredNewCaseMessageDialog(String msg, String dscCode)
	{
		String str = getString(R.string.dialog_msg_service_company);
		str = str.replace("%s", msg + "(" + dscCode + ")");
		str = str.replace("%n", System.getProperty("line.separator"));

		ShowMessageDialog dialog = new ShowMessageDialog(this, getResources().getString(R.string.dialog_msg_Confirmation),
				str,
				getResources().getString(R.string.dialog_no),
				getResources().getString(R.string.dialog_ok));
		dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener()
		{
			public void OnBtnClick(int BtnId)
			{
				switch (BtnId) {
					// Confirming the company goes on to login.
					case 1:
						Message msgTemp = new Message();
						msgTemp.what = MSG_START_ACTIVITY;
						msgTemp.arg1 = ACTIVITY_LOGIN;
						mUserIDActivityHandler.sendMessage(msgTemp);
						break;
				}
			}
		});
		dialog.show();
	}

	private void showUserNotExistMessageDialog() {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
				getResources().getString(R.string.dialog_msg_not_exist),
				getResources().getString(R.string.dialog_accept));
		dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener()
		{
			@Override
			public void OnBtnClick(int i)
			{
				switch (i)
				{
					// The login status was already cleared before this dialog opened, so login
					// starts fresh.
					case 0:
						Message msgTemp = new Message();
						msgTemp.what = MSG_START_ACTIVITY;
						msgTemp.arg1 = ACTIVITY_LOGIN;
						mUserIDActivityHandler.sendMessage(msgTemp);
						break;
				}
			}
		});
		dialog.show();
	}

	private void showServerMessageDialog (String str)
	{
		ShowMessageDialog dialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
				str,
				getResources().getString(R.string.dialog_accept));
		dialog.show();
	}

	private void showWarnMessageDialog (String str)
	{
		ShowMessageDialog dialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
				str,
				getResources().getString(R.string.dialog_accept));
		dialog.show();
	}

	private void showWarnMessageDialogService (String str)
	{
		ShowMessageDialog dialog = new ShowMessageDialog(this, getResources().getString(R.string.door_control),
				str,
				getResources().getString(R.string.dialog_close));
		dialog.show();
	}

	private void showDisableMessageDialog (boolean type)
	{
		// true puts the overlay up and sends message 40 to the service; false opens the activation
		// screen directly with RESEND_MAIL false.
		isResendMail = type;
		if (type)
		{
			enableUI(false);
			sendMessageToService(40, 1);
		}
		else
		{
			Message msgTemp = new Message();
			msgTemp.what = MSG_START_ACTIVITY;
			msgTemp.arg1 = ACTIVITY_USERACTIVATE;
			mUserIDActivityHandler.sendMessage(msgTemp);
		}
	}

	private void initAutoComplete(AutoCompleteTextView auto) {

		// The history is comma-separated, newest first. "N02,N01," splits to [N02, N01] because
		// split drops trailing empty strings; an empty history gives one empty entry.
		String[] strId = mHandlerApp.getDscCodeHistory().split(",");
		int maxRows = 5;
		int strIdCount = strId.length;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(UserIDActivity.this, android.R.layout.simple_dropdown_item_1line, strId);
		// Keeps the first five entries, which are the newest five because saves insert at the
		// front.
		if (strIdCount > maxRows)
		{
			String tempStrId[] = new String[maxRows];
			System.arraycopy(strId, 0, tempStrId, 0, maxRows);
			adapter = new ArrayAdapter<String>(UserIDActivity.this, android.R.layout.simple_dropdown_item_1line, tempStrId);
		}

		// The dropdown opens on click or focus only when there is history to show.
		if (!mHandlerApp.getDscCodeHistory().equals("")) {
			auto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (auto.isFocused()) {
						AutoCompleteTV.showDropDown();
					}
				}
			});

			auto.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						AutoCompleteTV.showDropDown();
					}
				}
			});
		}

		auto.setAdapter(adapter);
		// Threshold 1 filters the suggestions from the first typed character.
		auto.setThreshold(1);
	}

	private void saveHistoryToSharedPreference(AutoCompleteTextView auto) {
		String str = auto.getText().toString();

		String strFull = mHandlerApp.getDscCodeHistory();

		// match whole entries only, so "12" is not taken as already present in "112,"
		if (!("," + strFull).contains("," + str + ",")) {
			StringBuilder sb = new StringBuilder(strFull);
			// Example: history "N01," and code "N02" give "N02,N01,".
			sb.insert(0, str + ",");
			mHandlerApp.setDscCodeHistory(sb.toString());
		}

		// Rebuilds the adapter so the new entry shows. With non-empty history, this also installs
		// the dropdown focus listener in place of the label animation.
		initAutoComplete(AutoCompleteTV);

	}

	private void sendMessageToService (int what, int arg)
	{
		// When the application holds no service handler, the message is dropped with no error, and
		// any overlay already up stays until something else calls enableUI(true).
		Handler serviceHandler = mHandlerApp.getBDCServiceHandler();
		if (serviceHandler != null)
		{
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = arg;
			serviceHandler.sendMessage(msg);
		}
	}
}
