/*
 * Compound input widget made of a floating hint label above an autocomplete field, a
 * required-field marker and a side button whose role is set by setButtonType. When the empty field
 * gains focus, the hint moves from inside the field to the label with a 200 ms slide, and it
 * slides back when focus leaves while the field is still empty. The button type decides whether a
 * click toggles masked text, opens the drop-down, starts the country code screen or only calls the
 * listener. The text watcher copies the current text into mText, which getEditText, setButtonType
 * and setEditText read.
 */
package com.prilaza.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prilaza.bdc2.CountryCodeActivity;
import com.prilaza.bdc2.R;

import java.util.ArrayList;

public class HintEditView extends ConstraintLayout {
    /**
     * TYPE_NEXT and TYPE_DONE are used only by setImeOptions; the other six values are button
     * types for setButtonType.
     */
    public static final int TYPE_DONE = 11;
    public static final int TYPE_NEXT = 10;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_NOT_SEE_KEY = 3;
    public static final int TYPE_SEARCH = 1;
    public static final int TYPE_SEE_KEY = 2;
    public static final int TYPE_SELECT = 4;
    public static final int TYPE_SELECT_SEARCH = 5;
    private TextView mRequiredTView;
    private TextView mTextView;
    private AutoCompleteTextView mACTView;
    private Button mButton;
    private ArrayAdapter<String> adapter;
    private String mHint = "";
    /**
     * Updated in onTextChanged, which setText triggers right away, so setEditText can read the new
     * value just after its setText call.
     */
    private String mText = "";
    /**
     * Starts as TYPE_NONE, but the button keeps the visibility from the layout until setButtonType
     * is first called.
     */
    private int mButtonType = 0;
    private ArrayList<String> mHintArray = new ArrayList<>();
    private OnTextEmptyListener mOnTextEmptyListener = null;
    private OnButtonClickListener mOnButtonClickListener = null;
    private OnItemSelectListener mOnItemSelectListener = null;
    private InputMethodManager mInputMethodManager;

    public HintEditView(Context context) {
        super(context);
        init(context);
    }

