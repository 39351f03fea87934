package jp.co.lorretor.fzgui;

import android.app.Activity;
import android.webkit.WebView;

/**
 * A web view supplied from outside the GUI package; GuiWebView shows it in place of one of its
 * own and leaves it alive when the page is closed by the app or the back key.
 */
public interface GuiExternalAPI {
	/**
	 * Called with the activity that will show the returned view.
	 */
	WebView setupWebView(Activity activity);

	/**
	 * Ends the view's life, since closing the page leaves it alive.
	 */
	void destroyWebView();
}
