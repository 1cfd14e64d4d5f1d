// Stand-in for ZLoading's ZLoadingView (library not served): a plain spinner, a ring of dots
// turning while the view is shown. Usable from XML layouts.
package com.zyao89.view.zloading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class ZLoadingView extends View {
    private static final int DOTS = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Z_TYPE type = Z_TYPE.ROTATE_CIRCLE;

    public ZLoadingView(Context context) {
        this(context, null);
    }

    public ZLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.GRAY);
    }

    void setType(Z_TYPE type) {
        this.type = type;
        invalidate();
    }

    void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float dot = Math.min(cx, cy) / 6f;
        float radius = Math.min(cx, cy) - dot;
        int step = (int) (SystemClock.uptimeMillis() / 100 % DOTS);
        int alpha = paint.getAlpha();
        switch (type) {
            case ROTATE_CIRCLE:
            default:
                for (int i = 0; i < DOTS; i++) {
                    double angle = 2 * Math.PI * i / DOTS;
                    paint.setAlpha(alpha * (1 + (i - step + DOTS) % DOTS) / DOTS);
                    canvas.drawCircle(cx + (float) (radius * Math.cos(angle)),
                            cy + (float) (radius * Math.sin(angle)), dot, paint);
                }
                break;
        }
        paint.setAlpha(alpha);
        if (isShown()) {
            postInvalidateDelayed(100);
        }
    }
}
