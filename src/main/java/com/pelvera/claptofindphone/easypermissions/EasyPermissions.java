/*
 * Static helpers over the support library. hasPermissions checks each grant in turn.
 * requestPermissions narrows its list to the permissions still missing, then either asks at once
 * or first shows the rationale in a dialog whose OK button makes the same request.
 */
package com.pelvera.claptofindphone.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions through the support library.
 */
public class EasyPermissions {

    /**
     * True for an empty list; returns false at the first permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for those of perms that are not granted yet. Where Android says a rationale should be
     * shown for one of them, it is shown first and the request follows its OK button.
     */
    public static void requestPermissions(final Activity activity, String rationale,
                                          final int requestCode, String... perms) {
        List<String> missing = new ArrayList<>();
        boolean showRationale = false;
        for (String perm : perms) {
            if (!hasPermissions(activity, perm)) {
                missing.add(perm);
                // A single missing permission that Android says needs a rationale is enough to
                // show it before the whole missing list is requested.
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
            }
        }
        final String[] request = missing.toArray(new String[0]);
        if (!showRationale) {
            ActivityCompat.requestPermissions(activity, request, requestCode);
            return;
        }
        // The dialog has only an OK button; if it is dismissed any other way, no request is made.
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, request, requestCode);
                    }
                })
                .show();
    }
}
