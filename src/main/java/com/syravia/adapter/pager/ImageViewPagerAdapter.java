/*
 * Feeds a ViewPager with photo pages: instantiateItem builds an ImageView for a position, adds it
 * to the container and hands it to the image loader with a URI chosen by photo type, and
 * destroyItem takes that same view out again. The pager keys each page by the view itself, so
 * adding and removing need no lookup table.
 */
package com.syravia.adapter.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syravia.app.AppConfig;
import com.syravia.entity.subject.SubjectPhoto;
import com.syravia.printing.R;

import java.util.ArrayList;

/**
 * Pages of the photo viewer, one ImageView per SubjectPhoto. The list is held, not copied, so a
 * removal through getPhotos() shows after notifyDataSetChanged (every page is rebuilt then).
 */
public class ImageViewPagerAdapter extends PagerAdapter {
    private Context mContext;
    /**
     * Starts empty, so getCount is 0 until setPhotoDatas is called.
     */
    private ArrayList<SubjectPhoto> mPhotos = new ArrayList<SubjectPhoto>();

    public ImageViewPagerAdapter(Context context) {
        mContext = context;
    }

    public void setPhotoDatas(ArrayList<SubjectPhoto> photos) {
        mPhotos = photos;
    }

    public ArrayList<SubjectPhoto> getPhotos() {
        return mPhotos;
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so an identity check
        // matches page and view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SubjectPhoto photo = mPhotos.get(position);
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Shows the buffer drawable while loading and caches in memory and on disk, so a revisited
        // page can be served from cache.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.buffer)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // 0 服务器照片，其余为本地照片
        String uri;
        // Besides type 0, any other type reads the local file, so those photos must have photoItem
        // set or getImagePath throws.
        if (photo.getPhotoType() == 0) {
            uri = AppConfig.getImageUrl(photo.getPhotoPath(), "m");
        } else {
            uri = "file://" + photo.getPhotoItem().getImagePath();
        }
        ImageLoader.getInstance().displayImage(uri, imageView, options);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
