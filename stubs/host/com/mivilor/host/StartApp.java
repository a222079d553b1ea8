/*
 * Starts the app in its host, as a user opening it would: Robolectric boots FacebookApplication
 * and launches the launcher activity (MatcherActivity) with the phone's contacts from
 * stubs/host/contacts.txt and the Facebook servers' stand-in on its sample graph. It draws the
 * screen into target/start-screen.png and prints the texts on it, the activity's and those of any
 * dialog or activity shown over it.  Run: mvn -B test -Dtest=StartApp
 */
package com.mivilor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivilor.client.facetones.MatcherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FacebookServers servers = FacebookServers.start();
        try {
            // a phone with its SD card in
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ContactsStore.install();
            BufferedReader in = new BufferedReader(new FileReader("stubs/host/contacts.txt"));
            for (String line; (line = in.readLine()) != null;) {
                if (line.startsWith("#") || line.trim().isEmpty())
                    continue;
                String[] f = line.split("\\|");
                ContactsStore.addContact(f[0], Long.parseLong(f[1]), f[2], f[3]);
            }
            in.close();

            Application app = RuntimeEnvironment.getApplication();
            Activity screen = Robolectric.buildActivity(MatcherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            List<View> shown = new ArrayList<View>();
            shown.add(screen.getWindow().getDecorView());
            System.out.println("== " + screen.getClass().getSimpleName());
            printTexts(screen.getWindow().getDecorView());
            // an activity the screen opened over itself (the intro on a first start)
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Activity over = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("== " + over.getClass().getSimpleName());
                printTexts(over.getWindow().getDecorView());
                shown.add(over.getWindow().getDecorView());
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    System.out.println("== dialog");
                    printTexts(d.getWindow().getDecorView());
                    shown.add(d.getWindow().getDecorView());
                }
            }
            save(shown, new File("target/start-screen.png"));
        } finally {
            servers.stop();
        }
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }

    /** The first view fills the picture; each later one is drawn over it, centred. */
    private static void save(List<View> views, File file) throws Exception {
        View base = views.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(base.getWidth(), 1), Math.max(base.getHeight(), 1),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View v : views) {
            int save = canvas.save();
            canvas.translate((bitmap.getWidth() - v.getWidth()) / 2f, (bitmap.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restoreToCount(save);
        }
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen drawn into " + file);
    }
}
