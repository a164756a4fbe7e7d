/*
 * Drives one AdView through the ad SDK's consent check and its load, retry and resume cycle. The
 * constructor registers this object as the view's listener and starts an asynchronous consent
 * lookup. Each consent result stores gConsentStatus, drops the cached request and calls DisplayAd,
 * which builds the request lazily through CreateAdRequest from the status current at that time.
 * DisplayAd and the listener callbacks share gAdShowing and gRetryCount: a successful load makes
 * later DisplayAd calls resume instead of reloading, and a failed load retries quietly. After
 * Destroy the view and request are null, and each method that guards on them does nothing.
 */
package com.elralin.babysoother;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.MalformedURLException;
import java.net.URL;

public class AdHandler extends AdListener{

    private static final boolean FUNCDEBUG =  false;

    private static final boolean LIVE_ADS = false;

    private static final int kREQUEST_CODE_RECOVER_PLAY_SERVICES = 101;
    public static final boolean TOAST_ADMOB = false;
    /**
     * Failures 1, 2 and 3 after a DisplayAd each trigger a reload; the fourth failure has a count
     * of 4, fails the check and stops.
     */
    private static final int kADVERT_RETRY_COUNT = 3;



    /**
     * Passed to requestConsentInfoUpdate in checkConsent.
     */
    private static String[] kPublisherIds = {"pub-XXXXXXXXXXXXXXXX"};

    private int gRetryCount = 0;
    AdView gAdView;
    AdRequest gAdRequest;
    private Context mContext;
    /**
     * Becomes true only in onAdLoaded; it is cleared on failure and whenever the consent status
     * changes.
     */
    private boolean  gAdShowing = false;
    /**
     * Holds UNKNOWN until a consent callback sets it; CreateAdRequest reads it each time it builds
     * a request.
     */
    private ConsentStatus gConsentStatus = ConsentStatus.UNKNOWN;
    /**
     * Built once in showConsentForm and reused, so only the listener from the first call is
     * attached.
     */
    ConsentForm gConsentForm = null;


    /**
     * adView must be non-null because setAdListener is called on it straight away; the consent
     * check returns before any ad loads.
     */
    public AdHandler(Context context, AdView adView){
        mContext = context;
        gAdView = adView;
        gAdView.setAdListener(this);

        checkConsent();


    }


    public void onAdClosed(){
    }

    public void onAdFailedToLoad(int errorCode){
        gRetryCount++;

        gAdShowing = false;

        //quiet retry
        if( (gRetryCount <= kADVERT_RETRY_COUNT) && (gAdView != null) && (gAdRequest != null) ){
            gAdView.loadAd(gAdRequest);
        }
    }

    public void onAdLeftApplication(){
    }


    public void onAdOpened(){
    }

    /**
     * Lets the next DisplayAd, for example from onResume, resume this ad rather than request a new
     * one.
     */
    public void onAdLoaded(){
        gAdShowing = true;


    }

    /**
     * Repeats the consent lookup; each successful result discards the current request and loads a
     * new ad.
     */
    public void Initialise(){

        checkConsent();

    }

    public void DisplayAd(){

        // Each display attempt starts with a fresh set of three retries.
        gRetryCount = 0;

        if(gAdView == null){
            return;
        }

        //if an advert is currently being displayed - resume it
        if(gAdShowing){
            gAdView.resume();
            return;
        }

        //display advert
        gAdView.setVisibility(View.VISIBLE);
        if(gAdRequest == null){
            CreateAdRequest();
        }
        gAdShowing = false;


        // Exceptions from loadAd are caught and ignored; retries come only from onAdFailedToLoad.
        try{
            gAdView.loadAd(gAdRequest);
        }
        catch(Exception ex){
        }
    }


    /**
     * Nulling both fields also stops onAdFailedToLoad from retrying after the view is gone.
     */
    public void Destroy()
    {
        if(gAdView != null)
        {
            gAdView.destroy();
        }
        gAdView = null;
        gAdRequest = null;
    }

    public void PauseAd(){
        if(gAdView == null){
            return;
        }

        //pause it
        gAdView.pause();

    }

