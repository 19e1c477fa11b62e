/*
 * Shows favorites in a list, one row per item with its name plus edit and delete buttons.
 * setDataSource swaps the whole list and refreshes the view. The buttons do not change the data
 * themselves. Instead they post a FavoriteClickEvent on the default EventBus, carrying the action
 * and the favorite's id, for a subscriber to handle.
 */
package sk.dorravio.vbtaxi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.Favorite;
import sk.dorravio.vbtaxi.events.FavoriteClickEvent;

public class FavoritesAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Assigned by reference in setDataSource, so the caller's list is the one read by getCount and
     * getView; it must not be null.
     */
    private ArrayList<Favorite> mDataSource;

    public FavoritesAdapter(Context context) {
        mDataSource = new ArrayList<Favorite>();
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDataSource(ArrayList<Favorite> items) {
        mDataSource = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position, not the favorite,
        // when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.list_item_favorite, parent, false);
        }

        Favorite favorite = (Favorite) getItem(position);
        rowView.setTag(favorite);

        TextView name = rowView.findViewById(R.id.favorite_name);
        name.setText(favorite.name);

        IconicsImageView edit = rowView.findViewById(R.id.favorite_edit);
        // Listeners are set on every bind, replacing those of a recycled row, so each click
        // reports the favorite the row now shows.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new FavoriteClickEvent(FavoriteClickEvent.FavoriteClickAction.EDIT, favorite.id));
            }
        });

        IconicsImageView delete = rowView.findViewById(R.id.favorite_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new FavoriteClickEvent(FavoriteClickEvent.FavoriteClickAction.DELETE, favorite.id));
            }
        });

        return rowView;
    }
}
