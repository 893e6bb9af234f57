/*
 * Forwards WebView console messages and alerts to the owning activity's log, through a weak
 * reference so the client does not keep a finished activity alive.
 */
package torlelor.viawebstudio.debug;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Armazena no log do app as mensagens de console e os alerts do javascript do webview.
 */
public class WebviewLog extends WebChromeClient
{
	private final WeakReference<BaseActivity> activity;

	public WebviewLog(BaseActivity activity)
	{
		this.activity = new WeakReference<>(activity);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm)
	{
		BaseActivity a = activity.get();
		if (a != null)
			a.log.write("Webview JS %s: %s (%s:%d)", cm.messageLevel(), cm.message(), cm.sourceId(), cm.lineNumber());
		// True marks the console message as handled.
		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		BaseActivity a = activity.get();
		if (a != null)
			a.log.write("Webview JS alert: %s", message);
		// False lets the WebView show its default alert dialog as usual.
		return false;
	}
}
