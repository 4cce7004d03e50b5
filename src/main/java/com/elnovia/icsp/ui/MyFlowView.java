/*
 * Builds a wrapping cloud of label buttons. setFlowLayout creates one styled Button per
 * CriticLabel, and onMeasure and onLayout then walk the children with the same rule: a button
 * starts a new row when it would pass the inner width, unless it is already first in its row. The
 * same spacing separates buttons within a row and rows from each other, and GONE children are
 * skipped in both passes. A click reports the button and its label's id.
 */
package com.elnovia.icsp.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elnovia.icsp.R;
import com.elnovia.icsp.beans.CriticLabel;

import java.util.List;

/**
 * Label cloud: one Button per CriticLabel ("content" or "content(amount)" when the amount is
 * positive), laid out left to right in rows that wrap at the view's width.
 *
 * Written in Java so that Kotlin listeners may declare the button parameter as Button or Button?.
 */
public class MyFlowView extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(Button btn, int lid);
    }

    /**
     * Spacing in pixels, used both between buttons in a row and between rows.
     */
    private final int spacing;

    public MyFlowView(Context context) {
        this(context, null);
    }

    public MyFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(8);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 3dp at density 1.5 gives 4.5 +
     * 0.5 = 5 px.
     */
    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Replaces the shown labels; a null list just clears them. */
    public void setFlowLayout(List<CriticLabel> labels, final OnItemClickListener listener) {
        // Previous buttons and their click listeners are dropped before the new labels are added.
        removeAllViews();
        if (labels == null) {
            return;
        }
        for (final CriticLabel label : labels) {
            final Button btn = new Button(getContext());
            // Null content shows as empty text. Content "Fast" with amount 3 reads "Fast(3)"; with
            // amount 0 it reads "Fast".
            String text = label.getLablecontent() == null ? "" : label.getLablecontent();
            if (label.getAmount() > 0) {
                text = text + "(" + label.getAmount() + ")";
            }
            btn.setText(text);
            btn.setAllCaps(false);
            btn.setTextColor(Color.BLACK);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            btn.setBackgroundResource(R.drawable.border_four_white);
            // Both the TextView and View minimums are zeroed, so short labels shrink to text plus
            // padding instead of Button's default minimum size.
            btn.setMinWidth(0);
            btn.setMinimumWidth(0);
            btn.setMinHeight(0);
            btn.setMinimumHeight(0);
            btn.setPadding(dp(10), dp(4), dp(10), dp(4));
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(btn, label.getLableid());
                    }
                }
            });
            addView(btn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width means no limit, so every button stays on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = maxWidth == Integer.MAX_VALUE
                ? Integer.MAX_VALUE : maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int totalHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // The x > 0 test keeps a button wider than the row on a row of its own instead of
            // leaving an empty row before it.
            if (x > 0 && x + cw > innerWidth) {
                totalHeight += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += cw;
            // The widest row is taken before the trailing spacing is added. For example, with an
            // inner width of 200 and three 80 px buttons, the third wraps (168 + 8 + 80 > 200),
            // and widest is 168.
            widest = Math.max(widest, x);
            x += spacing;
            rowHeight = Math.max(rowHeight, ch);
        }
        // The last row adds its height without spacing below it.
        totalHeight += rowHeight;
        int w = widest + getPaddingLeft() + getPaddingRight();
        int h = totalHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an EXACTLY or AT_MOST parent cap the wanted size.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The wrap test is rerun against the final right edge, which can differ from the width
        // offered to onMeasure.
        int innerRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // Mirrors onMeasure's test; x > getPaddingLeft() means the row already holds a button.
            if (x > getPaddingLeft() && x + cw > innerRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + cw, y + ch);
            x += cw + spacing;
            rowHeight = Math.max(rowHeight, ch);
        }
    }
}
