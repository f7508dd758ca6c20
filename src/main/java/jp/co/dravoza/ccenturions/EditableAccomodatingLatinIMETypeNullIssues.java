package jp.co.dravoza.ccenturions;

import android.text.SpannableStringBuilder;

/**
 * Editable that keeps only the most recent insertion or the placeholder, so the IME's view of the
 * buffer stays one short chunk.
 */
public class EditableAccomodatingLatinIMETypeNullIssues extends
        SpannableStringBuilder
{

    // Single Cyrillic placeholder character
    public static CharSequence ONE_UNPROCESSED_CHARACTER = "б";

    EditableAccomodatingLatinIMETypeNullIssues(CharSequence source)
    {
        super(source);
    }

    /**
     * Any insertion discards earlier content and keeps just the new text. A pure deletion resets
     * the buffer to the single placeholder, so the next backspace still has something to remove.
     */
    @Override
    public SpannableStringBuilder replace(int start, int end,
                                          CharSequence tb, int tbstart, int tbend)
    {
        // See if new text is being inserted
        if (tbend > tbstart)
        {
            // If so, replace the whole content with the new text
            super.replace(0, this.length(), "", 0, 0);
            return super.replace(0, 0, tb, tbstart, tbend);
        }
        // See if this is the scenario of the keyboard wanting to delete
        // a single character that never was returned.
        else if (end > start)
        {
            // If so, reduce starting text to single Cyrillic character,
            super.replace(0, this.length(), "", 0, 0);
            return super.replace(0, 0, ONE_UNPROCESSED_CHARACTER, 0, 1);

        }
        else
        // default case, do normal replace() behavior
        {
            return super.replace(start, end, tb, tbstart, tbend);
        }
    }

}
