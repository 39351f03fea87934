/*
 * Shows web pages in a full-screen activity and reports page events to GuiManager.onWebviewEvent
 * as integer codes. Static helpers open a URL in another app or in this activity, close it, run
 * script in it, and set flags that are read when the next activity is created. The static field
 * current tracks one instance, and the helpers act on it. When a link is clicked, the web view
 * does not load it at once: the page is first asked for the target attribute of the matching
 * anchor, through evaluateJavascript or a bridge named android. The answer either loads the link
 * here or is handed to GuiManager. New windows are reported and then discarded, HTTP auth is
 * answered only for the opening page's host, and SSL errors are put to the user.
 */
package jp.co.lorretor.fzgui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class GuiWebView extends Activity {
	/**
	 * The live instance that the static helpers act on; onCreate sets it, and closeWebview or
	 * onDestroy of that same instance clears it.
	 */
	static GuiWebView current;
	/**
	 * URL of the link held back by shouldOverrideUrlLoading; it is loaded or reported once the
	 * page answers with the link's target.
	 */
	static String urltmp;
	private WebView webview;
	/**
	 * Temporary web view handed to a page that opens a new window; it lives only until that window
	 * starts loading.
	 */
	private WebView ifwebview;
	private String title;
	/**
	 * True while a link's target answer is pending; the first answer to arrive clears it, and any
	 * later script result that arrives while it is clear is reported with code 5 instead.
	 */
	private boolean targetcheck;
	/**
	 * Target attribute of the last clicked link; each click resets it to empty, and
	 * getRefTargetString reads it. It is null until the first click.
	 */
	private static String target;
	/**
	 * Read by onKeyDown: when set, pressing back on the first page sends the task to the
	 * background instead of finishing the activity.
	 */
	static boolean backAndSuspend = false;
    /**
     * This flag and openFromIFrame are read only in onCreate, so a change applies to the next web
     * view opened.
     */
    static boolean useWindowOpen = false;
    static boolean openFromIFrame = false;
	static String authUser = null;
	static String authPass = null;

    // set when the webview is closed by the app or the back key; the external webview is then not destroyed
    static boolean keyclose = false;
    /**
     * Guard in closeWebview, so a nested call made while it runs, for example from the event
     * handler it triggers, does nothing.
     */
    static boolean isWindowClosing = false;

    private static void addLog(String txt) {
        Log.d("smash", "[webview] :" + txt);
    }

    private static String toHrefSelectorValue(String value) {
        StringBuilder css = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'') {
                css.append('\\').append(c);
            } else if (c == '\n' || c == '\r' || c == '\f') {
                // A newline becomes \a followed by a space; the space ends the hex escape so that
                // a following hex digit is not read into it.
                css.append('\\').append(Integer.toHexString(c)).append(' ');
            } else {
                css.append(c);
            }
        }
        StringBuilder js = new StringBuilder();
        for (int i = 0; i < css.length(); i++) {
            char c = css.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                js.append(c);
            } else {
                // %04x fits the whole char range, so each escape has exactly four digits.
                js.append(String.format("\\u%04x", (int) c));
            }
        }
        return js.toString();
    }

	static public void openUrl(String url, String jp) {
		// Does nothing when GuiManager has no activity.
		if(GuiManager.getActivity() != null) {
			Activity activity = (Activity)GuiManager.getActivityClass().cast(GuiManager.getActivity());
			Uri u = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, u);
			// Starting an activity from the application context rather than from an activity
			// requires FLAG_ACTIVITY_NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.getApplication().startActivity(i);
		}
	}

	public static void openWebview(String url) {
		if(GuiManager.getActivity() != null) {
			Activity activity = (Activity)GuiManager.getActivityClass().cast(GuiManager.getActivity());
			Intent i = new Intent(activity.getApplication(), GuiWebView.class);
			// onCreate reads this extra to load the first page, and answerHttpAuth reads it to get
			// the only host that receives credentials.
			i.putExtra("url", url);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(i);
		}
	}

	/**
	 * Closes the current web view activity after reporting code 4, setting keyclose so that
	 * onDestroy leaves the external web view alive; does nothing when none is open.
	 */
	public static void closeWebview() {
        if( current!=null && isWindowClosing==false ) {
            isWindowClosing = true;

            GuiWebView.keyclose = true;
            GuiManager.onWebviewEvent("", 4);
            if(current.webview!=null) {
                // Loading is stopped and the view hidden before finish, because an externally
                // supplied view is not destroyed with this activity.
                current.webview.stopLoading();
                current.webview.setVisibility(View.INVISIBLE);
            }
            current.finish();
            // Cleared here so that later helper calls do nothing, even before onDestroy runs.
            current = null;

            isWindowClosing = false;
        }
    }

    /**
     * Runs script in the current page; its result goes through the same callback as link targets
     * (see onExecJavaScript).
     */
    public static void runScriptWebview(String script) {
		if(current != null) {
			current.onExecJavaScript(script);
		}
	}

	public static void setBackAndSuspend(boolean onoff) {
		backAndSuspend = onoff;
	}

    public static void setUseWindowOpen(boolean onoff) {
        useWindowOpen = onoff;
    }

    public static void setOpenFromIFrame(boolean onoff) {
        openFromIFrame = onoff;
    }

    public static void setAuth(String user, String pass) {
		authUser = user;
		authPass = pass;
	}

    public static boolean isOldStyleJavascript() {
        // True below API 19, where evaluateJavascript does not exist, so script runs through
        // javascript: URLs and results come back through the android bridge.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Set first, so that the static helpers reach this new instance even while an earlier one
        // is still being destroyed.
        current = this;
        title = "fzguiwebviewtitle";
        super.onCreate(savedInstanceState);

        // Reset, so that unless closeWebview or the back key ends the activity, onDestroy tells
        // the external API to destroy its web view.
        keyclose = false;

        webview = null;

        // get webview from external API
        if(GuiManager.getGuiExternalAPI() != null) {
            // setupWebView may return null; in that case a plain WebView is made below.
            webview = GuiManager.getGuiExternalAPI().setupWebView(this);
        }

        boolean isNewWebview;
        if( webview == null ) {
            webview = new WebView(this);
            isNewWebview = true;
        } else {
            // A reused view may still be hidden from an earlier closeWebview.
            webview.setVisibility(View.VISIBLE);
            isNewWebview = false;
        }

		WebSettings settings = webview.getSettings();
        settings.setLoadWithOverviewMode(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(useWindowOpen);
        // Without multiple-window support the page cannot open new windows, and onCreateWindow
        // below is not called.
        webview.getSettings().setSupportMultipleWindows(openFromIFrame);
        // Below API 17 page script reaches every public method of a bridge object, so the bridge
        // is added from API 17 on only.
        if( isOldStyleJavascript() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            webview.addJavascriptInterface(new JavascriptInterface(), "android");
        }
		targetcheck = false;
        webview.setWebViewClient(new WebViewClient() {
			@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start is reported with code 1 and each finish with code 0; load errors
                // also report code 0 with the failing URL.
                GuiManager.onWebviewEvent(url, 1);
            }

			@Override
			public void onPageFinished(WebView view, String url) {
                GuiManager.onWebviewEvent(url, 0);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				addLog("onReceivedHttpAuthRequest : host="+host+", realm="+realm);
				answerHttpAuth(handler, host);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                GuiManager.onWebviewEvent(failingUrl, 0);
			}	// @Override

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Reset so that getRefTargetString does not return the previous link's target
                // while this one is pending.
                target = "";

                targetcheck = true;
				urltmp = url;

                // Below API 17, returning false lets the web view load the link itself.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                    // no bridge to report the link's target: the link loads as one with no target
                    targetcheck = false;
                    return false;
                }

                if( !isOldStyleJavascript() ) {
                    addLog("evaluateJavascript");

                    // First Javascript get if the Anchor tag contain "target" element 
                    final String jscode = "function f() { var attr = \"\"; var listarray = document.querySelectorAll(\"[href='%s']\"); if (listarray.length > 0) { attr = listarray[0].getAttribute('target'); } return attr; } f()";
                    // The query takes the first element whose href equals the link's URL exactly
                    // and returns its target; it returns "" when nothing matches, and getAttribute
                    // gives null when the element has no target.
                    final String command = String.format(jscode, toHrefSelectorValue(url));
                    view.evaluateJavascript(command, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // result is "null" or a quoted string
                            String targetRef = (("null".equals(s))?(null):(s));

                            if( targetRef!=null ) {
                                int len = targetRef.length();
                                if (len >= 2 && targetRef.charAt(0) == '"' && targetRef.charAt(len - 1) == '"') {
                                    targetRef = targetRef.substring(1, len - 1);
                                }
                            } else {
                                targetRef = "";
                            }

                            // With an empty target the link is loaded in this view; otherwise
                            // GuiManager gets the URL with code 3 and can read the target through
                            // getRefTargetString.
                            if(targetcheck) {
                                targetcheck = false;
                                target = targetRef;
                                if(TextUtils.isEmpty(target)) {
                                    if(current != null) {
                                        current.webview.loadUrl(urltmp);
                                    }
                                } else {
                                    GuiManager.onWebviewEvent(urltmp, 3);
                                }
                            } else {
                                GuiManager.onWebviewEvent(targetRef, 5);
                            }
                        }
                    });

                 } else {
                    addLog("loadUrl");
                    // First Javascript get if the Anchor tag contain "target" element 
                    final String jscode = "function f() { var attr = \"\"; var listarray = document.querySelectorAll(\"[href='%s']\"); if (listarray.length > 0) { attr = listarray[0].getAttribute('target'); } return attr; } android.resultjs(f())";
                    final String command = String.format(jscode, toHrefSelectorValue(url));
                    view.loadUrl("javascript:"+command);
                 }

				// Returning true stops the web view's own load; the link is loaded later only if
				// the answer shows no target.
				return true;
			}	// @Override

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Each SSL error asks the user: yes continues the load and no cancels it.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GuiWebView.this);
				String message = "SSL Certificate error [";
				int e = error.getPrimaryError();
				switch( e ) {
				case SslError.SSL_DATE_INVALID:
					message += "SSL_DATE_INVALID";
					break;
				case SslError.SSL_EXPIRED:
					message += "SSL_EXPIRED";
					break;
				case SslError.SSL_IDMISMATCH:
					message += "SSL_IDMISMATCH";
					break;
				case SslError.SSL_INVALID:
					message += "SSL_INVALID";
					break;
				case SslError.SSL_NOTYETVALID:
					message += "SSL_NOTYETVALID";
					break;
				case SslError.SSL_UNTRUSTED:
					message += "SSL_UNTRUSTED";
					break;
				default:
					message += "unknown";
					break;
				}
				message += "]";
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}
				});
				alertDialogBuilder.setNegativeButton("no", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean ret = false;
						// Releasing the back key cancels the load and closes the dialog, so that
						// key still answers the handler.
						if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)){
							handler.cancel();
							dialog.dismiss();
							ret = true;
						}
						return ret;
					}
				});

				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
			}
        });

        // set WebChromeClient
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Create a new WebView
                ifwebview = new WebView(webview.getContext());
                ifwebview.setWebViewClient(new WebViewClient() {
                    private boolean pagestarted;
                    private String failingurl;
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        pagestarted = true;
                        // The first start reports the new window's URL with code 6 and destroys
                        // the view, so the page never loads in it. A start is skipped only when
                        // its URL equals one recorded by an error after an earlier start.
                        if(!TextUtils.equals(url, failingurl)) {
                            // report the new window's url and discard the window
                            GuiManager.onWebviewEvent(url, 6);

                            ifwebview.stopLoading();
                            ifwebview.setWebViewClient(null);
                            ifwebview.setWebChromeClient(null);
                            ifwebview.destroy();
                            ifwebview = null;
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Errors seen before any start are not recorded.
                        if(pagestarted) {
                            failingurl = failingUrl;
                        }
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }

                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                        addLog("onReceivedHttpAuthRequest : host="+host+", realm="+realm);
                        answerHttpAuth(handler, host);
                    }
                });

                ((WebView.WebViewTransport)resultMsg.obj).setWebView(ifwebview);
                resultMsg.sendToTarget();


                return true;
            }   // onCreateWindow
        });

        if(isNewWebview) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            setContentView(webview, layoutParams);
        }

        String url = getIntent().getStringExtra("url");
        webview.loadUrl(url);
    }

	/**
	 * Runs script in this page. From API 19 the result comes back through evaluateJavascript and
	 * passes the same checks as a link target answer: if a target answer is pending, the result is
	 * taken as that answer; otherwise it is reported with code 5 after its JSON quotes are
	 * stripped. Below API 19 the script runs as a javascript: URL, and only a call to
	 * android.resultjs inside it returns anything.
	 */
	public void onExecJavaScript(String jscode) {
        if( !isOldStyleJavascript() ) {
            addLog("evaluateJavascript");
            webview.evaluateJavascript(jscode, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                    // result is "null" or a quoted string
                    String targetRef = (("null".equals(s))?(null):(s));

                    if( targetRef!=null ) {
                        int len = targetRef.length();
                        if (len >= 2 && targetRef.charAt(0) == '"' && targetRef.charAt(len - 1) == '"') {
                            targetRef = targetRef.substring(1, len - 1);
                        }
                    } else {
                        targetRef = "";
                    }

                    if(targetcheck) {
                        targetcheck = false;
                        target = targetRef;
                        if(TextUtils.isEmpty(target)) {
                            if(current != null) {
                                current.webview.loadUrl(urltmp);
                            }
                        } else {
                            GuiManager.onWebviewEvent(urltmp, 3);
                        }
                    } else {
                        GuiManager.onWebviewEvent(targetRef, 5);
                    }
                }
            });
        } else {
            addLog("loadUrl");
            webview.loadUrl("javascript:"+jscode);
        }
    }

	private class JavascriptInterface {
		// called on the web view's bridge thread; the answer is handled on the UI thread
		@android.webkit.JavascriptInterface
		public void resultjs(final String result){
			runOnUiThread(new Runnable() { public void run() {
				if(targetcheck) {
					targetcheck = false;
					target = result;
					if(target == null || target.isEmpty()) {
						if(current != null) {
							current.webview.loadUrl(urltmp);
	                    }
					} else {
	                    GuiManager.onWebviewEvent(urltmp, 3);
	                }
				} else {
	                GuiManager.onWebviewEvent(result, 5);
	            }
			}});
		}
	}

	// the stored credentials go only to the host of the page that the web view was opened on
	private void answerHttpAuth(HttpAuthHandler handler, String host) {
		// Compares, ignoring case, with the host of the intent's url rather than of the page now
		// shown, so a request from another host reached by navigation is cancelled.
		if (host != null && host.equalsIgnoreCase(Uri.parse(getIntent().getStringExtra("url")).getHost())) {
			handler.proceed(authUser, authPass);
		} else {
			handler.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through page history; only on the first page is code 4 reported and the
		// activity moved back or finished.
		if((keyCode == KeyEvent.KEYCODE_BACK)){
            if(webview.canGoBack()){
				webview.goBack();
            } else {
                GuiManager.onWebviewEvent("", 4);
                if (backAndSuspend) {
                    moveTaskToBack(true);
                } else {
                    // Set before the default handling finishes the activity, so that onDestroy
                    // keeps the external web view.
                    GuiWebView.keyclose = true;
                    return super.onKeyDown(keyCode, event);
                }
            }
			return true;
		}
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Target attribute of the last clicked link: "" when it had none or the answer is still
	 * pending, and null before any click.
	 */
	public static String getRefTargetString() {
		return target;
	}

	@Override
	public void onStart() {
		// The lifecycle methods below only log and pass to the superclass.
		addLog("********** onStart()");
		super.onStart();
	}

	@Override
	public void onResume() {
		addLog("********** onResume()");
		super.onResume();
	}

	@Override
	public void onRestart() {
		addLog("********** onRestart()");
		super.onRestart();
	}

	@Override
	public void onPause() {
		addLog("********** onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		addLog("********** onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		addLog("********** onDestroy()");
		super.onDestroy();
        // A newer instance may already have replaced current in its own onCreate, so only this
        // instance's own entry is cleared.
        if(current == this) {
            current = null;
        }
        // When the activity ends in any way other than closeWebview or the back key, the external
        // API is told to destroy its web view.
        if(keyclose==false) {
            if (GuiManager.getGuiExternalAPI() != null) {
                GuiManager.getGuiExternalAPI().destroyWebView();
            }
        }
	}
}
