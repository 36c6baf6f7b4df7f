/*
 * Robolectric tests of GunListAdapter inside a launched MainActivity. They click a row's play
 * button, or its settings button, which opens a dialog. They then check the MediaPlayer state, the
 * copied file on external storage, the rows written to a fake media provider, the Settings.System
 * value, the share chooser and the toasts. Each test depends on launch having built the activity
 * and drained the main looper, so the list rows exist before getChildAt is used.
 * openSetTonesDialog and idleFor are static because MainActivityTest reuses them.
 */
package com.melneza.gunexplosionsoundsandringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GunListAdapterTest {

    /** Stands in for Android's media provider: keeps inserted rows, deletes by the _data selection. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Values from each insert, in call order; setTone asserts there is exactly one after its
         * two presses.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * Counter for appended ids, so the first insert returns the uri with /1 appended and the
         * second with /2.
         */
        int ids;
        /**
         * The uri of the most recent insert, compared with the string stored in Settings.System.
         */
        Uri inserted;

        @Override public boolean onCreate() { return true; }
        /**
         * Always an empty cursor with the requested columns, so any lookup of an existing media
         * row finds none.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return new MatrixCursor(projection);
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return inserted = ContentUris.withAppendedId(uri, ++ids);
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Matches only args[0] against each row's _data, ignoring the selection text; deleting
            // the same path twice returns 1, then 0.
            rows.removeIf(row -> row.getAsString("_data").equals(args[0]));
            return before - rows.size();
        }
        /**
         * Always reports that no rows changed.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    MainActivity activity;
    ListView list;
    GunListAdapter adapter;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.gunList);
        // The cast assumes MainActivity gives its list a GunListAdapter.
        adapter = (GunListAdapter) list.getAdapter();
        // Runs work still posted on the main looper so the list has laid out its child rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row is a child index, so only rows that are currently laid out can be used; the dialog
     * returned is the latest one shown, assumed to be the one this click opened.
     */
    static Dialog openSetTonesDialog(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.gunSettings).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Moves the paused main looper's clock forward, running tasks delayed by up to that many
     * milliseconds.
     */
    static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playStartsTheRowsSoundAndCutsOffTheLastOne() throws Exception {
        // Makes each asset's data source depend on its start offset, so the expected value can be
        // rebuilt from openFd below and two assets can be told apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports duration 100 and preparation delay 0, so prepare finishes at once
        // and start can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));

        list.getChildAt(0).findViewById(R.id.gunPlay).performClick();
        MediaPlayer first = adapter.mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        assertEquals(DataSource.toDataSource("asset@" + activity.getAssets().openFd("mymp3/357 Magnum Revolver.mp3").getStartOffset()),
                shadowOf(first).getDataSource());
        assertNotNull(list.getChildAt(0).findViewById(R.id.gunPlay).getAnimation());

        list.getChildAt(1).findViewById(R.id.gunPlay).performClick();
        // END is the state after release, so tapping a second row frees the first player before
        // starting a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(adapter.mediaPlayer).getState());
        assertEquals(DataSource.toDataSource("asset@" + activity.getAssets().openFd("mymp3/AK 47 Machine Gun 1.mp3").getStartOffset()),
                shadowOf(adapter.mediaPlayer).getDataSource());
    }

    /** Sets the row's sound through the given dialog button and checks the copy and the media row. */
    private void setTone(int row, int button, String setting) throws Exception {
        // Granted so the adapter copies the file instead of asking for permission.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        String name = adapter.filelist[row];
        File copy = new File(Environment.getExternalStorageDirectory(), "Gun Explosion Sounds & Ringtones/" + name);

        Dialog dialog = openSetTonesDialog(list, row);
        // Pressed twice, yet only one media row is expected, so the row the first press inserted
        // must be deleted by its _data path before the second insert; inserted then holds the
        // second uri.
        dialog.findViewById(button).performClick();
        dialog.findViewById(button).performClick();

        try (InputStream asset = activity.getAssets().open("mymp3/" + name)) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(1, media.rows.size());
        ContentValues values = media.rows.get(0);
        assertEquals(copy.getAbsolutePath(), values.getAsString("_data"));
        // The title is the file name without its extension, e.g. "357 Magnum Revolver.mp3" gives
        // "357 Magnum Revolver".
        assertEquals(name.substring(0, name.lastIndexOf('.')), values.getAsString("title"));
        // All three flags are expected whichever button was pressed.
        assertTrue(values.getAsBoolean("is_ringtone") && values.getAsBoolean("is_notification") && values.getAsBoolean("is_alarm"));
        assertEquals(media.inserted.toString(), Settings.System.getString(activity.getContentResolver(), setting));
        // The dialog stays up at first and is gone once 200 ms of delayed work has run.
        assertTrue(dialog.isShowing());
        idleFor(200);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ringtoneButtonCopiesAndSetsTheDefaultRingtone() throws Exception {
        setTone(0, R.id.ringTone, Settings.System.RINGTONE);
    }

    @Test
    public void notificationButtonSetsTheDefaultNotificationTone() throws Exception {
        setTone(5, R.id.notificationTone, Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void alarmButtonSetsTheDefaultAlarmTone() throws Exception {
        setTone(2, R.id.alarmTone, Settings.System.ALARM_ALERT);
    }

    @Test
    public void shareButtonOpensAChooserWithTheStoreLink() {
        Dialog dialog = openSetTonesDialog(list, 1);
        dialog.findViewById(R.id.shareApp).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Google Play Link of Gun, Explosion Sounds & Ringtones :-", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=com.melneza.gunexplosionsoundsandringtones",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Unlike the tone buttons, sharing dismisses the dialog without a delay.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRefusedSetOrAFailedCopyShowsAToastAndKeepsTheDialog() {
        // No MediaProvider is registered in this first half, and the test expects the ringtone
        // failure toast.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Dialog dialog = openSetTonesDialog(list, 3);
        dialog.findViewById(R.id.ringTone).performClick();
        // Lets any delayed dismissal run, which proves that the dialog stays open after a failure.
        idleFor(200);

        assertEquals("Ringtone couldn't be Set.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A folder where the copy should go makes the write fail.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // mkdirs creates a directory at the exact path of row 4's copy.
        new File(Environment.getExternalStorageDirectory(), "Gun Explosion Sounds & Ringtones/" + adapter.filelist[4]).mkdirs();
        dialog = openSetTonesDialog(list, 4);
        dialog.findViewById(R.id.alarmTone).performClick();
        idleFor(200);

        assertEquals("Alarm couldn't be Set.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A failed copy must stop before anything is inserted into the media provider.
        assertTrue(media.rows.isEmpty());
    }
}
