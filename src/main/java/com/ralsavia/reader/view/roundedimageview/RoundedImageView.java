/*
 * Draws a BitmapDrawable as a centre-cropped circle whose diameter is the smaller side of the
 * padded content area. Anything else, or an empty bitmap or area, falls back to ImageView's normal
 * drawing.
 */
package com.ralsavia.reader.view.roundedimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws its bitmap as a circle filling the smaller side of the view, centre-cropped. Other
 * drawables are drawn as usual.
 */
public class RoundedImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // This guard also prevents dividing by a zero bitmap side in the scale below.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }

        float diameter = Math.min(width, height);
        // Scaling the shorter bitmap side to the diameter makes the circle fully covered. A
        // 400x300 bitmap in a 100 pixel circle gets scale 1/3, or 133.3x100.
        float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
        float left = getPaddingLeft() + (width - diameter) / 2f;
        float top = getPaddingTop() + (height - diameter) / 2f;

        // CLAMP repeats edge pixels, although the centred crop keeps the circle inside the scaled
        // bitmap.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shaderMatrix.setScale(scale, scale);
        // Centres the scaled bitmap on the circle. In the example above, x moves by (100 - 133.3)
        // / 2, about -16.7, so equal parts are cropped on each side.
        shaderMatrix.postTranslate(left + (diameter - bitmap.getWidth() * scale) / 2f,
                top + (diameter - bitmap.getHeight() * scale) / 2f);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);

        float radius = diameter / 2f;
        canvas.drawCircle(left + radius, top + radius, radius, paint);
    }
}
