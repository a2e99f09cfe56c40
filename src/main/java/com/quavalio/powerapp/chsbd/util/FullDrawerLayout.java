/*
 * Replaces DrawerLayout's measuring so each visible child is sized by its layout_gravity. A child
 * with no gravity is content and gets the parent's exact size minus its margins. A left or right
 * child is a drawer sized from its own width and height against the parent, with only its margins
 * held back. The parent must be measured EXACTLY and takes the full spec size. A child whose
 * gravity has no horizontal part stops measurement with an exception.
 */
package com.quavalio.powerapp.chsbd.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class FullDrawerLayout
        extends DrawerLayout {
    public FullDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * NO_GRAVITY (0) marks the main content view.
     */
    boolean hasNoGravity(View drawerView) {
        return ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
    }

    /**
     * Resolves START and END to LEFT and RIGHT for the view's layout direction, then keeps only
     * the horizontal bits; for example, TOP alone gives 0, so that child is not a drawer.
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

        // Under any other mode the sizes would be limits rather than real sizes, so both
        // dimensions must be EXACTLY.
        if ((widthMode != MeasureSpec.EXACTLY) || (heightMode != MeasureSpec.EXACTLY)) {
            throw new IllegalArgumentException(
                    "DrawerLayout must be measured with MeasureSpec.EXACTLY.");
        }

        setMeasuredDimension(widthSize, heightSize);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            // GONE children are neither measured nor checked for gravity.
            if (child.getVisibility() == GONE) {
                continue;
            }
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) child.getLayoutParams();

            if (hasNoGravity(child)) {
                // For example, a 1080 px parent with 16 px side margins gives the content an exact
                // width of 1048 px.
                int contentWidthSpec = View.MeasureSpec.makeMeasureSpec(
                        widthSize - layoutParams.leftMargin - layoutParams.rightMargin,
                        MeasureSpec.EXACTLY);
                int contentHeightSpec = View.MeasureSpec.makeMeasureSpec(
                        heightSize - layoutParams.topMargin - layoutParams.bottomMargin,
                        MeasureSpec.EXACTLY);
                child.measure(contentWidthSpec, contentHeightSpec);
            } else if (isEdgeGravity(child)) {
                // Margins are passed as padding, so in a 1080 px parent a MATCH_PARENT drawer with
                // no margins gets exactly 1080 px, and a WRAP_CONTENT drawer gets at most 1080 px.
                int drawerWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                        layoutParams.leftMargin + layoutParams.rightMargin,
                        layoutParams.width);

                int drawerHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                        layoutParams.topMargin + layoutParams.bottomMargin,
                        layoutParams.height);
                child.measure(drawerWidthSpec, drawerHeightSpec);
            } else {
                // Reached for a child whose gravity is set but has no horizontal part, such as TOP
                // alone.
                throw new IllegalStateException(
                        "Child " + child + " at index " + i + " does not have a valid layout_gravity - must be Gravity.LEFT, Gravity.RIGHT or Gravity.NO_GRAVITY");
            }
        }
    }
}
