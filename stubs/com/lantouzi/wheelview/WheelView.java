// Stand-in for the WheelView library (served by no registry): a small horizontal picker that shows the
// items, marks the selected one and reports the item that the user taps.
package com.lantouzi.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's wheel, which can be dragged and flung, this stub moves only on a tap,
 * choosing the item under the finger relative to the centred selection.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    public interface OnWheelItemSelectedListener {
        void onWheelItemSelected(int position);
    }

    private List<String> items = new ArrayList<>();
    private int selectedIndex = 0;
    private OnWheelItemSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * getResources().getDisplayMetrics().density);
    }

    public void setItems(List<String> items) {
        this.items = items;
        invalidate();
    }

    public List<String> getItems() {
        return items;
    }

    public void selectIndex(int index) {
        selectedIndex = index;
        invalidate();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }

    private float itemWidth() {
        return getWidth() / (float) VISIBLE_ITEMS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < items.size(); i++) {
            float x = getWidth() / 2f + (i - selectedIndex) * itemWidth();
            paint.setColor(i == selectedIndex ? Color.rgb(0, 150, 136) : Color.GRAY);
            paint.setFakeBoldText(i == selectedIndex);
            canvas.drawText(items.get(i), x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !items.isEmpty()) {
            int index = selectedIndex + Math.round((event.getX() - getWidth() / 2f) / itemWidth());
            selectIndex(Math.max(0, Math.min(items.size() - 1, index)));
            if (listener != null) {
                listener.onWheelItemSelected(selectedIndex);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
