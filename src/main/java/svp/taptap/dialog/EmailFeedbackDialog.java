/*
 * Shows a feedback dialog with a multi-line text box and sends its text through an email app. The
 * positive button's real handler is set in show(), after the buttons exist, so an empty message
 * shows an error and keeps the dialog open. Non-empty text goes into a mailto SENDTO intent with
 * the subject field. The dialog is dismissed whether or not an email app is found. Each step sends
 * an event to the shared application tracker.
 */
package svp.taptap.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import svp.taptap.MyApplication;
import svp.taptap.R;

public class EmailFeedbackDialog extends AlertDialog {
    private EditText input;
    /**
     * Defaults to a string resource; it is public so a caller can replace it before the user taps
     * send.
     */
    public String subject;

    public EmailFeedbackDialog(Context context) {
        super(context);

        subject = getContext().getString(R.string.send_email_feedback);

        setupViews(context);
    }

    private void setupViews(Context context) {
        setTitle(context.getString(R.string.send_email_dialog_title));
        setMessage(context.getString(R.string.send_email_dialog_summary));

        // Input type, gravity and hint are set here, before setView adds the box to the dialog.
        input = new EditText(getContext());
        input.setInputType(EditorInfo.TYPE_CLASS_TEXT
                | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setGravity(Gravity.TOP);
        input.setHint(R.string.send_email_dialog_text);

        float dpRatio = context.getResources().getDisplayMetrics().density;
        // Converts 20 dp to pixels, e.g. density 2.0 gives 40 px of padding on the left, right and
        // bottom.
        int space = Math.round(20 * dpRatio);
        setView(input, space, 0, space, space);

        // With a null listener the negative button only closes the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.send_email_dialog_negative),
                (DialogInterface.OnClickListener) null);

        // Real click handling is attached in show() so the dialog stays open on empty input
        setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.send_email_dialog_positive),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    @Override
    public void show() {
        super.show();

        // getButton returns the button only after super.show(); setting a View click listener here
        // replaces AlertDialog's handler, so tapping no longer auto-dismisses.
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEmail();
                    }
                });

        trackEvent("show", null);

    }

    private void sendEmail() {
        trackEvent("send_email", null);

        if (TextUtils.isEmpty(input.getText())) {
            input.setError(getContext().getString(R.string.send_email_dialog_empty));
            trackEvent("send_email", "email_dialog_empty");
        } else {
            // SENDTO with a bare mailto URI limits the chooser to email apps; recipients go in
            // EXTRA_EMAIL.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"support@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, input.getText());

            try {
                trackEvent("send_email", "launch_activity");
                getContext().startActivity(emailIntent);
            } catch (ActivityNotFoundException ex) {
                // With no email app installed, the user sees a toast instead of a crash.
                trackEvent("send_email", "activity_not_found");
                Toast.makeText(getContext(), R.string.send_email_activity_not_found, Toast.LENGTH_LONG).show();
            }

            dismiss();
        }
    }

    private void trackEvent(String action, String label) {
        // A null label is passed for events that need none.
        MyApplication.tracker.send(new HitBuilders.EventBuilder().setCategory("SendEmailDialog").setAction(action).setLabel(label).build());
    }
}
