/*
 * Measures FullDrawerLayout and HALFDrawerLayout at exactly 1080 by 1920 px with one content view
 * and one drawer view and checks the sizes they give. Full gives the drawer 1080, the whole width;
 * HALF gives 810, three quarters of 1080. A drawer whose gravity has no horizontal edge, or a
 * width measured other than EXACTLY, must throw.
 */
package com.quavalio.powerapp.chsbd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main layout's drawers: content fills the layout, the menu gets the full width or three quarters. */
@RunWith(RobolectricTestRunner.class)
public class DrawerLayoutTest {

    /**
     * The same two views serve both layouts in a test, so they must be detached from one layout
     * before the next adds them; JUnit makes new ones for each test method.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final View content = new View(context);
    private final View menu = new View(context);

    // as MainActivity fills it: the main content, then the menu list at the start edge
    private void measure(DrawerLayout layout, int gravity) {
        layout.addView(content);
        layout.addView(menu, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity));
        layout.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
    }

    @Test
    public void fullGivesTheMenuTheWholeWidthHalfThreeQuarters() {
        measure(new FullDrawerLayout(context, null), Gravity.START);
        assertEquals(1080, content.getMeasuredWidth());
        assertEquals(1920, content.getMeasuredHeight());
        assertEquals(1080, menu.getMeasuredWidth());

        ((ViewGroup) content.getParent()).removeAllViews();
        measure(new HALFDrawerLayout(context, null), Gravity.START);
        assertEquals(1080, content.getMeasuredWidth());
        assertEquals(810, menu.getMeasuredWidth());
        assertEquals(1920, menu.getMeasuredHeight());
    }

    @Test
    public void aDrawerWithoutHorizontalGravityThrows() {
        for (DrawerLayout layout : new DrawerLayout[]{new FullDrawerLayout(context, null), new HALFDrawerLayout(context, null)}) {
            try {
                measure(layout, Gravity.TOP);
                fail(layout.getClass().getSimpleName());
            } catch (IllegalStateException expected) {
                // Detaching here matters: without it the next layout's addView would throw
                // IllegalStateException for a view that already has a parent, and this catch would
                // swallow it.
                layout.removeAllViews();
            }
        }
        try {
            new FullDrawerLayout(context, null).measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
