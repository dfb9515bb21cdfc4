/*
 * Shows the modules from the application's register list as a checkable list and lets the user
 * rename a module, copy its ID text and choose which modules go on to the next screen. onCreate
 * turns each ModuleInfo from HandlerApp into a DeviceItemData row, selected and with a 1-based
 * index, and binds the rows through DeviceItemAdapter. The adapter's getView sets up the row
 * listeners, the Next button and the select-all checkbox. The Next handler collects names and
 * GUIDs of selected rows from jModule at the same index, hands them to HandlerApp and starts
 * UserIDActivity. onDestroy empties the row list and the collected lists.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaza.object.ModuleInfo;
import com.prilaza.ui.EditNameDialog;
import com.prilaza.ui.ShowMessageDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterDeviceListActivity extends Activity {
	private static final String TAG = "RegisterDeviceList";

	//列表控制物件
	private DeviceItemAdapter mDeviceItemAdapter;
	/**
	 * Holder of the row most recently bound; getView reassigns it on every call, so the row
	 * listeners capture the local h instead of reading this field.
	 */
	private DeviceItem mItem;
	private ListView mListView;
	/**
	 * Static, so it outlives the activity; the adapter holds this same list as DList, so
	 * selections and renames made through DList land here.
	 */
	private static List<DeviceItemData> mDeviceItemList = new ArrayList<>();

	private Button mHomePageBtn;

	private HandlerApp mHandlerApp;

	//剪貼簿
	private ClipboardManager mClipboard;
	private ClipData mClip;

	//CheckBox
	private CheckBox checkBoxAll;

	//回到LogoActivity
	private void backLogo() {
		Intent intent = new Intent();
		// NEW_TASK with CLEAR_TASK removes every activity in the current task, so LogoActivity
		// starts a fresh stack; finish then ends this one as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setClass(RegisterDeviceListActivity.this, LogoActivity.class);
		RegisterDeviceListActivity.this.startActivity(intent);

		RegisterDeviceListActivity.this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//for ActionBar
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_register_device_list);


		mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		mHomePageBtn = findViewById(R.id.HomePageBtn);
		mHomePageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backLogo();
			}
		});

		// Works only while the application class is HandlerApp.
		mHandlerApp = (HandlerApp) getApplicationContext();

		mListView = findViewById(R.id.RegisterListView);
		checkBoxAll = findViewById(R.id.checkBox);
		mNextBtn = findViewById(R.id.NextBtn);

		// Row i is built from jModule element i, and the Next and rename handlers rely on that
		// match; three modules give rows indexed "1", "2" and "3".
		jModule = mHandlerApp.RegisterModuleInfoList;
        //預設全勾選
		for (int num = 0; num < jModule.size(); num++) {
			DeviceItemData data = new DeviceItemData();
			data.setName(jModule.get(num).getName());
			data.setIndex(String.valueOf(num + 1));
			data.setGUID(jModule.get(num).getGUID());
			isCheckedList.add(true);
			mDeviceItemList.add(data);
		}


		mDeviceItemAdapter = new DeviceItemAdapter(this, mDeviceItemList);
		mListView.setAdapter(mDeviceItemAdapter);

	}

	@Override
	protected void onDestroy() {
		// onCreate appends to this static list, so without the clear a second visit would show
		// every module twice.
		mDeviceItemList.clear();
		AddIDList.clear();
		AddNameList.clear();
		isCheckedList.clear();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// The action bar Up arrow only finishes this screen, unlike HomePageBtn, which clears
			// the whole task.
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public class DeviceItemAdapter extends BaseAdapter {
		private Context DeviceContext;
		private List<DeviceItemData> DList;

		DeviceItemAdapter(Context c, List<DeviceItemData> l) {
			DeviceContext = c;
			DList = l;
		}

		@Override
		public int getCount() {
			// Row positions map straight to DList indices, so position doubles as item id below.
			return DList.size();
		}

		@Override
		public Object getItem(int position) {
			return DList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final DeviceItemData data;

			if (convertView == null) {
				// Only a freshly inflated view gets a holder and listeners; recycled views fetch
				// theirs from the tag in the else branch.
				convertView = LayoutInflater.from(DeviceContext).inflate(R.layout.item_register_device_list, null);

				// Rows are recycled: the listeners below are set once per row view and read the
				// position that row holds now (h.position, set on every bind) and its own views.
				mItem = new DeviceItem();
				final DeviceItem h = mItem;
				mItem.nameText = convertView.findViewById(R.id.Item_Name_Text);
				mItem.indexText = convertView.findViewById(R.id.IndexItemText);
				mItem.idText = convertView.findViewById(R.id.IDItemText);
				mItem.copyButton = convertView.findViewById(R.id.copy_btn);
				mItem.checkBox = convertView.findViewById(R.id.checkBox2);
				mItem.editButton = convertView.findViewById(R.id.edit_btn);

				convertView.setTag(mItem);

				// Each new row view installs a new Next listener on the same button; they behave
				// alike because they read DList and jModule only at click time.
				mNextBtn = findViewById(R.id.NextBtn);
				mNextBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AddIDList.clear();
						AddNameList.clear();
						// With rows 1 and 3 of 3 selected, the lists get the name and GUID of
						// jModule elements 0 and 2, in that order.
						for (int i = 0; i < DList.size(); i++) {
							if (DList.get(i).isSelected()) {
								AddNameList.add(jModule.get(i).getName());
								AddIDList.add(jModule.get(i).getGUID());
							}
						}
						mHandlerApp.setmNameList(AddNameList);
						mHandlerApp.setmIDList(AddIDList);

						Intent intent = new Intent();
						intent.setClass(RegisterDeviceListActivity.this, UserIDActivity.class);
						RegisterDeviceListActivity.this.startActivity(intent);
						Log.d(TAG, AddNameList.toString() + AddIDList);
						// While set, getView stops pushing the stored selection into recycled
						// checkboxes; a select-all click clears it again.
						isNextFlag = true;
					}
				});

				mItem.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						// Recounts after every change: Next is enabled when at least one row is
						// selected, and select-all is checked only when all are, so 2 of 3 leaves
						// it unchecked.
						DList.get(h.position).setSelected(isChecked);
						int count = 0;
						for (int i = 0; i < DList.size(); i++) {
							if (DList.get(i).isSelected()) {
								count++;
							}
						}
						if (count != 0) {
							mNextBtn.setEnabled(true);
							mNextBtn.setTextColor(getResources().getColor(R.color.colorWhite));
						} else {
							mNextBtn.setEnabled(false);
							mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
						}
						if (DList.size() != count) {
							checkBoxAll.setChecked(false);
						} else {
							checkBoxAll.setChecked(true);
						}
					}
				});

				mItem.editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						//開啟EditNameDialog，帶入目前名稱
						EditNameDialog dialog = new EditNameDialog(DeviceContext, DList.get(h.position).getName());
						dialog.setOnButtonClickListener(new EditNameDialog.OnButtonClickListener() {
							@Override
							public void OnGetEditText(String editText) {
								//判斷輸入字元是否超過設定值(32)
								if (editText.length() > 32) {
									showWarnMessageDialog(TYPE_OVER_32);
								}
								//特殊字元檢查
								else if (checkSpecialWord(editText)) {
									showWarnMessageDialog(TYPE_SPECIAL_WORD);
								} else {
									// Empty input falls back to the current name, which is still
									// written back to HandlerApp.
									if (editText.equalsIgnoreCase("")) {
										editText = DList.get(h.position).getName();
									}

									//TODO  mHandlerApp 注意position
									Integer.parseInt(DList.get(h.position).getIndex());
									// HandlerApp is updated by the zero-based row position, which
									// matches the jModule index.
									mHandlerApp.setRegisterNameFromIndex(h.position, editText);

									//刷新介面
									DList.get(h.position).setName(editText);
									// Redraws the rows so the new name shows at once.
									mDeviceItemAdapter.notifyDataSetChanged();
								}
							}
						});
						dialog.show();
					}
				});

				mItem.copyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Copies the text shown in this row's ID field to the clipboard, then
						// confirms with a message dialog.
						String str = h.idText.getText().toString();
						mClip = ClipData.newPlainText("IndexCopyValue", str);
						mClipboard.setPrimaryClip(mClip);
						showWarnMessageDialog(DeviceContext.getResources().getString(R.string.dialog_msg_copy));
					}
				});
			} else {
				mItem = (DeviceItem) convertView.getTag();
			}

			// Reinstalled on every bind; it sets every row's selection, updates Next, then
			// refreshes so all visible checkboxes are rebound to the new state.
			checkBoxAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					isNextFlag = false;
					if (checkBoxAll.isChecked()) {
						for (int i = 0; i < DList.size(); i++) {
							DList.get(i).setSelected(true);
						}
						mNextBtn.setEnabled(true);
						mNextBtn.setTextColor(getResources().getColor(R.color.colorWhite));
					} else {
						for (int i = 0; i < DList.size(); i++) {
							DList.get(i).setSelected(false);
						}
						mNextBtn.setEnabled(false);
						mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
					}
					notifyDataSetChanged();
				}
			});

			// Set before setChecked, so a listener fired by the rebind writes to this row.
			mItem.position = position;
			data = DList.get(position);
			// Rows with no data keep whatever a recycled view last showed.
			if (data != null) {
				mItem.nameText.setText(data.getName());
				mItem.indexText.setText(data.getIndex());
				mItem.idText.setText(data.getGUID());
				// When the flag is set, a recycled checkbox keeps its previous checked state.
				if (!isNextFlag) {
					mItem.checkBox.setChecked(data.isSelected());
				}
			}
			return convertView;
		}
	}

	/**
	 * Display model for one row; starts selected so the list opens fully checked.
	 */
	public class DeviceItemData {
		private String szName;
		private String szIndex;
		private String szGUID;
		private boolean isSelected;

		DeviceItemData() {
			isSelected = true;
		}

		String getName() {
			return szName;
		}

		String getIndex() {
			return szIndex;
		}

		String getGUID() {
			return szGUID;
		}

		void setName(String szName) {
			this.szName = szName;
		}

		void setIndex(String szIndex) {
			this.szIndex = szIndex;
		}

		void setGUID(String szGUID) {
			this.szGUID = szGUID;
		}

		boolean isSelected() {
			return isSelected;
		}

		void setSelected(boolean selected) {
			isSelected = selected;
		}
	}

	/**
	 * View holder stored as each row view's tag; position is the row those views show now.
	 */
	private class DeviceItem {
		int position;
		TextView nameText;
		TextView indexText;
		TextView idText;
		ImageButton copyButton;
		ImageButton editButton;
		CheckBox checkBox;
	}

	/**
	 * Replaced in onCreate by the HandlerApp list, so this empty list is only the starting value.
	 */
	private ArrayList<ModuleInfo> jModule = new ArrayList<>();

	private boolean isNextFlag = false;
	private ArrayList<String> AddNameList = new ArrayList<>();
	private ArrayList<String> AddIDList = new ArrayList<>();
	/**
	 * Gets one true per module in onCreate and is cleared in onDestroy.
	 */
	private ArrayList<Boolean> isCheckedList = new ArrayList<>();
	private Button mNextBtn;


	//特殊字元檢查
	private boolean checkSpecialWord(String editText) {
		// A character class matching any of < > / \ ` % & ' ? " and find reports a match anywhere,
		// so "Lab/2" returns true.
		String regEx = "[<>/\\\\`%&'?\"]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(editText);
		return m.find();
	}

	/** >>>自定義dialog<<< **/
	public static final int TYPE_NONE = 10;
	/**
	 * Codes chosen by showWarnMessageDialog(int); any other value falls to default and shows
	 * nothing.
	 */
	public static final int TYPE_OVER_32 = 19;
	public static final int TYPE_SPECIAL_WORD = 20;
	public static final int TYPE_EMPTY_GUID = 21;
	/**
	 * Message overload titled with device_list; the copy confirmation uses it.
	 */
	private void showWarnMessageDialog(String message) {
		ShowMessageDialog dialog = new ShowMessageDialog(
				RegisterDeviceListActivity.this,
				getResources().getString(R.string.device_list),
				message,
				getResources().getString(R.string.dialog_accept));
		dialog.show();
	}
	private void showWarnMessageDialog(int type) {
		ShowMessageDialog dialog;

		// Both name warnings prefix the device_name string to their message; the empty-GUID case
		// uses its message alone.
		switch (type) {
			case TYPE_OVER_32:
				dialog = new ShowMessageDialog(
						RegisterDeviceListActivity.this,
						getResources().getString(R.string.DEI_BDC),
						getResources().getString(R.string.device_name) + getResources().getString(R.string.dialog_msg_more_32),
						getResources().getString(R.string.dialog_accept));
				dialog.show();
				break;
			case TYPE_SPECIAL_WORD:
				dialog = new ShowMessageDialog(
						RegisterDeviceListActivity.this,
						getResources().getString(R.string.DEI_BDC),
						getResources().getString(R.string.device_name) + getResources().getString(R.string.dialog_msg_special_word),
						getResources().getString(R.string.dialog_accept));
				dialog.show();
				break;
			case TYPE_EMPTY_GUID:
				dialog = new ShowMessageDialog(
						RegisterDeviceListActivity.this,
						getResources().getString(R.string.DEI_BDC),
						getResources().getString(R.string.dialog_msg_guid_gone),
						getResources().getString(R.string.dialog_accept));
				// The empty-GUID dialog gets a button listener that does nothing on click.
				dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
					@Override
					public void OnBtnClick(int id) {
					}
				});
				dialog.show();
				break;
			default:
				break;
		}
	}
}
