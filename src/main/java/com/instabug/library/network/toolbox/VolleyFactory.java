/*
 * Builds a Volley RequestQueue for network calls. With no HttpStack it hands off to Volley's stock
 * factory, which leaves requestThreadPool and handler unused. With a stack it builds the queue by
 * hand: a disk cache, a BasicNetwork over that stack, the given number of network threads, and
 * response delivery through the handler. It then starts the queue.
 */
package com.instabug.library.network.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

import java.io.File;

public class VolleyFactory extends Volley {
    private static final String DEFAULT_CACHE_DIR = "volley";

    public static RequestQueue newRequestQueue(Context context, HttpStack stack, int requestThreadPool, Handler handler) {
        // The response cache lives in a "volley" subfolder of the app's cache directory.
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        String userAgent = null;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        RequestQueue queue;
        if (stack == null) {
            queue = Volley.newRequestQueue(context, stack);
        } else {
            Network network = new BasicNetwork(stack);
            // ExecutorDelivery posts each response and error through the handler, so callbacks run
            // on that handler's thread.
            queue = new RequestQueue(new DiskBasedCache(cacheDir), network, requestThreadPool, new ExecutorDelivery(handler));
            // A RequestQueue built directly does not run its dispatchers until start() is called;
            // without this call, requests would sit queued forever.
            queue.start();
        }
        return queue;
    }

}
