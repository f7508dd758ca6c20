/*
 * An EditText whose keyboard setup is chosen from integer codes. setNdkInputType and
 * setNdkImeOption store ordinals of the two enums, and setMaxCharacterCount stores a length cap.
 * onCreateInputConnection reads all three each time an input method connects: it installs filters
 * through getInputFilter, fills the EditorInfo and returns an
 * InputConnectionAccomodatingLatinIMETypeNullIssues. The setters therefore take effect on the next
 * connection, not the current one. Text changes and pre-IME keys are passed to optional listeners,
 * and the other overrides only log and defer to EditText.
 */
package jp.co.dravoza.ccenturions;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * EditText with filtering ability
 */
public class CCEditText extends EditText {
    private final String TAG = CCEditText.class.getSimpleName();

    /**
     * Selected by ordinal through setNdkInputType, and onCreateInputConnection maps each value to
     * an input class and a filter. Type_max, or any integer that matches no branch, gets plain
     * text with only the length cap.
     */
    public enum NdkInputType {
        Type_Default,                 ///< 全ての文字が入る
        Type_Ascii,                   ///< アスキー文字のみ
        Type_10KeyAndPunc,            ///< 数字と記号のみ
        Type_URL,                     ///< ドットキーやスラッシュキー等が追加される
        Type_EmailAddress,            ///< ドットキーや@マーク等が追加される
        Type_10Key,                   ///< 数字のみ
        Type_10KeyPhonePad,           ///< 電話番号入力用
        Type_max,
    };

    /**
     * setNdkImeOption picks a constant by ordinal and getImeOptionFlag turns it into an EditorInfo
     * action. Google and Search both give IME_ACTION_SEARCH.
     */
    public enum NdkImeOption {
        ReturnKeyType_Default,       ///< IME option default.
        ReturnKeyType_Go,            ///< Go.
        ReturnKeyType_Google,        ///< Search.
        ReturnKeyType_Next,          ///< Next.
        ReturnKeyType_Search,        ///< Search(Show magnifying glass)
        ReturnKeyType_Send,          ///< send. Show to transmit messages.
        ReturnKeyType_Done           ///< Done.
    };

    /**
     * set this java instance to your native implementation
     * @param hash Address of your native implementation
     */
    public void setNdkCommponentId(long hash) {
        mNdkHash = hash;
    }
    public void setMaxCharacterCount(int number) {
        // A negative count means no length limit; zero or more adds a LengthFilter when the next
        // input connection is created.
        mMaxCharacterCount = number;
    }

