/*
 * Shows a full-screen WebView page chosen by the "url" intent extra. If the "local" extra is true,
 * the page is loaded from the app's assets. A page can close the activity by navigating to a
 * reserved URL.
 */
package com.drarelin.frf.shell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BrowserActivity extends Activity
{
	private WebView m_webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The fullscreen flags are set before super.onCreate and setContentView so the window is
		// created without a status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(Utility.getResourceIdUsingName(this, "layout", "activity_browser"));

		m_webView = (WebView)findViewById(Utility.getResourceIdUsingName(this, "id", "webView"));

		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlString)
			{
				// Pages request closing the browser by navigating to this special URL
				if(urlString.equals("http://frf/window.close"))
				{
					finish();
					// Returning true stops the WebView from loading the close URL. Returning false
					// loads other links inside this WebView.
					return true;
				}

				return false;
			}
		});

		Intent intent = getIntent();
		boolean isLocal = intent.getBooleanExtra("local", false);
		String urlString = intent.getStringExtra("url");
		if(!isLocal)
		{
			m_webView.loadUrl(urlString);
		}
		else
		{
			String path = "file:///android_asset/" + urlString;
			m_webView.loadUrl(path);
		}
	}

}
