package org.quarorex.ui.webservice.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.quarorex.api.webservice.WebServiceUserApi;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.ui.webservice.activities.OverviewActivity;

/**
 * The login dialog shown by {@link WebServiceUserApi#requestLogin}.
 */
public class LoginDialog {

	/**
	 * Builds a dialog asking for name (prefilled with the saved one) and password. On "Login"
	 * the credentials are passed to {@link WebServiceUserApi#login} on a background thread, and
	 * the activity is then told the outcome on the UI thread.
	 */
	public static Dialog getLoginDialog(final WebserviceApplication application, final OverviewActivity activity) {
		final WebServiceUserApi api = WebServiceUserApi.getInstance(application);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText nameField = new EditText(activity);
		nameField.setHint("Name");
		nameField.setSingleLine(true);
		if (api.getUsername() != null) {
			nameField.setText(api.getUsername());
		}
		layout.addView(nameField);

		final EditText passwordField = new EditText(activity);
		passwordField.setHint("Password");
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(passwordField);

		return new AlertDialog.Builder(activity)
				.setTitle("Login")
				.setView(layout)
				.setPositiveButton("Login", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String name = nameField.getText().toString();
						final String password = passwordField.getText().toString();
						new Thread(new Runnable() {
							@Override
							public void run() {
								final boolean success = api.login(name, password);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (success) {
											activity.onLoginSuccessful();
										} else {
											activity.onLoginFailure();
										}
									}
								});
							}
						}).start();
					}
				})
				.setNegativeButton("Cancel", null)
				.create();
	}
}
