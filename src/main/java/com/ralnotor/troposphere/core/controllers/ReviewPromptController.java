/*
 * Decides when to ask the user to rate the app and shows the dialog for it. onStart, run from init
 * and on app.launch_from_background, reads the stored allowed flag, checks that the configured
 * review URL opens in some activity, and counts launches; once the count exceeds
 * starts_until_prompt it sets promptTime time_until_prompt seconds ahead. handleJump then shows
 * the dialog at most once per start, when that time has passed and the response metadata allows
 * it. Rate now and No thanks store the allowed flag as false, while Later only dismisses.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.reviewprompt.R;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController
public class ReviewPromptController extends BaseController {
	private static final String PROMPTS_ALLOWED_PREFERENCE = "review_prompts_alloweds";
	private static final String RUN_COUNT_PREFERENCE = "review_app_run_count";

	private long promptTime;
	private boolean promptsAllowed;

	public ReviewPromptController(NavigationManager manager) {
		super(manager);
	}

	private boolean checkUrlSupport() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getString(getAddress("android_review_url"))));
		// True only if at least one activity can handle ACTION_VIEW on the configured review URL;
		// otherwise onStart turns prompting off for this launch.
		return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	private void showPromptDialog() {
		final String appName = Html.fromHtml(Config.getString("name")).toString();
		String rateNowText = Config.getString(getAddress("lang.label.rate_now")).replace("%@", appName);
		String promptText = Config.getString(getAddress("lang.text.prompt_text")).replace("%@", appName);
		String titleText = Config.getString(getAddress("lang.label.title"));
		String rateLaterText = Config.getString(getAddress("lang.label.rate_later"));
		String rateNeverText = Config.getString(getAddress("lang.label.no_thanks"));

		View buttonsView = LayoutInflater.from(this).inflate(R.layout.review_prompt, null);
		final Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(titleText)
				.setMessage(promptText)
				.setView(buttonsView)
				.create();
		// The dialog cannot be dismissed by back or by an outside touch, so the user has to pick
		// one of the three buttons.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		Button button = (Button) buttonsView.findViewById(R.id.rate_now);
		button.setText(rateNowText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				prefs().edit().putBoolean(PROMPTS_ALLOWED_PREFERENCE, false).apply();
				// Unlike No thanks, Rate now also calls setPrestitialAllowed(false) on the
				// activity before opening the review URL.
				getActivity().setPrestitialAllowed(false);
				final Uri uri = Uri.parse(Config.getString(getAddress("android_review_url")));
				final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
				getActivity().startActivity(rateAppIntent);
			}
		});

		button = (Button) buttonsView.findViewById(R.id.rate_later);
		button.setText(rateLaterText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		button = (Button) buttonsView.findViewById(R.id.rate_never);
		button.setText(rateNeverText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				prefs().edit().putBoolean(PROMPTS_ALLOWED_PREFERENCE, false).apply();
			}
		});

		dialog.show();
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		// The base result is ignored and false is always returned, so this controller never
		// reports the jump as handled.
		super.handleJump(response);

		if (promptsAllowed && System.currentTimeMillis() > promptTime) {
			final JSONObject reviewPrompt = response.getMetadata().optJSONObject("prompt_for_review");
			if (reviewPrompt != null && reviewPrompt.optBoolean("is_allowed", false)) {
				// The flag is cleared before showing, so later jumps in the same session skip the
				// dialog until onStart runs again.
				promptsAllowed = false;
				showPromptDialog();
			}
		}

		return false;
	}

	@Override
	protected void init() throws Exception {
		onStart();
	}

	@NotificationMethod(messages = "app.launch_from_background")
	public void onStart() {
		promptsAllowed = prefs().getBoolean(PROMPTS_ALLOWED_PREFERENCE, true);
		if (promptsAllowed) {
			if (checkUrlSupport()) {
				// Example: with starts_until_prompt 3, launches 1 to 3 store the count and
				// suppress prompting; the fourth computes 4 > 3, leaves the stored count at 3 and
				// sets promptTime, as does every later launch.
				final int newRunCount = prefs().getInt(RUN_COUNT_PREFERENCE, 0) + 1;
				final int maxRuns = Config.getInt(getAddress("starts_until_prompt"));
				if (newRunCount <= maxRuns) {
					prefs().edit().putInt(RUN_COUNT_PREFERENCE, newRunCount).apply();
					promptsAllowed = false;
				} else {
					// time_until_prompt is in seconds; for example, 60 gives a promptTime 60000 ms
					// after this launch.
					promptTime = System.currentTimeMillis() + 1000L * Config.getInt(getAddress("time_until_prompt"));
				}
			} else {
				promptsAllowed = false;
			}
		}
	}
}
