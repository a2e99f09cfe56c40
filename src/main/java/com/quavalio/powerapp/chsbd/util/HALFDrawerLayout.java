/*
 * Measures children the way FullDrawerLayout does, except that a quarter of the parent width is
 * added to a left or right drawer's margins when its width spec is worked out. Content children
 * with no gravity still get the exact parent size minus their margins, and drawer height holds
 * back only the margins. The parent must arrive with EXACTLY specs, and a child with no usable
 * gravity throws.
 */
package com.quavalio.powerapp.chsbd.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class HALFDrawerLayout
        extends DrawerLayout {
    public HALFDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * NO_GRAVITY (0) identifies the content view, which is sized to fill the parent.
     */
    boolean hasNoGravity(View drawerView) {
        return ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
    }

    /**
     * START and END are resolved against the layout direction before the horizontal bits are
     * tested, so right-to-left layouts still match.
     */
    boolean isEdgeGravity(View drawerView) {
        return (Gravity.HORIZONTAL_GRAVITY_MASK & Gravity.getAbsoluteGravity(((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity,
                drawerView.getLayoutDirection())) != 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // Both specs must be EXACTLY, because the full sizes and the quarter below are taken from
        // them.
        if ((widthMode != MeasureSpec.EXACTLY) || (heightMode != MeasureSpec.EXACTLY)) {
            throw new IllegalArgumentException(
                    "DrawerLayout must be measured with MeasureSpec.EXACTLY.");
        }

        setMeasuredDimension(widthSize, heightSize);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            // GONE children are skipped before the gravity check, so even an invalid one does not
            // throw.
            if (child.getVisibility() == GONE) {
                continue;
            }
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) child.getLayoutParams();

            // Content is unaffected by the quarter: in a 1080 px parent with no margins it is
            // measured at exactly 1080 px.
            if (hasNoGravity(child)) {
                int contentWidthSpec = View.MeasureSpec.makeMeasureSpec(
                        widthSize - layoutParams.leftMargin - layoutParams.rightMargin,
                        MeasureSpec.EXACTLY);
                int contentHeightSpec = View.MeasureSpec.makeMeasureSpec(
                        heightSize - layoutParams.topMargin - layoutParams.bottomMargin,
                        MeasureSpec.EXACTLY);
                child.measure(contentWidthSpec, contentHeightSpec);
            } else if (isEdgeGravity(child)) {
                // The quarter is truncated after float division. For 1081 px, 270 px is held back,
                // so a MATCH_PARENT drawer with no margins gets 811 px.
                // a quarter of the width is reserved, so the drawer can't cover the whole screen
                int drawerWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                        (int) ((float) widthSize / 4) + layoutParams.leftMargin + layoutParams.rightMargin,
                        layoutParams.width);

                // Height holds back nothing beyond the margins: a MATCH_PARENT drawer in a 1920 px
                // tall parent with no margins is exactly 1920 px tall.
                int drawerHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                        layoutParams.topMargin + layoutParams.bottomMargin,
                        layoutParams.height);
                // Width follows the reduced space: in a 1080 px parent a WRAP_CONTENT drawer gets
                // at most 810 px, since 270 px is held back.
                child.measure(drawerWidthSpec, drawerHeightSpec);
            } else {
                // Thrown for a child whose gravity is set but has no horizontal part, such as TOP
                // alone.
                throw new IllegalStateException(
                        "Child " + child + " at index " + i + " does not have a valid layout_gravity - must be Gravity.LEFT, Gravity.RIGHT or Gravity.NO_GRAVITY");
            }
        }
    }
}
