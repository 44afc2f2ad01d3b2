/*
 * Checks under Robolectric that the details screen, started with a link in its "URL" extra, shows
 * that link in textView. It also checks that the open button starts an ACTION_VIEW intent for the
 * link, and that the share button copies it to the clipboard and shows the R.string.link toast.
 * One test walks all three steps on a single activity and reads each click's effect right after
 * it.
 */
package com.gallebex.gallebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 8: one upload's link is shown, opened and copied. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetaliesTest {
    static final String LINK = "https://photohub.example/abc.jpg";

    @Test
    public void showsOpensAndCopiesTheLink() {
        // setup() drives the activity through create, start and resume, so its views are filled in
        // before the first assertion.
        item_detalies activity = Robolectric.buildActivity(item_detalies.class,
                new Intent().putExtra("URL", LINK)).setup().get();
        assertEquals(LINK, ((TextView) activity.findViewById(R.id.textView)).getText().toString());

        activity.findViewById(R.id.open).performClick();
        // Robolectric records started activities instead of launching them; getNextStartedActivity
        // takes the oldest unread one, here the intent from the open click.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LINK, browser.getDataString());

        activity.findViewById(R.id.share).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.link), ShadowToast.getTextOfLatestToast());
    }
}
