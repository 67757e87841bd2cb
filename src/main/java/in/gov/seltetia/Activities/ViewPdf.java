/*
 * Shows a document inside a WebView by handing its address to a hosted document viewer. onCreate
 * builds the layout in code, adds the stored preference values as query parameters when the
 * address uses https on the expected host, and hides a centered progress bar once the viewer page
 * finishes loading. The "url" extra supplies the document and the "filename" extra becomes the
 * screen title.
 */
package in.gov.seltetia.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import unnamed.CryptoUtil;
import unnamed.AppUtils;

public class ViewPdf extends AppCompatActivity {
    WebView webView;
    ProgressBar progressBar;
private String pdfUrl;
    CryptoUtil utils;
    /**
     * tokenParam and randomParam hold decrypted copies of the stored "sree" and "free"
     * preferences, while the query below uses the raw stored values.
     */
    private String defaultParam,tokenParam,randomParam,fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        setContentView(relativeLayout);
        Intent intent=getIntent();
        // This key must be ready before the next two fields can be decrypted with it.
        defaultParam=CryptoUtil.decrypt(AppUtils.getPreference("tree","",this));
        String data = intent.getStringExtra("url");
        fileName=intent.getStringExtra("filename");
        progressBar=new ProgressBar(this);
        tokenParam=CryptoUtil.decryptWithKey(AppUtils.getPreference("sree","",this),defaultParam);
        randomParam=CryptoUtil.decryptWithKey(AppUtils.getPreference("free","",this),defaultParam);

        // The generated id lets the BELOW rule further down refer to the progress bar.
        progressBar.setId(View.generateViewId());
        RelativeLayout.LayoutParams webViewParam=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        // The bar is 50 by 50 pixels and centered; the WebView is added to the layout first, so
        // the bar draws on top of it.
        RelativeLayout.LayoutParams progressBarParam=new RelativeLayout.LayoutParams(50,50);
        RelativeLayout.LayoutParams textViewParam=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        webView=new WebView(this);

        relativeLayout.addView(webView,webViewParam);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // Zoom is turned on with built-in controls, so the rendered pages can be scaled.
        webView.getSettings().setBuiltInZoomControls(true);

        Uri source = Uri.parse(data);
        Uri.Builder builder = source.buildUpon();
        // The stored values are appended only for https URLs on seltetia.gov.in, with any case
        // allowed. Other hosts get the URL unchanged.
        if ("https".equalsIgnoreCase(source.getScheme()) && "seltetia.gov.in".equalsIgnoreCase(source.getHost())) {
            builder.appendQueryParameter("default",AppUtils.getPreference("tree","",this)).
                    appendQueryParameter("token",AppUtils.getPreference("sree","",this)).
                    appendQueryParameter("random",AppUtils.getPreference("free","",this));
        }
        // A matching address that already has one parameter ends with that parameter followed by
        // default, token and random, in that order.
        pdfUrl = builder.build().toString();
        String viewerUrl="https://seltetia.gov.in/viewer/docs/?url=";


        textViewParam.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        textViewParam.addRule(RelativeLayout.BELOW,progressBar.getId());
        progressBarParam.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        relativeLayout.addView(progressBar,progressBarParam);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden when the first page finishes loading and not shown again for later loads.
                progressBar.setVisibility(View.GONE);
            }
        });
        // The built URL is encoded, so its own parameters stay inside the viewer's url parameter.
        webView.loadUrl(viewerUrl+Uri.encode(pdfUrl));
        setTitle(fileName);
    }
}
