/*
 * Shows the logged-in user's saved places, lets the user pick one to return to the caller, and
 * adds, renames or deletes places on the server. On create the shared Favorites.arrayList is shown
 * at once. synchronizeFavorites then reloads it from the "poi" endpoint, clears and refills that
 * shared list, saves it with the returned hash and rebinds the adapter. Edit and delete requests
 * arrive as FavoriteClickEvent on the EventBus, which this screen only receives between onStart
 * and onStop. Each action opens a dialog, and its confirm method sends the request and, on
 * success, resyncs the whole list. Adding needs coordinates from the starting intent's extras.
 */
package sk.dorravio.vbtaxi.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.adapters.FavoritesAdapter;
import sk.dorravio.vbtaxi.data.Favorite;
import sk.dorravio.vbtaxi.data.Favorites;
import sk.dorravio.vbtaxi.data.User;
import sk.dorravio.vbtaxi.events.FavoriteClickEvent;
import sk.dorravio.vbtaxi.events.LoginExpiredEvent;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

public class FavoritesActivity extends AppCompatActivity {
	/**
	 * Address text from the caller's extras, shown in the add dialog; null when there are no
	 * extras or no "name" key.
	 */
	private String mName;
	/**
	 * Coordinates of the place to add; null when started without extras, which makes addFavorite
	 * show the select-on-map dialog instead of the add form.
	 */
	private LatLng mLatLng;

