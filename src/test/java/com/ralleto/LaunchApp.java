/*
 * Resolves the launcher activity from the manifest and starts it on a 360 by 640 dp xhdpi screen
 * with startStandIns running. It renders the window into a PNG and prints every shown, non-empty
 * text. The class comes from package-manager resolution, so changing the manifest's launcher
 * changes what is shown.
 */
package com.ralleto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): opens the activity that the manifest's launcher intent resolves to,
 * as a phone's launcher would, saves the screen to target/screen.png and prints its visible texts.
 * Its name keeps it out of plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        TestSupport.startStandIns();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // The explicit component makes the started intent carry action, category and class
        // together, as a launcher's does.
        launcher.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // A condition that holds at once still idles the main looper a single time, so work the
        // activity posted during setup runs before the screen is drawn.
        TestSupport.waitFor(() -> true);

        View root = activity.getWindow().getDecorView();
        // setup has laid the decor view out, so its size is the configured screen in pixels: xhdpi
        // scales by 2, so 360 dp gives 720 pixels wide.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + resolved.activityInfo.name + " (saved to target/screen.png)");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown also fails when a parent is hidden, so with empty texts left out only what a
        // user sees is printed.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
