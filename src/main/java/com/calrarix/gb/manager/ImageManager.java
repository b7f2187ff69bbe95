/*
 * Wraps the ImageLoader singleton: the constructor configures it, and every display or load call
 * then goes through it. Named option presets are built on first use and kept in a static map
 * shared by all instances, while custom placeholders get fresh options on each call. The show
 * methods load into an ImageView; getBitmap loads with no view and passes the decoded bitmap to a
 * Callback.
 */
package com.calrarix.gb.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.calrarix.gb.R;
import com.calrarix.gb.interfaces.Callback;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

public class ImageManager extends BaseManager {

    private ImageLoader loader;
    /**
     * Keyed "image", "head", "icon" and "bitmap"; each preset is built once and then reused by
     * every ImageManager.
     */
    private static Map<String,DisplayImageOptions> map;

    static{
        map = new HashMap<>();
    }

    public ImageManager(Context context){
        super(context);
        loader = ImageLoader.getInstance();
        init();
    }

    private void init(){
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY 5 minus 2 gives loader threads priority 3, below the UI thread.
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        // Keeps one decoded size per URI in memory instead of one per requested view size.
        builder.denyCacheImageMultipleSizesInMemory();
        // Disk cache files are named by the MD5 of the URI, so any URI maps to a valid filename.
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 is 52,428,800 bytes of disk cache.
        builder.diskCacheSize(50 * 1024 * 1024); // 50 Mb
        // The newest request is served first, so images for views that have just appeared load
        // before older ones.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.writeDebugLogs();

        //Initialize ImageLoader with configuration.
        loader.init(builder.build());
    }

    private DisplayImageOptions getImageOptions(){
        DisplayImageOptions options;
        if(map.containsKey("image")){
            options = map.get("image");
        }else {
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.loading)
                    .showImageForEmptyUri(R.drawable.loading)
                    .showImageOnFail(R.drawable.loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();
            map.put("image",options);
        }
        return options;
    }

    private DisplayImageOptions getHeadOptions(){
        DisplayImageOptions options;
        if(map.containsKey("head")){
            options = map.get("head");
        }else {
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.headimg_default)
                    .showImageForEmptyUri(R.drawable.headimg_default)
                    .showImageOnFail(R.drawable.headimg_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .displayer(new RoundedBitmapDisplayer(1000))
                    .build();
            map.put("head",options);
        }
        return options;
    }

    private DisplayImageOptions getIconOptions(){
        DisplayImageOptions options;
        if(map.containsKey("icon")){
            options = map.get("icon");
        }else {
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.loading)
                    .showImageForEmptyUri(R.drawable.loading)
                    .showImageOnFail(R.drawable.loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .displayer(new RoundedBitmapDisplayer(20))
                    .build();
            map.put("icon",options);
        }
        return options;
    }

    private DisplayImageOptions getCustomOptions(int drawableId){
        // Built fresh on each call and not cached; with memory and disk caching left at their
        // defaults, none is enabled.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(drawableId)
                .showImageForEmptyUri(drawableId)
                .showImageOnFail(drawableId)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    private DisplayImageOptions getBitmapOptions(){
        DisplayImageOptions options;
        if(map.containsKey("bitmap")){
            options = map.get("bitmap");
        }else {
            // Has no placeholders, Exif handling or scale type because it is used only for loads
            // with no view.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            map.put("bitmap",options);
        }
        return options;
    }

    public void showImage(ImageView imageView, String uri){
        loader.displayImage(uri,imageView,getImageOptions());
    }

    public void showImage(ImageView imageView, String uri, int defaultDrawableId){
        loader.displayImage(uri,imageView,getCustomOptions(defaultDrawableId));
    }

    public void showHead(ImageView imageView, String uri){
        loader.displayImage(uri,imageView,getHeadOptions());
    }

    public void showIcon(ImageView imageView, String uri){
        loader.displayImage(uri,imageView,getIconOptions());
    }

    public void getBitmap(String uri, final Callback callback){
        // A null ImageSize gives the loader no target size to decode to.
        getBitmap(uri,null,callback);
    }

    public void getBitmap(String uri,int width, int height, final Callback callback){
        // width and height set the target size the bitmap is decoded to.
        getBitmap(uri,new ImageSize(width,height),callback);
    }

    public void getBitmap(String uri, ImageSize imageSize, final Callback callback){
        loader.loadImage(uri, imageSize,getBitmapOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // The callback runs only on completion; failure or cancellation never reaches it.
                callback.call(loadedImage);
            }
        });
    }

    public void clearCache(){
        // Clears the disk cache and the memory cache shared by every load that goes through the
        // singleton.
        loader.clearDiskCache();
        loader.clearMemoryCache();
    }
}
