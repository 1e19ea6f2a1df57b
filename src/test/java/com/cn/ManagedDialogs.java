/*
 * Replaces Robolectric's handling of Activity.showDialog with one that caches dialogs by id,
 * creating each once through the activity's onCreateDialog and calling onPrepareDialog before
 * every show.
 */
package com.cn;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Shows managed dialogs as Android does: a new dialog is created (its onCreate runs) before
 * onPrepareDialog, and onPrepareDialog runs on every show. Robolectric's own shadow calls it only
 * once, before the dialog's onCreate.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	/**
	 * Keyed by dialog id per shadowed activity, so a second showDialog for the same id reuses the
	 * same Dialog.
	 */
	private final SparseArray<Dialog> dialogs = new SparseArray<Dialog>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog", ClassParameter.from(int.class, id));
			// A null from onCreateDialog reports failure and caches nothing, so the next call
			// tries again.
			if (dialog == null) {
				return false;
			}
			// create() runs before onPrepareDialog so the views it inflates exist when prepare
			// looks them up.
			dialog.create();
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, dialog));
		dialog.show();
		return true;
	}
}
