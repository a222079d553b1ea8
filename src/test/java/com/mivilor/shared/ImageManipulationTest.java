package com.mivilor.shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ViewFlipper;

import com.mivilor.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The picture transitions AnimationSession waits on: each is drawn by the view until it ends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManipulationTest {

    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void eachTransitionRunsFromOnePictureToTheNext() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(R.layout.animation);
        screen.findViewById(R.id.viewflipper).setVisibility(android.view.View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        AnimationSession session = new AnimationSession(screen, (ViewFlipper) screen.findViewById(R.id.viewflipper),
                (ImageManipulation) screen.findViewById(R.id.view1), (ImageManipulation) screen.findViewById(R.id.view2), false);
        session.pictures = new Bitmap[] { solid(Color.RED), solid(Color.BLUE) };
        for (int style = 0; style < 4; style++) {
            ImageManipulation view = session.curView;
            Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            int x = view.getWidth() / 2, y = view.getHeight() / 2, draws = 0;
            int start = session.currentPicture;
            assertEquals(100, session.bitmapTransformationAnimation(style));
            while (session.bitmapTransformationAnimation(style) != 1000) {
                view.draw(new Canvas(shot));
                draws++;
                if (draws == 1)
                    System.out.println(style + " first " + Integer.toHexString(shot.getPixel(x, y)) + " " + Integer.toHexString(shot.getPixel(x / 4, y / 4)));
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(style + " draws " + draws + " value " + view.getAnimValue() + " " + Integer.toHexString(shot.getPixel(x, y)) + " " + Integer.toHexString(shot.getPixel(x / 4, y / 4)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, view.getAnimValue());
            assertEquals(1 - start, session.currentPicture);
        }
        session.keepShowingAnimations = false;
    }
}
