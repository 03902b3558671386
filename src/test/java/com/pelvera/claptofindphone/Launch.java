/*
 * Finds the activity that the manifest gives the launcher intent, starts it under Robolectric and
 * prints its class name, title and a tree of the visible views under the content root.
 * PhoneFinderTest also uses launcherIntent, so both open the app the same way. print walks the
 * hierarchy depth first, two spaces deeper per level. For each view it adds the id name, text and
 * content description where they exist.
 */
package com.pelvera.claptofindphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android's launcher does, and prints what the screen shows:
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * The launcher's intent, resolved from the manifest to the activity that it opens.
     */
    static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity gives null when the package declares no launcher activity, and this line
        // then throws.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // Makes the component explicit, so getComponent and Robolectric.buildActivity can use the
        // intent.
        return intent.setClassName(info.packageName, info.name);
    }

    @Test
    public void start() throws Exception {
        Intent intent = launcherIntent();
        // The class comes from the resolved name, so the activity started is whichever one the
        // manifest marks for the launcher.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, as a real launch would.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println(activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            // Only views with an id get a name; getResourceEntryName gives the entry without its
            // package or type.
            line += " " + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view.getContentDescription() != null) {
            line += " (image: " + view.getContentDescription() + ")";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
