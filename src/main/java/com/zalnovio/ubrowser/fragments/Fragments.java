/*
 * Names the app's top-level fragments and hands out one instance per constant and per activity.
 * Each instance is created on first request with the activity's intent extras as arguments. It is
 * cached in a weak map, so an activity that is no longer referenced elsewhere can drop out.
 */
package com.zalnovio.ubrowser.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.widget.UserSettingsFragment;

import java.util.Map;
import java.util.WeakHashMap;

public enum Fragments {
    TIMELINE(TimelineFragment.class),
    SPLASH(SplashFragment.class),
    SETTINGS(UserSettingsFragment.class),
    ;
    private final Class<? extends Fragment> type;
    private final Map<Activity, Fragment> fragmentMap = new WeakHashMap<Activity, Fragment>();

    Fragments(Class<? extends Fragment> type) {
        this.type = type;
    }

    /**
     * Being synchronized keeps two threads from creating two fragments for the same activity.
     */
    public synchronized Fragment get(Activity  activity) {
        Fragment fragment = fragmentMap.get(activity);
        if (fragment == null) {
            fragmentMap.put(activity, fragment = Fragment.instantiate(activity, type.getName(), activity.getIntent().getExtras()));
        }
        return fragment;
    }
}
