/*
 * Stand-in for the Restring library (not served by the registry): strings that arrive at run time,
 * per locale, replace the app's string resources of the same name in every context it wraps.
 */
package dev.b3nedikt.restring;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Restring {
    private static final Map<Locale, Map<String, CharSequence>> strings = new HashMap<>();
    private static Locale locale = Locale.getDefault();

    private Restring() {
    }

    /** Nothing to set up: each context is wrapped as it comes (wrapContext). */
    public static void init(Context context) {
    }

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
    }

    public static void putStrings(Locale forLocale, Map<String, ? extends CharSequence> newStrings) {
        Map<String, CharSequence> map = strings.get(forLocale);
        if (map == null) {
            map = new HashMap<>();
            strings.put(forLocale, map);
        }
        map.putAll(newStrings);
    }

    static CharSequence getString(String name) {
        Map<String, CharSequence> map = strings.get(locale);
        return map == null ? null : map.get(name);
    }

    public static Context wrapContext(Context base) {
        return new ContextWrapper(base) {
            private Resources resources;

            @Override
            public Resources getResources() {
                if (resources == null) {
                    resources = new RestringResources(super.getResources());
                }
                return resources;
            }
        };
    }

    /**
     * Answers a string lookup from the runtime strings first, then from the packaged ones. It
     * shares the base resources' implementation and class loader, so everything else is theirs.
     */
    private static class RestringResources extends Resources {
        RestringResources(Resources base) {
            super(base.getClassLoader());
            setImpl(base.getImpl());
        }

        @Override
        public CharSequence getText(int id) throws NotFoundException {
            CharSequence text = lookup(id);
            return text != null ? text : super.getText(id);
        }

        @Override
        public String getString(int id) throws NotFoundException {
            CharSequence text = lookup(id);
            return text != null ? text.toString() : super.getString(id);
        }

        @Override
        public String getString(int id, Object... formatArgs) throws NotFoundException {
            CharSequence text = lookup(id);
            return text != null ? String.format(getConfiguration().getLocales().get(0), text.toString(), formatArgs) : super.getString(id, formatArgs);
        }

        private CharSequence lookup(int id) {
            try {
                if (!"string".equals(getResourceTypeName(id))) {
                    return null;
                }
                return Restring.getString(getResourceEntryName(id));
            } catch (NotFoundException e) {
                return null;
            }
        }
    }
}
