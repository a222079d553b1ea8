package com.mivilor.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import com.mivilor.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * AnimationSession's slideshow goes on step by step, and the four picture transitions it waits on
 * are drawn by the view until they end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManipulationTest {

    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** A session on a screen with the animation views, as the preview makes it. */
    private static AnimationSession session() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(R.layout.animation);
        screen.findViewById(R.id.viewflipper).setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        return new AnimationSession(screen, (ViewFlipper) screen.findViewById(R.id.viewflipper),
                (ImageManipulation) screen.findViewById(R.id.view1), (ImageManipulation) screen.findViewById(R.id.view2), false);
    }

    /** Waits until the session's timer has posted a step to the main thread. */
    private static void awaitStep() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no step", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void slideshowGoesOnWhenAStepEndsBeforeTheTimerWaitsForIt() throws Exception {
        AnimationSession session = session();
        synchronized (session.waitLock) {
            session.kickOffAnimation(RuntimeEnvironment.getApplication().getCacheDir());
            // The timer thread has posted the first step and is held before it waits, as when it
            // is descheduled; the step runs and ends meanwhile.
            awaitStep();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // after the first step's time, the next one comes
        awaitStep();
        session.keepShowingAnimations = false;
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void circleClockCurtainAndShutterEachEndOnTheNextPicture() {
        AnimationSession session = session();
        int[] colors = { Color.RED, Color.BLUE };
        session.pictures = new Bitmap[] { solid(colors[0]), solid(colors[1]) };
        for (int style = 0; style < 4; style++) {
            // As each step of the session's timer begins: the shown view becomes the current one.
            session.curView.setUseAlphaMask(false);
            session.switchViews();
            ImageManipulation view = session.curView;
            Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            int from = colors[session.currentPicture], to = colors[1 - session.currentPicture];
            int w = view.getWidth(), h = view.getHeight(), draws = 0;
            assertEquals(100, session.bitmapTransformationAnimation(style));
            while (session.bitmapTransformationAnimation(style) != 1000) {
                view.draw(new Canvas(shot));
                if (++draws == 1) {
                    // At first the next picture shows only in the middle, or at the tops of the slats.
                    assertEquals("style " + style, from, shot.getPixel(w / 2 - h / 2 + 2, h / 8 - 2));
                }
                assertTrue(draws < 60);
            }
            assertEquals(to, shot.getPixel(w / 2, h / 2));
            assertEquals(to, shot.getPixel(w / 2 - h / 3, h / 6));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, view.getAnimValue());
        }
        session.keepShowingAnimations = false;
    }
}
