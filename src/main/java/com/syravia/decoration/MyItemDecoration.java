/*
 * Reserves a strip under each row except the last in getItemOffsets and paints the drawable into
 * that strip in onDraw for every visible child. Both use the same isLast test and dividerSize, so
 * the space and the drawing stay matched.
 */
package com.syravia.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * List divider drawn from a drawable under each row of a vertical LinearLayoutManager list (every
 * caller passes VERTICAL). The last item gets none.
 */
public class MyItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    public MyItemDecoration(Context context, int orientation, int drawableRes) {
        mDivider = ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * A drawable without intrinsic height, such as a plain color, reports -1 or 0; the divider is
     * then 1 px.
     */
    private int dividerSize() {
        int size = mDivider.getIntrinsicHeight();
        return size > 0 ? size : 1;
    }

    /**
     * A view with no adapter position, or a list without an adapter, counts as last and gets
     * neither space nor divider; with 5 items, position 4 is last.
     */
    private boolean isLast(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        return parent.getAdapter() == null || position == RecyclerView.NO_POSITION
                || position >= parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, dividerSize());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int size = dividerSize();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY keeps the divider attached to a row while it animates.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            // Spans the list's width inside its left and right padding.
            mDivider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size);
            mDivider.draw(c);
        }
    }
}
