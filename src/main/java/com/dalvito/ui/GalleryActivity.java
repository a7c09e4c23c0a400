/*
 * Shows the image URLs passed in EXTRA_GALLERY as swipeable pages and opens at the EXTRA_POSITION
 * index. The pager adapter creates one ImageView per page on demand and lets Picasso load the URL
 * into it. It removes the view when the pager drops the page. The view itself serves as the page
 * key, which is what isViewFromObject compares.
 */
package com.dalvito.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalvito.R;
import com.squareup.picasso.Picasso;

/**
 * Shows the images of a post in a pager, from the one that was tapped.
 */
public class GalleryActivity extends SherlockActivity {

    public static final String EXTRA_GALLERY = "com.dalvito.EXTRA.GALLERY";
    public static final String EXTRA_POSITION = "com.dalvito.EXTRA.POSITION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // Read once. The adapter captures the array and uses it for the activity's whole lifetime.
        final String[] images = getIntent().getStringArrayExtra(EXTRA_GALLERY);
        ViewPager pages = (ViewPager) findViewById(R.id.gallery_pages);
        pages.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A missing extra gives an empty pager instead of a crash.
                return images != null ? images.length : 0;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(GalleryActivity.this);
                // The load is asynchronous. The view is added right away and shows the image once
                // Picasso delivers it.
                Picasso.with(GalleryActivity.this).load(images[position]).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Holds only because instantiateItem returns the view itself as the key.
                return view == object;
            }
        });

        // After a recreation the pager restores its own page
        if (savedInstanceState == null) {
            // Without the extra, the pager opens on page 0.
            pages.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
        }
    }
}
