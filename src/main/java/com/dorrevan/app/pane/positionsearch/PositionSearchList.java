/*
 * Shows a pick list of three position search kinds and passes the chosen search back to whichever
 * screen started this one. Tapping a row starts PositionSearchTabsActivity for a result, with
 * request code 34 and the row index as the "SEARCH_TYPE" extra. When that activity returns
 * RESULT_OK, onActivityResult hands the same result code and data to this activity's caller and
 * finishes. The Up button finishes with RESULT_CANCELED instead.
 */
package com.dorrevan.app.pane.positionsearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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

import logging.Logger;

public class PositionSearchList extends AppCompatActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Logger.log("PositionSearchList.onActivityResult(): called: request: " + requestCode + " result:" + resultCode + " data:" + data);

        switch (requestCode) {

            // Only request 34, the code used in onItemClick, is handled, and other codes are
            // ignored. A result other than RESULT_OK leaves the list open so another row can be
            // picked.
            case 34: {

                Logger.log("PositionSearchList.onActivityResult():  checking resultCode..." + resultCode + " " + (resultCode == RESULT_OK));

                if (resultCode == RESULT_OK) {

                    setResult(resultCode, data);
                    finish();

                }

                break;

            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // EdgeToEdge.enable runs before super.onCreate; the insets listener set at the end then
        // hands the insets to WindowInsetsHelper for the toolbar and the list.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_position_search_select);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() has a value here because setSupportActionBar was just given the
        // toolbar; the Up arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.position_search_select_list);

        // Row order is 0 sun, 1 moon, 2 Milky Way center, which matches the SearchType values 0 to
        // 2 and the icon choice in getView.
        List<String> data = new ArrayList<>();
        data.add(getString(R.string.act_details_sun));
        data.add(getString(R.string.act_details_moon));
        data.add(getString(R.string.milky_way_center));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            R.layout.list_item_single_title_with_image, R.id.text1, data) {

            @NonNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);

                ImageView icon = view.findViewById(R.id.image1);

                // Every row sets its own image and rotation, since recycled views would otherwise
                // keep an old icon or angle.
                icon.setRotation(0f);
                if (position == 0) {

                    icon.setImageResource(R.drawable.sun_circle);

                } else if (position == 1) {

                    icon.setImageResource(R.drawable.moon_full_256);

                } else if (position == 2) {

                    icon.setImageResource(R.drawable.milky_way_icon);
                    icon.setRotation(-73.0f);

                }

                return view;

            }

        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Logger.log("onItemClick()");

                Intent intent = new Intent(PositionSearchList.this, PositionSearchTabsActivity.class);
                // The raw list position is sent rather than a SearchType, so the started activity
                // receives 0, 1 or 2.
                intent.putExtra("SEARCH_TYPE", position);

                startActivityForResult(intent, 34);

            }

        });

        WindowInsetsHelper.applyDefaultBarColors(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            WindowInsetsHelper.applyTopInsetToToolbar(toolbar, insets);
            WindowInsetsHelper.applyBottomInsetToGroup(listView, insets);
            return insets;
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {

            case android.R.id.home: {

                // RESULT_CANCELED with no data lets the caller tell a backed-out pick apart from a
                // passed-on RESULT_OK.
                setResult(RESULT_CANCELED, null);

                finish();
                break;

            }

        }

        // Returns true for every item, including any not handled above.
        return true;

    }

}
