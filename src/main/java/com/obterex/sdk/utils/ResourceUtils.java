/*
 * Each typed getter passes its resource type ("id", "layout", "string", "style" or "array") to one
 * shared lookup. The lookup resolves the name in the context's own package, so
 * getLayoutId(context, "main") asks for layout "main" of that package. Results are plain ints and
 * are not cached, so each call repeats the lookup.
 */
package com.obterex.sdk.utils;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package; 0 when there is no such resource.
 */
public class ResourceUtils {

    private static int getIdentifier(Context context, String name, String type) {
        // The package comes from the context passed in, so a resource is found only under that
        // package's name.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getArrayId(Context context, String name) {
        return getIdentifier(context, name, "array");
    }
}
