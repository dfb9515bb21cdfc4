/*
 * Shows four toggle buttons for lights and an exit button in a dialog that cannot be cancelled.
 * The caller passes each light's starting state as an int, and the constructor turns it into the
 * four flags. onCreate then paints each button from its flag and wires the clicks. A click reports
 * the light number, 1 to 4, to the listener set by setOnButtonClickListener, then flips that
 * light's flag and image locally. The dialog closes only through the exit button.
 */
package com.prilaza.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.prilaza.bdc2.R;

public class LightControlDialog extends AlertDialog {

    private Context mContext;
    private Button mLight1Btn, mLight2Btn, mLight3Btn,mLight4Btn;
    private Button mExitBtn;
    /**
     * Holds the on/off state each button currently shows. The constructor seeds it, and after that
     * it changes only when that button is clicked in this dialog.
     */
    private boolean isLight1, isLight2, isLight3, isLight4;
    /**
     * Stays null until setOnButtonClickListener is called; every click handler checks for null
     * before calling it.
     */
    private OnButtonClickListener mOnButtonClickListener = null;

    /**
     * Only the value 1 counts as on; 0, 2 or -1 all start the light off. For example, (1, 0, 1, 0)
     * starts buttons 1 and 3 lit and buttons 2 and 4 dark.
     */
    public LightControlDialog(Context context, int light1, int light2, int light3, int light4) {
        super(context);
        mContext = context;
        isLight1 = light1 == 1;
        isLight2 = light2 == 1;
        isLight3 = light3 == 1;
        isLight4 = light4 == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_lightcontrol);
        // The Back key does not close the dialog, so the exit button is the way out.
        setCancelable(false);

        mLight1Btn = findViewById(R.id.Light1Btn);
        // The first image must be picked here from the constructor's flag, because the click
        // handler only swaps images after a press.
        mLight1Btn.setBackgroundResource(isLight1 ? R.mipmap.en_light1 : R.mipmap.dis_light1);
        mLight1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener hears about the press before the flag flips, so it receives only
                // the light number and must track on/off itself. With no listener set, the button
                // still toggles on screen.
                if (mOnButtonClickListener != null)
                    mOnButtonClickListener.OnLightClick(1);
                if (isLight1) {
                    isLight1 = false;
                    mLight1Btn.setBackgroundResource(R.mipmap.dis_light1);
                } else {
                    isLight1 = true;
                    mLight1Btn.setBackgroundResource(R.mipmap.en_light1);
                }
            }
        });

        mLight2Btn = findViewById(R.id.Light2Btn);
        mLight2Btn.setBackgroundResource(isLight2 ? R.mipmap.en_light2 : R.mipmap.dis_light2);
        mLight2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnButtonClickListener != null)
                    mOnButtonClickListener.OnLightClick(2);
                if (isLight2) {
                    isLight2 = false;
                    mLight2Btn.setBackgroundResource(R.mipmap.dis_light2);
                } else {
                    isLight2 = true;
                    mLight2Btn.setBackgroundResource(R.mipmap.en_light2);
                }
            }
        });

        mLight3Btn = findViewById(R.id.Light3Btn);
        mLight3Btn.setBackgroundResource(isLight3 ? R.mipmap.en_light3 : R.mipmap.dis_light3);
        mLight3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnButtonClickListener != null)
                    mOnButtonClickListener.OnLightClick(3);
                if (isLight3) {
                    isLight3 = false;
                    mLight3Btn.setBackgroundResource(R.mipmap.dis_light3);
                } else {
                    isLight3 = true;
                    mLight3Btn.setBackgroundResource(R.mipmap.en_light3);
                }
            }
        });

        mLight4Btn = findViewById(R.id.Light4Btn);
        mLight4Btn.setBackgroundResource(isLight4 ? R.mipmap.en_light4 : R.mipmap.dis_light4);
        mLight4Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnButtonClickListener != null)
                    mOnButtonClickListener.OnLightClick(4);
                if (isLight4) {
                    isLight4 = false;
                    mLight4Btn.setBackgroundResource(R.mipmap.dis_light4);
                } else {
                    isLight4 = true;
                    mLight4Btn.setBackgroundResource(R.mipmap.en_light4);
                }
            }
        });

        mExitBtn = findViewById(R.id.ExitBtn);
        mExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


    }

    /**
     * This can be called before or after show(), because each click reads the field at the moment
     * it happens.
     */
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }

    /**
     * n is the light number, fixed per button: 1 to 4 for the four light buttons.
     */
    public interface OnButtonClickListener {
        void OnLightClick(int n);
    }

}
