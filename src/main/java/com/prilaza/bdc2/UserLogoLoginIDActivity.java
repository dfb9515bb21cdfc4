/*
 * Runs the first login step, where the user types an account ID that is checked with the
 * background service before the next screen opens. The Next button checks the text locally, locks
 * the screen behind a wait layout and sends a request to the service handler that the shared
 * HandlerApp exposes. Replies come back through the static handler, which onResume registers with
 * HandlerApp and onDestroy unregisters. The handler decides on the reply's status whether to stay,
 * show a dialog or open the login, activation or logo screen, passing on the function type and
 * flags.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.prilaza.ui.HintEditView;
import com.prilaza.ui.ShowMessageDialog;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* 用戶Logo登入Activity(第一頁登入) */
public class UserLogoLoginIDActivity extends Activity {

	/* Handler Message */
	public static final int MSG_REGISTER_STATUS = 0;/* 註冊狀態 */
	public static final int MSG_NET_STATUS = 1;/* 網路狀態 */
	public static final int MSG_START_ACTIVITY = 2;/* 啟動下一個Activity */
	public static final int MSG_TOKEN_STATUS = 3;/* 檢查Token狀態 */
	public static final int MSG_FINISH = 4;/* 離開 */

	/* 下一個Activity */
	public static final int ACTIVITY_LOGO = 20;/* Logo */
	public static final int ACTIVITY_REGISTER = 21;/* Register */
	public static final int ACTIVITY_LOGIN = 22;/* Login */
	public static final int ACTIVITY_USERACTIVATE = 25;/* UserActivate */

	/* 註冊狀態 */
	public static final int TYPE_NOT_REGISTER = 10;/* 未註冊 */
	public static final int TYPE_REGISTER = 11;/* 註冊 */
	public static final int TYPE_NONE_PERMISSION = 12;/* 無權限 */
	public static final int TYPE_DISABLE = 13;/* 已被停用 */
	public static final int TYPE_DISABLE_RESEND = 14;/* 已被停用並重新發送 */
	public static final int TYPE_UNKNOWN = 15;/* 不明原因 */

	// Button
	private Button mHomePageBtn;/* 首頁 */
	private Button mNextBtn;/* 下一步 */

	private HintEditView mIDHEView;/* 帳號 */

	// UI
	private RelativeLayout mWaitRLayout;/* 等待畫面 */

	// Handler
	private UserIDLoginActivityHandler mUserIDLoginActivityHandler;/* UserIDLoginActivity Handler */
	private HandlerApp mHandlerApp;/* 其他Activity Handler */

	/**
	 * Assigned from the application bundle in onCreate and not read elsewhere in this class.
	 */
	private Bundle mTempBundle;

	/**
	 * Set by the Next button before the service request and read when opening the login screen, so
	 * it must describe the ID that was just sent.
	 */
	private boolean isADID = false;/* 登入帳號是否為AD帳號 */
	/**
	 * Sent to the activation screen as RESEND_MAIL; showDisableMessageDialog sets it just before
	 * that screen is queued.
	 */
	private boolean isResendMail = true;/* 是否為重新發送驗證信件 */
	private boolean isFromNotify = false;/* 是否從通知列觸發停用 */

	/**
	 * Keeps its default of 0 when the intent has no FUNCTION_TYPE extra, and is passed unchanged
	 * to the login and activation screens.
	 */
	private int iFunctionType;/* 目前執行程式 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 設定ActionBar覆蓋於畫面上
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// 設定Toolbar
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_user_id_login);

		// 取得功能type
		iFunctionType = getIntent().getIntExtra("FUNCTION_TYPE", iFunctionType);

		mHandlerApp = (HandlerApp) this.getApplicationContext();
		// UserLogoLoginIDActivity Handler設定
		mUserIDLoginActivityHandler = new UserIDLoginActivityHandler(this);

		// Bundle
		mTempBundle = mHandlerApp.getbundle();

		// UI
		mWaitRLayout = this.findViewById(R.id.WaitRLayout);

		/* 首頁Btn */
		mHomePageBtn = findViewById(R.id.HomePageBtn);

