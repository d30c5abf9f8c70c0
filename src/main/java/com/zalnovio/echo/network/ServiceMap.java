package com.zalnovio.echo.network;

import android.content.Context;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Constants;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.IFinder;
import com.zalnovio.echo.IPreload;
import com.zalnovio.echo.InvalidStateException;
import com.zalnovio.echo.LazyLoader;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IParamsProvider;
import com.zalnovio.echo.data.ISelector;
import com.zalnovio.echo.scheduling.ErrorRescheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceMap extends LazyLoader implements IPreload, ISelector<IFinder>, IServiceMap {
    /**
     * Five minutes in milliseconds (300000): the fallback delay between remote fetches.
     */
    static final int MAX_AGE = 5 * 60 * 1000;
    /**
     * Retry period of 300000 ms passed to ErrorRescheduler.
     */
    private static final int ERROR_RETRY = 5 *60 * 1000;

    /**
     * Static, so a "url" value from an asset map changes the fetch address for every instance.
     */
    private static String SERVICE_MAP_URL = Constants.SERVICE_MAP_URL;
    /**
     * Resolved when the class loads, so IRequestManager must already be registered with
     * ServiceLocator at that point.
     */
    private static final Requester REQUESTER = ServiceLocator.getService(IRequestManager.class).getRescheduling(true);

    /**
     * Null until a load succeeds; each load replaces the whole map, and no entry is changed in
     * place.
     */
    HashMap<String, ServiceTemplate> mServices;
    final Object locker = new Object();
    private NetworkRequest currentRequest;
    /**
     * Set on the first asset attempt, so the assets are read at most once; this also keeps a bad
     * asset from making setLoadComplete and extractAssetMap call each other without end.
     */
    boolean hasTried;


    @Override
    protected void setLoadComplete(Throwable exception) {
        if (exception != null) {
            rescheduler.error();
        } else {
            // Runs on every successful load, including each repeat fetch.
            ServiceLocator.getService(IParamsProvider.class).registerSelector(this);
            rescheduler.success();
        }
        super.setLoadComplete(exception);

        // The bundled map is tried only when no table has loaded yet from any source.
        if (exception != null && mServices == null) {
            initFromAssets();
        }
    }

    private void initFromAssets() {
        if (!hasTried) {
            hasTried = true;
            // Any mode not listed here reads no asset.
            switch (Constants.MODE) {
                case DEV:
                    extractAssetMap("servicemap.dev.json");
                    break;
                case QA:
                    extractAssetMap("servicemap.qa.json");
                    break;
                case PRODUCTION:
                    extractAssetMap("servicemap.prod.json");
                    break;
                case STAGING:
                    extractAssetMap("servicemap.stg.json");
                    break;
            }
        }
    }

    void extractAssetMap(String filename) {
        Context context = ServiceLocator.getService(IContextProvider.class).getContext();
        BufferedReader bufferedReader = null;
        try {
            // The asset name depends on the mode, so each build mode needs its own file in assets.
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));

            StringBuilder buf = new StringBuilder();
            String str;
            // Lines are joined without newlines; JSON does not need them between tokens.
            while ((str = bufferedReader.readLine()) != null) {
                buf.append(str);
            }
            JSONObject json = new JSONObject(buf.toString());
            // A "url" entry replaces the remote map address before the network fetch starts.
            SERVICE_MAP_URL = json.optString("url", SERVICE_MAP_URL);
            loadServices(json);
        } catch (Exception e1) {
            Logger.e(e1);
            // A bad or missing asset is reported like a network failure, and hasTried keeps the
            // fallback from running again.
            setLoadComplete(e1);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    Logger.e(e2);
                }
            }
        }
    }

    final void executeRequest() {
        currentRequest = REQUESTER.json(SERVICE_MAP_URL, new Callback<NetworkResult<JSONObject>>() {
            @Override
            public void callback(NetworkResult<JSONObject> result) {
                try {
                    Logger.i("New service map");
                    loadServices(result.getResult());
                } catch (Exception e) {
                    Logger.e("service map invalid. error: " + e);
                    setLoadComplete(e);
                }
            }

            @Override
            public void error(Throwable exception) {
                Logger.e("service map fetch error. error: " + exception);
                setLoadComplete(exception);
            }
        });

        // MAX_AGE is only a fallback; an interval set by the callback or fresh cache headers take
        // priority.
        if (currentRequest instanceof ReschedulingNetworkRequest) {
            ((ReschedulingNetworkRequest)currentRequest).setInterval(MAX_AGE);
        }
    }

    @Override
    public ServiceUrl getServiceUrl(String key) throws InvalidStateException {
        ensureValidState();

        ServiceTemplate template;
        synchronized (locker) {
            template = (mServices.containsKey(key)) ? mServices.get(key) : null;
        }
        // Each call builds a new ServiceUrl; an unknown key gives null.
        return template != null ? template.toServiceUrl() : null;
    }

    private final IFinder serviceFinder = new IFinder() {
        static final String PREFIX = "service://";
        @Override
        public Object get(String name) {
            if (!name.startsWith(PREFIX)) {
                return null;
            }

            String key = name.substring(PREFIX.length());

            ServiceUrl sUrl = null;
            try {
                sUrl = getServiceUrl(key);
            } catch (InvalidStateException e) {
                Logger.e(e);
            }
            return sUrl;
        }

        @Override
        public boolean has(String name) {
            if (!name.startsWith(PREFIX)) {
                return false;
            }

            String key = name.substring(PREFIX.length());

            synchronized (locker) {
                return mServices.containsKey(key);
            }
        }

        @Override
        public Set<String> getKeys() {
            synchronized (locker) {
                // Returns the key view of the map that is current at call time; a later load swaps
                // the map, so the view keeps showing the old keys.
                return mServices.keySet();
            }
        }

        @Override
        public Map<String, Object> getProperties() {
            return null;
        }
    };

    @Override
    public IFinder Select() {
        return serviceFinder;
    }

    void loadServices(JSONObject response) {
        HashMap<String, ServiceTemplate> sm = new HashMap<String, ServiceTemplate>();
        JSONObject root = response.optJSONObject("result");
        // A response without result or result.services keeps the old table and reports no
        // completion.
        if (root == null) {
            return;
        }
        JSONArray services = root.optJSONArray("services");
        if (services == null) {
            return;
        }

        for (int i = 0; i < services.length(); i++) {
            JSONObject item = services.optJSONObject(i);
            if (item == null) {
                continue;
            }
            ServiceTemplate tmpl = new ServiceTemplate();
            String key = item.optString("name", null);
            tmpl.url = item.optString("url", null);
            tmpl.method = item.optString("method", "GET");
            // A missing reload interval becomes 0.
            tmpl.interval = item.optInt("reload_interval_sec");
            // Entries without a name are skipped; entries without a url keep a null url.
            if (key == null) {
                continue;
            }
            // Service names may carry a "_<METHOD>" suffix; strip it from the key
            String methodSuffix = "_" + tmpl.method;
            // With method POST, "login_POST" becomes "login", but "login_GET" stays unchanged;
            // when two entries end up with the same key, the later one wins.
            if (key.endsWith(methodSuffix)) {
                key = key.substring(0, key.length() - methodSuffix.length());
            }
            sm.put(key, tmpl);
        }
        mServices = sm;
        // Completion is reported only after the new table is in place.
        setLoadComplete(null);
    }

    private final ErrorRescheduler rescheduler = new ErrorRescheduler(ERROR_RETRY , new Runnable() {
                @Override
                public void run() {
                    // Retries stop once any table exists, even one loaded from the assets.
                    if (mServices == null) {
                        executeRequest();
                    }
                }
            });

    protected void startNetworkFetch() {
        Logger.d("Service Map service executor started");

        executeRequest();
    }

    @Override
    protected void lazyLoad() {
        // Assets come first, so a table exists before the network answers; a successful fetch then
        // replaces it.
        initFromAssets();
        startNetworkFetch();
    }

    /**
     * Mutable record of one service entry; toServiceUrl copies its fields into a new ServiceUrl on
     * every call.
     */
    static class ServiceTemplate {
        public String url;
        public String method;
        public Integer interval;

        public ServiceUrl toServiceUrl() {
            ServiceUrl sUrl = new ServiceUrl();
            sUrl.method = method;
            sUrl.interval = interval;
            sUrl.url = url;
            return sUrl;
        }
    }
}