    public HintEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_hintedit, this, true);

        // 控制鍵盤顯示與隱藏
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // 設定必填小紅星
        mRequiredTView = findViewById(R.id.RequiredTView);

        // 設定提示字
        mTextView = findViewById(R.id.HintTView);
        // mHint is still empty here; setHint fills in both the label and the field hint later.
        mTextView.setText(mHint);

        // 自定義的輸入框
        mACTView = findViewById(R.id.ACTView);
        mACTView.setHint(mHint);
        // Suggestions appear after a single typed character.
        mACTView.setThreshold(1);
        mACTView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                AnimatorSet set;

                if (hasFocus) {
                    // With text present the label was never cleared on focus loss, so it is
                    // already showing and no slide is needed.
                    if (!mACTView.getText().toString().isEmpty()) return;

                    // Slides the label from 80 pixels down back to its resting place, the same
                    // distance the focus-loss slide uses.
                    ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(mTextView, "translationY", 80.0f, 0.0f);

                    set = new AnimatorSet();
                    set.play(objectAnimator1);
                    set.setDuration(200);

                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The label text is set and the inner hint removed when the slide
                            // starts, so the hint never shows in both places.
                            mTextView.setText(mHint);
                            mACTView.setHint(null);
                            super.onAnimationStart(animation);
                        }
                    });
                } else {
                    if (mButtonType == TYPE_SEARCH) {
                        // Leaving focus undoes any read-only state for search fields.
                        setReadOnly(false);
                    }

                    if (!mACTView.getText().toString().isEmpty()) return;

                    ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(mTextView, "translationY", 0.0f, 80.0f);
                    set = new AnimatorSet();
                    set.play(objectAnimator1);
                    set.setDuration(200);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The hint goes back inside the field only after the slide ends, so
                            // the label text and the field hint never show together.
                            mTextView.setText("");
                            mACTView.setHint(mHint);
                            super.onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                        }
                    });
                }
                // Runs for both directions; the early returns above skip it whenever the field has
                // text.
                set.start();
            }
        });
        mACTView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Masked and visible modes must be applied again after each edit, because an empty
                // field skips them in setButtonType.
                if (mButtonType == TYPE_NOT_SEE_KEY) {
                    mACTView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else if (mButtonType == TYPE_SEE_KEY) {
                    mACTView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int after, int count) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                mText = charSequence.toString();
                // Puts the cursor at the end of the inserted text; typing one character at
                // position 4 gives start 4 and count 1, so the cursor goes to 5.
                mACTView.setSelection(start + count);
                // Filters the suggestions by the new text; nothing happens until setHintList
                // creates the adapter.
                if (adapter != null)
                    adapter.getFilter().filter(charSequence);
                // Called on every change, not only when the field turns empty or non-empty, so
                // listeners may get the same value many times.
                if (mOnTextEmptyListener != null)
                    mOnTextEmptyListener.OnTextEmpty(mText.isEmpty());
            }
        });
        mACTView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mButtonType == TYPE_SEARCH)
                    setReadOnly(false);

                // Setting the text fires the watcher, which updates mText and filters the list
                // again.
                mACTView.setText(adapterView.getItemAtPosition(position).toString());

                // The position is taken from the adapter's current, possibly filtered, list and
                // may differ from the index in the full hint list.
                if (mOnItemSelectListener != null)
                    mOnItemSelectListener.OnItemSelect(position);
            }
        });

        // 設定按鈕
        mButton = findViewById(R.id.Btn);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mButtonType) {
                    case TYPE_SEE_KEY: {
                        // The two key modes swap into each other, changing both the icon and how
                        // the text is shown.
                        setButtonType(TYPE_NOT_SEE_KEY);
                        break;
                    }
                    case TYPE_NOT_SEE_KEY: {
                        setButtonType(TYPE_SEE_KEY);
                        break;
                    }
                    case TYPE_SELECT: {
                        // Read-only keeps the keyboard hidden while the drop-down is open.
                        setReadOnly(true);
                        mACTView.showDropDown();
                        break;
                    }
                    case TYPE_SELECT_SEARCH: {
                        setReadOnly(true);
                        // Starts the country code screen from this view's context; no result comes
                        // back here, and the field stays read-only until setReadOnly(false) is
                        // called.
                        Intent intent = new Intent(getContext(), CountryCodeActivity.class);
                        getContext().startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }

                if (mOnButtonClickListener != null) {
                    // Called after the type-specific action for every button type, including
                    // TYPE_NONE.
                    mOnButtonClickListener.OnButtonClick();
                }
            }
        });
    }

    public String getEditText() {
        // Returns the copy kept by the text watcher, which stays empty until the first change.
        return mText;
    }

    public ArrayList<String> getHintList() {
        // Returns the same list object given to setHintList, or an empty list before that call.
        return mHintArray;
    }

    public ArrayAdapter<String> getAdapter(){
        return adapter;
    }

    public void setButtonType(int buttonType) {
        // Stored before the switch, so the button toggle and the text watcher use the new type
        // even when a case returns early.
        mButtonType = buttonType;

        // Any other value is stored but changes nothing in the view.
        switch (buttonType) {
            case TYPE_NONE: {
                mButton.setVisibility(GONE);
                break;
            }
            case TYPE_SEARCH: {
                mButton.setVisibility(VISIBLE);
                mButton.setBackgroundResource(R.mipmap.search);
                break;
            }
            case TYPE_SEE_KEY: {
                mButton.setVisibility(VISIBLE);
                mButton.setBackgroundResource(R.mipmap.see);
                // Both key modes share one input type; only the transformation method decides
                // whether the text is masked.
                mACTView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                if (mText.isEmpty()) return;

                mACTView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                break;
            }
            case TYPE_NOT_SEE_KEY: {
                mButton.setVisibility(VISIBLE);
                mButton.setBackgroundResource(R.mipmap.seeless);
                mACTView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                if (mText.isEmpty()) return;

                mACTView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            }
            case TYPE_SELECT:
            // Both select types use the same icon and differ only in what a click does.
            case TYPE_SELECT_SEARCH: {
                mButton.setVisibility(VISIBLE);
                mButton.setBackgroundResource(R.mipmap.select);
                break;
            }
        }
    }

    public void setEditText(String s){
        // Shows the hint as the label first, so text set from code never sits under an inner hint.
        mACTView.setHint(null);
        mTextView.setText(mHint);
        mACTView.setText(s);
        // By now the watcher has copied s into mText, so an empty s skips masking here.
        if (mButtonType == TYPE_NOT_SEE_KEY && !mText.isEmpty()) {
            mACTView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void setEnable(boolean bEnable) {
        // Enables or disables only the side button; the text field stays editable.
        mButton.setEnabled(bEnable);
    }

    public void setHint(String s) {
        mHint = s;

        // A focused field shows the hint as the label and an unfocused one shows it inside the
        // field, matching where the focus slides end.
        if (mACTView.isFocused()) {
            mACTView.setHint(null);
            mTextView.setText(mHint);
        } else {
            mACTView.setHint(mHint);
            mTextView.setText(null);
        }
    }

    public void setHintList(Context context, ArrayList<String> hintArray) {
        // Each call builds a new adapter over the caller's list and replaces the earlier one.
        mHintArray = hintArray;
        adapter = new ArrayAdapter<>(context, R.layout.item_original_simple_dropdown_1line, hintArray);
        mACTView.setAdapter(adapter);
    }

    public void setImeOptions(int imeOptions) {
        // Takes TYPE_NEXT or TYPE_DONE rather than EditorInfo codes; any other value leaves the
        // IME options unchanged.
        switch (imeOptions) {
            case TYPE_NEXT: {
                mACTView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                break;
            }
            case TYPE_DONE: {
                // Falls into default, which does nothing more.
                mACTView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            default:
                break;
        }
    }

    public void setInputType(int inputType) {
        // Replaces the input type that setButtonType sets for the key modes, so the order of these
        // calls matters.
        mACTView.setInputType(inputType);
    }

    public void setMaxLength(int length) {
        // Replaces all existing input filters with a single length limit.
        mACTView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mOnItemSelectListener = listener;
    }

    public void setOnTextEmptyListener(OnTextEmptyListener listener) {
        mOnTextEmptyListener = listener;
    }

    public void setReadOnly(boolean readOnly) {
        if (readOnly) {
            mACTView.setCursorVisible(false);
            mACTView.setFocusable(false);
            mACTView.setFocusableInTouchMode(false);
            // Also hides the keyboard, so read-only mode never leaves it open over the field.
            mInputMethodManager.hideSoftInputFromWindow(mACTView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            mACTView.setCursorVisible(true);
            mACTView.setFocusable(true);
            mACTView.setFocusableInTouchMode(true);
            // Focus is restored first because a field that cannot take focus cannot receive typed
            // input.
            mInputMethodManager.showSoftInput(mACTView, 0);
        }
    }

    public void setRequired(Boolean enable) {
        // A null Boolean throws NullPointerException on unboxing; GONE also frees the marker's
        // layout space.
        mRequiredTView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void showHintList() {
        // Opens the suggestions without any typing, and shows nothing until setHintList provides
        // items.
        mACTView.showDropDown();
    }

    public interface OnButtonClickListener {
        void OnButtonClick();
    }

    public interface OnItemSelectListener {
        void OnItemSelect(int index);
    }

    public interface OnTextEmptyListener {
        /**
         * Receives true when the text is empty after a change.
         */
        void OnTextEmpty(boolean isEmpty);
    }
}
