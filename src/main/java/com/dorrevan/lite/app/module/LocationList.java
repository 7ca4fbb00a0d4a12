/*
 * Shows the saved locations from LocationService as a multi-select list, and lets the user open,
 * edit, share, export, delete or import them. onCreate builds a SimpleAdapter over the location
 * maps, and its getView also reads the matching LocationItem by the same position, so both lists
 * must keep one order. Tapping a row returns that location's time to the caller. Long-press
 * selection runs through the modal action-mode callback, and each row's more button briefly
 * reveals share, edit and delete buttons. A KML/KMZ file chosen in the document picker is imported
 * and then the list is reloaded; AppServices can also trigger a reload, but only between onResume
 * and onPause.
 */
package com.dorrevan.lite.app.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pririlix.sunsurveyorlite.R;
import com.pririlix.sunsurveyorcore.services.LocationException;
import com.pririlix.sunsurveyorcore.services.LocationItem;
import com.pririlix.sunsurveyorcore.services.LocationService;
import com.dorrevan.lite.app.AnalyticsTracker;
import com.dorrevan.lite.app.AppConfig;
import com.dorrevan.lite.app.services.AppServices;
import com.dorrevan.lite.app.util.IntentImportHelper;
import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dialog.AlertDialogBuilder;

/**
 * Activity behind the location list; it also acts as an AppServices listener so other parts of the
 * app can ask it to refresh.
 */
@SuppressLint("NewApi")
public class LocationList extends AppCompatActivity implements AppServices.Listener
{
    /**
     * Item ids for the long-press context menu; onCreateContextMenu adds items with these ids and
     * onContextItemSelected switches on them.
     */
    private static final int ID_EXPORT_MENU = 3;
    private static final int ID_DELETE_MENU = 1;
    /**
     * Parallel to locationViewIds: the map value under key i is bound to view i, so "name" fills
     * location_list_name, "coords" fills location_list_coords and "notes" fills
     * location_list_notes.
     */
    private static final String[] locationKeys = new String[] { "name", "coords", "notes" };
    private static final int[] locationViewIds = new int[] { R.id.location_list_name, R.id.location_list_coords, R.id.location_list_notes };
    /**
     * Request code given to startActivityForResult by the file picker; onActivityResult only
     * handles results carrying this code.
     */
    private final static int REQUEST_OPEN_DOCUMENT = 711;

    private ListView listView;
    private ActionMode actionMode;

