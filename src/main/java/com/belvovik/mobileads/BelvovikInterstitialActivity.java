/*
 * Shows a full-screen MRAID interstitial ad whose HTML, URL, instance id and video flag come from
 * the launching intent, and forwards the activity's pause and resume to it. setupAd builds the ad
 * from the current intent; the interstitial listener shows the ad once it has loaded and finishes
 * the activity when it hides. Closing and clicking are reported as local broadcasts whose action
 * is a fixed prefix followed by the instance id, and two flags let each kind go out at most once.
 * For video ads, setupAd first writes vast.xml, script.js and test.mp4 into the app's files
 * directory. Opening a browser from the ad sets both flags first, so that path sends neither
 * broadcast.
 */
package com.belvovik.mobileads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.nexage.sourcekit.mraid.Assets;
import org.nexage.sourcekit.mraid.HTMLTemplate;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;
import org.nexage.sourcekit.mraid.MRAIDInterstitialListener;
import org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

public class BelvovikInterstitialActivity extends Activity{

    /**
     * Static list of native feature names, filled once by the static block with the single entry
     * "inlineVideo". It is handed to each MRAIDNativeFeatureManager that
     * mraidNativeFeatureOpenBrowser builds.
     */
    private static final ArrayList<String> mSupportedNativeFeaturesList;
	/**
	 * The ad now on screen. setupAd replaces it, and the lifecycle methods check it for null
	 * before forwarding pause and resume.
	 */
	private MRAIDInterstitial mraidInterstitial;
	/**
	 * Taken from the intent extra in setupAd, with 0 when the extra is missing. It is appended to
	 * every broadcast action and passed to openBrowser.
	 */
	private int interstitialInstance =0;
    /**
     * Once true, notifyForClosingAd sends nothing. It is set after the first closed broadcast or
     * when a browser is opened, and onNewIntent does not reset it.
     */
    private boolean mIsNotificationHandled = false;
    /**
     * Once true, notifyForClickAd sends nothing. It is set after the first click broadcast or when
     * a browser is opened.
     */
    private boolean mIsClickHandled = false;
	
