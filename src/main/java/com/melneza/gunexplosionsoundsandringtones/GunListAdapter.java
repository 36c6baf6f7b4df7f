/*
 * Shows each sound file in the app's "mymp3" asset folder as a list row with a name, a picture, a
 * play button and a settings button. The play button streams the asset through one shared
 * MediaPlayer. The settings button opens a dialog that copies the file to a folder on external
 * storage, adds it to MediaStore and makes it the default ringtone, notification or alarm sound,
 * or shares the app link. Row clicks store the chosen position and file name in fields that the
 * dialog handlers and the setFileAs methods read later, so the dialog always acts on the last row
 * whose settings button was pressed.
 */
package com.melneza.gunexplosionsoundsandringtones;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GunListAdapter extends BaseAdapter {

    /**
     * The only player in use; Play releases it and puts a fresh one here, so starting a new sound
     * cuts off the one before.
     */
    MediaPlayer mediaPlayer;
    MainActivity mainActivity;
    Dialog setTonesDialog;
    /**
     * Set by both row click handlers from the clicked row's real list position, not from the
     * position getView was called with, because recycled rows outlive that value.
     */
    int pos;
    /**
     * The file name the dialog acts on, and the source of the MediaStore title in the three
     * setFileAs methods, so it must be set before showSetTonesDialog runs.
     */
    String fileNameSelected;
    /**
     * Asset names in the order the AssetManager lists them; a row's position indexes this array
     * and gunPicList in parallel.
     */
    String[] filelist;
    /**
     * Loaded once here and applied to every newly inflated row, so getView does not reload the
     * font asset for each row.
     */
    Typeface face;
    /**
     * Overwritten on every getView call; it only holds the holder of the row being bound at that
     * moment.
     */
    ViewHolder viewHolder;
    int posGlobal;

    public GunListAdapter(MainActivity mainActivity)
    {
        this.mainActivity=mainActivity;
        AssetManager am =  mainActivity.getAssets();

        try {
            // List paths are relative to the assets root, so "mymp3" names the folder; the
            // returned entries are bare file names, which is why Play and saveFileToSdCard prepend
            // "mymp3/".
            filelist = am.list("mymp3");
            for(int i=0;i<filelist.length;i++)
            {
                Log.e("filename", filelist[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Created up front so the first Play call has a player to stop and release.
        mediaPlayer = new MediaPlayer();
        face= Typeface.createFromAsset(mainActivity.getAssets(),
                "fonts/Sansation-Regular.ttf");
    }


    @Override
    public int getCount() {
        // The row count is the number of asset files, not the length of gunPicList.
        return filelist.length;
    }

    @Override
    public Object getItem(int position) {
        return filelist[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id of 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        // Loaded on every bind and captured by the play listener, which starts it on the clicked
        // button.
        final Animation animScale = AnimationUtils.loadAnimation(mainActivity, R.anim.zoom);

        posGlobal = position;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once and cached in a new holder; otherwise the cached holder is
        // taken from the view's tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mainActivity,
                    R.layout.gun_list_row, null);

            viewHolder.gunName=convertView.findViewById(R.id.gunName);
            viewHolder.gunName.setTypeface(face);
            viewHolder.gunPic=convertView.findViewById(R.id.gunPic);
            viewHolder.gunPlay=convertView.findViewById(R.id.gunPlay);
            viewHolder.gunSettings=convertView.findViewById(R.id.gunSettings);

            // The play button carries its holder too, so its click listener can reach the button
            // to animate from the clicked view alone.
            viewHolder.gunPlay.setTag(viewHolder);
            convertView.setTag(viewHolder);

        }else {
            viewHolder=(ViewHolder) convertView.getTag();
        }

        // Splits only at the last dot that has no dot after it, so "a.b.mp3" gives "a.b" and
        // "mp3"; a name with no dot stays whole in element 0.
        String[] tokensName = filelist[position].split("\\.(?=[^\\.]+$)");
        viewHolder.gunName.setText(tokensName[0]);
        // Picture and file are matched by index, so gunPicList (31 entries) must have an entry for
        // each asset position and be in the same order as filelist.
        viewHolder.gunPic.setImageDrawable(ContextCompat.getDrawable(mainActivity, gunPicList[position]));


        viewHolder.gunPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons sit directly in the row view, so the parent of the clicked
                    // button is the row, and the list maps it back to its current position.
                    pos = mainActivity.gunList.getPositionForView((View) v.getParent());
                    fileNameSelected = filelist[pos];
                    Play(fileNameSelected);
                    // The tag set when the row was inflated, so this works for recycled rows as
                    // well.
                    ViewHolder vholder = (ViewHolder) v.getTag();
                    vholder.gunPlay.startAnimation(animScale);
                }
            });

            viewHolder.gunSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pos = mainActivity.gunList.getPositionForView((View) v.getParent());
                    fileNameSelected = filelist[pos];
                    showSetTonesDialog();

                }
            });

        return convertView;
    }


    /**
     * The stop and release before a new player is made leave at most one sound playing; any
     * IOException is printed and nothing plays.
     */
    public void Play(String fileName)
    {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        AssetFileDescriptor descriptor = null;
        try {
            // openFd gives a descriptor into the app package with a start offset and length, which
            // is why setDataSource gets all three values rather than a path.
            descriptor = mainActivity.getAssets().openFd("mymp3/"+fileName);
            long start = descriptor.getStartOffset();
            long length = descriptor.getLength();
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(),start,length);
            descriptor.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The target folder is built and created before the dialog appears so that any button in it
     * can copy the file straight away.
     */
    public void showSetTonesDialog()
    {
        File filepath = Environment.getExternalStorageDirectory();
        // This folder must match the path rebuilt in saveFileToSdCard's return value.
        final File dir=new File(filepath.getAbsolutePath()+"/Gun Explosion Sounds & Ringtones/");
        dir.mkdirs();

        // A new dialog is made on each call and stored in the field that dialogdismiss later
        // closes.
        setTonesDialog  = new Dialog(mainActivity);
        setTonesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTonesDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.buttonborders1));
        setTonesDialog.setContentView(R.layout.set_tones_dialog);
        setTonesDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setTonesDialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnimation;
        setTonesDialog.show();
        // These lookups work only because setContentView has already been called on the dialog.
        Button ringTone=setTonesDialog.findViewById(R.id.ringTone);
        Button notificationTone=setTonesDialog.findViewById(R.id.notificationTone);
        Button alarmTone=setTonesDialog.findViewById(R.id.alarmTone);
        Button shareApp=setTonesDialog.findViewById(R.id.shareApp);
        TextView chooseOption=setTonesDialog.findViewById(R.id.chhoseOption);
        Typeface face = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/Sansation-Regular.ttf");
        chooseOption.setTypeface(face, Typeface.BOLD);

        ringTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 the app must also hold the write-settings grant before
                // setActualDefaultRingtoneUri can change the system default, so newer versions
                // check it first; older versions go straight to the copy.
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
                {
                    // When this check passes but canWrite is false, the click does nothing and the
                    // dialog stays open.
                    if (mainActivity.checkPermission()) {
                        boolean settingsCanWrite = Settings.System.canWrite(mainActivity.getApplicationContext());
                        if (settingsCanWrite) {
                            try {
                                String filePathGet = saveFileToSdCard(dir, fileNameSelected);
                                if (filePathGet.length() != 0) {
                                    setFileAsRingtone(filePathGet);
                                }
                                // Reached only when the copy and setting did not throw; on an
                                // exception the toast is shown and the dialog stays open.
                                dialogdismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mainActivity, "Ringtone couldn't be Set.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                    {
                        mainActivity.requestPermission();
                    }
                }
                else
                {
                    // Same copy, register and dismiss steps as the API 23 branch, with no
                    // permission checks.
                    try {
                        String filePathGet=saveFileToSdCard(dir, fileNameSelected);
                        if(filePathGet.length()!=0)
                        {
                            setFileAsRingtone(filePathGet);
                        }
                        dialogdismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mainActivity, "Ringtone couldn't be Set.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        notificationTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same permission and failure flow as the ringtone button, ending in
                // setFileAsNotificationTone.
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
                {
                    if (mainActivity.checkPermission()) {
                        boolean settingsCanWrite = Settings.System.canWrite(mainActivity.getApplicationContext());
                        if (settingsCanWrite) {
                            try {
                                String filePathGet = saveFileToSdCard(dir, fileNameSelected);
                                if (filePathGet.length() != 0) {
                                    setFileAsNotificationTone(filePathGet);
                                }
                                dialogdismiss();
                            } catch (Exception e) {
                                Toast.makeText(mainActivity, "Notification couldn't be Set.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                        {
                            mainActivity.requestPermission();
                        }
                }
                else
                {
                    try {
                        String filePathGet=saveFileToSdCard(dir,fileNameSelected);
                        if(filePathGet.length()!=0)
                        {
                            setFileAsNotificationTone(filePathGet);
                        }
                        dialogdismiss();

                    } catch (Exception e) {
                        Toast.makeText(mainActivity, "Notification couldn't be Set.", Toast.LENGTH_LONG).show();

                    }
                }
            }
        });

        alarmTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same permission and failure flow as the ringtone button, ending in
                // setFileAsAlarmTone.
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
                {
                    if (mainActivity.checkPermission()) {
                        boolean settingsCanWrite = Settings.System.canWrite(mainActivity.getApplicationContext());
                        if (settingsCanWrite) {
                            try {
                                String filePathGet = saveFileToSdCard(dir, fileNameSelected);
                                if (filePathGet.length() != 0) {
                                    setFileAsAlarmTone(filePathGet);
                                }
                                dialogdismiss();
                            } catch (Exception e) {
                                Toast.makeText(mainActivity, "Alarm couldn't be Set.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                    {
                        mainActivity.requestPermission();
                    }
                }
                else
                {
                    try {
                        String filePathGet=saveFileToSdCard(dir,fileNameSelected);
                        if(filePathGet.length()!=0)
                        {
                            setFileAsAlarmTone(filePathGet);
                        }
                        dialogdismiss();

                    } catch (Exception e) {
                        Toast.makeText(mainActivity, "Alarm couldn't be Set.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Sharing closes the dialog at once rather than after the delay dialogdismiss uses.
        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTextUrl();
                setTonesDialog.dismiss();

            }
        });

    }

    /**
     * Copies an asset into dir under the same file name and returns the expected path of the copy.
     * Read and write failures are thrown to the caller.
     */
    public String saveFileToSdCard(File dir,String fileName) throws IOException
    {
        byte[] buffer = null;
        InputStream fIn = null;
        try {
            fIn = mainActivity.getAssets().open("mymp3/"+fileName);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw e1;
        }
        try {
            buffer = new byte[fIn.available()];
            fIn.read(buffer);
            fIn.close();
        } catch (IOException e) {
            throw e;
        }
        // The copy keeps the asset's file name, so a second copy of the same sound overwrites the
        // first.
        File file = new File(dir, fileName);
        OutputStream output = null;
        try {
            // Any write failure closes the stream if it was opened and is then rethrown, so the
            // caller's catch shows the failure toast.
            output = new FileOutputStream(file);
            output.write(buffer);
            output.flush();
            output.close();
        }catch (Exception e) {
            if (output != null) {
                output.close();
            }
            throw e;
        }

        // The returned path repeats the folder built in showSetTonesDialog and must stay in step
        // with it. It is returned only when the copy succeeded, so it is never empty and the
        // length checks in the dialog handlers always pass.
        return Environment.getExternalStorageDirectory().toString()+ "/Gun Explosion Sounds & Ringtones/"+fileName;
    }

    //SetAsNotification
    public void setFileAsNotificationTone(String filepathGet) {
        // The path is the one returned by saveFileToSdCard, pointing at the copied file rather
        // than the asset.
        File ringtoneFile = new File(filepathGet);
        // Same last-dot split as getView, so the MediaStore title matches the name shown in the
        // row.
        String[] tokens = fileNameSelected.split("\\.(?=[^\\.]+$)");
        ContentValues content = new ContentValues();
        content.put(MediaStore.Audio.Media.DATA, ringtoneFile.getAbsolutePath());
        content.put(MediaStore.Audio.Media.TITLE, tokens[0]);
        content.put(MediaStore.Audio.Media.SIZE, 215454);
        content.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
        content.put(MediaStore.Audio.Media.DURATION, 230);
        // All three tone flags are set in each of the setFileAs methods, whichever default is then
        // changed.
        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        content.put(MediaStore.Audio.Media.IS_ALARM, true);
        content.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Log.i("test1", "the absolute path of the file is :"
                + ringtoneFile.getAbsolutePath());
        Uri uriCheckDuplicate = MediaStore.Audio.Media
                .getContentUriForPath(ringtoneFile.getAbsolutePath());
        // Removing any existing row with this exact DATA path first keeps repeated choices of the
        // same sound from adding duplicate MediaStore entries.
        mainActivity.getContentResolver().delete(
                uriCheckDuplicate,
                MediaStore.MediaColumns.DATA + "=?",
                new String[]{ringtoneFile.getAbsolutePath()});
        Uri uri = MediaStore.Audio.Media
                .getContentUriForPath(ringtoneFile.getAbsolutePath());
        // The inserted row's content URI is what the system default is pointed at, not the file
        // path.
        Uri newUri = mainActivity.getContentResolver().insert(uri, content);
        Log.i("test2", "the ringtone uri is :" + newUri);
        RingtoneManager.setActualDefaultRingtoneUri(mainActivity, RingtoneManager.TYPE_NOTIFICATION, newUri);
    }

    /**
     * Same steps as setFileAsNotificationTone, except that the number of deleted rows is logged
     * and the ringtone default is changed.
     */
    public void setFileAsRingtone(String filepathGet) {
        File ringtoneFile = new File(filepathGet);
        String[] tokens = fileNameSelected.split("\\.(?=[^\\.]+$)");
        ContentValues content = new ContentValues();
        content.put(MediaStore.Audio.Media.DATA, ringtoneFile.getAbsolutePath());
        content.put(MediaStore.Audio.Media.TITLE, tokens[0]);
        content.put(MediaStore.Audio.Media.SIZE, 215454);
        content.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
        content.put(MediaStore.Audio.Media.DURATION, 230);
        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        content.put(MediaStore.Audio.Media.IS_ALARM, true);
        content.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Log.i("test1", "the absolute path of the file is :"
                + ringtoneFile.getAbsolutePath());
        Uri uriCheckDuplicate = MediaStore.Audio.Media
                .getContentUriForPath(ringtoneFile.getAbsolutePath());
        // The count is the number of earlier entries for this path; 0 means the file had not been
        // registered before.
        int result=mainActivity.getContentResolver().delete(
                uriCheckDuplicate,
                MediaStore.MediaColumns.DATA + "=?",
                new String[]{ringtoneFile.getAbsolutePath()});
        Log.e("testre", String.valueOf(result));
        Uri uri = MediaStore.Audio.Media
                .getContentUriForPath(ringtoneFile.getAbsolutePath());
        Uri newUri = mainActivity.getContentResolver().insert(uri, content);
        Log.i("test2", "the ringtone uri is :" + newUri);
        RingtoneManager.setActualDefaultRingtoneUri(mainActivity, RingtoneManager.TYPE_RINGTONE, newUri);
    }

    //Set as Alarm
    public void setFileAsAlarmTone(String filepathGet) {
        // Same steps as setFileAsNotificationTone, ending with the alarm default.
        File ringtoneFile = new File(filepathGet);
        String[] tokens = fileNameSelected.split("\\.(?=[^\\.]+$)");
        ContentValues content = new ContentValues();
        content.put(MediaStore.Audio.Media.DATA, ringtoneFile.getAbsolutePath());
        content.put(MediaStore.Audio.Media.TITLE, tokens[0]);
        content.put(MediaStore.Audio.Media.SIZE, 215454);
        content.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
        content.put(MediaStore.Audio.Media.DURATION, 230);
        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        content.put(MediaStore.Audio.Media.IS_ALARM, true);
        content.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Log.i("test1", "the absolute path of the file is :"
                + ringtoneFile.getAbsolutePath());
        Uri uriCheckDuplicate = MediaStore.Audio.Media
                .getContentUriForPath(ringtoneFile.getAbsolutePath());
        mainActivity.getContentResolver().delete(
                uriCheckDuplicate,
                MediaStore.MediaColumns.DATA + "=?",
                new String[]{ringtoneFile.getAbsolutePath()});
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
        Uri newUri = mainActivity.getContentResolver().insert(uri, content);
        Log.i("test2", "the ringtone uri is :" + newUri);
        RingtoneManager.setActualDefaultRingtoneUri(mainActivity, RingtoneManager.TYPE_ALARM, newUri);

        RingtoneManager rm = new RingtoneManager(mainActivity);
        Cursor cursor = rm.getCursor();
        if (cursor.moveToFirst()) {
            while (cursor.moveToNext()) {
            }
        }
    }

    /**
     * Closes whichever dialog setTonesDialog holds when the delay ends, 200 milliseconds after the
     * call.
     */
    public void dialogdismiss()
    {
        // The Handler binds to the calling thread's looper; the click handlers call this on the
        // main thread, so the dismiss runs there too.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setTonesDialog.dismiss();
            }
        }, 200);
    }

    /**
     * Sends a plain-text share intent through a chooser, so the user picks the receiving app each
     * time.
     */
    private void shareTextUrl() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // When the task is reset, this flag clears the receiving activity, so returning to the app
        // from the launcher shows the app rather than the share screen.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, "Google Play Link of Gun, Explosion Sounds & Ringtones :-");
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.melneza.gunexplosionsoundsandringtones" );

        // The chooser wrapper shows the app picker even when the user has set a default app for
        // this intent.
        mainActivity.startActivity(Intent.createChooser(share, "Share link!"));
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    public static class ViewHolder
    {
        private TextView gunName;
        private ImageView gunPic;
        private ImageButton gunPlay;
        private ImageButton gunSettings;
    }

    /**
     * Image for each list position, read by getView at the same index as filelist.
     */
    int [] gunPicList=new int[]{

            R.mipmap.j_357_magnum_revolver,
            R.mipmap.ak_47_machine_gun_1,
            R.mipmap.ak_47_machine_gun_2,
            R.mipmap.ak_47_machine_gun_3,
            R.mipmap.barrett_50_caliber_sniper_rifle,
            R.mipmap.beretta_m9_pistol,
            R.mipmap.big_explosion,
            R.mipmap.cannon,
            R.mipmap.colt_45_pistol_1,
            R.mipmap.colt_45_pistol_2,
            R.mipmap.desert_eagle,
            R.mipmap.fn_fal,
            R.mipmap.famas_assault_rifle_1,
            R.mipmap.famas_assault_rifle_2,
            R.mipmap.flashbang,
            R.mipmap.g3_assault_rifle,
            R.mipmap.g_36_rifle,
            R.mipmap.glock_pistol,
            R.mipmap.grenade_launcher,
            R.mipmap.hand_grenade_1,
            R.mipmap.hand_grenade_2,
            R.mipmap.laser_gun,
            R.mipmap.m_60_machine_gun_1,
            R.mipmap.m_60_machine_gun_2,
            R.mipmap.minigun,
            R.mipmap.missile_launch,
            R.mipmap.rpg1,
            R.mipmap.ray_gun,
            R.mipmap.remington_870_shotgun_1,
            R.mipmap.remington_870_shotgun_2,
            R.mipmap.steyr_aug
    };


}
