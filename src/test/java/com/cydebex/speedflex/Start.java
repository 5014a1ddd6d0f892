package com.cydebex.speedflex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): launches the app under Robolectric as Android's launcher does, lets the
 * splash parse the OUI asset and hand over, allows the permissions as a user would, and writes a
 * picture of the splash and of each tab under target/start/. Not part of the default test run.
 */
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        out.mkdirs();
        SpeedFlexSplash splash = startSplash();
        picture(splash, new File(out, "1-splash.png"));
        MeterActivity meter = handOver(splash);
        ((Button) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.agree)).performClick();
        settle(500);
        picture(meter, new File(out, "2-run-test.png"));
        tapTab(meter, 0);
        settle(400);
        picture(meter, new File(out, "3-configuration.png"));
        tapTab(meter, 2);
        settle(400);
        picture(meter, new File(out, "4-reports.png"));
        System.out.println("Pictures written to " + out.getAbsolutePath());
    }

    static void picture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream png = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
    }
}
