/*
 * Turns raw GIF bytes into a drawable and shows it. On API 28 and up, ImageDecoder builds a
 * drawable that can animate; earlier versions decode a single still bitmap. startAnimation and the
 * detach hook act only when the current drawable is Animatable, so a still bitmap or a cleared
 * image is ignored. Callers set the bytes first, then start the animation.
 */
package es.talvera.android.oneclick.view.animatedgif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * ImageView that plays an animated GIF given as bytes, decoded by the platform's ImageDecoder (API
 * 28+; older versions show the first frame still). The animation stops when the view is detached
 * from the window.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the GIF data. Null or undecodable data shows nothing.
     */
    public void setBytes(byte[] bytes) {
        Drawable drawable = null;
        if (bytes != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    // ByteBuffer.wrap shares the array instead of copying it. A decode failure
                    // leaves drawable null, so the image is cleared rather than an exception
                    // escaping.
                    drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
                } catch (IOException e) {
                    drawable = null;
                }
            } else {
                // decodeByteArray returns null on undecodable data, which becomes a null drawable.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                drawable = (bitmap != null) ? new BitmapDrawable(getResources(), bitmap) : null;
            }
        }
        // Called even when drawable is null, so a previously shown image is removed.
        setImageDrawable(drawable);
    }

    /**
     * Starts the animation, if the image is animated.
     */
    public void startAnimation() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
        super.onDetachedFromWindow();
    }

}