    /**
     * The request is cached, so a new consent status takes effect only because the consent
     * handlers set gAdRequest to null before calling DisplayAd.
     */
    public void CreateAdRequest(){

        if(gAdRequest == null){

            Bundle bundle = new Bundle();
            // The "npa" extra of "1" asks AdMob for non-personalized ads. Only a PERSONALIZED
            // status builds a personalized request; UNKNOWN waits for the user's consent.
            if (gConsentStatus != ConsentStatus.PERSONALIZED) {
                bundle.putString("npa", "1");
            }

            AdRequest.Builder builder = new AdRequest.Builder();
            // The listed test devices receive test ads instead of live ones.
            gAdRequest = builder
                    .addTestDevice("320A298FD4C453ABA7679553C9B0727A")
                    .addTestDevice("C7CE88580BCAC37657C26FAA12331534")
                    .addTestDevice("68EE877348CFF2DA4FFDC303E39C8EC6")
                    .addTestDevice("B5F406418A88ADC817BE566AB2C5409D")
                    .addTestDevice("7A7B723686BD7F362CFABEEE0C463373")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                    .build();


        }

    }

    /**
     * Shows at most once per install. The flag is cleared only when the OK button is pressed, so
     * closing the dialog another way shows it again next time.
     */
    public void showCookieWarning(){
        final SharedPreferences settings = mContext.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        if(settings.getBoolean("isFirstRun", true)){
            //Alert the user about the info we collect via adsense that may be used for interest based advertising

            //let the user know that we use google adsense advertising
            new AlertDialog.Builder(mContext).setTitle("For your information")
                    .setMessage("Our app like many other free to download apps uses Google Adsense advertising which may use information about your device to target advertising.")
                    .setNeutralButton("OK, Got it!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {

                            //first run completed annotate
                            settings.edit().putBoolean("isFirstRun", false).commit();

                        }
                    }).show();

        }

    }

    /**
     * If the update fails, nothing changes, so any ad DisplayAd has already requested stays as it
     * was built from the earlier status.
     */
    public void checkConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(mContext);

        ConsentInfoUpdateListener consentUpdateListener = new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                gConsentStatus = consentStatus;

                // For both known statuses, nulling the request makes CreateAdRequest rebuild it
                // with the right non-personalized extra, and clearing gAdShowing forces a fresh
                // load instead of a resume.
                if(consentStatus == ConsentStatus.PERSONALIZED) {
                    gAdShowing = false;
                    gAdRequest = null;
                    DisplayAd();

                }else if(consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    gAdShowing = false;
                    gAdRequest = null;
                    DisplayAd();
                }
                else{
                    //user has not made a choice - check if they are in the EU, if not then personalised is ok

                    if(ConsentInformation.getInstance(mContext).isRequestLocationInEeaOrUnknown()){
                        //The user is in the EU - So it's fair to show the consent form
                        showConsentForm();
                    }else{
                        //Allow personalised as default
                        gConsentStatus = ConsentStatus.PERSONALIZED;
                        gAdShowing = false;
                        gAdRequest = null;
                        DisplayAd();
                    }
                }
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        };
        consentInformation.requestConsentInfoUpdate(kPublisherIds, consentUpdateListener);
    }

    /**
     * load is asynchronous and onConsentFormLoaded calls show on gConsentForm, so the form has to
     * be assigned before load runs, as it is below.
     */
    public void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://www.developer.example/privacy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        ConsentFormListener consentFormlistener = new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                gConsentForm.show();
                // Consent form loaded successfully.
            }

            @Override
            public void onConsentFormOpened() {
                // Consent form was displayed.
            }

            @Override
            public void onConsentFormClosed(
                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // If the user picks the ad-free option, the status and ads stay unchanged.
                if(!userPrefersAdFree) {
                    gConsentStatus = consentStatus;
                    gAdShowing = false;
                    gAdRequest = null;
                    DisplayAd();
                }
                // Consent form was closed.
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                // In the EEA or an unknown location the status stays UNKNOWN, so ads keep using
                // the non-personalized request; anywhere else the code falls back to personalized
                // ads.
                if(ConsentInformation.getInstance(mContext).isRequestLocationInEeaOrUnknown()){
                    //The user is in the EU - leave the ads as they are
                }else{
                    //Allow personalised as default
                    gConsentStatus = ConsentStatus.PERSONALIZED;
                    gAdShowing = false;
                    gAdRequest = null;
                    DisplayAd();
                }
            }
        };

        // Build the consent form
        if(gConsentForm == null)
        {
            gConsentForm = new ConsentForm.Builder(mContext, privacyUrl)
                    .withListener(consentFormlistener)
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();
        }
        gConsentForm.load();
    }

    /**
     * Wraps the SDK's location check for callers outside this class.
     */
    public boolean isRequestLocationInEEAOrUnknown(){
        return ConsentInformation.getInstance(mContext).isRequestLocationInEeaOrUnknown();
    }

}
