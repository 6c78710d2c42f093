/*
 * Robolectric tests that drive ActivityFirst through start-up, the house-ad dialog, its buttons,
 * the permission and rating flow, the unit and accuracy choices, and ad display. Each test builds
 * the activity with start(), which also waits for the house-ad task and then runs the main looper.
 * When a test needs a served ad, serve() writes the ad files into a temporary folder and starts
 * HouseAdsServer on it, and stopServer() stops that server after the test. Ads are counted from
 * log lines that the AdMob and Unity classes write. Those counts add up over a whole test, so
 * assertions that follow a second start() expect totals, not fresh counts.
 */
package us.AlreZa.Thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpsServer;

import houseads.HouseAdsServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityFirstTest {
    /**
     * The two location permissions, in the order the test expects them to be requested; the same
     * order is used when granting them and when feeding onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Each test gets a fresh folder that serve() fills and the server reads from.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Its shadow grants permissions, installs packages and turns on activity checks for individual
     * tests.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Set only by serve(); it stays null in tests that serve nothing, so stopServer() skips them.
     */
    private HttpsServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts ActivityFirst as the host does, and waits until its house-ad task has ended. */
    private static ActivityFirst start() throws InterruptedException {
        // setup() runs the activity through creation, start and resume, as a launch would.
        ActivityFirst activity = Robolectric.buildActivity(ActivityFirst.class).setup().get();
        awaitHouseAdTask();
        return activity;
    }

    private static void awaitHouseAdTask() throws InterruptedException {
        // The serial executor runs tasks one after another, so this latch opens only after every
        // task queued before it, including the house-ad download, has finished.
        CountDownLatch houseAdTaskDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(houseAdTaskDone::countDown);
        // The 20-second bound makes a stuck task fail the test instead of hanging it.
        assertTrue(houseAdTaskDone.await(20, TimeUnit.SECONDS));
        // AsyncTask results arrive through the main looper, so the looper has to run before the ad
        // dialog can exist.
        idle();
    }

    private void serve(String html) throws Exception {
        // The file names match the only two paths that HouseAdsServer answers.
        Files.writeString(folder.getRoot().toPath().resolve("fullscreenad.html"), html);
        // A blank 3×2 JPEG, so a downloaded image can be recognised by its width of 3.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder.getRoot(), "fullscreenad.jpg"));
        server = HouseAdsServer.start(folder.getRoot().toPath());
    }

    private static void idle() {
        // This runs only tasks that are due now; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action) {
        // A touch at the view's origin with zero times; listeners that read only the action see a
        // normal press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** Taps an image button, checking that it shows its pressed image while down. */
    private static void tap(ImageView button, int pressed, int normal) {
        touch(button, MotionEvent.ACTION_DOWN);
        // While the finger is down, the button must show its pressed drawable, and after release
        // its normal one.
        assertEquals(pressed, resId(button));
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(normal, resId(button));
    }

    private static int resId(ImageView image) {
        // The resource id that the current drawable was loaded from, so images can be compared by
        // id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static long logged(String tag, String message) {
        // A prefix match, because messages carry extra text after it, such as the ad unit id after
        // "interstitial shown".
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(message)).count();
    }

    private static long adsShown() {
        // Only AdMob interstitials count here; Unity videos are counted through "video shown".
        return logged("AdMob", "interstitial shown");
    }

    private static AlertDialog titled(String title) {
        // Shown dialogs include ones already dismissed, so tests call ShadowDialog.reset() before
        // looking for a new one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null" instead of throwing.
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static AlertDialog houseAd() {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog holding view q is taken as the house ad.
            if (dialog.findViewById(R.id.q) != null) {
                // Fails if two such dialogs were shown since the last reset.
                assertNull("one house ad only", found);
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    /** The index in houseIcons of the image that an offline house ad shows. */
    private static int houseIcon(ImageView image) {
        // houseIcons is searched by resource id and the first match is taken.
        int index = IntStream.range(0, ActivityFirst.houseIcons.length)
                .filter(i -> ActivityFirst.houseIcons[i] == resId(image)).findFirst().orElse(-1);
        // A downloaded bitmap matches no icon, so calling this also asserts that the ad is the
        // offline one.
        assertTrue(index >= 0);
        return index;
    }

    private static int style(TextView text) {
        // A null typeface means the default, normal style.
        return text.getTypeface() == null ? Typeface.NORMAL : text.getTypeface().getStyle();
    }

    private Intent nextStarted(ActivityFirst activity) {
        // Each call takes the oldest started intent not yet taken, and returns null when none is
        // left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertCalibrationStarted(ActivityFirst activity) {
        assertEquals(ActivityCalibration.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package manager now reports this package as installed.
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    @Test
    public void startOpensFullScreenLayoutWithAdServicesAndLoading() throws Exception {
        ActivityFirst activity = start();

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(activity.findViewById(R.id.accuracy));
        // Exactly one AdMob start-up with the app's id, logged by MobileAds.initialize.
        assertEquals(1, logged("AdMob", "initialized " + ActivityFirst.ADMOBAppID));
        assertEquals(1, logged("UnityAds", "initialized " + ActivityFirst.UNITYID));
        // The first dialog shown at start-up is the Loading progress dialog.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Loading", shadowOf(loading).getTitle().toString());
        assertTrue(FlurryAgent.isSessionActive());
    }

    @Test
    public void offlineStartShowsNoInternetDialogThatClosesAppAndToastsAfterFiveSeconds() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityFirst activity = start();

        AlertDialog noInternet = titled("No Internet");
        assertTrue(noInternet.isShowing());
        // Moves the main looper's clock 5000 ms forward, so the delayed toast runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("Turn on the Internet to enjoy all features of the app", ShadowToast.getTextOfLatestToast());
        // The toast alone does not close the app; only the dialog's positive button does.
        assertFalse(activity.isFinishing());
        click(noInternet, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void houseAdFromInternetShowsDownloadedImageOpensMarketAndCloses() throws Exception {
        // The page body names a package with a query part; the test expects the market link to
        // drop the part after "?".
        serve("com.example.Somewhere?ref=x");
        ActivityFirst activity = start();

        AlertDialog ad = houseAd();
        ImageView image = ad.findViewById(R.id.q);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // Width 3 proves this is the JPEG that serve() wrote.
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // After an online ad is shown, the 5-second delay must add no second dialog.
        assertEquals("the 5 s fallback adds no ad", shown, ShadowDialog.getShownDialogs().size());
        image.performClick();
        assertEquals("market://details?id=com.example.Somewhere", nextStarted(activity).getDataString());
        assertFalse(ad.isShowing());

        ShadowDialog.reset();
        // The server still runs, so this second start shows a downloaded ad again, closed this
        // time with button w.
        start();
        AlertDialog second = houseAd();
        second.findViewById(R.id.w).performClick();
        assertFalse(second.isShowing());

        ShadowDialog.reset();
        CountDownLatch slowDownload = new CountDownLatch(1);
        // Blocks the serial executor, so the next activity's house-ad task queues behind this wait
        // and cannot start.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> await(slowDownload));
        // Built without start(), because start() would wait on the blocked executor.
        Robolectric.buildActivity(ActivityFirst.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // After 5 seconds with no download, the fallback shows an offline icon ad.
        houseIcon(houseAd().findViewById(R.id.q));
        slowDownload.countDown();
        awaitHouseAdTask();
        // Once the download finishes late, the only house ad is still the icon one; houseAd()
        // fails if a second appears.
        houseIcon(houseAd().findViewById(R.id.q));
    }

    private static boolean await(CountDownLatch latch) {
        try {
            // Interruption and timeout both give false, because a Runnable cannot throw the
            // checked exception; the result is ignored.
            return latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Test
    public void invalidOrInstalledServedPackageGivesOfflineAd() throws Exception {
        // A served text that the test expects not to be taken as an ad target.
        serve("App");
        start();
        houseIcon(houseAd().findViewById(R.id.q));
        // Stopped before the next serve() binds the same port.
        server.stop(0);

        ShadowDialog.reset();
        install("com.example.Installed");
        // A served package that is already installed also leads to the offline icon ad.
        serve("com.example.Installed");
        start();
        houseIcon(houseAd().findViewById(R.id.q));
    }

    @Test
    public void offlineHouseAdShowsHouseIconAndOpensItsMarketPage() throws Exception {
        // No server runs, so only the offline ad can appear.
        ActivityFirst activity = start();

        ImageView image = houseAd().findViewById(R.id.q);
        int j = houseIcon(image);
        image.performClick();
        // houseIcons and housePackages are paired by index: the icon at j opens the market page of
        // package j.
        assertEquals("market://details?id=" + ActivityFirst.housePackages[j], nextStarted(activity).getDataString());
        assertEquals(0, adsShown());
    }

    @Test
    public void offlineHouseAdFallsBackToAdsWhenNoMarketAppOrAppInstalled() throws Exception {
        // With activity checks on, starting an intent that nothing resolves throws, so the market
        // page cannot open.
        shadowOf(application).checkActivities(true);
        start();
        AlertDialog ad = houseAd();
        ad.findViewById(R.id.q).performClick();
        assertFalse(ad.isShowing());
        // When the market link fails, the ad closes and one interstitial is shown instead.
        assertEquals(1, adsShown());

        ShadowDialog.reset();
        for (String packageName : ActivityFirst.housePackages) {
            install(packageName);
        }
        start();
        // With every house package installed, there is no house ad at all; the second interstitial
        // adds to the count of 2.
        assertNull(houseAd());
        assertEquals(2, adsShown());
    }

    @Test
    public void startButtonAsksPermissionsFirstThenRatingOnceRatedGoesStraightOn() throws Exception {
        ActivityFirst activity = start();
        ImageView open = activity.findViewById(R.id.open);

        tap(open, R.drawable.open2, R.drawable.open);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code 1 here is the same one the permission-answer test passes back.
        assertEquals(1, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // Robolectric records a permission request as a started intent with this action; the next
        // check shows nothing else was started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(activity).getAction());
        assertNull(nextStarted(activity));

        // Permissions are still not granted, so the second tap asks the rating question instead.
        tap(open);
        click(titled("Rating question"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=us.AlreZa.Thermometer", nextStarted(activity).getDataString());
        // A positive answer stores rate = true and opens the app's own market page.
        assertTrue(activity.prefs.getBoolean("rate", false));

        shadowOf(application).grantPermissions(LOCATION);
        // Reset so the earlier rating dialog is not found again.
        ShadowDialog.reset();
        tap(open);
        assertNull(titled("Rating question"));
        // Once rated and granted, the tap opens calibration with no question.
        assertCalibrationStarted(activity);
    }

    @Test
    public void startButtonWithPermissionsGrantedGoesStraightOnAndRatingNoAsksAgain() throws Exception {
        shadowOf(application).grantPermissions(LOCATION);
        ActivityFirst activity = start();
        ImageView open = activity.findViewById(R.id.open);

        tap(open);
        // With permissions granted from the start, the first tap skips the rating question and
        // opens calibration.
        assertCalibrationStarted(activity);
        tap(open);
        click(titled("Rating question"), DialogInterface.BUTTON_NEGATIVE);
        // A negative answer still opens calibration, but leaves rate false, so the next tap asks
        // again.
        assertCalibrationStarted(activity);
        assertFalse(activity.prefs.getBoolean("rate", false));
        ShadowDialog.reset();
        tap(open);
        assertNotNull(titled("Rating question"));
    }

    @Test
    public void permissionAnswerOpensCalibrationWhenGrantedElseShowsAd() throws Exception {
        ActivityFirst activity = start();

        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A denial starts nothing and shows one interstitial.
        assertNull(nextStarted(activity));
        assertEquals(1, adsShown());

        shadowOf(application).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A grant opens calibration without another ad, so the count stays 1.
        assertCalibrationStarted(activity);
        assertEquals(1, adsShown());
    }

    @Test
    public void aboutButtonShowsAboutWithPrivacyPolicyAndItsButtonShowsAd() throws Exception {
        ActivityFirst activity = start();
        ImageView about = activity.findViewById(R.id.about);

        tap(about, R.drawable.about2, R.drawable.about);
        AlertDialog dialog = titled("ABOUT");
        // The about text ends with the privacy policy line; the ad comes only when the dialog's
        // button is pressed.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Privacy policy: " + ActivityFirst.policy));
        assertEquals(0, adsShown());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, adsShown());
    }

    @Test
    public void otherButtonShowsAd() throws Exception {
        ActivityFirst activity = start();
        ImageView other = activity.findViewById(R.id.other);

        tap(other, R.drawable.other2, R.drawable.other);
        assertEquals(1, adsShown());
    }

    @Test
    public void temperatureUnitIsKeptBoldAndRestoredWithoutAd() throws Exception {
        ActivityFirst activity = start();
        RadioButton celsius = activity.findViewById(R.id.celsius);
        RadioButton kelvin = activity.findViewById(R.id.kelvin);
        assertTrue(celsius.isChecked());
        // Celsius starts checked and bold.
        assertEquals(Typeface.BOLD, style(celsius));

        kelvin.performClick();
        // Choosing kelvin stores "k" under "degrees", moves the bold style and shows one ad.
        assertEquals("k", activity.prefs.getString("degrees", null));
        assertEquals(Typeface.BOLD, style(kelvin));
        assertEquals(Typeface.NORMAL, style(celsius));
        assertEquals(1, adsShown());

        // A new activity reads the same preferences and restores kelvin; the count staying at 1
        // shows that restoring adds no ad.
        RadioButton restored = start().findViewById(R.id.kelvin);
        assertTrue(restored.isChecked());
        assertEquals(Typeface.BOLD, style(restored));
        assertEquals(1, adsShown());
    }

    @Test
    public void accuracyIsBoldWhenCheckedAndEachToggleShowsAd() throws Exception {
        CheckBox accuracy = start().findViewById(R.id.accuracy);

        accuracy.performClick();
        assertEquals(Typeface.BOLD, style(accuracy));
        accuracy.performClick();
        assertEquals(Typeface.NORMAL, style(accuracy));
        // One ad for each of the two toggles.
        assertEquals(2, adsShown());
    }

    @Test
    public void adsShowReloadedInterstitialElseUnityVideo() throws Exception {
        ActivityFirst activity = start();
        ImageView other = activity.findViewById(R.id.other);

        tap(other);
        tap(other);
        // Two interstitials in a row show the ad was loaded again after each show, because show()
        // clears the loaded flag.
        assertEquals(2, adsShown());
        java.lang.reflect.Field interstitial = ActivityFirst.class.getDeclaredField("mInterstitialAd");
        interstitial.setAccessible(true);
        // A new InterstitialAd that was never loaded makes isLoaded() false, so the next tap falls
        // back to the Unity video.
        interstitial.set(activity, new InterstitialAd(activity));
        tap(other);
        assertEquals(2, adsShown());
        assertEquals(1, logged("UnityAds", "video shown"));
    }

    @Test
    public void backShowsUnityVideoAndClosesWhenItFinishes() throws Exception {
        ActivityFirst activity = start();

        activity.onBackPressed();
        assertEquals(1, logged("UnityAds", "video shown"));
        // The Unity placement reports the video finished at once, and the activity then finishes.
        assertTrue(activity.isFinishing());
    }
}
