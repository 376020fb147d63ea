/*
 * Shows a centered toast announcing a coin reward, built once in the constructor from a custom
 * layout and displayed by show.
 */
package com.bridetro.talkingsmeshariki.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;

public class MoneyBonusPopup {

  private final Toast mToast;

  public MoneyBonusPopup(Context context, int reward) {
    mToast = Toast.makeText(context.getApplicationContext(), "Debug toast", Toast.LENGTH_LONG);
    ViewGroup top = (ViewGroup) LayoutInflater.from(context).inflate(
        R.layout.coin_bonus_popup_layout, null);
    TextView messageTextView = (TextView) top.findViewById(R.id.caption);
    // The caption is the coin price pattern formatted with reward and prefixed with a plus sign
    // and a space. The result then passes through String.format again with no arguments.
    String message = "+ " + String.format(context.getString(R.string.coins_price_pattern, reward));
    messageTextView.setText(message);
    mToast.setGravity(Gravity.CENTER, 0, 0);
    mToast.setView(top);
    // A raw duration value, neither LENGTH_SHORT (0) nor LENGTH_LONG (1).
    mToast.setDuration(2);
  }

  public void show() {
    mToast.show();
  }
}
