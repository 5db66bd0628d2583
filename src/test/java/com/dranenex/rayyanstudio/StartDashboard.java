/*
 * Launches the dashboard activity under Robolectric with native graphics, lays its window out at a
 * fixed size, draws it into a bitmap and writes that bitmap to a PNG file whose path it prints.
 */
package com.dranenex.rayyanstudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: launches the dashboard and writes a picture of its screen.
 * Run with: mvn -q test -Dtest=StartDashboard -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDashboard {
    @Test
    public void start() throws Exception {
        DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
        View screen = activity.getWindow().getDecorView();
        // The decor view is measured exactly at 960 by 1410 pixels (320 and 470 times 3); without
        // measure and layout its size stays zero and createBitmap would reject it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(320 * 3, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470 * 3, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The "screenshot" system property picks the output path, else target/dashboard.png.
        File file = new File(System.getProperty("screenshot", "target/dashboard.png")).getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Dashboard picture: " + file);
    }
}
