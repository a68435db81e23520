/*
 * Builds the settings screen from R.xml.preferences, fills in the app version summary and attaches
 * title and URL extras to the intents of four link preferences. The send-feedback item is handled
 * here by opening an e-mail composer prefilled with device details; every other click goes to the
 * base class. On attach it asks a toolbar-aware host to make its toolbar fully opaque. Once the
 * view exists it gives the list a black background and pads it down by the theme's action bar
 * height.
 */
package com.renvivex.colbr.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.View;

import com.renvivex.colbr.R;
import com.renvivex.colbr.activity.ToolbarAppearanceInterface;
import com.renvivex.colbr.core.AnalyticsManager;
import com.dorvofen.appkit.core.PWAppKit;
import com.dorvofen.appkit.util.VersionUtil;

public class SettingsFragment extends PreferenceFragment 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		AnalyticsManager.tagPageView(AnalyticsManager.Sections.Settings);
		
		configureAppVersion();
		configureIntents();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set view background and pad for toolbar
		view.setBackgroundResource(android.R.color.black);
		// The theme's action bar height is read as a pixel dimension, falling back to 0; recycle
		// hands the TypedArray back after the read.
		TypedArray styledAttrs = getActivity().getTheme().obtainStyledAttributes(new int[]{ android.R.attr.actionBarSize });
		int paddingTop = (int) styledAttrs.getDimension(0, 0);
		styledAttrs.recycle();
		view.setPadding(0, paddingTop, 0, 0);
	}
	
	private void configureAppVersion()
	{
		Preference pref = getPreferenceManager().findPreference(
				getString(R.string.settings_title_info));
		pref.setSummary("Version " + VersionUtil.getAppVersion(getActivity()));
	}
	
	private void configureIntents()
	{
		// Parallel arrays: index i pairs a title with its URL, so both must keep the same order
		// and length for the loop to match them.
		String[] titles = {
			getString(R.string.settings_title_privacy_policy),
			getString(R.string.settings_title_terms_of_use),
			getString(R.string.settings_title_mobile_user_agreement),
			getString(R.string.settings_title_video_services)	
		};
		
		String[] urls = {
			getString(R.string.settings_url_privacy_policy),
			getString(R.string.settings_url_terms_of_use),
			getString(R.string.settings_url_mobile_user_agreement),
			getString(R.string.settings_url_video_service)	
		};
		
		for (int i=0; i<titles.length; i++)
		{
			// The title string serves as both lookup key and title, so each link preference's key
			// in the XML must equal its title text; a preference that is not found is skipped.
			setPreferenceIntentData(titles[i], titles[i], urls[i]);
		}
	}
	
	private void setPreferenceIntentData(String key, String title, String url)
	{
		Preference pref = getPreferenceManager().findPreference(key);
		if (pref != null)
		{
			Intent intent = pref.getIntent();
				// The extras go onto the preference's existing intent, so they travel with it when
				// that intent is launched.
				intent.putExtra("extra.title", title);
				intent.putExtra("extra.url", url);
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(android.preference.PreferenceScreen preferenceScreen, 
			android.preference.Preference preference)
	{
		boolean handled = false;
		
		// The feedback item is recognised by comparing its key, ignoring case, with the feedback
		// title string; returning true stops the default handling.
		if (preference.getKey().equalsIgnoreCase(getString(R.string.settings_title_send_feedback)))
		{
			sendFeedback();
			handled = true;
		}
		else
		{
			handled = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
		return handled;
	}
	
	// Method to create message body text for feedback emails
	private String buildMessageBody() 
	{
		String manufacturer = Build.MANUFACTURER;
		// Capitalises only the first letter, e.g. "abc" becomes "Abc"; names shorter than two
		// characters are left as they are.
		if (manufacturer.length() >= 2) 
		{
			manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
		}
		
		StringBuilder msg = new StringBuilder();
		// Leading blank lines leave room for the user's own text above the device details.
		msg.append("\n\n\n\n\n");
		msg.append(String.format("OS Version: Android %s\n", Build.VERSION.RELEASE));
		msg.append(String.format("App Version: v%s\n", VersionUtil.getAppVersion(getActivity())));
		msg.append("Device Type: Android\n");
		msg.append(String.format("Device Name: %s %s\n", manufacturer, Build.MODEL));
				
		TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		// The carrier line is left out when the operator name is null or empty.
		if (carrierName != null && !carrierName.isEmpty())
		{
			msg.append(String.format("Carrier: %s\n", carrierName));
		}
		
		return msg.toString();
	}
	
	private void sendFeedback() 
	{
		String email = PWAppKit.getInstance().getLocalConfiguration(getActivity()).getFeedbackSupportEmail();
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle e-mail addresses.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Colbr App Feedback");
		emailIntent.putExtra(Intent.EXTRA_TEXT, buildMessageBody());
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			// No e-mail app is installed, so there is nowhere to write the feedback.
			return;
		}
		// Reached only after the composer started, because the catch returns early.
		AnalyticsManager.tagPageView(
				AnalyticsManager.Sections.SendFeedback);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// 255 is full alpha, an opaque toolbar; hosts without the interface are left unchanged.
		if (activity instanceof ToolbarAppearanceInterface) {
			((ToolbarAppearanceInterface) activity).setToolbarBackgroundAlpha(255);
		}
	}
}
