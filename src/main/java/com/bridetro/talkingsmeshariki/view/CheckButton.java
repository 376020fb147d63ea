/*
 * An image button for recording that shows one of two backgrounds by its checked state and can
 * blink between them. setChecked and stopBlinking both set the background from mIsChecked.
 * stopBlinking also cancels the self-rescheduling blink runnable, so the button ends on its steady
 * look.
 */
package com.bridetro.talkingsmeshariki.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.bridetro.talkingsmeshariki.R;

public class CheckButton extends ImageButton {
  private static final long BLINK_TIMEOUT = 300l;
  private boolean mIsChecked;

  /**
   * mIsHidden flips each tick, so a checked button shows its checked drawable every other tick.
   * Each tick reschedules itself every 300 ms until stopBlinking.
   */
  private Runnable mBlinkRunnable = new Runnable() {
    // Not reset by stopBlinking, so a restarted blink continues from its last phase.
    private boolean mIsHidden = false;

    @Override
    public void run() {
      mIsHidden = !mIsHidden;
      // An unchecked button gets the plain drawable in both phases, so blinking shows no change.
      setBackgroundResource(mIsChecked && !mIsHidden ? R.drawable.button_record_rec : R.drawable.button_record);
      postDelayed(this, BLINK_TIMEOUT);
    }
  };

  public CheckButton(Context context) {
    super(context);
  }

  public CheckButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CheckButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public boolean isChecked() {
    return mIsChecked;
  }

  public void setChecked(boolean isChecked) {
    mIsChecked = isChecked;
    setBackgroundResource(mIsChecked ? R.drawable.button_record_rec : R.drawable.button_record);
  }

  public void startBlinking() {
    post(mBlinkRunnable);
  }

  public void stopBlinking() {
    removeCallbacks(mBlinkRunnable);
    setBackgroundResource(mIsChecked ? R.drawable.button_record_rec : R.drawable.button_record);
  }
}
