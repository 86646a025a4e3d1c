/*
 * Decides whether ads run, gets user consent through the UMP SDK before loading them, and handles
 * menu actions such as store links, sharing, licences and the privacy policy. The ad state lives
 * in static fields that every instance shares. adsDisabled comes from billing through
 * onAdsDisabled, is kept as a preference and in the instance bundle, and is read back in onCreate.
 * When ads are enabled, onAdsDisabled(false) starts updateConsentInfo. That either shows the
 * consent form or goes straight to loadAdIntoView and startShowingAds, where subclasses load the
 * banner or the SDK. Interstitials depend on two timer-driven flags: adsAllowed turns on 5000 ms
 * after a resume, and interstitialPaused blocks another interstitial for 15000 ms after each one
 * is shown.
 */
package com.rendavan.android.phrasebook;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.rendavan.android.phrasebook.ak.bc.R;

import java.util.List;
import java.util.Objects;

@SuppressLint("Registered")
public abstract class AdsBaseActivity extends FragmentActivity implements BillingHelper.AdsStateListener {

    public static final Companion Companion = new Companion(null);
    /**
     * Shared by every instance, and false until AllowAdsAction fires 5000 ms after a resume with
     * ads enabled; maybeShowInterstitial shows nothing before then.
     */
    private static boolean adsAllowed;
    private static int adsRequestCode;
    /**
     * Null means not yet known, and isAdsEnabled treats null like true, so no ads load until a
     * value comes from the preference, the bundle or onAdsDisabled.
     */
    private static Boolean adsDisabled;
    /**
     * Set in onCreate to the BillingHelper singleton; onResume skips the status refresh while it
     * is null.
     */
    private static BillingHelper billingManager;
    /**
     * Null until onBillingAvailable reports or a saved bundle restores it.
     */
    private static Boolean billingAvailable;
    /**
     * Set by pauseInterstitialAdsFor and cleared by ResumeInterstitialAction when its timer ends.
     */
    private static boolean interstitialPaused;
    private static final String TAG;
    /**
     * The last form loaded by showConsentForm, stored through setConsentForm.
     */
    private ConsentForm consentForm;
    /** Set by showAdSettings, so that the next loaded form shows whatever the consent status. */
    private boolean consentFormRequested;
    /**
     * Obtained in onCreate, and the consent methods dereference it without a null check.
     */
    public ConsentInformation mConsentInformation;
    private SharedPreferences mPrefs;

    /**
     * Accessors that forward to the class's static methods; the timer actions use them to flip the
     * shared flags.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Accepts the marker argument and ignores it.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final int getAdsRequestCode() {
            return AdsBaseActivity.getAdsRequestCode();
        }

        public final void setAdsRequestCode(int requestCode) {
            AdsBaseActivity.setAdsRequestCode(requestCode);
        }

        public final void setAdsAllowed(boolean allowed) {
            AdsBaseActivity.setAdsAllowed(allowed);
        }

        public final void setInterstitialPaused(boolean paused) {
            AdsBaseActivity.setInterstitialPaused(paused);
        }

        public final Boolean getAdsDisabled() {
            return AdsBaseActivity.getAdsDisabled();
        }

        public final Boolean getBillingAvailable() {
            return AdsBaseActivity.getBillingAvailable();
        }
    }

    /**
     * These static bridges let the anonymous listeners reach the private describe methods.
     */
    public static final String consentStatusText(AdsBaseActivity activity, int status) {
        return activity.describeConsentStatus(status);
    }

    public static final String consentTypeText(AdsBaseActivity activity, int type) {
        return activity.describeConsentType(type);
    }

    public static final String formErrorText(AdsBaseActivity activity, FormError formError) {
        return activity.describeFormError(formError);
    }

    static {
        TAG = AdsBaseActivity.class.getSimpleName();
    }

    public static final int getAdsRequestCode() {
        return adsRequestCode;
    }

