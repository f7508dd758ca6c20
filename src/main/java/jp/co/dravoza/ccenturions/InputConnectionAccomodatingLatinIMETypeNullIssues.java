/*
 * An input connection that, on API levels 14 to 18, gives the input method its own editable seeded
 * with one placeholder character and the cursor after it. On API 14 and above it also turns a
 * one-character backward delete into DEL key events sent to the view. The placeholder keeps the
 * editable from ever being handed out empty.
 */
package jp.co.dravoza.ccenturions;

import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class InputConnectionAccomodatingLatinIMETypeNullIssues extends
        BaseInputConnection {

    public InputConnectionAccomodatingLatinIMETypeNullIssues(View targetView,
                                                             boolean fullEditor)
    {
        super(targetView, fullEditor);
    }

    /**
     * Created on first use and then reused for the life of this connection; it is used only on API
     * 14 to 18.
     */
    Editable myEditable = null;

    @Override
    public Editable getEditable()
    {
        if (android.os.Build.VERSION.SDK_INT >= 14
                && android.os.Build.VERSION.SDK_INT < 19)
        {
            if (myEditable == null)
            {
                myEditable = new EditableAccomodatingLatinIMETypeNullIssues(
                        EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
                Selection.setSelection(myEditable, 1);
            }
            else if (myEditable.length() == 0)
            {
                // When the editable has been emptied, the placeholder is restored and the cursor
                // is placed after it, so the IME again has one character before the cursor.
                myEditable
                        .append(EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
                Selection.setSelection(myEditable, 1);
            }
            return myEditable;
        }
        // All other API levels use BaseInputConnection's own editable.
        return super.getEditable();
    }

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength)
    {
        if (android.os.Build.VERSION.SDK_INT >= 14)
        {
            // A single-character backspace becomes DEL down and up key events, for every API from
            // 14 up. The single & sends both; it returns true only if both events are accepted.
            if (leftLength == 1 && rightLength == 0)
            {
                if (super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DEL))
                        & (super
                        .sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                                KeyEvent.KEYCODE_DEL))))
                    return true;
                else
                    return false;
            }
        }

        // Every other delete, and every delete below API 14, uses the default handling.
        return super.deleteSurroundingText(leftLength, rightLength);
    }
}
