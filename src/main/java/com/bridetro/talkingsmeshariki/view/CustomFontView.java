/*
 * Gives implementing views the asset path of the bold font they load.
 */
package com.bridetro.talkingsmeshariki.view;

public interface CustomFontView {
  public static final String ROTONDA_BOLD_PATH = "fonts/Rotonda-Bold.ttf";
}
