/*
 * Runs the app's start screen. It sets up Admob, Unity and Flurry, lets the user pick a
 * temperature unit that is saved in shared preferences, and opens ActivityCalibration once
 * location permission is held. Every regular ad goes through ads(), which shows nothing before
 * adsStartTime and then prefers a loaded Admob interstitial over a ready Unity placement. At
 * launch an AsyncTask fetches a remote house ad while a 5000 ms timer waits as a fallback. The
 * showedFromInternet and showedOffline flags keep the two paths from both showing a house ad, and
 * the paused flag, set in onPause, stops house ad dialogs from then on.
 */
package us.AlreZa.Thermometer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Holds the configuration constants and the start-screen state. The view fields and prefs are only
 * valid after onCreate has run setContentView and getSharedPreferences, so the listeners and ads()
 * depend on onCreate having finished.
 */
public class ActivityFirst extends Activity {
    // This is the app ID from Admob
    public static final String ADMOBAppID = "ca-app-pub-0000000000000000~0000000000";

    //This is the interstitial ad unit id from Admob
    public static final String ADMOBAds = "ca-app-pub-0000000000000000/0000000000";

    //This is game id from Unity
    public static final String UNITYID = "YOUR_UNITY_GAME_ID";

    //Ads start to show after this time (epoch millis)
    public static final long adsStartTime = 1555599600000l;

    //Flurry API key, used to get history of crashes
    public static final String flurry = "YOUR_FLURRY_API_KEY";

    //Link to the application privacy policy, change it if needed
    public static final String policy = "https://privacy-policy.example/thermometer";

    //This is the list of House Ads. A random one is picked when the application is opened and shown if it is not installed
    public static final String[] housePackages = {"com.example.NumberLocator","com.example.GhostDetector", "com.example.ClapPhoneFinder", "com.example.StunGun", "com.example.CatLaser"};
    /**
     * Parallel to housePackages: index j in one array pairs with index j in the other.
     * showOfflineAds draws one index for both, so the two arrays must keep the same length and
     * order.
     */
    public static final int[] houseIcons = {R.drawable.aa,R.drawable.ads2,R.drawable.ads4,R.drawable.ads1,R.drawable.ads3};

