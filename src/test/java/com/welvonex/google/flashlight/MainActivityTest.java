/*
 * Robolectric tests that drive MainActivity through launches, clicks, dialog buttons and
 * permission results, then check the dialogs, icons, started intents, toasts and flash modes that
 * result. PhoneCamera replaces the Camera shadow for every test. It logs each flash mode the app
 * sets into a static list and remembers the shadow that set it, and helpers read the latest mode,
 * a dialog by its text or the next started intent. setUp prepares the phone through Start.phone
 * and clears the mode log before each test. Launches within one test share the application, so
 * first-launch and rate-prompt checks depend on the order of launches.
 */
package com.welvonex.google.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PhoneCamera.class)
public class MainActivityTest {
    /**
     * A camera that opens only with the camera permission and hands out a copy of its parameters,
     * as a phone does, and logs flash modes.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Static, so it outlives each activity and is cleared only in setUp. It is synchronized
         * because the strobe test sleeps on the test thread and expects new modes to arrive
         * meanwhile, so entries are added from another thread.
         */
        static final List<String> modes = Collections.synchronizedList(new ArrayList<>());
        /**
         * Tests read this to check the preview and release state of the camera the app actually
         * configured.
         */
        static PhoneCamera last;
        /**
         * The real Camera is needed to construct Parameters objects bound to it.
         */
        @RealObject Camera real;
        /**
         * Holds the flattened parameters from the last setParameters call. It is null before the
         * first call, so getParameters falls back to the superclass defaults.
         */
        String flat;

