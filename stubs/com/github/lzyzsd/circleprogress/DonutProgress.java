// Stand-in for CircleProgress (com.github.lzyzsd:circleprogress) DonutProgress: not served as an artifact.
// Draws a grey ring with an arc over it for the progress (0 to 100), clockwise from the top.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;

    public DonutProgress(Context context) {
        super(context);
    }

    /**
     * XML attributes are ignored, unlike the library view, which styles itself from them.
     */
    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight()), stroke = side / 10;
        oval.set(stroke / 2, stroke / 2, side - stroke / 2, side - stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(76, 175, 80));
        canvas.drawArc(oval, -90, 360 * progress / 100, false, paint);
    }
}
