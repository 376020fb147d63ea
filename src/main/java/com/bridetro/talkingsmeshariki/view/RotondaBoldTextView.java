/*
 * A text view that sets the bold Rotonda font from assets in each constructor, so instances built
 * in code and inflated from XML both get it.
 */
package com.bridetro.talkingsmeshariki.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotondaBoldTextView extends TextView implements CustomFontView {
  private void setupFont(Context context) {
    // The path is the asset-relative one inherited from CustomFontView.
    setTypeface(Typeface.createFromAsset(context.getAssets(), ROTONDA_BOLD_PATH));
  }

  public RotondaBoldTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupFont(context);
  }

  public RotondaBoldTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupFont(context);
  }

  public RotondaBoldTextView(Context context) {
    super(context);
    setupFont(context);
  }
}
