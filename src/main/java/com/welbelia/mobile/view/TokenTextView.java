package com.welbelia.mobile.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbelia.mobile.R;

/**
 * One receiver token in the "To" box (layout receiver_token): the name (lblName) and its
 * separator (lblSeparator). A tapped token is selected, shown by a light accent behind its name.
 */
public class TokenTextView extends LinearLayout {
    private TextView mLblName;

    public TokenTextView(Context context) {
        super(context);
    }

    public TokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TokenTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLblName = (TextView) findViewById(R.id.lblName);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (mLblName != null) {
            // An alpha of 60 of 255 gives the accent at about a quarter of its strength.
            int color = selected ? ColorUtils.setAlphaComponent(getResources().getColor(R.color.colorAccent), 60) : Color.TRANSPARENT;
            mLblName.setBackgroundColor(color);
        }
    }
}
