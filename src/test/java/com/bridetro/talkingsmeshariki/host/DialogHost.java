package com.bridetro.talkingsmeshariki.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host harness: an activity's managed dialogs as Android runs them. Robolectric's ShadowActivity
 * keeps its own map instead: showDialog builds dialogs with onCreateDialog(id) only, and
 * removeDialog forgets a dialog without dismissing it. Here the platform's own showDialog and
 * removeDialog run (onCreateDialog(id, args), onPrepareDialog, dismiss on remove). Use with
 * {@code @Config(shadows = DialogHost.class)}.
 */
@Implements(Activity.class)
public class DialogHost extends ShadowActivity {

    /**
     * The activity whose platform dialog methods run.
     */
    @RealObject
    private Activity activity;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // @Direct runs Activity's own code rather than this shadow, so the call does not come back
        // here.
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void showDialog(int id) {
        // On Android, showDialog(id) is showDialog(id, null), so both paths reach
        // onCreateDialog(id, args).
        showDialog(id, null);
    }

    @Override
    @Implementation
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, activity).dismissDialog(id);
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
