/*
 * Dialog click listener that runs a single Runnable for type 0; for any other type it runs the
 * Runnable at the clicked index of a list.
 */
package app.launcher;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class RunnableClickListener implements DialogInterface.OnClickListener {
	public final int callbackType;
	public final Object payload;
	public RunnableClickListener(Object payload, int type) {
		callbackType=type;
		this.payload=payload;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (callbackType) {
			case 0:
				((Runnable)payload).run();
				return;
			default:
				((ArrayList<Runnable>)payload).get(which).run();
				return;
		}
	}
}
