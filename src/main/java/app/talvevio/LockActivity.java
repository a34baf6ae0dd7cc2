/*
 * Asks for the device's lock-screen credentials when one of these screens comes back into view
 * after more than 5 seconds away, but only when protection is on and the user is a parent. onPause
 * and onResume share a single timestamp in CustomApplication, so moving quickly between activities
 * of this type does not prompt again. If the credentials are confirmed, the timestamp is reset. If
 * the user cancels, the activity closes.
 */
package app.talvevio;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.talvevio.prefs.ImportTrayPreferences;

public class LockActivity extends AppCompatActivity
{
	/**
	 * Matches the credential screen's result in onActivityResult.
	 */
	private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1;

	private KeyguardManager mKeyguardManager;
	private ImportTrayPreferences mAppPrefs;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mAppPrefs = new ImportTrayPreferences(LockActivity.this);

		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// onActivityResult runs before onResume. Resetting the timestamp on success keeps the
		// following onResume from prompting again, even if the user spent more than 5 seconds on
		// the credential screen.
		if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS)
		{
			// Challenge completed
			if (resultCode == RESULT_OK)
			{
				((CustomApplication) getApplication()).mLastPause = System.currentTimeMillis();
			}
			else
			{
				// The user canceled or didn’t complete the lock screen
				// operation. Go to error/cancellation flow.
				this.finish();
			}
		}
	}

	/**
	 * Passing null for title and description uses the system defaults.
	 */
	@SuppressWarnings("deprecation")
	private void showAuthenticationScreen()
	{
		// Create the Confirm Credentials screen with the default title and description

		final Intent authIntent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);

		authIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivityForResult(authIntent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
	}

	/**
	 * Recording the time here lets the next activity's onResume measure how long the app was out
	 * of view.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		((CustomApplication) getApplication()).mLastPause = System.currentTimeMillis();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		CustomApplication app = (CustomApplication) getApplication();
		// For example, a pause at 10,000 ms and a resume at 16,000 ms gives 6,000 ms, which is
		// over 5,000, so the credential check runs.
		if (System.currentTimeMillis() - app.mLastPause > 5000)
		{
			if (mAppPrefs.getBoolean(KCPreferences.PROTECT_FLAG_PREF, false) && mAppPrefs.getBoolean("isParent", true))
			{
				// On releases before Lollipop, protection is silently skipped.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					if (mKeyguardManager.isKeyguardSecure())
					{
						showAuthenticationScreen();
					}
					else
					{
						// Without a secure lock screen there is nothing to confirm, so the flag is
						// turned off. Protection then stays off until it is turned on again.
						Toast.makeText(this.getApplicationContext(), R.string.system_pattern_null, Toast.LENGTH_SHORT).show();
						mAppPrefs.put(KCPreferences.PROTECT_FLAG_PREF, false);
					}
				}
			}
		}
	}
}
