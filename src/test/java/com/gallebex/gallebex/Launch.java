/*
 * Runs the app against the local photohub.example server and prints its screen to standard output.
 * launch reuses MainActivityTest's launch and settle after sending AsyncTasks to the shared paused
 * executor, and print then walks the view tree depth first. For a ListView, print asks the adapter
 * for each row view rather than visiting the list's children.
 */
package com.gallebex.gallebex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import photohub.PhotohubServer;

/**
 * The app's start, not a test: starts the photohub.example replacement, launches MainActivity
 * under Robolectric, lets its requests finish and prints what the screen shows.
 * Run it with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        PhotohubServer.start();
        // Must come before launch, so that the activity's background requests queue on the
        // executor that settle drains.
        ShadowPausedAsyncTask.overrideExecutor(MainActivityTest.tasks);
        MainActivity activity = MainActivityTest.launch();
        System.out.println("registered, cookie.txt: " + MainActivityTest.cookie(activity));
        print(activity.getWindow().getDecorView(), "");
    }

    static void print(View view, String indent) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // A list with no adapter set prints as zero rows instead of failing.
            int rows = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            System.out.println(indent + "list: " + rows + " rows");
            for (int i = 0; i < rows; i++) {
                // The cast expects the adapter's items to be State objects; getFresh adds a marker
                // to the freshest upload's row.
                System.out.println(indent + "row " + i + (((State) list.getAdapter().getItem(i)).getFresh() ? " (fresh)" : ""));
                // A null convertView makes the adapter build a new row view, whose texts are
                // printed one level deeper.
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            // Plain containers add no indent, so only list rows show nesting.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            // Only visible text views print; buttons extend TextView, so their labels appear as
            // well.
            System.out.println(indent + ((TextView) view).getText());
        }
    }
}
