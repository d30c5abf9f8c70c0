/*
 * Keeps one Volley RequestQueue per UUID in a static map, created lazily on first request as
 * either a standard Volley queue or a started queue with a HitAndRunDiskBasedCache, and hands out
 * requesters bound to it. The hitAndRun flag only counts for the call that creates a queue; later
 * calls with the same UUID get the existing queue whatever they pass, and get() and
 * getRescheduling share the QUEUE_CONTENT queue.
 */
package com.zalnovio.echo.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.network.volley.HitAndRunDiskBasedCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The default Volley request manager.
 */
public class RequestManager implements IRequestManager {
	private final static String DEFAULT_CACHE_DIR = "volley";	
	/**
	 * The application context is kept so that queues held statically don't retain a shorter-lived
	 * context.
	 */
	final static Context appContext = ServiceLocator.getService(IContextProvider.class).getContext().getApplicationContext();
	
	private final static Map<UUID, RequestQueue> MAP = new HashMap<UUID, RequestQueue>();
	
	public static RequestQueue newHitAndRunRequestQueue(final Context context, HttpStack stack) {
        // Same "volley" subdirectory name that Volley's own newRequestQueue uses.
        final File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // Gives packageName/versionCode, falling back to "volley/0" if the package lookup
            // fails; only the Apache stack branch uses it.
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        if (stack == null) {
            // A null stack selects HurlStack on API 9 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                stack = new HurlStack();
            } else {
                // Older platforms use the Apache HTTP client stack.
                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }

        Network network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(new HitAndRunDiskBasedCache(cacheDir), network);
        // Starts the dispatcher threads, so the returned queue already processes requests.
        queue.start();
        return queue;
	}
	
	/**
	 * Synchronized so that concurrent creators build one queue per key; a queue that another
	 * caller created first is returned.
	 */
	static synchronized RequestQueue createQueue(UUID key, boolean hitAndRun) {
		RequestQueue queue = MAP.get(key);
		if(queue != null)
			return queue;
		if(hitAndRun)
			queue = newHitAndRunRequestQueue(appContext, null);
		else
			queue = Volley.newRequestQueue(appContext, null);
		
		MAP.put(key, queue);
		
		return queue;
	}
	
	private RequestQueue getQueue(UUID queue, boolean hitAndRun) {
		final RequestQueue instance = MAP.get(queue);
		
		// The fast path skips the lock when the queue exists; otherwise createQueue re-checks
		// under the lock.
		return (instance == null) ? createQueue(queue, hitAndRun) : instance;
	}
	
	@Override
	public Requester get(UUID queue, boolean hitAndRun) {
		return new QueueRequester(getQueue(queue, hitAndRun));
	}

    @Override
    public Requester get() {
        return get(QUEUE_CONTENT, false);
    }

    @Override
    public Requester getRescheduling(boolean hitAndRun) {
        return new ReschedulingQueueRequester(getQueue(QUEUE_CONTENT, hitAndRun));
    }
}
