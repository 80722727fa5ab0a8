/*
 * Reacts only to certain preference keys. A change to rulai_scope re-syncs the grants, a change to
 * code reconnects OtpSupport, and a change to rulai or rulai_editor refreshes the edit
 * notification. Other keys do nothing.
 */
package io.github.k7767c.adzen.hardened;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.k7767c.adzen.ConfigBridge;
import io.github.k7767c.adzen.OtpSupport;
import io.github.k7767c.adzen.RulaiEditReceiver;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	public final Context context;

	public PreferenceChangeListener(Context context) {
		this.context = context;
	}

	@Override public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if ("rulai_scope".equals(key))
			ConfigBridge.syncGrants(context, preferences);
		if ("code".equals(key)) OtpSupport.reconnect(context);
		// Any key other than the two rulai keys returns here, after the earlier checks have run.
		if (!"rulai".equals(key) && !"rulai_editor".equals(key)) return;
		RulaiEditReceiver.updateNotification(context);
	}
}