    private TextView noneTextView;
    /**
     * Rows for the adapter, one map per location. It stays null if the first load in onCreate
     * throws.
     */
    private List<HashMap<String, String>> locations;
    private SimpleAdapter adapter;
    /**
     * Created with the activity on the UI thread, so delayed runnables posted here change row
     * views on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Opens the system document picker for a single openable file; the result comes back in
     * onActivityResult under REQUEST_OPEN_DOCUMENT.
     */
    private void launchFilePicker() {
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a file (as opposed to a list
        // of contacts or timezones).
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Accept any type, narrowed down to KML/KMZ and XML documents by the extra MIME types.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/vnd.google-earth.kml+xml",
                "application/vnd.google-earth.kmz",
                "text/xml",
                "application/xml",
                "application/kml",
                "application/kmz"
        });
        startActivityForResult(intent, REQUEST_OPEN_DOCUMENT);
    }

    /**
     * Drives the selection mode of the CHOICE_MODE_MULTIPLE_MODAL list. The title counts checked
     * rows, and every check change re-renders the rows so getView swaps the more button for check
     * marks.
     */
    private ActionMode.Callback multiChoiceListener = new AbsListView.MultiChoiceModeListener()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_locations_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Sets a title such as "2 / 5" when two of five rows are checked; with none checked it
            // falls back to the activity name.
            int checked = listView.getCheckedItemCount();
            if (checked > 0)
            {
                mode.setTitle(checked + " / " + listView.getCount());
            }
            else
            {
                mode.setTitle(getResources().getString(R.string.activity_locations_name));
            }

            // Returning false tells the framework the menu itself was not changed; only the title
            // was.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.menu_locations_context_delete:
                    int checked = listView.getCheckedItemCount();
                    if (checked > 0)
                    {
                        // The checked array is cloned because finishing the action mode clears the
                        // list's choices. The dialog keeps its own snapshot of positions while it
                        // waits for the user.
                        confirmDeletion(listView.getCheckedItemPositions().clone(), mode);
                    }
                    return true;
                case R.id.menu_locations_context_export:
                    checked = listView.getCheckedItemCount();
                    if (checked > 0)
                    {
                        // Cloned for the same reason as for delete: the export dialog runs after
                        // the action mode may already be gone.
                        exportSelectedLocations(listView.getCheckedItemPositions().clone(), mode);
                    }
                    return true;
                case R.id.menu_locations_select_all:
                    int count = listView.getCount();
                    // Checks every row one by one; each call fires onItemCheckedStateChanged,
                    // which updates the title and redraws the rows.
                    for (int i = 0; i < count; i++)
                    {
                        listView.setItemChecked(i, true);
                    }
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Finishing the mode, by the done button or by mode.finish() in a dialog, lands here.
            actionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
        {
            mode.setTitle(listView.getCheckedItemCount() + " / " + listView.getCount());
            // Redraws all rows, so that getView switches between the check indicator and the more
            // button as the checked count goes to or from zero.
            LocationList.this.adapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns the tapped location to the caller as the string form of its time under
     * "LocationTime", then closes. The position indexes the LocationService list directly. If
     * reading the locations throws, the result is still RESULT_OK but without the extra.
     */
    private void openLocation(int position)
    {
        Intent intent = new Intent();
        try
        {
            intent.putExtra("LocationTime", LocationService.getLocations("/Android/data/com.example.sunsurveyorlite/files").get(position).getTime().toString());
        }
        catch (LocationException e)
        {
            e.printStackTrace();
        }

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Asks before deleting the given positions. With exactly one key in the array (as with the row
     * delete button) the title names that location, e.g. Delete "Home"?; otherwise it is the
     * generic delete question.
     */
    private void confirmDeletion(final SparseBooleanArray checked, final ActionMode mode)
    {
        int count = checked.size();
        String delLocationsMessage = this.getResources().getString(R.string.dialog_gen_delete) + "?";
        if (count == 1)
        {
            int position = checked.keyAt(0);
            // If the lookup throws, the generic title set above is kept and the dialog is still
            // shown.
            try
            {
                LocationItem location = LocationService.getLocations("/Android/data/com.example.sunsurveyorlite/files").get(position);
                delLocationsMessage = this.getResources().getString(R.string.dialog_gen_delete) + " \"" + location.name + "\"?";
            }
            catch (LocationException e)
            {
            }
        }
        Dialog delLocationDialog = new AlertDialogBuilder(this)
                .setTitle(delLocationsMessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {public void onClick(DialogInterface d, int w) { d.dismiss(); }})
                .setPositiveButton(R.string.dialog_gen_delete, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // mode is null when the request came from a row button rather than the
                        // action mode, so there is nothing to finish.
                        if (mode != null)
                        {
                            mode.finish();
                        }
                    }
                })
                .setCancelable(false)
                .create();
        delLocationDialog.setCanceledOnTouchOutside(false);
        delLocationDialog.show();
    }

    /**
     * Looks up the LocationItem at the list position and hands it to openLocationEditor; a load
     * failure is only logged.
     */
    private void editLocation(int position)
    {
        try
        {
            LocationItem location = LocationService.getLocations("/Android/data/com.example.sunsurveyorlite/files").get(position);
            openLocationEditor(this, location);
        }
        catch (LocationException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Delegates export of every saved location to IntentImportHelper; onOptionsItemSelected calls
     * it only when the adapter has rows.
     */
    private void exportAllLocations()
    {
        IntentImportHelper.exportAllLocations(this);
    }

    /**
     * Collects the LocationItems whose positions are set to true in checked, confirms the count,
     * then exports them. For example, with five locations and checked holding {1:true, 3:true},
     * items 1 and 3 are exported and the message shows 2.
     */
    private void exportSelectedLocations(final SparseBooleanArray checked, final ActionMode mode)
    {
        try
        {
            List<LocationItem> locations = LocationService.getLocations("/Android/data/com.example.sunsurveyorlite/files");
            final List<LocationItem> exportLocations = new ArrayList<>();
            for (int i = 0; i < locations.size(); i++)
            {
                // SparseBooleanArray.get returns false for absent keys and for keys stored as
                // false, so only rows that are actually checked are collected.
                if (checked.get(i))
                {
                    exportLocations.add(locations.get(i));
                }
            }

            final Dialog dialog = new AlertDialogBuilder(LocationList.this)
                    .setTitle(R.string.dialog_export_kml_title)
                    .setMessage(String.format(getResources().getString(R.string.dialog_export_kml_confirm), exportLocations.size()))
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface d, int w)
                        {
                            d.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.dialog_button_export_kml, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface d, int w)
                        {
                            d.dismiss();
                            // The list is captured before the dialog is shown, so the export uses
                            // the selection as it was when the dialog opened.
                            IntentImportHelper.exportLocations(LocationList.this, exportLocations);
                            if (mode != null)
                            {
                                mode.finish();
                            }
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        catch (LocationException e)
        {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public void openLocationEditor(final Activity context, final LocationItem location)
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker (any other result code) or some other request code is ignored.
        if (requestCode == REQUEST_OPEN_DOCUMENT && resultCode == Activity.RESULT_OK)
        {
            // The result data contains a URI for the document or directory that
            // the user selected.
            Uri uri = null;
            if (data != null)
            {
                uri = data.getData();
                ContentResolver contentResolver = getContentResolver();
                // Asks the content resolver for the document's MIME type and maps it to a file
                // extension. A KMZ document maps to an extension containing "kmz", which makes
                // isKmz true whatever type the intent reports.
                String mimeTypeCR = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri));
                boolean isKmz = (mimeTypeCR != null && mimeTypeCR.toLowerCase().contains("kmz"));

                Logger.log("LocationList.onActivityResult: " + uri.toString()
                        + " type: " + data.getType() + " mimeTypeCR: " + mimeTypeCR);
                // KMZ is chosen if either the intent's own type or the resolver-derived extension
                // says so. Everything else, including plain XML, goes to the KML importer.
                if ("application/vnd.google-earth.kmz".equals(data.getType()) || isKmz)
                {
                    IntentImportHelper.importKmz(this, data, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs after the import finishes, so the new locations are re-read
                            // into the list.
                            reloadLocations();
                        }
                    });
                }
                else
                {
                    IntentImportHelper.importKml(this, data, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            reloadLocations();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Removes the long-pressed row by its adapter position, re-reads the maps and tells
            // AppServices listeners that the locations changed. A failure is only logged and no
            // toast is shown.
            case ID_DELETE_MENU:
                try
                {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    LocationService.deleteLocation(info.position, "/Android/data/com.example.sunsurveyorlite/files");

                    locations = LocationService.getLocationMaps("/Android/data/com.example.sunsurveyorlite/files");
                    adapter.notifyDataSetChanged();
                    listView.invalidate();
                    AppServices.getInstance().notifyLocationsChanged();
                    Toast.makeText(this, R.string.confirmation_location_delete, Toast.LENGTH_SHORT).show();
                }
                catch (LocationException ex)
                {
                    ex.printStackTrace();
                }

                return true;
            case ID_EXPORT_MENU:
                // The context menu info carries the adapter position of the long-pressed row,
                // which exportLocation takes as the index of the location.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                IntentImportHelper.exportLocation(this, info.position);
                return super.onContextItemSelected(item);
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Large and xlarge screens show the activity as a floating, dimmed window sized from the
        // display, instead of full screen.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = this.getWindow().getAttributes();

            // In portrait the window takes 66% of the height, otherwise 85%. For a 1200x1920
            // portrait display: 1920*0.66 = 1267.2, cast to 1267.
            params.height = (int) ((displaymetrics.heightPixels > displaymetrics.widthPixels)
                    ? displaymetrics.heightPixels * 0.66
                    : displaymetrics.heightPixels * 0.85);
            // Portrait width is 95% on large screens and 80% on xlarge, while landscape is always
            // 66%. For 1200x1920 large: 1140; xlarge: 960; for 1920x1200 landscape: 1267.
            params.width = ((displaymetrics.heightPixels > displaymetrics.widthPixels)
                    ? (int) (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                    ? displaymetrics.widthPixels * 0.95
                    : displaymetrics.widthPixels * 0.8)
                    : (int) (displaymetrics.widthPixels * 0.66));

            params.alpha = 1.0f;
            params.dimAmount = 0.6f;
            this.getWindow().setAttributes(params);

            // The floating window shows no home button, while phones get the up arrow that
            // onOptionsItemSelected handles as finish.
            this.getSupportActionBar().setHomeButtonEnabled(false);
        }
        else
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_locations);

        noneTextView = (TextView) findViewById(R.id.locations_none_text);
        // Below Lollipop the empty-state text gets the list background color set by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            noneTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_list_background));
        }
        try
        {
            listView = (ListView) findViewById(R.id.locations_list_view);
            locations = LocationService.getLocationMaps("/Android/data/com.example.sunsurveyorlite/files");
            // The adapter binds the three map keys to their text views, and getView then sets the
            // visibility of the notes, buttons and check marks for each row.
            this.adapter = new SimpleAdapter(this, locations, R.layout.list_item_location, locationKeys, locationViewIds)
            {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent)
                {
                    final View view = super.getView(position, convertView, parent);
                    if (view != null)
                    {
                        try
                        {
                            // Reads the LocationItem at the same position as the map row, so this
                            // relies on getLocations and getLocationMaps keeping the same order.
                            String notes = LocationService.getLocations("/Android/data/com.example.sunsurveyorlite/files").get(position).notes;

                            // Notes that are null, empty or only whitespace hide the notes line
                            // entirely.
                            if (notes != null && !"".equals(notes.trim()))
                            {
                                view.findViewById(R.id.location_list_notes).setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                view.findViewById(R.id.location_list_notes).setVisibility(View.GONE);
                            }
                        }
                        catch (LocationException e)
                        {
                            e.printStackTrace();
                        }

                        // Recycled views may still show buttons from an earlier reveal, so every
                        // bind starts with the button row hidden.
                        view.findViewById(R.id.location_list_buttons).setVisibility(View.GONE);
                        // While any row is checked, every row shows a check state. The more button
                        // is made INVISIBLE rather than GONE, so it keeps its space and the layout
                        // does not shift.
                        if (listView.getCheckedItemCount() > 0)
                        {

                            view.findViewById(R.id.location_list_check_container).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.location_list_more_button).setVisibility(View.INVISIBLE);
                            boolean isChecked = listView.getCheckedItemPositions().get(position);

                            view.findViewById(R.id.location_list_check_on).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            view.findViewById(R.id.location_list_check_off).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                        }
                        else
                        {
                            view.findViewById(R.id.location_list_check_container).setVisibility(View.GONE);
                            view.findViewById(R.id.location_list_more_button).setVisibility(View.VISIBLE);
                            // Reveals the share, edit and delete buttons for this row and hides
                            // them again after 7500 ms (7.5 s), bringing the more button back.
                            view.findViewById(R.id.location_list_more_button).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    view.findViewById(R.id.location_list_more_button).setVisibility(View.INVISIBLE);
                                    view.findViewById(R.id.location_list_buttons).setVisibility(View.VISIBLE);
                                    handler.postDelayed(new Runnable()
                                    {
                                        public void run()
                                        {
                                            view.findViewById(R.id.location_list_more_button).setVisibility(View.VISIBLE);
                                            view.findViewById(R.id.location_list_buttons).setVisibility(View.GONE);
                                        }
                                    }, 7500);
                                }
                            });

                            view.findViewById(R.id.location_list_share_button).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Row buttons act on this row alone, so every check is cleared
                                    // first.
                                    int count = listView.getCount();
                                    for (int i = 0; i < count; i++)
                                    {
                                        listView.setItemChecked(i, false);
                                    }
                                    // A one-entry array ({position:true}) lets the row reuse the
                                    // multi-select export path. The null mode tells it there is no
                                    // action mode to finish.
                                    SparseBooleanArray sba = new SparseBooleanArray();
                                    sba.put(position, true);
                                    exportSelectedLocations(sba, null);
                                }
                            });
                            view.findViewById(R.id.location_list_edit_button).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    int count = listView.getCount();
                                    for (int i = 0; i < count; i++)
                                    {
                                        listView.setItemChecked(i, false);
                                    }
                                    editLocation(position);
                                }
                            });
                            view.findViewById(R.id.location_list_delete_button).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    int count = listView.getCount();
                                    for (int i = 0; i < count; i++)
                                    {
                                        listView.setItemChecked(i, false);
                                    }
                                    SparseBooleanArray sba = new SparseBooleanArray();
                                    sba.put(position, true);
                                    // Passing a single key makes the confirmation title name this
                                    // location.
                                    confirmDeletion(sba, null);
                                }
                            });
                        }
                    }
                    else
                    {
                        Logger.log("LocationList: View with position: " + position + " is null!");
                    }
                    return view;
                }
            };
            listView.setAdapter(adapter);
            // On failure the adapter is never built and listView is still assigned, so only the
            // code below depends on the earlier lookup.
            adapter.notifyDataSetChanged();
        }
        catch (LocationException ex)
        {
            ex.printStackTrace();
        }
        // Below KitKat the list background, divider color and a 1dp divider (converted to pixels
        // for the display density) are set in code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            listView.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_list_background));
            listView.setDivider(new ColorDrawable(ContextCompat.getColor(this, R.color.theme_list_divider_color)));
            listView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        }

        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener((AbsListView.MultiChoiceModeListener) multiChoiceListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Outside selection mode a tap returns the location to the caller. Inside it, a
                // tap toggles the row's check.
                if (actionMode == null)
                {
                    openLocation(position);
                }
                else
                {
                    listView.setItemChecked(position, !listView.isItemChecked(position));
                }
            }
        });

        // The null check covers a failed load in onCreate; in that case the list stays visible and
        // the empty text hidden.
        if (locations != null && locations.size() == 0)
        {
            listView.setVisibility(View.GONE);
            noneTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            listView.setVisibility(View.VISIBLE);
            noneTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The header title comes from the "name" entry of the row's map, read by the menu info
        // position.
        menu.setHeaderTitle(locations.get(info.position).get("name"));

        // Export is added with order 1 and delete with order 2, so export is listed first.
        menu.add(0, ID_EXPORT_MENU, 1, R.string.dialog_button_export_kml);
        menu.add(0, ID_DELETE_MENU, 2, R.string.dialog_gen_delete);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.menu_locations_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_locations_actions_export_all:
                // Exporting all is skipped when the list has no rows.
                if (adapter.getCount() > 0)
                {
                    exportAllLocations();
                }
                break;
            case R.id.menu_locations_actions_import:
                launchFilePicker();
                break;
            // Home finishes the activity, returning to the caller without setting a result.
            case android.R.id.home:
                this.finish();
            default:
                break;
        }

        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    public void onPause()
    {
        // Unregistered before pausing, so AppServices callbacks such as reloadLocations never
        // reach the activity while it is in the background.
        AppServices.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AnalyticsTracker.logEvent("Activity_Locations");
        AnalyticsTracker.onPageView();

        try
        {
            // Unlike reloadLocations, this first reloads the locations from storage, so changes
            // made while the activity was away are picked up.
            LocationService.loadLocations("/Android/data/com.example.sunsurveyorlite/files");
            locations = LocationService.getLocationMaps("/Android/data/com.example.sunsurveyorlite/files");
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            // Toggles between the list and the "none" text depending on whether any location
            // remains.
            if (locations.size() == 0)
            {
                listView.setVisibility(View.GONE);
                noneTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                listView.setVisibility(View.VISIBLE);
                noneTextView.setVisibility(View.GONE);
            }
            listView.invalidate();
        }
        catch (LocationException ex)
        {
            ex.printStackTrace();
        }
        // Registered only after the list is refreshed; this pairs with the removal in onPause.
        AppServices.getInstance().addListener(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Sets analytics options before the session starts; location reporting follows the app's
        // configuration setting.
        AnalyticsTracker.setLogEnabled(false);
        AnalyticsTracker.setLogLevel(5);
        AnalyticsTracker.setReportLocation(AppConfig.getInstance().isReportLocationEnabled());
        AnalyticsTracker.onStartSession(this, getResources().getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Ends the analytics session opened in onStart, keeping sessions paired with the visible
        // lifetime.
        AnalyticsTracker.onEndSession(this);
    }

    @Override
    public void reloadLocations()
    {
        try
        {
            locations = LocationService.getLocationMaps("/Android/data/com.example.sunsurveyorlite/files");
            adapter.notifyDataSetChanged();
            if (locations.size() == 0)
            {
                listView.setVisibility(View.GONE);
                noneTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                listView.setVisibility(View.VISIBLE);
                noneTextView.setVisibility(View.GONE);
            }
            listView.invalidate();
        }
        catch (LocationException ex)
        {
            ex.printStackTrace();
        }
    }
}
