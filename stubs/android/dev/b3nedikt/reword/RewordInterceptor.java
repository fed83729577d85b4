/*
 * Stand-in for the Reword library (not served by the registry): after a view is inflated, its text
 * and hint string resources, and a NavigationView's menu item titles, are read again through the
 * view's context, so strings that Restring holds for the current locale show instead of the
 * packaged ones.
 */
package dev.b3nedikt.reword;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.navigation.NavigationView;

import dev.b3nedikt.viewpump.InflateResult;
import dev.b3nedikt.viewpump.Interceptor;

import org.xmlpull.v1.XmlPullParser;

public final class RewordInterceptor implements Interceptor {
    public static final RewordInterceptor INSTANCE = new RewordInterceptor();
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private RewordInterceptor() {
    }

    @NonNull
    @Override
    public InflateResult intercept(@NonNull Chain chain) {
        InflateResult result = chain.proceed(chain.request());
        View view = result.getView();
        AttributeSet attrs = result.getAttrs();
        if (view instanceof TextView && attrs != null) {
            TextView textView = (TextView) view;
            int text = attrs.getAttributeResourceValue(ANDROID, "text", 0);
            if (text != 0) {
                textView.setText(view.getContext().getResources().getText(text));
            }
            int hint = attrs.getAttributeResourceValue(ANDROID, "hint", 0);
            if (hint != 0) {
                textView.setHint(view.getContext().getResources().getText(hint));
            }
        }
        if (view instanceof NavigationView && attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("menu".equals(attrs.getAttributeName(i))) {
                    retitle((NavigationView) view, attrs.getAttributeResourceValue(i, 0));
                }
            }
        }
        return result;
    }

    /** Each item of the menu resource gets its title string again, by the item's id. */
    private static void retitle(NavigationView view, int menu) {
        Resources res = view.getContext().getResources();
        try (XmlResourceParser xml = res.getXml(menu)) {
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                int title = event == XmlPullParser.START_TAG ? xml.getAttributeResourceValue(ANDROID, "title", 0) : 0;
                MenuItem item = title == 0 ? null : view.getMenu().findItem(xml.getAttributeResourceValue(ANDROID, "id", 0));
                if (item != null) {
                    item.setTitle(res.getText(title));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
