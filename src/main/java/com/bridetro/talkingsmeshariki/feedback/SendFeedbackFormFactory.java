/*
 * Builds a full-screen translucent dialog from the feedback_form layout, with a title, a text
 * field, a send button and a close button. Each button reports to the listener first and then
 * dismisses the dialog, so the listener always sees the result before the dialog closes.
 */
package com.bridetro.talkingsmeshariki.feedback;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.dialog.CustomDialog;

public class SendFeedbackFormFactory {

    public static interface SendFeedbackFormListener {
        void onSend(String message);

        void onCancel();
    }


    /**
     * The listener must be non-null, since both click handlers call it without a check.
     */
    public static final Dialog getDialog(Context context, String title,
                                         final SendFeedbackFormListener listener) {
        final Dialog dialog = new CustomDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.feedback_form);

        final TextView feedbackTitle = (TextView)dialog.findViewById(R.id.feedback_title);
        feedbackTitle.setText(title);

        final EditText feedbackContent = (EditText)dialog.findViewById(R.id.feedback_content);
        final Button feedbackSendButton = (Button)dialog.findViewById(R.id.btn_feedback_send);

        final ImageButton closeButton = (ImageButton)dialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports onCancel and does not call onSend, so the typed text is
                // discarded.
                listener.onCancel();
                dialog.dismiss();
            }
        });

        feedbackSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed and may be an empty string; nothing here checks it.
                listener.onSend(feedbackContent.getText().toString());
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