    public static final Boolean getAdsDisabled() {
        return adsDisabled;
    }

    public static final Boolean getBillingAvailable() {
        return billingAvailable;
    }

    public static final void setConsentForm(AdsBaseActivity activity, ConsentForm form) {
        activity.consentForm = form;
    }

    public static final void setAdsRequestCode(int requestCode) {
        adsRequestCode = requestCode;
    }

    public static final void setAdsAllowed(boolean allowed) {
        adsAllowed = allowed;
    }

    public static final void setInterstitialPaused(boolean paused) {
        interstitialPaused = paused;
    }

    public static final void reloadAdView(AdsBaseActivity activity) {
        activity.loadAdIntoView();
    }

    public static final String getTag() {
        return TAG;
    }

    /**
     * Turns a UMP consent status code into a log label; any code outside 0 to 3 gives undefined.
     */
    private final String describeConsentStatus(int status) {
        if (status == 0) {
            return "unknown";
        }
        if (status == 1) {
            return "not required";
        }
        if (status == 2) {
            return "required";
        }
        if (status != 3) {
            return "undefined";
        }
        return "obtained";
    }

    /**
     * Codes 0 to 2 have labels, and anything else gives undefined.
     */
    private final String describeConsentType(int type) {
        if (type == 0) {
            return "unknown as to personalized/non-personalized";
        }
        if (type == 1) {
            return "non-personalized";
        }
        if (type != 2) {
            return "undefined";
        }
        return "personalized";
    }

    /**
     * Form error codes 1 to 4 have labels; any other code, such as 0 or 5, gives unknown.
     */
    private final String describeFormError(FormError formError) {
        int errorCode = formError.getErrorCode();
        if (errorCode == 1) {
            return "internal error";
        }
        if (errorCode == 2) {
            return "internet error";
        }
        if (errorCode != 3) {
            return errorCode != 4 ? "unknown" : "timeout";
        }
        return "invalid operation";
    }

    private final void maybeShowInterstitial() {
        // All four conditions must hold, so with adsDisabled null isAdsEnabled fails and nothing
        // shows.
        if (isAdsEnabled() && !interstitialPaused && adsAllowed && canShowAds()) {
            showInterstitialAd();
            // The pause starts right after the show, so a resume within 15000 ms shows no second
            // interstitial; mask 1 makes the bridge swap the 0 for 15000.
            pauseInterstitialAdsWithDefaults(this, 0, 1, null);
        }
    }

