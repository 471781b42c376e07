/*
 * Builds JSON requests for a remote leaderboard service (login, capture, start, played, score and
 * ranking display), encrypts each with MyCryptString, hex-encodes it and posts it as one form
 * field through AsyncHttpRequest. Requests whose reply is ignored pass a null Handler, while login
 * and show pass a Handler that reads the "response" string from the message Bundle. Login state is
 * shared through SharedPreferences: handleLoginResponse writes the logged-in flag and a status
 * message, and the submit methods read that flag and the stored user name to pick the userid they
 * send. A successful login then uploads the scoreboard and sends a capture request.
 */
package org.ixvalix.kputt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Leaderboard {
	
	private static final String LEADERBOARD_URL = 
		"http://www.games-portal.example/arcade/leaderboard/index.php";

	private static final String SHOW_LEADERBOARD_URL =
		"http://www.games-portal.example/arcade/community/index.php?thememode=mobile&action=kputtleaderboard";
	
	/**
	 * Maps the decoded login result to a status. "OK" sets the logged-in flag true. "NOK" and any
	 * other value set it false, each with its own message; other values include the empty string
	 * that receive returns when decoding fails. The message is stored under the login error key so
	 * LoginAct shows it the next time it opens, and it is also shown as a toast.
	 */
	private static void handleLoginResponse(
			Context context,  String response) {
	
		String   toastMsg = null;
	    SharedPreferences settings = 
	    	context.getSharedPreferences(
	    		context.getResources().getString(R.string.aagh_prefs), 0);
	    SharedPreferences.Editor editor = settings.edit();
		
		if (response.equals("OK")) {
			toastMsg = context.getResources().getString(R.string.login_status_ok);
			editor.putBoolean(context.getResources().getString(R.string.aagh_login_set), true);
		} else if (response.equals("NOK")) {
			toastMsg = context.getResources().getString(R.string.login_status_nok);
	    	editor.putBoolean(context.getResources().getString(R.string.aagh_login_set), false);
		} else {
			toastMsg = context.getResources().getString(R.string.login_status_other);
	    	editor.putBoolean(context.getResources().getString(R.string.aagh_login_set), false);
		}
			
		editor.putString(
				context.getResources().getString(R.string.aagh_login_err), toastMsg);
    	// commit writes synchronously, so the flag is already true when submitCapture below
    	// re-reads it from preferences; without this, the capture request would be skipped.
    	editor.commit();
						
		Toast toast = Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT);
		toast.show();
		
		if (response.equals("OK")) {
			Scoreboard.submitToLeaderBoard();
			submitCapture();
		}
	}
	
	/**
	 * Turns a raw HTTP reply into the value of its "result" field by decrypting it with
	 * MyCryptString, parsing the text as JSON and reading "result". The literal "IOException" is
	 * passed through unchanged and skips decryption. A decrypt failure leaves msg empty, which
	 * then also fails JSON parsing, so any failure yields "".
	 */
	private static String receive(String response) {

		String msg = response;
		
		if (!response.equals("IOException")) {
			MyCryptString cryptString = new MyCryptString();
			try { 
				msg = new String(cryptString.decrypt(response));
			} catch (Exception e) {
				Log.e("KPutt Leaderboard", e.getMessage());
				msg = "";
			}
			try {
				JSONObject obj = new JSONObject(msg);
				msg = obj.getString("result");
			} catch (JSONException e) {
				Log.e("KPutt Leaderboard", e.getMessage());
				msg = "";
			}
		}
		
		return msg;
	}
	
	/**
	 * Encrypts the JSON text, converts the bytes to hex and posts them as the "action" field. If
	 * encryption throws, it logs and sends nothing. handler may be null when the caller ignores
	 * the reply.
	 */
	private static void submit(String data, final Handler handler) {

	    MyCryptString cryptString = new MyCryptString();
	    String encdata = "";
		try { 
			byte[] encbytes = cryptString.encrypt(data);
			encdata = MyCryptString.bytesToHex(encbytes);
		} catch (Exception e) {
			Log.e("KPutt Leaderboard", e.getMessage());
			return;
		}
		
		ArrayList nameValuePairs =  new ArrayList();
		nameValuePairs.add(new BasicNameValuePair("action", encdata));
		new AsyncHttpRequest(LEADERBOARD_URL, nameValuePairs, handler);
	}

	/**
	 * Sends a "capture" request only when a context exists, the logged-in flag is true and a
	 * non-empty user name is stored; otherwise it does nothing. The reply is ignored.
	 */
	public static void submitCapture() {
		Context context = KPuttApp.getContext();
		if (context != null) {
			String uuid = Installation.id(context);
		    SharedPreferences settings = 
		    	context.getSharedPreferences(
		    		context.getResources().getString(R.string.aagh_prefs), 0);
			if (settings.getBoolean(context.getResources().getString(R.string.aagh_login_set), false)
					&& !settings.getString(
							context.getResources().getString(R.string.aagh_login_usr), "").equals("")) {
				
				String usr = settings.getString(
								context.getResources().getString(R.string.aagh_login_usr), "");
				
				JSONObject obj = new JSONObject();
				try {
					obj.put("action", "capture");
					obj.put("appid", "KPutt");
					obj.put("userid", usr);
					obj.put("uuid", uuid);
				} catch (JSONException e) {
					Log.e("KPutt Leaderboard", e.getMessage());
					return;
				}
				
				Leaderboard.submit(obj.toString(), null);
			}
		}
	}
	
	/**
	 * Sends the user, password and installation id as a "login" request. The Handler decodes the
	 * reply with receive and passes it to handleLoginResponse. context is used after the caller
	 * may be gone, which is why LoginAct passes the application context.
	 */
	public static void submitLogin(
			final Context context, String usr, String pwd) {
		String uuid = Installation.id(context);
		JSONObject obj = new JSONObject();
		try {
			obj.put("action", "login");
			obj.put("userid", usr);
			obj.put("passwd", pwd);
			obj.put("uuid", uuid);
		} catch (JSONException e) {
			Log.e("KPutt Leaderboard", e.getMessage());
			return;
		}
		
		// A Handler built with no Looper binds to the calling thread's Looper, so this must run on
		// a thread that has one, and handleMessage then runs on that thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String response = msg.getData().getString("response");
				response = receive(response);
				handleLoginResponse(context, response);
			}
		};
		
		Leaderboard.submit(obj.toString(), handler);		
	}
		
	/**
	 * A zero timestamp means now. userid is "unknown" without a context, otherwise the
	 * installation id, and the stored name only when logged in with a non-empty name; for example,
	 * a logged-out device sends the installation id as both userid and uuid.
	 */
	public static void submitPlayed(String phrase, long timeStamp) {
		
		if (timeStamp == 0) timeStamp = System.currentTimeMillis();
		
		String usr = "unknown";
		String uuid = "unknown";
		
	    Context context = KPuttApp.getContext();
		if (context != null) {
			uuid = Installation.id(context);
			usr = uuid;
		    SharedPreferences settings = 
		    	context.getSharedPreferences(
		    		context.getResources().getString(R.string.aagh_prefs), 0);
			if (settings.getBoolean(context.getResources().getString(R.string.aagh_login_set), false)
					&& !settings.getString(
							context.getResources().getString(R.string.aagh_login_usr), "").equals("")) {
				usr = settings.getString(
								context.getResources().getString(R.string.aagh_login_usr), "");
			}
		}
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("action", "played");
			obj.put("appid", "KPutt");
			obj.put("userid", usr);
			obj.put("phrase", phrase);
			obj.put("time", Long.toString(timeStamp));
			obj.put("uuid", uuid);
		} catch (JSONException e) {
			Log.e("KPutt Leaderboard", e.getMessage());
			return;
		}

		Leaderboard.submit(obj.toString(), null);
	}
	
	/**
	 * Uses the same userid and zero-time rules as submitPlayed; score and time are sent as decimal
	 * strings and scoreMap as "blurb".
	 */
	public static void submitScore(
			String phrase, String scoreMap, long score, long scoreTime) {
		
		if (scoreTime == 0) scoreTime = System.currentTimeMillis();
		
		String usr = "unknown";
		String uuid = "unknown";
		
	    Context context = KPuttApp.getContext();
		if (context != null) {
			uuid = Installation.id(context);
			usr = uuid;
		    SharedPreferences settings = 
		    	context.getSharedPreferences(
		    		context.getResources().getString(R.string.aagh_prefs), 0);
			if (settings.getBoolean(context.getResources().getString(R.string.aagh_login_set), false)
					&& !settings.getString(
							context.getResources().getString(R.string.aagh_login_usr), "").equals("")) {
				usr = settings.getString(
								context.getResources().getString(R.string.aagh_login_usr), "");
			}
		}
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("action", "put");
			obj.put("appid", "KPutt");
			obj.put("userid", usr);
			obj.put("phrase", phrase);
			obj.put("blurb", scoreMap);
			obj.put("score", Long.toString(score));
			obj.put("time", Long.toString(scoreTime));
			obj.put("uuid", uuid);
		} catch (JSONException e) {
			Log.e("KPutt Leaderboard", e.getMessage());
			return;
		}

		Leaderboard.submit(obj.toString(), null);
	}
	
	/**
	 * Sends a "start" event with the same userid and timestamp rules as submitPlayed.
	 */
	public static void submitStart(String phrase, long timeStamp) {
	
		if (timeStamp == 0) timeStamp = System.currentTimeMillis();

		String usr = "unknown";
		String uuid = "unknown";
		
	    Context context = KPuttApp.getContext();
		if (context != null) {
			uuid = Installation.id(context);
			usr = uuid;
		    SharedPreferences settings = 
		    	context.getSharedPreferences(
		    		context.getResources().getString(R.string.aagh_prefs), 0);
			if (settings.getBoolean(context.getResources().getString(R.string.aagh_login_set), false)
					&& !settings.getString(
							context.getResources().getString(R.string.aagh_login_usr), "").equals("")) {
				usr = settings.getString(
								context.getResources().getString(R.string.aagh_login_usr), "");
			}
		}
	    
		JSONObject obj = new JSONObject();
		try {
			obj.put("action", "start");
			obj.put("appid", "KPutt");
			obj.put("userid", usr);
			obj.put("phrase", phrase);
			obj.put("time", Long.toString(timeStamp));
			obj.put("uuid", uuid);
		} catch (JSONException e) {
			Log.e("KPutt Leaderboard", e.getMessage());
			return;
		}
		
		Leaderboard.submit(obj.toString(), null);
	}

    /**
     * Receives the raw reply body; unlike login replies, it is not decrypted or parsed.
     */
    public interface ShowLeaderboard {
        void showLeaderboardResponse(String response);
    }

    /**
     * Encrypts the whole scoreboard JSON and posts it as "rank" to the display URL. The reply
     * skips receive and goes straight to the callback, which LeaderboardAct loads as HTML. If
     * encryption fails, the callback is never called.
     */
    public static void show(final ShowLeaderboard showLeaderboard) {

	    String data = Scoreboard.getAsJSON().toString();

        MyCryptString cryptString = new MyCryptString();
        String encdata = "";
        try {
            byte[] encbytes = cryptString.encrypt(data);
            encdata = MyCryptString.bytesToHex(encbytes);
        } catch (Exception e) {
            Log.e("KPutt Leaderboard", e.getMessage());
            return;
        }

        final ArrayList nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("rank", encdata));

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String response = msg.getData().getString("response");
                showLeaderboard.showLeaderboardResponse(response);
            }
        };

        new AsyncHttpRequest(SHOW_LEADERBOARD_URL, nameValuePairs, handler);
    }
}
