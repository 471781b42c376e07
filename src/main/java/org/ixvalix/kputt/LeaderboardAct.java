/*
 * Shows the leaderboard in a WebView. A placeholder page is loaded first, Leaderboard.show posts
 * the scoreboard, and the returned HTML replaces the placeholder through showLeaderboardResponse.
 * The submit button opens LoginAct.
 */
package org.ixvalix.kputt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LeaderboardAct extends Activity 
    	implements View.OnClickListener, Leaderboard.ShowLeaderboard {
  
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.leaderboard);

		View submitButton = findViewById(R.id.leaderboard_submit_button);
		submitButton.setOnClickListener(this);
        WebView webView = (WebView)findViewById(R.id.show_leaderboard);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is enabled so scripts in the returned page can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL("blarg://ignored", "Loading...", "text/html", "utf-8", "");
        // Called from onCreate on the main thread, so the reply Handler, and with it
        // showLeaderboardResponse, also runs on the main thread where the WebView may be touched.
        Leaderboard.show(this);
	}

	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.leaderboard_submit_button:
			startActivity(new Intent(this, LoginAct.class));
			break;	
		}
	}

    @Override
    public void showLeaderboardResponse(String response) {
        WebView webView = (WebView)findViewById(R.id.show_leaderboard);
        // Loads the reply body as HTML with the same dummy base URL as the placeholder.
        webView.loadDataWithBaseURL("blarg://ignored", response, "text/html", "utf-8", "");
    }
}
