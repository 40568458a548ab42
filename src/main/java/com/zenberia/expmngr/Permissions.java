/*
 * Maps a file action to the one storage permission it needs, then checks it, asks whether a
 * rationale should be shown, or requests it for the activity passed in. A READ request is sent
 * with request code 1 and a WRITE request with code 2, so a permission result can be matched to
 * its action by code.
 */
package com.zenberia.expmngr;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Storage permissions for file actions: WRITE (export, backup) needs WRITE_EXTERNAL_STORAGE, READ
 * (restore) needs READ_EXTERNAL_STORAGE.
 */
public class Permissions {

	public enum FileAction {
		READ, WRITE
	}

	static final int REQUEST_READ = 1, REQUEST_WRITE = 2;

	Activity activity;

	public Permissions(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Any action other than READ, which here is only WRITE, falls through to the write permission.
	 */
	private String getPermission(FileAction action) {
		if (action == FileAction.READ) {
			return Manifest.permission.READ_EXTERNAL_STORAGE;
		}
		return Manifest.permission.WRITE_EXTERNAL_STORAGE;
	}

	public boolean hasPermissionsForAction(FileAction action) {
		return ContextCompat.checkSelfPermission(activity, getPermission(action)) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean shouldDisplayRationaleForAction(FileAction action) {
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, getPermission(action));
	}

	/**
	 * Asks for one permission at a time; the grant or denial comes back later, in the activity's
	 * permission result callback, with the request code chosen here.
	 */
	public void requestPermissionsForAction(FileAction action) {
		ActivityCompat.requestPermissions(activity, new String[] { getPermission(action) },
				action == FileAction.READ ? REQUEST_READ : REQUEST_WRITE);
	}
}
