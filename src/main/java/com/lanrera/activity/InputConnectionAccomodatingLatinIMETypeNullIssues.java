/*
 * Gives the input method an editable that is never empty on ICE_CREAM_SANDWICH and later.
 * getEditable creates or refills a MyEditable holding 1000 NUL characters with the cursor at the
 * end. MyEditable.replace turns every edit into a whole-buffer change: an insertion replaces all
 * content with the inserted text, and a deletion restores the NUL filler. Older platform versions
 * use the base class editable unchanged.
 */
package com.lanrera.activity;

import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/** Input connection backed by an editable that is kept filled with placeholder NUL characters. **/
public class InputConnectionAccomodatingLatinIMETypeNullIssues extends BaseInputConnection {

    /**
     * Created lazily on the first getEditable call and then reused.
     */
    private MyEditable mEditable;

    static String DUMMY = "";

    static {
        /* Placeholder content of 1000 NUL characters. */
        DUMMY = "";
        // Builds the filler once, when the class is loaded.
        for (int i = 0; i < 1000; ++i) {
        	DUMMY += "\0";
        }
    }

    public InputConnectionAccomodatingLatinIMETypeNullIssues(final View targetView, final boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public Editable getEditable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return super.getEditable();
        } else {
            if (mEditable == null) {
                mEditable = new MyEditable(DUMMY);
                // With the cursor at the end, there are characters before it for a delete to
                // remove, and replace turns such a delete into a refill.
                Selection.setSelection(mEditable, mEditable.length());
            } else if (mEditable.length() == 0) {
                mEditable.append(DUMMY);
                Selection.setSelection(mEditable, DUMMY.length());
            }
            return mEditable;
        }
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Delegates to the base class, which applies the deletion through the editable and so
        // reaches MyEditable.replace.
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    private class MyEditable extends SpannableStringBuilder {

        MyEditable(final CharSequence source) {
            super(source);
        }

        @Override
        public SpannableStringBuilder replace(
                final int start, final int end, CharSequence tb, final int tbstart, final int tbend) {

            // Insertion: all content, including the filler, is replaced by the new text. Typing
            // "a" into the 1000 NULs leaves just "a".
            if (tbend > tbstart) {
                super.replace(0, length(), "", 0, 0);
                return super.replace(0, 0, tb, tbstart, tbend);
            } else if (end > start) {
                // a deletion refills the buffer with the placeholder text
                super.replace(0, length(), "", 0, 0);
                return super.replace(0, 0, DUMMY, 0, DUMMY.length());
            } else {
                // A replace that neither inserts nor deletes is passed through unchanged.
                return super.replace(start, end, tb, tbstart, tbend);
            }
        }
    }
}
