package com.fenvitor.player.rfa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.main.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (`mvn test -Plaunch`): starts the content server stand-in and the app from its launch intent,
 * runs until the stations are shown, prints the view tree with its texts and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppHost.startServer();
        MainActivity activity = AppHost.launchWithStations();
        AppHost.idleUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
        View root = activity.getWindow().getDecorView();
        System.out.println(AppHost.dump(root, ""));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
