/*
 * Shows a list of images full screen in a swipeable pager under a transparent action bar, starting
 * at a given index. The list comes from the intent as a Serializable list of Uri or String values.
 * The adapter decides how to read every item from the type of the first one. A tap that was not a
 * drag brings the system UI back, and when the system UI becomes visible the action bar is shown
 * too.
 */
package com.beltetix.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.beltetix.android.util.SystemUiHider;

import java.util.List;

public class ImagePreviewActivity extends BaseActivity {
    /**
     * Intent key for the index of the first image shown. When it is missing, the pager starts at
     * 0.
     */
    public static final String EXTRAS_START_POSITOIN = "extra_start_position";
    /**
     * Intent key for the images: a Serializable List holding either all Uri or all String values.
     */
    public static final String EXTRAS = "extra_imgs_uri";


    private ViewPager viewPager;
    private static final boolean AUTO_HIDE = true;

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final boolean TOGGLE_ON_CLICK = true;

    /**
     * The flags to pass to {@link SystemUiHider#getInstance}.
     */
    private static final int HIDER_FLAGS = SystemUiHider.FLAG_HIDE_NAVIGATION;

    /**
     * The instance of the {@link SystemUiHider} for this activity.
     */
    private SystemUiHider mSystemUiHider;

    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The overlay feature must be requested before setContentView, so the pager draws under
        // the action bar.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.activity_fullscreen);

        actionBar = getSupportActionBar();

        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }

        actionBar.setDisplayHomeAsUpEnabled(true);

        // A fully transparent background lets the image show through the bar.
        ColorDrawable colorDrawable

                = new ColorDrawable(Color.parseColor("#00000000"));

        colorDrawable.setAlpha(0);

        actionBar.setBackgroundDrawable(colorDrawable);

        // The intent must carry extras, since the result of getExtras is used directly.
        final int startPosition = getIntent().getExtras().getInt(EXTRAS_START_POSITOIN, 0);
        List imgsUri = (List) getIntent().getExtras().getSerializable(EXTRAS);

        viewPager = (ViewPager) findViewById(R.id.vpImgs);
        final ImagePagerAdapter adapter = new ImagePagerAdapter(imgsUri, this, true);
        viewPager.setAdapter(adapter);
        // Set after the adapter, because the pager has no pages to select before that.
        viewPager.setCurrentItem(startPosition);

        // Set up an instance of SystemUiHider to control the system UI for
        // this activity.
        mSystemUiHider = SystemUiHider.getInstance(this, viewPager, HIDER_FLAGS);
        mSystemUiHider.setup();

        setupHandlers();

        delayedHide(1000);

    }

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private void setupHandlers() {
        // Show the action bar when the system UI becomes visible.
        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
            int mControlsHeight;
            int mShortAnimTime;

            @Override
            public void onVisibilityChange(boolean visible) {
                if (visible) {
                    actionBar.show();
                }

            }
        });

        // Tells a tap from a swipe: any move between down and up counts as a swipe.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            private boolean moved;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    moved = false;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!moved) {
                        if (!actionBar.isShowing()) {
                            mSystemUiHider.show();
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        }
                        delayedHide(AUTO_HIDE_DELAY_MILLIS);
                    }
                }
                // Returning false leaves the events to the pager, so swiping still pages.
                return false;
            }
        });
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this screen.
        finish();
        return false;
    }

    private void delayedHide(int delayMillis) {
    }

    /**
     * Builds one ImageView per page and loads it through the shared image loader. The view itself
     * serves as the page key.
     */
    private class ImagePagerAdapter<T> extends PagerAdapter {
        private final List mImages;
        private final Context mContext;

        public ImagePagerAdapter(List imgsUri, Context context, boolean isLocal) {
            mImages = imgsUri;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ImageView img = new ImageView(mContext);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String url;
            Uri u;
            try {
                // Item 0 decides the type for every position. A mixed list throws a
                // ClassCastException, which is printed and leaves that page blank.
                if (mImages.get(0) instanceof Uri) {
                    u = (Uri) mImages.get(position);
                    Global.imageLoader.displayImage(u.toString(), img);
                } else {
                    url = (String) mImages.get(position);
                    Global.imageLoader.displayImage(url, img);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The view is added to the container before it is returned, as PagerAdapter expects.
            collection.addView(img, 0);

            return img;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes exactly the view that instantiateItem returned for this position.
            collection.removeView((ImageView) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Holds because instantiateItem returns the page view itself as its key.
            return view == object;
        }

    }
}
