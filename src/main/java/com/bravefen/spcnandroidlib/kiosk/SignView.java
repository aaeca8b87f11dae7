/*
 * Finished strokes live in an offscreen white bitmap, and the stroke still under the finger lives
 * in mPath. onDraw paints the bitmap and then the path over it; on finger up the path is painted
 * into the bitmap and cleared. onSizeChanged must run before any stroke can be kept, since it
 * makes that bitmap and its canvas and sets the stroke width from the view width.
 */
package com.bravefen.spcnandroidlib.kiosk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad of Kiosk_Sign: finger strokes drawn black on an opaque white background (the
 * 1-bpp sign image takes Color.WHITE pixels as background). The stroke width follows the view
 * size, so the strokes still show once the view is scaled down to 128x64.
 */
public class SignView extends View {

    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private float mLastX, mLastY;
    private boolean mIsDraw = false;

    public SignView(Context context) {
        this(context, null);
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(4f);
    }

    /** True once something has been drawn. */
    public boolean isDraw() {
        return mIsDraw;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size, as before layout, keeps the old bitmap; Bitmap.createBitmap would throw on
        // it.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        // Old strokes are copied at the top-left, so a smaller view crops them and a larger one
        // adds white around them.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        mBitmap = bitmap;
        // Stroke width below, worked: 640 wide gives 640 / 128 * 2 = 10, and 150 wide gives 2.34,
        // raised to 4.
        mCanvas = canvas;
        // About two pixels of the 128-pixel-wide sign image.
        mPaint.setStrokeWidth(Math.max(4f, w / 128f * 2f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.reset();
                mPath.moveTo(x, y);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves toward the midpoint of the last and current points, with the last point
                // as control. From (0,0) to (10,20) the path ends at (5,10), which smooths the
                // stroke.
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                mLastX = x;
                mLastY = y;
                mIsDraw = true;
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                // Before the first size change there is no canvas, so the stroke is dropped when
                // the path is reset.
                if (mCanvas != null) {
                    mCanvas.drawPath(mPath, mPaint);
                }
                mPath.reset();
                // A tap without any movement also counts as drawn.
                mIsDraw = true;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
