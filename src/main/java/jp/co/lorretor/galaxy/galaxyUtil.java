/*
 * Compares the device's Build.MODEL with a given name, either exactly or as a prefix.
 */
package jp.co.lorretor.galaxy;

import android.os.Build;

class galaxyUtil {
	public static boolean isModelNameEquals(String modelName) {
        return (Build.MODEL.equals(modelName));
    }

	public static boolean isModelNameStartWith(String modelName) {
		int len = modelName.length();
		// Guards substring against models shorter than the prefix.
		if (Build.MODEL.length() < len)
			return false;
		return (Build.MODEL.substring(0, len).equals(modelName));
	}
}
