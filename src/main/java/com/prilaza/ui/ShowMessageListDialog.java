/*
 * Shows a non-cancellable dialog with a title, a message and a scrollable, numbered list of
 * strings, closed by a single neutral button. The one constructor stores the texts and the list
 * and fixes the button type to one button. onCreate binds the list through the inner adapter,
 * fills the views and wires the buttons the same way as the plain message dialog. The adapter
 * reuses row views through a tag-cached holder and numbers the rows from 1. A click passes 0
 * (neutral) to the optional listener and then dismisses the dialog.
 */
package com.prilaza.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaza.bdc2.R;

import java.util.ArrayList;

public class ShowMessageListDialog extends AlertDialog {

  public static final int TYPE_BUTTON_ONE = 0;
  public static final int TYPE_BUTTON_TWO = 1;
  public static final int TYPE_BUTTON_THREE = 2;

  private Context mContext = null;
  private String mTitle = null;
  private String mMsg = null;
  private String mNeutralText = null;
  private String mPositiveText = null;
  private String mNegativeText = null;
  private Button mNeutralBtn = null;
  private Button mPositiveBtn = null;
  private Button mNegativeBtn = null;
  private TextView mTitleTView = null;
  private TextView mMsgTView = null;
  private int mButtonType = 0;
  private ListView mListView = null;
  /**
   * Held by reference and handed as the same list to the adapter.
   */
  private ArrayList<String> mszList;
  private MyAdapter mMyadapter = null;

  /**
   * The only constructor, so mButtonType is always TYPE_BUTTON_ONE, and the positive and negative
   * texts stay null.
   */
  public ShowMessageListDialog(Context context, String title, String msg,
      String neutralText, ArrayList<String> szList) {
    super(context);
    mContext = context;
    mTitle = title;
    mMsg = msg;
    mNeutralText = neutralText;
    mButtonType = TYPE_BUTTON_ONE;
    mszList = szList;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_showmessagelist);
    setCancelable(false); // Not Cancel By Back Key

    mListView = findViewById(R.id.ListView);
    // szList must be non-null, because the adapter's getCount calls size on it when the list view
    // lays out its rows.
    mMyadapter = new MyAdapter(getContext(), mszList);
    mListView.setAdapter(mMyadapter);

    mTitleTView = findViewById(R.id.TitleTView);
    mTitleTView.setText(mTitle);

    mMsgTView = findViewById(R.id.MsgTView);
    mMsgTView.setText(mMsg);

    // The positive and negative buttons are wired here, but with the single constructor they are
    // always hidden by the switch below.
    mPositiveBtn = findViewById(R.id.PositiveBtn);
    mPositiveBtn.setText(mPositiveText);
    mPositiveBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mOnButtonClickListener != null) {
          mOnButtonClickListener.OnBtnClick(1);
        }
        dismiss();
      }
    });

    mNegativeBtn = findViewById(R.id.NegativeBtn);
    mNegativeBtn.setText(mNegativeText);
    mNegativeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mOnButtonClickListener != null) {
          mOnButtonClickListener.OnBtnClick(-1);
        }
        dismiss();
      }
    });

    mNeutralBtn = findViewById(R.id.NeutralBtn);
    mNeutralBtn.setText(mNeutralText);
    mNeutralBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mOnButtonClickListener != null) {
          mOnButtonClickListener.OnBtnClick(0);
        }
        dismiss();
      }
    });

    // Since mButtonType is fixed at TYPE_BUTTON_ONE, only the first case runs and the neutral
    // button is the only one visible.
    switch (mButtonType) {
    case TYPE_BUTTON_ONE:
      mNegativeBtn.setVisibility(View.GONE);
      mNeutralBtn.setVisibility(View.VISIBLE);
      mPositiveBtn.setVisibility(View.GONE);
      break;
    case TYPE_BUTTON_TWO:
      mNegativeBtn.setVisibility(View.VISIBLE);
      mNeutralBtn.setVisibility(View.GONE);
      mPositiveBtn.setVisibility(View.VISIBLE);
      break;

    case TYPE_BUTTON_THREE:
      mNegativeBtn.setVisibility(View.VISIBLE);
      mNeutralBtn.setVisibility(View.VISIBLE);
      mPositiveBtn.setVisibility(View.VISIBLE);
      break;

    default:
      break;
    }

  }

  public interface OnButtonClickListener {
    public void OnBtnClick(int which);
  }

  /**
   * While this is null, the neutral button only dismisses the dialog.
   */
  private OnButtonClickListener mOnButtonClickListener = null;

  public void setOnButtonClickListener(OnButtonClickListener listener) {
    mOnButtonClickListener = listener;
  }

  /**
   * Exposes the caller's string list as rows, each showing its text and a one-based index.
   */
  public class MyAdapter extends BaseAdapter {

    private ArrayList<String> mList = null;
    private Context mContext;

    public MyAdapter(Context mContext, ArrayList<String> list) {
      this.mContext = mContext;
      mList = list;
    }

    @Override
    public int getCount() {
      // The row count equals the list size, so an empty list shows no rows.
      return mList.size();
    }

    @Override
    public Object getItem(int position) {
      return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The row id is simply the position.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      if (convertView == null) {
        // Inflated with a null parent, so the row is not attached here; the ListView adds it
        // itself.
        convertView = LayoutInflater.from(mContext).inflate(
          R.layout.item_selectgroup_dialog_device_list, null);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.itemText.setText(mList.get(position));
      // The index label is one-based: position 0 shows "1" and position 4 shows "5".
      holder.indexText.setText(String.valueOf(position + 1));
      return convertView;
    }

    /**
     * Caches a row's two text views in the view's tag so that recycled rows skip the lookups.
     */
    class ViewHolder {
      TextView itemText;
      TextView indexText;

      public ViewHolder(View view) {
        this.itemText = view.findViewById(R.id.Text);
        this.indexText = view.findViewById(R.id.textView3);
      }
    }
  }
}
