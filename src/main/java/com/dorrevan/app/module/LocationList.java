/*
 * Shows the saved locations in a list and sends a tapped one back to the caller as JSON. It also
 * offers edit, delete, KML export and KML/KMZ import. Rows come from
 * LocationPersistenceService.getListItems as string maps bound by a SimpleAdapter. Every action
 * looks the full StoredLocation up again by list position in getLocations, so both lists must keep
 * the same order. After a change the row maps are fetched again, the adapter is notified and
 * UpdateNotifier tells other observers; this activity listens only between onResume and onPause.
 * Actions reach positions either through the modal multi-choice action mode or through per-row
 * buttons that act on one position.
 */
package com.dorrevan.app.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.pririlix.sunsurveyorcore.services.LocationPersistenceService;
import com.pririlix.sunsurveyorcore.services.LocationStorageException;
import com.pririlix.sunsurveyorcore.services.StoredLocation;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.services.UpdateNotifier;
import com.dorrevan.app.util.KmlHelper;
import com.dorrevan.app.util.WindowInsetsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dialog.AlertDialogBuilder;
import logging.Logger;

/**
 * Implements UpdateNotifier.UpdateObserver so that changes reported elsewhere refresh this list
 * through onUpdate.
 */
@SuppressLint("NewApi")
public class LocationList extends AppCompatActivity implements UpdateNotifier.UpdateObserver {

	/**
	 * Context menu item ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int MENU_DELETE = 1;

	private static final int MENU_EXPORT = 3;

	/**
	 * Request code for the document picker; onActivityResult imports only when a result carries
	 * this code.
	 */
	private static final int REQUEST_IMPORT = 711;

	/**
	 * Map keys read from each row of locations, paired by index with COLUMN_IDS, so "coords" fills
	 * location_list_coords; both arrays must keep the same length and order.
	 */
	private static final String COLUMN_KEYS[] = { "name", "coords", "notes" };

	private static final int COLUMN_IDS[] = { R.id.location_list_name,
			R.id.location_list_coords, R.id.location_list_notes };

	/**
	 * One map per stored location, in the same order as getLocations, so a single list position
	 * indexes both.
	 */
	private List<HashMap<String, String>> locations;

	private ListView listView;

	private SimpleAdapter adapter;

	private TextView emptyText;

	/**
	 * Set back to null in onDestroyActionMode; the item click listener treats null as not
	 * selecting.
	 */
	private ActionMode actionMode;

	/**
	 * Created with the activity, so it posts to the thread that built it; row buttons use it to
	 * hide themselves again after a delay.
	 */
	private Handler handler = new Handler();

	/**
	 * Multi-select action mode for the location list: select all, delete and
	 * export of the checked locations.
	 */
	private ActionMode.Callback multiChoiceCallback = new AbsListView.MultiChoiceModeListener() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Read before the switch so delete and export can ignore a press when nothing is
			// checked.
			int selectedCount = listView.getCheckedItemCount();

			switch (item.getItemId()) {

			case R.id.menu_locations_select_all:
				int ct = listView.getCount();

				// Each setItemChecked call fires onItemCheckedStateChanged, which updates the
				// title as the loop runs.
				for (int i = 0; i < ct; i++) {
					listView.setItemChecked(i, true);
				}
				return true;

			case R.id.menu_locations_context_delete:
				if (selectedCount > 0) {
					// The checked positions are cloned so the dialog keeps this selection even if
					// checks change or are cleared before the user confirms.
					confirmDelete(listView.getCheckedItemPositions().clone(),
							mode);
				}
				return true;

			case R.id.menu_locations_context_export:
				if (selectedCount > 0) {
					exportKml(listView.getCheckedItemPositions().clone(), mode);
				}
				return true;
			default:
				break;
			}
			// Items not handled above return false, so the click is not reported as consumed.
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_locations_context, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// The title shows checked over total; for example, 3 checked rows out of 10 give "3 /
			// 10". The adapter refresh redraws every row so check marks and the more button switch
			// with the selection.
			mode.setTitle(listView.getCheckedItemCount() + " / "
					+ listView.getCount());
			adapter.notifyDataSetChanged();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int selectedCount = listView.getCheckedItemCount();