    @Override
    public InputConnection onCreateInputConnection (EditorInfo outAttrs) {

        // Each branch sets the class reported to the IME and the filter chain. Type_Ascii and
        // Type_EmailAddress get identical settings, as do Type_10KeyAndPunc and
        // Type_10KeyPhonePad.
        InputFilter[] filters;
        int inputType = InputType.TYPE_CLASS_TEXT;
        int imeOptions = 0;
        if (mNdkInputType == NdkInputType.Type_Default.ordinal()) {
            filters = getInputFilter(null);
        } else if (mNdkInputType == NdkInputType.Type_Ascii.ordinal()) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            filters = getInputFilter(mAsciiFilter);
            imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII;
        } else if (mNdkInputType == NdkInputType.Type_10KeyAndPunc.ordinal()) {
            inputType = InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_FILTER;
            filters = getInputFilter(m10KeyAndPuncFilter);
        } else if (mNdkInputType == NdkInputType.Type_URL.ordinal()) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            filters = getInputFilter(null);
        } else if (mNdkInputType == NdkInputType.Type_EmailAddress.ordinal()) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            filters = getInputFilter(mAsciiFilter);
            imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII;
        } else if (mNdkInputType == NdkInputType.Type_10Key.ordinal()) {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            filters = getInputFilter(m10KeyFilter);
        } else if (mNdkInputType == NdkInputType.Type_10KeyPhonePad.ordinal()) {
            inputType = InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_FILTER;
            filters = getInputFilter(m10KeyAndPuncFilter);
        } else {
            filters = getInputFilter(null);
        }
        // getInputFilter returns null when there is no length cap and no extra filter, and then
        // filters installed by an earlier call stay on the view.
        if (filters != null) {
            setFilters(filters);
        }

        outAttrs.actionLabel = "";
        outAttrs.hintText = "";
        outAttrs.initialCapsMode = 0;
        outAttrs.initialSelEnd = -1;
        outAttrs.initialSelStart = -1;
        outAttrs.label = "";
        // Combines the action from getImeOptionFlag with no extract UI and no fullscreen mode,
        // plus IME_FLAG_FORCE_ASCII for the ASCII and email types.
        outAttrs.imeOptions = getImeOptionFlag() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | imeOptions;
        outAttrs.inputType = inputType;

        InputConnectionAccomodatingLatinIMETypeNullIssues returnVal = new InputConnectionAccomodatingLatinIMETypeNullIssues (this, false);
        // The connection is built first, and then the reported inputType is overwritten with 0,
        // which is InputType.TYPE_NULL. The IME therefore sees a null type even though a type was
        // computed above, and actionLabel ends up null.
        outAttrs.actionLabel = null;
        outAttrs.inputType = 0;

        return returnVal;
    }

    /**
     * Builds the array in a fixed order, length cap first and the extra filter second. For
     * example, a cap of 10 with mAsciiFilter yields [LengthFilter(10), mAsciiFilter], and a cap of
     * -1 with mAsciiFilter yields a single entry. A cap of -1 with null yields null rather than an
     * empty array.
     */
    public InputFilter[] getInputFilter(InputFilter additionalFilter) {
        InputFilter[] filters = null;
        int filterNum = 0;
        if (mMaxCharacterCount >= 0) {
            filterNum = 1;
        }
        if (additionalFilter != null) {
            filterNum++;
        }
        if (filterNum > 0) {
            filters = new InputFilter[filterNum];
            int index = 0;
            if (mMaxCharacterCount >= 0) {
                filters[index++] = new InputFilter.LengthFilter(mMaxCharacterCount);
            }
            if (additionalFilter != null) {
                filters[index] = additionalFilter;
            }
        }
        return filters;
    }

    /**
     * Constructor to create directly by code
     * @param context Context
     */
    public CCEditText(Context context) {
        super(context);
    }

    public interface OnTextChangeListener {
        void onTextChanged (CharSequence s, int start, int before, int count);
    }
    public interface OnPreImeListener {
        void onKeyPreIme (int keyCode, KeyEvent evnt);
    }

    public void setOnTextChangeListener (OnTextChangeListener l) {
        mTextChangeListener = l;
    }
    public void setOnPreImeListener (OnPreImeListener l) {
        mPreImeListener = l;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        Log.d(TAG, "Text Changed:" + text +", start:"+start+", before:"+before+", after:"+after);
        // The listener sees each change before EditText's own handling runs.
        if (mTextChangeListener != null) {
            mTextChangeListener.onTextChanged(text, start, before, after);
        }
        super.onTextChanged(text, start, before, after);
    }
    @Override
    public void onCommitCompletion (CompletionInfo text) {
        Log.d(TAG, "Text Completion: " + text.getText());
        super.onCommitCompletion(text);
    }

    @Override
    public void onEditorAction (int actionCode) {
        Log.d(TAG, "EditorAction: " + actionCode);
        super.onEditorAction(actionCode);
    }
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        Log.d(TAG, "KeyDown:" +keyCode + ", event: " + (event!=null?event:"null"));
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrivateIMECommand (String action, Bundle data) {
        Log.d(TAG, "PrivateIME:" +action);
        return super.onPrivateIMECommand(action, data);
    }

    @Override
    public void onCommitCorrection (CorrectionInfo info) {
        Log.d(TAG, "Correction");
        super.onCommitCorrection(info);
    }

    @Override
    public void endBatchEdit () {
        Log.d(TAG, "Batch end");
        super.endBatchEdit();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        Log.d(TAG, "focus:" + focused + ", direction:" + direction + ", rect: " + previouslyFocusedRect);
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyPreIme: " + keyCode + ", event:" + (event!=null?event.toString():"null"));
        // The listener is only notified and cannot consume the key, because the return value still
        // comes from EditText.
        if (mPreImeListener != null) {
            mPreImeListener.onKeyPreIme(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }


    public void setNdkInputType(int inputType) {
        mNdkInputType = inputType;
    }
    /**
     * An ordinal that matches no constant, including a negative one, leaves the current option
     * unchanged.
     */
    public void setNdkImeOption(int imeOpt) {
        for (NdkImeOption it : NdkImeOption.values()) {
            if (it.ordinal () == imeOpt) {
                mNdkImeOption = it;
                break;
            }
        }
    }
    /**
     * The default label sits on the first case, so every path returns a value;
     * ReturnKeyType_Default gives IME_ACTION_NONE.
     */
    int getImeOptionFlag() {
        switch (mNdkImeOption) {
        default:
        case ReturnKeyType_Default:
            return EditorInfo.IME_ACTION_NONE;
        case ReturnKeyType_Go:
            return EditorInfo.IME_ACTION_GO;
        case ReturnKeyType_Google:
            return EditorInfo.IME_ACTION_SEARCH;
        case ReturnKeyType_Next:
            return EditorInfo.IME_ACTION_NEXT;
        case ReturnKeyType_Search:
            return EditorInfo.IME_ACTION_SEARCH;
        case ReturnKeyType_Send:
            return EditorInfo.IME_ACTION_SEND;
        case ReturnKeyType_Done:
            return EditorInfo.IME_ACTION_DONE;
        }
    }


    protected OnTextChangeListener mTextChangeListener = null;
    protected OnPreImeListener mPreImeListener = null;
    long mNdkHash = 0;
    /**
     * Holds an NdkInputType ordinal; 0 is Type_Default.
     */
    int  mNdkInputType    = 0;
    /**
     * -1 means no length cap.
     */
    int  mMaxCharacterCount = -1;
    NdkImeOption mNdkImeOption = NdkImeOption.ReturnKeyType_Default;

    /**
     * Accepts an inserted chunk only if every character is a digit, an ASCII letter, a space or
     * one of the listed punctuation marks. Otherwise it returns an empty string, which drops the
     * whole chunk, so pasting "ab€" inserts nothing rather than "ab". A deletion has an empty
     * source, which fails the + match, and the empty result still removes the range.
     */
    InputFilter mAsciiFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source.toString().matches("^[0-9a-zA-Z/:;,!'@&=# \\*\\?\"\\(\\)\\$\\+\\.\\_\\\\-]+$")) {
                return source;
            }
            return "";
        }
    };
    /**
     * Follows the same all-or-nothing rule as mAsciiFilter but without letters, so only digits,
     * space and the punctuation set pass.
     */
    InputFilter m10KeyAndPuncFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source.toString().matches("^[0-9/:;,!'@&=# \\*\\?\"\\(\\)\\$\\+\\.\\_\\\\-]+$")) {
                return source;
            }
            return "";
        }
    };

    /**
     * Digits only, under the same all-or-nothing rule.
     */
    InputFilter m10KeyFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source.toString().matches("^[0-9]+$")) {
                return source;
            }
            return "";
        }
    };
}
