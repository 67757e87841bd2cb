/*
 * Application subclass that keeps a static reference to itself and creates Volley request queues
 * and an image loader lazily, on first use. ensureRequestQueue and getRequestQueue each hold their
 * own queue, so the loader from getImageLoader and the requests sent through addToRequestQueue run
 * on different queues. getInstance returns null until onCreate has run.
 */
package in.gov.seltetia;

import android.app.Application;
import android.content.Context;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import unnamed.BitmapCache;

public class ApplicationController extends Application {

    private static final String TAG = "ApplicationController";
    private static ApplicationController appInstance;
    private RequestQueue appRequestQueue;
    private static ApplicationController instance;
    BitmapCache diskCache;
private RequestQueue requestQueue;
    private ImageLoader imageLoader;



    /**
     * Only reads the field that onCreate sets once.
     */
    public static synchronized ApplicationController getInstance() {
        return appInstance;

      }

    // Creates appRequestQueue on first use and hands it back
    public RequestQueue ensureRequestQueue(){

            if(appRequestQueue==null)
                appRequestQueue=Volley.newRequestQueue(getApplicationContext());
            return appRequestQueue;}
    public ImageLoader getImageLoader(){

        // Called for its side effect, so appRequestQueue is non-null before the loader is built on
        // it.
        ensureRequestQueue();
        if(imageLoader==null){
            // Likewise makes sure diskCache exists before it is passed to the loader.
            getDiskCache();
            imageLoader= new ImageLoader(appRequestQueue,diskCache);
        }
        return imageLoader;
    }

    public BitmapCache getDiskCache(){
        if(diskCache==null)
            diskCache= new BitmapCache();
        return diskCache;
    }
    public <T> void addToRequestQueue(Request<T> req) {
        // Every request gets the same tag, so Volley's cancelAll with TAG can cancel all of them
        // together.
        req.setTag(TAG);
            getRequestQueue().add(req);
}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    public RequestQueue getRequestQueue(){
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        instance = this;
    }
}
