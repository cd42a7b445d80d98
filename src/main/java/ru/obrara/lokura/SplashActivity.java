/*
 * Shows the splash layout with the action bar hidden and closes itself 2000 ms later through a
 * Timer task. Back presses are ignored, and onDestroy cancels the timer so Tick cannot fire after
 * the activity is gone.
 */
package ru.obrara.lokura;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

	private Timer closeTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    UtilsMain.changeLanguage(this);
    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		getSupportActionBar().hide();
		
		closeTimer = new Timer();
		closeTimer.schedule(new Tick(), 2000);
	}
	
	/**
	 * Left empty so the splash cannot be dismissed early.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (closeTimer != null) {
			closeTimer.cancel();
		}
	}
	
	class Tick extends TimerTask {
		
		@Override
		public void run() {
			finish();
		}
		
	}
	
}
