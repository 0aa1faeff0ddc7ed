/*
 * Lets a user ask for a password-reset email, with the address prefilled from the fragment's "key"
 * argument. The reset button checks the address with SuperHelper.isEmailValid and, only if it
 * passes, runs AsyncPasswordReset. That task sends the address to the "auth/" endpoint and reports
 * the outcome in a dialog.
 */
package com.rennovia.sdk.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.rennovia.sdk.R;
import com.rennovia.sdk.api.PirayaApi;
import com.rennovia.sdk.api.PirayaJSONObjects;
import com.rennovia.sdk.helper.SuperHelper;
import com.rennovia.sdk.responses.ErrorResponse;

public class PasswordResetFragment extends Fragment {

	LinearLayout pbLoading;
	EditText etEmail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.piraya_fragment_paswordreset, container, false);

		// Requires arguments carrying a "key" entry. If no arguments were set, getArguments()
		// returns null and this line throws.
		String email = getArguments().getString("key");

		etEmail = (EditText) view.findViewById(R.id.etForgotPasswordEmail);

		etEmail.setText(email);

		Button btnReset = (Button) view.findViewById(R.id.btnForgotPasswordReset);
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				boolean ok = true;

				String message = "";

				if (!SuperHelper.isEmailValid(etEmail.getText().toString())) {
					ok = false;
					message =  getString(R.string.invalid_email_address);
				}

				if (ok) {
					new AsyncPasswordReset().execute();
				} else {
					SuperHelper.showErrorDialog(getActivity(), message, getString(R.string.please_try_again));
				}

			}
		});

		pbLoading = (LinearLayout) view.findViewById(R.id.llForgotPasswordLoading);
		pbLoading.setVisibility(View.GONE);

		return view;
	}

	private class AsyncPasswordReset extends AsyncTask<String, Void, PirayaApi.ResponseObject> {

		@Override
		protected void onPreExecute() {
			pbLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected PirayaApi.ResponseObject doInBackground(String... strings) {

			PirayaApi.ResponseObject response = null;

			try {

				// The address is read when the task runs in the background, not when the button
				// was tapped.
				String email = etEmail.getText().toString();

				response = new PirayaApi().sendRequest(PirayaJSONObjects.getPasswordResetObject(email), "auth/");

			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(PirayaApi.ResponseObject response) {
			super.onPostExecute(response);

			try {

				pbLoading.setVisibility(View.GONE);

				switch (response.getType()) {
					case PirayaApi.ResponseObject.TYPE_ERROR:
						ErrorResponse result =  new Gson().fromJson(response.getJson().toString(), ErrorResponse.class);
						SuperHelper.showErrorDialog(getActivity(), result);
						break;
					case PirayaApi.ResponseObject.TYPE_DATA:
						// A successful request is also shown through showErrorDialog, which serves
						// here as a plain message dialog.
						SuperHelper.showErrorDialog(getActivity(), getString(R.string.email_has_been_sent), getString(R.string.please_check_your_email_for_the_reset_link_donxt_forget_your_spam_folder));
						break;
					case PirayaApi.ResponseObject.TYPE_FAIL:
						SuperHelper.showErrorDialog(getActivity(), getString(R.string.unknown_error), getString(R.string.please_try_again));
						break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
