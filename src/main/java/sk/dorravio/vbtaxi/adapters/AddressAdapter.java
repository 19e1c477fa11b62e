/*
 * Supplies address suggestions for an autocomplete list. setData gives the full source list and
 * setLocation the reference point, and the nested filter rebuilds the shown items from them on
 * each query. A query longer than two characters is matched against item names, ignoring accents
 * and case. A shorter query instead lists nearby landmarks and favorites, sorted by distance.
 * getView renders each shown item with its name, an optional distance label and a history marker
 * for items of type PREVIOUS.
 */
package sk.dorravio.vbtaxi.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.AutocompleteAddress;

public class AddressAdapter extends ArrayAdapter<AutocompleteAddress> {

    private Context context;
    /**
     * Points to this instance so the inner filter can clear and refill the displayed items; set in
     * the constructor.
     */
    private AddressAdapter adapter;
    /**
     * Full source list that the filter searches, separate from the items shown, which
     * publishResults replaces. It starts empty, so filtering before setData yields no suggestions.
     */
    private ArrayList<AutocompleteAddress> data = new ArrayList<>();
    private Filter filter;
    /**
     * Reference point for distances. While it is null, no distances are computed and a short query
     * returns no suggestions at all.
     */
    private LatLng location;
    /**
     * One-shot flag: the next filter pass treats the query as empty, then clears the flag.
     */
    private boolean ignoreSubstr = false;

    public AddressAdapter(Context context, int viewResourceId) {
        super(context, viewResourceId);
        this.context = context;
        this.adapter = this;
    }

    public void setData(ArrayList<AutocompleteAddress> data) {
        this.data = data;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    /**
     * Makes only the next filtering pass ignore the typed text, so that pass shows the nearby list
     * instead of substring matches.
     */
    public void ignoreSubstr() {
        this.ignoreSubstr = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView = convertView;

        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.list_item_address, parent, false);
        }

        TextView address = itemView.findViewById(R.id.name);
        TextView distance = itemView.findViewById(R.id.distance);
        LinearLayout history = itemView.findViewById(R.id.history);

        AutocompleteAddress value = getItem(position);

        // The row carries its item as a tag, so code holding only the view can get the item back.
        itemView.setTag(value);

        address.setText(value.name);
        distance.setText(value.distance);

        // distance must be non-null here; an empty string hides the label, as for items the filter
        // gave no distance.
        if (!value.distance.isEmpty()) {
            distance.setVisibility(View.VISIBLE);
        } else {
            distance.setVisibility(View.GONE);
        }

        if (value.type == AutocompleteAddress.AutocompleteAddressType.PREVIOUS) {
            history.setVisibility(View.VISIBLE);
        } else {
            history.setVisibility(View.GONE);
        }

        return itemView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new AddressFilter();
        }

        return filter;
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread,
     * passing results between them through FilterResults.
     */
    public class AddressFilter extends Filter {

        /**
         * Radius in meters for the nearby list, and the most items that list may hold.
         */
        private static final float MAX_DISTANCE = 990f;
        private static final int MAX_COUNT = 10;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            String str = "";

            // NFD splits accented letters into a base letter plus marks, and dropping every
            // non-ASCII char removes the marks, so "Čierna" becomes "cierna". Names get the same
            // treatment below, so both sides compare alike.
            if (constraint != null && constraint.length() > 0) {
                str = Normalizer
                        .normalize(constraint.toString(), Normalizer.Form.NFD)
                        .replaceAll("[^\\p{ASCII}]", "")
                        .toLowerCase();
            }

            // The flag is reset before it takes effect, so it covers a single pass only.
            if (ignoreSubstr) {
                ignoreSubstr = false;
                str = "";
            }

            ArrayList<AutocompleteAddress> results = new ArrayList<>();
            // Keyed by distance, so iteration runs nearest first; an item at exactly the same
            // distance as an earlier one replaces it.
            TreeMap<Float, AutocompleteAddress> addresses = new TreeMap<>();

            for (AutocompleteAddress item : data) {
                // More than two characters: substring search over all items, in source order, with
                // no count limit.
                if (str.length() > 2) {
                    String name = Normalizer
                            .normalize(item.name, Normalizer.Form.NFD)
                            .replaceAll("[^\\p{ASCII}]", "")
                            .toLowerCase();

                    if (name.contains(str)) {
                        // Only landmarks and favorites get a distance. It is written into the
                        // shared item and stays on it for later passes and for getView.
                        if (location != null && (item.type == AutocompleteAddress.AutocompleteAddressType.LANDMARK || item.type == AutocompleteAddress.AutocompleteAddressType.FAVORITE)) {
                            float distance = distance(item.lat, item.lng);
                            item.distance = distanceToString(distance);
                        }
                        results.add(item);
                    }
                } else {
                    // Zero to two characters: the text is ignored and only landmarks and favorites
                    // closer than MAX_DISTANCE are kept.
                    if (location != null && (item.type == AutocompleteAddress.AutocompleteAddressType.LANDMARK || item.type == AutocompleteAddress.AutocompleteAddressType.FAVORITE)) {
                        float distance = distance(item.lat, item.lng);
                        if (distance < MAX_DISTANCE) {
                            addresses.put(distance, item);
                        }
                    }
                }
            }

            // Only the short-query branch fills addresses, so results is still empty here and the
            // check caps the nearby list at MAX_COUNT items.
            if (!addresses.isEmpty()) {
                for (Map.Entry<Float, AutocompleteAddress> entry : addresses.entrySet()) {
                    if (results.size() >= MAX_COUNT) {
                        break;
                    }

                    float distance = entry.getKey();
                    AutocompleteAddress item = entry.getValue();

                    item.distance = distanceToString(distance);
                    results.add(item);
                }
            }

            filterResults.values = results;
            filterResults.count = results.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces everything displayed; an empty result leaves the list empty.
            adapter.clear();
            if (results.count > 0) {
                ArrayList<AutocompleteAddress> filtered = (ArrayList<AutocompleteAddress>) results.values;
                for (AutocompleteAddress item : filtered) {
                    adapter.add(item);
                }
            }
        }

        /**
         * Distance in meters from location to the given point, as computed by
         * Location.distanceBetween. Callers check location for null first.
         */
        private float distance(double lat, double lng) {
            float[] result = new float[1];
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                lat,
                lng,
                result
            );

            return result[0];
        }

        /**
         * Rounds to the nearest 10 m: 347.2 becomes 34.72, which rounds to 35 and gives "350m";
         * 345 gives 34.5, rounded to 35, also "350m".
         */
        private String distanceToString(float distance) {
            int dist = Math.round(distance / 10) * 10;
            return String.valueOf(dist) + "m";
        }
    }
}
