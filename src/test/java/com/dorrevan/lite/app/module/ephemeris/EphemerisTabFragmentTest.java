package com.dorrevan.lite.app.module.ephemeris;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class EphemerisTabFragmentTest {

    @Test
    public void lockedPagesShowTheUpgradeOverlay() {
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        Location location = new Location("test");
        location.setLatitude(51.5074);
        location.setLongitude(-0.1278);
        SunMoonDataModel.getSharedInstance().calculateFor(RuntimeEnvironment.getApplication(), location, 1718967600000L);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        View overlay = new View(activity);
        overlay.setId(R.id.lite_upgrade_overlay);
        content.addView(overlay);
        EphemerisTabFragment fragment = EphemerisTabFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ViewPager pager = fragment.getView().findViewById(R.id.viewpager);

        assertEquals(10, pager.getAdapter().getCount());
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.getVisibility());
        pager.setCurrentItem(7, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        pager.setCurrentItem(9, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.getVisibility());
        ShadowPausedAsyncTask.reset();
    }
}
