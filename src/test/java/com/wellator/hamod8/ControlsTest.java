/*
 * Checks two on-screen behaviours inside a Robolectric activity: the column count a
 * ColumnGridLayoutManager settles on after layout, and whether a CustomCheckboxPreference title
 * can wrap. Both grid tests use the same helper and the same 1600 pixel wide grid, so only the
 * device qualifiers differ: a tablet configuration is expected to end with four columns and a
 * phone one to keep three.
 */
package com.wellator.hamod8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs 13 and 14: the two controls, in an activity's window.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** The column count of a 1600 pixel wide grid that started with 3, once it is laid out. */
    int columnsAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        // The size is in pixels, and with the mdpi qualifiers one dp is one pixel.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1600, 800));
        // Idling the main looper runs the pending layout pass, so the span count is read only
        // after layout has had its chance to change it.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void onATabletTheColumnsFitTheScreen() {
        assertEquals(4, columnsAfterLayout());
    }

    @Test
    @Config(qualifiers = "sw400dp-w400dp-h800dp-mdpi")
    public void onAPhoneTheColumnsStay() {
        assertEquals(3, columnsAfterLayout());
    }

    @Test
    public void aLongCheckboxTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen and the list only serve to inflate and bind one row, and nothing is attached
        // to a window or laid out.
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A checkbox title long enough to need more than one line on any screen");
        screen.addPreference(preference);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);

        // The view type of position 0 selects the checkbox preference's row layout, which is then
        // bound the way the adapter binds a visible row.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);

        // A title that is not single line may take as many lines as it needs, so the long text
        // wraps.
        assertFalse(((TextView) holder.findViewById(android.R.id.title)).isSingleLine());
    }
}
