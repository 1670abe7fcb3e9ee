/*
 * A Robolectric shadow for Activity whose showDialog(int, Bundle) skips ShadowActivity's version.
 * It passes the call, through a reflector interface, straight to the framework code of the real
 * activity.
 */
package com.veldanor;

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
 * Robolectric's showDialog asks only for onCreateDialog(int), which Main leaves alone; this one
 * runs Android's own showDialog, which asks for onCreateDialog(int, Bundle) as a device does.
 */
@Implements(Activity.class)
public class ShowDialogShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // @Direct makes the reflector call Activity's own method; without it the call would come
        // back to this shadow again.
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