    // Kotlin default-argument bridge: the delay defaults to 15000 ms.
    public static void pauseInterstitialAdsWithDefaults(AdsBaseActivity activity, long delayMillis, int mask, Object marker) {
        // The marker must be null or the call throws. Bit 1 of mask means the delay was left out,
        // so the value passed in is replaced, and 0 with mask 1 becomes 15000.
        if (marker == null) {
            if ((mask & 1) != 0) {
                delayMillis = 15000;
            }
            activity.pauseInterstitialAdsFor(delayMillis);
            return;
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: pauseInterstitialAds");
    }

    private final void startCountdown(long delayMillis, kotlin.jvm.functions.Function0<kotlin.Unit> action) {
        // The action runs once, from onFinish, after delayMillis, and the timer ignores its ticks.
        new FinishCallbackTimer(action, delayMillis, delayMillis, delayMillis).start();
    }

    private final void loadAdIntoView() {
        int adViewResourceId = getAdViewResourceId();
        // Zero, the default from getAdViewResourceId, skips ad loading entirely.
        if (adViewResourceId != 0) {
            try {
                // A missing view gives null here; these two exception types, from the lookup or
                // from startShowingAds, are swallowed and no ads load.
                View findViewById = findViewById(adViewResourceId);
                startShowingAds(findViewById);
            } catch (IllegalStateException | NullPointerException ignored) {
            }
        }
    }

    /**
     * Refreshes consent info for the AdMob app id. On success it either shows the consent form,
     * whose choice then loads ads, or loads ads at once. On failure it only builds log text.
     */
    private final void updateConsentInfo() {
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
        builder.setAdMobAppId(getString(R.string.admob_app_id));
        ConsentRequestParameters params = builder.build();
        ConsentInformation consentInformation = this.mConsentInformation;
        consentInformation.requestConsentInfoUpdate(this, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override
            public final void onConsentInfoUpdateSuccess() {
                AdsBaseActivity.getTag();
                AdsBaseActivity adsBase = AdsBaseActivity.this;
                String statusMessage = "consentStatus=" + AdsBaseActivity.consentStatusText(adsBase, adsBase.getConsentInformation().getConsentStatus());
                AdsBaseActivity.getTag();
                AdsBaseActivity adsBase2 = AdsBaseActivity.this;
                String typeMessage = "consentType=" + AdsBaseActivity.consentTypeText(adsBase2, adsBase2.getConsentInformation().getConsentType());
                // Consent type still unknown and a form is available: ask the user first where
                // consent is required (showConsentForm loads the ads where it is not).
                if (AdsBaseActivity.this.getConsentInformation().getConsentType() == 0 && AdsBaseActivity.this.getConsentInformation().isConsentFormAvailable()) {
                    try {
                        // A BadTokenException thrown here is dropped, and ads stay unloaded on
                        // this pass.
                        AdsBaseActivity.this.showConsentForm();
                    } catch (WindowManager.BadTokenException ignored) {
                    }
                } else {
                    // The consent type is known or no form is available, so ads load now.
                    AdsBaseActivity.reloadAdView(AdsBaseActivity.this);
                    AdsBaseActivity.getTag();
                }
            }
        }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            @Override
            public final void onConsentInfoUpdateFailure(FormError formError) {
                AdsBaseActivity.getTag();
                AdsBaseActivity adsBase = AdsBaseActivity.this;
                String message = "onConsentInfoUpdateFailure(): " + AdsBaseActivity.formErrorText(adsBase, formError);
            }
        });
    }

    /**
     * Subclasses override this to enable ads; 0 means there is no ad view.
     */
    public int getAdViewResourceId() {
        return 0;
    }

    public final ConsentInformation getConsentInformation() {
        return this.mConsentInformation;
    }

    /**
     * A one-element list holding the disable-ads SKU resource; subclasses may override it to offer
     * more.
     */
    public List<String> getDisableAdsSkus() {
        return kotlin.collections.CollectionsKt.listOf(getString(R.string.disable_ads_sku_id));
    }

    public abstract void initializeAdsSdk(View view);

    public abstract void loadBannerAd(View view);

    public abstract void onAdsResume();

    public abstract void onAdsFlowFinished();

    public abstract boolean shouldLoadBanner();

    public boolean isDebugMode() {
        // Compares two unequal constants, so it returns false unless overridden, and
        // openAppStorePage then tags links as app.
        return "release".equals("debug");
    }

    @Override
    public void onAdsDisabled(boolean disabled) {
        // Stored statically, so every instance sees the new state at once.
        adsDisabled = disabled;
        if (!disabled) {
            // Only the enabled case starts the consent update, which leads on to loading ads.
            updateConsentInfo();
        }
        if (disabled) {
            // Returns RESULT_OK to the activity that started this one.
            setResult(RESULT_OK);
        }
        SharedPreferences prefs = this.mPrefs;
        // The inverse is stored so that onCreate on a fresh start can read it back; a false here
        // later sets adsDisabled to true.
        prefs.edit().putBoolean("show_ads_preference_key", !disabled).apply();
    }

    public abstract boolean canShowAds();

    @Override
    public void onBillingAvailable(boolean available) {
        // Saved in onSaveInstanceState and read back in onCreate only while it is still null.
        billingAvailable = available;
    }

    /**
     * Answers from form availability alone, not from the consent status.
     */
    public final boolean canRequestAds() {
        ConsentInformation consentInformation = this.mConsentInformation;
        return consentInformation.isConsentFormAvailable();
    }

    public void openAppStorePage(String appPackageName) {
        // Tries the market URI first and falls back to the web page only if no activity handles
        // it; a second failure is dropped.
        boolean failed = false;
        StringBuilder sb = new StringBuilder();
        sb.append("&referrer=utm_source%3D");
        // This becomes the utm_source value in the percent-encoded referrer added to both URIs.
        sb.append(isDebugMode() ? "debug" : "app");
        sb.append("%26utm_medium%3Dabout-app-link%26anid%3Dadmob");
        String referrer = sb.toString();
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appPackageName + referrer));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            failed = true;
        }
        if (failed) {
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName + referrer)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    protected final void pauseInterstitialAdsFor(long delayMillis) {
        // Set before the timer starts so that a resume during the delay cannot show another
        // interstitial.
        interstitialPaused = true;
        startCountdown(delayMillis, ResumeInterstitialAction.INSTANCE);
    }

    public final kotlin.Unit fetchPrice() {
        // The price lookup goes through the helper held by app.ads.AdsActivity, not
        // billingManager. It returns Unit when a query starts and null when that helper is null.
        app.ads.BillingHelper priceSource = app.ads.AdsActivity.companion.getBillingHelper();
        if (priceSource != null) {
            priceSource.queryPrice(this, new app.ads.BillingHelper.PriceListener() {
                @Override
                public void onPriceLoaded(String price) {
                    AdsBaseActivity.this.onPriceReceived(price);
                }
            });
            return kotlin.Unit.INSTANCE;
        }
        return null;
    }

    protected final void onPriceReceived(String price) {
    }

    protected final boolean isAdsEnabled() {
        // True only when adsDisabled is exactly FALSE; both null (unknown) and TRUE count as
        // disabled.
        return Objects.equals(adsDisabled, Boolean.FALSE);
    }

    public final void showConsentForm() {
        UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public final void onConsentFormLoadSuccess(ConsentForm form) {
                AdsBaseActivity adsBase = AdsBaseActivity.this;
                AdsBaseActivity.setConsentForm(adsBase, form);
                // 2 is the code describeConsentStatus labels "required". Ad settings show the form
                // whatever the status; otherwise, with no form to show, the ads load.
                if (AdsBaseActivity.this.getConsentInformation().getConsentStatus() == 2 || adsBase.consentFormRequested) {
                    // The flag is cleared before showing, so after dismissal the reload shows the
                    // form again only while the status stays 2, and otherwise ads load.
                    adsBase.consentFormRequested = false;
                    // Show the form again after dismissal while consent is still required.
                    form.show(AdsBaseActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public final void onConsentFormDismissed(FormError formError) {
                            AdsBaseActivity.this.showConsentForm();
                        }
                    });
                } else {
                    AdsBaseActivity.reloadAdView(adsBase);
                }
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public final void onConsentFormLoadFailure(FormError formError) {
                AdsBaseActivity.getTag();
                AdsBaseActivity adsBase = AdsBaseActivity.this;
                String message = "onConsentFormLoadFailure(): " + AdsBaseActivity.formErrorText(adsBase, formError);
            }
        });
    }

    public final void linkToMarket(View view) {
        String packageName = getPackageName();
        // Opens this app's own store page.
        openAppStorePage(packageName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK under request code 89 ends the ads flow; onAdsDisabled(true) sets that
        // result on its own activity.
        if (requestCode == 89 && resultCode == RESULT_OK) {
           onAdsFlowFinished();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Consent info and preferences are set first because later callbacks dereference both
        // without null checks.
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        this.mConsentInformation = consentInformation;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.mPrefs = defaultSharedPreferences;
        // On a fresh start only the preference is read, and it can only set adsDisabled to true;
        // an enabled state stays null until onAdsDisabled reports.
        if (bundle == null) {
            SharedPreferences sharedPreferences = this.mPrefs;
            if (!sharedPreferences.getBoolean("show_ads_preference_key", true)) {
                adsDisabled = true;
            }
        } else {
            // Restored state fills only values that are still null, since statics outlive the
            // activity within the process. A key missing from the bundle reads as false.
            if (billingAvailable == null) {
                billingAvailable = Boolean.valueOf(bundle.getBoolean("is_billing_available_tag"));
            }
            if (adsDisabled == null) {
                adsDisabled = Boolean.valueOf(bundle.getBoolean("is_advertising_disabled_tag"));
            }
        }
        BillingHelper billingHelper = BillingHelper.INSTANCE;
        billingHelper.initialize(this);
        billingManager = billingHelper;
        com.vorlonsoft.android.rate.AppRate rateMonitor = com.vorlonsoft.android.rate.AppRate.with(this);
        // The rate monitor counts install days and launches, 4 of each, with reminders 5 days
        // apart. Reaching its threshold starts the Play in-app review flow instead of a dialog.
        rateMonitor.setInstallDays((byte) 4);
        rateMonitor.setLaunchTimes((byte) 4);
        rateMonitor.setRemindInterval((byte) 5);
        rateMonitor.monitor();
        if (rateMonitor.shouldShowRateDialog()) {
            final ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> reviewRequest = manager.requestReviewFlow();
            reviewRequest.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public final void onComplete(Task<ReviewInfo> reviewInfoTask) {
                    // A failed review request is skipped silently, and the threshold is checked
                    // again on the next create.
                    if (reviewInfoTask.isSuccessful()) {
                        manager.launchReviewFlow(AdsBaseActivity.this, reviewInfoTask.getResult());
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAdsEnabled()) {
            // Each resume before the flag is set starts another 5000 ms timer, and the first one
            // to finish turns the flag on.
            if (!adsAllowed) {
                startCountdown(5000L, AllowAdsAction.INSTANCE);
            }
            onAdsResume();
            // Called after the countdown is scheduled, so the first resume with ads enabled never
            // shows an interstitial; a resume after 5000 ms can.
            maybeShowInterstitial();
            BillingHelper helper = billingManager;
            if (helper != null) {
                helper.refreshAdsStatus(this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Boolean billing = billingAvailable;
        // Null values are left out, and onCreate reads a missing key as false, so an unknown state
        // comes back as billing unavailable and ads enabled.
        if (billing != null) {
            bundle.putBoolean("is_billing_available_tag", billing.booleanValue());
        }
        Boolean disabled = adsDisabled;
        if (disabled != null) {
            bundle.putBoolean("is_advertising_disabled_tag", disabled.booleanValue());
        }
    }

    public final void removeAds(View view) {
        // Starts the disable-ads purchase on the shared billing helper.
        BillingHelper.INSTANCE.purchaseDisableAds(this);
    }

    public final void shareApp(View view) {
        // Shares a plain-text store link with the app name as subject; a device with no share
        // target drops it silently.
        String str = "https://play.google.com/store/apps/details?id=" + getPackageName();
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", getString(R.string.app_name));
        intent.putExtra("android.intent.extra.TEXT", str);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.title_share_app)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public final void showAdSettings(View view) {
        // Makes the next loaded form show even when consent is not required.
        consentFormRequested = true;
        showConsentForm();
    }

    public final void showLicenses(View view) {
        startActivity(new Intent(this, OssLicensesMenuActivity.class));
    }

    public final void showPrivacyPolicy(View view) {
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.privacy_policy_url))));
    }

    public abstract void showInterstitialAd();

    public void startShowingAds(View view) {
        // Disabled ads end the flow at once; otherwise a subclass either loads the banner or
        // initializes the SDK, and the view may be null when the id is not found.
        if (!isAdsEnabled()) {
            onAdsFlowFinished();
        } else if (shouldLoadBanner()) {
            loadBannerAd(view);
        } else {
            initializeAdsSdk(view);
        }
    }
}
