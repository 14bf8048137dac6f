/*
 * Reads one label per line from an asset when the object is built. It then labels each bitmap by
 * three pixel statistics: the mean and the standard deviation of each pixel's grey level (the
 * integer average of red, green and blue), and summed red against summed blue. Only the first two
 * labels are ever returned.
 */
package com.example.orbitaldeliverydemo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain stand-in for the trained sky classifier, since no trained model can be had. It reads its
 * labels from assets/labels.txt (free_sky, then obstacle) and labels a crop from its pixels: the
 * first label when the crop is bright and even (mean brightness at least half of full scale, little
 * spread, blue not below red), the second otherwise.
 */
public class ImageClassifier {
    private static final String LABEL_PATH = "labels.txt";
    private static final int MIN_MEAN = 128;
    private static final int MAX_SPREAD = 24;

    private final List<String> labels = new ArrayList<>();

    /**
     * The asset needs at least two lines, or classifyFrame throws IndexOutOfBoundsException from
     * labels.get. Every line, blank ones included, becomes a label in file order.
     */
    public ImageClassifier(Activity activity) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(LABEL_PATH)));
        String line;
        while ((line = reader.readLine()) != null) {
            labels.add(line);
        }
        reader.close();
    }

    public String classifyFrame(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        long sum = 0;
        long sumSquares = 0;
        long red = 0;
        long blue = 0;
        for (int pixel : pixels) {
            int brightness = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
            sum += brightness;
            // A grey level is at most 255, so its square (65025) fits in an int. The sums are long
            // so that a large bitmap does not overflow them.
            sumSquares += brightness * brightness;
            red += Color.red(pixel);
            blue += Color.blue(pixel);
        }
        double mean = (double) sum / pixels.length;
        // The variance is the mean of the squares minus the square of the mean. Math.max keeps a
        // rounding result just below zero from turning the square root into NaN.
        double spread = Math.sqrt(Math.max(0, (double) sumSquares / pixels.length - mean * mean));

        // Example: every pixel rgb(150, 190, 235) gives grey 575 / 3 = 191, spread 0 and blue
        // above red, so index 0 is returned.
        boolean sky = mean >= MIN_MEAN && spread <= MAX_SPREAD && blue >= red;
        return labels.get(sky ? 0 : 1);
    }
}
