/*
 * Broadcast receiver whose action is fixed at construction: kind 0 marks the wellbeing usage
 * tracker as unlocked, and any other kind starts WellbeingWatcher.
 */
package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ActionReceiver2 extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		switch (kind) {
			case 0:
				WellbeingManager.getInstance(context).usageTracker.dirty=true;
				return;
			default:
				WellbeingWatcher.start(context);
		}
	}
	public final int kind;
	public ActionReceiver2(int kind) {
		this.kind=kind;
	}
}
