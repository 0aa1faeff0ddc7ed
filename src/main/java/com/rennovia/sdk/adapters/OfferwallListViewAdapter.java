/*
 * Backs a list of offers, each a JSONObject, with rows inflated from one layout and reused through
 * a ViewHolder kept in each row's tag. getView fills the text fields from the offer's JSON. For a
 * row with no cache slot, it also starts a background thumbnail download. onPostExecute stores the
 * bitmap in offersCache, and sets it on the ImageView only if the listener reports the row visible
 * and the view's tag still holds that position. offersCache is indexed by row position and sized
 * to the data list, so notifyDataSetChanged rebuilds it empty. Drawing the last row while its slot
 * is empty also tells the listener the bottom was reached.
 */
package com.rennovia.sdk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennovia.sdk.R;
import com.rennovia.sdk.views.FontSubTextView;
import com.rennovia.sdk.views.FontTextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferwallListViewAdapter extends ArrayAdapter<JSONObject> {

	private Context context;
	/**
	 * The same list handed to ArrayAdapter; getView and notifyDataSetChanged read its size and
	 * items directly.
	 */
	private ArrayList<JSONObject> data;
	private String currency;
	/**
	 * One slot per row position, set only by a successful download and reused when the row is
	 * drawn again.
	 */
	private OfferCache[] offersCache;

	private OnListViewScrolledToBottomListener listener;

	/**
	 * Holder of the row most recently drawn by getView, reassigned on each call.
	 */
	private ViewHolder holder;

	public OfferwallListViewAdapter(Context context, String currency, ArrayList<JSONObject> data, OnListViewScrolledToBottomListener listener) {
		super(context, R.layout.piraya_offerwall_item, data);

		this.context = context;
		this.currency = currency;
		this.data = data;
		this.listener = listener;
		// Sized to the list as given; rows added later need notifyDataSetChanged to grow the array
		// before getView reads their slot.
		this.offersCache = new OfferCache[data.size()];
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// A new empty array drops every cached bitmap, so each row downloads its thumbnail again
		// when next drawn; a download still running stores into the new array if its position
		// fits.
		this.offersCache = new OfferCache[data.size()];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated and its child views looked up once; recycled rows take them back
		// from the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.piraya_offerwall_item, parent, false);

			holder = new ViewHolder();

			holder.imageViewOffer = (ImageView) convertView.findViewById(R.id.imageViewOffer);
			holder.textViewOfferTitle = (FontTextView) convertView.findViewById(R.id.textViewOfferTitle);
			holder.textViewOfferType = (FontSubTextView) convertView.findViewById(R.id.textViewOfferType);
			holder.textViewOfferTeaser = (FontSubTextView) convertView.findViewById(R.id.textViewOfferTeaser);
			holder.offerLink = (TextView) convertView.findViewById(R.id.offerLink);
			holder.textViewOfferPayout = (FontTextView) convertView.findViewById(R.id.textViewOfferPayout);
			holder.textViewOfferCurrency = (FontSubTextView) convertView.findViewById(R.id.textViewOfferCurrency);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			JSONObject offer = data.get(position);
			// The row this view shows now, checked when a download for it finishes.
			holder.imageViewOffer.setTag(position);

			// Each getString throws JSONException on a missing key; the catch below then skips the
			// remaining fields and the thumbnail, and the row is returned with what was already
			// set.
			holder.textViewOfferTitle.setText(offer.getString("title"));
			holder.textViewOfferTeaser.setText(offer.getString("teaser"));
			holder.offerLink.setText(offer.getString("link"));
			holder.textViewOfferPayout.setText(offer.getString("payout"));
			holder.textViewOfferCurrency.setText(currency);

			// Joins each type's readable name with single spaces, e.g. readable values Install and
			// Free give "Install Free"; an empty array leaves the label empty.
			JSONArray offer_types = offer.getJSONArray("offer_types");
			String offer_type = "";

			for (int i = 0; i < offer_types.length(); i++) {
				offer_type += offer_types.getJSONObject(i).getString("readable");

				if (i < offer_types.length() - 1) {
					offer_type += " ";
				}
			}

			holder.textViewOfferType.setText(offer_type);

			String url = offer.getJSONObject("thumbnail").getString("hires");

			// The slot is filled only in onPostExecute after a successful download, so until then
			// each call for this row starts another download.
			if (offersCache[position] == null) {
				OfferCache cache = new OfferCache();
				cache.setLoaded(false);
				cache.setURL(url);
				cache.setPosition(position);
				cache.setImageView(holder.imageViewOffer);
				// Clears any bitmap a recycled view still shows from its previous row.
				cache.getImageView().setImageBitmap(null);

				new AsyncDownloadImage().execute(cache);

				// The last row counts as reached only while its slot is empty, so the listener
				// fires when that row is drawn before its thumbnail is cached.
				if (position == data.size() - 1) {
					listener.onListViewScrolledToBottom();
				}
			}
			else {
				// A slot is stored only after setLoaded(true), so this shows the cached bitmap
				// without a new download.
				if (offersCache[position].isLoaded()) {
					holder.imageViewOffer.setImageBitmap(offersCache[position].getImage());
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Downloads one thumbnail off the UI thread and hands it back in onPostExecute on the UI
	 * thread; each instance serves a single OfferCache.
	 */
	private class AsyncDownloadImage extends AsyncTask<OfferCache, Void, Bitmap> {

		OfferCache offerImage;

		@Override
		protected Bitmap doInBackground(OfferCache... params) {
			// Only the first argument is used; getView passes exactly one.
			offerImage = params[0];
			Bitmap image = null;

			try {
				URL image_url = new URL(offerImage.getURL());
				// Every thumbnail is scaled to 175x175 without filtering, whatever the source
				// size. Content that is no image decodes to null and is left unscaled.
				InputStream in = image_url.openConnection().getInputStream();
				try {
					Bitmap decoded = BitmapFactory.decodeStream(in);
					if (decoded != null) {
						image = Bitmap.createScaledBitmap(decoded, 175, 175, false);
					}
				}
				finally {
					in.close();
				}
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			// Null when the URL is malformed, the fetch fails or the content is no image.
			// onPostExecute then leaves the cache slot empty.
			return image;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			if (result != null) {
				offerImage.setImage(result);
				offerImage.setLoaded(true);

				// The captured ImageView may have been recycled for another row by now, so the
				// bitmap is applied only if this position is visible and the view still shows it.
				if (listener.onIsPositionVisible(offerImage.getPosition())
						&& Integer.valueOf(offerImage.getPosition()).equals(offerImage.getImageView().getTag())) {
					offerImage.getImageView().setImageBitmap(result);
				}

				// A cache rebuilt smaller while this download ran has no slot for it.
				if (offerImage.getPosition() < offersCache.length) {
					offersCache[offerImage.getPosition()] = offerImage;
				}
			}
		}
	}

	/**
	 * Record of one row's download: the URL and position it was started for, the ImageView it
	 * targets, and the bitmap once loaded.
	 */
	private class OfferCache {
		private Bitmap image;
		private int position;
		private String url;
		private ImageView imageView;
		private boolean is_loaded;

		public void setImage(Bitmap image) {
			this.image = image;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public void setURL(String url) {
			this.url = url;
		}

		public void setImageView(ImageView imageView) {
			this.imageView = imageView;
		}

		public void setLoaded(boolean state) {
			is_loaded = state;
		}

		public boolean isLoaded() {
			return is_loaded;
		}

		public Bitmap getImage() {
			return image;
		}

		public int getPosition() {
			return position;
		}

		public String getURL() {
			return url;
		}

		public ImageView getImageView() {
			return imageView;
		}
	}

	/**
	 * onIsPositionVisible decides whether a finished download may touch its view;
	 * onListViewScrolledToBottom is called from getView on the UI thread.
	 */
	public interface OnListViewScrolledToBottomListener {
		boolean onIsPositionVisible(int position);

		void onListViewScrolledToBottom();
	}

	/**
	 * Child views of one inflated row, stored in the row's tag so a recycled row skips
	 * findViewById.
	 */
	private static class ViewHolder {
		ImageView imageViewOffer;
		FontTextView textViewOfferPayout;
		FontSubTextView textViewOfferCurrency;
		FontTextView textViewOfferTitle;
		FontSubTextView textViewOfferType;
		FontSubTextView textViewOfferTeaser;
		TextView offerLink;
	}
}
