package dev.b3nedikt.reword;

import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import dev.b3nedikt.viewpump.InflateResult;
import dev.b3nedikt.viewpump.Interceptor;

/**
 * Stand-in for the Reword library (not served by the registry): after a view is inflated, its text
 * and hint string resources are read again through the view's context, so strings that Restring
 * holds for the current locale show instead of the packaged ones.
 */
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
        return result;
    }
}
