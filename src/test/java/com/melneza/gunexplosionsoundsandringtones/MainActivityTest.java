package com.melneza.gunexplosionsoundsandringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsOneRowPerSoundWithNameFontAndPicture() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.gunList);
        assertEquals(31, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        TextView name = row.findViewById(R.id.gunName);
        assertEquals("357 Magnum Revolver", name.getText().toString());
        assertEquals("fonts/Sansation-Regular.ttf", shadowOf(name.getTypeface()).getFontDescription().getFamilyName());
        ImageView pic = row.findViewById(R.id.gunPic);
        assertEquals(R.mipmap.j_357_magnum_revolver, shadowOf(pic.getDrawable()).getCreatedFromResId());
    }

    private static MainActivity launchWithBannerClosedSecondsAgo(long secondsAgo) {
        if (secondsAgo >= 0) {
            prefs().edit().putLong("bannerTime", System.currentTimeMillis() / 1000 - secondsAgo).commit();
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppBoxGunPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void bannerShowsUnlessClosedWithinTenDays() {
        MainActivity neverClosed = launchWithBannerClosedSecondsAgo(-1);
        assertSame(neverClosed.findViewById(R.id.mainLayout), neverClosed.findViewById(R.id.adView).getParent());

        assertNull(launchWithBannerClosedSecondsAgo(2 * 24 * 3600).findViewById(R.id.adView));

        MainActivity closedLongAgo = launchWithBannerClosedSecondsAgo(11 * 24 * 3600);
        assertNotNull(closedLongAgo.findViewById(R.id.adView));
    }

    @Test
    public void closingTheBannerRemovesItAndStoresTheTimeInSeconds() {
        MainActivity activity = launchWithBannerClosedSecondsAgo(-1);
        AdView adView = activity.findViewById(R.id.adView);
        long before = System.currentTimeMillis() / 1000;
        adView.getAdListener().onAdClosed();

        assertNull(activity.findViewById(R.id.adView));
        long stored = prefs().getLong("bannerTime", 0);
        assertTrue(stored >= before && stored <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void failedBannerLoadOnlyRemovesIt() {
        MainActivity activity = launchWithBannerClosedSecondsAgo(-1);
        ((AdView) activity.findViewById(R.id.adView)).getAdListener().onAdFailedToLoad(3);

        assertNull(activity.findViewById(R.id.adView));
        assertEquals(0, prefs().getLong("bannerTime", 0));
    }

    @Test
    public void optionsMenuHasSettingsAndConsumesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    }
}
