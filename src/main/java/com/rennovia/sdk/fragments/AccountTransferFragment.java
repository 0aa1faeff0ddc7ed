/*
 * Converts a guest account into an email-and-password account. It reuses the registration layout
 * with its own heading and marks each field valid or invalid as the user types. On Continue it
 * checks all input, then sends the access token, email and password to the API on a background
 * task, showing a loading overlay while the task runs. On success it reports the transformation to
 * tracking and hands the response to PirayaActivity; otherwise it shows an error dialog. The
 * access token comes from the arguments set by PirayaFragmentManager.startAccountTransferFragment,
 * and the back button only records a tracking event chosen by the current major screen.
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.rennovia.sdk.PirayaActivity;
import com.rennovia.sdk.R;
import com.rennovia.sdk.api.PirayaApi;
import com.rennovia.sdk.api.PirayaApi.ResponseObject;
import com.rennovia.sdk.api.PirayaJSONObjects;
import com.rennovia.sdk.constants.SettingsConstants;
import com.rennovia.sdk.fragmentmanager.PirayaFragmentManager;
import com.rennovia.sdk.helper.SuperHelper;
import com.rennovia.sdk.helper.TrackingHelper;
import com.rennovia.sdk.helper.UiHelper;
import com.rennovia.sdk.models.PirayaUserModel;
import com.rennovia.sdk.responses.ErrorResponse;
import com.rennovia.sdk.responses.SessionResponse;

import org.json.JSONObject;

public class AccountTransferFragment extends Fragment implements IPirayaFragment {
    Button btnContinue;
    EditText etEmail;
    EditText etPassword;
    EditText etPasswordReType;
    LinearLayout pbLoading;
    /**
     * Read once in onCreateView and sent unchanged in the transfer request.
     */
    String accessToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.piraya_fragment_registration, container, false);
        // Bundle.getString returns null when the "accessToken" key was never put into the
        // arguments.
        accessToken = getArguments().getString("accessToken");

        TextView txtHeadText = (TextView)view.findViewById(R.id.txtRegistrationHeadText);
        txtHeadText.setText(R.string.register_guest_account);
        btnContinue = (Button)view.findViewById(R.id.btnRegistrationContinue);

        etEmail = (EditText)view.findViewById(R.id.etRegistrationEmail);
        etPassword = (EditText)view.findViewById(R.id.etRegistrationPassword);
        etPasswordReType = (EditText)view.findViewById(R.id.etRegistrationPasswordRetype);

        // The three watchers run after each edit and only restyle their own field. They never
        // disable Continue, whose click handler repeats the checks itself.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setEmailValidationInformation(s.toString());
            }
        });
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setPasswordValidationInformation(s.toString());
            }
        });

        etPasswordReType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setPasswordRetypeValidationInformation(s.toString());
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and do not stop at the first failure, so each failing
                // check overwrites title and message and only the last one is shown. Example: an
                // empty email with a 3-character password sets the invalid-email text, then the
                // no-email text, then the too-short text if 3 is below PASSWORD_MIN_LENGTH; that
                // last pair appears in the dialog.
                boolean shouldAsyncTaskBeStarted = true;

                String message = "";
                String title = "";

                if (!SuperHelper.isEmailValid(etEmail.getText().toString())) {
                    shouldAsyncTaskBeStarted = false;
                    title = getString(R.string.invalid_email);
                    message = getString(R.string.please_check_the_email_provided);
                }
                // Because this runs after the format check, an empty field reports "no email"
                // rather than "invalid email".
                if ((etEmail.getText().toString().equals(""))) {
                    shouldAsyncTaskBeStarted = false;
                    title = getString(R.string.no_email);
                    message = getString(R.string.all_fields_are_compulsory);
                }


                if (!etPassword.getText().toString().equals(etPasswordReType.getText().toString())) {
                    shouldAsyncTaskBeStarted = false;
                    title = getString(R.string.password_does_not_match);
                    message = getString(R.string.please_rexenter_your_password);
                }

                String password = etPassword.getText().toString();

                // The three password rules are chained with else-if, so at most one of their
                // messages is set, and the characters are checked only when the length is within
                // range. String.format inserts the limit or the allowed characters into the
                // message.
                if(password.length() < SettingsConstants.PASSWORD_MIN_LENGTH)
                {
                    shouldAsyncTaskBeStarted = false;
                    title = getString(R.string.password_is_too_short);
                    message = String.format(getString(R.string.password_must_be_at_least_xd_characters), SettingsConstants.PASSWORD_MIN_LENGTH);
                }
                else if(password.length() > SettingsConstants.PASSWORD_MAX_LENGTH)
                {
                    shouldAsyncTaskBeStarted = false;
                    title = getString(R.string.password_is_too_long);
                    message = String.format(getString(R.string.password_must_not_be_longer_than_xd_characters), SettingsConstants.PASSWORD_MAX_LENGTH);
                }
                else if(!password.matches(SettingsConstants.PATTERN_PASSWORD_ALLOWED_CHARS))
                {
                    shouldAsyncTaskBeStarted = false;
                    title = getString(R.string.password_contains_invalid_characters);
                    message = String.format(getString(R.string.passwords_may_only_contain_letters_numbers_and_following_characters_xs), SettingsConstants.PASSWORD_ALLOWED_CHARS);
                }

                if (shouldAsyncTaskBeStarted)
                {
                    // The event is sent before the request starts, so it is counted even if the
                    // transfer later fails.
                    final TrackingHelper track = TrackingHelper.getInstance();
                    String event = "usr_sdk_email_true";
                    track.trackAction(event);

                    AsyncAccountTransfer registrationTask = new AsyncAccountTransfer();
                    registrationTask.execute();
                }
                else
                    SuperHelper.showErrorDialog(getActivity(), title, message);
            }
        });

        pbLoading = (LinearLayout)view.findViewById(R.id.llLoadingRegistration);
        pbLoading.setVisibility(View.GONE);

        return view;
    }

    /**
     * Only records a tracking event. OFFERWALL matches no case and records nothing.
     */
    @Override
    public void onBackButton() {
        switch (PirayaFragmentManager.currentScreenType)
        {
            case WELCOME:
                TrackingHelper.getInstance().trackAction("usr_reg_back");
                break;
            case INGAME:
                TrackingHelper.getInstance().trackAction("usr_sdk_email_back");
                break;
        }
    }

    /**
     * The String parameters are unused, because the task reads the fields itself. It returns the
     * API ResponseObject, or null when building or sending the request threw.
     */
    private class AsyncAccountTransfer extends AsyncTask<String, Void, ResponseObject> {
        @Override
        protected void onPreExecute() {
            // Shown here on the main thread and hidden again first thing in onPostExecute,
            // whatever the result.
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResponseObject doInBackground(String... params) {
            ResponseObject responseObject;
            JSONObject json = null;
            try {
                String password = etPassword.getText().toString();
                String email = etEmail.getText().toString();

                json = PirayaJSONObjects.getTransferGuestAccountWithEmailAndPasswordObject(accessToken, email, password);
                PirayaApi api = new PirayaApi();
                // Posts the JSON to the "user/" endpoint. Any exception on the way leaves the
                // result null, which onPostExecute treats as TYPE_FAIL.
                responseObject = api.sendRequest(json, "user/");
            } catch (Exception e) {
                e.printStackTrace();
                responseObject = null;
            }

            return responseObject;
        }

        @Override
        protected void onPostExecute(ResponseObject response) {
            super.onPostExecute(response);
            // Any exception while handling the result, such as a JSON mapping failure, is printed
            // and otherwise ignored, so the overlay may already be hidden while no dialog appears.
            try {
                pbLoading.setVisibility(View.GONE);
                // 0 is an API error whose body parses as ErrorResponse, 1 is success and 2 is an
                // exception, as is no response at all. Any other type shows nothing.
                switch (response == null ? ResponseObject.TYPE_FAIL : response.getType()) {
                    case ResponseObject.TYPE_ERROR: // API error
                        Gson gson = new Gson();
                        // The error body is mapped to ErrorResponse, and SuperHelper chooses the
                        // dialog text from it.
                        ErrorResponse error = gson.fromJson(response.getJson().toString(), ErrorResponse.class);
                        SuperHelper.showErrorDialog(getActivity(), error);
                        break;
                    case ResponseObject.TYPE_DATA: // success
                        // Tracking runs before handleFinishResponse, so the transformation is
                        // recorded before the activity acts on the response.
                        handleAccountTransform(response);
                        PirayaActivity.handleFinishResponse((PirayaActivity)getActivity(), response);
                        break;
                    case ResponseObject.TYPE_FAIL: // exception
                        SuperHelper.showErrorDialog(getActivity(), getString(R.string.unknown_error), getString(R.string.please_try_again));
                        break;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Maps the success JSON to SessionResponse and passes result.userData to trackTransformation.
     * A body without a result object throws here, and the caller's catch absorbs it.
     */
    private void handleAccountTransform(ResponseObject responseObject){
        Gson gson = new Gson();
        SessionResponse response = gson.fromJson(responseObject.getJson().toString(), SessionResponse.class);
        PirayaUserModel userModel = response.result.userData;

        TrackingHelper trackingHelper = TrackingHelper.getInstance();
        trackingHelper.trackTransformation(userModel);
    }

    private void setEmailValidationInformation(String currentEmail)
    {
        if(SuperHelper.isEmailValid(currentEmail))
            UiHelper.setEditTextValid(getActivity(), etEmail);
        else
            UiHelper.setEditTextInvalid(getActivity(), etEmail);
    }

    private void setPasswordValidationInformation(String currentPassword)
    {
        if(UiHelper.isPasswordValid(currentPassword))
            UiHelper.setEditTextValid(getActivity(), etPassword);
        else
            UiHelper.setEditTextInvalid(getActivity(), etPassword);
    }

    /**
     * Marks the field valid only when the main password passes UiHelper.isPasswordValid and both
     * fields are equal. It runs only when this field changes, so editing the main password
     * afterwards does not restyle it.
     */
    private void setPasswordRetypeValidationInformation(String currentPassword)
    {
        if(UiHelper.isPasswordValid(etPassword.getText().toString()) && currentPassword.equals(etPassword.getText().toString()))
            UiHelper.setEditTextValid(getActivity(), etPasswordReType);
        else
            UiHelper.setEditTextInvalid(getActivity(), etPasswordReType);
    }
}
