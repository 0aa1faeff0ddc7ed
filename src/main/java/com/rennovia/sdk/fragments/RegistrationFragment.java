/*
 * Collects an email and a password typed twice, and restyles each field as valid or invalid while
 * it is edited. On Continue, every field is validated locally before AsyncRegistration sends email
 * and password to the "auth/" endpoint. A successful response is handed to
 * PirayaActivity.handleFinishResponse, while errors and failures appear in dialogs. Tracking
 * actions are sent when the screen is shown, on back, on the register tap and after a successful
 * registration.
 */
package com.rennovia.sdk.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.rennovia.sdk.PirayaActivity;
import com.rennovia.sdk.R;
import com.rennovia.sdk.api.PirayaApi;
import com.rennovia.sdk.api.PirayaJSONObjects;
import com.rennovia.sdk.constants.SettingsConstants;
import com.rennovia.sdk.helper.SuperHelper;
import com.rennovia.sdk.helper.TrackingHelper;
import com.rennovia.sdk.helper.UiHelper;
import com.rennovia.sdk.responses.ErrorResponse;
import com.rennovia.sdk.sdk.PirayaSDK;

public class RegistrationFragment extends Fragment implements IPirayaFragment {

	EditText etEmail;
	EditText etPassword;
	EditText etPasswordReType;
	Button btnContinue;

	LinearLayout pbLoading;

	@Override
	public void onBackButton() {
		PirayaSDK.getSession(getActivity());

        TrackingHelper.getInstance().trackAction("usr_reg_back");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingHelper.getInstance().trackAction("usr_reg_screen");
		View view = inflater.inflate(R.layout.piraya_fragment_registration, container, false);
		btnContinue = (Button) view.findViewById(R.id.btnRegistrationContinue);
		etEmail = (EditText) view.findViewById(R.id.etRegistrationEmail);
		etPassword = (EditText)  view.findViewById(R.id.etRegistrationPassword);
		etPasswordReType = (EditText) view.findViewById(R.id.etRegistrationPasswordRetype);

		etEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
			@Override
			public void afterTextChanged(Editable editable) {
				setEmailValidationInformation(editable.toString());
			}
		});

		etPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
			@Override
			public void afterTextChanged(Editable editable) {
				setPasswordValidationInformation(editable.toString());
			}
		});

		etPasswordReType.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.pass_icon), null, null, null);

		etPasswordReType.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
			@Override
			public void afterTextChanged(Editable editable) {
				setPasswordRetypeValidationInformation(editable.toString());
			}
		});

		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

                TrackingHelper.getInstance().trackAction("usr_reg_register");
                
				// The checks run one after another, and each failure overwrites title and message,
				// so only the last failing check is reported. For example, an invalid email
				// together with a too-long password shows only the too-long message.
				boolean ok = true;

				String message = "";
				String title = "";

				if (!SuperHelper.isEmailValid(etEmail.getText().toString())) {
					ok = false;

					title = getString(R.string.invalid_email);
					message = getString(R.string.please_check_the_email_provided);
				}

                // Comes after the format check, so an empty field reports the no-email message
                // rather than the invalid-email one.
                if (etEmail.getText().toString().equals("")) {
                    ok = false;

                    title = getString(R.string.no_email);
                    message = getString(R.string.all_fields_are_compulsory);
                }

				if (!etPassword.getText().toString().equals(etPasswordReType.getText().toString())) {
					ok = false;

					title = getString(R.string.password_does_not_match);
					message = getString(R.string.please_rexenter_your_password);
				}

				String password = etPassword.getText().toString();

				// The length check comes last, along with the character check that runs only when
				// the length is in range. So either one wins over a password-mismatch message.
				if (password.length() < SettingsConstants.PASSWORD_MIN_LENGTH) {
					title = getString(R.string.password_is_too_short);
					message = String.format(getString(R.string.password_must_be_at_least_xd_characters), SettingsConstants.PASSWORD_MIN_LENGTH);
					ok = false;
				} else if (password.length() > SettingsConstants.PASSWORD_MAX_LENGTH) {
					title = getString(R.string.password_is_too_long);
					message = String.format(getString(R.string.password_must_not_be_longer_than_xd_characters), SettingsConstants.PASSWORD_MAX_LENGTH);
					ok = false;
				} else {
					// Allowed characters are the space, ASCII letters, digits and ! @ # $ % ^ & * + = -
					// _ ? : ; |. Anything else fails.
					if (!password.matches(SettingsConstants.PATTERN_PASSWORD_ALLOWED_CHARS)) {
						title = getString(R.string.password_contains_invalid_characters);
						message = String.format(getString(R.string.passwords_may_only_contain_letters_numbers_and_following_characters_xs), SettingsConstants.PASSWORD_ALLOWED_CHARS);
						ok = false;
					}
				}

				if (ok) {
					new AsyncRegistration().execute();
				} else {
					SuperHelper.showErrorDialog(getActivity(), title, message);
				}

			}
		});

		pbLoading = (LinearLayout) view.findViewById(R.id.llLoadingRegistration);
		pbLoading.setVisibility(View.GONE);

		return view;
	}

	private void setEmailValidationInformation(String email) {
		if (SuperHelper.isEmailValid(email)) {
			UiHelper.setEditTextValid(getActivity(), etEmail);
		} else {
			UiHelper.setEditTextInvalid(getActivity(), etEmail);
		}
	}

	private void setPasswordValidationInformation(String password) {
		if (UiHelper.isPasswordValid(password)) {
			UiHelper.setEditTextValid(getActivity(), etPassword);
		} else {
			UiHelper.setEditTextInvalid(getActivity(), etPassword);
		}
	}

	private void setPasswordRetypeValidationInformation(String password) {
		// The retype field is marked valid only when the first password passes
		// UiHelper.isPasswordValid and both texts are equal. Otherwise it is always marked
		// invalid.
		if (UiHelper.isPasswordValid(etPassword.getText().toString())) {
			if (password.equals(etPassword.getText().toString())) {
				UiHelper.setEditTextValid(getActivity(), etPasswordReType);
			} else {
				UiHelper.setEditTextInvalid(getActivity(), etPasswordReType);
			}
		} else {
			UiHelper.setEditTextInvalid(getActivity(), etPasswordReType);
		}
	}

	private class AsyncRegistration extends AsyncTask<String, Void, PirayaApi.ResponseObject> {

		@Override
		protected void onPreExecute() {
			pbLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected PirayaApi.ResponseObject doInBackground(String... strings) {

			PirayaApi.ResponseObject response = null;

			try {

				// Both fields are read when the background task runs, not when Continue was
				// tapped.
				String password = etPassword.getText().toString();
				String email = etEmail.getText().toString();

				response = new PirayaApi().sendRequest(PirayaJSONObjects.getRegistrationJSONObject(email, password), "auth/");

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
                        TrackingHelper.getInstance().trackAction("usr_reg_true");
						// The cast requires the host activity to be a PirayaActivity. If it is
						// not, the ClassCastException is caught and printed by the catch block
						// below, and no dialog appears.
						PirayaActivity.handleFinishResponse((PirayaActivity)getActivity(), response);
						break;
					case PirayaApi.ResponseObject.TYPE_FAIL:
						// A failure shows only a title with an empty message. A null response,
						// left by an exception in doInBackground, ends in the catch block instead.
						SuperHelper.showErrorDialog(getActivity(), getString(R.string.unknown_error), "");
						break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


}
