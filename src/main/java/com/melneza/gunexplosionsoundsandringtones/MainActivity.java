/*
 * Shows the list of sounds through GunListAdapter with a banner ad beneath it, and keeps that
 * banner off screen for a while after the user closes it by storing the close time, in seconds, in
 * private shared preferences. The rest deals with the storage permission and with the system
 * write-settings access. checkPermission tests the storage grant. requestPermission asks for that
 * grant, first through an explanation dialog when the platform says a rationale is due. After a
 * grant, onRequestPermissionsResult repeats the write-settings check. Both custom dialogs share
 * one styling and font, and they run their actions through delayed Handler posts.
 */
package com.melneza.gunexplosionsoundsandringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity
{
    ListView gunList;
    private GunListAdapter gunListAdapter;
    private RelativeLayout mainLayout;
    /**
     * bannerTimeVal is the stored close time in seconds since the epoch, or 0 when none is stored.
     * bannerTimeDiff is the number of seconds elapsed since that time.
     */
    private long bannerTimeVal=0,bannerTimeDiff=0;
    AdRequest adRequestG;
    private static final int PERMISSION_REQUEST_CODE = 1;
    @Override   
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SharedPreferences gunPrefs = getSharedPreferences("AppBoxGunPrefs",MODE_PRIVATE);
        // The editor is final so the anonymous ad listener below can write the close time into it.
        final SharedPreferences.Editor gunPrefsEditor = gunPrefs.edit();
        bannerTimeVal = gunPrefs.getLong("bannerTime",0);
        // Milliseconds are divided by 1000 to match the seconds that onAdClosed stores. Example:
        // closed at 1000000 and reopened at 1086400 gives a diff of 86400 (one day), which is
        // under 864000, so the banner is removed. With nothing stored, the diff equals the current
        // epoch seconds, well past ten days, so the ad loads.
        bannerTimeDiff = (System.currentTimeMillis()/1000) - bannerTimeVal;
        mainLayout = findViewById(R.id.mainLayout);
        gunList = findViewById(R.id.gunList);
        gunListAdapter = new GunListAdapter(this);
        gunList.setAdapter(gunListAdapter);
        adRequestG = new AdRequest.Builder().build();
        final AdView adView = findViewById(R.id.adView);
        // The banner stays hidden for ten days after it was closed
        if(bannerTimeDiff > 0 && bannerTimeDiff < 10*24*3600)
        {
            // Removing and destroying the view means no ad request is made during this launch.
            mainLayout.removeView(adView);
            adView.destroy();

        }
        else
        {
            adView.loadAd(adRequestG);
        }

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i)
            {
                super.onAdFailedToLoad(i);
                // A failed load only removes the view and stores no time, so the next launch tries
                // to load again.
                mainLayout.removeView(adView);
            }
            @Override
            public void onAdClosed()
            {
                super.onAdClosed();
                mainLayout.removeView(adView);
                adView.destroy();
                // Writing the current seconds starts the ten-day window that onCreate reads on
                // later launches.
                gunPrefsEditor.putLong("bannerTime",(System.currentTimeMillis()/1000));
                // commit writes synchronously, so the time is saved before the activity can go
                // away.
                gunPrefsEditor.commit();
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        // The settings item is consumed without any action. Every other item goes to the default
        // handling.
        if (id == R.id.action_settings) 
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
    }

    /**
     * The result depends only on the storage permission. On Android M and later, a granted
     * permission without write-settings access also opens the instruction dialog, yet the method
     * still returns true.
     */
    boolean checkPermission() {
        boolean status = false;
        int result = ContextCompat.checkSelfPermission(MainActivity.this, WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {

                // Settings.System.canWrite exists only from API 23, hence the version guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(getApplicationContext())) {
                        showSettingInstructionDialog();
                    }
                }


            status = true;
        } else {
            status = false;
        }
        return status;
    }
    void requestPermission() {
        Log.e("checkval","s----"+String.valueOf(ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,WRITE_EXTERNAL_STORAGE)));

        // The rationale flag is true after an earlier denial that did not choose "don't ask
        // again". In that case the explanation dialog appears first. Otherwise the system prompt
        // is shown directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, WRITE_EXTERNAL_STORAGE)) {
            final Dialog instructionDialog = new Dialog(MainActivity.this);
            instructionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            instructionDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.buttonborders1));
            instructionDialog.setContentView(R.layout.instruction_dialog);
            instructionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The slide animation style is applied before show() so that it takes effect when the
            // window opens.
            instructionDialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnimation;
            instructionDialog.show();
            // The views come from the dialog's own content, which is set above, so they are looked
            // up on the dialog and not on the activity.
            TextView heading = instructionDialog.findViewById(R.id.heading);
            TextView text = instructionDialog.findViewById(R.id.text);
            Button cancel = instructionDialog.findViewById(R.id.cancel);
            Button ok = instructionDialog.findViewById(R.id.ok);
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation-Regular.ttf");
            heading.setTypeface(face, Typeface.BOLD);
            text.setTypeface(face, Typeface.BOLD);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel closes the dialog after 200 ms and never requests the permission.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            instructionDialog.dismiss();
                        }

                    }, 200);
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK closes the dialog at once and asks for the permission 400 ms later. The
                    // answer arrives in onRequestPermissionsResult with request code 1.
                    instructionDialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                        }
                    }, 400);
                }
            });
        } else {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, as when the request is interrupted, is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(getApplicationContext())) {
                            showSettingInstructionDialog();
                        }
                    }
                    // Both branches only log, so no state changes when the answer arrives.
                    Log.e("value", "Permission Granted, Now any sound can be set for Ringtone/Notification/Alarm as required.");

                } else {
                    Log.e("value", "Permission Denied, You can't set the sound for Ringtone/Notification/Alarm by this app .");
                }
                break;
        }
    }
    public void settingPermission() {
        // The package: URI opens the write-settings screen for this app only, rather than the
        // general settings list.
        Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + this.getPackageName()));
        MainActivity.this.startActivityForResult(myIntent, 200);
    }
    /**
     * Builds a dialog with the same styling as the rationale dialog but using the
     * setting_instruction_dialog layout. OK leads to settingPermission, and Cancel only closes it.
     */
    public void showSettingInstructionDialog() {

        final Dialog settingInstructionDialog = new Dialog(MainActivity.this);
        settingInstructionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        settingInstructionDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.buttonborders1));
        settingInstructionDialog.setContentView(R.layout.setting_instruction_dialog);

        settingInstructionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        settingInstructionDialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnimation;
        settingInstructionDialog.show();
        TextView heading = settingInstructionDialog.findViewById(R.id.heading);
        TextView text = settingInstructionDialog.findViewById(R.id.text);
        Button cancel = settingInstructionDialog.findViewById(R.id.cancel);
        Button ok = settingInstructionDialog.findViewById(R.id.ok);
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation-Regular.ttf");
        heading.setTypeface(face, Typeface.BOLD);
        text.setTypeface(face, Typeface.BOLD);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 200 ms delay before dismissing matches the cancel handling in the rationale
                // dialog.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        settingInstructionDialog.dismiss();
                    }

                }, 200);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingInstructionDialog.dismiss();
                // The 400 ms delay lets the dialog close before the system settings screen is
                // started.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        settingPermission();
                    }

                }, 400);
            }
        });
    }
}
