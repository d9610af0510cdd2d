/*
 * Each touch gesture becomes a Path paired with a Paint chosen at touch-down from the current mode
 * and colour. Strokes are kept in order and drawn over the optional background bitmap. Undo moves
 * the newest stroke to undone and redo moves it back; starting a new stroke or clearing empties
 * undone. getBitmapAsByteArray returns the loaded bytes untouched when nothing has been drawn, and
 * otherwise a PNG at the view's current size.
 */
package com.ralvatec.newmemo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Constant;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Finger drawing surface over an optional loaded PNG, with eraser, undo, redo and clear.
 */
public class CanvasView extends View {
    public enum Mode { DRAW, ERASER }

    public enum Drawer { PEN }

    public int paintStrokeColor = Color.BLACK;
    public int paintFillColor = Color.BLACK;
    private Mode mode = Mode.DRAW;
    private Drawer drawer = Drawer.PEN;
    private final List<Pair<Path, Paint>> strokes = new ArrayList<>();
    private final List<Pair<Path, Paint>> undone = new ArrayList<>();
    private Bitmap bitmap;
    private byte[] bitmapBytes;
    private float lastX, lastY;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setDrawer(Drawer drawer) {
        this.drawer = drawer;
    }

    public void drawBitmap(byte[] bytes) {
        bitmapBytes = bytes;
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        invalidate();
    }

    public byte[] getBitmapAsByteArray() {
        // With no strokes this returns the bytes given to drawBitmap, which are null after clear
        // or before any load.
        if (strokes.isEmpty()) return bitmapBytes;
        // Needs a laid-out view, since createBitmap throws when the width or height is 0. The
        // fresh bitmap starts transparent, so eraser strokes leave transparent pixels here without
        // a saveLayer.
        Bitmap out = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawContent(new Canvas(out));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored.
        out.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    /**
     * Also empties undone, so a clear cannot be undone.
     */
    public void clear() {
        strokes.clear();
        undone.clear();
        bitmap = null;
        bitmapBytes = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws into an offscreen layer so that eraser strokes, drawn with CLEAR, wipe only the
        // bitmap and strokes in that layer rather than whatever lies beneath the view.
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        drawContent(canvas);
        canvas.restoreToCount(count);
    }

    private void drawContent(Canvas canvas) {
        if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
        for (Pair<Path, Paint> stroke : strokes) canvas.drawPath(stroke.first, stroke.second);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo(x, y);
                strokes.add(new Pair<>(path, createPaint()));
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                // Smooths the line by using the previous point as the control point and the
                // midpoint of previous and current as the end; last (0,0) and now (10,4) give
                // quadTo(0,0,5,2).
                strokes.get(strokes.size() - 1).first.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                // Joins the last midpoint to the lift-off point, so the stroke ends where the
                // finger left the screen.
                strokes.get(strokes.size() - 1).first.lineTo(x, y);
                break;
        }
        // Updated after the switch so the next MOVE sees this event's point. Extra fingers'
        // pointer-down and pointer-up actions match no case and only move this point.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private Paint createPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Eraser paint gets no colour, because CLEAR removes pixels whatever the colour is.
        if (mode == Mode.ERASER) {
            paint.setStrokeWidth(AppPreferenceManager.getCanvasLineSize(Constant.ERASER_SIZE));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setStrokeWidth(AppPreferenceManager.getCanvasLineSize(Constant.LINE_SIZE));
            paint.setColor(paintStrokeColor);
        }
        return paint;
    }
}
