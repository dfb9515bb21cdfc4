/*
 * Shows a fixed four-entry action list in a dialog that cannot be cancelled and reports which
 * entry was tapped. onCreate fills the shared item list from string resources, binds it to the
 * list view through ItemAdapter, and hooks up ItemClickListener. A tap passes the list position to
 * the listener set by setOnButtonClickListener and then dismisses the dialog, so each showing
 * yields at most one choice.
 */
package com.prilaza.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaza.bdc2.R;

import java.util.ArrayList;
import java.util.List;

public class SelectActionDialog extends AlertDialog {

    /**
     * Static, so every instance shares one list. onCreate clears it before adding, which keeps it
     * at four entries however many dialogs are created.
     */
    private static List<ItemData> mItemList = new ArrayList<>();
    private Context mContext;
    private ListView mListView;
    /**
     * Holds the row currently being bound and is reassigned by every getView call, so it only
     * means anything during that call.
     */
    private Item mItem;
    private ItemAdapter mItemAdapter;
    private OnButtonClickListener mOnButtonClickListener = null;

    public SelectActionDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_selectaction);
        setCancelable(false);

        mListView = findViewById(R.id.ButtonLView);
        // The blank header takes position 0, so the four entries reach onItemClick as positions 1
        // to 4: keep is 1, clean is 2, add is 3, home page is 4. Removing the header would shift
        // every number the listener sees down by one.
        mListView.addHeaderView(new View(mContext));
        mItemList.clear();
        ItemData itemData = new ItemData();
        itemData.setText(mContext.getResources().getString(R.string.dialog_keep_list));
        mItemList.add(itemData);

        itemData = new ItemData();
        itemData.setText(mContext.getResources().getString(R.string.dialog_clean_list));
        mItemList.add(itemData);

        itemData = new ItemData();
        itemData.setText(mContext.getResources().getString(R.string.dialog_add_list));
        mItemList.add(itemData);

        itemData = new ItemData();
        itemData.setText(mContext.getResources().getString(R.string.btn_home_page));
        mItemList.add(itemData);

        mItemAdapter = new ItemAdapter(mContext, mItemList);
        mListView.setAdapter(mItemAdapter);
        mListView.setOnItemClickListener(ItemClickListener);

    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }

    public interface OnButtonClickListener {
        void OnListItemClick(int n);
    }

    private AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            if(mOnButtonClickListener != null) {
                // position counts the header, so it equals the entry's index in mItemList plus
                // one.
                mOnButtonClickListener.OnListItemClick(position);
            }

            // The dialog is dismissed after the callback returns, whether or not a listener was
            // set.
            dismiss();
        }
    };


    private class ItemData {
        private String szText;

        ItemData() {

        }

        String getText() {
            return szText;
        }

        void setText(String szText) {
            this.szText = szText;
        }
    }

    private class Item {
        TextView nameView;
    }

    private class ItemAdapter extends BaseAdapter {

        private Context mContext;
        private List<ItemData> mList;

        ItemAdapter(Context context, List<ItemData> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {

            // A null view means a new row: it is inflated and its TextView is stored in a holder
            // kept as the view's tag. A recycled row reuses that tag instead of searching the
            // layout again.
            if (view == null) {
                mItem = new Item();
                view = LayoutInflater.from(mContext).inflate(R.layout.item_dialog_list, null);
                mItem.nameView = view.findViewById(R.id.Item_Name_Text);
                view.setTag(mItem);
            } else {
                mItem = (Item) view.getTag();
            }

            ItemData itemData = mList.get(position);
            if (itemData != null) {
                mItem.nameView.setText(itemData.getText());
            }

            return view;
        }
    }


}
