/*
 * Encodes a YuvImage to JPEG on the JVM: each pixel of the rectangle is turned from YUV to RGB,
 * then javax.imageio writes the picture at quality/100.
 */
package com.example.orbitaldeliverydemo.stubs;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * A plain stand-in for the phone's JPEG codec behind YuvImage.compressToJpeg, which Robolectric
 * leaves empty (it writes 0 bytes): the NV21 data of the given rectangle is turned to RGB and
 * encoded at the given quality with javax.imageio.
 */
@Implements(YuvImage.class)
public class JpegStandIn {
    @RealObject
    private YuvImage yuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // Unlike Android's YuvImage, which throws IllegalArgumentException for a quality outside 0
        // to 100, a rectangle outside the image or a null stream, this stub makes none of those
        // checks, and it reads the data as NV21 with rows of the image width whatever the format
        // and strides.
        byte[] data = yuvImage.getYuvData();
        int w = yuvImage.getWidth();
        int h = yuvImage.getHeight();
        BufferedImage picture = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = data[y * w + x] & 0xff;
                int vu = w * h + (y / 2) * w + (x / 2) * 2;
                int v = (data[vu] & 0xff) - 128;
                int u = (data[vu + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                picture.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(picture, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
