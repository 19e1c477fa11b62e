/*
 * apiCall merges the common and per-call parameters into one ordered map and drops null values. It
 * then either appends the map to the URL as a query or keeps it as the form body, wraps it in a
 * JsonRequest and adds it to the shared Volley queue. Success listeners pass the answer to
 * processResult. The jsonEncode helpers build the JSON strings that callers send as parameter
 * values.
 */
package sk.dorravio.vbtaxi.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sk.dorravio.vbtaxi.data.Destination;
import sk.dorravio.vbtaxi.data.Order;
import sk.dorravio.vbtaxi.data.Settings;
import sk.dorravio.vbtaxi.data.User;
import sk.dorravio.vbtaxi.events.LoginExpiredEvent;

/**
 * Calls the dispatch API at Settings.baseUrl + "/api/" + endpoint. GET and DELETE send the
 * parameters in the query string, POST and PUT as a form body; every call adds the user, language,
 * app and device parameters, and null values are left out. Answers are JSON objects.
 */
public class RestClient {

    public static final RestClient instance = new RestClient();

    @SafeVarargs
    public final void apiCall(int method, String endpoint, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Pair<String, String>... params) {
        // Insertion order fixes the parameter order; a call parameter with the same key as a
        // common one replaces its value but keeps the earlier position.
        Map<String, String> all = new LinkedHashMap<>();
        // user_id and token are sent only while a user is logged in.
        if (User.isLogged()) {
            all.put("user_id", User.id);
            all.put("token", User.token);
        }
        all.put("lang", Settings.langCode);
        all.put("app_version", Settings.appVersion);
        all.put("app_os", Settings.appOs);
        all.put("app_tag", Settings.appTag);
        all.put("imei", Settings.imei);
        all.put("id_android", Settings.idAndroid);
        all.put("id_serial", Settings.idSerial);
        all.put("id_mac", Settings.idMac);
        // Added after the common entries so that a call can override any of them.
        for (Pair<String, String> param : params) {
            all.put(param.first, param.second);
        }
        // Removed through the iterator, so neither URLEncoder nor the form body ever receives a
        // null value.
        for (Iterator<String> it = all.values().iterator(); it.hasNext(); ) {
            if (it.next() == null) it.remove();
        }

        String url = Settings.baseUrl + "/api/" + endpoint;
        Map<String, String> body = all;
        if (method == Request.Method.GET || method == Request.Method.DELETE) {
            StringBuilder query = new StringBuilder();
            try {
                for (Map.Entry<String, String> entry : all.entrySet()) {
                    // For example, lang=sk followed by name "a b" gives "?lang=sk&name=a+b", since
                    // URLEncoder turns a space into a plus sign.
                    query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this exception is not expected in
                // practice.
                throw new RuntimeException(e);
            }
            url += query;
            // A null body makes getParams return null, so GET and DELETE send no form body.
            body = null;
        }

        JsonRequest request = new JsonRequest(method, url, body, listener, errorListener);
        // Caching is off, so every call reaches the server even for a repeated GET.
        request.setShouldCache(false);
        RequestQueueInstance.instance.getRequestQueue().add(request);
    }

    /**
     * Acts on the flags any answer may carry: show_dialog (dialog_title, dialog_text), show_toast
     * (toast_text) and logout, which posts the sticky LoginExpiredEvent.
     */
    public static void processResult(Context context, JSONObject result) {
        // A dialog needs a running Activity window; with any other context, or a finishing
        // activity, the dialog is skipped.
        if (result.optBoolean("show_dialog") && context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(result.optString("dialog_title"))
                    .setMessage(result.optString("dialog_text"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        // A toast works with any non-null context.
        if (result.optBoolean("show_toast") && context != null) {
            Toast.makeText(context, result.optString("toast_text"), Toast.LENGTH_LONG).show();
        }
        if (result.optBoolean("logout")) {
            // Sticky, so a subscriber that registers after the answer still receives the logout.
            EventBus.getDefault().postSticky(new LoginExpiredEvent());
        }
    }

    /**
     * [{"id": int, "hash": string, omitted when null}, ...]; null gives "[]".
     */
    public static String jsonEncodeOrders(List<Order> orders) {
        JSONArray array = new JSONArray();
        try {
            for (Order order : orders == null ? new ArrayList<Order>() : orders) {
                // JSONObject.put with a null value removes the key, and that is how a missing
                // value ends up absent.
                array.put(new JSONObject().put("id", order.id).put("hash", order.hash));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * [{"id": int, "address": string (Destination.name, omitted when null), "lat": double,
     * "lng": double, "landmark": int, "favorite": int}, ...]; null gives "[]".
     */
    public static String jsonEncodeDestinations(List<Destination> destinations) {
        JSONArray array = new JSONArray();
        try {
            for (Destination d : destinations == null ? new ArrayList<Destination>() : destinations) {
                // put throws for a NaN or infinite coordinate; the catch below then ends the loop
                // and returns only the destinations encoded before it.
                array.put(new JSONObject().put("id", d.id).put("address", d.name).put("lat", d.lat).put("lng", d.lng).put("landmark", d.landmark).put("favorite", d.favorite));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * ["a", "b", ...]; null gives "[]".
     */
    public static String jsonEncodeStringArray(List<String> strings) {
        // Each string becomes one array element.
        return (strings == null ? new JSONArray() : new JSONArray(strings)).toString();
    }

    private static class JsonRequest extends Request<JSONObject> {

        /**
         * Null for GET and DELETE, where the parameters are in the URL.
         */
        private final Map<String, String> mParams;
        private final Response.Listener<JSONObject> mListener;

        JsonRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mParams = params;
            mListener = listener;
        }

        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Uses the charset from the Content-Type header, falling back to UTF-8.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException e) {
                // Text that is not a JSON object, such as an array or an HTML error page, becomes
                // a ParseError and goes to the error listener, so callers show their connection
                // toast.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // Volley delivers this on the main thread, so listeners can touch views directly.
            mListener.onResponse(response);
        }
    }
}
