/*
 * Shows a message in a custom centered toast. The constructor builds the toast once from the small
 * message layout, and show may display it any number of times.
 */
package com.bridetro.talkingsmeshariki.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;

public class InformationPopup {

  private final Toast mToast;

  public InformationPopup(Context context, String message) {
    // The placeholder text never appears, since setView below replaces the default view.
    mToast = Toast.makeText(context.getApplicationContext(), "Debug toast", Toast.LENGTH_LONG);
    ViewGroup top = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.small_popup_message,
        null);
    TextView messageTextView = (TextView) top.findViewById(R.id.message);
    messageTextView.setText(message);
    mToast.setGravity(Gravity.CENTER, 0, 0);
    mToast.setView(top);
    mToast.setDuration(Toast.LENGTH_LONG);
  }

  public void show() {
    mToast.show();
  }
}
