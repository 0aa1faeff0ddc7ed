package com.rennovia.sdk.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.rennovia.sdk.PirayaActivity;
import com.rennovia.sdk.R;
import com.rennovia.sdk.api.PirayaApi;
import com.rennovia.sdk.api.PirayaJSONObjects;
import com.rennovia.sdk.fragmentmanager.PirayaFragmentManager;
import com.rennovia.sdk.helper.SuperHelper;
import com.rennovia.sdk.helper.TrackingHelper;
import com.rennovia.sdk.models.PirayaUserModel;
import com.rennovia.sdk.responses.ErrorResponse;
import com.rennovia.sdk.sdk.PirayaSDK;

/**
 * Fragment that shows the fields that are needed to perform an email/password login
 *
 */
public class LoginFragment extends Fragment implements IPirayaFragment {

    /** EditText for the email address **/
    EditText etEmail;
    /** EditText for the password **/
    EditText etPassword;
    /** Loading bar, shows when something is loading **/
    LinearLayout pbLoading;

    /**
     * When on the device backbutton is pressed, track this
     */
    @Override
    public void onBackButton() {
        TrackingHelper.getInstance().trackAction("usr_login_back");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TrackingHelper.getInstance().trackAction("usr_login_screen");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.piraya_fragment_login, container, false);

        etEmail = (EditText) view.findViewById(R.id.etLoginEmail);
        etPassword = (EditText) view.findViewById(R.id.etLoginPassword);

        Button btnContinue = (Button) view.findViewById(R.id.btnLoginContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TrackingHelper.getInstance().trackAction("usr_login_logs_in");

                boolean isValid = true;
                String errorMessage = "";
                String errorTitle = "";

                //Check if both fields have been filled in
                if (etEmail.getText().toString().equals("")) {
                    isValid = false;
                    errorTitle = getString(R.string.no_email);
                    errorMessage = getString(R.string.all_fields_are_compulsory);
                }

                // When both fields are empty, this check runs second and its title replaces the
                // email title. The dialog then names the missing password. Only exact empty
                // strings fail; whitespace passes.
                if (etPassword.getText().toString().equals("")) {
                    isValid = false;
                    errorTitle = getString(R.string.no_password);
                    errorMessage = getString(R.string.all_fields_are_compulsory);
                }

                //Start the asyncTask or show a dialog if the input is invalid
                if (isValid) {
                    // The task takes no arguments; it reads both fields itself when it runs.
                    new AsyncLoginUser().execute();
                } else {
                    SuperHelper.showErrorDialog(getActivity(), errorTitle, errorMessage);
                }
            }
        });

        Button btnPasswordReset = (Button) view.findViewById(R.id.btnLoginResetPassword);
        btnPasswordReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackingHelper.getInstance().trackAction("usr_login_pw");
                // The reset screen is prefilled with whatever is in the email field, which may be
                // empty.
                PirayaFragmentManager.startPasswordResetFragment(getActivity(), etEmail.getText().toString());
            }
        });

        // llLogin is the loading layout. It stays hidden until a login request starts.
        pbLoading = (LinearLayout) view.findViewById(R.id.llLogin);

        //Don't show the loading bar yet
        pbLoading.setVisibility(View.GONE);

        PirayaUserModel user = PirayaSDK.getUser();
        // The flag is set before the dialog is shown, so the warning appears once per user object.
        // It is set in memory only and is not saved here.
        if (user != null && user.isGuest() && !user.isGotWarned()) {
            user.setGotWarnedAboutAccountLoose(true);
            showLooseGuestAccountDialog();
        }

        return view;
    }

    /**
     * Shows a dialog that asks user to convert a guest account, because logging in without transformation will delete information about the current account
     */
    public void showLooseGuestAccountDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.are_you_sure);
        alertDialogBuilder.setMessage(R.string.logging_in_with_a_different_account_will_permanently_delete_all_your_progress_from_you_guest_account_we_recommend_registering_your_guest_account_before_continuing).setCancelable(false).setPositiveButton(getString(R.string.register), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Needs a stored session, because its access token is read directly.
                PirayaFragmentManager.startAccountTransferFragment(getActivity(), PirayaSDK.getSession(getActivity()).getAccessToken());
            }
        }).setNegativeButton(getString(R.string._continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * AsyncTask that logs in the user with its email and password
     * <p/>
     * URL: https://[server]/auth/
     */
    private class AsyncLoginUser extends AsyncTask<String, Void, PirayaApi.ResponseObject> {

        @Override
        protected void onPreExecute() {
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected PirayaApi.ResponseObject doInBackground(String... params) {
            // Any exception in the request leaves this null, which onPostExecute answers with the
            // generic retry message.
            PirayaApi.ResponseObject serverResponse = null;
            try {
                String password = etPassword.getText().toString();
                String email = etEmail.getText().toString();
                PirayaApi api = new PirayaApi();
                serverResponse = api.sendRequest(PirayaJSONObjects.getEmailPasswordLoginJSONObject(email, password), "auth/");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(PirayaApi.ResponseObject response) {
            super.onPostExecute(response);
            try {
                // The loader is hidden first, so it is hidden even if handling the response
                // throws.
                pbLoading.setVisibility(View.GONE);
                // Type 0 is a server error with an ErrorResponse body. Type 1 is a successful
                // login. Type 2, or no response, gets a generic retry message. Other types are
                // ignored.
                switch (response == null ? PirayaApi.ResponseObject.TYPE_FAIL : response.getType()) {
                    case PirayaApi.ResponseObject.TYPE_ERROR:
                        ErrorResponse result = new Gson().fromJson(response.getJson().toString(), ErrorResponse.class);
                        SuperHelper.showErrorDialog(getActivity(), result);
                        break;
                    case PirayaApi.ResponseObject.TYPE_DATA:
                        TrackingHelper.getInstance().trackAction("usr_login_true");
                        PirayaActivity pirayaActivity = (PirayaActivity) getActivity();
                        // On success the activity takes over the response and finishes the login
                        // flow.
                        PirayaActivity.handleFinishResponse(pirayaActivity, response);
                        break;
                    case PirayaApi.ResponseObject.TYPE_FAIL:
                        SuperHelper.showErrorDialog(getActivity(), getString(R.string.unknown_error), getString(R.string.please_try_again));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