    static {
	    mSupportedNativeFeaturesList = new ArrayList<String>();	    
	    mSupportedNativeFeaturesList.add("inlineVideo");
    }
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setupAd();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The old interstitial reference is dropped so that setupAd can build a new one from the
		// new intent's extras.
		if(mraidInterstitial!=null){
			mraidInterstitial = null;
		}
		// setIntent must come before setupAd, because setupAd reads its extras through
		// getIntent(). Without it, the ad would be rebuilt from the intent that first launched the
		// activity.
		setIntent(intent);
		setupAd();
	}

	@Override
	protected void onPause() {
		if(mraidInterstitial!=null){
			mraidInterstitial.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mraidInterstitial!=null){
			mraidInterstitial.resume();
		}
	}

	@Override
	public void finish() {
		// The closed broadcast goes out before super.finish(), whatever made the activity finish.
		// The flag guard inside keeps it to one per activity.
		notifyForClosingAd("com.belvovik.mobileads.InterstitialActivity.closed");
		super.finish();
	}

	private void setupAd() {

	    Intent intent = getIntent();
	    // A missing html or url extra gives null, a missing instance id gives 0, and a missing
	    // video flag gives false.
	    String html = intent.getStringExtra("com.belvovik.mobileads.InterstitialActivity.html");
	    String url = intent.getStringExtra("com.belvovik.mobileads.InterstitialActivity.url");
	    this.interstitialInstance = intent.getIntExtra("com.belvovik.mobileads.InterstitialActivity.instanceid", 0);
		boolean isVideoAd = intent.getBooleanExtra("com.belvovik.mobileads.InterstitialActivity.video", false);
	    // For video ads, the files are written before the interstitial is constructed.
	    if(isVideoAd) {
            prepareFiles(html);
        }
	    // The same single feature as the static list, passed here to the interstitial constructor.
	    String[] supportedNativeFeatures = {
	    		"inlineVideo",
	    };
	    // Load, show and hide results come back through mraidInterstitialListener, and native
	    // feature requests through mraidNativeListener.
	    mraidInterstitial = new MRAIDInterstitial(this, url, html, supportedNativeFeatures, mraidInterstitialListener, mraidNativeListener, isVideoAd);
	    mraidInterstitial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the ad view sends the click broadcast, which the mIsClickHandled guard
				// limits to the first tap.
				notifyForClickAd("com.belvovik.mobileads.InterstitialActivity.click");
			}
		});
	}
	
    /**
     * The action name is the prefix plus the instance id, so each ad's listener only gets its own
     * events. For example, id 3 gives "com.belvovik.mobileads.InterstitialActivity.closed3".
     */
    private void notifyForClosingAd(String clazz) {
        // Returns early, so later calls after the first send, or after a browser was opened,
        // broadcast nothing.
        if (mIsNotificationHandled == true) {
            return;
        }

		Intent broadcast = new Intent(clazz + interstitialInstance);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The flag is set only after sending, so the first call always broadcasts unless a browser
        // was opened earlier.
        mIsNotificationHandled = true;
    }

    /**
     * Works like notifyForClosingAd but uses its own flag, so one click and one close can each be
     * reported once. For example, id 3 with the click prefix gives
     * "com.belvovik.mobileads.InterstitialActivity.click3".
     */
    private void notifyForClickAd(String clazz) {
        if (mIsClickHandled == true) {
            return;
        }
		Intent broadcast = new Intent(clazz + interstitialInstance);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        mIsClickHandled = true;
    }

    private MRAIDInterstitialListener mraidInterstitialListener = new MRAIDInterstitialListener() {
		@Override
		public void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial) {
			// The ad is shown as soon as it reports loaded, with no further wait.
			mraidInterstitial.show();
		}
		
		@Override
		public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {}
		
		@Override
		public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
			// The isFinishing check stops finish() from being called again when the hide event
			// arrives while the activity is already finishing.
			if (!isFinishing()) {
				finish();
			}
		}
	};
	
	/**
	 * Only the browser request acts here; the phone, SMS, picture, calendar and video requests are
	 * ignored.
	 */
	private MRAIDNativeFeatureListener mraidNativeListener = new MRAIDNativeFeatureListener() {
		@Override
		public void mraidNativeFeatureCallTel(String url) {}
		
		@Override
		public void mraidNativeFeatureSendSms(String url) {}
		
		@Override
		public void mraidNativeFeatureStorePicture(String url) {}
		
		@Override
		public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {}
		
		@Override
		public void mraidNativeFeaturePlayVideo(String url) {}
		
		@Override
		public void mraidNativeFeatureOpenBrowser(String url) {
			// Both flags are set before finish() runs, so leaving through the browser sends
			// neither a closed nor a click broadcast.
			mIsNotificationHandled = true;
			mIsClickHandled = true;
			// A fresh feature manager and provider are built on every call, using the static
			// feature list.
			MRAIDNativeFeatureManager nativeFeatureManager = new MRAIDNativeFeatureManager(BelvovikInterstitialActivity.this, mSupportedNativeFeaturesList);
			MRAIDNativeFeatureProvider mraidProvider = new MRAIDNativeFeatureProvider(BelvovikInterstitialActivity.this, nativeFeatureManager);
			// The instance id is passed along with the URL.
			mraidProvider.openBrowser(url, interstitialInstance);

			if (!isFinishing()) {
				finish();
			}
		}
	};

	/**
	 * Writes the ad files into the app's private files directory: vast.xml is always overwritten
	 * with the given html, while script.js is only created if it is missing.
	 */
	private void prepareFiles(String html) {
        final String pathToApp = getFilesDir().getAbsolutePath();

        File vastFile =  writeFile(pathToApp, "vast.xml", html, true);
        // The text returned here is not kept; the call logs the file path and each line of the
        // file just written.
        readFile(vastFile);

        StringBuilder sb = new StringBuilder();
        // The javascript parts are joined in array order with no separator.
        for(String p: HTMLTemplate.javascript_parts) sb.append(p);
        writeFile(pathToApp, "script.js", sb.toString(), false);

        String videoContent = "AAAAGGZ0eXBtcDQyAAAAAG1wNDJtcDQxAAADQ21vb3YAAABsbXZoZAAAAADSe1Qk0ntUJAABX5AAAA4QAAEAAAEAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAIAAAKVdHJhawAAAFx0a2hkAAAAAdJ7VCTSe1QkAAAAAQAAAAAAAA4QAAAAAAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAQAAAAEAAAAAAAJGVkdHMAAAAcZWxzdAAAAAAAAAABAAAOEAAAAAAAAQAAAAACDW1kaWEAAAAgbWRoZAAAAADSe1Qk0ntUJAAAYagAAAPoFccAAAAAAEBoZGxyAAAAAAAAAAB2aWRlAAAAAAAAAAAAAAAAH01haW5jb25jZXB0IFZpZGVvIE1lZGlhIEhhbmRsZXIAAAGlbWluZgAAABR2bWhkAAAAAQAAAAAAAAAAAAAAM2hkbHIAAAAAAAAAAGFsaXMAAAAAAAAAAAAAAABBbGlhcyBEYXRhIEhhbmRsZXIAAAAAJGRpbmYAAAAcZHJlZgAAAAAAAAABAAAADHVybCAAAAABAAABMnN0YmwAAACtc3RzZAAAAAAAAAABAAAAnWF2YzEAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAEAAQAEgAAABIAAAAAAAAAAEKQVZDIENvZGluZwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAY//8AAABHYXZjQwFkAB//4QArZ2QAH6wspHv/AAEAAUoMDAyAAAADAIAAABlxQAAehIAALcbfjHB2hYtEgAEABWjrc1JQ/fj4AAAAABhzdHRzAAAAAAAAAAEAAAABAAAD6AAAABRzdHNzAAAAAAAAAAEAAAABAAAADXNkdHAAAAAAAAAAABxzdHNjAAAAAAAAAAEAAAABAAAAAQAAAAEAAAAUc3RzegAAAAAAAAAZAAAAAQAAABRzdGNvAAAAAAAAAAEAABuqAAAAOnVkdGEAAAAXqVRJTQALAAAwMDowMDowMDowMAAAAA6pVFNDAAIAADI1AAAADalUU1oAAQAAMQAAGD91dWlkvnrPy5epQuiccZmUkeOvrDw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+Cjx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMTA3IDc5LjE1ODAxOSwgMjAxNS8wNi8yOS0xMzoyMDo0MCAgICAgICAgIj4KIDxyZGY6UkRGIHhtbG5zOnJkZj0iaHR0cDovL3d3dy53My5vcmcvMTk5OS8wMi8yMi1yZGYtc3ludGF4LW5zIyI+CiAgPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIKICAgIHhtbG5zOnhtcD0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wLyIKICAgIHhtbG5zOnhtcERNPSJodHRwOi8vbnMuYWRvYmUuY29tL3htcC8xLjAvRHluYW1pY01lZGlhLyIKICAgIHhtbG5zOnN0RGltPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvRGltZW5zaW9ucyMiCiAgICB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIKICAgIHhtbG5zOnN0RXZ0PSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VFdmVudCMiCiAgICB4bWxuczpzdFJlZj0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL3NUeXBlL1Jlc291cmNlUmVmIyIKICAgIHhtbG5zOmRjPSJodHRwOi8vcHVybC5vcmcvZGMvZWxlbWVudHMvMS4xLyIKICAgeG1wOkNyZWF0ZURhdGU9IjIwMTUtMTEtMjVUMTQ6MDM6NDgrMDI6MDAiCiAgIHhtcDpNb2RpZnlEYXRlPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICB4bXA6TWV0YWRhdGFEYXRlPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICB4bXA6Q3JlYXRvclRvb2w9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIKICAgeG1wRE06dmlkZW9GcmFtZVJhdGU9IjI1LjAwMDAwMCIKICAgeG1wRE06dmlkZW9GaWVsZE9yZGVyPSJQcm9ncmVzc2l2ZSIKICAgeG1wRE06dmlkZW9QaXhlbEFzcGVjdFJhdGlvPSIxLzEiCiAgIHhtcERNOnN0YXJ0VGltZVNjYWxlPSIyNSIKICAgeG1wRE06c3RhcnRUaW1lU2FtcGxlU2l6ZT0iMSIKICAgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpiMzg3MTQ3YS0zMWE4LTQ0OWItYjdjYy1lNDliMTliM2IzYjIiCiAgIHhtcE1NOkRvY3VtZW50SUQ9IjI4MjRjZTYwLThkZGUtNzM3Yy1mOGMxLTU2ZmIwMDAwMDAzYiIKICAgeG1wTU06T3JpZ2luYWxEb2N1bWVudElEPSJ4bXAuZGlkOjk4ZWQ4YzhlLWEyNTItNDljYy1hMWU4LTI0ZjQzZTViZDNmOCIKICAgZGM6Zm9ybWF0PSJILjI2NCI+CiAgIDx4bXBETTpkdXJhdGlvbgogICAgeG1wRE06dmFsdWU9IjM2MDAiCiAgICB4bXBETTpzY2FsZT0iMS85MDAwMCIvPgogICA8eG1wRE06c3RhcnRUaW1lY29kZQogICAgeG1wRE06dGltZUZvcm1hdD0iMjVUaW1lY29kZSIKICAgIHhtcERNOnRpbWVWYWx1ZT0iMDA6MDA6MDA6MDAiLz4KICAgPHhtcERNOnZpZGVvRnJhbWVTaXplCiAgICBzdERpbTp3PSIxNiIKICAgIHN0RGltOmg9IjE2IgogICAgc3REaW06dW5pdD0icGl4ZWwiLz4KICAgPHhtcERNOmFsdFRpbWVjb2RlCiAgICB4bXBETTp0aW1lVmFsdWU9IjAwOjAwOjAwOjAwIgogICAgeG1wRE06dGltZUZvcm1hdD0iMjVUaW1lY29kZSIvPgogICA8eG1wTU06SGlzdG9yeT4KICAgIDxyZGY6U2VxPgogICAgIDxyZGY6bGkKICAgICAgc3RFdnQ6YWN0aW9uPSJzYXZlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0iMThiNjc4ZTItMzQxNS1iYzc1LWM5YmQtNmY2MTAwMDAwMDY4IgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0iY3JlYXRlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0ieG1wLmlpZDpjNmU4MzQ2My0yMmVjLTRiNjUtOGY2YS0wNmE3YTYxZjA3MTkiCiAgICAgIHN0RXZ0OndoZW49IjIwMTUtMTEtMjVUMTQ6MDE6MTIrMDI6MDAiCiAgICAgIHN0RXZ0OnNvZnR3YXJlQWdlbnQ9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIvPgogICAgIDxyZGY6bGkKICAgICAgc3RFdnQ6YWN0aW9uPSJzYXZlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0ieG1wLmlpZDo3MTZiMTkwZS1kMWMwLTQxNGItYjVmZS0wZWQxZjUyNTQ3ZWYiCiAgICAgIHN0RXZ0OndoZW49IjIwMTUtMTEtMjVUMTQ6MDI6MDgrMDI6MDAiCiAgICAgIHN0RXZ0OnNvZnR3YXJlQWdlbnQ9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIKICAgICAgc3RFdnQ6Y2hhbmdlZD0iL2NvbnRlbnQiLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6MmQ4YzlhMTItMzUwNS00MWRiLTk2NDktZmQzNjUzMWMxZGQ2IgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAyOjA4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZnRlciBFZmZlY3RzIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6ZDk1YWIyYWQtZGI5Ni00NzI3LWJiZjAtMGQ5ZGZjNTVlMzJiIgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6YjM4NzE0N2EtMzFhOC00NDliLWI3Y2MtZTQ5YjE5YjNiM2IyIgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii9tZXRhZGF0YSIvPgogICAgPC9yZGY6U2VxPgogICA8L3htcE1NOkhpc3Rvcnk+CiAgIDx4bXBNTTpEZXJpdmVkRnJvbQogICAgc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDowMTYzNWRhMC0yYmE2LTQ5NWEtYTg4Yi1jMDhkYTNiMGRkODMiCiAgICBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjAxNjM1ZGEwLTJiYTYtNDk1YS1hODhiLWMwOGRhM2IwZGQ4MyIKICAgIHN0UmVmOm9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpjNmU4MzQ2My0yMmVjLTRiNjUtOGY2YS0wNmE3YTYxZjA3MTkiLz4KICAgPHhtcE1NOkluZ3JlZGllbnRzPgogICAgPHJkZjpCYWc+CiAgICAgPHJkZjpsaQogICAgICBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjJlNzk5YWE0LTE1ZjgtNDM5OC1hNGUxLTNjOTAzMGZmMDVhMyIKICAgICAgc3RSZWY6ZnJvbVBhcnQ9InRpbWU6MGQxMDI0ZjI1NjAwIgogICAgICBzdFJlZjp0b1BhcnQ9InRpbWU6MGQxMDI0ZjI1NjAwIgogICAgICBzdFJlZjptYXNrTWFya2Vycz0iTm9uZSIvPgogICAgPC9yZGY6QmFnPgogICA8L3htcE1NOkluZ3JlZGllbnRzPgogICA8eG1wTU06UGFudHJ5PgogICAgPHJkZjpCYWc+CiAgICAgPHJkZjpsaT4KICAgICAgPHJkZjpEZXNjcmlwdGlvbgogICAgICAgZGM6Zm9ybWF0PSJhcHBsaWNhdGlvbi92bmQuYWRvYmUuYWZ0ZXJlZmZlY3RzLmNvbXAiCiAgICAgICB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOjJlNzk5YWE0LTE1ZjgtNDM5OC1hNGUxLTNjOTAzMGZmMDVhMyI+CiAgICAgIDxkYzp0aXRsZT4KICAgICAgIDxyZGY6QWx0PgogICAgICAgIDxyZGY6bGkgeG1sOmxhbmc9IngtZGVmYXVsdCI+Q29tcCAxPC9yZGY6bGk+CiAgICAgICA8L3JkZjpBbHQ+CiAgICAgIDwvZGM6dGl0bGU+CiAgICAgIDwvcmRmOkRlc2NyaXB0aW9uPgogICAgIDwvcmRmOmxpPgogICAgPC9yZGY6QmFnPgogICA8L3htcE1NOlBhbnRyeT4KICA8L3JkZjpEZXNjcmlwdGlvbj4KIDwvcmRmOlJERj4KPC94OnhtcG1ldGE+CiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAKPD94cGFja2V0IGVuZD0idyI/PgAAAAFtZGF0AAAAAAAAACkAAAAVZYiAQABPb/73gb8yy2Q/uAAAAAEK";
        // The embedded string is handed to Assets.getFileFromBase64 with the same directory and
        // the name test.mp4.
        Assets.getFileFromBase64(pathToApp, "test.mp4", videoContent, false);

	}

	/**
	 * Reads the file line by line and adds '\n' after each line, so a file without a trailing
	 * newline gains one. On an IOException the error is logged and the text read so far is
	 * returned, which may be empty.
	 */
	private String readFile(File vastFile) {
        BelvovikLog.logD(null, "--- [READ] -------------------------------------------------------");
        BelvovikLog.logD("[READ] File Full Path", vastFile.getAbsolutePath());

        StringBuilder text = new StringBuilder();
        String line;
        try {
            BufferedReader br = new BufferedReader(new FileReader(vastFile));
            // readLine removes line terminators, so "\r\n" endings come back as plain '\n'.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
                BelvovikLog.logD("[READ] Line", line);
            }
            br.close();
        } catch (IOException e) {
            BelvovikLog.logE("[READ] Error.", "For file: " + vastFile.getAbsolutePath() + " with message: " + e.getLocalizedMessage());
        }
        return text.toString();
    }

    /**
     * Returns the File for path/name in every case. A missing file is created and filled. An
     * existing file is left unchanged when overWrite is false and rewritten when it is true.
     * IOExceptions are only logged, so the returned file may not hold content. For example,
     * calling it for script.js when that file exists returns at once without writing.
     */
    private File writeFile(String path, String name, String content, boolean overWrite) {
        BelvovikLog.logD(null, "--- [WRITE] ------------------------------------------------------");
        BelvovikLog.logD("[WRITE] File Dir", path);
        BelvovikLog.logD("[WRITE] File Name", name);
	    File vastFile = new File(path, name);
	    try {
            if (!vastFile.exists()) {
                // The result of createNewFile is only logged. If creation failed, the FileWriter
                // below raises an IOException instead.
                boolean success = vastFile.createNewFile();
                BelvovikLog.logD("[WRITE] File Created with success?", String.valueOf(success));
            } else {
                BelvovikLog.logD(null, "[WRITE] File exists already.");
                if(!overWrite) {
                    BelvovikLog.logD(null, "[WRITE] Will not overwrite content as it is request to only create if missing.");
                    return vastFile;
                }
            }

	        // This FileWriter constructor does not append, so the old contents are truncated
	        // before the new ones are written.
	        FileWriter fw = new FileWriter(vastFile.getAbsoluteFile());
	        BufferedWriter bw = new BufferedWriter(fw);
	        try {
	            bw.write(content);
	        } finally {
	            bw.close();
	        }
	        BelvovikLog.logD(null, "[WRITE] Finished writing.");
        } catch (IOException e) {
            BelvovikLog.logE("[WRITE] Error.", "For file: " + vastFile.getAbsolutePath() + " with message: " + e.getLocalizedMessage());
        }

	    return vastFile;
    }

    /**
     * Copies the named asset into the cache directory through getFileFromAssets and reads the copy
     * into a byte array sized to the file's length. It returns that array in Base64 with the
     * DEFAULT flag, which breaks the output into lines. Read errors are logged, and the array's
     * bytes are encoded in whatever state it is in.
     */
    private String encodeFileToString(String filename) {
        File file = getFileFromAssets(filename);

        byte[] b = new byte[(int) file.length()];

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
            // A single read call is used to fill the buffer.
            fileInputStream.read(b);

        } catch (FileNotFoundException e) {
            BelvovikLog.logE(null, "FileNotFoundException");
        } catch (IOException e1) {
            BelvovikLog.logE(null, "IOException");
        }
        return Base64.encodeToString(b, Base64.DEFAULT);

    }

    /**
     * Lists the root of the app's assets and copies each entry whose name equals filename into the
     * cache directory under the same name. It returns null if the listing fails or nothing
     * matches. If a copy fails after outFile was assigned, that File is still returned.
     */
    private File getFileFromAssets(String filename) {

        File outFile = null;

        File filesDir = this.getCacheDir();
        AssetManager assetManager = this.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            BelvovikLog.logE("Failed to get asset file list.", e.getLocalizedMessage());
        }

        if (files != null) {
            for (String currFileName : files) {
                BelvovikLog.logE(null, "Loop at: "+currFileName);

                // Only an exact, case-sensitive name match is copied; every other entry is
                // skipped. All progress messages here are logged at error level.
                if(currFileName.equals(filename)) {
                    BelvovikLog.logE(null, "Will copy..." );
                }else {
                    BelvovikLog.logE(null, "SKIP..." );
                    continue;
                }


                InputStream in = null;
                OutputStream out = null;

                try {
                    in = assetManager.open(currFileName);
                    outFile = new File(filesDir, currFileName);

                    out = new FileOutputStream(outFile);
                    copyFile(in, out);
                    BelvovikLog.logE(null, "Copied!");

                } catch (IOException e) {
                    BelvovikLog.logE("Failed to copy asset file: " + currFileName, e.getLocalizedMessage());
                } finally {
                    // Each stream is closed in its own try, so a failure closing the input still
                    // lets the output be closed.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            BelvovikLog.logE(null, "Exception when closing input stream!");
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            BelvovikLog.logE(null, "Exception when closing output stream!");
                        }
                    }
                }
            }
        }
        return outFile;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read each
     * time, so a short last chunk adds no stale buffer data. The caller opens and closes both
     * streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
}
