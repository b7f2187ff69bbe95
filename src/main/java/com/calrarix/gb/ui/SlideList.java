/*
 * Shows slides as a horizontally paged banner of cropped images with a dot indicator, and moves to
 * the next page every 2.5 seconds. setData builds one ImageView per slide, installs the pager
 * adapter and starts the timer. A single-thread scheduled executor posts the next page index to a
 * Handler, which moves the pager. Every page selection, automatic or by swipe, restarts the timer.
 * The executor is stopped on detach and restarted on reattach once data has been set.
 */
package com.calrarix.gb.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrarix.gb.R;
import com.calrarix.gb.adapter.BasePagerAdapter;
import com.calrarix.gb.application.App;
import com.calrarix.gb.bean.Slide;
import com.calrarix.gb.manager.ImageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SlideList extends FrameLayout {

    private App app;
    private ViewPager viewPager;
    private DotSelector dotSelector;
    private ImageManager imm;

    private OnSlideClickListener listener = null;

    public interface OnSlideClickListener{
        void onSlideClick(Slide slide);
    }

    public SlideList(Context context) {
        super(context);
        init();
    }

    public SlideList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlideList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setOnSlideClickListener(OnSlideClickListener listener){
        this.listener = listener;
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_slide_list, this);
        viewPager = findViewById(R.id.viewPager);
        dotSelector = findViewById(R.id.dotSelector);
        app = App.getInstance();
        imm = app.getImageManager();
        initLayout();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int page) {
                // Keeping position in step with the shown page lets the timer's next index follow
                // on from a page reached by swiping, not only from one the timer chose.
                position = page;
                scroll();
            }
        });
    }

    /**
     * The pager keeps a 640:180 shape at the width given by app.getCtrl(). For example, width 1080
     * gives 1080/640*180 = 303.75, which is truncated to a height of 303.
     */
    private void initLayout(){
        int ctrlWidth = app.getCtrl().getWidth();
        LayoutParams params = new LayoutParams(ctrlWidth, (int)(ctrlWidth/640f*180f));
        viewPager.setLayoutParams(params);
    }

    public void setData(List<Slide> slides){
        List<View> sliders = new ArrayList<View>();
        // One params object is shared by every image.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        for(int i=0; i<slides.size(); i++){
            final Slide slide = slides.get(i);
            ImageView imgView = new ImageView(getContext());
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgView.setLayoutParams(params);
            imm.showImage(imgView, slide.getImg());
            // The listener is read at click time, so one set after setData still gets clicks. Each
            // lambda captures its own final slide.
            imgView.setOnClickListener(v->{
                if(listener != null){
                    listener.onSlideClick(slide);
                }
            });
            sliders.add(imgView);
        }

        viewPager.setAdapter(new BasePagerAdapter(sliders));
        dotSelector.setViewPager(viewPager);

        // The count comes from the adapter. For an empty list it is 0, and the scroll task then
        // posts nothing.
        size = viewPager.getAdapter().getCount();
        position = 0;
        scroll();    //自动滚动
    }

    /*
     * 自动滚动
     */
    private int position;
    private int size;
    private ScheduledExecutorService executor = null;

    /**
     * The old executor is shut down before a new one is made, so at most one timer posts pages.
     * Because onPageSelected also calls this, a swipe pushes the next automatic move a full 2500
     * ms away.
     */
    private void scroll(){
        if(executor != null){
            try{
                executor.shutdownNow();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(new SlideScrollTask(), 2500, 2500, TimeUnit.MILLISECONDS);
    }

    /**
     * Scrolling stops while the view is off the window and goes on when it is back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // executor is non-null only after setData has run, so a view attached before any data
        // starts no timer.
        if(executor != null){
            scroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(executor != null){
            executor.shutdownNow();
        }
    }

    class SlideScrollTask implements Runnable {
        public void run() {
            // With no slides there is no page to go to.
            if(size == 0){
                return;
            }
            Message msg = handler.obtainMessage();
            // The index wraps past the last page. For example, with size 3 and position 2 it gives
            // (2+1) % 3 = 0.
            msg.what = (position+1) % size;
            handler.sendMessage(msg);
        }
    }
    /**
     * A Handler built with no looper binds to the thread that constructs the view, so
     * setCurrentItem runs there and not on the executor's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            viewPager.setCurrentItem(msg.what);
        }
    };
}
