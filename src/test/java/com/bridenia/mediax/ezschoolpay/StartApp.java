/*
 * Resolves the manifest's launcher activity and builds it with the launcher intent through create,
 * start and resume. It prints the text of every shown TextView under the window's decor view,
 * depth first. It then draws that view into a bitmap saved as target/screen.png. The class's
 * NATIVE graphics mode makes Robolectric render real pixels, so the saved picture shows the drawn
 * screen.
 */
package com.bridenia.mediax.ezschoolpay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: Robolectric opens the manifest's launcher activity against the
 * stand-in server, prints the texts on screen and saves a picture of it to target/screen.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // get(0) takes the first match and throws when there is none; LaunchTest checks that
        // exactly one exists.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + info.activityInfo.name + "; the screen shows:");
        print(root);
        // The bitmap takes the decor view's laid-out size. createBitmap throws if either side is
        // 0, so the activity must have been laid out.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A view that is not shown ends the walk for its whole subtree, since none of its
        // descendants can be shown either.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  [" + view.getClass().getSimpleName() + "] "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        // Buttons and edit texts are TextViews and print too; groups recurse in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
