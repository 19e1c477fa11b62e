/*
 * Sends one GET to the credit_cards endpoint when the screen is created, turns each JSON card into
 * a CreditCard, and binds the result to the ListView through an anonymous BaseAdapter built inside
 * the success callback. The loading indicator is started before the request and stopped in both
 * callbacks. The list is filled only in the success path, so a failed request leaves the ListView
 * with no adapter and no empty view, and only the toast tells the user.
 */
package sk.dorravio.vbtaxi.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.CreditCard;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

/**
 * Lists the logged-in user's stored credit cards from the server, the main one marked.
 */
public class CreditCardsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_cards);
        getSupportActionBar().setTitle(getResources().getString(R.string.credit_cards_app_bar_title));
        // Paired with toggleLoading(null) in each callback below, so the indicator is cleared
        // whether the request succeeds or fails.
        Utils.toggleLoading(this);
        RestClient.instance.apiCall(Request.Method.GET, "credit_cards", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs before the success check, so a server dialog, toast or logout flag is acted
                // on even when the call reports failure.
                RestClient.processResult(CreditCardsActivity.this, response);
                Utils.toggleLoading(null);
                final ArrayList<CreditCard> dataSource = new ArrayList<>();
                // A false or missing success flag, or a missing cards array, gives an empty list
                // rather than an error, and the empty view then shows.
                JSONArray cards = response.optBoolean("success") ? response.optJSONArray("cards") : null;
                if(cards != null){
                    for(int i = 0; i < cards.length(); i++){
                        JSONObject jsonCard = cards.optJSONObject(i);
                        // Entries that are not JSON objects are skipped; missing fields take the
                        // optX defaults: 0 for id, empty strings for the texts, false for main.
                        if(jsonCard != null){
                            CreditCard card = new CreditCard();
                            card.id = jsonCard.optInt("id");
                            card.brand = jsonCard.optString("brand");
                            card.number = jsonCard.optString("number");
                            card.expiration = jsonCard.optString("expiration");
                            card.main = jsonCard.optBoolean("main");
                            dataSource.add(card);
                        }
                    }
                }
                ListView listView = findViewById(R.id.list_credit_cards);
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return dataSource.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return dataSource.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        // Row ids are the server ids; a card without an id gets 0, so ids are not
                        // guaranteed to be distinct.
                        return dataSource.get(position).id;
                    }

                    @Override
                    public View getView(final int position, View view, ViewGroup parent) {
                        // Reuses the recycled row when the ListView offers one; attachToRoot is
                        // false because the ListView adds the row itself.
                        if(view == null){
                            view = LayoutInflater.from(CreditCardsActivity.this).inflate(R.layout.list_item_credit_card, parent, false);
                        }
                        CreditCard card = (CreditCard) getItem(position);
                        ((TextView) view.findViewById(R.id.credit_card_brand)).setText(card.brand);
                        ((TextView) view.findViewById(R.id.credit_card_number)).setText(card.number);
                        ((TextView) view.findViewById(R.id.credit_card_expiration)).setText(card.expiration);
                        // GONE rather than INVISIBLE, so rows of non-main cards keep no space for
                        // the marker.
                        view.findViewById(R.id.credit_card_main).setVisibility(card.main ? View.VISIBLE : View.GONE);
                        return view;
                    }
                });
                // The empty text is attached only now, so it does not show while loading.
                listView.setEmptyView(findViewById(R.id.credit_cards_empty));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No adapter or empty view is set on failure; the screen stays blank apart from
                // the toast.
                Utils.toggleLoading(null);
                Toast.makeText(CreditCardsActivity.this, getResources().getString(R.string.common_toast_connection_error), Toast.LENGTH_LONG).show();
            }
        });
    }

}
