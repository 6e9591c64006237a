/*
 * Shows quarantined items and ignore-list entries as a preference screen of clickable rows, and
 * reports the chosen item to the hosting activity. onCreate reads two preference flags and fills
 * five lists from Quarantine, IgnoreListManager and UrlIgnoreList. It then builds one category for
 * each non-empty list that the flags and the activity intent allow. Every row shares
 * clickListener, which matches the row's title text back to list items and calls the host's
 * ScanListener.onItem.
 */
package com.obdator.security.sme;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;

import com.obdator.engine.IgnoreListManager;
import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.Quarantine;
import com.obdator.engine.urlcheck.UrlIgnoreList;

import java.util.ArrayList;

public class ListPreferenceFragment extends PreferenceFragment
{

	/**
	 * Read from preferences in onCreate before the screen is built; buildScreen uses them to
	 * decide which categories appear.
	 */
	public boolean showQuarantined, showIgnored;
	/**
	 * Set in onAttach to the host activity; clickListener reports every match through it.
	 */
	ScanListener listener;
	/**
	 * The quarantine is split by malware type: installed apps go here, everything else goes in
	 * quarantinedFiles.
	 */
	private ArrayList<EngineHandle> quarantinedApps = new ArrayList<EngineHandle>();
	private ArrayList<EngineHandle> quarantinedFiles = new ArrayList<EngineHandle>();
	private ArrayList<ResultHolder> ignoredApps = new ArrayList<ResultHolder>();
	private ArrayList<StatusHolder> ignoredFiles = new ArrayList<StatusHolder>();
	private ArrayList<ScanResultHolder> ignoredSites = new ArrayList<ScanResultHolder>();
	
	@Override
	public void onAttach(Activity activity)
	{
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		super.onAttach(activity);
		try
		{
			listener = (ScanListener) activity;
		}
		catch (ClassCastException e2)
		{
			// The rethrown message starts with the original exception's text.
			throw new ClassCastException(e2 + " must implement IListPreference");
		}
	}

	/**
	 * Finds the clicked item by comparing each name with String.equals against the displayed
	 * title. Every matching item in every list fires its callback.
	 */
	Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			for (EngineHandle engineHandle : quarantinedApps)
			{
				// resolveNames fills ThreatUiHelper's shared name state, which getAppName then
				// reads, so the two calls must stay paired and in this order.
				ThreatUiHelper.resolveNames(engineHandle);
				// The title was set from bold HTML; toString drops the markup, so it compares
				// equal to the plain name.
				if (ThreatUiHelper.getAppName().equals(
						preference.getTitle().toString()))
					listener.onItem(engineHandle.getEngine());
			}
			for (EngineHandle engineHandle : quarantinedFiles)
			{
				ThreatUiHelper.resolveNames(engineHandle);
				if (ThreatUiHelper.getAppName().equals(
						preference.getTitle().toString()))
					listener.onItem(engineHandle.getEngine());
			}
			for (ResultHolder resultHolder : ignoredApps)
			{
				if (resultHolder.getItem().getDisplayName()
						.equals(preference.getTitle().toString()))
					listener.onItem(resultHolder);
			}
			for (StatusHolder statusHolder : ignoredFiles)
			{
				if (statusHolder.getNode().getFilePath()
						.equals(preference.getTitle().toString()))
					listener.onItem(statusHolder);
			}
			for (ScanResultHolder scanResultHolder : ignoredSites)
			{
				if (scanResultHolder.getScanItem().getUrl()
						.equals(preference.getTitle().toString()))
					listener.onItem(scanResultHolder);
			}
			// Returning false leaves the click unconsumed, so the Preference's own click handling
			// still runs.
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Not retained across configuration changes, so the lists and screen are rebuilt with
		// the new activity on recreation.
		setRetainInstance(false);

		showQuarantined = AppPreferences.getBooleanOrDefault(getActivity(),"PREF_QUARANTINED_LIST");
		showIgnored = AppPreferences.getBooleanOrDefault(getActivity(), "PREF_IGNORED_LIST");