	private FavoritesAdapter mAdapter;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);

		getSupportActionBar().setTitle(getResources().getString(R.string.favorites_app_bar_title));

		// The else branch, not finish(), is what skips the adapter setup and the sync request for
		// a logged-out user, since finish() does not end onCreate.
		if (!User.isLogged()) {
			Toast.makeText(this,
						   getResources().getString(R.string.favorites_toast_login_required),
						   Toast.LENGTH_LONG).show();
			finish();
		} else {
			Bundle extras = getIntent().getExtras();

			// Any extras bundle makes mLatLng non-null; Bundle.getDouble reads a missing "lat" or
			// "lng" key as 0.0.
			if (extras != null) {
				double lat = extras.getDouble("lat");
				double lng = extras.getDouble("lng");

				mLatLng = new LatLng(lat, lng);
				mName = extras.getString("name");
			}

			mListView = findViewById(R.id.list_favorites);
			mAdapter = new FavoritesAdapter(this);
			mListView.setAdapter(mAdapter);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped Favorite is taken from the row view's tag rather than looked up
					// by position.
					Favorite favorite = (Favorite) view.getTag();

					Intent i = new Intent();
					i.putExtra("name", favorite.name);
					i.putExtra("lat", favorite.lat);
					i.putExtra("lng", favorite.lng);
					// The result carries name, lat and lng under the same keys this screen reads
					// from its own extras.
					setResult(RESULT_OK, i);
					finish();
				}
			});

			// The cached shared list is shown immediately so the screen is not empty while the
			// sync below is in flight.
			mAdapter.setDataSource(Favorites.arrayList);

			synchronizeFavorites();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.favorites, menu);

		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart means a sticky LoginExpiredEvent posted earlier is delivered
		// right away; unregistering in onStop stops dialogs opening on a hidden screen.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.favorite_add) {
			addFavorite();

			return true;
		}

		return false;
	}

	/**
	 * Sticky, so an expiry posted before this screen registered still closes it.
	 */
	@Subscribe(sticky = true)
	public void onEvent(LoginExpiredEvent event) {
		finish();
	}

	@Subscribe
	public void onEvent(FavoriteClickEvent event) {
		// Any other action is ignored.
		if (event.action == FavoriteClickEvent.FavoriteClickAction.EDIT) {
			editFavorite(event.id);
		} else if (event.action == FavoriteClickEvent.FavoriteClickAction.DELETE) {
			deleteFavorite(event.id);
		}
	}

	private void synchronizeFavorites() {
		// Each request in this file pairs toggleLoading(this) before the call with
		// toggleLoading(null) in both its success and error listeners.
		Utils.toggleLoading(this);
		RestClient.instance.apiCall(Request.Method.GET, "poi",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						// Runs for every response before the success flag is checked, failing ones
						// included.
						RestClient.processResult(FavoritesActivity.this, result);

						Utils.toggleLoading(null);

						// When "success" is false the list and adapter are left as they were and
						// no toast is shown.
						if (result.optBoolean("success")) {
							String hash = result.optString("hash");

							// Clearing before the refill drops entries that no longer exist on the
							// server instead of merging.
							Favorites.arrayList.clear();

							JSONArray poisJsonArray = result.optJSONArray("pois");

							if (poisJsonArray.length() > 0) {
								for (int i = 0; i < poisJsonArray.length(); i++) {
									// A malformed entry is logged and skipped while the rest are
									// still added; missing fields fall back to org.json defaults,
									// 0 for id, "" for label and NaN for lat or lng.
									try {
										JSONObject poiJsonObject = poisJsonArray.getJSONObject(i);

										Favorite favorite = new Favorite();
										favorite.id = poiJsonObject.optInt("id");
										favorite.name = poiJsonObject.optString("label");
										favorite.lat = poiJsonObject.optDouble("lat");
										favorite.lng = poiJsonObject.optDouble("lng");

										Favorites.arrayList.add(favorite);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

							// Persists the list, an empty one too, so the stored copy and its
							// hash match what the screen shows.
							Favorites.save(hash);

							// The adapter is rebound to the refilled shared list.
							mAdapter.setDataSource(Favorites.arrayList);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error the shown list is left untouched.
						Utils.toggleLoading(null);

						Toast.makeText(FavoritesActivity.this,
									   getResources().getString(R.string.common_toast_connection_error),
									   Toast.LENGTH_LONG).show();
					}
				});
	}

	private void addFavorite() {
		// Without coordinates from the caller there is nothing to save, so only an information
		// dialog is shown.
		if (mLatLng != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();
			// The same dialog_favorite_place layout serves add, edit and delete, each hiding or
			// filling different parts of it.
			builder.setView(inflater.inflate(R.layout.dialog_favorite_place, null));

			final AlertDialog dialog = builder.create();

			// Clearing the window background leaves only the inflated layout visible.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// Shown first so the inflated views can be found through dialog.findViewById below.
			dialog.show();

			((TextView) dialog.findViewById(R.id.title)).setText(getResources().getString(R.string.favorites_dialog_add_title));
			((TextView) dialog.findViewById(R.id.message)).setText(getResources().getString(R.string.favorites_dialog_add_text));

			TextView favorite_address = dialog.findViewById(R.id.favorite_address);

			// With mName "Main St 5" the line reads the add-address label, a space, then "Main St
			// 5"; with no name the line is hidden.
			if (mName != null) {
				favorite_address.setVisibility(View.VISIBLE);
				favorite_address.setText(getResources().getString(R.string.favorites_dialog_add_address) + " " + mName);
			} else {
				favorite_address.setVisibility(View.GONE);
			}

			final EditText input = dialog.findViewById(R.id.name);

			final Button button_positive = dialog.findViewById(R.id.positive_button);
			button_positive.setText(getResources().getString(R.string.common_button_add));
			button_positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty field keeps the dialog open with an error, but whitespace passes,
					// e.g. "  " has length 2 and is sent as the label.
					if (input.getText().length() > 0) {
						String label = input.getText().toString();

						dialog.dismiss();

						addFavoriteConfirm(label);
					} else {
						input.setError(getResources().getString(R.string.common_error_field_required));
					}
				}
			});

			final Button button_negative = dialog.findViewById(R.id.negative_button);
			button_negative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();
			builder.setView(inflater.inflate(R.layout.dialog_default, null));

			final AlertDialog dialog = builder.create();

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			dialog.show();

			((TextView) dialog.findViewById(R.id.message)).setText(getResources().getString(R.string.favorites_dialog_select_coordinates_on_map));

			final Button button_positive = dialog.findViewById(R.id.positive_button);
			button_positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Sends the label with mLatLng's coordinates as strings, e.g. latitude 48.1486 becomes
	 * "48.1486". On success it resyncs the whole list rather than inserting locally, so the new
	 * entry's id comes from the server.
	 */
	private void addFavoriteConfirm(String label) {
		Utils.toggleLoading(this);
		// Across this file GET loads, PUT adds, POST edits and DELETE deletes, all on "poi", with
		// the parameters that follow as key/value pairs.
		RestClient.instance.apiCall(Request.Method.PUT, "poi",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						RestClient.processResult(FavoritesActivity.this, result);

						Utils.toggleLoading(null);

						// A response without success gets an action-error toast, while a failed
						// request gets a connection-error toast in the error listener.
						if (result.optBoolean("success")) {
							Toast.makeText(FavoritesActivity.this,
										   getResources().getString(R.string.favorites_toast_favorite_saved),
										   Toast.LENGTH_LONG).show();

							synchronizeFavorites();
						} else {
							Toast.makeText(FavoritesActivity.this,
										   getResources().getString(R.string.common_toast_action_error),
										   Toast.LENGTH_LONG).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.toggleLoading(null);

						Toast.makeText(FavoritesActivity.this,
									   getResources().getString(R.string.common_toast_connection_error),
									   Toast.LENGTH_LONG).show();
					}
				},
				new Pair<>("label", label),
				new Pair<>("lat", String.valueOf(mLatLng.latitude)),
				new Pair<>("lng", String.valueOf(mLatLng.longitude)));
	}

	/**
	 * A linear scan where a later entry with the same id overwrites an earlier match, so the last
	 * one wins. An id not in the list opens no dialog.
	 */
	private void editFavorite(final int id) {
		Favorite favoriteEdit = null;

		for (Favorite favorite : Favorites.arrayList) {
			if (favorite.id == id) {
				favoriteEdit = favorite;
			}
		}

		if (favoriteEdit != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();
			builder.setView(inflater.inflate(R.layout.dialog_favorite_place, null));

			final AlertDialog dialog = builder.create();

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			dialog.show();

			((TextView) dialog.findViewById(R.id.title)).setText(getResources().getString(R.string.favorites_dialog_edit_title));
			((TextView) dialog.findViewById(R.id.message)).setText(getResources().getString(R.string.favorites_dialog_edit_text));

			TextView favorite_address = dialog.findViewById(R.id.favorite_address);
			// Editing changes only the label, so the address line is hidden.
			favorite_address.setVisibility(View.GONE);

			final EditText input = dialog.findViewById(R.id.name);
			input.setText(favoriteEdit.name);
			// Places the cursor after the prefilled name so typing appends.
			input.setSelection(favoriteEdit.name.length());

			final Button button_positive = dialog.findViewById(R.id.positive_button);
			button_positive.setText(getResources().getString(R.string.common_button_edit));
			button_positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same rule as adding: empty is refused, whitespace-only is accepted.
					if (input.getText().length() > 0) {
						String label = input.getText().toString();

						dialog.dismiss();

						editFavoriteConfirm(id, label);
					} else {
						input.setError(getResources().getString(R.string.common_error_field_required));
					}
				}
			});

			final Button button_negative = dialog.findViewById(R.id.negative_button);
			button_negative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Sends only the id and the new label, so the stored coordinates are not part of the request;
	 * success triggers a full resync.
	 */
	private void editFavoriteConfirm(int id, String label) {
		Utils.toggleLoading(this);
		RestClient.instance.apiCall(Request.Method.POST, "poi",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						RestClient.processResult(FavoritesActivity.this, result);

						Utils.toggleLoading(null);

						if (result.optBoolean("success")) {
							Toast.makeText(FavoritesActivity.this,
										   getResources().getString(R.string.favorites_toast_favorite_saved),
										   Toast.LENGTH_LONG).show();

							synchronizeFavorites();
						} else {
							Toast.makeText(FavoritesActivity.this,
										   getResources().getString(R.string.common_toast_action_error),
										   Toast.LENGTH_LONG).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.toggleLoading(null);

						Toast.makeText(FavoritesActivity.this,
									   getResources().getString(R.string.common_toast_connection_error),
									   Toast.LENGTH_LONG).show();
					}
				},
				new Pair<>("label", label),
				new Pair<>("id", String.valueOf(id)));
	}

	/**
	 * Same lookup as editFavorite: the last entry with a matching id is used, and an unknown id
	 * does nothing.
	 */
	private void deleteFavorite(final int id) {
		Favorite favoriteDelete = null;

		for (Favorite favorite : Favorites.arrayList) {
			if (favorite.id == id) {
				favoriteDelete = favorite;
			}
		}

		if (favoriteDelete != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();
			builder.setView(inflater.inflate(R.layout.dialog_favorite_place, null));

			final AlertDialog dialog = builder.create();

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			dialog.show();

			((TextView) dialog.findViewById(R.id.title)).setText(getResources().getString(R.string.favorites_dialog_delete_title));
			((TextView) dialog.findViewById(R.id.message)).setText(getResources().getString(R.string.favorites_dialog_delete_text));
			((TextView) dialog.findViewById(R.id.favorite_address)).setText(favoriteDelete.name);
			// No input is needed to delete, so the name field is hidden and the favorite_address
			// line above shows the name being deleted.
			dialog.findViewById(R.id.name).setVisibility(View.GONE);

			final Button button_positive = dialog.findViewById(R.id.positive_button);
			button_positive.setText(getResources().getString(R.string.common_button_delete));
			// No validation here; the dialog closes before the request is sent.
			button_positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					deleteFavoriteConfirm(id);
				}
			});

			final Button button_negative = dialog.findViewById(R.id.negative_button);
			button_negative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Sends only the id; on success the list is resynced from the server rather than edited
	 * locally.
	 */
	private void deleteFavoriteConfirm(int id) {
		Utils.toggleLoading(this);
		RestClient.instance.apiCall(Request.Method.DELETE, "poi",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						RestClient.processResult(FavoritesActivity.this, result);

						Utils.toggleLoading(null);

						if (result.optBoolean("success")) {
							Toast.makeText(FavoritesActivity.this,
										   getResources().getString(R.string.favorites_toast_favorite_deleted),
										   Toast.LENGTH_LONG).show();

							synchronizeFavorites();
						} else {
							Toast.makeText(FavoritesActivity.this,
										   getResources().getString(R.string.common_toast_action_error),
										   Toast.LENGTH_LONG).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.toggleLoading(null);

						Toast.makeText(FavoritesActivity.this,
									   getResources().getString(R.string.common_toast_connection_error),
									   Toast.LENGTH_LONG).show();
					}
				},
				new Pair<>("id", String.valueOf(id)));
	}
}