			if (selectedCount > 0) {
				mode.setTitle(selectedCount + " / " + listView.getCount());
			} else {
				mode.setTitle(getResources().getString(
						R.string.activity_locations_name));
			}

			// Returns false because only the title changes here, not the menu.
			return false;
		}

	};

	/**
	 * Confirm that the user wants to delete selected items.
	 * 
	 * @param deletePositions
	 * @param actionMode
	 */
	private void confirmDelete(final SparseBooleanArray deletePositions,
			final ActionMode actionMode) {
		// With exactly one entry the message names that location; otherwise, or when the lookup
		// fails, the generic delete question is kept.
		int count = deletePositions.size();
		String message = getResources().getString(R.string.dialog_gen_delete)
				+ "?";

		if (count == 1) {
			// keyAt(0) is a list position, used directly as an index into getLocations.
			int position = deletePositions.keyAt(0);

			try {
				List<StoredLocation> locations = LocationPersistenceService
						.getLocations(this);
				StoredLocation location = locations.get(position);
				message = getResources().getString(R.string.dialog_gen_delete)
						+ " \"" + location.name + "\"?";
			} catch (LocationStorageException e) {
			}
		}

		AlertDialog.Builder builder = new AlertDialogBuilder(this)
				.setTitle(message).setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(R.string.dialog_gen_delete,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Dismissed first, so the dialog closes even when the removal
								// throws.
								dialog.dismiss();

								try {
									// The positions are removed, then the row maps are fetched
									// again so the list matches storage before other observers are
									// notified.
									LocationPersistenceService
											.removeSelected(LocationList.this,
													deletePositions);
									locations = LocationPersistenceService
											.getListItems(LocationList.this);
									adapter.notifyDataSetChanged();
									listView.invalidate();
									UpdateNotifier.getInstance().publishUpdate();

									// actionMode is null when the delete came from a row button; a
									// multi-select delete ends its action mode here.
									if (actionMode != null) {
										actionMode.finish();
									}
								} catch (LocationStorageException e) {
									Logger.log("LocationList.deleteSelectedLocations(): error deleting: "
											+ e);
									e.printStackTrace();
								}
							}
						}).setCancelable(false);

		Dialog dialog = builder.create();
		// Taps outside do not close the dialog, so it ends only through one of its buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Open the location edit dialog, passing a {@link StoredLocation}.
	 * 
	 * @param position
	 */
	private void editLocation(int position) {
		StoredLocation location;

		// The position indexes getLocations in list order; on a storage error no dialog opens.
		try {
			List<StoredLocation> stored = LocationPersistenceService
					.getLocations(this);
			location = stored.get(position);
			showEditDialog(this, location);
		} catch (LocationStorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Export all stored locations.
	 */
	private void exportAll() {
		// onOptionsItemSelected calls this only when the adapter has at least one row.
		KmlHelper.exportAllLocations(this);
	}

	/**
	 * Exports the selected locations to a KML file.
	 * 
	 * @param selected
	 * @param actionMode
	 */
	private void exportKml(final SparseBooleanArray selected,
			final ActionMode actionMode) {
		final List<StoredLocation> selectedLocations = new ArrayList<>();

		try {
			List<StoredLocation> locations = LocationPersistenceService
					.getLocations(this);

			// Walks the stored list and keeps each index the array marks true, and indices not
			// present read as false. For example, {0: true, 2: true} over four locations keeps the
			// first and third.
			for (int i = 0; i < locations.size(); i++) {
				if (selected.get(i)) {
					selectedLocations.add(locations.get(i));
				}
			}

			// The confirmation text is built from a format string filled with the number of
			// selected locations.
			AlertDialogBuilder builder = new AlertDialogBuilder(this)
					.setTitle(R.string.dialog_export_kml_title)
					.setMessage(String.format(getResources().getString(
							R.string.dialog_export_kml_confirm),
							selectedLocations.size())).setCancelable(false)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.dialog_button_export_kml,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									// Export runs only after confirmation, on the list built
									// above, which the final variable lets this listener use.
									KmlHelper.exportLocations(LocationList.this, selectedLocations);

									// Null when the export came from a row's share button, so
									// there is no action mode to end.
									if (actionMode != null) {
										actionMode.finish();
									}
								}
							});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch (LocationStorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open a picker on the document provider / file system looking for .kml or
	 * .kmz files.
	 */
	private void openImportPicker() {
		// ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks for a document that can be opened as a
		// stream.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// The broad type is narrowed by EXTRA_MIME_TYPES, which lists generic XML types next to
		// the KML and KMZ ones.
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
				"application/vnd.google-earth.kml+xml",
				"application/vnd.google-earth.kmz",
				"text/xml",
				"application/xml",
				"application/kml",
				"application/kmz"
		});
		// The chosen document comes back to onActivityResult under REQUEST_IMPORT.
		startActivityForResult(intent, REQUEST_IMPORT);
	}

	/**
	 * Return the location to the calling task.
	 * 
	 * @param position
	 */
	private void returnLocation(int position) {
		Intent intent = new Intent();
		StoredLocation location;

		try {
			List<StoredLocation> stored = LocationPersistenceService
					.getLocations(this);
			// The position indexes getLocations in the same order as the rows.
			location = stored.get(position);

			// The caller reads the location as a JSON string under the "LocationTime" extra.
			intent.putExtra("LocationTime", location.toJson().toString());
		} catch (LocationStorageException e) {
			e.printStackTrace();
		}

		// The result is set and the activity finished even when the lookup threw, and in that case
		// the intent carries no extra.
		setResult(RESULT_OK, intent);
		finish();
	}

	@SuppressLint("NewApi")
	public void showEditDialog(final Activity activity,
			final StoredLocation location) {
		// Captured before the dialog opens so these visibility flags can be put back when it is
		// dismissed.
		final int systemUiVisibility = activity.getWindow().getDecorView()
				.getSystemUiVisibility();

		LayoutInflater factory = activity.getLayoutInflater();
		final View view = factory.inflate(
				R.layout.dialog_location_save_material, null);

		AlertDialogBuilder builder = new AlertDialogBuilder(activity)
				.setTitle(R.string.dialog_gen_edit).setView(view)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// Restored only when some flag was set, one second after the dialog is
						// dismissed.
						if (systemUiVisibility != View.SYSTEM_UI_FLAG_VISIBLE) {
							// Restore the previous system UI visibility after a delay
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									activity.getWindow().getDecorView()
											.setSystemUiVisibility(
													systemUiVisibility);
								}

							}, 1000);
						}
					}
				})
				.setPositiveButton(R.string.dialog_gen_save, null)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

		final AlertDialog dialog = builder.create();
		// Neither back nor outside taps close the dialog; only Cancel or a valid save does.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		final TextView nameEntry = view
				.findViewById(R.id.location_save_name_entry);
		final TextView notesEntry = view
				.findViewById(R.id.location_save_notes_entry);
		// The fields are prefilled from the location being edited.
		nameEntry.setText(location.name);
		notesEntry.setText(location.notes);

		DialogHelper.showDialog(activity, dialog);

		// The positive button was given a null listener. Its click listener is replaced once the
		// dialog is shown, so it can leave the dialog open when the name is empty.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView errorText = view
						.findViewById(R.id.location_save_error);
				EditText nameEntry = view
						.findViewById(R.id.location_save_name_entry);
				EditText notesEntry = view
						.findViewById(R.id.location_save_notes_entry);

				// An empty name shows the error text and keeps the dialog open; empty notes are
				// accepted.
				if (nameEntry.getText() == null
						|| "".equals(nameEntry.getText().toString())) {
					errorText.setVisibility(View.VISIBLE);
				} else {
					dialog.dismiss();
					// The fields of the object from getLocations are changed in place, and
					// saveLocations is given no list. The save therefore depends on this being the
					// object the service holds.
					location.name = nameEntry.getText().toString();
					location.notes = notesEntry.getText().toString();

					try {
						LocationPersistenceService
								.saveLocations(LocationList.this);
						// The row maps are rebuilt so the new name and notes show in the list.
						locations = LocationPersistenceService
								.getListItems(LocationList.this);
						adapter.notifyDataSetChanged();
						listView.invalidate();
						UpdateNotifier.getInstance().publishUpdate();
					} catch (LocationStorageException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Nothing happens unless this is the import request, the user picked a document and data
		// is present.
		if (requestCode == REQUEST_IMPORT && resultCode == Activity.RESULT_OK && data != null) {
			Uri doc = data.getData();
			ContentResolver cr = getContentResolver();
			// The resolver's MIME type is turned into a file extension; when there is no mapping
			// it stays null and isKmz stays false.
			String mimeTypeCR = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(doc));
			boolean isKmz = false;

			if (mimeTypeCR != null) {
				isKmz = mimeTypeCR.toLowerCase().contains("kmz");
			}

			Logger.log("LocationList.onActivityResult: " + doc.toString() +
					" type: " + data.getType() +
					" mimeTypeCR: " + mimeTypeCR);

			// KMZ import is chosen when the intent's type is the KMZ type or the extension
			// contains "kmz"; all else goes to the KML import. Both paths call onUpdate when done
			// to refresh the list.
			if ("application/vnd.google-earth.kmz".equals(data.getType()) || isKmz) {
				KmlHelper.importKmzFromIntent(this, data, new Runnable() {
					@Override
					public void run() {
						onUpdate();
					}
				});
			} else {
				KmlHelper.importFromIntent(this, data, new Runnable() {
					@Override
					public void run() {
						onUpdate();
					}
				});
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_DELETE:
			try {
				// The position is that of the long-pressed row, taken from its context menu info.
				LocationPersistenceService.remove(this,
						((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
				locations = LocationPersistenceService
						.getListItems(LocationList.this);
				adapter.notifyDataSetChanged();
				listView.invalidate();
				UpdateNotifier.getInstance().publishUpdate();
				// The snackbar appears only after the removal and refresh succeed, because an
				// exception skips it.
				Snackbar.make(findViewById(android.R.id.content),
						R.string.confirmation_location_delete,
						Snackbar.LENGTH_LONG).show();
			} catch (LocationStorageException e) {
				e.printStackTrace();
			}
			return true;
		// Unlike delete, export does not return true here; it falls through to the superclass
		// call.
		case MENU_EXPORT:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			KmlHelper.exportLocation(this, info.position);
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Edge-to-edge is enabled before super.onCreate; the insets listener at the end of this
		// method then pads the toolbar and list.
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locations);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();

		Configuration config = getResources().getConfiguration();
		// Only the size bits of screenLayout are kept for the comparison.
		int sizeMask = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		if (sizeMask == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| sizeMask == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// Show as a floating window sized to a fraction of the screen
			@SuppressWarnings("deprecation")
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

			getWindow().setFlags(2, 2);
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

			int heightPixels = outMetrics.heightPixels;
			int widthPixels = outMetrics.widthPixels;
			// A window taller than wide gets 66% of the height and 95% of the width, or 80% on
			// XLARGE; a wider one gets 85% of the height and 66% of the width. For example, 2000
			// by 1200 pixels on LARGE gives 1320 high and 1140 wide, and 1200 by 2000 gives 1020
			// high and 1320 wide.
			layoutParams.height = heightPixels > widthPixels ? (int) (heightPixels * 0.66)
					: (int) (heightPixels * 0.85);
			layoutParams.width = heightPixels > widthPixels ? (int) (widthPixels * ((sizeMask == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 0.8
					: 0.95)))
					: (int) (widthPixels * .66);
			layoutParams.alpha = 1.0f;
			layoutParams.dimAmount = 0.6f;

			getWindow().setAttributes(layoutParams);
			ab.setDisplayShowHomeEnabled(false);
		} else {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		emptyText = findViewById(R.id.locations_none_text);

		try {
			// If getListItems throws, locations stays null, and the empty check below allows for
			// that.
			listView = findViewById(R.id.locations_list_view);
			locations = LocationPersistenceService.getListItems(this);
			adapter = new SimpleAdapter(this, locations,
					R.layout.list_item_location, COLUMN_KEYS, COLUMN_IDS) {
				@Override
				public View getView(final int position, View cv, ViewGroup parent) {
					// The superclass binds the three text columns; the rest of this method sets
					// the extra views by notes and by the current selection.
					final View view = super.getView(position, cv, parent);

					if (view != null) {
						try {
							List<StoredLocation> stored = LocationPersistenceService
									.getLocations(LocationList.this);
							// The StoredLocation at the same position is read so that an empty or
							// blank note hides its line.
							StoredLocation location = stored.get(position);
							String notes = location.notes;

							if (notes == null || "".equals(notes.trim())) {
								view.findViewById(R.id.location_list_notes)
										.setVisibility(View.GONE);
							} else {
								view.findViewById(R.id.location_list_notes)
										.setVisibility(View.VISIBLE);
							}
						} catch (LocationStorageException e) {
							e.printStackTrace();
						}

						// The row's button strip always starts hidden, so a recycled view never
						// keeps it open.
						view.findViewById(R.id.location_list_buttons)
								.setVisibility(View.GONE);

						// While any row is checked, rows show check marks instead of the more
						// button; onItemCheckedStateChanged refreshes the adapter so every row
						// switches.
						if (listView.getCheckedItemCount() > 0) {
							view.findViewById(R.id.location_list_check_container)
									.setVisibility(View.VISIBLE);
							view.findViewById(R.id.location_list_more_button)
									.setVisibility(View.INVISIBLE);

							// Positions that were never checked read as false.
							boolean checked = listView
									.getCheckedItemPositions().get(position);

							view.findViewById(R.id.location_list_check_on)
									.setVisibility(
											checked ? View.VISIBLE : View.GONE);
							view.findViewById(R.id.location_list_check_off)
									.setVisibility(
											!checked ? View.VISIBLE : View.GONE);
						} else {
							view.findViewById(R.id.location_list_check_container)
									.setVisibility(View.GONE);
							view.findViewById(R.id.location_list_more_button)
									.setVisibility(View.VISIBLE);
							view.findViewById(R.id.location_list_more_button)
									.setOnClickListener(
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// The more button is swapped for the row's buttons,
													// and a runnable on the shared handler swaps them
													// back after 7500 ms.
													view.findViewById(
															R.id.location_list_more_button)
															.setVisibility(
																	View.INVISIBLE);
													view.findViewById(
															R.id.location_list_buttons)
															.setVisibility(
																	View.VISIBLE);

													handler.postDelayed(
															new Runnable() {
																@Override
																public void run() {
																	view.findViewById(
																			R.id.location_list_more_button)
																			.setVisibility(
																					View.VISIBLE);
																	view.findViewById(
																			R.id.location_list_buttons)
																			.setVisibility(
																					View.GONE);
																}
															}, 7500);
												}
											});

							view.findViewById(R.id.location_list_share_button)
									.setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// All checks are cleared first so no earlier
													// selection mixes with this single-row action.
													int ct = listView.getCount();

													for (int i = 0; i < ct; i++) {
														listView.setItemChecked(i, false);
													}

													// A one-entry array gives exportKml the same shape
													// the multi-select path passes; the null action mode
													// means there is nothing to finish.
													SparseBooleanArray selected = new SparseBooleanArray();
													selected.put(position, true);
													exportKml(selected, null);
												}
											});

							view.findViewById(R.id.location_list_edit_button)
									.setOnClickListener(
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// Checks are cleared as for share before the edit
													// dialog opens for this row's position.
													int ct = listView.getCount();

													for (int i = 0; i < ct; i++) {
														listView.setItemChecked(i, false);
													}

													editLocation(position);
												}
											});

							view.findViewById(R.id.location_list_delete_button)
									.setOnClickListener(
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// Checks are cleared so the confirmation covers only
													// this row, which is passed as a one-entry array.
													int ct = listView.getCount();

													for (int i = 0; i < ct; i++) {
														listView.setItemChecked(i, false);
													}

													SparseBooleanArray selected = new SparseBooleanArray();
													selected.put(position, true);
													confirmDelete(selected, null);
												}
											});
						}
					} else {
						Logger.log("LocationList: View with position: "
								+ position + " is null!");
					}
					return view;
				}
			};
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} catch (LocationStorageException e) {
			e.printStackTrace();
		}

		// Modal multiple choice starts the action mode on long press and routes check changes to
		// multiChoiceCallback.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener((AbsListView.MultiChoiceModeListener) multiChoiceCallback);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With no action mode, a tap returns the tapped location to the caller; otherwise
				// it toggles that row's check.
				if (actionMode == null) {
					returnLocation(position);
				} else {
					listView.setItemChecked(position,
							!listView.isItemChecked(position));
				}
			}
		});

		// The null check covers a failed load above; an empty list shows the empty text instead of
		// the list.
		if (locations != null && locations.size() == 0) {
			listView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		}

		// Color the system bars and apply window insets to the toolbar and list.
		WindowInsetsHelper.applyDefaultBarColors(this);
		final LocationList self = this;
		// The top inset pads the toolbar and the bottom inset pads the list; the insets are
		// returned so child views still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
			WindowInsetsHelper.applyTopInsetToToolbar(toolbar, windowInsets);

			WindowInsetsHelper.applyBottomInsetToGroup(self.listView, windowInsets);

			return windowInsets;
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header is the "name" value from the row's map at the long-pressed position.
		menu.setHeaderTitle(locations.get(info.position).get("name"));
		// The order arguments 1 and 2 place export above delete.
		menu.add(0, MENU_EXPORT, 1, R.string.dialog_button_export_kml);
		menu.add(0, MENU_DELETE, 2, R.string.dialog_gen_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_locations_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_locations_actions_import:
			openImportPicker();
			break;

		case R.id.menu_locations_actions_export_all:
			// Export all is skipped when the list has no rows.
			if (adapter.getCount() > 0) {
				exportAll();
			}
			break;
		}

		// Returns true for every item, including ones not matched above.
		return true;
	}

	@Override
	public void onPause() {
		// Observing stops while paused, so updates reach this activity only while it is resumed;
		// onResume reloads to pick up anything missed.
		UpdateNotifier.getInstance().removeObserver(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Storage is reloaded before the row maps are rebuilt, so changes saved by other
			// screens appear here.
			LocationPersistenceService.loadLocations(this);
			locations = LocationPersistenceService.getListItems(this);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			if (locations.size() == 0) {
				listView.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
			}

			listView.invalidate();
		} catch (LocationStorageException e) {
			e.printStackTrace();
		}

		// Registered after the reload, so notifications start from a fresh list.
		UpdateNotifier.getInstance().addObserver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onUpdate() {
		try {
			// Rebuilds the rows from the service's current data without reloading storage, unlike
			// onResume, and switches between the list and the empty text.
			locations = LocationPersistenceService.getListItems(this);
			adapter.notifyDataSetChanged();

			if (locations.size() == 0) {
				listView.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
			}

			listView.invalidate();
		} catch (LocationStorageException e) {
			e.printStackTrace();
		}
	}

}