		loadQuarantined();
		loadIgnored();
		setPreferenceScreen(buildScreen());
	}

	private void loadQuarantined()
	{
		quarantinedApps.clear();
		quarantinedFiles.clear();
		// The quarantine is read by index on each pass, and getQuarantineItem is called twice per
		// item: once to test the type and once to wrap it.
		for (int i = 0; i < Quarantine.getQuarantineCount(); i++)
		{
			if (Quarantine.getQuarantineItem(i).getMalwareFoundType() == MalwareFoundType.InstalledApp)
				quarantinedApps.add(new EngineHandle((Quarantine
						.getQuarantineItem(i))));
			else
				quarantinedFiles.add(new EngineHandle((Quarantine
						.getQuarantineItem(i))));
		}
	}

	private void loadIgnored()
	{
		ignoredApps.clear();
		ignoredFiles.clear();
		ignoredSites.clear();
		// Each count is re-read on every loop check, using the current activity.
		for (int i = 0; i < IgnoreListManager.getAppIgnoreCount(getActivity()); i++)
		{
			ignoredApps.add(new ResultHolder(IgnoreListManager.getAppIgnoreAt(
					getActivity(), i)));

		}
		for (int i = 0; i < IgnoreListManager.getFileIgnoreCount(getActivity()); i++)
		{
			ignoredFiles.add(new StatusHolder(IgnoreListManager.getFileIgnoreAt(
					getActivity(), i)));

		}
		for (int i = 0; i < UrlIgnoreList.getCount(getActivity()); i++)
		{
			ignoredSites.add(new ScanResultHolder(UrlIgnoreList.getAt(getActivity(), i)));
		}
	}

	public PreferenceScreen buildScreen()
	{
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				getActivity());
		// The ignore list screen shows websites in its URL mode, and apps and files otherwise.
		boolean urlMode = getActivity().getIntent().hasExtra("urlIgnoreList");
		// Quarantined categories depend only on showQuarantined, not on the URL mode.
		if (showQuarantined && quarantinedApps != null
				&& quarantinedApps.size() > 0)
		{
			PreferenceCategory quarList = new PreferenceCategory(getActivity());
			quarList.setTitle(getString(R.string.quarantined_apps));
			root.addPreference(quarList);
			addQuarantinedPreferences(quarList, quarantinedApps);
		}
		if (showQuarantined && quarantinedFiles != null
				&& quarantinedFiles.size() > 0)
		{
			PreferenceCategory quarList = new PreferenceCategory(getActivity());
			quarList.setTitle(getString(R.string.quarantined_files));
			root.addPreference(quarList);
			addQuarantinedPreferences(quarList, quarantinedFiles);
		}
		if (showIgnored && !urlMode && ignoredApps != null && ignoredApps.size() > 0)
		{
			PreferenceCategory ignList = new PreferenceCategory(getActivity());
			ignList.setTitle(getString(R.string.ignored_apps));
			root.addPreference(ignList);
			addIgnoredAppPreferences(ignList, ignoredApps);
		}
		if (showIgnored && !urlMode && ignoredFiles != null && ignoredFiles.size() > 0)
		{
			PreferenceCategory ignList = new PreferenceCategory(getActivity());
			ignList.setTitle(getString(R.string.ignored_files));
			root.addPreference(ignList);
			addIgnoredFilePreferences(ignList, ignoredFiles);
		}
		// For example, an intent with "urlIgnoreList", showIgnored true and two ignored sites
		// yields only the websites category, plus any quarantined categories.
		if (showIgnored && urlMode && ignoredSites != null && ignoredSites.size() > 0)
		{
			PreferenceCategory ignList = new PreferenceCategory(getActivity());
			ignList.setTitle(getString(R.string.ignored_websites));
			root.addPreference(ignList);
			addIgnoredSitePreferences(ignList, ignoredSites);
		}
		return root;
	}

	private void addQuarantinedPreferences(PreferenceCategory list,
			ArrayList<EngineHandle> engineHandleList)
	{
		for (EngineHandle engineHandle : engineHandleList)
		{
			Preference newPreference = new Preference(getActivity());
			// updateThreatDisplay loads the name, path and icon into ThreatUiHelper. The getters
			// below read that state before the next item replaces it, so they must follow it
			// inside the same pass.
			ThreatUiHelper.updateThreatDisplay(getActivity(), engineHandle);
			// htmlEncode escapes characters such as < and &, so names show literally inside the
			// bold markup.
			newPreference.setTitle(Html.fromHtml(
					"<b>" + TextUtils.htmlEncode(ThreatUiHelper.getAppName()) + "</b>"));
			newPreference.setSummary(Html.fromHtml(
					"<font color='#000000'>" + TextUtils.htmlEncode(ThreatUiHelper.getAppPath())
							+ "</font>"));
			newPreference.setIcon(ThreatUiHelper.getThreatIcon());

			// All four row builders use this widget layout and the shared click listener.
			newPreference.setWidgetLayoutResource(R.layout.list_preference_widget); 
			newPreference.setOnPreferenceClickListener(clickListener);
			list.addPreference(newPreference);
		}

	}

	private void addIgnoredAppPreferences(PreferenceCategory list,
			ArrayList<ResultHolder> resultHolderList)
	{
		for (ResultHolder resultHolder : resultHolderList)
		{
			Preference newPreference = new Preference(getActivity());
			// updateAppOverlay prepares the icon that getAppOverlayIcon returns for this app.
			ThreatUiHelper.updateAppOverlay(getActivity(), resultHolder);
			newPreference.setTitle(Html.fromHtml(
					"<b>" + TextUtils.htmlEncode(resultHolder.getItem().getDisplayName()) + "</b>"));
			newPreference.setSummary(Html.fromHtml(
					"<font color='#000000'>" + TextUtils.htmlEncode(resultHolder.getItem().getPackageName())
							+ "</font>"));
			newPreference.setIcon(ThreatUiHelper.getAppOverlayIcon());

			newPreference.setWidgetLayoutResource(R.layout.list_preference_widget); 
			newPreference.setOnPreferenceClickListener(clickListener);
			list.addPreference(newPreference);
		}
	}

	private void addIgnoredFilePreferences(PreferenceCategory list,
			ArrayList<StatusHolder> statusHolderList)
	{
		for (StatusHolder statusHolder : statusHolderList)
		{
			Preference newPreference = new Preference(getActivity());
			ThreatUiHelper.updateFileOverlay(getActivity(), statusHolder);
			// Ignored files show only their path, with no summary line.
			newPreference.setTitle(Html.fromHtml(
					"<b>" + TextUtils.htmlEncode(statusHolder.getNode().getFilePath()) + "</b>"));
			newPreference.setIcon(ThreatUiHelper.getFileOverlayIcon());

			newPreference.setWidgetLayoutResource(R.layout.list_preference_widget); 
			newPreference.setOnPreferenceClickListener(clickListener);
			list.addPreference(newPreference);
		}
	}

	private void addIgnoredSitePreferences(PreferenceCategory list,
			ArrayList<ScanResultHolder> siteResultList)
	{
		for (ScanResultHolder scanResultHolder : siteResultList)
		{
			Preference newPreference = new Preference(getActivity());
			newPreference
					.setTitle(Html.fromHtml(
							"<b>" + TextUtils.htmlEncode(scanResultHolder.getScanItem().getUrl()) + "</b>"));
			// Every site row uses the fixed file drawable as its icon.
			newPreference.setIcon(R.drawable.file);

			newPreference.setWidgetLayoutResource(R.layout.list_preference_widget); 
			newPreference.setOnPreferenceClickListener(clickListener);
			list.addPreference(newPreference);
		}
	}
}
