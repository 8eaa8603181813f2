/*
 * Backs up the app's default shared-preferences file through SharedPreferencesBackupHelper. After
 * each backup or restore it records the time in that same file and clears the pendingBackup flag.
 * IOExceptions go back to the backup system, and other exceptions are ignored.
 */
package ar.com.wd.wdservice;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MyBackupAgent extends BackupAgentHelper {

	static final String TAG = "MyBackupAgent";
	static final String MY_PREFS_BACKUP_KEY = "wdservice backup";

	@Override
	public void onCreate () {
		SharedPreferencesBackupHelper myHelper = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
		addHelper(MY_PREFS_BACKUP_KEY, myHelper);
	}

	
	@Override
	public void onFullBackup(FullBackupDataOutput data) throws IOException {
		try {
			super.onFullBackup(data);
			// This is written after super returns, so the data just backed up still holds the
			// previous timestamp; apply writes asynchronously.
			save("lastBackup",System.currentTimeMillis());
			
		} catch (IOException e) {
			// The backup system is told that the backup failed.
			throw e;
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		try {
			super.onBackup(oldState, data, newState);
			save("lastBackup",System.currentTimeMillis());
			
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		try {
			super.onRestore(data, appVersionCode, newState);
			
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onRestoreFinished () {
		try {
			super.onRestoreFinished();
			// This runs after the restored data is in place, so the restore does not overwrite
			// this timestamp.
			save("lastRestore",System.currentTimeMillis());
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Every call also resets pendingBackup to false, including after a restore.
	 */
	public void save(String tag, long millis) throws Exception {

		SharedPreferences.Editor editor = null;
		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		if (prefs!=null) editor = prefs.edit();
		if (editor!=null) {
			editor.putBoolean("pendingBackup",false);
			editor.putLong(tag,millis);

			editor.apply();
		}
		
	}
	
}
