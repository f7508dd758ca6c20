/*
 * Tests CCEditText: how each input type filters typed text, how the length limit cuts it, how
 * deletes from the input connection arrive as key events, which IME options reach the EditorInfo,
 * and that a pre-IME key listener is called. field() builds a field with a type and a limit, and
 * typed() appends text through the field's Editable, so each insertion passes the field's input
 * filters. The last test checks the Editable used for IMEs that report no input type.
 */
package jp.co.dravoza.ccenturions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TextEntryTest extends Started {
    /**
     * A maximum count of -1 is used for no limit in these tests, 0 for none allowed.
     */
    CCEditText field(CCEditText.NdkInputType type, int maxCount) {
        CCEditText edit = new CCEditText(activity);
        edit.setNdkInputType(type.ordinal());
        edit.setMaxCharacterCount(maxCount);
        edit.onCreateInputConnection(new EditorInfo());
        return edit;
    }

    String typed(CCEditText edit, String... insertions) {
        // Appending through the Editable runs the field's input filters on each insertion, one
        // insertion at a time.
        for (String s : insertions) edit.getText().append(s);
        return edit.getText().toString();
    }

    @Test
    public void typingGoesThroughTheFiltersAndDeletesAsKeyEvents() {
        CCEditText edit = field(CCEditText.NdkInputType.Type_Default, -1);
        List<CharSequence> changes = new ArrayList<>();
        edit.setOnTextChangeListener((s, start, before, count) -> changes.add(s.toString()));
        activity.setContentView(edit);
        edit.requestFocus();
        // The field must be focused in a focused window before it takes typed text as an IME would
        // send it.
        edit.getViewRootImpl().windowFocusChanged(true);
        assertEquals("ab", typed(edit, "a", "b"));
        assertEquals("ab", changes.get(changes.size() - 1));

        List<Integer> keys = new ArrayList<>();
        // The listener records the key's action and returns false, so the key is not consumed and
        // still deletes.
        edit.setOnKeyListener((v, keyCode, event) -> keys.add(event.getAction()) && false);
        InputConnection connection = edit.onCreateInputConnection(new EditorInfo());
        // Deleting one character before the cursor reaches the field as a key down and a key up.
        connection.deleteSurroundingText(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), keys);
        assertEquals("a", edit.getText().toString());
    }

    @Test
    public void eachInputTypeKeepsWhatItsRuleAllows() {
        // "3a" holds a letter and is dropped whole, not cut to "3"; "-" is dropped too.
        assertEquals("12", typed(field(CCEditText.NdkInputType.Type_10Key, -1), "12", "3a", "-"));
        // Digits and punctuation are kept; the letter "x" is dropped.
        assertEquals("1-2(", typed(field(CCEditText.NdkInputType.Type_10KeyAndPunc, -1), "1-2", "x", "("));
        assertEquals("0-1", typed(field(CCEditText.NdkInputType.Type_10KeyPhonePad, -1), "0-1", "b"));
        // The email type drops the non-ASCII insertion.
        assertEquals("me@x.jp", typed(field(CCEditText.NdkInputType.Type_EmailAddress, -1), "me@x.jp", "日本"));
        // The ASCII type drops "é".
        assertEquals("Ab 1", typed(field(CCEditText.NdkInputType.Type_Ascii, -1), "Ab 1", "é"));
        // The URL type keeps non-ASCII letters and spaces.
        assertEquals("日本 é", typed(field(CCEditText.NdkInputType.Type_URL, -1), "日本 é"));
    }

    @Test
    public void lengthLimitCutsAndZeroBlocksAll() {
        // Past the limit an insertion is cut to fit, not dropped: 5 digits with a limit of 3 keep
        // "123".
        assertEquals("123", typed(field(CCEditText.NdkInputType.Type_10Key, 3), "12345"));
        assertEquals("abc", typed(field(CCEditText.NdkInputType.Type_max, 3), "abcdef"));
        // A limit of 0 blocks every insertion.
        assertEquals("", typed(field(CCEditText.NdkInputType.Type_Default, 0), "a"));
    }

    @Test
    public void returnKeyOptionReachesTheIme() {
        CCEditText edit = new CCEditText(activity);
        edit.setNdkInputType(CCEditText.NdkInputType.Type_Ascii.ordinal());
        edit.setNdkImeOption(CCEditText.NdkImeOption.ReturnKeyType_Send.ordinal());
        // An option number out of range leaves the earlier option in place.
        edit.setNdkImeOption(99);
        EditorInfo info = new EditorInfo();
        edit.onCreateInputConnection(info);
        assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions & EditorInfo.IME_MASK_ACTION);
        int flags = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_FORCE_ASCII;
        assertEquals(flags, info.imeOptions & flags);
        // The ASCII type sets no input type class and relies on the force-ASCII flag.
        assertEquals(0, info.inputType);

        edit.setNdkImeOption(CCEditText.NdkImeOption.ReturnKeyType_Google.ordinal());
        // The action bits are replaced, not combined: SEND is 4 and SEARCH is 3, and 4 | 3 = 7
        // would fail this check.
        edit.onCreateInputConnection(info);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, info.imeOptions & EditorInfo.IME_MASK_ACTION);
    }

    @Test
    public void preImeListenerIsToldOfKeys() {
        CCEditText edit = new CCEditText(activity);
        List<Integer> keys = new ArrayList<>();
        edit.setOnPreImeListener((keyCode, event) -> keys.add(keyCode));
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(KeyEvent.KEYCODE_BACK), keys);
    }

    @Test
    public void placeholderEditableKeepsOnlyTheNewestInsertion() {
        EditableAccomodatingLatinIMETypeNullIssues editable = new EditableAccomodatingLatinIMETypeNullIssues(
                EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
        editable.append("ab");
        assertEquals("ab", editable.toString());
        editable.append("c");
        assertEquals("c", editable.toString());
        editable.delete(0, 1);
        assertEquals("б", editable.toString());
    }
}
