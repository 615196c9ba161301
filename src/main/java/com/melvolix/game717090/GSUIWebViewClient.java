package com.melvolix.game717090;

import android.webkit.WebViewClient;

/**
 * The WebViewClient of a GSUIWebView.
 */
public class GSUIWebViewClient extends WebViewClient
{
}
