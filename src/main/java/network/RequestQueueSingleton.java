package network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue that the lyrics and release searches share.
 */
public class RequestQueueSingleton {
    public static RequestQueueSingleton instance;
    public static RequestQueue requestQueue;

    public RequestQueueSingleton(Context context) {
        // The application context keeps the queue from holding on to a service or activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }
}
