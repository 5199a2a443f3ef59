/*
 * Loads the shared Settings object into two number fields and three check boxes, and on save
 * writes the edited object back to the private file MySingltone.FILE_NAME with Java serialization.
 * onCreate fills the views from MySingltone.getAllSettings(). onClickSave changes that same object
 * in place, so the rest of the app sees the new values even if the file write fails; it then
 * starts DownloadService and closes. The help button opens HelpActivity, marked as opened from
 * here.
 */
package org.talvitec.upods;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Shows and edits the Settings fields and saves them to the settings file. Saving also starts
 * DownloadService, which re-arms the update alarm when the interval changed.
 */
public class ActivitySettings extends SherlockActivity {

	private EditText etUpdateInterval;
	private EditText etMaxEpisods;
	private CheckBox cbWifiOnly;
	private CheckBox cbWifiOnlyStreaming;
	private CheckBox cbKeepWarning;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		etUpdateInterval = (EditText) findViewById(R.id.etUpdateInterval);
		etMaxEpisods = (EditText) findViewById(R.id.etMaxEpisods);
		cbWifiOnly = (CheckBox) findViewById(R.id.cbWifiOnly);
		cbWifiOnlyStreaming = (CheckBox) findViewById(R.id.cbWifiOnlyStreaming);
		cbKeepWarning = (CheckBox) findViewById(R.id.cbKeepWarning);

		// This is the same instance that onClickSave later edits, so the views show whatever it
		// holds now.
		Settings settings = MySingltone.getAllSettings();
		etUpdateInterval.setText(String.valueOf(settings.updateInterval));
		etMaxEpisods.setText(String.valueOf(settings.maxEpisods));
		cbWifiOnly.setChecked(settings.wifiOnly);
		cbWifiOnlyStreaming.setChecked(settings.wifiOnlyStreaming);
		cbKeepWarning.setChecked(settings.showKeepWarning);
	}

	public void onClickSave(View v) {
		// The object is edited in place, not copied: other readers of getAllSettings() see the new
		// values at once, before the file is written and whether or not the write succeeds.
		Settings settings = MySingltone.getAllSettings();
		// Example: a field holding " 30 " gives 30 after trim, and "abc" or an empty field gives
		// 0.
		settings.updateInterval = numberOf(etUpdateInterval);
		settings.maxEpisods = numberOf(etMaxEpisods);
		settings.wifiOnly = cbWifiOnly.isChecked();
		settings.wifiOnlyStreaming = cbWifiOnlyStreaming.isChecked();
		settings.showKeepWarning = cbKeepWarning.isChecked();
		try {
			// MODE_PRIVATE replaces any earlier content of the file, so the stored copy holds only
			// the latest object.
			FileOutputStream fos = openFileOutput(MySingltone.FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(settings);
			os.close();
		} catch (Exception e) {
			// A failed write is only logged. The in-memory values stay changed and the service is
			// still started.
			Log.v("Settings saving", e.toString());
		}
		startService(new Intent(this, DownloadService.class));
		finish();
	}

	public void onClickHelp(View v) {
		Intent helpIntent = new Intent(this, HelpActivity.class);
		// The extra tells HelpActivity it was opened from settings. This screen finishes, so it is
		// not left underneath.
		helpIntent.putExtra("isFromSettings", true);
		startActivity(helpIntent);
		finish();
	}

	/** An empty or unreadable field counts as 0. */
	private static int numberOf(EditText field) {
		try {
			return Integer.parseInt(field.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
