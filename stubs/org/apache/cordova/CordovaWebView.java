// Stand-in for Apache Cordova's CordovaWebView: no served Cordova fits this app's code, so this is a
// plain WebView that runs the pages' JavaScript.
package org.apache.cordova;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CordovaWebView extends WebView {

    public CordovaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
