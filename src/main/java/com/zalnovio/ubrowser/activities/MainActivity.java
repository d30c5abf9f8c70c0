/*
 * Hosts the app's single content area and a navigation drawer, switching between a splash screen
 * and a timeline depending on whether the active social profile is valid. It re-evaluates that
 * choice on every fragment resume and on every SocialProfileChangedListener callback. Shared items
 * or a push notification arriving by intent go to handleExternal. Shared items are held in
 * pendingItems until a valid profile exists and are then written to the timeline store. An isHome
 * flag, recomputed from whether the nav fragment is visible, decides whether Back and the
 * action-bar home button reach the timeline or the nav fragment.
 */
package com.zalnovio.ubrowser.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.events.IEventManager;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.fragments.Fragments;
import com.zalnovio.ubrowser.fragments.SplashFragment;
import com.zalnovio.ubrowser.fragments.TimelineFragment;
import com.zalnovio.ubrowser.fragments.viewers.IHandleBack;
import com.zalnovio.ubrowser.notifications.NotificationManager;
import com.zalnovio.ubrowser.receivers.ShareReceiver;
import com.zalnovio.ubrowser.social.ISocialManager;
import com.zalnovio.ubrowser.social.SocialProfile;
import com.zalnovio.ubrowser.social.SocialProfileChangedListener;
import com.zalnovio.ubrowser.timeline.ITimelineManager;
import com.zalnovio.ubrowser.timeline.TimelineItem;
import com.facebook.widget.UserSettingsFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.parse.ParseAnalytics;

import java.util.List;

public class MainActivity extends SocialActivity implements SocialProfileChangedListener{
	final int RQS_GooglePlayServices = 1;
	
    private DrawerLayout mDrawerLayout;
    CharSequence mDrawerTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    
    private CharSequence mTitle;
    private boolean isHome;
    
    /**
     * The activity counts as home only when the nav fragment is absent or hidden. At home the
     * drawer indicator is shown; otherwise it is turned off, so the home button acts as Up and
     * reaches onOptionsItemSelected.
     */
    public void setIsHome(){
    	Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.nav_fragment);
    	if (fragment != null && fragment.isVisible())
    		isHome = false;
    	else          		
    		isHome = true;
    	
