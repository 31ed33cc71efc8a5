/*
 * Runs a one-screen flashlight: the power button toggles the camera LED, and two buttons step a
 * strobe level from 0 to 10, wrapping at both ends. onCreate reads preferences, opens the camera
 * and wires the buttons. It then shows either a one-time tip or a periodic rating prompt, and
 * starts analytics and a banner ad. Each button press and each onResume goes through FlashLight,
 * which uses lightStatus and freq to start or restart the StroboRunner thread, show a steady
 * torch, or switch off. The camera, both Parameters objects and the strobe thread are shared
 * fields; onStop releases them and onResume reopens the camera.
 */
package com.welvonex.google.flashlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.flurry.android.FlurryAgent;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Handles every button on the main layout itself through onClick, switching on the view id.
 */
public class MainActivity extends Activity implements OnClickListener {
    /**
     * Kept as fields so onBackPressed can dismiss whichever popup is open; each is null until its
     * popup is first shown.
     */
    private PopupWindow sendEmail;
    private PopupWindow settingsPopUp;
    //GUI
    private ImageButton settings, btnSwitch, sounds;
    private ImageButton freqDown, freqUp;
    private Button freqCounter;
    /**
     * Toggled between 0 and 1 by the power button, and reset to 0 in onResume.
     */
    private int lightStatus; // off
    private MediaPlayer click;
    private boolean soundOn;
    /**
     * Strobe level from 0 to 10; 0 selects a steady torch, and higher values shorten each flash.
     */
    private int freq;
    private AdView adView;
    /**
     * Android ID of the device, shown in the contact popup and appended to the email body.
     */
    private String UDID;
    /**
     * The package name wrapped in brackets, used as the email subject prefix.
     */
    private String packageName;
    private boolean hasFlash;
    // Declare needed variables
    private Camera camera;
    /**
     * Reused by StroboRunner on the worker thread, so both must be set before a strobe starts.
     */
    Parameters paramsOn;
    Parameters paramsOff;
    /**
     * Non-null only while a strobe runs; FlashLight and onStop test it to decide whether StrobeOff
     * is needed.
     */
    private Thread t;
    private StroboRunner sr;

    //Save to preference
    private SharedPreferences prefs;
    /**
     * True once the tip dialog has been shown; read from and saved to preferences.
     */
    private boolean tutorial;
    /**
     * Launch counter for the rating prompt, stored under "RATE COUNTER"; Rate shows the prompt
     * when it reaches 2.
     */
    private int rateCounter;

