/*
 * Lists the languages from an array resource and lets the user pick one. A tap sets the
 * language-change flag on HandlerApp, sets a locale on the application Resources configuration and
 * closes the screen. When the index differs from the stored one, it is saved in HandlerApp, and
 * messages then go to the service, the logo screen and the settings screen. MyAdapter wraps the
 * ArrayAdapter and shows a check icon next to the language stored in HandlerApp. The last tapped
 * position is saved to shared preferences when the activity stops.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class LanguageActivity extends Activity {
	private MyAdapter mMyadapter;
	private Resources resources;
	private Configuration config;
	private HandlerApp mHandlerApp;

	private ListView mListview;
	private RelativeLayout mWaitRLayout;

	private int mSelectValue;

	/**
	 * Each send helper drops its message when HandlerApp has no handler for that target.
	 */
	private void sendMessageToLogoActivity(int what) {
		Handler handler = mHandlerApp.getLogoActivityHandler();
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			handler.sendMessage(msg);
		}
	}
	private void sendMessageToService(int what) {
		Handler handler = mHandlerApp.getBDCServiceHandler();
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			handler.sendMessage(msg);
		}
	}
	private void sendMessageToSettingActivity(int what) {
		Handler handler = mHandlerApp.getSettingActivityHandler();
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final ActionBar actionBar;
		final ArrayAdapter<CharSequence> arrayAdapter;

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_language);

		mListview = findViewById(R.id.LanguageListview);
		mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		arrayAdapter = ArrayAdapter.createFromResource(this,
				R.array.languageArray, R.layout.item_language_list);
		mMyadapter = new MyAdapter(this, arrayAdapter);
		mListview.setAdapter(mMyadapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Remembered for refreshActivity and for the preference write in onStop.
				mSelectValue = position;

				mHandlerApp.setbLanguageChange(true);

				// Matching is done on the display text, so array entries must match these labels
				// exactly. An unlisted label leaves the locale as it was.
				switch (arrayAdapter.getItem(position).toString()) {
				case "简体中文":
					config.locale = Locale.CHINA;
					break;
				case "繁體中文":
					config.locale = Locale.TAIWAN;
					break;
				case "English":
					config.locale = Locale.ENGLISH;
					break;
				case "Deutsch":
					config.locale = Locale.GERMANY;
					break;
				case "日本語":
					config.locale = Locale.JAPAN;
					break;
				default:

					break;
				}

				finish();
				// Example: if the stored index is 0 and position 2 is tapped, index 2 is saved.
				// Tapping position 0 again saves nothing, but the three messages below are still
				// sent.
				if (mHandlerApp.getmLanguage() != position) 
					refreshActivity();
				sendMessageToService(54);
				sendMessageToLogoActivity(LogoActivity.MSG_LANGUAGE_CHANGED);
				sendMessageToSettingActivity(SettingActivity.MSG_LANGUAGE_CHANGED);
				
			}
		});
		mWaitRLayout = findViewById(R.id.WaitRLayout);

		// The click listener reads config and mHandlerApp. It can only fire after onCreate
		// returns, so setting them here at the end is still in time.
		resources = getApplication().getResources(); // Android 通过Resources类来实现国际化
		config = resources.getConfiguration();

		mHandlerApp = (HandlerApp) getApplicationContext();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// While the wait layout is shown, the up action is consumed without closing the
			// screen.
			if (mWaitRLayout.getVisibility() == View.GONE) {
				finish();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		// commit writes to storage before returning. If nothing was tapped, mSelectValue is still
		// 0, so 0 is stored.
		getSharedPreferences("GetmSelectValue", 0).edit()
				.putInt("mSelectValue", mSelectValue).commit();
		super.onStop();
	}

	/**
	 * Besides finishing, this saves the tapped index as the current language in HandlerApp.
	 */
	public void refreshActivity() {
		finish();

		mHandlerApp.setmLanguage(mSelectValue);
	}

	public class MyAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayAdapter<CharSequence> mList;

		public MyAdapter(Context context, ArrayAdapter<CharSequence> list) {
			mContext = context;
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mList.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, since the list comes from a fixed array.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			// Recycled rows reuse the ViewHolder stored in their tag, so the child views are
			// looked up only once per inflated row.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_language_list, null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.nameText.setText(mList.getItem(position));
			// Only the currently selected language shows the check icon
			if (mHandlerApp.getmLanguage() == position) {
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.checkIcon.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Caches the text and icon views of one row.
		 */
		class ViewHolder {
			TextView nameText;
			ImageView checkIcon;

			public ViewHolder(View itemView) {
				nameText = itemView.findViewById(R.id.Item_Name_Text);
				checkIcon = itemView.findViewById(R.id.Checkicon);
			}
		}

	}
}
