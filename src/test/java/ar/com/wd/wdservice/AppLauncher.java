package ar.com.wd.wdservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way Android does, under Robolectric (not part of the test suite; the README
 * names the command). Optional: -Dsay="text" is sent as the SPEAK broadcast, as the settings
 * screen's volume test does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Host host = new Host();

        // the launcher opens the main screen
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // notification access is on: the system starts and binds the listener
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationListenerAccessGranted(new ComponentName(app, WDService.class), true);
        host.deliverStarts();
        if (host.service == null) {
            host.service = Robolectric.buildService(WDService.class).create();
        }
        host.service.bind();
        host.speechEngineReady();

        String say = System.getProperty("say");
        if (say != null && !say.isEmpty()) {
            app.sendBroadcast(new Intent("ar.com.wd.wdservice.SPEAK").setPackage(app.getPackageName())
                    .setClass(app, WDReceiver.class).putExtra(Intent.EXTRA_TEXT, say));
            host.idle();
            host.deliverStarts();
        }

        System.out.println("MAIN SCREEN: " + ((TextView) main.findViewById(R.id.mainText)).getText()
                + " | " + ((TextView) main.findViewById(R.id.commentText)).getText());
        System.out.println("APP SAYS: " + host.spoken());

        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT: target/main-screen.png");
        host.stop();
    }
}
