/*
 * Provides activity UI helpers: a full-screen waiting overlay, keyboard hiding, toasts, switch
 * tinting, theme switching through Aesthetic and menu title coloring. The largest, fillReminder,
 * binds a TimedReminder into a row view. It reads the current account ID from PreferenceUtils and
 * the user's time zone from the application singleton. It parses reminder dates with
 * DateUtils.parseFullDate, formats them in that zone, and replaces account IDs with display names
 * from the application's local contact list. The note toggle state lives in the row's own views,
 * so rebinding a reused view keeps it.
 */
package com.welbelia.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.aesthetic.Aesthetic;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.model.ReminderStatus;
import com.welbelia.mobile.model.ReminderType;
import com.welbelia.mobile.model.TimedReminder;
import com.welbelia.mobile.model.UserInfo;

import java.util.Date;

public class UIUtils {

    /**
     * Inflates the waiting layout with no parent and adds it over the activity's content at full
     * width and height; each call stacks another overlay, so callers keep the returned view to
     * hide or remove it.
     */
    public static View createWatingView(Activity aActivity){
        LayoutInflater inflater = aActivity.getLayoutInflater();
        View waitingView = inflater.inflate(R.layout.view_waiting
                , null);

        aActivity.addContentView(waitingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return waitingView;
    }

    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        // The window token comes from the focused view, so with nothing focused the keyboard is
        // left as is.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showToast(Activity act, String text)
    {
        Toast.makeText(act, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps a long toast up for about 4.5 seconds: the timer calls show on the same toast about
     * every 500 ms, roughly nine times over 4500 ms, and cancels it when the countdown ends.
     */
    public static void showToastLong(Activity act, String text)
    {
        final Toast toastToShow = Toast.makeText(act, text,Toast.LENGTH_LONG);

        // Set the countdown to display the toast
        CountDownTimer toastCountDown;
        toastCountDown = new CountDownTimer(4500, 500) {
            public void onTick(long millisUntilFinished) {
                toastToShow.show();
            }
            public void onFinish() {
                toastToShow.cancel();
            }
        };

        // Show the toast and starts the countdown
        toastToShow.show();
        toastCountDown.start();
    }

    /**
     * receivedTabActive picks how the sender label is built: on the received tab a Received
     * reminder reads "<date> at <time> from <sender>" and other types read "... to <name>"; off
     * that tab the label names the receiver with "to". Phone reminders always read "... from
     * Phone". When inReceiverList is false, the creation date is appended for reminders the
     * current account sent.
     */
    public static void fillReminder(View convertView, TimedReminder aReminder, boolean receivedTabActive, boolean inReceiverList) {
        // May be null when no account is saved; it is only passed to equals on the reminder's IDs,
        // so null simply never matches.
        String curAccountId = PreferenceUtils.getAccountId(WelbeLiaApplication.getInsance());
        // Its time zone is read in every branch that formats a date, so a current user must be set
        // before rows are bound.
        UserInfo curUserInfo = WelbeLiaApplication.getInsance().getCurrentUserInfo();

        TextView lblExclamation = (TextView) convertView.findViewById(R.id.lblExclamation);
        ImageView imgPhoneReminderLogo = (ImageView) convertView.findViewById(R.id.imgPhoneReminderLogo);
        ImageView imgPhoneReminderRepeat = (ImageView) convertView.findViewById(R.id.imgPhoneReminderRepeat);
        TextView lblSender = (TextView) convertView.findViewById(R.id.lblSender);
        TextView lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
        TextView lblNote = (TextView) convertView.findViewById(R.id.lblNote);
        RelativeLayout panAction = (RelativeLayout) convertView.findViewById(R.id.panAction);
        TextView lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);
        final TextView lblShowNote = (TextView) convertView.findViewById(R.id.lblShowNote);

        // INVISIBLE rather than GONE keeps the icons' space, so rows with and without them line
        // up.
        imgPhoneReminderLogo.setVisibility(aReminder.isPhoneReminder() ? View.VISIBLE : View.INVISIBLE);
        imgPhoneReminderRepeat.setVisibility(aReminder.isHasRecurring() && aReminder.isRecurring() ? View.VISIBLE : View.INVISIBLE);
        lblExclamation.setVisibility(aReminder.isUrgent() ? View.VISIBLE : View.INVISIBLE);

        String strSender = "";
        // Null when the stored text does not match the MM/dd/yyyy hh:mm a Z pattern; the non-phone
        // branches then blank the label.
        Date reminderDate = DateUtils.parseFullDate(aReminder.getReminderDate());
        if (aReminder.isPhoneReminder()) {
            strSender = String.format("%s at %s from %s", DateUtils.formatShortDate(reminderDate, curUserInfo.getTimezone())
                    , DateUtils.formatShortTime(reminderDate, curUserInfo.getTimezone()), "Phone");
        }
        else {
            if(receivedTabActive){
                strSender = aReminder.getSender();
                if(aReminder.getReminderType() == ReminderType.Received){
                    // The current account is shown as "Me"; other IDs become a contact's display
                    // name when the local contact list has them, or stay as the raw ID.
                    if(aReminder.getSender().equals(curAccountId)){
                        strSender = "Me";
                    }
                    else if (WelbeLiaApplication.getInsance().getLocalContactList().containsKey(aReminder.getSender())) {
                        EPContact aContact = WelbeLiaApplication.getInsance().getLocalContactList().get(aReminder.getSender());
                        strSender = aContact.getDisplayName();
                    }

                    if (reminderDate != null) {
                        strSender = String.format("%s at %s from %s", DateUtils.formatShortDate(reminderDate, curUserInfo.getTimezone())
                                ,DateUtils.formatShortTime(reminderDate, curUserInfo.getTimezone()), strSender);
                    }
                    else {
                        strSender = "";
                    }
                }
                else{
                    if (WelbeLiaApplication.getInsance().getLocalContactList().containsKey(aReminder.getReceiver())) {
                        EPContact aContact = WelbeLiaApplication.getInsance().getLocalContactList().get(aReminder.getReceiver());
                        strSender = aContact.getDisplayName();
                    }
                    if (reminderDate != null) {
                        strSender = String.format("%s at %s to %s", DateUtils.formatShortDate(reminderDate, curUserInfo.getTimezone())
                                , DateUtils.formatShortTime(reminderDate, curUserInfo.getTimezone()), strSender);
                    }
                    else {
                        strSender = "";
                    }
                }
            }
            else{
                // Off the received tab the label always names the receiver, with the same "Me" and
                // contact-name substitutions as the received branch.
                strSender = aReminder.getReceiver();
                if(aReminder.getReceiver().equals(curAccountId)){
                    strSender = "Me";
                }
                else if (WelbeLiaApplication.getInsance().getLocalContactList().containsKey(aReminder.getReceiver())) {
                    EPContact aContact = WelbeLiaApplication.getInsance().getLocalContactList().get(aReminder.getReceiver());
                    strSender = aContact.getDisplayName();
                }

                if (reminderDate != null) {
                    strSender = String.format("%s at %s to %s", DateUtils.formatShortDate(reminderDate, curUserInfo.getTimezone())
                            , DateUtils.formatShortTime(reminderDate, curUserInfo.getTimezone()), strSender);
                }
                else {
                    strSender = "";
                }
            }
        }

        // Reminders sent by the current account outside the receiver list gain the creation time,
        // giving "<label> on M/d/yy at h:mm a"; this is appended even when the label above was
        // blanked.
        if(aReminder.getSender().equals(curAccountId) && !inReceiverList){
            Date createdDate = DateUtils.parseFullDate(aReminder.getCreatedDate());
            strSender = String.format("%s on %s at %s", strSender
                    , DateUtils.formatShortDate(createdDate, curUserInfo.getTimezone())
                    , DateUtils.formatShortTime(createdDate, curUserInfo.getTimezone()));
        }
        lblSender.setText(strSender);

        // A negative difference means the reminder time has passed, so one minute ago gives -60000
        // ms and a red title; unparsable dates keep the normal color.
        if (reminderDate != null && (reminderDate.getTime() - new Date().getTime()) < 0) {
            lblTitle.setTextColor(Color.parseColor("#e74c3c")); // Alizarin
        } else {
            lblTitle.setTextColor(convertView.getResources().getColor(R.color.text_color_primary));
        }

        lblTitle.setText(aReminder.getTitle());

        // The background is chosen by completion first, then status; Sent and CloudAccepted share
        // one background. When nothing matches, the view keeps whatever background it already had.
        if (aReminder.isMarkAsCompleted()) {
            lblStatus.setBackgroundResource(R.drawable.completed_round_rect);
        }
        else if (aReminder.getStatus() == ReminderStatus.Ignored) {
            lblStatus.setBackgroundResource(R.drawable.ignored_round_rect);
        }
        else if (aReminder.getStatus() == ReminderStatus.Declined) {
            lblStatus.setBackgroundResource(R.drawable.declined_round_rect);
        }
        else if (aReminder.getStatus() == ReminderStatus.Sent || aReminder.getStatus() == ReminderStatus.CloudAccepted) {
            lblStatus.setBackgroundResource(R.drawable.cloud_accepted_round_rect);
        }
        else if (aReminder.getStatus() == ReminderStatus.Accepted) {
            lblStatus.setBackgroundResource(R.drawable.accepted_round_rect);
        }
        // Reset on every bind so a reused row does not keep the previous reminder's text color;
        // the completed branch below overrides it with dark gray.
        lblStatus.setTextColor(Color.WHITE);
        panAction.setVisibility(View.GONE);

        // Label precedence differs from the background chain: completed wins, then any nonzero
        // cancellation flag, which also replaces the background, then ignored, declined, accepted
        // (Accepted or CloudAccepted) and finally Sent.
        if (aReminder.isMarkAsCompleted()) {
            lblStatus.setText("COMPLETED");
            lblStatus.setTextColor(WelbeLiaApplication.getInsance().getResources().getColor(R.color.dark_gray_text));
        }
        else if(aReminder.getReminderCancelled() != 0){
            lblStatus.setBackgroundResource(R.drawable.cancelled_round_rect);
            lblStatus.setText("CANCELLED");
        }
        else if (aReminder.getStatus() == ReminderStatus.Ignored) {
            lblStatus.setText("IGNORED");
        }
        else if (aReminder.getStatus() == ReminderStatus.Declined) {
            lblStatus.setText("DECLINED");
        }
        else if (aReminder.getStatus() == ReminderStatus.CloudAccepted || aReminder.getStatus() == ReminderStatus.Accepted) {
            lblStatus.setText("ACCEPTED");
        }
        else if (aReminder.getStatus() == ReminderStatus.Sent && !aReminder.getSender().equals(curAccountId)) {
            // I am the receiver
            lblStatus.setText("PENDING");
            // Only this branch shows panAction.
            panAction.setVisibility(View.VISIBLE);
        }
        else if(aReminder.getStatus() == ReminderStatus.Sent && aReminder.getSender().equals(curAccountId)){
            // Sent by the current account and not yet accepted, so the action panel stays hidden.
            lblStatus.setText("SENDING");
        }

        // Whether the note is shown is kept only in lblShowNote's text: while it reads the
        // show-note string the note stays empty, so a reused row keeps its toggle state instead of
        // resetting.
        if(!TextUtils.isEmpty(aReminder.getNote())){
            lblShowNote.setVisibility(View.VISIBLE);
            lblNote.setVisibility(View.VISIBLE);
            if(WelbeLiaApplication.getInsance().getResources().getString(R.string.text_show_note).equals(lblShowNote.getText().toString())) {
                lblNote.setText("");
            }
            else{
                lblNote.setText(aReminder.getNote());
            }

            lblShowNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView btnView = (TextView)view;
                    // Each click flips the label between the show and hide strings and fills or
                    // clears the note to match.
                    if(WelbeLiaApplication.getInsance().getResources().getString(R.string.text_show_note).equals(btnView.getText().toString())){
                        btnView.setText(WelbeLiaApplication.getInsance().getResources().getString(R.string.text_hide_note));
                        lblNote.setText(aReminder.getNote());
                    }
                    else{
                        btnView.setText(WelbeLiaApplication.getInsance().getResources().getString(R.string.text_show_note));
                        lblNote.setText("");
                    }
                }
            });
        }
        else{
            lblShowNote.setVisibility(View.GONE);
            lblNote.setVisibility(View.GONE);
        }
    }

    /**
     * Tints a switch with fixed colors: the thumb is red when checked and white otherwise; the
     * track is red or black at alpha 0x4D (77 of 255, about 30 %) when checked or not.
     */
    public static void setSwitchColor(SwitchCompat aSwitch) {
        int thumbOffColor = Color.WHITE;

        int colorAccent = Color.RED;
        int thumbOnColor = colorAccent;
        // With RED = 0xFFFF0000 this gives 0x4DFF0000, the same translucency as the off track.
        int trackOnColor = Color.argb(0x4D, Color.red(colorAccent), Color.green(colorAccent), Color.blue(colorAccent));
        int trackOffColor = Color.parseColor("#4D000000");

        // The checked state set must come before the empty set: a ColorStateList uses the first
        // set that matches, and the empty set matches every state.
        DrawableCompat.setTintList(aSwitch.getThumbDrawable(),
                new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{},
                        },
                        new int[]{
                                thumbOnColor,
                                thumbOffColor,
                        }
                ));
        DrawableCompat.setTintList(aSwitch.getTrackDrawable(),
                new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{},
                        },
                        new int[]{
                                trackOnColor,
                                trackOffColor,
                        }
                ));
    }

    /**
     * aTheme must be non-null; it is lowercased and '/' becomes '_', so "Blue/Gray" becomes
     * "blue_gray" and resolves color_primary_blue_gray and color_accent_blue_gray. Any case of
     * "green" uses the built-in primary and accent colors instead.
     */
    public static void applyTheme(Context ctx, String aTheme) {
        aTheme = aTheme.toLowerCase();
        aTheme = aTheme.replace('/', '_');

        if ("green".equals(aTheme)) {
            Aesthetic.get()
                    .activityTheme(R.style.AppTheme)
                    .colorPrimaryRes(R.color.colorPrimary)
                    .colorAccentRes(R.color.colorAccent)
                    .colorStatusBarRes(R.color.colorPrimary)
                    .textColorPrimaryRes(R.color.text_color_primary)
                    .textColorSecondaryRes(R.color.text_color_secondary)
                    .colorIconTitleInactive(Color.WHITE)
                    .apply();
        }
        else {
            // Theme colors are looked up by name, e.g. color_primary_<theme>
            int colorPrimary = ctx.getResources().getIdentifier("color_primary_" + aTheme, "color", ctx.getPackageName());
            // getIdentifier returns 0 when no color resource has that name, so every theme name
            // passed here needs both resources defined.
            int colorAccent  = ctx.getResources().getIdentifier("color_accent_" + aTheme, "color", ctx.getPackageName());

            Aesthetic.get()
                    .activityTheme(R.style.AppTheme)
                    .colorPrimaryRes(colorPrimary)
                    .colorAccentRes(colorAccent)
                    .colorStatusBarRes(colorPrimary)
                    .textColorPrimaryRes(R.color.text_color_primary)
                    .textColorSecondaryRes(R.color.text_color_secondary)
                    .colorIconTitleInactive(Color.WHITE)
                    .apply();
        }
    }

    /**
     * The menu must contain menuID with a title; the whole title is wrapped in one
     * ForegroundColorSpan from 0 to its length, and any spans it had are dropped by toString.
     */
    public static void setMenuTextColor(Menu menu, int menuID, int color) {
        MenuItem menuItem = menu.findItem(menuID);
        SpannableString spannable = new SpannableString(menuItem.getTitle().toString());
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
        menuItem.setTitle(spannable);
    }
}