    	if (isHome){
    		mDrawerToggle.setDrawerIndicatorEnabled(true);
    		mDrawerToggle.syncState();
    	}else{
    		mDrawerToggle.setDrawerIndicatorEnabled(false);
    	}
    }
    
    /**
     * Shared items received while no valid user is signed in; onSocialProfileChanged flushes them
     * once a valid profile arrives, then resets this to null.
     */
    private List<TimelineItem> pendingItems;
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	if (handleExternal(intent))
    		finish();    		
    }
    
    /**
     * Intents with shared content are stored right away for the signed-in user, or parked in
     * pendingItems if there is none. A push intent with no shared content is passed to the current
     * timeline fragment on a posted runnable, and the options menu is then rebuilt.
     */
    boolean handleExternal(final Intent intent){    	
        List<TimelineItem> fromExternal = ShareReceiver.handleExternal(intent);
        if (fromExternal.size() > 0){
        	
        	String userId = null;
        	SocialProfile profile = ServiceLocator.getService(ISocialManager.class).getActiveUser();
        	if (profile != null && profile.isValid())
        		userId = profile.getId();
        	        	
        	if (userId == null)
        		pendingItems = fromExternal;
        	else
        		ServiceLocator.getService(ITimelineManager.class).addToDb(userId, fromExternal);
        }else if (NotificationManager.PUSH_ACTION.equals(intent.getAction())){
        	final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        	if (fragment instanceof TimelineFragment)
        	    SafeHandler.post(new Runnable() { public void run() {
            	   ((TimelineFragment)fragment).handleIntent(intent);
            	   ActivityCompat.invalidateOptionsMenu(MainActivity.this);
               }});
        }
        
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

        // The intent that launched the activity goes through the same path as intents delivered
        // later to onNewIntent.
        if (handleExternal(getIntent())){        	
        	finish();
        	return;
        }
        
        // Window features must be requested before setContentView, so this call stays ahead of the
        // layout being inflated.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        
        // On a fresh start the bar stays hidden until showFragment shows a non-splash screen.
        // After a restore, the bar keeps the state it had.
        if (savedInstanceState == null)
        	getSupportActionBar().hide();
        
        setContentView(R.layout.activity_main);
        mTitle = mDrawerTitle = getTitle();
        
	    
        // Registers this activity for profile-change callbacks, which drive the splash and
        // timeline switching in onSocialProfileChanged.
        ServiceLocator.getService(IEventManager.class).addEvent(SocialProfileChangedListener.class, this, -1);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

        mDrawerToggle = new ActionBarDrawerToggle(
                MainActivity.this, /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
                ) {
        	
        	// Starts as the title at construction; each drawer open overwrites it with the current
        	// title so closing can restore it.
        	CharSequence lastTitle = getSupportActionBar().getTitle();
        	
            public void onDrawerClosed(View view) {
            	super.onDrawerClosed(view);
            	getSupportActionBar().setTitle(lastTitle);                
        	    invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
            	super.onDrawerOpened(drawerView);
            	lastTitle = getSupportActionBar().getTitle();            	
        		getSupportActionBar().setTitle(mDrawerTitle);
        	    invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f8f8f8")));

		ParseAnalytics.trackAppOpened(getIntent());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the layout and fragments exist, so the drawer indicator matches whether the
        // nav fragment is visible.
        setIsHome();
    }
    
    @Override
	public void onBackPressed() {
    	// At home, the timeline fragment may consume Back first; otherwise a nav fragment
    	// implementing IHandleBack gets the chance. Only if neither consumes it does the default
    	// pop or finish run.
    	if (isHome){
    		Fragment home = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        	if (home instanceof TimelineFragment && ((TimelineFragment)home).handleBack())
        		return;
    	}else{
    		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.nav_fragment);
        	if (fragment instanceof IHandleBack && ((IHandleBack)fragment).handleBack())
        		return;
    	}
    	super.onBackPressed();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Each menu rebuild re-checks isHome, and at home the bar gets back the activity title.
    	setIsHome();
    	
    	if (isHome)
    		getSupportActionBar().setTitle(mTitle);    	

    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button only while its indicator is enabled. When it
        // is not, home falls through and acts as Back.
        if (mDrawerToggle.onOptionsItemSelected(item))
        	return true;        
        else if (!isHome && item.getItemId() == android.R.id.home){ 
        	onBackPressed();        	
        	return true;
        }else
        	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can refresh its indicator after a rotation or other
        // configuration change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    /**
     * Does nothing if the requested screen is already in content_frame, which lets
     * onResumeFragments call this on every resume. The splash screen hides the bar and locks the
     * drawer closed; any other screen unlocks the drawer and shows the bar.
     */
    public void showFragment(Fragments fragment, boolean addToStack){
    	if (fragment != getActiveFragment()){
    		Fragment newFragment = fragment.get(this);
    		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, newFragment);
    		if (addToStack)
    			transaction.addToBackStack(fragment.getClass().getName());
			
    		if (fragment == Fragments.SPLASH){
    			getSupportActionBar().hide();
    			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    		}else{
    			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    			getSupportActionBar().show();
    			// A timeline created while the activity's own intent is a push gets that intent
    			// passed to it before the transaction commits.
    			if (fragment == Fragments.TIMELINE && NotificationManager.PUSH_ACTION.equals(getIntent().getAction()))
    	        	((TimelineFragment)newFragment).handleIntent(getIntent());
    		}
			
			transaction.commit();			
    	}
    }

	@Override
	public void onSocialProfileChanged(SocialProfile profile) {
	    // For an invalid profile, one pop is scheduled for each back-stack entry, so with 3
	    // entries there are 3 pops. Splash then replaces the content without adding a new entry.
	    if (!profile.isValid()){
    		// profile no longer valid: clear the back stack and return to the splash screen
        	FragmentManager fm = getSupportFragmentManager();
        	int backCount = fm.getBackStackEntryCount();
        	
        	for (int i = 0; i < backCount; ++i)
        	    fm.popBackStack();
        	
        	showFragment(Fragments.SPLASH, false);
    	}else{
    		// Leaves any non-splash screen, such as settings, in place when the profile is still
    		// valid.
    		if (getActiveFragment() == Fragments.SPLASH)
    			showFragment(Fragments.TIMELINE, false);
    		
    		if (pendingItems != null){
    			ServiceLocator.getService(ITimelineManager.class).addToDb(profile.getId(), pendingItems);
    			pendingItems = null;
    		}    		
    	}		
	}
	
	/**
	 * Maps the fragment in content_frame to its Fragments value. It returns null for any other
	 * fragment type or an empty frame, so showFragment then treats every request as a change.
	 */
	Fragments getActiveFragment(){
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		
		return fragment instanceof SplashFragment ? Fragments.SPLASH :
			   fragment instanceof TimelineFragment ? Fragments.TIMELINE: 
			   fragment instanceof UserSettingsFragment ? Fragments.SETTINGS: null;
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Runs on every resume, so a sign-in or sign-out that happened while paused is reflected
		// before the user sees the screen.
		SocialProfile profile = ServiceLocator.getService(ISocialManager.class).getActiveUser();
		
		if (profile != null && profile.isValid())
			showFragment(Fragments.TIMELINE, false);
		else
			showFragment(Fragments.SPLASH, false);
    }
	
	@Override
    public void onResume() { 
		super.onResume();        	
		
    	int result = GooglePlayServicesUtil
    							.isGooglePlayServicesAvailable(getApplicationContext());
    	// When Play services are missing or outdated, the library's resolution dialog is shown
    	// using this activity's request code.
    	if (result != ConnectionResult.SUCCESS) {
    		GooglePlayServicesUtil.showErrorDialogFragment(result, this, 
    				RQS_GooglePlayServices);
    	}
    	
    	// Tells the notification manager this activity is in the foreground; onPause clears that
    	// flag again.
    	ServiceLocator.getService(NotificationManager.class).setActiveActivity(this, true);
    }
    
    @Override
    public void onPause() { 	
		super.onPause(); 	
		ServiceLocator.getService(NotificationManager.class).setActiveActivity(this, false);
    }
}
