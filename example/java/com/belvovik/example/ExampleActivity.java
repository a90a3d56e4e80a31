package com.belvovik.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.BelvovikReward;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.NativeAdData;
import com.belvovik.mobileads.network.BelvovikConversion;
import com.belvovik.mobileads.ui.BelvovikBannerView;
import com.belvovik.mobileads.ui.BelvovikInterstitial;
import com.belvovik.mobileads.ui.BelvovikNativeAd;
import com.belvovik.mobileads.ui.BelvovikRewardedVideo;

import java.util.HashMap;

/**
 * Example host app: one Activity that uses each public ad class as a publisher would, and prints
 * every callback it gets.
 */
public class ExampleActivity extends Activity {
    BelvovikBannerView banner;
    final BelvovikInterstitial interstitial = new BelvovikInterstitial();
    final BelvovikRewardedVideo rewardedVideo = new BelvovikRewardedVideo();
    BelvovikNativeAd nativeAd;
    TextView nativeAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        banner = new BelvovikBannerView(this);
        banner.setZoneId("1001");
        banner.setAdListener(new Printer("banner"));
        layout.addView(banner);

        nativeAdView = new TextView(this);
        int size = (int) (300 * getResources().getDisplayMetrics().density);
        layout.addView(nativeAdView, new LinearLayout.LayoutParams(size, size));
        setContentView(layout);

        interstitial.setZoneId("1002");
        interstitial.setAdListener(new Printer("interstitial"));

        rewardedVideo.setZoneId("1005");
        rewardedVideo.setAdListener(new BelvovikRewardedVideo.Listener() {
            public void onAdLoaded(BelvovikReward reward) {
                print("rewarded onAdLoaded: " + reward.amount + " " + reward.type + ", image " + reward.imageUrl);
            }

            public void onAdFailedToLoad(BelvovikError error) {
                print("rewarded onAdFailedToLoad: " + error);
            }

            public void onAdOpened() {
                print("rewarded onAdOpened");
            }

            public void onAdReward(BelvovikReward reward) {
                print("rewarded onAdReward: " + reward.amount + " " + reward.type);
            }

            public void onAdClosed() {
                print("rewarded onAdClosed");
            }

            public void onAdLeftApplication() {
                print("rewarded onAdLeftApplication");
            }
        });

        nativeAd = new BelvovikNativeAd(this);
        nativeAd.setZoneId("1006");
        nativeAd.setListener(new BelvovikNativeAd.Listener() {
            public void onAdLoaded(NativeAdData ad) {
                print("native onAdLoaded: " + ad.title + ", " + ad.description + ", rating " + ad.rating
                        + ", icon " + ad.icon + ", " + ad.images.length + " image(s), button " + ad.buttonLabel);
                nativeAdView.setText(ad.title);
                nativeAd.bindView(nativeAdView);
            }

            public void onAdFailedToLoad(BelvovikError error) {
                print("native onAdFailedToLoad: " + error);
            }
        });
    }

    void loadAds() {
        banner.loadAd();
        interstitial.loadAd(this);
        rewardedVideo.loadAd(this);
        nativeAd.loadAd();
    }

    void reportConversion() {
        HashMap<String, String> params = new HashMap<>();
        params.put("order", "42");
        new BelvovikConversion(this).reportConversion(1007, "install", params);
    }

    @Override
    protected void onDestroy() {
        banner.destroy();
        interstitial.destroy();
        rewardedVideo.destroy();
        nativeAd.destroy();
        super.onDestroy();
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    static final class Printer implements BelvovikListener {
        private final String name;

        Printer(String name) {
            this.name = name;
        }

        public void onAdLoaded() {
            print(name + " onAdLoaded");
        }

        public void onAdFailedToLoad(BelvovikError error) {
            print(name + " onAdFailedToLoad: " + error);
        }

        public void onAdOpened() {
            print(name + " onAdOpened");
        }

        public void onAdClosed() {
            print(name + " onAdClosed");
        }

        public void onAdLeftApplication() {
            print(name + " onAdLeftApplication");
        }
    }
}
