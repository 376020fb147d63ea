/*
 * A bold Rotonda text view that also draws a line through its text, set after the parent
 * constructor has applied the font.
 */
package com.bridetro.talkingsmeshariki.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

public class StrikedTextView extends RotondaBoldTextView {
  private void setupStrike() {
    // OR-ing keeps the paint flags already set and adds only strike-through.
    setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
  }

  public StrikedTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupStrike();
  }

  public StrikedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupStrike();
  }

  public StrikedTextView(Context context) {
    super(context);
    setupStrike();
  }
}
