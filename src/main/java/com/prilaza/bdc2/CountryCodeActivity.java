/*
 * Lists phone country entries with a search box and stores the chosen one in HandlerApp.
 * PhoneCountryCode supplies the full list, and each text change runs the adapter's filter, which
 * swaps the displayed list. Tapping a row stores both the entry's 1-based position in the full
 * list and its text as the country name, then closes the screen. Filtering always starts from a
 * snapshot of the unfiltered list, so the query can narrow or widen freely.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaza.object.PhoneCountryCode;

import java.util.ArrayList;

public class CountryCodeActivity extends Activity {
    private final Object mLock = new Object();

    private EditText mEditView;
    private ListView mListView;

    private HandlerApp mHandlerApp;

    private MyAdapter mMyadapter;

    private PhoneCountryCode mPCCode;
    private ArrayList<String> mOriginalValues;

    /**
     * Linear search that returns the first index whose element equals p, or -1. p must be
     * non-null, since equals is called on it. For ["A", "B"] with p "B" the result is 1.
     */
    public static int find(ArrayList<String> list, String p) {
        for (int i = 0 ; i < list.size(); i++) {
            String s = list.get(i);
            if (p.equals(s)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_country_code);

        mHandlerApp = (HandlerApp) getApplicationContext();

        mEditView = findViewById(R.id.inputSearch);
        mListView = findViewById(R.id.list_view);
        mListView.setTextFilterEnabled(true);

        mPCCode = new PhoneCountryCode(this);
        // The adapter starts with the list from getSelectList. Each filter pass replaces it with a
        // new list, and that list is never written back into PhoneCountryCode.
        mMyadapter = new MyAdapter(this, mPCCode.getSelectList());
        mListView.setAdapter(mMyadapter);

        mEditView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //輸入文字後的狀態
                mMyadapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //輸入文字前的狀態
            }

            @Override
            public void afterTextChanged(Editable s) {
                //輸入文字後的狀態
            }

        });
    }

    public class MyAdapter extends BaseAdapter implements Filterable {
        private Context mContext;
        private ArrayList<String> mList;
        private ArrayFilter mFilter;

        public MyAdapter(Context context,ArrayList<String> list){
            this.mContext = context;
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position,View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_simple_dropdown_1line, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            holder.countryCodeText.setText(mList.get(position));
            // The click listener is set on every getView call, and each call replaces the previous
            // one. It reads the tapped item from the adapter's current filtered list.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // find maps the filtered item back to its index in the full list, and 1 is
                    // added. If the tapped entry is at index 4 of the full list, the stored ID is
                    // 5; if it is not found, find gives -1 and the stored ID is 0.
                    mHandlerApp.setCountryID(find(mPCCode.getSelectList(),mMyadapter.getItem(position).toString()) + 1);
                    mHandlerApp.setCountryName(mMyadapter.getItem(position).toString());
                    finish();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView countryCodeText;

            public ViewHolder(View view) {
                this.countryCodeText = view.findViewById(R.id.item_country_code_text);
            }
        }

        @Override
        public Filter getFilter() {
            // The filter is created lazily and reused for every later query.
            if (mFilter == null) {
                mFilter = new ArrayFilter();
            }
            return mFilter;
        }

        private class ArrayFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence cs) {
                FilterResults filterResults = new FilterResults();

                // 線程,複製原始資料
                if (mOriginalValues == null) {
                    // The first filter pass copies mList, which is still unfiltered at that point,
                    // into mOriginalValues. Every later pass filters that snapshot rather than the
                    // previous results.
                    synchronized (mLock) {
                        mOriginalValues = new ArrayList<String>(mList);
                    }
                }

                // 員工輸入的字串為空時
                if (cs == null || cs.length() == 0) {
                    ArrayList<String> list;
                    // An empty or null query returns a copy of the whole snapshot, which restores
                    // the full list.
                    synchronized (mLock) {
                        list = new ArrayList<String>(mOriginalValues);
                    }
                    filterResults.values = list;
                    filterResults.count = list.size();
                } else {
                    // 匹配員工輸入的前綴
                    String prefixString = cs.toString();
                    ArrayList<String> values;
                    //線程
                    synchronized (mLock) {
                        // The snapshot is copied under the lock so the loop below iterates over a
                        // private list.
                        values = new ArrayList<String>(mOriginalValues);
                    }
                    final int count = values.size();
                    final ArrayList<String> foundList = new ArrayList<String>();
                    for (int i = 0; i < count; i++) {
                        String value = values.get(i);
                        String compareValue = value.toString();
                        // An entry matches if its lower-cased text starts with the query, or if
                        // the query appears anywhere in its original text, case-sensitively. For
                        // example, "an" matches "Canada" through indexOf, and "Ca" matches it the
                        // same way even though "canada" does not start with "Ca".
                        if (compareValue != null) {
                            // 員工輸入任何字元符合即可
                            if (compareValue.toLowerCase().startsWith(prefixString) || (compareValue.indexOf(prefixString) != -1)) {
                                foundList.add(value);
                            } else {
                                final String[] words = compareValue.split(" ");
                                final int wordCount = words.length;
                                // 員工輸入只要從嘎空白之後符合都不受影響
                                for (int k = 0; k < wordCount; k++) {
                                    if (words[k].startsWith(prefixString)) {
                                        foundList.add(value);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    filterResults.values = foundList;
                    filterResults.count = foundList.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence cs, FilterResults filterResults) {


                // publishResults runs on the UI thread and replaces mList with the result list. A
                // count of 0 invalidates the list view instead of just refreshing it.
                mList = (ArrayList<String>) filterResults.values;
                if (filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow finishes the activity without changing the stored country.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
