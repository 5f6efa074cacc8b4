/*
 * Text field that shows each chosen Receiver as a separate token view holding its name and a
 * trailing comma, and turns typed text into a Friend receiver when the library asks for a default
 * object.
 */
package com.welbelia.mobile.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbelia.mobile.R;
import com.welbelia.mobile.model.Receiver;
import com.welbelia.mobile.model.ReceiverType;
import com.tokenautocomplete.TokenCompleteTextView;

public class ReceiversCompletionView extends TokenCompleteTextView<Receiver> {
    public ReceiversCompletionView(Context context) {
        super(context);
    }

    public ReceiversCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReceiversCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View getViewForObject(Receiver receiver) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false supplies layout parameters without adding the
        // view; the cast throws if the layout's root is not a TokenTextView.
        TokenTextView view = (TokenTextView)l.inflate(R.layout.receiver_token, (ViewGroup)getParent(), false);
        ((TextView)view.findViewById(R.id.lblName)).setText(receiver.getName());
        ((TextView)view.findViewById(R.id.lblSeparator)).setText(",");
        return view;
    }

    @Override
    protected Receiver defaultObject(String completionText) {
        // The typed text fills both string arguments, so typing "sam" yields a Receiver built from
        // "sam", "sam" and Friend.
        return new Receiver(completionText, completionText, ReceiverType.Friend);
    }
}
