package de.d360.android.sdk.v2.sdk;

/**
 * Class used to provide SDK Version information
 */
public class Version {

	final public static String VERSION_CODE = "4";

	final public static String VERSION_NAME = "2.0.4build";

    /**
     * Method to get the sdk version name
     * @return sdk version name
     */
	public static String getSdkVersion() {
		// Name and code are joined with no separator: "2.0.4build" + "4" gives "2.0.4build4".
		return VERSION_NAME + VERSION_CODE;
	}

}