    //Shows the Admob interstitial, or a Unity video ad if the interstitial is not loaded
    private void ads() {
        // Nothing is shown before adsStartTime. After it, the Admob interstitial wins, and the
        // Unity "video" placement is used only when the interstitial is not loaded and the
        // placement is ready.
        if (System.currentTimeMillis()>adsStartTime){
            // mInterstitialAd is assigned in onCreate, so ads() must not run before onCreate has
            // created it.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                if(UnityMonetization.isReady("video")){
                    PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                    // Only SHOW_AD content can be cast to ShowAdPlacementContent; any other
                    // content type is skipped and nothing is shown.
                    if(placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                        ShowAdPlacementContent showAd = (ShowAdPlacementContent) placementContent;
                        // A null listener means nothing follows the Unity ad, so the activity
                        // stays open after it ends.
                        showAd.show(this, null);
                    }
                }
            }
        }
    }

    /**
     * Before adsStartTime the back press is consumed and the activity stays open. After it, a
     * ready Unity ad closes the activity only when the ad finishes, and the default back behaviour
     * runs only when Unity is not ready.
     */
    @Override
    public void onBackPressed() {
        //Adds are only shown after the specific time
        if (System.currentTimeMillis()>adsStartTime){
            if(UnityMonetization.isReady("video")){
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                // When the content is not SHOW_AD, nothing is shown and the back press is consumed
                // without closing the activity.
                if(placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ShowAdPlacementContent showAd = (ShowAdPlacementContent) placementContent;
                    // finish() waits for onAdFinished, so the activity closes whatever finish
                    // state the ad reports, completed or skipped.
                    showAd.show(this, new IShowAdListener() {
                        @Override
                        public void onAdStarted(String s) {

                        }

                        @Override
                        public void onAdFinished(String s, UnityAds.FinishState finishState) {
                            finish();
                        }
                    });
                }
            }else{
                super.onBackPressed();
            }
        }

    }

    /**
     * Counts a network that is still connecting as online, while isNetworkAvailable needs a fully
     * connected one. onCreate uses this looser check to decide whether to show the no-Internet
     * dialog.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Set when the instance is constructed. Listeners and the AsyncTask use it as the Activity,
     * and the task casts it to call isFinishing().
     */
    private Context context = this;
    /**
     * Set true in onPause and never cleared in this class. After the first pause, showOfflineAds
     * and showFullscreen no longer open a house ad dialog.
     */
    private boolean paused = false;


    /**
     * Below API 23 (M), or when context or permissions is null, it returns true without checking,
     * because runtime permissions do not exist there. Otherwise a single missing permission
     * returns false, and an empty array returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the location request made from the start flow. The check re-reads the
        // permissions array passed back rather than grantResults, and with an empty array
        // hasPermissions returns true.
        if (requestCode==1 && hasPermissions(context, permissions)){
            startActivity(new Intent(getApplicationContext(), ActivityCalibration.class));
        }else{
            //Permissions denied
            ads();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView or Android throws. Together with
        // FLAG_FULLSCREEN it hides both the title bar and the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_first);

        // Admob is initialised before the interstitial is built and loaded below.
        MobileAds.initialize(this, ADMOBAppID);


        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(ADMOBAds);

        // The first load starts at once so an interstitial may be ready by the time any button
        // calls ads().
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // An interstitial can be shown only once. Reloading on close keeps a fresh one
                // queued; without it, isLoaded() would stay false after the first show and ads()
                // would fall through to Unity.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        // No listener is passed and test mode is false. Readiness is only learned by polling
        // isReady in ads() and onBackPressed.
        UnityMonetization.initialize(this,UNITYID,null,false);





        // Uncaught exceptions are captured and reported under the flurry key configured above.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, flurry);






        // The preferences file is named after the package and holds the OpeningFirstTime, rate and
        // degrees keys.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Only the dialog button calls finish(). The rest of onCreate still runs while offline,
        // including the house ad task and the listeners.
        if (!isOnline()){
            new AlertDialog.Builder(context)
                    .setTitle("No Internet")
                    .setMessage("App requires Internet access to show outside temperature. Please turn on the Internet and open app again")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }


        accuracy = findViewById(R.id.accuracy);

        celsius = findViewById(R.id.celsius);
        fahrenheit = findViewById(R.id.fahrenheit);
        kelvin = findViewById(R.id.kelvin);




        // An indeterminate spinner stays up while the house ad is fetched. It is dismissed by
        // showFullscreen or by the 5000 ms timer, whichever runs first. Both wrap dismiss in
        // try/catch because it may already be gone or its window detached.
        progress = ProgressDialog.show(this, "Loading", "", true );

        // The empty string argument is not read by doInBackground.
        new ShowFullscreenHouseAds().execute("");

        // This is the fallback if the house ad task has shown nothing within 5000 ms. The
        // showedOffline flag keeps onPostExecute from showing a second ad after this one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the stricter isNetworkAvailable, so a network that is still connecting also
                // triggers the toast.
                if (!isNetworkAvailable()){
                    Toast.makeText(context, "Turn on the Internet to enjoy all features of the app", Toast.LENGTH_LONG).show();
                }
                try{
                    progress.dismiss();
                }catch (Exception e){

                }
                // showOfflineAds guards itself with showedOffline, so this call does nothing if
                // onPostExecute already fell back to it.
                if (!showedFromInternet){
                    showOfflineAds();
                }
            }
        }, 5000);



        about = findViewById(R.id.about);
        other = findViewById(R.id.other);
        start = findViewById(R.id.open);

        // Raw touch events are used to swap the pressed image. Returning true consumes every
        // event, so the action runs on ACTION_UP rather than through a click listener.
        start.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()== MotionEvent.ACTION_DOWN){
                    start.setImageResource(R.drawable.open2);
                }
                if(event.getAction()== MotionEvent.ACTION_UP){
                    start.setImageResource(R.drawable.open);
                    //Starting the next activity
                    if (prefs.getBoolean("OpeningFirstTime", true)){
                        // Runtime permission requests exist only above LOLLIPOP_MR1 (API 22).
                        // Older devices were granted location at install and go straight to
                        // calibration.
                        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {
                            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                            if (!hasPermissions(context, perms)) {
                                requestPermissions(perms, 1);
                                //Continues in onRequestPermissionsResult
                            }else{
                                startActivity(new Intent(getApplicationContext(), ActivityCalibration.class));
                            }
                        }else{
                            startActivity(new Intent(getApplicationContext(), ActivityCalibration.class));
                        }
                    }else{
                        // After the first press, the rating question appears on every press until
                        // the user accepts it. Answering no leaves rate false, so it is asked
                        // again next time.
                        if(!prefs.getBoolean("rate", false)){
                            new AlertDialog.Builder(context)
                                    .setTitle("Rating question")
                                    .setMessage("Can you help us by giving us a good rating on Google Play?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                ads();
                                            }
                                            // rate is stored even when the store could not be
                                            // opened and ads() ran instead, so the question is not
                                            // asked again.
                                            prefs.edit().putBoolean("rate", true).commit();

                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        // Declining the rating still continues to calibration
                                        // through the same permission check as the other branches.
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {
                                                String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                                                if (!hasPermissions(context, perms)) {
                                                    requestPermissions(perms, 1);//Continues in onRequestPermissionsResult
                                                }else{
                                                    startActivity(new Intent(getApplicationContext(), ActivityCalibration.class));
                                                }
                                            }else{
                                                startActivity(new Intent(getApplicationContext(), ActivityCalibration.class));
                                            }

                                        }
                                    })
                                    .show();

                        }else{
                            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {
                                String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                                if (!hasPermissions(context, perms)) {
                                    requestPermissions(perms, 1);//Continues in onRequestPermissionsResult
                                }else{
                                    startActivity(new Intent(getApplicationContext(), ActivityCalibration.class));
                                }
                            }else{
                                startActivity(new Intent(getApplicationContext(), ActivityCalibration.class));
                            }

                        }
                    }
                    // Written on every release, so the first-time branch runs only on the very
                    // first press. commit() writes synchronously before the handler returns.
                    prefs.edit().putBoolean("OpeningFirstTime", false).commit();
                }
                return true;
            }
        });

        // The dialog cannot be cancelled, so its only exit is the button, and that button always
        // calls ads().
        about.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()== MotionEvent.ACTION_DOWN){
                    about.setImageResource(R.drawable.about2);
                }
                if(event.getAction()== MotionEvent.ACTION_UP){
                    about.setImageResource(R.drawable.about);
                    new AlertDialog.Builder(context)
                            .setTitle("ABOUT")
                            .setMessage("Application shows inside and outside temperature.\nInside temperature is calculated based on built-in phone sensors of ambient temperature.\nOutside temperature is downloaded from the Internet based on your current location.\n\nPrivacy policy: "+policy)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ads();
                                }
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return true;
            }
        });

        other.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()== MotionEvent.ACTION_DOWN){
                    other.setImageResource(R.drawable.other2);
                }
                if(event.getAction()== MotionEvent.ACTION_UP){
                    other.setImageResource(R.drawable.other);
                    // The other button only triggers ads() and does nothing else.
                    ads();
                }
                return true;
            }
        });

        // Every toggle of the checkbox, on or off, triggers ads(). The bold style only marks the
        // checked state.
        accuracy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ads();
                if (isChecked){
                    accuracy.setTypeface(null, Typeface.BOLD);
                }else{
                    accuracy.setTypeface(null, Typeface.NORMAL);
                }
            }
        });
        // The saved unit is restored before the radio listeners are attached, so setChecked here
        // does not trigger ads(). setDegrees writes the same letter back. A stored value other
        // than c, f or k leaves no button checked.
        String degrees = prefs.getString("degrees", "c");
        if(degrees.equals("c")) {
            setDegrees(0);
            celsius.setChecked(true);

        }
        if(degrees.equals("f")) {
            setDegrees(1);
            fahrenheit.setChecked(true);
        }
        if(degrees.equals("k")) {
            setDegrees(2);
            kelvin.setChecked(true);
        }

        // Only the newly checked button acts. The button being unchecked receives isChecked false
        // and returns without calling ads() a second time.
        celsius.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    setDegrees(0);
                    ads();
                }
            }
        });
        kelvin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    setDegrees(2);
                    ads();
                }
            }
        });
        fahrenheit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    setDegrees(1);
                    ads();
                }
            }
        });
    }

    /**
     * Maps 0, 1 and 2 to c, f and k. It bolds the matching radio button, sets the other two to
     * normal, and saves the letter that onCreate reads back. Any other value changes nothing.
     */
    private void setDegrees(int i) {
                if (i==0) {
                    celsius.setTypeface(null, Typeface.BOLD);
                    fahrenheit.setTypeface(null, Typeface.NORMAL);
                    kelvin.setTypeface(null, Typeface.NORMAL);
                    prefs.edit().putString("degrees", "c").commit();
                } else if (i==1){
                    celsius.setTypeface(null, Typeface.NORMAL);
                    fahrenheit.setTypeface(null, Typeface.BOLD);
                    kelvin.setTypeface(null, Typeface.NORMAL);
                    prefs.edit().putString("degrees", "f").commit();
                }else if (i==2){
                    celsius.setTypeface(null, Typeface.NORMAL);
                    fahrenheit.setTypeface(null, Typeface.NORMAL);
                    kelvin.setTypeface(null, Typeface.BOLD);
                    prefs.edit().putString("degrees", "k").commit();
                }


    }

    /**
     * Set before the ad is picked, so even when paused blocks the dialog, the offline ad counts as
     * shown and is never retried.
     */
    private boolean showedOffline = false;
    private void showOfflineAds() {
        if (!showedOffline){
            showedOffline = true;

            //Show offline ads
            Random rand = new Random();
            // The bound is houseIcons.length; for example, 5 entries give j in 0..4, which also
            // indexes housePackages.
            final int j = rand.nextInt(houseIcons.length);

            if (!paused){
                // A house ad for an app that is already installed is replaced by a regular ad
                // through ads(). The null bitmap makes showFullscreen use the drawable
                // houseIcons[j].
                if (!isPackageInstalled(housePackages[j])){
                    showFullscreen(null, housePackages[j], houseIcons[j]);
                }else{
                    ads();
                }
            }

        }
    }

    private boolean showedFromInternet = false;
    /**
     * Unlike isOnline, a network that is still connecting counts as unavailable here.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onPause() {
        // Marks the screen as left so later house ad callbacks do not open a dialog over another
        // screen.
        paused = true;
        super.onPause();
    }

    /**
     * getPackageInfo throws for a package that is not installed, and any exception is taken to
     * mean not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    SharedPreferences prefs;


    private ProgressDialog progress;
    private ImageView start;
    private ImageView about;
    private ImageView other;
    private RadioButton celsius;
    private RadioButton fahrenheit;
    private RadioButton kelvin;
    private CheckBox accuracy;
    private InterstitialAd mInterstitialAd;

    /**
     * Shows the house ad dialog with the downloaded bitmap or, when myBitmap is null, the drawable
     * resId. Tapping the image opens a market URI for packageName and falls back to ads() if no
     * app can handle it; either way the dialog closes.
     */
    private void showFullscreen(final Bitmap myBitmap, final String packageName, final int resId) {
        try{
            progress.dismiss();
        }catch (Exception e){

        }
        // Set even when paused blocks the dialog, so the 5000 ms timer will not show an offline ad
        // afterwards.
        showedFromInternet = true;

        if (!paused){
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            LayoutInflater inflater = this.getLayoutInflater();
            View v = inflater.inflate(R.layout.myads, null);
            dialog.setView(v);
            // The title feature is requested before show(), as the dialog window requires.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            // The views are looked up only after show(), because the dialog attaches the inflated
            // layout at that point.
            dialog.show();

            ImageView img = dialog.findViewById(R.id.q);
            // showOfflineAds always passes a null bitmap with a real resId. The remote path passes
            // resId 0 together with whatever bitmap was downloaded.
            if(myBitmap!=null){
                img.setImageBitmap(myBitmap);
            }else{
                img.setImageResource(resId);
            }
            img.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + packageName));
                        startActivity(intent);
                    }catch (Exception e){
                        ads();
                    }
                    dialog.dismiss();
                }
            });
            // The second image acts as the close control and only dismisses the dialog.
            ImageView nothanks = dialog.findViewById(R.id.w);

            // if button is clicked, close the custom dialog
            nothanks.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        }
    }


    /**
     * Fetches a remote text descriptor whose part before the first '?' is a package name, and
     * downloads the ad image if that package is valid and not installed. The Boolean result reads
     * inverted: false means show the remote ad, and true means fall back to showOfflineAds.
     */
    public class ShowFullscreenHouseAds extends AsyncTask<String, Void, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute only
         * after doInBackground returns, so the values are complete by then.
         */
        private String fullscreenPackageLink;
        private Bitmap fullscreenBitmap;

        private boolean isPackageInstalled(String packagename) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packagename, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        private boolean isValidPackageName(String name) {
            // Requires at least two dot-separated segments, each starting with a letter. For
            // example, com.example.App passes, while App or 1com.x fail. null fails too.
            return name != null && name.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // result starts as true, meaning fall back to offline ads. Only the branch that
            // handles a live activity sets it to false.
            boolean result = true;
            boolean downloadFailed = true;
            String htmlString;
            try {
                // All lines are joined with no separator, so the descriptor is read as one string.
                htmlString = downloadUrl(new URL("https://house-ads.example/fullscreenad.html"));
                downloadFailed = false;
            }
            catch (Exception e) {
                htmlString = null;
            }

            try{
                // If the download failed, htmlString is null, split throws, the catch swallows it
                // and result stays true. For example, a descriptor com.example.App?ref=1 yields
                // com.example.App.
                fullscreenPackageLink = htmlString.split("\\?")[0];
                if (isValidPackageName(fullscreenPackageLink) && !isPackageInstalled(fullscreenPackageLink)){
                    // A live activity gets result false and tries the remote ad even if the image
                    // download returned null. A finishing one gets downloadFailed, which is false
                    // here because reaching this point means the download succeeded; onPostExecute
                    // then checks isFinishing again.
                    if (!((Activity) context).isFinishing()) {
                        if (htmlString != null && !((Activity) context).isFinishing()){
                            fullscreenBitmap = getBitmapFromURL("https://house-ads.example/fullscreenad.jpg");
                        }
                        result = false;
                    }else{
                        result = downloadFailed;
                    }
                }
            }catch(Exception|Error e){
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result){
                // showedOffline blocks the remote ad once the timer has already shown an offline
                // one.
                if (!((Activity) context).isFinishing() && !showedOffline) {
                    showFullscreen(fullscreenBitmap, fullscreenPackageLink, 0);
                }
            }else{
                if (!((Activity) context).isFinishing()) {
                    // The fallback covers a failed download, an invalid package name and an
                    // advertised app that is already installed.
                    showOfflineAds();
                }
            }
        }

        /**
         * Returns null on any exception, and decodeStream also returns null for data that is not
         * an image. The input stream is closed before the outer finally disconnects the
         * connection.
         */
        public Bitmap getBitmapFromURL(String src) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(src);
                connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Throws IOException to the caller when the stream cannot be opened. The reader is closed
         * even if reading fails, and bytes are decoded with the platform default charset.
         */
        private String downloadUrl(URL toDownload) throws IOException {
            BufferedReader rd = new BufferedReader(new InputStreamReader(toDownload.openStream()));

            String inputLine;
            String result = "";
            try {
                while ((inputLine = rd.readLine()) != null) {
                    result += inputLine;
                }
            } finally {
                rd.close();
            }
            return result;
        }
    }
}
