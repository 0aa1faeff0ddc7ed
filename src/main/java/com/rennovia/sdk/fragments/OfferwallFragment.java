/*
 * Shows a paged list of offers fetched from the "offerwall/" endpoint, plus a support dialog.
 * onCreateView builds the views and starts the first request through getOfferwallData, which runs
 * AsyncOfferwallInitialization. Its result goes to handleOfferwallInitialization, which fills the
 * headers and support URL, appends offers to the shared offers list and advances offerwall_page.
 * Later pages are requested by the adapter when the list is scrolled to the bottom, and onResume
 * restarts from page 1 once an adapter exists. The loading flag and offerwall_page are the state
 * these calls share.
 */
package com.rennovia.sdk.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rennovia.sdk.R;
import com.rennovia.sdk.adapters.OfferwallListViewAdapter;
import com.rennovia.sdk.api.PirayaApi;
import com.rennovia.sdk.api.PirayaJSONObjects;
import com.rennovia.sdk.helper.SuperHelper;
import com.rennovia.sdk.helper.TrackingHelper;
import com.rennovia.sdk.responses.ErrorResponse;
import com.rennovia.sdk.views.FontSubTextView;
import com.rennovia.sdk.views.FontTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferwallFragment extends Fragment implements IPirayaFragment {

	private FontTextView textViewHeader;
	private FontSubTextView textViewSubHeader;

	private ListView listViewOfferwall;

	private LinearLayout layoutLoading;

	/**
	 * Backs the adapter directly: the same list object is handed to OfferwallListViewAdapter, so
	 * appending to it or clearing it, followed by notifyDataSetChanged, changes what the list view
	 * shows.
	 */
	private ArrayList<JSONObject> offers;

    private OfferwallListViewAdapter listViewAdapter;

    /**
     * Stays null until the first successfully parsed response, so the support button ignores taps
     * until then.
     */
    private String support_url = null;

    /**
     * Page number sent with the next request. It starts at 1 and is advanced only after a response
     * is parsed, so a page that failed is requested again with the same number.
     */
    private int offerwall_page = 1;
    // True while a page request runs, so the same page is not asked for twice.
    private boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingHelper.getInstance().trackAction("usr_shw_offerwall");
		View v = inflater.inflate(R.layout.piraya_fragment_offerwall, container, false);

		textViewHeader = (FontTextView) v.findViewById(R.id.textViewHeader);
		textViewSubHeader = (FontSubTextView) v.findViewById(R.id.textViewSubHeader);

		layoutLoading = (LinearLayout) v.findViewById(R.id.layoutLoading);

		listViewOfferwall = (ListView) v.findViewById(R.id.listViewOfferwall);
		listViewOfferwall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TrackingHelper.getInstance().trackAction("usr_offer_click");
				// The target URL is read back from the row's offerLink text view, so the adapter
				// must write each offer's link into that view.
				TextView offerLink = (TextView) view.findViewById(R.id.offerLink);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(offerLink.getText()))));
			}
		});

		FontTextView btnCloseOfferwall = (FontTextView) v.findViewById(R.id.btnCloseOfferwall);
		btnCloseOfferwall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                TrackingHelper.getInstance().trackAction("usr_cls_offerwall");
				getActivity().finish();
			}
		});

		FontTextView btnSupport = (FontTextView) v.findViewById(R.id.btnSupport);
		btnSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (support_url==null) {
					return;
				}

				showSupportDialog();
			}
		});

		offers = new ArrayList<JSONObject>();

		getOfferwallData();

		return v;
	}

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only after a first page has been shown, because the adapter is created by the
        // first successful response. The onResume that directly follows onCreateView therefore
        // sends no second request. Clearing the list and resetting the page makes the reload start
        // again from page 1.
        if (listViewAdapter!=null && offers!=null) {
            offers.clear();
            offerwall_page = 1;
            getOfferwallData();
        }
    }

    /**
     * Kept in fields so the close button and WebViewSupportClient can still reach the dialog and
     * its main layout after showSupportDialog returns.
     */
    Dialog dialog;
    RelativeLayout layoutSupportMain;
    private void showSupportDialog() {
        TrackingHelper.getInstance().trackAction("usr_offerwall_shw_support");

		dialog = new Dialog(getActivity());
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.piraya_dialog_support);

		layoutSupportMain = (RelativeLayout) dialog.findViewById(R.id.layoutSupportMain);

		final WebView webViewSupport = (WebView) dialog.findViewById(R.id.webViewSupport);
		webViewSupport.setWebViewClient(new WebViewSupportClient());

		FontTextView btnTandC = (FontTextView) dialog.findViewById(R.id.btnTandC);
		btnTandC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                TrackingHelper.getInstance().trackAction("usr_shw_t&c");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://offers-sdk.example/terms/")));
			}
		});

		FontTextView btnPrivacy = (FontTextView) dialog.findViewById(R.id.btnPrivacy);
		btnPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                TrackingHelper.getInstance().trackAction("usr_shw_privacy");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://offers-sdk.example/privacy/")));
			}
		});

		TextView btnCloseSupport = (TextView) dialog.findViewById(R.id.btnCloseSupport);
		btnCloseSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                TrackingHelper.getInstance().trackAction("usr_offerwall_cls_support");
				dialog.dismiss();
			}
		});

		FontTextView btnOpenSupport = (FontTextView) dialog.findViewById(R.id.btnOpenSupport);
		btnOpenSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                TrackingHelper.getInstance().trackAction("usr_offerwall_shw_pvdr_support");
				// support_url is non-null here, because the support button returns early until a
				// response has set it.
				webViewSupport.loadUrl(support_url);
			}
		});

		dialog.show();
	}

    private class WebViewSupportClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Any URL containing "/offers" closes the provider page and brings back the dialog's
			// main layout. Every other URL is loaded inside the same web view, which is shown in
			// place of the main layout.
			if (url.contains("/offers")) {
                TrackingHelper.getInstance().trackAction("usr_offerwall_cls_pvdr_support");

				view.setVisibility(View.GONE);
				layoutSupportMain.setVisibility(View.VISIBLE);

			} else {
				view.setVisibility(View.VISIBLE);
				layoutSupportMain.setVisibility(View.GONE);
				view.loadUrl(url);
			}

			// Returning true tells the WebView that the URL was handled here, so it does not load
			// it by itself; the else branch loads it explicitly.
			return true;
		}
	}

	@Override
	public void onBackButton() {
        TrackingHelper.getInstance().trackAction("usr_cls_offerwall");
	}

	public void getOfferwallData() {
		if (loading) return;
		loading = true;
		AsyncOfferwallInitialization offerwallInitialization = new AsyncOfferwallInitialization();
		offerwallInitialization.execute();
	}

	public boolean isPositionVisible(int position) {
		// Inclusive on both ends: with rows 3 to 7 on screen, positions 3 and 7 return true and
		// position 8 returns false.
		return (position >= listViewOfferwall.getFirstVisiblePosition() && position <= listViewOfferwall.getLastVisiblePosition());
	}

	private void handleOfferwallInitialization(PirayaApi.ResponseObject response) {
        try {
            // A missing key raises JSONException and a null part raises NullPointerException, and
            // both are caught below. Either one skips the page increment, so the same page is
            // asked for again. Offers appended before the failure stay in the list.
            JSONObject json = response.getJson().getJSONObject("result");
            String currency = json.getString("currency");

            textViewHeader.setText(json.getString("header"));
            textViewSubHeader.setText(json.getString("sub_header"));

            support_url = json.getString("support_url");

            JSONArray json_offers = json.getJSONArray("offers");
            for (int i=0; i<json_offers.length(); i++) {
                offers.add(json_offers.getJSONObject(i));
            }

            // Only the first parsed response creates the adapter; later pages append to the shared
            // list and just notify it.
            if (listViewAdapter==null) {
                // The adapter asks for the next page when scrolled to the bottom. Each such call
                // starts a request using the current page number, unless one is running.
                listViewAdapter = new OfferwallListViewAdapter(getActivity(), currency, offers, new OfferwallListViewAdapter.OnListViewScrolledToBottomListener() {
                    @Override
                    public void onListViewScrolledToBottom() {
                        getOfferwallData();
                    }

                    @Override
                    public boolean onIsPositionVisible(int position) {
                        return isPositionVisible(position);
                    }
                });
                listViewOfferwall.setAdapter(listViewAdapter);
            } else {
                listViewAdapter.notifyDataSetChanged();
            }

            offerwall_page++;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
	}

	private class AsyncOfferwallInitialization extends AsyncTask<String, Void, PirayaApi.ResponseObject> {

		@Override
		protected void onPreExecute() {
			layoutLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected PirayaApi.ResponseObject doInBackground(String... strings) {
			// Runs on a background thread and reads offerwall_page as it stands at that moment.
			return new PirayaApi().sendRequest(PirayaJSONObjects.getOfferwallInitializationObject(offerwall_page), "offerwall/");
		}

		@Override
		protected void onPostExecute(PirayaApi.ResponseObject responseObject) {
			super.onPostExecute(responseObject);
			layoutLoading.setVisibility(View.GONE);
			// Cleared before the result is looked at, so the next getOfferwallData call is
			// accepted whatever the result type was. Result types not handled by the switch only
			// hide the loading view.
			loading = false;

			switch (responseObject.getType()) {
				case PirayaApi.ResponseObject.TYPE_ERROR:
					ErrorResponse result =  new Gson().fromJson(responseObject.getJson().toString(), ErrorResponse.class);
                    // The error dialog appears only while offerwall_page is still 1, that is,
                    // while the first page is being requested. Errors on later pages are not
                    // shown.
                    if (offerwall_page==1) {
                        SuperHelper.showErrorDialog(getActivity(), result);
                    }
					break;
				case PirayaApi.ResponseObject.TYPE_DATA:
					handleOfferwallInitialization(responseObject);
					break;
			}
		}
	}
}
