/*
 * Builds an InfoPanePagerAdapter in a bare activity after clearing the cached pane list. It then
 * checks that the last page is the setup pane and that indexOfPane finds the sun page.
 */
package com.dorrevan.app.pane;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.dorrevan.app.module.preferences.InfoPaneSetupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoPanePagerAdapterTest {

    @Test
    public void trailingPageIsTheInfoPanelSetupPane() {
        // The helper is process-wide; clearing it makes reload read the default list rather than
        // one left behind by another test.
        InfoPaneSetupHelper.getInstance().setItems(null);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        InfoPanePagerAdapter adapter = new InfoPanePagerAdapter(activity.getSupportFragmentManager());
        adapter.reload(activity);

        assertTrue(adapter.getItem(adapter.getCount() - 1) instanceof InfoPanelSetupPane);
        assertTrue(adapter.getItem(adapter.indexOfPane("pane_sun")) instanceof SunPane);
    }
}
