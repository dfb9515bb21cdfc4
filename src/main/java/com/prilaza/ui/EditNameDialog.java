/*
 * Shows a dialog that prefills a text field with the given name. On accept it passes the edited
 * text to an optional listener and then closes, and cancel simply closes. Because
 * setCancelable(false) is set in onCreate, back presses and outside taps do not close it.
 */
package com.prilaza.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prilaza.bdc2.R;

public class EditNameDialog extends AlertDialog {
    private EditText mNameEText;
    private Button mCancelBtn;
    private Button mAcceptBtn;
    private Context mContext;
    private String mOldName;
    private OnButtonClickListener mOnButtonClickListener = null;

    public EditNameDialog(Context context, String szOldName) {
        super(context);
        mContext = context;
        mOldName = szOldName;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_nameedit, null);
        setView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_nameedit);
        setCancelable(false);

        mNameEText = findViewById(R.id.NameEText);
        mNameEText.setText(mOldName);

        mCancelBtn = findViewById(R.id.CancelBtn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mAcceptBtn = findViewById(R.id.AcceptBtn);
        mAcceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional; with none set, accept behaves like cancel and only
                // closes.
                if (mOnButtonClickListener != null) {
                    // Runs before dismiss, so the listener reads the text while the dialog is
                    // still showing.
                    mOnButtonClickListener.OnGetEditText(mNameEText.getText().toString());
                }
                dismiss();
            }
        });
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }

    public interface OnButtonClickListener {
        /**
         * Receives the field's text exactly as typed, possibly empty; nothing trims or checks it.
         */
        void OnGetEditText(String s);
    }
}
