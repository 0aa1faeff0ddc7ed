/*
 * Keeps a device id and a person id as small text files in a hidden folder on external storage.
 * Each customer gets its own subfolder, named from the API key. The getters read the file. When it
 * is missing or unreadable, they write the value held in the SDK's shared preferences back to the
 * file and read it again. The setters write the file and copy the value into shared preferences,
 * while a null or empty value removes the file. All file access goes through one lazily built
 * instance, whose customer folder is fixed when it is built.
 */
package de.d360.android.sdk.v2.storage;

import android.os.Environment;

import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class ExternalStorage {
	/**
	 * File names inside the customer folder that hold the device id and the person id as plain
	 * text.
	 */
	public  		  static final String DEVICE_ID = "deviceId";
	public  		  static final String PERSON_ID = "personId";
	/**
	 * Starts with a slash so it can be appended straight to the absolute path of the external
	 * storage root.
	 */
	public  		  static final String DATA_DIR = "/.d360data";
	/**
	 * Both isExternalStorage checks require this permission, for reading as well as for writing.
	 */
	public  static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * Marker strings that read returns in place of content; the getters treat either of them as a
	 * missing value.
	 */
	protected static final String READ_OUT_DIR_NOT_FOUND = "Directory not found";
	protected static final String READ_OUT_NOT_READABLE = "File not readable";
	private 			   static ExternalStorage instance = null;

	/**
	 * Empty when the API key is null or has no dash, otherwise a slash plus the key's second
	 * dash-separated part. For example, key "a-b-c" gives "/b", so files go to DATA_DIR/b.
	 */
	private String customerHash = "";


	private ExternalStorage() {
		// The API key is read only here, so the folder of this instance does not follow later key
		// changes.
		if (D360SdkInternalCore.getApiKey() != null) {
			String[] elements = D360SdkInternalCore.getApiKey().split("-");
			if (elements.length > 1) {
				this.customerHash = "/" + elements[1];
			}
		}
	}

	/**
	 * Check whether the file (aka CF) exists
	 *
	 * @param fileName String
	 *
	 * @return boolean
	 */
	private boolean fileExists(final String fileName) {
		// Returns false when the customer folder is missing; neither the permission nor the mount
		// state is checked.
		final File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.getAbsolutePath() + DATA_DIR + this.customerHash);

		boolean result = false;

		if (!dir.exists()) {
			result = false;
		} else {
			File file = new File(dir, fileName);
			result = file.exists();
		}

		return result;
	}

	/**
	 * Save the value in a external storage card file
	 *
	 * @param fileName String
	 *
	 * @param fileContent String
	 */
	private void save(final String fileName, final String fileContent) {

		boolean res;
		// When storage is not writable the method returns without writing anything and without
		// logging.
		boolean externalStorageWritable = isExternalStorageWritable();

		if (externalStorageWritable) {
			final File root = Environment.getExternalStorageDirectory();
			File dir = new File(root.getAbsolutePath() + DATA_DIR + this.customerHash);

			// A failed mkdirs is only logged and the steps go on; opening the stream below then
			// fails, and that failure is logged too.
			if (!dir.exists()) {
				res = dir.mkdirs();
				if (res == false) {
					D360Log.e("(ExternalStorage#save()) Can't create new directory");
				}
			}

			File file = new File(dir, fileName);

			if (!file.exists()) {
				try {
					res = file.createNewFile();
					if (!res) {
						D360Log.e("(ExternalStorage#save()) Can't create new file");
					}
				}
				catch (IOException e) {
					D360Log.e("(ExternalStorage#save()) IOException catched");
				}
			}

			FileOutputStream f;
			try {
				// Opened without append, so any earlier content of the file is replaced, not added
				// to.
				f = new FileOutputStream(file);

				PrintWriter pw = new PrintWriter(f);
				pw.print(fileContent);
				pw.flush();
				pw.close();
				f.close();

			}
			catch (FileNotFoundException e) {
				D360Log.handleException(e);
			}
			catch (IOException e) {
				D360Log.handleException(e);
			}
		}
	}

	/**
	 * Read value from external storage file
	 *
	 * @param fileName String
	 *
	 * @return String
	 */
	private String read(final String fileName) {
		// The empty string means no outcome yet; the checks below may replace it with a marker.
		String out = "";
		if (isExternalStorageReadable()) {
			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root.getAbsolutePath() + DATA_DIR + this.customerHash);
			if (!dir.canRead()) {
				out = READ_OUT_DIR_NOT_FOUND;
			}

			File file = new File(dir, fileName);
			// This check also runs when the folder is unreadable and then overwrites that marker.
			// A missing folder therefore ends as READ_OUT_NOT_READABLE.
			if (!file.canRead()) {
				out = READ_OUT_NOT_READABLE;
			}

			// Content is read only when neither marker was set.
			if (out.equals("")) {
				try {
					FileInputStream fis = new FileInputStream(file);
					BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

					String aDataRow = "";
					String aBuffer = "";

					// Each line gets a newline, and the newlines are removed again below.
					while ((aDataRow = reader.readLine()) != null) {
						aBuffer += aDataRow + "\n";
					}

					reader.close();

					out = aBuffer;
					if (!out.equals("")) {
						// Removes every CR, LF and tab, so a file holding "ab\ncd\n" is returned
						// as "abcd".
						out = out.replaceAll("(\\r|\\n|\\t)", "");
					}
				}
				catch (FileNotFoundException e) {
					D360Log.handleException(e);
				}
				catch (IOException e) {
					D360Log.handleException(e);
				}
			}

			// An empty file or a failed read ends here as null, so callers see no value rather
			// than an empty string.
			if (out.equals("")) {
				out = null;
			}
		}

		return out;
	}

	/**
	 * Returns true only when the file was readable and its delete succeeded. A missing folder or
	 * file gives false and deletes nothing.
	 */
	private boolean remove(final String fileName) {
		final File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.getAbsolutePath() + DATA_DIR + "/" + this.customerHash);

		boolean out = true;
		if (!dir.canRead()) {
			out = false;
		}

		File file = new File(dir, fileName);
		if (!file.canRead()) {
			out = false;
		}

		if (out) {
			out = file.delete();
		}

		return out;
	}

	/**
	 * Deletes the data folders of every customer and ignores each delete result; being static, it
	 * needs neither an instance nor an API key.
	 */
	public static void removeDirs() {
		final File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.getAbsolutePath() + DATA_DIR);
		// A directory is deleted only once empty, so the customer folders and their files go first.
		File[] customerDirs = dir.listFiles();
		if (customerDirs != null) {
			for (File customerDir : customerDirs) {
				// listFiles gives null for a plain file, so a file lying directly in the data
				// folder is removed by the delete that follows.
				File[] files = customerDir.listFiles();
				if (files != null) {
					for (File file : files) {
						file.delete();
					}
				}
				customerDir.delete();
			}
		}
		dir.delete();
	}

	/**
	 * Built on the first call, taking the customer folder from the API key at that moment, so the
	 * key has to be set before.
	 */
	public static ExternalStorage getInstance() {
		if (instance == null) {
			instance = new ExternalStorage();
		}

		return instance;
	}

	/**
	 * Reads the device id from the shared preferences and stores it in the external storage.
	 *
	 * @return true if the device id was restored
	 */
	private boolean restoreDeviceIdFromSharedPreferences() {
		// Returns true only if shared preferences hold a non-empty id, storage is writable, and
		// the file exists after saving.
		boolean output = false;
		String deviceId = null;

		if (D360SdkInternalCore.getD360SharedPreferences() != null) {
			deviceId = D360SdkInternalCore.getD360SharedPreferences().getDeviceId();
		}

		if (deviceId != null && !deviceId.equals("") && isExternalStorageWritable()) {
			D360Log.d("ExternalStorage#restoreDeviceIdFromSharedPreferences()) Restoring Device Id");
			save(DEVICE_ID, deviceId);
			output = fileExists(DEVICE_ID);
		}

		return output;
	}

	/**
	 * Reads the person id from the shared preferences and stores it in the external storage.
	 *
	 * @return true if the person id was restored
	 */
	private boolean restorePersonIdFromSharedPreferences() {
		// Same steps as the device id restore, applied to the person id file.
		boolean output = false;
		String personId = null;

		if (D360SdkInternalCore.getD360SharedPreferences() != null) {
			personId = D360SdkInternalCore.getD360SharedPreferences().getPersonId();
		}

		if (personId != null && !personId.equals("") && isExternalStorageWritable()) {
			D360Log.d("ExternalStorage#restorePersonIdFromSharedPreferences()) Restoring Person Id");
			save(PERSON_ID, personId);
			output = fileExists(PERSON_ID);
		}

		return output;
	}

	/**
	 * Gets stored deviceId from external storage card file
	 *
	 * @return String
	 */
	public String getDeviceId() {
		// A missing or unreadable file triggers one restore from shared preferences and a second
		// read. A marker still present after that is turned into null.
		String out = read(DEVICE_ID);
		if (out == null || out.equals(READ_OUT_DIR_NOT_FOUND) || out.equals(READ_OUT_NOT_READABLE)) {
			restoreDeviceIdFromSharedPreferences();
			out = read(DEVICE_ID);
		}
		if (out != null && (out.equals(READ_OUT_DIR_NOT_FOUND) || out.equals(READ_OUT_NOT_READABLE))) {
			out = null;
		}

		return out;
	}

	/**
	 * Sets deviceId in external storage card file
	 *
	 * @param deviceId String
	 */
	public void setDeviceId(String deviceId) {
		// A non-empty id goes to both the file and shared preferences. Null or empty only removes
		// the file and leaves shared preferences as they are, so a later getDeviceId restores any
		// id they still hold.
		if (deviceId != null && !deviceId.equals("")) {
			save(DEVICE_ID, deviceId);
			if (D360SdkInternalCore.getD360SharedPreferences() != null) {
				D360SdkInternalCore.getD360SharedPreferences().setDeviceId(deviceId);
			}
		}
		else {
			remove(DEVICE_ID);
		}
	}

	/**
	 * Checks whether DeviceID file exists
	 *
	 * @return Boolean
	 */
	public Boolean hasDeviceId() {
		// True when the file exists, otherwise the result of a restore from shared preferences; so
		// this check can create the file.
		Boolean output = false;
		output = this.fileExists(DEVICE_ID);
		if (!output) {
			output = restoreDeviceIdFromSharedPreferences();
		}

		return output;
	}

	/**
	 * Gets stored personId from external storage card file
	 *
	 * @return String
	 */
	public String getPersonId() {
		// Same flow as getDeviceId, on the person id file.
		String out = read(PERSON_ID);
		if (out == null || out.equals(READ_OUT_DIR_NOT_FOUND) || out.equals(READ_OUT_NOT_READABLE)) {
			restorePersonIdFromSharedPreferences();
			out = read(PERSON_ID);
		}
		if (out != null && (out.equals(READ_OUT_DIR_NOT_FOUND) || out.equals(READ_OUT_NOT_READABLE))) {
			out = null;
		}

		return out;
	}

	/**
	 * Sets personId in external storage card file
	 *
	 * @param personId String
	 */
	public void setPersonId(String personId) {
		// Same rules as setDeviceId, on the person id file and preference.
		if (personId != null && !personId.equals("")) {
			save(PERSON_ID, personId);
			if (D360SdkInternalCore.getD360SharedPreferences() != null) {
				D360SdkInternalCore.getD360SharedPreferences().setPersonId(personId);
			}
		}
		else {
			remove(PERSON_ID);
		}
	}

	/**
	 * Checks whether Personal ID file exists
	 *
	 * @return Boolean
	 */
	public Boolean hasPersonId() {
		Boolean output = false;
		// Same as hasDeviceId, so it can also write the person id file from shared preferences.
		output = this.fileExists(PERSON_ID);

		if (!output) {
			output = restorePersonIdFromSharedPreferences();
		}

		return output;
	}

	/**
	 * Checks if writable (includes permission check)
	 *
	 * @return Boolean
	 */
	public Boolean isExternalStorageWritable() {
		// True only when the app holds the write permission and the storage state is mounted.
		String state = Environment.getExternalStorageState();
		Boolean output = D360SdkInternalCore.checkPermission(PERMISSION_WRITE_EXTERNAL_STORAGE);

		if (output == true) {
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				output = true;
			}
			else {
				output = false;
			}
		}

		return output;
	}

	/**
	 * Checks if readable (includes permission check)
	 *
	 * @return Boolean
	 */
	public Boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		Boolean output = D360SdkInternalCore.checkPermission(PERMISSION_WRITE_EXTERNAL_STORAGE);

		if (output == true) {
			// Unlike the write check, a read-only mount also counts here.
			if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				output = true;
			}
			else {
				output = false;
			}
		}

		return output;
	}

	/**
	 * Checks if Developer CF exists
	 *
	 * @return Boolean
	 */
	public boolean isDeveloperDebug() {
		// Only whether a file named developer exists in the customer folder matters; its content
		// is never read.
		return this.fileExists("developer");
	}
}
