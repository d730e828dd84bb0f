/*
 * Checks under Robolectric that a MainActivity, once fully set up, shows the empty-state box and
 * the capsule, and that the composer's hint reads "Ask Dani".
 */
package com.cysarel.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheChatScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.emptyStateBox.isShown());
        assertEquals(View.VISIBLE, activity.capsuleView.getVisibility());
        assertEquals("Ask Dani", activity.etComposerInput.getHint().toString());
    }
}
