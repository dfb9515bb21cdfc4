/*
 * Lists device entries (name, 1-based index and ID) in a dialog that cannot be cancelled and
 * offers one closing button. From each row the user can rename the entry or copy its ID. The
 * constructor fills the shared row list from the caller's name and ID lists. onCreate binds the
 * list through DeviceItemAdapter and wires the buttons, which report a code to the listener and
 * then dismiss. A rename comes from EditNameDialog, is checked for length and forbidden
 * characters, then is written to HandlerApp and to the row before the list is redrawn. Copy puts
 * the row's ID on the clipboard and confirms with a message dialog.
 */
package com.prilaza.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaza.bdc2.HandlerApp;
import com.prilaza.bdc2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowDeviceListDialog extends AlertDialog {

    /**
     * Layout codes for the switch in onCreate: ONE shows only the neutral button, TWO shows the
     * positive and negative buttons, and THREE shows all three.
     */
    public static final int TYPE_BUTTON_ONE = 0;
    public static final int TYPE_BUTTON_TWO = 1;
    public static final int TYPE_BUTTON_THREE = 2;
    /**
     * Message codes. Of these, showWarnMessageDialog(int) has a case only for 19, 20 and 21 and
     * shows nothing for any other value.
     */
    public static final int TYPE_PERMISSION = 12;
    public static final int TYPE_WIFI = 11;
    public static final int TYPE_NONE = 10;
    public static final int TYPE_GPS = 13;
    public static final int TYPE_WIFI_DISABLE = 14;
    public static final int TYPE_NONE_PERMISSION = 15;
    public static final int TYPE_GPS_DISABLE = 16;
    public static final int TYPE_NONE_MODULE = 17;
    public static final int TYPE_CONNECT_FAIL = 18;
    public static final int TYPE_OVER_32 = 19;
    public static final int TYPE_SPECIAL_WORD = 20;
    public static final int TYPE_EMPTY_GUID = 21;


    private Context mContext;
    private String mTitle, mMsg, mPositiveText, mNegativeText, mNeutralText;
    private int mCheckType;
    private DeviceItem mItem;
    private DeviceItemAdapter mDeviceItemAdapter;
    private OnButtonClickListener mOnButtonClickListener = null;
    private int mButtonType;
    /**
     * Static, so every instance's adapter reads the same list; each constructor clears and refills
     * it.
     */
    private static List<DeviceItemData> mDeviceItemList = new ArrayList<>();
    private TextView mMsgTView, mTitleTView;
    private Button mPositiveBtn, mNegativeBtn, mNeutralBtn;
    private ListView mListView;
    private ClipboardManager mClipboard;
    private ClipData mClip;
    private HandlerApp mHandlerApp;

    /**
     * guid must hold at least as many entries as name, because row i reads guid.get(i). An empty
     * name list gives an empty list. Indexes are stored as 1-based strings, so three names give
     * "1", "2" and "3". The positive argument becomes the neutral button's text, since that is the
     * only button shown under TYPE_BUTTON_ONE.
     */
    public ShowDeviceListDialog(Context context, String title, String positive, List<String> name, List<String> guid) {
        super(context);
        mContext = context;
        mTitle = title;
        mNeutralText = positive;
        mButtonType = TYPE_BUTTON_ONE;
        mDeviceItemList.clear();

        for (int i = 0; i < name.size(); i++) {
            DeviceItemData deviceItemData = new DeviceItemData();
            deviceItemData.setName(name.get(i));
            deviceItemData.setIndex(String.valueOf(i + 1));
            deviceItemData.setGuid(guid.get(i));
            mDeviceItemList.add(deviceItemData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_showdevicelist);
        setCancelable(false);
        // The cast requires the app's Application object to be a HandlerApp, or it throws
        // ClassCastException. Renames are written through this object.
        mHandlerApp = (HandlerApp) mContext.getApplicationContext();
        mListView = findViewById(R.id.DeviceLView);
        mDeviceItemAdapter = new DeviceItemAdapter(getContext(), mDeviceItemList);
        mListView.setAdapter(mDeviceItemAdapter);
        mClipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

        mPositiveBtn = findViewById(R.id.PositiveBtn);
        mPositiveBtn.setText(mPositiveText);
        mPositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Button codes are 1 for positive, -1 for negative and 0 for neutral. The listener
                // runs before dismiss(), and the dialog closes even when no listener is set.
                if (mOnButtonClickListener != null)
                    mOnButtonClickListener.OnBtnClick(1);

                dismiss();
            }
        });

        mNegativeBtn = findViewById(R.id.NegativeBtn);
        mNegativeBtn.setText(mNegativeText);
        mNegativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnButtonClickListener != null)
                    mOnButtonClickListener.OnBtnClick(-1);

                dismiss();
            }
        });

        mNeutralBtn = findViewById(R.id.NeutralBtn);
        mNeutralBtn.setText(mNeutralText);
        mNeutralBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnButtonClickListener != null)
                    mOnButtonClickListener.OnBtnClick(0);

                dismiss();
            }
        });

        // mButtonType is assigned only in the constructor, to TYPE_BUTTON_ONE, so this switch
        // always shows just the neutral button.
        switch (mButtonType) {
            case TYPE_BUTTON_ONE:
                mPositiveBtn.setVisibility(View.GONE);
                mNeutralBtn.setVisibility(View.VISIBLE);
                mNegativeBtn.setVisibility(View.GONE);
                break;
            case TYPE_BUTTON_TWO:
                mPositiveBtn.setVisibility(View.VISIBLE);
                mNeutralBtn.setVisibility(View.GONE);
                mNegativeBtn.setVisibility(View.VISIBLE);
                break;
            case TYPE_BUTTON_THREE:
                mPositiveBtn.setVisibility(View.VISIBLE);
                mNeutralBtn.setVisibility(View.VISIBLE);
                mNegativeBtn.setVisibility(View.VISIBLE);
                break;

        }
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }

    public interface OnButtonClickListener {
        void OnBtnClick(int n);
    }

    public static class DeviceItemData {
        private String szName, szIndex, szGUID;

        DeviceItemData() {

        }

        String getName() {
            return szName;
        }

        void setName(String szName) {
            this.szName = szName;
        }

        String getIndex() {
            return szIndex;
        }

        void setIndex(String szIndex) {
            this.szIndex = szIndex;
        }

        String getGuid() {
            return szGUID;
        }

        void setGuid(String szGUID) {
            this.szGUID = szGUID;
        }

    }

    /**
     * Holder kept in each row view's tag, so getView can skip findViewById on recycled rows.
     */
    private class DeviceItem {
        TextView nameView;
        TextView indexView;
        TextView idView;
        ImageButton copyButton;
        ImageButton editButton;

    }

    public class DeviceItemAdapter extends BaseAdapter {

        private Context DeviceContext;
        private List<DeviceItemData> DList;

        /**
         * Keeps the list it is given rather than a copy, so after a row's setName,
         * notifyDataSetChanged shows the new name.
         */
        DeviceItemAdapter(Context context, List<DeviceItemData> list) {
            DeviceContext = context;
            DList = list;
        }

        @Override
        public int getCount() {
            return DList.size();
        }

        @Override
        public Object getItem(int i) {
            return DList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {

            // mItem is a single field on the dialog and is overwritten each time a row is bound,
            // so click handlers that run later cannot rely on it.
            if (view == null) {
                mItem = new DeviceItem();
                view = LayoutInflater.from(DeviceContext).inflate(R.layout.item_device_list, null);
                mItem.nameView = view.findViewById(R.id.Item_Name_Text);
                mItem.indexView = view.findViewById(R.id.IndexItemText);
                mItem.idView = view.findViewById(R.id.IDItemText);
                mItem.copyButton = view.findViewById(R.id.copy_btn);
                mItem.editButton = view.findViewById(R.id.edit_btn);
                view.setTag(mItem);
            } else {
                mItem = (DeviceItem) view.getTag();
            }

            DeviceItemData itemData = DList.get(position);
            if (itemData != null) {
                mItem.nameView.setText(itemData.getName());
                mItem.indexView.setText(itemData.getIndex());
                mItem.idView.setText(itemData.getGuid());
            }

            // Listeners are set again on every bind, so a recycled row's buttons act on the
            // position the row now shows, not the one it was created for.
            mItem.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditNameDialog editNameDialog = new EditNameDialog(getContext(), DList.get(position).getName());
                    editNameDialog.setOnButtonClickListener(new EditNameDialog.OnButtonClickListener() {
                        @Override
                        public void OnGetEditText(String s) {
                            // The checks run in order. A name longer than 32 characters warns and
                            // stops, so a 33-character name changes nothing. Next, any forbidden
                            // character warns and stops. Only then is the name saved.
                            if (s.length() > 32)
                                showWarnMessageDialog(TYPE_OVER_32);
                            else if ( checkSpecialWord(s))
                                showWarnMessageDialog(TYPE_SPECIAL_WORD);
                            else {
                                // An empty entry keeps the current name, so the store is rewritten
                                // with the same value.
                                if (s.equalsIgnoreCase(""))
                                    s = DList.get(position).getName();
                                Integer.parseInt(DList.get(position).getIndex());
                                // The rows hold only the set-OK modules, so HandlerApp's entry is
                                // found by the row's GUID. The store is updated first, then the
                                // in-memory row, then the list is redrawn so the new name appears.
                                mHandlerApp.setNameFromIndex(mHandlerApp.getIndexFromGUID(DList.get(position).getGuid()), s);
                                DList.get(position).setName(s);
                                mDeviceItemAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    editNameDialog.show();
                }
            });

            // keep this row's view so the copy button copies its own ID
            final TextView idView = mItem.idView;
            mItem.copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the text in this row's ID view, which getView filled from the row's
                    // GUID.
                    String copyText = idView.getText().toString();
                    // The label only describes the clip; only copyText is what gets pasted.
                    mClip = ClipData.newPlainText("IndexCopyValue", copyText);
                    mClipboard.setPrimaryClip(mClip);

                    // The confirmation goes through showWarnMessageDialog(String), so it is titled
                    // device_list.
                    showWarnMessageDialog(mContext.getResources().getString(R.string.dialog_msg_copy));
                }
            });

            return view;
        }
    }

    /**
     * Returns true if code contains any of < > / \ ` % & ' ? " anywhere, because find() scans the
     * whole string. For example, "Desk lamp" gives false and "A&B" gives true. The pattern is
     * compiled again on every call.
     */
    private boolean checkSpecialWord(String code) {
        String regex = "[<>/\\\\`%&'?\"]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(code);
        return matcher.find();
    }

    /**
     * Builds a one-button message titled DEI_BDC. For the two name errors, the text is device_name
     * followed by the specific message. Codes without a case show nothing.
     */
    private void showWarnMessageDialog(int n) {
        ShowMessageDialog showMessageDialog;
        switch (n) {
            case TYPE_OVER_32:
                showMessageDialog = new ShowMessageDialog(getContext(),
                        getContext().getResources().getString(R.string.DEI_BDC),
                        getContext().getResources().getString(R.string.device_name) + getContext().getResources().getString(R.string.dialog_msg_more_32),
                        getContext().getResources().getString(R.string.dialog_accept));
                showMessageDialog.show();
                break;

            case TYPE_SPECIAL_WORD:
                showMessageDialog = new ShowMessageDialog(getContext(),
                        getContext().getResources().getString(R.string.DEI_BDC),
                        getContext().getResources().getString(R.string.device_name) + getContext().getResources().getString(R.string.dialog_msg_special_word),
                        getContext().getResources().getString(R.string.dialog_accept));
                showMessageDialog.show();
                break;

            case TYPE_EMPTY_GUID:
                showMessageDialog = new ShowMessageDialog(getContext(),
                        getContext().getResources().getString(R.string.DEI_BDC),
                        getContext().getResources().getString(R.string.dialog_msg_guid_gone),
                        getContext().getResources().getString(R.string.dialog_accept));
                showMessageDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    @Override
                    public void OnBtnClick(int n) {
                    }
                });
                showMessageDialog.show();
                break;

        }
    }

    /**
     * Used for one-off texts such as the copy confirmation. It is titled device_list rather than
     * DEI_BDC and is built on the dialog's stored context.
     */
    private void showWarnMessageDialog(String s) {
        ShowMessageDialog showMessageDialog = new ShowMessageDialog(mContext,
                mContext.getResources().getString(R.string.device_list), s,
                mContext.getResources().getString(R.string.dialog_accept));
        showMessageDialog.show();
    }

}
