/*
 * A button that sets the bold Rotonda font from assets in each constructor, after super so the
 * view exists first.
 */
package com.bridetro.talkingsmeshariki.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class RotondaBoldButton extends Button implements CustomFontView {
  private void setupFont(Context context) {
    // Runs in all three constructors, so the font applies whether the view is built in code or
    // inflated from XML.
    setTypeface(Typeface.createFromAsset(context.getAssets(), ROTONDA_BOLD_PATH));
  }

  public RotondaBoldButton(Context context) {
    super(context);
    setupFont(context);
  }

  public RotondaBoldButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupFont(context);
  }

  public RotondaBoldButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupFont(context);
  }

}
