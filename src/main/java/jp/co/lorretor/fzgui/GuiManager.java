package jp.co.lorretor.fzgui;

/**
 * Holds the activity that hosts the GUI and hands the web view's events to the native engine.
 */
public class GuiManager {
	private static Class<?> activityClass;
	/**
	 * Stays null until setActivity runs. It is kept untyped, with its class held apart in
	 * activityClass.
	 */
	private static Object activity;
	// Nothing in these files sets an external web view, so GuiWebView makes its own.
	private static GuiExternalAPI guiExternalAPI = null;

	/**
	 * Both fields are set only here and together, so the class and the object always come from the
	 * same call.
	 */
	public static void setActivity(Class<?> cls, Object act) {
		activityClass = cls;
		activity = act;
	}

	public static Object getActivity() {
		return activity;
	}

	public static Class<?> getActivityClass() {
		return activityClass;
	}

	public static GuiExternalAPI getGuiExternalAPI() {
		return guiExternalAPI;
	}

	/**
	 * event: 0 page finished or failed, 1 page started, 3 a link with a target, 4 closed,
	 * 5 a script result, 6 a new window's url.
	 */
	public static native void onWebviewEvent(String url, int event);
}
