/*
 * Resolves a string resource by its name at runtime through the application.
 */
package com.skin;

import android.content.Context;

import com.galsaza.app.WAApplication;

public class SkinResources {
    /** The app's string resource of that name. */
    public static String getString(String name) {
        Context context = WAApplication.instance;
        // An unknown name gives id 0, and getString(0) throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
