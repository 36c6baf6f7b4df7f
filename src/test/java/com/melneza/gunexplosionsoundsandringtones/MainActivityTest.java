/*
 * Robolectric tests of MainActivity. They cover the sound list, the ad banner, the options menu
 * and the permission steps started by a row's Ringtone button. The banner is kept or removed
 * depending on a "bannerTime" value, in epoch seconds, stored in the "AppBoxGunPrefs" preferences.
 * The Ringtone button asks for WRITE_EXTERNAL_STORAGE with request code 1, or first shows an
 * instruction dialog when a rationale is due. When the write-settings app op is denied, it shows a
 * dialog that leads to the system write-settings screen with request code 200. The helpers launch
 * a fresh activity, seed the preferences, deny the app op and check that nothing was copied.
 */
package com.melneza.gunexplosionsoundsandringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsOneRowPerSoundWithNameFontAndPicture() {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.gunList);
        // 31 rows, one for each sound.
        assertEquals(31, list.getAdapter().getCount());

        // A null convertView makes the adapter inflate a fresh row instead of reading a laid-out
        // child.
        View row = list.getAdapter().getView(0, null, list);
        TextView name = row.findViewById(R.id.gunName);
        assertEquals("357 Magnum Revolver", name.getText().toString());
        // Robolectric's typeface shadow records the asset path the font was created from as its
        // family name.
        assertEquals("fonts/Sansation-Regular.ttf", shadowOf(name.getTypeface()).getFontDescription().getFamilyName());
        ImageView pic = row.findViewById(R.id.gunPic);
        assertEquals(R.mipmap.j_357_magnum_revolver, shadowOf(pic.getDrawable()).getCreatedFromResId());
    }

    /**
     * A negative secondsAgo stores nothing, so there is no "bannerTime" key; otherwise it stores
     * now minus secondsAgo in epoch seconds, e.g. 2 days gives now minus 172800.
     */
    private static MainActivity launchWithBannerClosedSecondsAgo(long secondsAgo) {
        if (secondsAgo >= 0) {
            // commit writes synchronously, so the value is present before onCreate reads it.
            prefs().edit().putLong("bannerTime", System.currentTimeMillis() / 1000 - secondsAgo).commit();
        }
        return launch();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppBoxGunPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void bannerShowsUnlessClosedWithinTenDays() {
        MainActivity neverClosed = launchWithBannerClosedSecondsAgo(-1);
        // When shown, the banner is a direct child of mainLayout.
        assertSame(neverClosed.findViewById(R.id.mainLayout), neverClosed.findViewById(R.id.adView).getParent());

        // Closed 2 days ago is within ten days, so the view is removed from the layout and
        // findViewById returns null.
        assertNull(launchWithBannerClosedSecondsAgo(2 * 24 * 3600).findViewById(R.id.adView));

        // Eleven days is past the ten-day window, so the banner comes back.
        MainActivity closedLongAgo = launchWithBannerClosedSecondsAgo(11 * 24 * 3600);
        assertNotNull(closedLongAgo.findViewById(R.id.adView));
    }

    @Test
    public void closingTheBannerRemovesItAndStoresTheTimeInSeconds() {
        MainActivity activity = launchWithBannerClosedSecondsAgo(-1);
        AdView adView = activity.findViewById(R.id.adView);
        long before = System.currentTimeMillis() / 1000;
        // The listener is called directly because the AdView stub never calls it.
        adView.getAdListener().onAdClosed();

        assertNull(activity.findViewById(R.id.adView));
        long stored = prefs().getLong("bannerTime", 0);
        // The stored value lies between two epoch-second readings taken around the call, which
        // proves it is seconds and not milliseconds.
        assertTrue(stored >= before && stored <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void failedBannerLoadOnlyRemovesIt() {
        MainActivity activity = launchWithBannerClosedSecondsAgo(-1);
        ((AdView) activity.findViewById(R.id.adView)).getAdListener().onAdFailedToLoad(3);

        assertNull(activity.findViewById(R.id.adView));
        // A default of 0 means a failed load stores no close time.
        assertEquals(0, prefs().getLong("bannerTime", 0));
    }

    @Test
    public void optionsMenuHasSettingsAndConsumesIt() {
        MainActivity activity = launch();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
        // clickMenuItem returns true only when the activity reports the item as handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    }

    /** Opens the first row's set_tones_dialog and presses its Ringtone button. */
    private static MainActivity pressRingtone(MainActivity activity) {
        // Rows must be laid out before openSetTonesDialog can reach one through getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        GunListAdapterTest.openSetTonesDialog((ListView) activity.findViewById(R.id.gunList), 0).findViewById(R.id.ringTone).performClick();
        return activity;
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void denySettingsWriting() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the write-settings app op to errored for this app's uid, which these tests use to
        // turn settings writing off.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    private static void assertNothingCopied() {
        // The path where row 0's copy would be written.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Gun Explosion Sounds & Ringtones/357 Magnum Revolver.mp3").exists());
        // Null means no default ringtone was written.
        assertNull(Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void withoutStoragePermissionTheSystemIsAskedAtOnce() {
        // No storage permission is granted here, so the button must request it instead of copying.
        MainActivity activity = pressRingtone(launch());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNothingCopied();
    }

    @Test
    public void aDueRationaleShowsInstructionDialogFirst() {
        // With a rationale due, the instruction dialog comes before the system request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        MainActivity activity = pressRingtone(launch());
        Dialog instruction = ShadowDialog.getLatestDialog();
        // The heading view identifies the instruction dialog's layout.
        assertNotNull(instruction.findViewById(R.id.heading));
        instruction.findViewById(R.id.cancel).performClick();
        GunListAdapterTest.idleFor(200);
        assertFalse(instruction.isShowing());
        // Cancel closes the dialog after a delay and never requests the permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        pressRingtone(activity);
        instruction = ShadowDialog.getLatestDialog();
        instruction.findViewById(R.id.ok).performClick();
        // OK closes the dialog at once, but the request only appears after 400 ms of looper time.
        assertFalse(instruction.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        GunListAdapterTest.idleFor(400);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNothingCopied();
    }

    @Test
    public void aGrantWithSettingsWritingOffShowsTheSettingsInstruction() {
        denySettingsWriting();
        MainActivity activity = launch();
        String[] permissions = {WRITE_EXTERNAL_STORAGE};

        // Neither a denial nor empty result arrays may show a dialog; the empty arrays must also
        // be handled without an exception.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // A grant while settings writing is off leads straight to the settings instruction dialog.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.heading));
    }

    @Test
    public void settingsInstructionOpensThisAppsWriteSettingsScreen() {
        // Storage is granted, so the flow reaches the settings-writing check and stops there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        denySettingsWriting();
        MainActivity activity = pressRingtone(launch());
        Dialog instruction = ShadowDialog.getLatestDialog();
        assertNothingCopied();

        instruction.findViewById(R.id.cancel).performClick();
        GunListAdapterTest.idleFor(400);
        assertFalse(instruction.isShowing());
        // Cancel starts nothing, even after the delayed tasks have run.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        pressRingtone(activity);
        instruction = ShadowDialog.getLatestDialog();
        instruction.findViewById(R.id.ok).performClick();
        assertFalse(instruction.isShowing());
        GunListAdapterTest.idleFor(400);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The write-settings screen is opened for result with code 200 and this app's package uri,
        // so it shows this app's toggle.
        assertEquals(200, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals(Uri.parse("package:com.melneza.gunexplosionsoundsandringtones"), started.intent.getData());
    }
}
