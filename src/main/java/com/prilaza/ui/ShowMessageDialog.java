/*
 * Shows a non-cancellable dialog with a title, a message and one, two or three buttons, depending
 * on which constructor was used. Each constructor stores the texts and a button-type code.
 * onCreate then loads the layout, fills the views, wires all three buttons and hides the ones the
 * type does not use. A click reports a code to the optional listener (1 positive, -1 negative, 0
 * neutral) and then dismisses the dialog.
 */
package com.prilaza.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prilaza.bdc2.R;

public class ShowMessageDialog extends AlertDialog {

  /**
   * Button-layout codes stored in mButtonType; the switch in onCreate maps each code to a set of
   * visible buttons.
   */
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
  /**
   * Each constructor sets this to one of the three type codes.
   */
  private int mButtonType = 0;

  /**
   * One-button form: only the neutral text is stored, so the positive and negative texts stay null
   * and those buttons are hidden in onCreate.
   */
  public ShowMessageDialog(Context context, String title, String msg,
      String neutralText) {
    super(context);
    mContext = context;
    mTitle = title;
    mMsg = msg;
    mNeutralText = neutralText;
    mButtonType = TYPE_BUTTON_ONE;
  }

  /**
   * Two-button form: the negative text comes before the positive one in the parameters, and the
   * neutral button stays hidden.
   */
  public ShowMessageDialog(Context context, String title, String msg,
      String negativeText, String positiveText) {
    super(context);
    mContext = context;
    mTitle = title;
    mMsg = msg;
    mPositiveText = positiveText;
    mNegativeText = negativeText;
    mButtonType = TYPE_BUTTON_TWO;
  }

  /**
   * Three-button form, with the texts in the order negative, neutral, positive.
   */
  public ShowMessageDialog(Context context, String title, String msg,
      String negativeText, String neutralText, String positiveText) {
    super(context);
    mContext = context;
    mTitle = title;
    mMsg = msg;
    mPositiveText = positiveText;
    mNegativeText = negativeText;
    mNeutralText = neutralText;
    mButtonType = TYPE_BUTTON_THREE;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before the findViewById lookups below can find these views.
    setContentView(R.layout.dialog_showmessage);
    setCancelable(false); // Not Cancel By Back Key

    mTitleTView = findViewById(R.id.TitleTView);
    mTitleTView.setText(mTitle);

    mMsgTView = findViewById(R.id.MsgTView);
    mMsgTView.setText(mMsg);

    mPositiveBtn = findViewById(R.id.PositiveBtn);
    mPositiveBtn.setText(mPositiveText);
    // Reports 1 to the listener before dismissing, so the callback runs while the dialog is still
    // showing.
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
    // Reports -1 for the negative button, then dismisses.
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
    // Reports 0 for the neutral button, then dismisses.
    mNeutralBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mOnButtonClickListener != null) {
          mOnButtonClickListener.OnBtnClick(0);
        }
        dismiss();
      }
    });

    // All three buttons have listeners, so visibility alone decides which ones the user can press;
    // for example, the two-button constructor sets type 1, which leaves the neutral button GONE.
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

    // Not reached through the constructors, since each one sets one of the three codes.
    default:
      break;
    }

  }

  /**
   * Callback whose argument is 1 for positive, -1 for negative or 0 for neutral.
   */
  public interface OnButtonClickListener {
    public void OnBtnClick(int which);
  }

  /**
   * While this is null, a click only dismisses the dialog.
   */
  private OnButtonClickListener mOnButtonClickListener = null;

  /**
   * The field is read at click time, so the listener can be set either before or after the dialog
   * is shown.
   */
  public void setOnButtonClickListener(OnButtonClickListener listener) {
    mOnButtonClickListener = listener;
  }

}
