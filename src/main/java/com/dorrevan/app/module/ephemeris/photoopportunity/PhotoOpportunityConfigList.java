/*
 * Shows a fixed list of three photo opportunity types, each with a label and an icon, and opens
 * PhotoOpportunityConfigActivity for the tapped entry. onCreate builds two parallel lists, one of
 * type ordinals and one of labels, and an adapter that picks each row's icon by its position. The
 * click handler maps the position back to a type, chooses a title for it and passes the title and
 * the ordinal as extras. Window insets pad the toolbar and the list.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.util.WindowInsetsHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoOpportunityConfigList extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_configure_opportunities_list);
		
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final ListView listView = (ListView) findViewById(R.id.photo_opportunity_configure_list);

		// Index order must match across typeValues, labels and the position branches in getView: 0
		// is full moon, 1 is crescent and 2 is Milky Way. A new type has to be added to all three
		// in the same order.
		final List<Integer> typeValues = new ArrayList<>();
		final PhotoOpportunity.OpportunityType fullMoonType = PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE;
		typeValues.add(fullMoonType.ordinal());
		final PhotoOpportunity.OpportunityType crescentMoonType = PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE;
		typeValues.add(crescentMoonType.ordinal());
		final PhotoOpportunity.OpportunityType milkyWayType = PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY;
		typeValues.add(milkyWayType.ordinal());

		final List<String> labels = new ArrayList<>();
		labels.add(PhotoOpportunityListFragment.getOpportunityTypeLabel(this,  fullMoonType) + ", " + getString(R.string.act_details_sun_set));
		labels.add(PhotoOpportunityListFragment.getOpportunityTypeLabel(this, crescentMoonType) + ", " + getString(R.string.act_details_sun_set));
		labels.add(PhotoOpportunityListFragment.getOpportunityTypeLabel(this, milkyWayType));

		ListAdapter la = new ArrayAdapter<String>(this, R.layout.list_item_single_title_with_image, R.id.text1, labels) {
			@NonNull
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The superclass fills text1 with the label. Each branch sets both the image and
				// the rotation, so a recycled row never keeps the previous row's tilt.
				View v = super.getView(position, convertView, parent);
				ImageView im1 = (ImageView)v.findViewById(R.id.image1);
				if (position == 0) {
					im1.setImageResource(R.drawable.moon_full_256);
					im1.setRotation(0);
				} else if (position == 1) {
					im1.setImageResource(R.drawable.moon_crescent);
					im1.setRotation(-33.0f);

				} else if (position == 2) {
					im1.setImageResource(R.drawable.milky_way_icon);
					im1.setRotation(-73.0f);
				}
				return v;
			}
		};
		
		listView.setAdapter(la);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		
				Intent intent = new Intent(PhotoOpportunityConfigList.this, PhotoOpportunityConfigActivity.class);
				// The row position selects the stored ordinal. For example, tapping row 1 yields
				// CRESCENT_MOON_AT_SUNRISE's ordinal, which is turned back into a type to choose
				// the title.
				PhotoOpportunity.OpportunityType type = PhotoOpportunity.OpportunityType.getTypeForValue(typeValues.get(position));
		
				// The sunrise and sunset variants share one title. The ordinal itself is forwarded
				// unchanged as "opportunityTypeOrdinal".
				switch (type) {
					case FULL_MOON_AT_SUNRISE :
					case FULL_MOON_AT_SUNSET :
						intent.putExtra("title", getString(R.string.moon_phase_full_moon));
						break;
						
					case CRESCENT_MOON_AT_SUNRISE:
					case CRESCENT_MOON_AT_SUNSET:
						intent.putExtra("title", getString(R.string.crescent_moon));
						break;
						
					case MILKY_WAY_CENTER_VISIBILITY:
						intent.putExtra("title", getString(R.string.milky_way_center_visibility_long));
						break;
						
					default:
						intent.putExtra("title", getString(R.string.total_darkness));
				}
				
				intent.putExtra("opportunityTypeOrdinal", typeValues.get(position));
		
				startActivity(intent);
		
			}
		});

		WindowInsetsHelper.applyDefaultBarColors(this);
		// The top inset is applied to the toolbar and the bottom inset to the list. The insets are
		// returned rather than consumed, so other views still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, insets) -> {
			WindowInsetsHelper.applyTopInsetToToolbar(myToolbar, insets);
			WindowInsetsHelper.applyBottomInsetToGroup(listView, insets);
			return insets;
		});
	}

	/**
	 * This returns true for every item, so no selection is passed on to the superclass. Only Up
	 * also reports RESULT_CANCELED and closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(AppCompatActivity.RESULT_CANCELED, null);
			finish();
		}
		return true;
	}
}
