/*
 * Binds FacebookUser items into rows inflated from the layout passed to the constructor, reusing
 * convertView when the list supplies one. Header rows get a bold 20sp name and no invite button.
 * Other rows get a normal 16sp name, and their invite button shows only when the user's Installed
 * flag is false. A tap passes the row position to the hosting context, which must implement
 * IFacebookInviteActivity.
 */
package com.zallavio.wordsinapic.sweden.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.activities.IFacebookInviteActivity;
import com.zallavio.wordsinapic.sweden.models.FacebookUser;

import java.util.List;

/**
 * Rows of Facebook friends; an entry with id "-1" is a section header.
 */
public class FacebookUserAdapter extends ArrayAdapter<FacebookUser> {
	private int layout;

	public FacebookUserAdapter(Context context, int layout, List<FacebookUser> users) {
		super(context, layout, users);
		this.layout = layout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}

		FacebookUser user = getItem(position);
		boolean header = "-1".equals(user.UserId);
		TextView name = (TextView) row.findViewById(R.id.facebookUser_name);
		name.setText(user.Name);
		name.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
		// Sizes are in scaled pixels, so they follow the device's font-size setting.
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, header ? 20 : 16);

		Button inviteButton = (Button) row.findViewById(R.id.facebookUser_inviteButton);
		// Visibility is set on every bind in both directions, because a recycled row may still
		// carry the state of the item it showed before.
		inviteButton.setVisibility(header || user.Installed ? View.GONE : View.VISIBLE);
		// A new listener replaces the recycled one on each bind, so the captured position always
		// matches the item shown.
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IFacebookInviteActivity) getContext()).InviteUser(position);
			}
		});
		return row;
	}
}
