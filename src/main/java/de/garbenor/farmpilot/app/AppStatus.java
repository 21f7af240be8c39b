/*
 * Keeps app-wide status in the application's default SharedPreferences: login data, task-set
 * flags, master/slave role, terminal identity, intervals and a status version. A lazily created
 * singleton holds the context, and every getter and setter goes through the private put/get
 * helpers, which fetch the preferences anew on each call and write with apply(). The terminal id
 * is resolved through a chain: stored terminal id, then stored physical id, then a backup file
 * under /sdcard, then a hardware id, then a random string. Each resolved value is written back, so
 * later calls stop earlier in the chain. A few static methods read task-set data from the
 * productive DaoFactoryIsoXml instead of from preferences.
 */
package de.garbenor.farmpilot.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.SlaveDirection;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.tasks.adhoc.AdHocTask;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class AppStatus {
	/**
	 * Reported by getNewStatusVersion and written as the current version on a first install; an
	 * upgraded install that never stored a version reads 0 instead.
	 */
	private static final int STATUS_VERSION = 1;
	/**
	 * Shared object handed out by getInstance; it is replaced whenever it or its context is null.
	 */
	private static AppStatus instance;
	private static final String LOGTAG = AppStatus.class.getSimpleName();
	private static final String IS_PROCESS_MEMBER = "IS_PROCESS_MEMBER";
	private static final String IS_MASTER = "IS_MASTER";
	private static final String IS_SLAVE = "IS_SLAVE";
	private static final String MASTER_NAME = "MASTER_NAME";
	private static final String MASTER_VEHICLE_ID = "MASTER_VEHICLE_ID";
	/**
	 * Name of the backup file under getBackupFileBasePath; setPhysicalTerminalId writes it and
	 * getPhysicalTerminalId reads it when the preference value is missing.
	 */
	private static final String PHYSICAL_TERMINAL_ID_FILENAME = "farmpilot_backupdata.far";

	private static final String LOGIN_CHANGED = "LOGIN_CHANGED";
	private static final String LOGIN_USER_NAME = "LOGIN_USER_NAME";
	private static final String LOGIN_USER_PASSWORD = "LOGIN_USER_PASSWORD";

	public static final String TERMINAL_NAME = "TERMINAL_NAME";

	public static final String TERMINAL_COMMENT = "TERMINAL_COMMENT";
	private static final String LAST_AD_HOC_TASK = "LAST_AD_HOC_TASK";
	public static final String TIME_ACCOUNTING_LAST_UPDATE_TIMESTAMP = "pref_key_time_accounting_last_update_timestamp";
	private static final String CURRENT_STATUS_VERSION = "CURRENT_STATUS_VERSION";
	
	private static final String RECORDING_INTERVAL_MS = "RECORDING_INTERVAL_MS";
	private static final String UPDATE_INTERVAL = "UPDATE_INTERVAL";
	private static final String SLAVE_DIRECTION = "SLAVE_DIRECTION";
	
	/**
	 * Both defaults are 30 * 1000 = 30000 ms and apply only while no interval has been stored.
	 */
	public static final long DEFAULT_RECORDING_INTERVAL_MS = 30 * 1000L;
	public static final long DEFAULT_UPDATE_INTERVAL_MS = 30 * 1000L;
	
	/**
	 * getHardwareId returns this sentinel when the permission is not granted; the id getters treat
	 * a stored sentinel like a missing value, so a later call can replace it.
	 */
	public static final String DEFAULT_HARDWARE_ID_WHEN_MISSING_PERMISSION = "MISSING_PERMISSION_READ_EXTERNAL_STORAGE";
	private static final String PHYSICAL_TERMINAL_ID = "PHYSICAL_TERMINAL_LOCAL_ID";
	private static final String TERMINAL_ID = "TERMINAL_LOCAL_ID";
	private static final String TERMINAL_GUID_BACKUP = "TERMINAL_GUID_BACKUP";
	private static final String TERMINAL_GUID = "TERMINAL_GUID";
	private static final String LAST_KNOWN_TERMINAL_GUID = "LAST_KNOWN_TERMINAL_GUID";

	public static final String IS_UNPROCESSED_INCREMENTAL_UPDATE = "IsUnprocessedIncrementalUpdate";

	private static final String TASK_SET_ID = "TASK_SET_ID";
	private static final String TASK_SET_DOWNLOAD_AVAILABLE = "TASK_SET_DOWNLOAD_AVAILABLE";
	private static final String TASK_SET_LAST_INCREMENTAL_UPDATED_SUCCESSFULL = "TASK_SET_LAST_INCREMENTAL_UPDATED_SUCCESSFULL";
	private static final String TASK_SET_DOWNLOAD_OBLIGATORY = "TASK_SET_DOWNLOAD_OBLIGATORY";
	/**
	 * getMacId treats a connection-info MAC equal to this value as no MAC at all.
	 */
	private static final String ANDROID_6_DUMMY_MAC = "02:00:00:00:00:00";
	
	private Context context;

	private AppStatus() {
	}

	public static AppStatus getInstance() {
		// A new instance takes its context from MyApplicationContext; any state cached in the old
		// instance, such as isPhone, is lost.
		if (instance == null || instance.context == null) {
			instance = new AppStatus();
			instance.context = MyApplicationContext.getInstance();
		}
		return instance;
	}

	public void setLoginUserPassword(String loginUserPassword) {
		putString(LOGIN_USER_PASSWORD, loginUserPassword);
	}

	public String getLoginUserPassword() {
		return getString(LOGIN_USER_PASSWORD, null);
	}

	public void setLoginUserName(String loginUserName) {
		putString(LOGIN_USER_NAME, loginUserName);
	}

	public String getLoginUserName() {
		return getString(LOGIN_USER_NAME, null);
	}

	public boolean hasLoginCredentials() {
		// Both values must be non-null and non-blank after trimming; for example, a name of "  "
		// yields false. Each getter is called twice, so preferences are read four times.
		return getLoginUserName() != null && getLoginUserPassword() != null && !getLoginUserName().trim().equals("") && !getLoginUserPassword().trim().equals("");
	}

	public void setTaskSetId(String taskSetId) {
		putString(TASK_SET_ID, taskSetId);
	}

	public String getTaskSetId() {
		return getString(TASK_SET_ID, null);
	}

	public void setTaskSetDownloadAvailable(boolean taskSetAvailable) {
		putBoolean(TASK_SET_DOWNLOAD_AVAILABLE, taskSetAvailable);
	}

	public boolean isTaskSetDownloadAvailable() {
		return getBoolean(TASK_SET_DOWNLOAD_AVAILABLE, false);
	}

	public void setTaskSetDownloadObligatory(boolean taskSetObligatory) {
		putBoolean(TASK_SET_DOWNLOAD_OBLIGATORY, taskSetObligatory);
	}

	public boolean isTaskSetDownloadObligatory() {
		return getBoolean(TASK_SET_DOWNLOAD_OBLIGATORY, false);
	}

	public void setLastAdHocTask(AdHocTask task) {
		// The task is stored as a Gson JSON string and read back with the same mapping in
		// getLastAdHocTask.
		Gson gson = new Gson();
		putString(LAST_AD_HOC_TASK, gson.toJson(task));
	}

	public AdHocTask getLastAdHocTask() {
		// If nothing was ever stored, the method returns null without calling Gson.
		String adHoc = getString(LAST_AD_HOC_TASK, null);
		if (adHoc == null) {
			return null;
		}
		Gson gson = new Gson();
		return gson.fromJson(adHoc, AdHocTask.class);
	}

	public void setIsMaster(boolean isMaster) {
		// The old value is read before writing so the broadcast fires only on a real change; false
		// to true broadcasts, true to true does not. It also needs a non-null MainActivity
		// instance.
		final boolean oldIsMaster = isMaster();
		putBoolean(IS_MASTER, isMaster);
		if (oldIsMaster != isMaster && MainActivity.getInstance() != null) {
			AppLocalBroadcaster.broadcastMasterStatusChanged();
		}
	}

	public boolean isMaster() {
		return getBoolean(IS_MASTER, false);
	}

	public void setIsSlave(boolean isSlave) {
		putBoolean(IS_SLAVE, isSlave);
	}

	public boolean isSlave() {
		return getBoolean(IS_SLAVE, false);
	}

	public void setIsProcessMember(boolean isProcessMember) {
		putBoolean(IS_PROCESS_MEMBER, isProcessMember);
	}

	public boolean getIsProcessMember() {
		return getBoolean(IS_PROCESS_MEMBER, false);
	}

	public void setMasterName(String masterName) {
		putString(MASTER_NAME, masterName);
	}

	public String getMasterVehicleId() {
		return getString(MASTER_VEHICLE_ID, null);
	}

	public void setMasterVehicleId(String masterVehicleId) {
		putString(MASTER_VEHICLE_ID, masterVehicleId);
	}

	public String getMasterName() {
		return getString(MASTER_NAME, null);
	}

	public Date getTimeAccountingLastUpdateTime() {
		// -1 marks "never set" and maps to a null Date.
		long timestamp = getLong(TIME_ACCOUNTING_LAST_UPDATE_TIMESTAMP, -1);
		if (timestamp == -1) {
			return null;
		} else {
			return new Date(timestamp);
		}
	}

	public void setTimeAccountingLastUpdateTime(Date date) {
		// A null date throws NullPointerException at getTime().
		putLong(TIME_ACCOUNTING_LAST_UPDATE_TIMESTAMP, date.getTime());
	}

	public void setTerminalName(String terminalName) {
		putString(TERMINAL_NAME, terminalName);
	}

	public String getTerminalName() {
		return getString(TERMINAL_NAME, null);
	}
	
	public void setTerminalComment(String comment) {
		putString(TERMINAL_COMMENT, comment);
	}

	public String getTerminalComment() {
		return getString(TERMINAL_COMMENT, null);
	}
	
	public void setIsUnprocessedIncrementalUpdate(boolean isUnprocessedIncrementalUpdate) {
		putBoolean(IS_UNPROCESSED_INCREMENTAL_UPDATE, isUnprocessedIncrementalUpdate);
	}

	public boolean isUnprocessedIncrementalUpdate() {
		return getBoolean(IS_UNPROCESSED_INCREMENTAL_UPDATE, false);
	}

	public void setPhysicalTerminalId(String physicalTerminalId) {
		putString(PHYSICAL_TERMINAL_ID, physicalTerminalId);
		// The id is mirrored into the backup file; if the base directory is not writable, that
		// step is skipped silently.
		saveIdToBackupFile(physicalTerminalId, PHYSICAL_TERMINAL_ID_FILENAME);
	}

	/**
	 * The physical terminal id is also used as a fallback when no terminal id
	 * is set.
	 */
	public String getPhysicalTerminalId() {
		// Lookup order: preference, then backup file, then computeTerminalId. The sentinel counts
		// as missing at both checks. For example, the preference holds the sentinel and the file
		// holds "abc": the method returns "abc".
		String physicalTerminalId = getString(PHYSICAL_TERMINAL_ID, null);
		if (physicalTerminalId == null || physicalTerminalId.equals(DEFAULT_HARDWARE_ID_WHEN_MISSING_PERMISSION)) {
			physicalTerminalId = getIdFromBackupFile(PHYSICAL_TERMINAL_ID_FILENAME);
		}
		if (physicalTerminalId == null || physicalTerminalId.equals(DEFAULT_HARDWARE_ID_WHEN_MISSING_PERMISSION)) {
			physicalTerminalId = computeTerminalId();
		}
		// The result is written back on every call, which rewrites both the preference and the
		// backup file, so the next call stops at the first step.
		setPhysicalTerminalId(physicalTerminalId);
		return physicalTerminalId;
	}
	
	
	public void initTerminalLocalId() {
		// The call resolves and stores the id as a side effect; the log line only reports it.
		final String terminalId = getTerminalId();
		Log.d(LOGTAG, "TerminalId: " + terminalId);
	}

	public void setTerminalId(String terminal) {
		putString(TERMINAL_ID, terminal);
	}

	public String getTerminalId() {
		String terminalId = getString(TERMINAL_ID, null);
		if (terminalId == null || terminalId.equals(DEFAULT_HARDWARE_ID_WHEN_MISSING_PERMISSION)) {
			// The resolved value is stored so the next call returns straight from preferences.
			terminalId = getPhysicalTerminalId(); // if not set, fall back to
													// the physical terminal id
			setTerminalId(terminalId);
		}

		return terminalId;
	}
	
	private String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The method returns null when the service is absent or when reading the device id throws
		// SecurityException.
		if (telephonyManager == null) {
			return null;
		}
		try {
			return telephonyManager.getDeviceId();
		} catch (SecurityException ex) {
			return null;
		}
	}

	private String getMacId() {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		String macId = wifiManager.getConnectionInfo().getMacAddress();
		if (macId != null && !macId.equals(ANDROID_6_DUMMY_MAC)) {
			// Colons are stripped; for example, "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
			macId = macId.replace(":", "");
			return macId;
		}
		return null;
	}

	@SuppressLint("HardwareIds")
	private String getAndroidId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the IMEI, else the wifi mac address, else the android id.
	 */
	public String getHardwareId() {
		// Only the READ_EXTERNAL_STORAGE grant chooses between the hardware lookup chain and the
		// sentinel. Inside the chain, the IMEI is tried first, then the MAC, then the Android id,
		// and the first non-null value wins.
		boolean hasPermission = (ContextCompat.checkSelfPermission(MyApplicationContext.getInstance(),
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (hasPermission) {
			String hardwareId = getImei();
			if (hardwareId == null) {
				hardwareId = getMacId();
			}
			if (hardwareId == null) {
				hardwareId = getAndroidId();
			}
			return hardwareId;
		} else {
			return DEFAULT_HARDWARE_ID_WHEN_MISSING_PERMISSION;
		}
	}

	private String computeTerminalId() {
		// When permission is missing, the non-null sentinel passes through unchanged and gets
		// stored, to be replaced on a later call.
		String terminalId = getHardwareId();

		// Rarely, there are devices neither with an imei nor a wifi mac address
		// nor an android id! In that case a random id is used.
		if (terminalId == null) {
			Log.e(LOGTAG, "Failed to compute terminal id. Using random id as fallback.");
			// Math.random yields, for example, 0.123, giving "deviceWithoutId0.123"; removing dots
			// gives "deviceWithoutId0123". This runs only when permission was granted and all
			// three sources returned null.
			String random = "deviceWithoutId" + Math.random();
			terminalId = random.replace(".", "");
		}
		return terminalId;
	}

	/**
	 * Save the id to a backup file on external storage to be persistent
	 */
	public static void saveIdToBackupFile(String idToSave, String backupFileName) {
		// If the base directory cannot be written, the method does nothing and the caller is not
		// told.
		if (!isExternalStorageWritable()) {
			return;
		}
		File dir = new File(getBackupFileBasePath());
		if (!dir.exists()) {
			dir.mkdirs(); // Make sure the folder exists
		}
		File file = new File(getBackupFileBasePath() + File.separator + backupFileName);
		FileWriter fw;
		try {
			// Passing null deletes the file, so getIdFromBackupFile then returns null.
			if (idToSave == null) {
				// Delete file if null was passed
				if (file.exists()) {
					file.delete();
				}
			} else {
				// false means overwrite rather than append; the file holds only the id with no
				// newline, which readLine returns whole.
				fw = new FileWriter(file, false);
				try {
					fw.write(idToSave);
				} finally {
					fw.close();
				}
			}
		} catch (IOException e) {
			// I/O failures are printed and swallowed.
			e.printStackTrace();
		}
	}

	private static String getBackupFileBasePath() {
		// Fixed base path; the readability and writability checks and both file paths derive from
		// it.
		return "/sdcard";
	}
	
	public int getNewStatusVersion() {		
		return STATUS_VERSION;
	}
	
	public int getCurrentStatusVersion() {
		// A first install stores and returns STATUS_VERSION; otherwise the stored value is
		// returned, or 0 if none was ever stored.
		if(isFirstInstall()) {
			setCurrentStatusVersion(STATUS_VERSION);
			return STATUS_VERSION;
		}
		return getInt(CURRENT_STATUS_VERSION, 0);
	}
	
	public void setCurrentStatusVersion(int version) {
		 putInt(CURRENT_STATUS_VERSION, version);
	}
	
	public static boolean isFirstInstall(){
	    try {
	        Context context = MyApplicationContext.getInstance();
	        // The result counts as a first install when the first-install time equals the
	        // last-update time, taken from two separate getPackageInfo calls.
	        return context.getPackageManager().getPackageInfo(
	        		context.getPackageName(), 0).firstInstallTime
	                == context.getPackageManager().getPackageInfo(
	                		context.getPackageName(), 0).lastUpdateTime;
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.e(LOGTAG, "failed to check first install", e);
	        // If the package cannot be found, the check falls back to treating the run as a first
	        // install.
	        return true;
	    }
	}

	/**
	 * Get terminal id from external storage backup file
	 * @return bxTerminalId or null if undefined or backup storage unavailable
	 */
	public static String getIdFromBackupFile(String backupFileName) {
		// The result stays null when the directory is unreadable, the file is missing, reading
		// throws, or the file is empty, because readLine returns null at end of file.
		String bxTerminalId = null;
		if(!isExternalStorageReadable())
		{
			return null;
		}
		File fileRead = new File(getBackupFileBasePath() + File.separator + backupFileName);
	    if (fileRead.exists()) {
			BufferedReader br = null;
			try {
		        br = new BufferedReader(new FileReader(fileRead));
				// Read the terminal id from first line of file
		        bxTerminalId = br.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bxTerminalId;
	}

	/* Checks if the backup directory is writable */
	public static boolean isExternalStorageWritable() {
		// The check is on the base directory itself, not on the backup file.
		return new File(getBackupFileBasePath()).canWrite();
	}

	/* Checks if the backup directory is readable */
	public static boolean isExternalStorageReadable() {
		return new File(getBackupFileBasePath()).canRead();
	}
	
	/**
	 * Also remembers every non-null guid as the last known terminal guid.
	 */
	public void setTerminalGuid(String terminalGuid) {
		// A null guid clears the current guid but leaves the last known guid untouched.
		putString(TERMINAL_GUID, terminalGuid);
		if(terminalGuid != null) {
			putString(LAST_KNOWN_TERMINAL_GUID, terminalGuid);
		}
	}

	/**
	 * No fallback to the physical terminal id here; returns null if no guid
	 * is set.
	 */
	public String getTerminalGuid() {
		String terminalGuid = getString(TERMINAL_GUID, null);

		return terminalGuid;
	}
	
	public String getLastKnownTerminalGuid() {
		String terminalGuid = getString(LAST_KNOWN_TERMINAL_GUID, null);
		return terminalGuid;
	}

	public void saveGuIdForRefTerminalSwitch(String terminalGuid) {
		// The value is stored under a separate key so that restoreTerminalGuidAfterRefTerminalEnd
		// can put it back.
		putString(TERMINAL_GUID_BACKUP, terminalGuid);
	}
	
	public String getSavedTerminalGuidFromRefTerminalSwitch() {
		return getString(TERMINAL_GUID_BACKUP, null);
	}
	
	public void saveGuIdForRefTerminalSwitch() {
		// If the current guid is null, this clears the backup, and a later restore then does
		// nothing.
		saveGuIdForRefTerminalSwitch(getTerminalGuid());
	}
	
	public void restoreTerminalGuidAfterRefTerminalEnd() {
		// Restore sets the saved guid back as current, then clears the backup, so a second call
		// has no effect. For example, save "g1", switch to "g2", restore: the current guid is "g1"
		// again.
		if(getSavedTerminalGuidFromRefTerminalSwitch() != null) {
			setTerminalGuid(getSavedTerminalGuidFromRefTerminalSwitch());	
			saveGuIdForRefTerminalSwitch(null);
		}
	}
	
	public void setUpdateIntervalMs(long ms){
		putLong(UPDATE_INTERVAL, ms);
	}
	
	public long getUpdateIntervalMs(){
		return getLong(UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL_MS);
	}

	public void setRecordingIntervalMs(long ms){
		putLong(RECORDING_INTERVAL_MS, ms);
	}
	
	public long getRecordingIntervalMs(){
		return getLong(RECORDING_INTERVAL_MS, DEFAULT_RECORDING_INTERVAL_MS);
	}
	
	public void setSlaveDirection(SlaveDirection direction){
		// The enum is stored by name(); a null direction throws NullPointerException.
		putString(SLAVE_DIRECTION, direction.name());
	}
	
	public SlaveDirection getSlaveDirection(){
		// NONE is the default when nothing is stored; valueOf throws IllegalArgumentException if
		// the stored name matches no constant.
		String directionName = getString(SLAVE_DIRECTION, SlaveDirection.NONE.name());
		return SlaveDirection.valueOf(directionName);
	}
	
	private void putBoolean(String name, boolean value) {
		// Each put opens its own editor and calls apply(), so the disk write happens after the
		// method returns while reads in the process see the new value at once.
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(name, value);
		editor.apply();
	}

	private boolean getBoolean(String name, boolean defaultValue) {
		return getPreferences().getBoolean(name, defaultValue);
	}

	private void putString(String name, String value) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(name, value);
		editor.apply();
	}

	private String getString(String name, String defaultValue) {
		return getPreferences().getString(name, defaultValue);
	}

	private void putLong(String name, long value) {
		SharedPreferences.Editor editor = getEditor();
		editor.putLong(name, value);
		editor.apply();
	}

	private long getLong(String name, long defaultValue) {
		return getPreferences().getLong(name, defaultValue);
	}

	private void putInt(String name, int value) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(name, value);
		editor.apply();
	}

	private int getInt(String name, int defaultValue) {
		return getPreferences().getInt(name, defaultValue);
	}

	private SharedPreferences.Editor getEditor() {
		return getPreferences().edit();
	}

	private SharedPreferences getPreferences() {
		// All keys share the default preferences of the held context.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}


	public static boolean isTmsMobileEnabledTasksetLoaded() {
		// The DAO query runs before the customer check; the result is true only if both the loader
		// task is present and the customer check passes.
		final DaoFactoryIsoXml instance = DaoFactoryIsoXml.getInstanceProductive();
		final boolean tasksLoaded = instance.getExtendedTaskDao().containsSzLoaderTask();
		return CustomerIdentification.isAnySZTaskset() && tasksLoaded;
	}

	public static CustomerIdentification getCustomerIdentification() {
		// This and the next three getters query the productive general-information DAO on every
		// call, with no caching.
		return DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao().getCustomerIdentification();
	}

	public static String getTaskSetName() {
		return DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao().getTaskSetName();
	}

	public static Date getTaskOrderDate() {
		return DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao().getTaskOrderDate();
	}

	public static String getTaskSetDescription() {
		return DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao().getTaskSetDescription();
	}

	/**
	 * null means the resource has not been read yet; the cache belongs to this instance only.
	 */
	private Boolean isPhone = null;

	public boolean isPhone() {
		if (isPhone == null) {
			// The is_phone boolean resource is read once per instance.
			isPhone = context.getResources().getBoolean(R.bool.is_phone);
		}
		return isPhone;
	}


	public void resetLastSuccessFullIncrementalUpdate(){
		// Stores -1, the same value that getLastSuccessFullIncrementalUpdate returns when nothing
		// is set.
		setLastSuccessFullIncrementalUpdate(-1);
	}
	public void setLastSuccessFullIncrementalUpdate(long lastSuccessFullIncrementalUpdate) {
		putLong(TASK_SET_LAST_INCREMENTAL_UPDATED_SUCCESSFULL, lastSuccessFullIncrementalUpdate);
	}

	/**
	 * @return The time of the last successful incremental update, -1 if not set
	 */
	public long getLastSuccessFullIncrementalUpdate() {
		return getLong(TASK_SET_LAST_INCREMENTAL_UPDATED_SUCCESSFULL, -1);
	}

}