        @Implementation
        protected static Camera open() {
            // Without the camera permission, open throws instead of returning a camera. That is
            // how the denied launch in powerButtonTurnsTorchOnAndOffWithClick ends up with no
            // flash modes logged.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }

        @Implementation
        protected Parameters getParameters() {
            // The Parameters constructor is not public, so reflection builds a fresh object on
            // each call. Edits to it reach this shadow only through setParameters.
            Parameters copy = ReflectionHelpers.callConstructor(Parameters.class, ClassParameter.from(Camera.class, real));
            // Copies settings by flattening and unflattening the string form.
            copy.unflatten(flat != null ? flat : super.getParameters().flatten());
            return copy;
        }

        @Implementation
        protected void setParameters(Parameters params) {
            // Stores a string copy, so later edits to params do not change what the camera holds.
            flat = params.flatten();
            modes.add(params.getFlashMode());
            last = this;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Gives the device a flash, the click sound's media info and a fixed device id.
        Start.phone();
        // The mode log is static and would otherwise carry entries over from the previous test.
        PhoneCamera.modes.clear();
    }

    private ActivityController<MainActivity> launch() {
        // setup runs the activity through create, start, resume and visible, so dialogs and
        // permission requests from startup are already shown.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private MainActivity launchGranted() {
        // Granting before launch lets Camera.open succeed, and the app then requests nothing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return launch().get();
    }

    /** The shown dialog with this title or message. */
    private static AlertDialog dialog(String text) {
        // Lists every dialog shown since the last ShadowDialog.reset, so tests reset between
        // launches to check a launch on its own. The cast assumes every shown dialog is an
        // AlertDialog. The first match is returned, or null when none matches.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            AlertDialog a = (AlertDialog) d;
            if (text.equals(String.valueOf(shadowOf(a).getTitle())) || text.equals(String.valueOf(shadowOf(a).getMessage()))) {
                return a;
            }
        }
        return null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the button posted to the main looper, such as dismissal and the click
        // listeners' follow-up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The window that the popup is shown in front of. */
    private static void assertShownOver(MainActivity activity, PopupWindow popup) {
        // The popup root's layout params are the window params it was added with. A token equal to
        // the activity's window token means the popup window is attached to that activity.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(activity.getWindow().getDecorView().getWindowToken(), params.token);
    }

    private static int icon(MainActivity activity, int id) {
        // Returns the drawable resource the button's current image was created from, so the on and
        // off icons can be compared by id.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String mode() {
        // The last mode set on any camera; it throws if nothing has been logged yet.
        return PhoneCamera.modes.get(PhoneCamera.modes.size() - 1);
    }

    private Intent started() {
        // Each call takes the next unread started intent, so consecutive calls see intents in
        // launch order.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsControlsAndTheTipOnce() {
        MainActivity activity = launch().get();
        for (int id : new int[]{R.id.settings, R.id.btnSwitch, R.id.freqDown, R.id.freq, R.id.freqUp, R.id.sounds}) {
            assertNotNull(activity.findViewById(id));
        }
        assertNotNull(dialog("Tip:"));
        ShadowDialog.reset();
        launch();
        assertNull(dialog("Tip:"));
    }

    @Test
    public void ratePromptShowsOnSecondLaunchThenFiveLaunchesLater() {
        launch();
        launch();
        // The rate prompt first appears on launch 2, and its positive button opens the store page.
        press(dialog("Rate Us:"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.welvonex.google.flashlight", started().getDataString());
        // Launches 3 to 6 show no prompt; launch 7, five after the accepted prompt, shows it
        // again.
        for (int i = 0; i < 4; i++) {
            ShadowDialog.reset();
            launch();
            assertNull(dialog("Rate Us:"));
        }
        launch();
        assertNotNull(dialog("Rate Us:"));
    }

    @Test
    public void cameraPermissionIsAskedForAndAskedAgainAfterDenial() {
        MainActivity activity = launch().get();
        // Startup asks for the camera alone with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A denial and an empty result array are both treated as refusal: the app explains, and OK
        // asks again.
        for (int[] result : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            ShadowDialog.reset();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, result);
            press(dialog("You cannot use the flashlight without the use of the camera flash"), AlertDialog.BUTTON_POSITIVE);
            // A different request object proves a new request was made, not the first one reread.
            assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        }

        ShadowDialog.reset();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // With the permission already held at launch, no request is made at all.
        assertNull(shadowOf(launchGranted()).getLastRequestedPermission());
    }

    @Test
    public void cameraPermissionRationaleAsksOnOk() {
        // When a rationale should be shown, the app explains first and asks only after OK.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity activity = launch().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        press(dialog("We need to access your camera hardware to use the flashlight"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void noFlashShowsErrorAndOkCloses() {
        // Without a flash feature the app shows an error. Both OK and back on that dialog finish
        // the activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MainActivity activity = launchGranted();
        press(dialog("Sorry, your device doesn't support flash light!"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        ShadowDialog.reset();
        activity = launchGranted();
        dialog("Sorry, your device doesn't support flash light!").onBackPressed();
        // Back cancels the dialog, and idling lets the cancel callback run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void powerButtonTurnsTorchOnAndOffWithClick() {
        // Without the camera permission the camera does not open and the light stays off.
        MainActivity denied = launch().get();
        // With no camera opened, both clicks leave the icon off and set no mode.
        click(denied, R.id.btnSwitch);
        click(denied, R.id.freqUp);
        assertEquals(R.drawable.powerbuttonoff, icon(denied, R.id.btnSwitch));
        assertTrue(PhoneCamera.modes.isEmpty());

        MainActivity activity = launchGranted();
        // The activity's click sound player is read from its field to check playback.
        MediaPlayer clickSound = ReflectionHelpers.getField(activity, "click");
        click(activity, R.id.btnSwitch);
        // Turning on sets the torch mode and starts the preview; turning off reverses both.
        assertEquals(Parameters.FLASH_MODE_TORCH, mode());
        assertTrue(PhoneCamera.last.isPreviewing());
        assertEquals(R.drawable.powerbuttonon, icon(activity, R.id.btnSwitch));
        assertTrue(clickSound.isPlaying());

        click(activity, R.id.btnSwitch);
        assertEquals(Parameters.FLASH_MODE_OFF, mode());
        assertFalse(PhoneCamera.last.isPreviewing());
        assertEquals(R.drawable.powerbuttonoff, icon(activity, R.id.btnSwitch));
    }

    @Test
    public void strobeFlashesWhileOnAndReturnsToSteadyTorch() throws InterruptedException {
        MainActivity activity = launchGranted();
        TextView counter = activity.findViewById(R.id.freq);
        // The counter wraps: down from 0 gives 10, and up from 10 gives 0 again.
        click(activity, R.id.freqDown);
        assertEquals("10", counter.getText().toString());
        // A strobe set while the light is off must never turn the torch on.
        Thread.sleep(300);
        assertFalse(PhoneCamera.modes.contains(Parameters.FLASH_MODE_TORCH));
        click(activity, R.id.freqUp);
        assertEquals("0", counter.getText().toString());

        click(activity, R.id.btnSwitch);
        click(activity, R.id.freqUp);
        assertEquals("1", counter.getText().toString());
        // Only modes logged after the strobe starts at 1 are examined.
        int start = PhoneCamera.modes.size();
        Thread.sleep(700);
        // The log keeps growing, so a copy of the slice is taken before searching it.
        List<String> strobe = new ArrayList<>(PhoneCamera.modes.subList(start, PhoneCamera.modes.size()));
        assertTrue(strobe.contains(Parameters.FLASH_MODE_TORCH));
        assertTrue(strobe.contains(Parameters.FLASH_MODE_OFF));

        // Back to 0 right after the runner has turned the torch on: the torch stays on.
        int seen = PhoneCamera.modes.size();
        // Waits for a new entry that is the torch, so the strobe has just switched the light on.
        while (PhoneCamera.modes.size() == seen || !mode().equals(Parameters.FLASH_MODE_TORCH)) {
            Thread.sleep(1);
        }
        // Going from 1 to 0 stops the strobe, and 400 ms later the last mode must still be the
        // torch.
        click(activity, R.id.freqDown);
        Thread.sleep(400);
        assertEquals(Parameters.FLASH_MODE_TORCH, mode());
        // The light is turned off before the test ends.
        click(activity, R.id.btnSwitch);
    }

    @Test
    public void soundsButtonTogglesIconAndClick() {
        MainActivity activity = launchGranted();
        MediaPlayer clickSound = ReflectionHelpers.getField(activity, "click");
        // Sounds off swaps the icon, and a later power click plays no sound.
        click(activity, R.id.sounds);
        assertEquals(R.drawable.soundsoff, icon(activity, R.id.sounds));
        click(activity, R.id.btnSwitch);
        assertFalse(clickSound.isPlaying());
        click(activity, R.id.sounds);
        assertEquals(R.drawable.soundson, icon(activity, R.id.sounds));
    }

    @Test
    public void settingsPopupOpensLinks() {
        MainActivity activity = launchGranted();
        click(activity, R.id.settings);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertShownOver(activity, popup);
        popup.getContentView().findViewById(R.id.moreApps).performClick();
        assertEquals(activity.getString(R.string.companyLink), started().getDataString());
        popup.getContentView().findViewById(R.id.privacyPolicy).performClick();
        assertEquals(activity.getString(R.string.privacyPolicyLink), started().getDataString());
    }

    @Test
    public void contactFormSendsEmailWithDeviceId() {
        MainActivity activity = launchGranted();
        click(activity, R.id.settings);
        PopupWindow settings = shadowOf(app).getLatestPopupWindow();
        settings.getContentView().findViewById(R.id.contactUs).performClick();
        // Opening the contact form closes the settings popup.
        assertFalse(settings.isShowing());
        PopupWindow form = shadowOf(app).getLatestPopupWindow();
        assertShownOver(activity, form);
        View layout = form.getContentView();
        // The id comes from the ANDROID_ID that Start.phone stored.
        assertEquals("UDID: robolectric-device", ((TextView) layout.findViewById(R.id.UDID)).getText().toString());
        ((EditText) layout.findViewById(R.id.subjectContent)).setText("Hi");
        ((EditText) layout.findViewById(R.id.messageContent)).setText("Hello");

        layout.findViewById(R.id.sendEmailButton).performClick();
        assertFalse(form.isShowing());
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{activity.getString(R.string.companyEmail)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is prefixed with the package name in brackets.
        assertEquals("[com.welvonex.google.flashlight]Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello\n ----------------\n Device ID: robolectric-device", email.getStringExtra(Intent.EXTRA_TEXT));

        // From here, starting an activity that nothing resolves throws, and the app answers with a
        // toast.
        shadowOf(app).checkActivities(true);
        layout.findViewById(R.id.sendEmailButton).performClick();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerAdReportsErrorAndIsDestroyed() {
        ActivityController<MainActivity> controller = launch();
        LinearLayout banner = controller.get().findViewById(R.id.banner_container);
        AdView adView = (AdView) banner.getChildAt(0);
        // The ad view's loadAd reports an error to its listener, and the app shows it as a toast.
        assertEquals("Error: No ad network here", ShadowToast.getTextOfLatestToast());
        // Destroying the activity destroys the ad view, which removes itself from the banner.
        controller.pause().stop().destroy();
        assertNull(adView.getParent());
    }

    @Test
    public void backAsksBeforeExitAndClosesPopups() {
        MainActivity activity = launchGranted();
        click(activity, R.id.settings);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The first back press closes the open popup and asks before exiting. Cancel keeps the
        // activity, and OK finishes it.
        activity.onBackPressed();
        assertFalse(popup.isShowing());
        press(dialog("Are you sure you want to exit?"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        ShadowDialog.reset();
        activity.onBackPressed();
        press(dialog("Are you sure you want to exit?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopReleasesCameraAndResumeTurnsLightOff() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        click(activity, R.id.btnSwitch);
        PhoneCamera camera = PhoneCamera.last;
        // Stopping releases the camera the app had configured.
        controller.pause().stop();
        assertTrue(camera.isReleased());

        // Restart and resume open a new camera, set it to off and reset the icon, and the switch
        // works on it again.
        controller.restart().resume();
        assertFalse(PhoneCamera.last.isReleased());
        assertEquals(Parameters.FLASH_MODE_OFF, mode());
        assertEquals(R.drawable.powerbuttonoff, icon(activity, R.id.btnSwitch));
        click(activity, R.id.btnSwitch);
        assertEquals(Parameters.FLASH_MODE_TORCH, mode());
        // The light is turned off before the test ends.
        click(activity, R.id.btnSwitch);
    }
}
