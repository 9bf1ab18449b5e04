/*
 * Applies colours and a monospace typeface to views, using the styling stored for the key held in
 * the ACTIVE_KVP preference. readColor loads that styling from the database on first use and
 * caches it in a static field, and loadActiveKvp reloads it. Text colour is white unless
 * setFontColorOverride supplied a colour string. The typeface helpers swap Typeface.MONOSPACE by
 * reflection and can put the platform face back.
 */
package de.norlalin.htd.android.lib.config;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.ServiceConfig;

import java.lang.reflect.Field;

public class StyleHelper 
{
	/**
	 * Once this is non-null, readColor never reloads it; only loadActiveKvp replaces it, so a
	 * caller must call that after the active key changes.
	 */
	private static ServiceConfig kvpSettings = null;
	/**
	 * Captured during class initialisation, which runs before any method here can swap the field,
	 * so it holds the platform monospace face for restoreMonospace.
	 */
	private static Typeface monospaceTypeface = Typeface.MONOSPACE;
	private static String colorOverride = null;

	private static int readColor(Context context, String name, int defaultValue )
	{
		if( kvpSettings == null ) {
			kvpSettings = new ServiceConfig();
			// -1 means no active key is stored, so the empty ServiceConfig created just above
			// stays cached.
			int activeKvpKey = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
			if( activeKvpKey != -1 ) {
				kvpSettings = DbHandler.getInstance(context).getStyling(activeKvpKey);
			}
		}
		return kvpSettings.getColor(name, defaultValue);
	}
	
	public static void loadActiveKvp(Context context) {
		int activeKvpKey = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
		// With no active key, the currently cached settings are kept rather than cleared.
		if( activeKvpKey != -1 ) {
			kvpSettings = DbHandler.getInstance(context).getStyling(activeKvpKey);
		}
	}
	
	public static boolean clearBackground(Context context,View v)
	{
		if( v == null ) {
			return false;
		}
		v.setBackgroundColor(Color.WHITE);
		return true;
	}
	
	public static boolean setButtonBackground( Context contex, View v )
	{
		if( v == null ) {
			return false;
		}
		v.setBackgroundColor( readColor( contex, "buttonColor", Color.GRAY ) );
		return true;
	}
	
	public static int getButtonColor(Context context) {
		return readColor( context, "buttonColor", Color.GRAY );
	}
	
	public static void applyTextColor( Context context, TextView tv ) {
		if( colorOverride == null ) {
			clearTextColor( context, tv );
		} else {
			// Color.parseColor accepts strings such as #RRGGBB and throws IllegalArgumentException
			// for any string it cannot parse.
			tv.setTextColor(Color.parseColor(colorOverride));
		}
	}
	
	public static boolean clearTextColor( Context context, TextView tv )
	{
		if( tv == null ) {
			return false;
		}
		tv.setTextColor(Color.WHITE);
		return true;
	}
	
	public static void setBackgroundFromKey(Context context,String key, View v ) {
		if(v!=null) {
			// The fallback here is transparent, whereas button colours fall back to grey.
			v.setBackgroundColor( readColor( context, key, Color.TRANSPARENT ) );
		}
	}
	
	public static void restoreMonospace() {
		setTypefaceField( "MONOSPACE", monospaceTypeface );
	}
	
	public static void useUbuntuTypeface(Context context) {
		setTypefaceField("MONOSPACE", Typeface.createFromAsset(context.getAssets(), "Ubuntu-L.ttf"));
	}
	
	// Replaces the static Typeface field with the given name via reflection.
	protected static void setTypefaceField(String name, Typeface typeFace) {
		 Field field;
		try {
			field = Typeface.class.getDeclaredField(name);
			field.setAccessible(true);
			// A null target works because the field is static; on any failure the stack trace is
			// printed and the field keeps its old value.
			field.set(null, typeFace);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	


	public static void setFontColorOverride( String color ) {
		// Passing null makes applyTextColor go back to plain white.
		colorOverride = color;
	}

}
