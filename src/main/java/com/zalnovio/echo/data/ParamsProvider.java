/*
 * Resolves text that holds brace parameters into a value by running a cached TextTemplate against
 * finders. formatParamsObject builds or reuses the template for an expression. It uses the
 * caller's extra arguments alone when they supply every parameter; otherwise it chains the finder
 * from each registered selector and puts the extra arguments in front. The provider registers
 * itself as a selector, so while it stays registered its static global arguments join the chain.
 * Those arguments are device and app details read once from IDeviceInfo, and the user agent entry
 * is added later by a task posted through SafeHandler.
 */
package com.zalnovio.echo.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.IFinder;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.device.IDeviceInfo;
import com.zalnovio.echo.helpers.PropertyUtils;
import com.zalnovio.echo.helpers.TemplateParameter;
import com.zalnovio.echo.helpers.TextTemplate;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsProvider implements IParamsProvider, ISelector<IFinder>
{
	/**
	 * Because this is a set, a selector registered twice appears once. Its iteration order, which
	 * decides the chaining order, is not fixed.
	 */
	final HashSet<ISelector<IFinder>> selectors = new HashSet<ISelector<IFinder>>();
	/**
	 * Keyed by the expression alone, so the atSignOptional flag of the first call for an expression
	 * decides the cached template.
	 */
	final Map<String, TextTemplate> cachedTemplates = new HashMap<String, TextTemplate>();
	
	/**
	 * Returns the static finder, which every instance of this class shares.
	 */
	@Override
	public IFinder Select()
	{
		return mGlobalArgs;
	}
	
	public ParamsProvider()
	{
		//always add self as a selector - will always have global finder
		registerSelector(this);
	}

	/**
	 * Built during class initialization, whatever its textual position, so IDeviceInfo must be
	 * resolvable from ServiceLocator before this class is first used.
	 */
	private static final IFinder mGlobalArgs = buildGlobalArgs();
	
	/**
	 * On API 17 and above this uses the public WebSettings call. Below that it invokes the hidden
	 * WebSettings constructor by reflection, and if that throws it reads the agent from a new
	 * WebView.
	 */
	public static String getDefaultUserAgentString(Context context) 
	{
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
	    {
	        return NewApiWrapper.getDefaultUserAgent(context);
	    }

	    try 
	    {
	        Constructor<WebSettings> constructor = 
	        		WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
	        constructor.setAccessible(true);
	        try 
	        {
	            return constructor.newInstance(context, null).getUserAgentString();
	        } 
	        finally 
	        {
	            // Runs even when newInstance throws, so the constructor's accessibility is
	            // restored.
	            constructor.setAccessible(false);
	        }
	    } 
	    catch (Exception e) 
	    {
	        return new WebView(context).getSettings().getUserAgentString();
	    }
	}

	static IFinder buildGlobalArgs()
	{
		IDeviceInfo deviceInfo = ServiceLocator
				.getService(IDeviceInfo.class);

		final Map<String, Object> args = new HashMap<String, Object>();

		// One JSONException catch covers the whole block, so a failure while building the JSON
		// objects leaves every later key unset.
		try
		{
			args.put("GLOBAL_PACKAGE", deviceInfo.getAppPackage());
			args.put("GLOBAL_APP_VERSION", deviceInfo.getAppVersion());
			args.put("GLOBAL_DEVICE_ID", deviceInfo.getDeviceId());
			args.put("GLOBAL_DISPLAY_DPI", deviceInfo.getDisplayDPI());
			args.put("GLOBAL_DISPLAY_HEIGHT", deviceInfo.getDisplayHeight());
			args.put("GLOBAL_DISPLAY_WIDTH", deviceInfo.getDisplayWidth());
			
			//the default user agent is added later through SafeHandler
			SafeHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						args.put( "GLOBAL_USER_AGENT", 
							getDefaultUserAgentString( ServiceLocator.getService(
							IContextProvider.class ).getContext() ));
					}
					catch( Throwable ex )
					{
						Logger.e( ex );
					}
				} 
			});

			// The same display object is stored under GLOBAL_DISPLAY and nested inside
			// GLOBAL_INFO.
			JSONObject displayObj = new JSONObject();
			displayObj.put("dpi", deviceInfo.getDisplayDPI());
			displayObj.put("width", deviceInfo.getDisplayWidth());
			displayObj.put("height", deviceInfo.getDisplayHeight());

			args.put("GLOBAL_DISPLAY", displayObj);
			args.put("GLOBAL_LANGUAGE", deviceInfo.getLanguage());
			try
			{
				// Only this copy is URL-encoded, so a space in the model becomes a plus sign here
				// while GLOBAL_INFO keeps the raw name.
				args.put("GLOBAL_DEVICE_MODEL",
						URLEncoder.encode(deviceInfo.getModel(), "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				Logger.e(e);
			}
			args.put("GLOBAL_DEVICE_OS_VERSION", deviceInfo.getOSVersion());

			JSONObject infoObj = new JSONObject();
			infoObj.put("package", deviceInfo.getAppPackage());
			infoObj.put("app_version", deviceInfo.getAppVersion());
			infoObj.put("id", deviceInfo.getDeviceId());
			infoObj.put("display", displayObj);
			infoObj.put("language", deviceInfo.getLanguage());
			infoObj.put("model", deviceInfo.getModel());
			infoObj.put("os_version", deviceInfo.getOSVersion());

			args.put("GLOBAL_INFO", infoObj);

			args.put("product_name", ServiceLocator.getService(
						IDeviceInfo.class).getAppName());
		}
		catch (JSONException e)
		{
			Logger.e(e);
		}
		return PropertyUtils.getFinder(args);
	}
	
    /**
     * Synchronized so that concurrent callers share one cache; the flag is passed to TextTemplate
     * negated.
     */
    protected synchronized TextTemplate getTemplate(String expression, boolean atSignOptional) {
    	
		//reuse the cached template for this expression if there is one
    	TextTemplate template = null;
    	if( !cachedTemplates.containsKey(expression)) {   		
    		template = new TextTemplate( null, expression, !atSignOptional, TextTemplate.ParameterDefaultResolveOptions.Unique);
    		cachedTemplates.put( expression, template );
    	}
    	else {
    		template = cachedTemplates.get(expression);
    	}
    	return  template;
    }
    
    
    /**
     * Returns finder only when it has every parameter name of the template, and null otherwise; a
     * template with no parameters therefore takes the finder as it is. With parameters a and b and
     * a finder holding only a, matched ends at 1 and the result is null.
     */
    private static IFinder isSimple( TextTemplate template, IFinder finder )
    {
   		if( finder == null ){
       		return null;
       	}
       	else {
       		
       		List<TemplateParameter> parmeters = template.getParameters();
       		int matched = 0;
       		for( int i = 0; i < parmeters.size(); i++ ){
       			
       			if( finder.has(parmeters.get(i).getName())){
       				matched++;
       			}
       			else if( matched > 0 ){
       				return null;
       			}
       		}
       		
       		if( matched == parmeters.size() ){
           		return finder;
           	} 
       		else if( matched > 0 ){
       			return null;
       		}
       		else {
       			return null;
       		}
       	}
    }

	@Override
	public String formatParams(String value, boolean atSignOptional, final IFinder extraArguments)
	{
		Object obj = formatParamsObject(value, atSignOptional, extraArguments );
		// A null result stays null, and any other non-String result goes through String.valueOf.
		return (obj instanceof String) ? (String)obj : (obj == null ? null : String.valueOf(obj));
	}

	@Override
	public Object formatParamsObject(String value, boolean atSignOptional, IFinder extraArguments)
	{
		//if it can't be a param (it doesn't have a {, then just return the string)
		if ( value == null || !value.contains("{")) {
			return value;
		}

		// analyze to see if it can be simply resolved against a finder
		final TextTemplate template = getTemplate(value, atSignOptional);
		IFinder finder = isSimple( template, extraArguments);
		// The accumulator starts as null, so the first getFinder call receives null together with
		// the first selector's finder.
		if( finder == null ){
			for( ISelector<IFinder> selector : selectors ){
				finder = PropertyUtils.getFinder(finder, selector.Select() );
			}
			// Extra arguments that covered only some of the parameters are still used, combined as
			// the first argument ahead of the selector chain.
			if( extraArguments != null ){
				finder = PropertyUtils.getFinder(extraArguments, finder);
			}
		}
		
		//execute template to get the value. Either simple or hard to resolve object
		return template.getCommandObject(finder);
	}

	@Override
	public void registerSelector(ISelector<IFinder> selector)
	{
		selectors.add( selector );
	}

	@Override
	public void unregisterSelector(ISelector<IFinder> selector)
	{
		selectors.remove(selector);
	}

	/**
	 * Keeps the API 17 call in its own class, so it is only reached after the version check.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	static class NewApiWrapper 
	{
		static String getDefaultUserAgent( Context context )
		{
			return WebSettings.getDefaultUserAgent(context);
		}
	}

}