    /**
     * Set only by the rating dialog's OK button, to the store link it opens.
     */
    Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The order matters: Initialize must load prefs before showTutorialPrompt or Rate writes
        // to them, and GetData must find the views before onResume calls FlashLight, which sets
        // the button image.
        CheckPermission();
        Initialize();
        GetData();
        // On the first launch only the tip shows and the rating counter is left alone; on later
        // launches Rate counts the launch.
        if (!tutorial) {
            showTutorialPrompt();
        } else {
            Rate();
        }
        // Initialize Flurry
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, getResources().getString(R.string.flurryId));

        Facebook();
    }

    /**
     * Builds a 50dp banner from the placement id in resources, adds it to the banner container and
     * requests an ad; load failures show a long toast with the error message.
     */
    private void Facebook() {
        // Instantiate an AdView view
        adView = new AdView(this, getResources().getString(R.string.facebook_placement_id), AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.banner_container);

        // Add the ad view to your activity layout
        adContainer.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                //Ad failed to load
                Toast.makeText(MainActivity.this, "Error: " + adError.getErrorMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                //Ad loaded
            }

            @Override
            public void onAdClicked(Ad ad) {
                //Ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                //Ad impression logged
            }
        });
        // Request an ad
        adView.loadAd();
    }

    /*
        Initialize the package
    */
    private void Initialize() {
        // Defaults that apply when no stored value exists.
        tutorial = false;
        rateCounter = 1;
        soundOn = true;

        // To check if the prompt exist.
        String MyPREFERENCES = "com.welvonex.google.flashlight";
        // Private preferences file holding the tutorial flag and the rate counter.
        prefs = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        tutorial = prefs.getBoolean("TUTORIAL", false);
        // To rate the app
        rateCounter = prefs.getInt("RATE COUNTER", 1);
        // setPackageName
        packageName = "[" + getApplicationContext().getPackageName() + "]";
        // Device ID
        UDID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        // Check to see if the flash is available in the handphone or tablet
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Without a flash, the camera and click sound are never set up, and the dialog closes the
        // activity, also when it is cancelled.
        if (!hasFlash) {
            //Create Alert Dialog
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("Error");
            alert.setMessage("Sorry, your device doesn't support flash light!");
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // closing the application
                    finish();
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            alert.show();
        } else {
            // The camera is opened here once, and reopened in onResume after onStop has released
            // it.
            GetCamera();
            click = MediaPlayer.create(this, R.raw.mouse_click);
        }
    }

    /*
        Get ID's
    */
    private void GetData() {
        // Finds each control and registers this activity as its click listener; freqCounter only
        // displays the level and gets no listener.
        settings = findViewById(R.id.settings);
        settings.setOnClickListener(this);

        btnSwitch = findViewById(R.id.btnSwitch);
        btnSwitch.setOnClickListener(this);

        freqDown = findViewById(R.id.freqDown);
        freqDown.setOnClickListener(this);

        freqCounter = findViewById(R.id.freq);

        freqUp = findViewById(R.id.freqUp);
        freqUp.setOnClickListener(this);

        sounds = findViewById(R.id.sounds);
        sounds.setOnClickListener(this);
    }

    /*
        Get Camera
    */
    private void GetCamera() {
        // Opens only when no camera is held, so repeated calls from onCreate and onResume do not
        // open it twice. On a RuntimeException the error is logged and camera stays null, which
        // FlashLight and FlashOff check.
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                Log.e("Camera Error. Error: ", e.getMessage());
            }
        }
    }

    // Dangerous Permission
    private void CheckPermission() {
        // Request code 1 is used in all three requests and is the only case
        // onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that an explanation should be shown, the request waits for
            // the dialog's OK button; otherwise the permission is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                        .setMessage("We need to access your camera hardware to use the flashlight")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }

    /*
        Settings View
    */
    private void Settings() {
        try {
            LayoutInflater layoutInflaterAndroid = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View settingLayout = layoutInflaterAndroid.inflate(R.layout.settings, null);

            // Focusable popup sized to its content, centred horizontally, with the settings button
            // supplying the window to attach to.
            settingsPopUp = new PopupWindow(settingLayout, WRAP_CONTENT, WRAP_CONTENT, true);
            settingsPopUp.setBackgroundDrawable(new BitmapDrawable());
            settingsPopUp.showAtLocation(settings, Gravity.CENTER_HORIZONTAL, 0, 0);

            Button contactUs = settingLayout.findViewById(R.id.contactUs);
            contactUs.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the email popup first, then closes the settings popup.
                    SendEmail();

                    settingsPopUp.dismiss();
                }
            });

            Button moreApps = settingLayout.findViewById(R.id.moreApps);
            moreApps.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // company website
                    Uri uri = Uri.parse(getResources().getString(R.string.companyLink));
                    Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(moreAppsIntent);
                }
            });

            Button privacyPolicy = settingLayout.findViewById(R.id.privacyPolicy);
            privacyPolicy.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // privacy policy page
                    Uri uri = Uri.parse(getResources().getString(R.string.privacyPolicyLink));
                    Intent privacyIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(privacyIntent);
                }
            });
        } catch (Exception e) {
            // Any failure while building the popup is only printed, so the screen stays usable
            // without it.
            e.printStackTrace();
        }
    }

    /*
        Send Email
    */
    private void SendEmail() {
        try {
            LayoutInflater layoutInflaterAndroid = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = layoutInflaterAndroid.inflate(R.layout.send_email, null);

            // Also attached through the settings button's window, but centred on screen.
            sendEmail = new PopupWindow(layout, WRAP_CONTENT, WRAP_CONTENT, true);
            sendEmail.setBackgroundDrawable(new BitmapDrawable());
            sendEmail.showAtLocation(settings, Gravity.CENTER, 0, 0);

            TextView subjectHeader = layout.findViewById(R.id.subjectHeader);
            subjectHeader.setText(R.string.subjectHeader);
            final EditText subjectContent = layout.findViewById(R.id.subjectContent);

            TextView messageHeader = layout.findViewById(R.id.messageHeader);
            messageHeader.setText(R.string.messageHeader);
            final EditText messageContent = layout.findViewById(R.id.messageContent);

            TextView emailNotes = layout.findViewById(R.id.emailNotes);
            emailNotes.setText(R.string.emailNotes);

            TextView UDIDView = layout.findViewById(R.id.UDID);
            UDIDView.setText("UDID: " + UDID);

            Button sendEmailButton = layout.findViewById(R.id.sendEmailButton);
            sendEmailButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    String subjectContentString = subjectContent.getText().toString();
                    String messageContentString = messageContent.getText().toString();
                    String companyEmail = getResources().getString(R.string.companyEmail);

                    // For a package name p and subject "Bug", the mail goes to the address in
                    // resources with subject "[p]Bug" and a body ending in a dashed line and the
                    // device ID.
                    final Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
                    sendEmailIntent.setType("text/plain");
                    sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{companyEmail});
                    sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, packageName + subjectContentString);
                    sendEmailIntent.putExtra(Intent.EXTRA_TEXT, messageContentString + "\n ----------------\n Device ID: " + UDID);

                    // The popup closes before the chooser starts, whether or not a mail app is
                    // found.
                    sendEmail.dismiss();

                    try {
                        startActivity(Intent.createChooser(sendEmailIntent, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(MainActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the tip and saves the flag at once, so the tip never appears again even if the dialog
     * is dismissed without tapping Ok.
     */
    private void showTutorialPrompt() {
        //Create Alert Dialog
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
        helpBuilder.setTitle("Tip:");
        helpBuilder.setMessage("Tap to open and close your Flashlight");
        helpBuilder.setPositiveButton("Ok", null);

        AlertDialog helpDialog = helpBuilder.create();
        helpDialog.show();

        tutorial = true;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("TUTORIAL", true);
        editor.apply();
    }

    /*
        Turn the flash light or strobe on or off
    */
    private void FlashLight() {
        // lightStatus is only ever 0 (off) or 1 (on). While on, any frequency change stops and
        // restarts the strobe; freq 0 means a steady torch instead. Without a camera the light
        // stays off.
        if (lightStatus == 1 && camera != null) {
            // A running strobe is stopped and restarted so the new freq reaches a fresh
            // StroboRunner.
            if (freq > 0) {
                if (t != null) {
                    StrobeOff();
                    StrobeOn();
                } else {
                    StrobeOn();
                }
            } else {
                if (t != null) {
                    StrobeOff();
                    // stopPreview comes before FlashOn, so the torch settings take effect as
                    // preview starts again.
                    camera.stopPreview();
                    FlashOn();
                } else {
                    camera.stopPreview();
                    FlashOn();
                }
            }
        } else {
            if (t != null) {
                StrobeOff();
                FlashOff();
            } else {
                FlashOff();
            }
        }
    }

    /**
     * paramsOn is read from the camera only if it is still null; each start creates a new runner
     * and thread holding a copy of the current freq.
     */
    private void StrobeOn() {
        btnSwitch.setImageResource(R.drawable.powerbuttonon);
        if (paramsOn == null) {
            paramsOn = camera.getParameters();
        }
        sr = new StroboRunner();
        sr.freq = freq;
        t = new Thread(sr);
        t.start();
    }

    private void StrobeOff() {
        // Stops the runner and waits for its thread to end, so it sets no parameters after this.
        sr.stopRunning = true;
        t.interrupt();
        try {
            // An InterruptedException while waiting is ignored, and the thread reference is
            // cleared in any case.
            t.join();
        } catch (InterruptedException e) {
        }
        t = null;
    }

    /**
     * Reads fresh parameters, sets torch mode and starts preview, keeping them in paramsOn for
     * later strobes.
     */
    private void FlashOn() {
        btnSwitch.setImageResource(R.drawable.powerbuttonon);
        paramsOn = camera.getParameters();
        paramsOn.setFlashMode(Parameters.FLASH_MODE_TORCH);
        camera.setParameters(paramsOn);
        camera.startPreview();
    }

    private void FlashOff() {
        btnSwitch.setImageResource(R.drawable.powerbuttonoff);
        // No camera when there is no flash or the camera could not be opened
        if (camera == null) {
            return;
        }
        // Also leaves paramsOff set, which StroboRunner uses for the dark half of each cycle.
        paramsOff = camera.getParameters();
        paramsOff.setFlashMode(Parameters.FLASH_MODE_OFF);
        camera.setParameters(paramsOff);
        camera.stopPreview();
    }

    /*
        Rate Us
    */
    private void Rate() {
        // Starting from the stored default of 1, the second launch reaches 2 and shows the prompt.
        // The counter then becomes -3, so the prompt returns on the fifth later launch: -2, -1, 0,
        // 1, 2.
        rateCounter++;
        if (rateCounter == 2) {
            //Create Alert Dialog
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
            helpBuilder.setTitle("Rate Us:");
            helpBuilder.setMessage("We do hope you like our app, if possible can you please Rate Us and tell "
                    + "us what do you think of our app?");
            helpBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(rateIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(MainActivity.this, "There is no app store installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            helpBuilder.setNegativeButton("Not Now", null);

            AlertDialog helpDialog = helpBuilder.create();
            helpDialog.show();
            rateCounter = -3;
        }
        // The counter is saved on every call, not only when the prompt shows.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RATE COUNTER", rateCounter);
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A grant needs no action; a denial or an empty result offers to ask again with
                // the same request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
                    helpBuilder.setMessage("You cannot use the flashlight without the use of the camera flash");
                    helpBuilder.setPositiveButton("Use Camera", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                        }
                    });
                    helpBuilder.setNegativeButton("Not Now", null);

                    AlertDialog helpDialog = helpBuilder.create();
                    helpDialog.show();
                }
        }
    }

    /*
        On Click events
    */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSwitch:
                if (soundOn) {
                    click.start();
                }
                // Keeps lightStatus in the range 0..1: 0 becomes 1, and 1 becomes 2 and then wraps
                // to 0.
                lightStatus++;
                if (lightStatus > 1) {
                    lightStatus = 0;
                }
                FlashLight();
                break;
            case R.id.freqDown:
                // Wraps below zero to the top: from 0, one tap down gives 10.
                freq--;
                if (freq < 0) {
                    freq = 10;
                }
                freqCounter.setText(String.valueOf(freq));
                // The new level is applied at once if the light is on, restarting the strobe or
                // switching to a steady torch.
                FlashLight();
                break;
            case R.id.freqUp:
                // Wraps above 10 to zero: from 10, one tap up gives 0, which means a steady torch.
                freq++;
                if (freq > 10) {
                    freq = 0;
                }
                freqCounter.setText(String.valueOf(freq));
                FlashLight();
                break;
            case R.id.settings:
                Settings();
                if (soundOn) {
                    click.start();
                }
                break;
            case R.id.sounds:
                // Only the on/off flag and the icon change; it decides whether later taps play the
                // click.
                if (!soundOn) {
                    soundOn = true;
                    sounds.setImageResource(R.drawable.soundson);
                } else {
                    soundOn = false;
                    sounds.setImageResource(R.drawable.soundsoff);
                }
                break;
        }
    }

    /**
     * Runs on its own thread and drives the shared camera by swapping between the two stored
     * Parameters objects.
     */
    private class StroboRunner implements Runnable {
        int freq;
        boolean stopRunning = false;

        public void run() {
            paramsOn.setFlashMode(Parameters.FLASH_MODE_TORCH);
            paramsOff.setFlashMode(Parameters.FLASH_MODE_OFF);
            try {
                // StrobeOff interrupts the sleep in progress, so the thread stops at once.
                while (!stopRunning) {
                    camera.setParameters(paramsOn);
                    camera.startPreview();
                    // Each half-cycle lasts 150 - freq*10 ms. At freq 1 that is 140 ms on and 140
                    // ms off; at freq 10 it is 50 ms each, a 100 ms cycle.
                    Thread.sleep(150 - freq * 10);
                    camera.setParameters(paramsOff);
                    camera.startPreview();
                    Thread.sleep(150 - freq * 10);
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the camera released in onStop, then turns the light and any strobe off so the
        // screen does not show a stale torch state and the next press turns the light on.
        GetCamera();
        lightStatus = 0;
        FlashLight();
    }

    @Override
    public void onDestroy() {
        // Frees the ad view and the click player when the activity is destroyed.
        if (adView != null) {
            adView.destroy();
        }
        if (click != null) {
            click.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The dialog only asks; the activity finishes through the framework's back handling when
        // the user answers yes.
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to exit?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        MainActivity.super.onBackPressed();
                    }
                }).create().show();

        // Both popups close as soon as back is pressed, whatever the dialog's answer.
        if (sendEmail != null)
            sendEmail.dismiss();

        if (settingsPopUp != null)
            settingsPopUp.dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Any strobe is stopped first, then the camera is released and nulled whenever the
        // activity stops, so onResume reopens it through GetCamera.
        super.onStop();
        // The strobe must end before the camera is released.
        if (t != null) {
            StrobeOff();
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    //Craziness that enables >65k methods
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs at base context attachment, before onCreate.
        MultiDex.install(this);
    }
}
