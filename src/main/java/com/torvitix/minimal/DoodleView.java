/*
 * The lock screen's sketchpad. While painting is on, finger strokes above the draw limit are drawn
 * into drawingBitmap; dirty marks a picture that LockActivity still has to save, and hasDrawing
 * whether anything is drawn. A stroke bumps BackgroundTask.generation, so a saved picture that
 * finishes loading after it is dropped by restoreBitmap.
 */
package com.torvitix.minimal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.launcher.BackgroundTask;

public class DoodleView extends View {
    public Bitmap drawingBitmap;
    public boolean dirty, hasDrawing, painting;
    public int drawLimit = Integer.MAX_VALUE;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setPainting(boolean painting) {
        this.painting = painting;
    }

    /** Strokes end at y = limit, above the controls below it. */
    public void setDrawLimit(int limit) {
        drawLimit = limit;
    }

    public void restoreBitmap(Bitmap bitmap, int generation) {
        if (generation != BackgroundTask.generation) return;
        // Before the first layout the view has no size: the picture keeps its own until bitmap()
        // sizes it to the view.
        if (getWidth() == 0) drawingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        else new Canvas(bitmap()).drawBitmap(bitmap, 0, 0, null);
        hasDrawing = true;
        invalidate();
    }

    /** Wipes the picture; the next save deletes the stored one. */
    public void clear() {
        if (drawingBitmap != null) drawingBitmap.eraseColor(0);
        hasDrawing = false;
        dirty = true;
        invalidate();
    }

    Bitmap bitmap() {
        if (drawingBitmap == null || drawingBitmap.getWidth() != getWidth() || drawingBitmap.getHeight() != getHeight()) {
            Bitmap old = drawingBitmap;
            drawingBitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            // A resize keeps what is drawn.
            if (old != null) new Canvas(drawingBitmap).drawBitmap(old, 0, 0, null);
        }
        return drawingBitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!painting) return false;
        float x = e.getX(), y = Math.min(e.getY(), drawLimit);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                BackgroundTask.generation++;
                path.reset();
                path.moveTo(x, y);
            }
            case MotionEvent.ACTION_MOVE -> path.lineTo(x, y);
            default -> {
                path.lineTo(x, y);
                new Canvas(bitmap()).drawPath(path, paint);
                path.reset();
                hasDrawing = true;
                dirty = true;
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawingBitmap != null) canvas.drawBitmap(drawingBitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }
}
