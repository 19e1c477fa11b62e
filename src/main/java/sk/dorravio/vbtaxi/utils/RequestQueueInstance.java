package sk.dorravio.vbtaxi.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the app, created on the application context by init.
 */
public class RequestQueueInstance {

    public static final RequestQueueInstance instance = new RequestQueueInstance();

    private RequestQueue mRequestQueue;

    public void init(Context context) {
        // The application context keeps the queue from holding an activity; getRequestQueue
        // returns null until this runs.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
