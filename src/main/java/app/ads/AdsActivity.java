/*
 * Base activity that manages ads, in-app consent, the purchase that turns ads off, and a review
 * prompt for subclasses that supply the actual ad calls. Ad state is held in static fields, so it
 * is shared by every subclass instance in the process and is restored from the saved bundle only
 * when those fields are null. A purchase result from BillingHelper reaches setPurchased, which
 * records it and, when ads stay on, asks the consent SDK for an update. That update may show the
 * consent form; otherwise it attaches the ad view through startShowingAds. Interstitials are gated
 * by a five-second start delay after resume and by a pause after each one is shown, both run on
 * one-shot countdown timers.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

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

import java.util.List;

@SuppressLint("Registered")
public abstract class AdsActivity extends AppCompatActivity implements BillingHelper.PurchaseCallback {
  /**
   * Static holder whose setters forward to this class's static setters; the timer tasks reach the
   * interstitial and delay flags through it.
   */
  public static final Companion companion = new Companion(null);
  private static final String TAG = AdsActivity.class.getSimpleName();

  /**
   * Tri-state flags: null means not yet known. isAdsEnabled treats null as disabled, so ads stay
   * off until a value is set from preferences, the saved bundle or setPurchased.
   */
  private static Boolean adsDisabled, billingAvailable;
  private static BillingHelper billingHelper;
  /**
   * Gates for maybeShowInterstitial: an interstitial is allowed only once the delay has elapsed
   * and while no pause is active.
   */
  private static boolean adsDelayElapsed, interstitialPaused;

  private SharedPreferences prefs;
  private ConsentForm consentForm;
  /** Set by showAdSettings, so that the next loaded form shows whatever the consent status. */
  private boolean consentFormRequested;
  public ConsentInformation consentInformation;

  /**
   * Runs the given function once, when the countdown finishes; ticks do nothing.
   */
  public static final class AdsCountdownTimer extends CountDownTimer {
    final kotlin.jvm.functions.Function0 function;

    AdsCountdownTimer(kotlin.jvm.functions.Function0 function, long initialDelay, long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
      this.function = function;
    }

    @Override
    public void onFinish() {
      function.invoke();
    }

    @Override
    public void onTick(long millisUntilFinished) {}
  }

  public static final class Companion {
    private Companion() {}

    public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this();
    }

    public final BillingHelper getBillingHelper() {
      return AdsActivity.getBillingHelper();
    }

    public final void setAdsDelayElapsed(boolean adsDelayElapsed) {
      AdsActivity.setAdsDelayElapsed(adsDelayElapsed);
    }

    public final void setInterstitialPaused(boolean interstitialPaused) {
      AdsActivity.setInterstitialPaused(interstitialPaused);
    }
  }

  /**
   * Singleton task passed to runAfterDelay by pauseInterstitialAds to lift the pause when the
   * timer ends.
   */
  static final class ClearInterstitialPauseTask extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public static final ClearInterstitialPauseTask INSTANCE = new ClearInterstitialPauseTask();

    ClearInterstitialPauseTask() {
      super(0);
    }

    @Override
    public kotlin.Unit invoke() {
      execute();
      return kotlin.Unit.INSTANCE;
    }

    public final void execute() {
      companion.setInterstitialPaused(false);
    }
  }

  /**
   * Singleton task passed to runAfterDelay from onResume; it marks the five-second start delay as
   * over.
   */
  static final class SetAdsDelayElapsedTask extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public static final SetAdsDelayElapsedTask INSTANCE = new SetAdsDelayElapsedTask();

    SetAdsDelayElapsedTask() {
      super(0);
    }

    @Override
    public kotlin.Unit invoke() {
      execute();
      return kotlin.Unit.INSTANCE;
    }

    public final void execute() {
      companion.setAdsDelayElapsed(true);
    }
  }

  /**
   * Static wrappers that let the anonymous listeners reach the private describe methods and the
   * private consent form field.
   */
  public static final String consentStatusText(AdsActivity receiver, int consentStatus) {
    return receiver.describeConsentStatus(consentStatus);
  }

  public static final String consentTypeText(AdsActivity receiver, int consentType) {
    return receiver.describeConsentType(consentType);
  }

  public static final String formErrorText(AdsActivity receiver, FormError formError) {
    return receiver.describeFormError(formError);
  }

  public static final BillingHelper getBillingHelper() {
    return billingHelper;
  }

  public static final String getTag() {
    return TAG;
  }

  public static final void setConsentForm(AdsActivity receiver, ConsentForm consentForm) {
    receiver.consentForm = consentForm;
  }

  public static final void setAdsDelayElapsed(boolean adsDelayElapsed) {
    AdsActivity.adsDelayElapsed = adsDelayElapsed;
  }

  public static final void setInterstitialPaused(boolean interstitialPaused) {
    AdsActivity.interstitialPaused = interstitialPaused;
  }

  public static final void reloadAdView(AdsActivity receiver) {
    receiver.attachAdView();
  }

  /**
   * Maps a consent status code to a label for messages; for example 3 gives "obtained", and any
   * code outside 0 to 3, such as 7, gives "undefined".
   */
  private final String describeConsentStatus(int consentStatus) {
    String consentStatusDescription;

    if (consentStatus == 0) {
      consentStatusDescription = "unknown";
    } else {
      if (consentStatus == 1) {
        consentStatusDescription = "not required";
      } else {
        if (consentStatus == 2) {
          consentStatusDescription = "required";
        } else {
          if (consentStatus == 3) {
            consentStatusDescription = "obtained";
          } else {
            consentStatusDescription = "undefined";
          }
        }
      }
    }

    return consentStatusDescription;
  }

  /**
   * Maps a consent type code to a label; 2 is personalized, 1 non-personalized, 0 unknown, and
   * anything else "undefined".
   */
  private final String describeConsentType(int consentType) {
    String consentTypeDescription;

    if (consentType == 2) {
      consentTypeDescription = "personalized";
    } else {
      if (consentType == 1) {
        consentTypeDescription = "non-personalized";
      } else {
        if (consentType == 0) {
          consentTypeDescription = "unknown as to personalized/non-personalized";
        } else {
          consentTypeDescription = "undefined";
        }
      }
    }

    return consentTypeDescription;
  }

  /**
   * Maps the form error code to a label; codes other than 1 to 4 fall through to "unknown".
   */
  private final String describeFormError(FormError formError) {
    int errorCode = formError.getErrorCode();
    String errorDescription;

    if (errorCode == 1) {
      errorDescription = "internal error";
    } else {
      if (errorCode == 3) {
        errorDescription = "invalid operation";
      } else {
        if (errorCode == 2) {
          errorDescription = "internet error";
        } else {
          if (errorCode == 4) {
            errorDescription = "timeout";
          } else {
            errorDescription = "unknown";
          }
        }
      }
    }

    return errorDescription;
  }

  /**
   * Applies the default duration when bit 1 of defaultsMask is set: maybeShowInterstitial passes 0
   * with mask 1, so the pause lasts 15000 ms. A non-null marker throws.
   */
  public static void pauseInterstitialAdsWithDefaults(AdsActivity adsActivity, long durationInMilliseconds, int defaultsMask, Object marker) {
    if (marker != null) {
      throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: pauseInterstitialAds");
    }
    adsActivity.pauseInterstitialAds((defaultsMask & 1) != 0 ? 15000L : durationInMilliseconds);
  }

  /**
   * A resource id of 0 means the subclass has no ad view, so nothing is attached. Exceptions
   * thrown while finding the view or starting ads are swallowed, which leaves the screen without
   * ads.
   */
  private final void attachAdView() {
    int adViewResourceId = getAdViewResourceId();

    if (adViewResourceId == 0) {
      return;
    }

    try {
      View adView = findViewById(adViewResourceId);
      startShowingAds(adView);
    } catch (IllegalStateException | NullPointerException ignored) {}
  }

  /**
   * Asks the consent SDK for the current status using the ad app id from resources; the success
   * listener either shows the form or attaches ads, and a failure attaches nothing.
   */
  private final void requestConsentInfoUpdate() {
    ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
    builder.setAdMobAppId(getString(R.string.admob_app_id));
    ConsentRequestParameters consentRequestParameters = builder.build();
    ConsentInformation consentInformation = this.consentInformation;

    consentInformation.requestConsentInfoUpdate(this, consentRequestParameters, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
      @Override
      public final void onConsentInfoUpdateSuccess() {
        getTag();
        String consentStatusMessage = "consentStatus="
            + consentStatusText(AdsActivity.this, getConsentInformation().getConsentStatus());

        getTag();
        String consentTypeMessage = "consentType="
            + consentTypeText(AdsActivity.this, getConsentInformation().getConsentType());

        // The form is only shown when consent type is 0 (unknown), the second check also holds and
        // consent is required (showConsentForm attaches the ads where it is not). Otherwise ads are
        // attached straight away.
        if (getConsentInformation().getConsentType() == 0 && getConsentInformation().isConsentFormAvailable()) {
          try {
            showConsentForm();
          } catch (WindowManager.BadTokenException ignored) {}
        } else {
          reloadAdView(AdsActivity.this);
          getTag();
        }
      }
    }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
      @Override
      public final void onConsentInfoUpdateFailure(FormError formError) {
        getTag();
        String failureMessage = "onConsentInfoUpdateFailure(): " + formErrorText(AdsActivity.this, formError);
      }
    });
  }

  /**
   * Called by BillingHelper with the purchase result. When ads stay on, the consent update starts
   * the path that ends in attaching the ad view.
   */
  @Override
  public void setPurchased(boolean purchased) {
    adsDisabled = purchased;

    if (!purchased) {
      requestConsentInfoUpdate();
    }

    if (purchased) {
      // RESULT_OK is returned only when the purchase is confirmed.
      setResult(RESULT_OK);
    }

    // prefs is set in onCreate, so this callback must come after onCreate.
    SharedPreferences preferences = this.prefs;

    // Stores the inverse of purchased; onCreate reads this key on a fresh start to disable ads
    // before billing answers.
    preferences.edit().putBoolean("show_ads_preference_key", !purchased).apply();
  }

  @Override
  public void setBillingReady(boolean ready) {
    billingAvailable = ready;
  }

  /**
   * Subclasses that show a banner return its view id; the default 0 makes attachAdView do nothing.
   */
  public int getAdViewResourceId() {
    return 0;
  }

  public final ConsentInformation getConsentInformation() {
    return this.consentInformation;
  }

  /**
   * Returns a one-element list holding the product id from resources.
   */
  public List<String> getDisableAdsSkus() {
    String string = getString(R.string.disable_ads_sku_id);
    return CollectionsKt.listOf(string);
  }

  public boolean isDebugBuild() {
    return Intrinsics.areEqual("release", "debug");
  }

  /**
   * Opens the app's store page with a referrer suffix; with isDebugBuild returning false the
   * suffix starts "&referrer=utm_source%3Dapp". If no app handles the market URI, the same page is
   * tried as an https link, and if that also fails nothing happens.
   */
  public void openPlayStore(String appPackageName) {
    boolean didNotLaunchGooglePlayStore = false;
    String playStoreAppStoreComponents = "&referrer=utm_source%3D" + (isDebugBuild() ? "debug" : "app")
        + "%26utm_medium%3Dabout-app-link%26anid%3Dadmob";
    Intent googlePlayIntent = new Intent("android.intent.action.VIEW",
        Uri.parse("market://details?id=" + appPackageName + playStoreAppStoreComponents));

    try {
      startActivity(googlePlayIntent);
    } catch (ActivityNotFoundException e) {
      didNotLaunchGooglePlayStore = true;
    }

    if (didNotLaunchGooglePlayStore) {
      try {
        Uri playStoreWebUri =
            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName + playStoreAppStoreComponents);
        Intent productPageInBrowserIntent = new Intent("android.intent.action.VIEW", playStoreWebUri);
        startActivity(productPageInBrowserIntent);
      } catch (ActivityNotFoundException ignored) {}
    }
  }

  public abstract void showPurchaseScreen();

  public abstract boolean shouldLoadBanner();

  public abstract boolean shouldShowInterstitial();

  /**
   * Hook for subclasses to veto a single interstitial even when shouldShowInterstitial agrees.
   */
  public boolean shouldSkipInterstitial() {
    return false;
  }

  public abstract void initializeAdsSdk(View adView);

  public abstract void refreshAds();

  public abstract void showInterstitialAd();

  public abstract void loadBannerAd(View adView);

  /**
   * Shows an interstitial only when ads are enabled, the start delay has elapsed, no pause is
   * active and the subclass agrees. Each shown ad starts a 15-second pause.
   */
  public final void maybeShowInterstitial() {
    if (!isAdsEnabled()) {
      return;
    }

    if (interstitialPaused || !adsDelayElapsed) {
      return;
    }

    if (shouldShowInterstitial() && !shouldSkipInterstitial()) {
      showInterstitialAd();
      pauseInterstitialAdsWithDefaults(this, 0, 1, null);
    }
  }

  public final void linkToMarket(View view) {
    String packageName = getPackageName();
    openPlayStore(packageName);
  }

  /**
   * Sets the pause at once and schedules its clearing. A later call does not cancel the earlier
   * timer, so a pause started at 0 s and another at 10 s both end when the first timer fires at 15
   * s.
   */
  protected final void pauseInterstitialAds(long durationInMilliseconds) {
    interstitialPaused = true;
    runAfterDelay(durationInMilliseconds, ClearInterstitialPauseTask.INSTANCE);
  }

  /**
   * Each call starts a new independent timer; earlier timers keep running.
   */
  protected final void runAfterDelay(long initialDelay, kotlin.jvm.functions.Function0<kotlin.Unit> function) {
    // The same value is used as the duration and as the tick interval. Only onFinish does work, so
    // this is a one-shot delay of initialDelay ms.
    new AdsCountdownTimer(function, initialDelay, initialDelay, initialDelay).start();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The request code must match whichever caller started an activity for result with 89. Only
    // RESULT_OK opens the purchase screen.
    if (requestCode == 89 && resultCode == RESULT_OK) {
      showPurchaseScreen();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
    this.consentInformation = consentInformation;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    this.prefs = preferences;

    // A fresh start only ever sets adsDisabled to true from preferences; if ads are allowed it
    // stays null, so ads remain off until setPurchased supplies a value. After recreation the
    // statics are restored from the bundle only if the process lost them.
    if (savedInstanceState == null) {
      boolean advertisingIsEnabled = preferences.getBoolean("show_ads_preference_key", true);
      if (!advertisingIsEnabled) {
        adsDisabled = true;
      }
    } else {
      if (billingAvailable == null) {
        billingAvailable = savedInstanceState.getBoolean("is_billing_available_tag");
      }

      if (adsDisabled == null) {
        adsDisabled = savedInstanceState.getBoolean("is_advertising_disabled_tag");
      }
    }

    // The shared BillingHelper is initialised with this activity on every create and kept in the
    // static field that onResume and startPurchaseFlow read.
    BillingHelper billingHelper = BillingHelper.INSTANCE;
    billingHelper.initialize(this);
    AdsActivity.billingHelper = billingHelper;
    // Rating thresholds: the review prompt becomes eligible after 4 days installed and 4 launches,
    // with a 5-day reminder interval.
    com.vorlonsoft.android.rate.AppRate appRater = com.vorlonsoft.android.rate.AppRate.with(this);
    appRater.setInstallDays((byte) 4);
    appRater.setLaunchTimes((byte) 4);
    appRater.setRemindInterval((byte) 5);
    appRater.monitor();

    // When the rate library says a prompt is due, the in-app review flow is requested and launched
    // only if the request succeeds.
    if (appRater.shouldShowRateDialog()) {
      ReviewManager reviewManager = ReviewManagerFactory.create(this);
      Task<ReviewInfo> requestReviewFlow = reviewManager.requestReviewFlow();
      requestReviewFlow.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
        @Override
        public final void onComplete(Task<ReviewInfo> reviewInfoTask) {
          boolean reviewRequestSuccessful = reviewInfoTask.isSuccessful();
          if (reviewRequestSuccessful) {
            AdsActivity adsActivity = AdsActivity.this;
            ReviewInfo reviewInfo = reviewInfoTask.getResult();
            reviewManager.launchReviewFlow(adsActivity, reviewInfo);
          }
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!isAdsEnabled()) {
      return;
    }

    // Starts the five-second delay on each resume until it has elapsed; several timers may run,
    // and each one only sets the flag to true.
    if (!adsDelayElapsed) {
      runAfterDelay(5000L, SetAdsDelayElapsedTask.INSTANCE);
    }

    refreshAds();
    maybeShowInterstitial();

    // Asks billing to check the purchase again, which can change adsDisabled through setPurchased.
    BillingHelper billingHelper = AdsActivity.billingHelper;
    if (billingHelper != null) {
      billingHelper.refreshPurchaseState(this);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    Boolean billingAvailable = AdsActivity.billingAvailable;
    if (billingAvailable != null) {
      outState.putBoolean("is_billing_available_tag", billingAvailable.booleanValue());
    }

    Boolean adsDisabled = AdsActivity.adsDisabled;
    if (adsDisabled != null) {
      outState.putBoolean("is_advertising_disabled_tag", adsDisabled.booleanValue());
    }
  }

  /**
   * Returns null when no BillingHelper exists yet, so a caller can tell that no purchase was
   * started.
   */
  public final kotlin.Unit startPurchaseFlow() {
    kotlin.Unit result;
    BillingHelper billingHelper = AdsActivity.billingHelper;

    if (billingHelper != null) {
      billingHelper.purchaseDisableAds(this);
      result = kotlin.Unit.INSTANCE;
    } else {
      result = null;
    }

    return result;
  }

  /**
   * True only when adsDisabled is exactly FALSE; null and TRUE both count as disabled.
   */
  protected final boolean isAdsEnabled() {
    return Intrinsics.areEqual(adsDisabled, Boolean.FALSE);
  }

  /**
   * Loads a fresh form on each call and stores it, then either shows it or attaches the ad view.
   */
  public final void showConsentForm() {
    UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
      @Override
      public final void onConsentFormLoadSuccess(ConsentForm consentForm) {
        setConsentForm(AdsActivity.this, consentForm);

        // The form is loaded and stored every time, and presented while status is 2 (required) or
        // when the ad settings asked for it. Otherwise the ads are attached.
        if (getConsentInformation().getConsentStatus() == 2 || consentFormRequested) {
          // The request flag is cleared before showing, so when the dismiss listener loads the
          // form again it is shown only while the status is still 2, and ads are attached once it
          // is not.
          consentFormRequested = false;
          consentForm.show(AdsActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
            @Override
            public final void onConsentFormDismissed(FormError formError) {
              // Show the form again once it has been dismissed
              showConsentForm();
            }
          });
        } else {
          reloadAdView(AdsActivity.this);
        }
      }
    }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
      @Override
      public final void onConsentFormLoadFailure(FormError formError) {
        getTag();
        String failureMessage = "onConsentFormLoadFailure(): " + formErrorText(AdsActivity.this, formError);
      }
    });
  }

  /**
   * View click handlers, each taking the clicked view; this one starts the purchase of the ad-free
   * product.
   */
  public final kotlin.Unit removeAds(View view) {
    return startPurchaseFlow();
  }

  /**
   * Shares the app's store link as plain text through a chooser; if no activity can take it,
   * nothing happens.
   */
  public final void shareApp(View view) {
    String appUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
    Intent shareIntent = new Intent("android.intent.action.SEND");
    shareIntent.setType("text/plain");
    shareIntent.putExtra("android.intent.extra.SUBJECT", getString(R.string.app_name));
    shareIntent.putExtra("android.intent.extra.TEXT", appUrl);

    try {
      startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share_app)));
    } catch (ActivityNotFoundException ignored) {}
  }

  /**
   * Sets the flag first so that the next loaded form is shown even when consent is not required.
   */
  public final void showAdSettings(View view) {
    consentFormRequested = true;
    showConsentForm();
  }

  /**
   * Opens the open-source licences screen from the licences library.
   */
  public final void showLicenses(View view) {
    Intent licensesScreen = new Intent(this, OssLicensesMenuActivity.class);
    startActivity(licensesScreen);
  }

  /**
   * Opens the privacy policy address from resources in a view intent.
   */
  public final void showPrivacyPolicy(View view) {
    Intent openPrivacyPolicyInBrowser = new Intent("android.intent.action.VIEW",
        Uri.parse(getString(R.string.privacy_policy_url)));
    startActivity(openPrivacyPolicyInBrowser);
  }

  /**
   * When ads are off the purchase screen is shown instead. Otherwise the subclass either loads a
   * banner into the view or initialises the ad SDK with it.
   */
  public void startShowingAds(View adView) {
    if (!isAdsEnabled()) {
      showPurchaseScreen();
      return;
    }

    if (shouldLoadBanner()) {
      loadBannerAd(adView);
    } else {
      initializeAdsSdk(adView);
    }
  }
}
