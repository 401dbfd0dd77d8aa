package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.jalnolix.gsservices.utils.Logger2;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONObject;

/**
 * The in-house ad's screen, started for result by InhouseDisplayer (gs_ad_mode 0: the cached
 * video, then its end card) and InhouseRewardedDisplayer (gs_ad_mode 2: the web ad at
 * gs_final_url). Pages talk to the app through JsAppBridge. Returns RESULT_OK with give_reward (1
 * once the video played to its end, or the web ad loaded) and give_clicked (1 once the page
 * opened an app or a scheme); RESULT_CANCELED when Back skips the video (allowed after meta.json's
 * "skip" seconds); RESULT_FIRST_USER when the video can't be played.
 */
public class GSInhouseActivity extends Activity {

	public VideoView video;
	public WebView web;
	public Button close;
	public int rewarded;
	public int clicked;
	public int skipAfterMs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final boolean webAd = intent.getIntExtra("gs_ad_mode", 0) == 2;
		Logger2.debug("GSInhouseActivity: ad " + intent.getStringExtra("gs_ad_id") + " of " + intent.getStringExtra("gs_app_id") + " mode " + intent.getIntExtra("gs_ad_mode", 0));

		FrameLayout root = new FrameLayout(this);
		web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.addJavascriptInterface(new JsAppBridge(this) {
			@Override
			@JavascriptInterface
			public void PerformApp(String appname) {
				clicked = 1;
				super.PerformApp(appname);
			}

			@Override
			@JavascriptInterface
			public void PerformScheme(String scheme) {
				clicked = 1;
				super.PerformScheme(scheme);
			}
		}, "JsAppBridge");
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (webAd)
					rewarded = 1;
			}
		});
		video = new VideoView(this);
		close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(v -> finishShown());
		root.addView(web);
		root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
		root.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
		setContentView(root);

		if (webAd) {
			showPage();
			return;
		}
		skipAfterMs = readMeta(intent.getStringExtra("gs_meta_url")).optInt("skip", 0) * 1000;
		video.setOnCompletionListener(player -> {
			rewarded = 1;
			showPage();
		});
		video.setOnErrorListener((player, what, extra) -> {
			Logger2.error("GSInhouseActivity: can't play " + intent.getStringExtra("gs_video_url") + ": " + what);
			setResult(RESULT_FIRST_USER);
			finish();
			return true;
		});
		close.setVisibility(View.GONE);
		video.setVideoPath(intent.getStringExtra("gs_video_url"));
		video.start();
	}

	/** The end card, or the web ad: the last part of the show, closed by Close or Back. */
	public void showPage() {
		video.setVisibility(View.GONE);
		close.setVisibility(View.VISIBLE);
		web.loadUrl(getIntent().getStringExtra("gs_final_url"));
	}

	public void finishShown() {
		setResult(RESULT_OK, new Intent().putExtra("give_reward", rewarded).putExtra("give_clicked", clicked));
		finish();
	}

	@Override
	public void onBackPressed() {
		if (video.getVisibility() != View.VISIBLE)
			finishShown();
		else if (video.getCurrentPosition() >= skipAfterMs) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/** The end card's meta.json; empty when it is missing or broken. */
	public static JSONObject readMeta(String path) {
		StringBuilder text = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			for (String line; (line = reader.readLine()) != null; )
				text.append(line);
			return new JSONObject(text.toString());
		} catch (Exception e) {
			Logger2.warn("GSInhouseActivity: no meta: " + e.getMessage());
			return new JSONObject();
		}
	}
}
