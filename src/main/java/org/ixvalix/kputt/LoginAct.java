/*
 * Login screen. It pre-fills the stored user name and shows the last status message written by
 * Leaderboard.handleLoginResponse, green when the logged-in flag is set and red otherwise. On
 * Login it stores the name, calls Leaderboard.submitLogin and closes at once, so the result
 * appears later as a toast and in the stored status.
 */
package org.ixvalix.kputt;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LoginAct extends Activity implements View.OnClickListener {
  
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.login);
	    
	    TextView blurb = (TextView )findViewById(R.id.login_blurb);
	    Linkify.addLinks(blurb, Linkify.ALL);
	    TextView registerBlurb = (TextView )findViewById(R.id.login_register);
	    registerBlurb.setMovementMethod(LinkMovementMethod.getInstance());

	    SharedPreferences settings = 
	    	getSharedPreferences(getResources().getString(R.string.aagh_prefs), 0);
	    
	    // Only a non-empty stored name is copied into the field.
	    if (!settings.getString(
	    		this.getResources().getString(R.string.aagh_login_usr), "").equals("")) {
	    	EditText loginName = (EditText )findViewById(R.id.login_usr);
	    	loginName.setText(
	    			settings.getString(
	    					this.getResources().getString(R.string.aagh_login_usr), ""));
	    }
	    
	    View button = findViewById(R.id.login_button_login);
	    button.setOnClickListener(this);
	    button = findViewById(R.id.login_button_cancel);
	    button.setOnClickListener(this);
	    
	    // Stays empty until a login reply has been handled once.
	    String statusText = 
	    		settings.getString(getResources().getString(R.string.aagh_login_err), "");
	    
	    TextView status = (TextView )findViewById(R.id.login_status);
	    status.setText(statusText);

	    boolean loginSet = settings.getBoolean(getResources().getString(R.string.aagh_login_set), false);
	    if (loginSet) status.setTextColor(Color.GREEN); else status.setTextColor(Color.RED);
	    
	}

	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.login_button_login:
			EditText name = (EditText )findViewById(R.id.login_usr);
			EditText password = (EditText ) findViewById(R.id.login_pwd);
			// Both fields are required; which field is empty chooses the toast text in the
			// branches below.
			if ( !name.getText().toString().equals("") 
					&& !password.getText().toString().equals("")) {
				SharedPreferences settings = 
					getSharedPreferences(getResources().getString(R.string.aagh_prefs), 0);
				SharedPreferences.Editor editor = settings.edit();
			    // The name is saved before the reply arrives, so it is pre-filled next time even
			    // after a failed login; the submit methods use it only while the logged-in flag is
			    // true.
			    editor.putString(
			    		this.getResources().getString(R.string.aagh_login_usr), 
			    		name.getText().toString());
			    editor.commit();
			    // The application context outlives this activity, which finishes on the next line,
			    // yet the reply Handler still uses it for preferences and the toast.
			    Leaderboard.submitLogin(getApplicationContext(), 
							name.getText().toString(), 
							password.getText().toString());
			    this.finish();
			} else if ( name.getText().toString().equals("") 
					&& password.getText().toString().equals("")) {
				Toast toast = 
					Toast.makeText(this, "Please enter a user name and password", Toast.LENGTH_SHORT);
				toast.show();
			} else if (name.getText().toString().equals("")) {
				Toast toast =
					Toast.makeText(this, "Please enter a user name", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast =
					Toast.makeText(this, "Please enter a password", Toast.LENGTH_SHORT);
				toast.show();
			}
			break;
		case R.id.login_button_cancel:
		    this.finish();
			break;	
		}
	}
	
}
