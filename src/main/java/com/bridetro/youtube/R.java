package com.bridetro.youtube;

public final class R {
  public static final class string {
    public static final int youtube_share_youtube_link_via= 0x7f0d011b;
    public static final int progress_uploading_youtube = 0x7f0d00d0;
    public static final int youtube_upload_auth_error = 0x7f0d011c;
    public static final int youtube_upload_general_error = 0x7f0d011e;
    public static final int upload_dialog_title = 0x7f0d00e8;
    public static final int youtube_upload_button_text = 0x7f0d011d;
    public static final int hint_password = 0x7f0d0064;
    public static final int hint_username = 0x7f0d0066;
    public static final int hint_title = 0x7f0d0065;
    public static final int hint_description = 0x7f0d0063;
  }

  public static final class drawable {
    public static final int youtube= 0x7f020136;
    public static final int icon= 0x7f020093;
  }
 
  public static final class layout {
      public static final int main = 0x7f03001a;
  }
 }
