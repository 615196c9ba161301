package com.melvolix.game717090;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that shows a local page; the page and every javascript: call need JavaScript.
 */
public class GSUIWebView extends WebView
{
	public GSUIWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Set before any page or javascript: URL is loaded.
		this.getSettings().setJavaScriptEnabled(true);
	}

	public void loadLocalFile(String url)
	{
		this.loadUrl(url);
	}
}
