/*
 * Builds and shows a dialog listing ways to invite friends. fetchInfo collects a Facebook entry
 * when the current user has a Facebook connection, plus each installed activity that handles a
 * text/plain SEND and whose package name contains a whitelisted fragment. InviteFriendsListAdapter
 * draws each entry as an icon and a label. A tap dismisses the dialog and either hands the message
 * to FacebookHelper.displayFriendInvite or starts a SEND intent aimed at the chosen package,
 * carrying the message and the email subject. The two color arguments tint the title, the close
 * button and the header backgrounds.
 */
package com.rennovia.sdk.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennovia.sdk.R;
import com.rennovia.sdk.sdk.PirayaSDK;
import com.rennovia.sdk.views.FontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InviteFriendsHelper {
	
	/**
	 * Entry kinds: TYPE_INTENT entries send through an installed app's SEND activity, and
	 * TYPE_FACEBOOK opens the Facebook request dialog.
	 */
	private static final int TYPE_INTENT = 0;
	private static final int TYPE_FACEBOOK = 1;

	/**
	 * activity, title and message must be non-null, or a NullPointerException is thrown;
	 * emailSubject is passed on unchecked as the subject extra, and titleColor and headerColor are
	 * color ints.
	 */
	public static void showInviteFriendsDialog(final Activity activity, String title, final String message, final String emailSubject, int titleColor, int headerColor) {
		if(activity == null) {
			throw new NullPointerException("Context cannot be null");
		}
		
		if(title == null) {
			throw new NullPointerException("Title cannot be null");
		}
		
		if(message == null) {
			throw new NullPointerException("Message cannot be null");
		}
		
		final Dialog dialog = new Dialog(activity);
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.piraya_dialog_invite_friends);
        
        TextView btnCloseDialog = (TextView) dialog.findViewById(R.id.btnCloseDialog);
        btnCloseDialog.setTextColor(titleColor);
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TrackingHelper.getInstance().trackAction("usr_close_inv_friend");
				dialog.dismiss();
			}
		});

        FontTextView textViewTitle = (FontTextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(title);
        textViewTitle.setTextColor(titleColor);
        
        RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(R.id.mainLayout);
        mainLayout.setBackgroundColor(headerColor);
        
        RelativeLayout topLayoutInviteFriends = (RelativeLayout) dialog.findViewById(R.id.topLayoutInviteFriends);
        topLayoutInviteFriends.setBackgroundColor(headerColor);
        
        RelativeLayout layoutNoActionsAvailable = (RelativeLayout) dialog.findViewById(R.id.layoutNoActionsAvailable);
        ListView listViewInviteFriends = (ListView) dialog.findViewById(R.id.listViewInviteFriends);

        // fetch data for the list
    	final ArrayList<InviteFriendsListItem> list = fetchInfo(activity);
    	// An empty list shows the no-actions placeholder instead of the list; INVISIBLE rather
    	// than GONE keeps each hidden view's layout space.
    	if(list.size() > 0) {
    		listViewInviteFriends.setAdapter(new InviteFriendsListAdapter(activity, list));
    		
    		layoutNoActionsAvailable.setVisibility(RelativeLayout.INVISIBLE);
    		listViewInviteFriends.setVisibility(ListView.VISIBLE);
    	} else {
    		layoutNoActionsAvailable.setVisibility(RelativeLayout.VISIBLE);
    		listViewInviteFriends.setVisibility(ListView.INVISIBLE);
    	}

    	listViewInviteFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			dialog.dismiss();

    			// get item
    			InviteFriendsListItem inviteFriendsListItem = list.get(position);

    			if(inviteFriendsListItem.getType() == TYPE_FACEBOOK) {
    				FacebookHelper.displayFriendInvite(activity, message);
    			} else if(inviteFriendsListItem.getType() == TYPE_INTENT) {
    				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    				intent.setType("text/plain");
    				// Setting the package sends the intent straight to the chosen app rather than
    				// through a chooser.
    				intent.setPackage(inviteFriendsListItem.app_package);
    				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
    				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
    				activity.startActivity(intent);
    			}
    		}
    	});

    	TrackingHelper.getInstance().trackAction("usr_shw_inv_friend");
    	dialog.show();
	}
		
	private static ArrayList<InviteFriendsListItem> fetchInfo(Activity activity) {
		// init whitelist of package names
		List<String> allowedApps = Arrays.asList(new String[] { "mms", "android.talk", "com.whatsapp", "android.gm" });
		
		PackageManager pm = activity.getPackageManager();
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		
		// The Facebook entry, when present, comes first, followed by matching apps in the order
		// PackageManager returned them.
		ArrayList<InviteFriendsListItem> filteredList = new ArrayList<InviteFriendsListItem>();
		
		// include facebook invite, if user is authenticated by facebook
		if(PirayaSDK.getUser().getConnections() != null) {
			if(PirayaSDK.getUser().getConnections().hasFacebook()) {
				InviteFriendsListItem inviteFriendsListItem = new InviteFriendsListItem(TYPE_FACEBOOK);
				inviteFriendsListItem.label = "Facebook";
				inviteFriendsListItem.icon = activity.getResources().getDrawable(R.drawable.fb_invite);
				
				filteredList.add(inviteFriendsListItem);
			}
		}
		
		for(ResolveInfo resolveInfo : list) {
			boolean isAllowed = false;
			
			for(String packageName : allowedApps) {
				// Substring test: for example, a package named a.b.android.gm.c would pass because
				// it contains "android.gm".
				if(resolveInfo.activityInfo.packageName.contains(packageName)) {
					isAllowed = true;
					break;
				}
			}
			
			if(isAllowed) {
				// One entry per resolved activity, so an app with two matching SEND activities
				// shows up twice with the same package.
				filteredList.add(new InviteFriendsListItem(activity, TYPE_INTENT, resolveInfo));
			}
		}
		
		return filteredList;
	}
	
	/**
	 * One row of the dialog: type picks the click action, app_package is set only for intent
	 * entries, and icon and label fill the row.
	 */
	private static class InviteFriendsListItem {
		private int type;
		
		private String app_package;
		private Drawable icon;
		private String label;
		
		public InviteFriendsListItem(int type) {
			this.type = type;
		}
		
		/**
		 * Reads the package, icon and label from the resolved activity once, when the entry is
		 * built.
		 */
		public InviteFriendsListItem(final Context context, int type, ResolveInfo resolveInfo) {
			this.type = type;
			this.app_package = resolveInfo.activityInfo.packageName;
			
			PackageManager pm = context.getPackageManager();
			this.icon = resolveInfo.loadIcon(pm);
			this.label = String.valueOf(resolveInfo.loadLabel(pm));
		}
		
		public int getType() {
			return type;
		}
	}
	
	/**
	 * Keeps its own reference to the item list so getView can read the icon and label for each
	 * position.
	 */
	private static class InviteFriendsListAdapter extends ArrayAdapter<InviteFriendsListItem> {

		ArrayList<InviteFriendsListItem> data;

        public InviteFriendsListAdapter(Context context, ArrayList<InviteFriendsListItem> data) {
            super(context, R.layout.piraya_invite_friends_item, data);
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View row = convertView;
            // A recycled row is reused, and a new one is inflated only when none is offered; both
            // cases are then bound with the current item's icon and label.
            if(row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                row = inflater.inflate(R.layout.piraya_invite_friends_item, parent, false);
            }

            ImageView imageViewIcon = (ImageView) row.findViewById(R.id.imageViewIcon);
            FontTextView textViewAppName = (FontTextView) row.findViewById(R.id.textViewAppName);

            InviteFriendsListItem inviteFriendsListItem = data.get(position);

            imageViewIcon.setImageDrawable(inviteFriendsListItem.icon);
            textViewAppName.setText(inviteFriendsListItem.label);
            return row;
        }
	}
}
