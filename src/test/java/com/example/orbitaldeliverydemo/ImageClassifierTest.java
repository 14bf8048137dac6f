/*
 * Builds 224 by 224 bitmaps and checks the label returned for each case. The classifier's labels
 * are read from the test app's assets.
 */
package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stand-in classifier's rule: bright, even and not redder than blue is free sky. */
@RunWith(RobolectricTestRunner.class)
public class ImageClassifierTest {
    private static Bitmap crop(int even, int other) {
        int[] pixels = new int[224 * 224];
        for (int i = 0; i < pixels.length; i++) {
            // Builds a checkerboard of 16-pixel squares from the parity of row/16 plus column/16.
            // Since 224 / 16 = 14 squares a side, each colour covers exactly half.
            pixels[i] = (i / 224 / 16 + i % 224 / 16) % 2 == 0 ? even : other;
        }
        return Bitmap.createBitmap(pixels, 224, 224, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void labelsSkyDarkNoisyAndRedCrops() throws Exception {
        ImageClassifier classifier = new ImageClassifier(Robolectric.buildActivity(Activity.class).get());
        int sky = Color.rgb(150, 190, 235);
        assertEquals("free_sky", classifier.classifyFrame(crop(sky, sky)));
        // Grey (40 + 50 + 70) / 3 = 53, which is below 128.
        assertEquals("obstacle", classifier.classifyFrame(crop(Color.rgb(40, 50, 70), Color.rgb(40, 50, 70))));
        // Greys 255 and 90 cover half each: the mean is 172.5, but the spread of 82.5 is above 24.
        assertEquals("obstacle", classifier.classifyFrame(crop(Color.WHITE, Color.rgb(90, 90, 90))));
        // Even and bright (grey 190), but blue 150 is below red 240.
        assertEquals("obstacle", classifier.classifyFrame(crop(Color.rgb(240, 180, 150), Color.rgb(240, 180, 150))));
    }
}
