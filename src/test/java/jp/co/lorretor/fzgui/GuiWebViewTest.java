package jp.co.lorretor.fzgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorretor.galaxy.GalaxyHost;

@RunWith(RobolectricTestRunner.class)
public class GuiWebViewTest {
    private static final String URL = "http://127.0.0.1/page";
    private Activity game;
    private ActivityController<GuiWebView> page;
    private WebView web;
    private WebViewClient client;

    @Before
    public void open() {
        game = GalaxyHost.launch().get();
        openPage();
    }

    private void openPage() {
        GuiWebView.openWebview(URL);
        Intent intent = shadowOf(game).getNextStartedActivity();
        page = Robolectric.buildActivity(GuiWebView.class, intent).setup();
        web = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        client = shadowOf(web).getWebViewClient();
    }

    @After
    public void shutDown() {
        GuiWebView.current = null;
        GalaxyHost.shutDown();
    }

    private static String last() {
        List<String> lines = GalaxyHost.engine();
        return lines.get(lines.size() - 1);
    }

    @Test
    public void theWebViewLoadsItsUrlAndReportsPageEvents() {
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        client.onPageStarted(web, URL, null);
        assertEquals("onWebviewEvent " + URL + " 1", last());
        client.onPageFinished(web, URL);
        assertEquals("onWebviewEvent " + URL + " 0", last());
        client.onReceivedError(web, -2, "no host", URL + "/x");
        assertEquals("onWebviewEvent " + URL + "/x 0", last());
    }

    @Test
    public void aLinkLoadsUnlessItHasATarget() {
        ShadowWebView shadow = shadowOf(web);
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/a"));
        assertTrue(shadow.getLastEvaluatedJavascript().contains("[href='http\\u003a\\u002f\\u002f127"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("http://127.0.0.1/a", shadow.getLastLoadedUrl());

        client.shouldOverrideUrlLoading(web, "http://127.0.0.1/b");
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"_blank\"");
        assertEquals("onWebviewEvent http://127.0.0.1/b 3", last());
        assertEquals("_blank", GuiWebView.getRefTargetString());
        assertEquals("http://127.0.0.1/a", shadow.getLastLoadedUrl());

        GuiWebView.runScriptWebview("document.title");
        assertEquals("document.title", shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Title\"");
        assertEquals("onWebviewEvent Title 5", last());
    }

    @Test
    public void closingReportsEvent4AndFinishes() {
        GuiWebView.closeWebview();
        assertEquals("onWebviewEvent  4", last());
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void theBackKeyGoesBackThenCloses() {
        shadowOf(web).setCanGoBack(true);
        page.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        page.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("onWebviewEvent  4", last());
        assertTrue(GuiWebView.keyclose);
    }

    @Test
    public void httpAuthAndSslErrorsAreAnswered() {
        final List<String> answers = new ArrayList<>();
        GuiWebView.setAuth("user", "pass");
        HttpAuthHandler auth = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String pass) {
                answers.add(user + ":" + pass);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        client.onReceivedHttpAuthRequest(web, auth, "127.0.0.1", "realm");
        client.onReceivedHttpAuthRequest(web, auth, "other.test", "realm");
        GuiWebView.setAuth(null, null);

        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }
        }, new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, URL));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(page.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("SSL Certificate error [SSL_EXPIRED]", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[user:pass, cancel, proceed]", answers.toString());
    }

    /** Below API 19 a link's target comes back through the script bridge, from API 17 on only. */
    @Test
    public void theOldStyleBridgeIsAddedFromApi17AndAnswersOnTheUiThread() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
            openPage();
            assertNull(shadowOf(web).getJavascriptInterface("android"));
            assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/a"));

            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
            openPage();
            final Object bridge = shadowOf(web).getJavascriptInterface("android");
            final Method resultjs = bridge.getClass().getMethod("resultjs", String.class);
            assertTrue(resultjs.isAnnotationPresent(JavascriptInterface.class));
            client.shouldOverrideUrlLoading(web, "http://127.0.0.1/b");
            String check = shadowOf(web).getLastLoadedUrl();
            assertTrue(check.startsWith("javascript:"));
            Thread javaBridge = new Thread(new Runnable() {
                @Override
                public void run() {
                    ReflectionHelpers.callInstanceMethod(bridge, "resultjs",
                            ReflectionHelpers.ClassParameter.from(String.class, ""));
                }
            });
            javaBridge.start();
            javaBridge.join();
            assertEquals(check, shadowOf(web).getLastLoadedUrl());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("http://127.0.0.1/b", shadowOf(web).getLastLoadedUrl());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aNewWindowReportsItsUrl() {
        Message result = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        result.obj = transport;
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, result));
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().onPageStarted(window, "http://127.0.0.1/new", null);
        assertEquals("onWebviewEvent http://127.0.0.1/new 6", last());
    }

    @Test
    public void openUrlShowsTheBrowser() {
        GuiWebView.openUrl("http://127.0.0.1/ext", "");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/ext"), view.getData());
    }
}
