/*
 * Builds two full-screen translucent popups for activity-managed dialogs: an alert about refilling
 * coins via YouTube and a confirmation for a coin refill method. Both close through removeDialog
 * with a fixed id, so they rely on being shown under those ids.
 */
package com.bridetro.talkingsmeshariki.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.DialogIds;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.coins.RefillMethod;
import com.bridetro.talkingsmeshariki.dialog.CustomDialog;

public class DialogFactory {
  public static Dialog getYouTubeUploadAlert(final Activity activity, Bundle arguments) {
    CustomDialog dialog = new CustomDialog(activity,
        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

    LayoutInflater inflater = LayoutInflater.from(activity);
    View alertContent = inflater.inflate(R.layout.small_popup_alert, null);
    dialog.setContentView(alertContent);
    // Cancelable, so the back key closes it as well as the OK button.
    dialog.setCancelable(true);
    ((TextView) alertContent.findViewById(R.id.message)).setText(R.string.coin_refill_via_youtube_confirmation_message);

    Button okButton = (Button) alertContent.findViewById(R.id.ok);
    okButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // This must match the id the activity used to show this dialog. removeDialog also discards
        // the cached instance.
        activity.removeDialog(DialogIds.YOUTUBE_UPLOAD_ALERT);
      }
    });
    return dialog;
  }

  /**
   * Cancel only dismisses, which for an activity-managed dialog keeps the instance cached for the
   * next showDialog. OK removes the dialog and starts the refill.
   */
  public static Dialog getMarketFeedBackConfirmationDialog(CoinRefillActivity activity,
      RefillMethod refillMethod, RefillManager refillManager) {
    final CustomDialog dialog = new CustomDialog(activity,
        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

    LayoutInflater inflater = LayoutInflater.from(activity);
    View alertContent = inflater.inflate(R.layout.small_popup_confirmation, null);
    dialog.setContentView(alertContent);
    dialog.setCancelable(true);

    Button okButton = (Button) alertContent.findViewById(R.id.ok);
    Button cancelButton = (Button) alertContent.findViewById(R.id.cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    okButton.setOnClickListener(new OkHandler(activity, refillMethod, refillManager));
    return dialog;
  }

  /**
   * Named OK listener that holds the activity, method and manager, so a click can close the dialog
   * and start that refill method.
   */
  private static final class OkHandler implements View.OnClickListener {
    private final RefillMethod mRefillMethod;
    private final RefillManager mRefillManager;
    private final Activity mActivity;

    public OkHandler(Activity activity, RefillMethod refillMethod, RefillManager refillManager) {
      mRefillMethod = refillMethod;
      mRefillManager = refillManager;
      mActivity = activity;
    }

    public void onClick(View v) {
      // This must match the id this confirmation dialog was shown under, or the dialog stays cached.
      mActivity.removeDialog(DialogIds.SMALL_CONFIRMATION);
      // The dialog is removed before the refill launches, so it is gone whatever launch does next.
      mRefillManager.launch(mRefillMethod);
    }
  }
}
