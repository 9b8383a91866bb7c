/*
 * Binds a freshly loaded native ad into a reusable ad view, but only while the container is still
 * valid for the request's start time and still holds that view. Late ads go to e() and are
 * dropped. Otherwise the container's Clock entry swaps in the new ad, the optional parts are
 * filled or hidden, and the load is logged with its network and placement.
 */
package app.ads;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.search.StringUtils;
import app.auth.error.Logger1;
import app.binding.ChannelBinding;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class NativeAdBinder implements NativeAd.OnNativeAdLoadedListener {
    public final AdEventTracker loader;
    public final AdManager adHelper;
    public final Activity activity;
    public final ViewGroup container;
    public final long startTimeMillis;
    public final ChannelBinding viewHolder;
    public final String networkName;
    public final String placement;

    public NativeAdBinder(AdEventTracker adEventTracker, AdManager adManager, Activity activity, ViewGroup viewGroup, long startTimeMillis, ChannelBinding channelBinding, String networkName, String placement) {
        this.loader = adEventTracker;
        this.adHelper = adManager;
        this.activity = activity;
        this.container = viewGroup;
        this.startTimeMillis = startTimeMillis;
        this.viewHolder = channelBinding;
        this.networkName = networkName;
        this.placement = placement;
    }

    @Override
    public final void onNativeAdLoaded(NativeAd nativeAd) {
        // The load is reported before the validity check, so ads that are dropped below are still
        // counted.
        this.loader.reportLoad();

        AdManager adManager = this.adHelper;
        Activity activity = this.activity;
        adManager.getClass();
        ViewGroup viewGroup = this.container;

        boolean isValid = AdManager.isContainerValid(activity, viewGroup, this.startTimeMillis);
        ChannelBinding holder = this.viewHolder;
        // Both checks must pass: the container must pass isContainerValid for the start time
        // captured at request, and the ad view must still be a direct child of this container
        // rather than moved elsewhere.
        boolean adViewActive = isValid && ((NativeAdView) holder.adView).getParent() == viewGroup;

        // The ad is no longer wanted, so release it right away
        if (!adViewActive) {
            nativeAd.destroy();
            return;
        }

        // Any ad already stored in the container's state goes through e() before being replaced,
        // so one Clock holds one ad at a time; with no state entry nothing is stored.
        AdLoadState clock = AdManager.containerStates.get(viewGroup);
        if (clock != null) {
            NativeAd oldAd = clock.ad;
            if (oldAd != null) {
                oldAd.destroy();
            }
        }
        AdLoadState clock2 = AdManager.containerStates.get(viewGroup);
        if (clock2 != null) {
            clock2.ad = nativeAd;
        }

        NativeAdView nativeAdView = (NativeAdView) holder.adView;
        String headline = nativeAd.getHeadline();
        // A null headline becomes an empty string, so the headline view is always registered.
        if (headline == null) {
            headline = "";
        }
        TextView headlineText = (TextView) holder.headlineView;
        headlineText.setText(headline);
        nativeAdView.setHeadlineView(headlineText);

        String body = nativeAd.getBody();
        TextView bodyText = (TextView) holder.bodyView;
        // Blank or missing body text hides the view with GONE and leaves it unregistered, so it
        // takes no space.
        if (body == null || StringUtils.isBlank(body)) {
            bodyText.setVisibility(8);
        } else {
            bodyText.setText(body);
            bodyText.setVisibility(0);
            nativeAdView.setBodyView(bodyText);
        }

        ImageView iconView = (ImageView) holder.iconView;
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            iconView.setVisibility(8);
        } else {
            iconView.setImageDrawable(icon.getDrawable());
            iconView.setVisibility(0);
            nativeAdView.setIconView(iconView);
        }

        nativeAdView.setMediaView((MediaView) holder.mediaView);

        String cta;
        // A failure while reading the call-to-action is logged and treated like a missing
        // value, so binding goes on with that view hidden.
        try {
            cta = nativeAd.getCallToAction();
        } catch (RuntimeException e) {
            Logger1.warn("", e);
            cta = null;
        }
        TextView ctaText = (TextView) holder.callToActionView;
        if (cta == null || StringUtils.isBlank(cta)) {
            ctaText.setVisibility(8);
        } else {
            ctaText.setText(cta);
            nativeAdView.setCallToActionView(ctaText);
        }

        // The ad is handed to the view only after all child views are registered, and only then is
        // the view made VISIBLE and the container marked shown.
        nativeAdView.setNativeAd(nativeAd);
        nativeAdView.setVisibility(0);
        AdManager.markContainerShown(viewGroup);

        AdManager.logAd("NATIVE loaded net=" + AdManager.networkOf(this.networkName) + " placement=" + this.placement);
    }
}
