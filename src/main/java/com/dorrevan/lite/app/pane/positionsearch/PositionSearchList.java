/*
 * Lists three search targets (sun, moon and Milky Way center), each with its icon. Tapping a row
 * opens PositionSearchTabsActivity with the row index as the "SEARCH_TYPE" extra, under request
 * code 34. When that screen returns RESULT_OK, this one passes the result and its Intent on to its
 * own caller and closes. The home button closes it with RESULT_CANCELED.
 */
package com.dorrevan.lite.app.pane.positionsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import annotations.NonNullValue;

import logging.Logger;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.lite.app.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class PositionSearchList extends AppCompatActivity {

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log("PositionSearchList.onActivityResult(): called: request: " + requestCode + " result:" + resultCode
				+ " data:" + data);

		// Only the request started in onItemClick is handled. Any other outcome, including a
		// cancel from the tabs screen, leaves this list open so another target can be picked.
		if (requestCode == 34) {
			Logger.log("PositionSearchList.onActivityResult():  checking resultCode..." + resultCode + " "
					+ (resultCode == Activity.RESULT_OK));
			if (resultCode == Activity.RESULT_OK) {
				setResult(resultCode, data);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_position_search_select);

		setSupportActionBar(
				(Toolbar) findViewById(R.id.toolbar));

		W().Y(true);

		ListView fill_list = (ListView) findViewById(R.id.position_search_select_list);

		// Row order must stay sun, moon, Milky Way center, for two reasons. getView picks icons by
		// position, and the click handler sends that position, which lines up with SearchType
		// codes 0 to 2.
		List<String> searchOptions = new ArrayList<String>();
		searchOptions.add(getString(R.string.act_details_sun));
		searchOptions.add(getString(R.string.act_details_moon));
		searchOptions.add(getString(R.string.milky_way_center));

		fill_list.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_single_title_with_image,
				R.id.text1,
				searchOptions) {
			@Override
			public @NonNullValue View getView(int position,
					View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ImageView image = ((ImageView) view.findViewById(R.id.image1));
				image.setRotation(0.0f);
				switch (position) {
				case 0:
					image.setImageResource(R.drawable.sun_circle);
					break;
				case 1:
					image.setImageResource(R.drawable.moon_phase_full);
					break;
				case 2:
					image.setImageResource(R.drawable.milky_way_icon);
					// The Milky Way icon is rotated to its intended angle; the view is recycled,
					// so the rotation is reset above for the other rows.
					image.setRotation(-73.0f);
					break;
				}

				return view;
			}
		});

		fill_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.log("onItemClick()");
				Intent newPhotoOpportunityScreenIntent = new Intent(PositionSearchList.this,
						PositionSearchTabsActivity.class);
				// The raw row index is sent rather than a SearchType, so reordering rows changes
				// the value sent for each target.
				newPhotoOpportunityScreenIntent.putExtra("SEARCH_TYPE",
						position);
				AnalyticsTracker.trackEvent("Action_PositionSearch_Interaction");
				startActivityForResult(newPhotoOpportunityScreenIntent, 34);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED, null);
			finish();
			return true;
		}
		// Every menu item reports itself as handled, including items other than home, which then
		// do nothing.
		return true;
	}

}
