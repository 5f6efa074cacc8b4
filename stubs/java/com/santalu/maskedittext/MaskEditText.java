// Stand-in for MaskEditText: an EditText that formats the digits typed with a mask in which '#'
// stands for one digit and every other character is shown as it is.
package com.santalu.maskedittext;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class MaskEditText extends AppCompatEditText {
    private static final char DIGIT = '#';

    private String mMask;
    private boolean mFormatting;

    public MaskEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mFormatting) {
                    format(s);
                }
            }
        });
    }

    /**
     * A null or empty mask leaves the text as typed.
     */
    public void setMask(String mask) {
        mMask = mask;
        format(getText());
    }

    /**
     * The digits typed, without the mask's characters.
     */
    public String getRawText() {
        return digitsOf(getText());
    }

    private void format(Editable text) {
        if (mMask == null || mMask.isEmpty()) {
            return;
        }
        String digits = digitsOf(text);
        StringBuilder formatted = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mMask.length() && next < digits.length(); i++) {
            char c = mMask.charAt(i);
            if (c == DIGIT) {
                formatted.append(digits.charAt(next++));
            } else {
                // A mask character is shown only once a digit follows it
                formatted.append(c);
            }
        }
        if (!formatted.toString().equals(text.toString())) {
            mFormatting = true;
            text.replace(0, text.length(), formatted);
            mFormatting = false;
        }
        setSelection(text.length());
    }

    private static String digitsOf(CharSequence text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digits.append(text.charAt(i));
            }
        }
        return digits.toString();
    }
}
