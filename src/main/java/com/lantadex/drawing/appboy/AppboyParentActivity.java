/*
 * Base activity that ties Appboy sessions and Facebook app-event logging to the activity
 * lifecycle, each gated by its own AppUtils flag. onStart opens a session. onResume activates
 * Facebook logging and refreshes slideups once for a newly opened session, and onPause and onStop
 * undo these steps. logEvent sends an event to whichever services are enabled.
 */
package com.lantadex.drawing.appboy;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.appboy.Appboy;
import com.appboy.ui.c.a_2;
import com.lantadex.drawing.utils.AppUtils;
import com.facebook.AppEventsLogger;

/**
 * AppboyParentActivity: 
 * class used for employing the Appboy and Facebook data analytics libraries.
 * 
 */

public class AppboyParentActivity extends ActionBarActivity 
{
    /**
     * Static, so one logger is shared by every subclass; it is dropped in onPause and rebuilt in
     * onResume or lazily by logEvent.
     */
    private static AppEventsLogger facebookLogger = null;
    /**
     * Set only when openSession reports a newly opened session, and cleared after the single
     * slideup refresh in onResume.
     */
    private Boolean sessionOpened = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if ( AppUtils.ENABLE_ANALYTICS &&
		    Appboy.getInstance(this).openSession(this) )
            sessionOpened = true;
	}

	@Override
    protected void onResume()
    {
        super.onResume();

        if ( AppUtils.ENABLE_CRASH_REPORTS )
        {
	        AppEventsLogger.activateApp(this);
	        facebookLogger = AppEventsLogger.newLogger(this);
        }

        if ( AppUtils.ENABLE_ANALYTICS )
        {
        	a_2.a().c(this);

	        if ( sessionOpened )
            {
                Appboy.getInstance(this).requestSlideupRefresh();
                sessionOpened = false;
            }
        }
    };

    @Override
    public void onPause() 
    {
        super.onPause();

        if ( AppUtils.ENABLE_CRASH_REPORTS )
        {
	        AppEventsLogger.deactivateApp(this);
	        facebookLogger = null;
        }
        
        if ( AppUtils.ENABLE_ANALYTICS )
        	a_2.a().d(this);
    }
    
    
    @Override
	protected void onStop()
	{
		super.onStop();
		
        if ( AppUtils.ENABLE_ANALYTICS )
        	Appboy.getInstance(this).closeSession(this);
	}

    /**
     * The return value reflects only the Appboy call: with analytics off it is false even when the
     * Facebook event was logged.
     */
    public static boolean logEvent( Context parent, String event ){
        
        if ( AppUtils.ENABLE_CRASH_REPORTS )
        {
	    	if ( facebookLogger == null )
	    		facebookLogger = AppEventsLogger.newLogger(parent);
	    	
	    	facebookLogger.logEvent(event);
        }
    	
        if ( AppUtils.ENABLE_ANALYTICS )
	    	return Appboy.getInstance(parent).logCustomEvent(event);
        else
        	return false;
	}
}
