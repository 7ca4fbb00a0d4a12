/*
 * Activity that lists three configurable opportunity types with an icon each. Tapping a row starts
 * PhotoOpportunityConfigActivity, passing a title and the type's ordinal as extras. The toolbar's
 * up button closes the list with RESULT_CANCELED.
 */
package com.dorrevan.lite.app.module.ephemeris.photoopportunity;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.lite.app.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * @see {@link PhotoOpportunityConfigActivity}
 */
public class PhotoOpportunityConfigList extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configure_opportunities_list);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The support action bar exists here because setSupportActionBar was just called with the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ListView listView = (ListView) findViewById(R.id.photo_opportunity_configure_list);

        // Index-aligned with opportunityTitles and with the position checks in getView. Adding or
        // reordering a row requires changing all three together.
        final List<Integer> opportunityOrdinals = new ArrayList<Integer>();

        opportunityOrdinals.add(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE.ordinal());
        opportunityOrdinals.add(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE.ordinal());
        opportunityOrdinals.add(PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY.ordinal());

        List<String> opportunityTitles = new ArrayList<String>();

        opportunityTitles.add(PhotoOpportunityListFragment.getOpportunityTypeName(this, PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE) +
                ", " + getString(R.string.act_details_sun_set));
        opportunityTitles.add(PhotoOpportunityListFragment.getOpportunityTypeName(this, PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE) +
                ", " + getString(R.string.act_details_sun_set));
        opportunityTitles.add(PhotoOpportunityListFragment.getOpportunityTypeName(this, PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                R.layout.list_item_single_title_with_image, R.id.text1, opportunityTitles) {
            @Override
            @NonNull
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass inflates or reuses list_item_single_title_with_image and puts the
                // title for this position into text1. A row at position 3 or later would keep
                // whatever image and rotation its recycled view already had.
                View rowView = super.getView(position, convertView, parent);

                ImageView imageView = (ImageView) rowView.findViewById(R.id.image1);

                // Every branch sets the rotation, so a recycled row does not keep an earlier row's angle.
                // Position 0 resets any rotation left on a view it reuses.
                if (position == 0) {
                    imageView.setImageResource(R.drawable.moon_phase_full);
                    imageView.setRotation(0);
                } else if (position == 1) {
                    imageView.setImageResource(R.drawable.moon_crescent);
                    imageView.setRotation(-33);
                } else if (position == 2) {
                    imageView.setImageResource(R.drawable.milky_way_icon);
                    imageView.setRotation(-73);
                }

                return rowView;
            }
        };

        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final Intent intent = new Intent(PhotoOpportunityConfigList.this, PhotoOpportunityConfigActivity.class);
                // Works because every OpportunityType value equals its ordinal. For example,
                // MILKY_WAY_CENTER_VISIBILITY has ordinal 4, which maps back to the same constant.
                final PhotoOpportunity.OpportunityType opportunityType = PhotoOpportunity.OpportunityType.getTypeForValue(opportunityOrdinals.get(position));

                String intentTitle;

                // Sunrise and sunset variants share a title string. Types not shown in this list
                // fall to the total-darkness title.
                switch (opportunityType) {

                    case FULL_MOON_AT_SUNRISE:
                    case FULL_MOON_AT_SUNSET:
                        intentTitle = getString(R.string.moon_phase_full_moon);
                        break;
                    case CRESCENT_MOON_AT_SUNRISE:
                    case CRESCENT_MOON_AT_SUNSET:
                        intentTitle = getString(R.string.crescent_moon);
                        break;
                    case MILKY_WAY_CENTER_VISIBILITY:
                        intentTitle = getString(R.string.milky_way_center_visibility_long);
                        break;
                    case TOTAL_DARKNESS:
                    default:
                        intentTitle = getString(R.string.total_darkness);
                        break;
                }

                // Extra keys are plain string literals, so anything reading them must use exactly
                // "title" and "opportunityTypeOrdinal".
                intent.putExtra("title", intentTitle);
                AnalyticsTracker.trackEvent("Action_PhotoOpportunity_Interaction");

                intent.putExtra("opportunityTypeOrdinal", opportunityOrdinals.get(position));

                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no menu selection reaches the superclass. Only home
        // closes the activity, and it reports RESULT_CANCELED with no data.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }

        return true;
    }
}