		// Like the Back key and the up arrow, this does nothing while the wait layout is showing,
		// so a pending service request cannot be left without its screen.
		mHomePageBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mWaitRLayout.getVisibility()==View.GONE) {
					// 傳送訊息至UserIDLoginActivity
					Message message = new Message();
					// The message is queued rather than handled here, so the logo screen is
					// started after this click handler has already called finish().
					message.what = MSG_START_ACTIVITY;
					message.arg1 = ACTIVITY_LOGO;
					mUserIDLoginActivityHandler.sendMessage(message);

					// 要下一頁
					UserLogoLoginIDActivity.this.finish();
				}
			}
		});

		/* 下一步Btn */
		mNextBtn = findViewById(R.id.NextBtn);
		// Starts disabled; the empty-text listener below is the only place that turns it on once
		// the field holds text.
		mNextBtn.setEnabled(false);
		mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));

		mNextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mWaitRLayout.getVisibility() == View.GONE) {
					int iCount = mIDHEView.getEditText().length();

					// Counts characters, so a 33-character ID is rejected here before any request
					// reaches the service.
					if (iCount > 32) {
						showWarnMessageDialog(getResources().getString(R.string.dialog_msg_more_32));
					} else if (checkSpecialWord(mIDHEView.getEditText())) {
						showWarnMessageDialog(getResources().getString(R.string.id_text) + getResources().getString(R.string.dialog_msg_special_word));
					} else {
						// Shows the wait layout until a status reply arrives; the handler's
						// MSG_REGISTER_STATUS and MSG_START_ACTIVITY cases unlock it again.
						enableUI(false);

						// The comparison ignores case, so "ABC" matches a stored "abc". A match
						// sends arg1 0 as a normal account; anything else is treated as an AD
						// account, stored separately and sent with arg1 1.
						if (mIDHEView.getEditText().equalsIgnoreCase(mHandlerApp.getUserID())) {// 登入為正常帳戶ID
							isADID = false;
							sendMessageToService(20, 0);
						} else {// 登入為AD帳戶，要額外檢查AD帳戶
							isADID = true;
							mHandlerApp.setADUserID(mIDHEView.getEditText());
							sendMessageToService(20, 1);
						}
					}
				}
			}
		});

		mIDHEView = findViewById(R.id.IDHEView);
		mIDHEView.setHint(getResources().getString(R.string.user_name));
		mIDHEView.setImeOptions(HintEditView.TYPE_DONE);
		mIDHEView.setButtonType(HintEditView.TYPE_NONE);
		// The callback's argument is true when the field is empty, which disables the Next button
		// and greys its text.
		mIDHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
			@Override
			public void OnTextEmpty(boolean result) {
				if (!result) {
					mNextBtn.setEnabled(true);
					mNextBtn.setTextColor(getResources().getColor(R.color.colorWhite));
				} else {
					mNextBtn.setEnabled(false);
					mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		// 通知其他Activity停止更新UI
		mHandlerApp.setUserIDActivityHandler(null);

		// 移除Handler
		mUserIDLoginActivityHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (mWaitRLayout.getVisibility()==View.GONE) {
				// 要下一頁
				this.finish();
			}

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// 設定UI Thread的Handler
		mHandlerApp.setUserIDActivityHandler(mUserIDLoginActivityHandler);

		// 檢查Service是否啟動
		if (mHandlerApp.getServiceDestroy()) {
			mHandlerApp.startService();
		}

		enableUI(true);

		// 更新功能表
		sendMessageToService(9, 1);

		// 顯示上一次輸入帳號
		if (!mHandlerApp.getUserID().isEmpty()) {
			mIDHEView.setEditText(mHandlerApp.getUserID());
		}

		super.onResume();
	}

	@Override
	public void onBackPressed() {
		if (mWaitRLayout.getVisibility()==View.GONE) {
			this.finish();
		}
	}

	/**
	 * UserIDLoginActivity Handler
	 */
	private static class UserIDLoginActivityHandler extends Handler {
		// 避免記憶體洩漏(Memory Leak)，使用弱引用(WeakReference)方式宣告
		private WeakReference<UserLogoLoginIDActivity> mOuter;

		UserIDLoginActivityHandler(UserLogoLoginIDActivity parent) {
			mOuter = new WeakReference<UserLogoLoginIDActivity>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			// 使用Weak Reference，確認物件是否存在
			UserLogoLoginIDActivity activity = mOuter.get();

			if (activity != null) {
				switch (msg.what) {
					case MSG_REGISTER_STATUS: {// 註冊狀態
						// 註冊狀態的Type非註冊，代表尚未使用或是無權限，此時才可以解除等待畫面
						if (msg.arg1 != TYPE_REGISTER) {
							activity.enableUI(true);
						}

						switch (msg.arg1) {
							case TYPE_NOT_REGISTER: {
								// 未註冊
								activity.showWarnMessageDialog(activity.getResources().getString(R.string.dialog_msg_not_register));
								break;
							}
							case TYPE_REGISTER: {
								// 註冊
								activity.mHandlerApp.setUserID(activity.mIDHEView.getEditText());

								// 傳送訊息至UserIDLoginActivity
								Message mGoMessage = new Message();
								mGoMessage.what = MSG_START_ACTIVITY;
								mGoMessage.arg1 = ACTIVITY_LOGIN;
								sendMessage(mGoMessage);

								break;
							}
							// Handled the same way as a registered account: the ID is stored and
							// the login screen opens, so the login step deals with the missing
							// permission.
							case TYPE_NONE_PERMISSION: {
								// 無權限
								activity.mHandlerApp.setUserID(activity.mIDHEView.getEditText());

								// 傳送訊息至UserIDLoginActivity
								Message mGoMessage = new Message();
								mGoMessage.what = MSG_START_ACTIVITY;
								mGoMessage.arg1 = ACTIVITY_LOGIN;
								sendMessage(mGoMessage);

								break;
							}
							case TYPE_DISABLE: {
								// 已被停用
								activity.showDisableMessageDialog(false);
								break;
							}
							case TYPE_DISABLE_RESEND: {
								// 已被停用，重新發送
								activity.showDisableMessageDialog(true);
								break;
							}
							case TYPE_UNKNOWN: {
								// 不明原因
								activity.showServerMessageDialog();
								break;
							}
							default: {
								break;
							}
						}
						activity.enableUI(true);
						// An arg1 of 0 matches none of the TYPE constants (10 to 15), so it falls
						// through the switch above and is treated as a network failure.
						if (msg.arg1 == 0) {
							activity.showNetMessageDialog();
						}
						break;
					}
					case MSG_NET_STATUS: {// 網路狀態，arg1為0時顯示網路設定對話框
						activity.enableUI(true);
						if (msg.arg1 == 0) {
							activity.showNetMessageDialog();
						}
						break;
					}
					case MSG_START_ACTIVITY: {// 換頁
						activity.enableUI(true);
						Intent goIntent = new Intent();
						switch (msg.arg1) {
							case ACTIVITY_LOGO: {// Logo
								// Clearing the task makes the logo screen the only one left, while
								// the other targets are brought to the front if they already
								// exist.
								goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								goIntent.setClass(activity, LogoActivity.class);
								break;
							}
							case ACTIVITY_REGISTER: {// Register
								goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								goIntent.setClass(activity, RegisterActivity.class);
								break;
							}
							case ACTIVITY_USERACTIVATE: {// UserActivate
								goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								goIntent.setClass(activity, UserActivateActivity.class);
								goIntent.putExtra("FUNCTION_TYPE", activity.iFunctionType);
								goIntent.putExtra("RESEND_MAIL", activity.isResendMail);
								break;
							}
							case ACTIVITY_LOGIN: {// Login
								goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								goIntent.setClass(activity, UserLoginActivity.class);
								// The login screen receives whether the ID was an AD account, so
								// it can follow the matching path for that account type.
								goIntent.putExtra("IS_AD_ID", activity.isADID);
								goIntent.putExtra("FUNCTION_TYPE", activity.iFunctionType);
								break;
							}
							default: {
								break;
							}
						}
						activity.startActivity(goIntent);
						break;
					}
					case MSG_TOKEN_STATUS: {// Token狀態
						break;
					}
					case MSG_FINISH: {// 要結束
						break;
					}
					default: {
						break;
					}
				}
			}

			super.handleMessage(msg);
		}
	}

	/* 顯示警告對話框 */
	private void showWarnMessageDialog(String mMessage) {
		ShowMessageDialog showMessageDialog = new ShowMessageDialog(UserLogoLoginIDActivity.this, getResources().getString(R.string.DEI_BDC), mMessage, getResources().getString(R.string.dialog_accept));
		showMessageDialog.show();
	}

	/* 顯示伺服器對話框 */
	private void showServerMessageDialog() {
		ShowMessageDialog showMessageDialog = new ShowMessageDialog(UserLogoLoginIDActivity.this, getResources().getString(R.string.DEI_BDC), getResources().getString(R.string.dialog_msg_server), getResources().getString(R.string.dialog_accept));

		showMessageDialog.show();
	}

	/* 顯示網路設定對話框 */
	private void showNetMessageDialog() {
		ShowMessageDialog mDialogWarn = new ShowMessageDialog(UserLogoLoginIDActivity.this, getResources().getString(R.string.DEI_BDC), getResources().getString(R.string.dialog_msg_net), getResources().getString(R.string.dialog_no), getResources().getString(R.string.dialog_cell), getResources().getString(R.string.dialog_wifi));

		mDialogWarn.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
			@Override
			public void OnBtnClick(int button) {
				switch (button) {
					// Index 0 opens the airplane-mode settings and index 1 the Wi-Fi settings. Any
					// other index, such as the first button, does nothing. Exceptions are caught
					// so that a device without the settings screen does not crash the dialog.
					case 0: {// Cell
						try {
							startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					}
					case 1: {// WiFi
						try {
							startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					}
					default: {
						break;
					}
				}
			}
		});

		mDialogWarn.show();
	}

	private boolean checkSpecialWord(String mText) {
		// Matches any single one of < > / \ ` % & ' ? and the double quote. find() succeeds on the
		// first occurrence anywhere, so "a&b" is rejected while "a.b" passes.
		String regEx = "[<>/\\\\`%&'?\"]";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(mText);

		return matcher.find();
	}

	/* 解鎖畫面 */
	private void enableUI(boolean status) {
		// The wait layout's visibility also serves as the lock flag that the navigation handlers
		// check.
		if (status) {
			mWaitRLayout.setVisibility(View.GONE);
			mIDHEView.setEnable(true);
		} else {
			mWaitRLayout.setVisibility(View.VISIBLE);
			mIDHEView.setEnable(false);
		}
	}

	/* 透過Handler，傳送訊息至Service */
	private void sendMessageToService(int what, int arg1) {
		Handler mServiceHandler = mHandlerApp.getBDCServiceHandler();

		// With no service handler registered, the request is silently skipped and the screen stays
		// as it is until another message unlocks it.
		if (mServiceHandler != null) {
			Message message = new Message();
			message.what = what;
			message.arg1 = arg1;

			mServiceHandler.sendMessage(message);
		}
	}

	/* 顯示帳號被停用對話框 */
	private void showDisableMessageDialog(boolean isResend) {
		// No dialog is shown here. The method records the resend choice, optionally asks the
		// service (code 40) to resend the mail while the screen is locked, and then queues the
		// move to the activation screen.
		isResendMail = isResend;

		if (isResend) {// 使用者帳號停用並重新發送
			enableUI(false);

			// 準備重新發送信件
			sendMessageToService(40, 0);
		}

		// 傳送訊息至UserIDLoginActivity
		Message message = new Message();
		message.what = MSG_START_ACTIVITY;
		message.arg1 = ACTIVITY_USERACTIVATE;
		// Posted through the handler so the screen change runs after the current status message
		// has finished.
		mUserIDLoginActivityHandler.sendMessage(message);

	}

}
