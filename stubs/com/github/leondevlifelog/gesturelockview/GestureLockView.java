// Stand-in for leondevlifelog's GestureLockView (not served here): a plain 3x3 pattern-lock View.
package com.github.leondevlifelog.gesturelockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GestureLockView extends View {
    private static final int MIN_POINTS = 4;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> pattern = new ArrayList<>();
    private final boolean[] selected = new boolean[9];
    private OnCheckPasswordListener listener;
    private float touchX;
    private float touchY;
    private boolean tracking;

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.GRAY);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(6f * getResources().getDisplayMetrics().density);
    }

    public void setOnCheckPasswordListener(OnCheckPasswordListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dotRadius();
        for (int i = 1; i < pattern.size(); i++) {
            int from = pattern.get(i - 1);
            int to = pattern.get(i);
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
        }
        if (tracking && !pattern.isEmpty()) {
            int last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            canvas.drawCircle(centerX(i), centerY(i), radius, selected[i] ? selectedPaint : dotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                tracking = true;
                track(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        track(event.getHistoricalX(h), event.getHistoricalY(h));
                    }
                    track(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    track(event.getX(), event.getY());
                    finishPattern();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void track(float x, float y) {
        touchX = x;
        touchY = y;
        float hitRadius = hitRadius();
        for (int i = 0; i < 9; i++) {
            if (selected[i]) continue;
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                selected[i] = true;
                pattern.add(i);
            }
        }
    }

    private void finishPattern() {
        StringBuilder password = new StringBuilder();
        for (int index : pattern) {
            password.append(index);
        }
        int count = pattern.size();
        clearPattern();
        invalidate();
        if (listener == null) return;
        if (count >= MIN_POINTS) {
            listener.onSuccess(password.toString());
        } else {
            listener.onError("Connect at least 4 points");
        }
    }

    private void clearPattern() {
        pattern.clear();
        for (int i = 0; i < 9; i++) {
            selected[i] = false;
        }
        tracking = false;
    }

    private float cellWidth() {
        return getWidth() / 3f;
    }

    private float cellHeight() {
        return getHeight() / 3f;
    }

    private float centerX(int index) {
        return cellWidth() * (index % 3) + cellWidth() / 2f;
    }

    private float centerY(int index) {
        return cellHeight() * (index / 3) + cellHeight() / 2f;
    }

    private float hitRadius() {
        return Math.min(cellWidth(), cellHeight()) / 3f;
    }

    private float dotRadius() {
        return Math.min(cellWidth(), cellHeight()) / 6f;
    }

    public interface OnCheckPasswordListener {
        void onSuccess(String password);

        void onError(String error);
    }
}
