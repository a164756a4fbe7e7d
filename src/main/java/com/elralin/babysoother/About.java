/*
 * Shows an about screen in full-screen mode with the app's version text, a banner ad and an
 * options menu. The AdHandler is created in onCreate and then follows the activity's life cycle:
 * onResume shows or resumes the ad, onPause pauses it and onDestroy releases it. The menu items
 * and the logo tap each open a web or store page through LaunchWebPage.
 */
package com.elralin.babysoother;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

public class About extends Activity {
    private static final boolean FUNCDEBUG = false;

    AdHandler gAdHandler;
    static final String kWebURL = "http://www.developer.example/android/?babysoother";


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Window features must be requested before setContentView further down, or Android throws;
        // newer devices overlay the action bar, older ones drop the title bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }else{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.about);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if(actionBar != null){

                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
                // Passing 0 with the title and home mask clears both flags, so the bar shows only
                // its background drawable.
                actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
            }
        }

        TextView versiontext = (TextView)findViewById(R.id.textVersion);
        String versionPrefix = getResources().getString(R.string.version);
        // Stays "unknown" if the package lookup throws; with a versionName of "1.2" the view reads
        // the version string, a space, then "1.2".
        String version = "unknown";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        versiontext.setText(versionPrefix + " " + version);

        // The constructor starts an asynchronous consent lookup whose result can itself call
        // DisplayAd, apart from the call in onResume.
        gAdHandler = new AdHandler(this, (AdView)findViewById(R.id.adView));


    }

    protected void onResume() {
        super.onResume();
        if(gAdHandler != null){
            gAdHandler.DisplayAd();
        }
    }

    protected void onPause() {
        super.onPause();
        if(gAdHandler != null){
            gAdHandler.PauseAd();
        }
    }

    protected void onDestroy()
    {
        if(gAdHandler != null)
        {
            gAdHandler.Destroy();
            // Nulling the handler makes the guards in onResume and onPause skip it once it has
            // been destroyed.
            gAdHandler = null;
        }
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        menu.add(0, Const.kMENU_ELRALIN, 0, R.string.elralin).setIcon(R.drawable.but_elralin);
        menu.add(0, Const.kMENU_RATE, 0, R.string.rate_app).setIcon(R.drawable.but_rate);
        menu.add(0, Const.kMENU_WEB_ELRALIN, 0, R.string.appynowsmallurl).setIcon(R.drawable.but_internet);

        // Returning true makes the menu visible.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The ids match the items added in onCreateOptionsMenu. Returning false passes any
        // other id on as unhandled.
        switch(item.getItemId())
        {
            case Const.kMENU_EXIT:
            {
                ShutDown();
            }
            return true;
            case Const.kMENU_ELRALIN:
            {
                ShowElraLin();
            }
            return true;
            case Const.kMENU_RATE:
            {
                RateApp();
            }
            return true;
            case Const.kMENU_WEB_ELRALIN:
            {
                // Unlike the other cases, this opens a fixed page directly rather than going
                // through a helper method.
                this.LaunchWebPage("http://www.developer.example/parenting/baby.html?babysoother");
            }
            return true;
            case Const.kMENU_HELP:
            {

            }
            return true;
        }

        return false;
    }

    public void ShutDown(){
        finish();
    }

    public void ShowElraLin(){
        LaunchWebPage("market://search?q=pub:appy-now");
    }


    public void RateApp(){
        LaunchWebPage("market://details?id=com.elralin.babysoother");
    }


    /**
     * Builds an ACTION_VIEW intent for any URI, web or market; if no installed app can handle it,
     * ActivityNotFoundException is caught and the tap does nothing.
     */
    public void LaunchWebPage(String url) {

        Intent webSiteIntent = new Intent(Intent.ACTION_VIEW);

        webSiteIntent.setData(Uri.parse(url));

        try{
            startActivity(webSiteIntent);
        }
        catch(ActivityNotFoundException ex)
        {
        }
    }

    /**
     * Has the public void method taking a View that an android:onClick attribute in a layout
     * needs.
     */
    public void logo_pressed(View v){
        LaunchWebPage(kWebURL);
    }
}
