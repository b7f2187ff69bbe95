/*
 * Fetches a popup definition from the server and, depending on its display mode, shows an image
 * overlay whose width is a percentage taken from the response. checkPopup decides whether to show
 * it, using SharedPreferences to remember one-time and daily popups. showPopup stores popupId and
 * popupLink, which clickPopup and popupLog read later, so both are meaningful only after a popup
 * has been shown. Tapping the image opens GamePlayActivity on the link, while the close button or
 * a back press hides the overlay; showing and clicking are both reported through popupLog.
 */
package com.calrarix.gb.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calrarix.gb.R;
import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.bean.Data;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.util.Fn;

import java.text.NumberFormat;
import java.text.ParseException;

public class PopupController extends BaseController implements View.OnClickListener {

    private RelativeLayout layoutPopup;
    private ImageView imgPopup, imgPopupClose;

    /**
     * Set by showPopup and read by popupLog; stays 0 until a popup has been shown.
     */
    private int popupId;
    private String popupLink;

    public PopupController(Activity activity) {
        super(activity);

        layoutPopup = activity.findViewById(R.id.layoutPopup);
        imgPopup = activity.findViewById(R.id.imgPopup);
        imgPopupClose = activity.findViewById(R.id.imgPopupClose);

        imgPopupClose.setOnClickListener(this);
    }

    /**
     * 检查弹窗
     * @param sessionStart 是否新会话开始
     */
    public void checkPopup(boolean sessionStart) {
        // The arguments are constant, so each call issues the same request; a null response or one
        // carrying an "error" key ends the callback without showing anything.
        gbs.getPopup("gb", 1).enqueue(new GBCallback<Data>() {
            @Override
            public void response(Data data) {
                if(data==null || data.containsKey("error")) {
                    return;
                }
                int id = data.getInt("id");
                int present = data.getInt("present");

                SharedPreferences sp = app.getCtrl().getSP();
                // present selects the display rule: 1 shows every time, 2 once per popup id, 3
                // once per day per id, 4 only when a new session starts; any other value shows
                // nothing.
                switch (present) {
                    case 1:
                        showPopup(data);
                        break;

                    case 2:
                        // Only the most recent one-time id is stored, so ids arriving as 5, 7, 5
                        // show id 5 again on its third arrival.
                        int popup_id = sp.getInt("popup_once_id", 0);
                        if(popup_id != id) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("popup_once_id", id);
                            // The id is written synchronously before showPopup runs, so the popup
                            // counts as seen once this branch is taken.
                            editor.commit();
                            showPopup(data);
                        }
                        break;

                    case 3:
                        // Each id has its own key holding the Fn.today() value from when it was
                        // last shown; any different value lets it show again.
                        int last_popup = sp.getInt("popup_daily_" + id, 0);
                        int today = Fn.today();
                        if(last_popup != today) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("popup_daily_" + id, today);
                            editor.commit();
                            showPopup(data);
                        }
                        break;

                    case 4:
                        if(sessionStart) {
                            showPopup(data);
                        }
                        break;
                }

            }
        });
    }

    private void showPopup(Data data) {
        popupId = data.getInt("id");
        String imgurl = data.getString("imgurl");
        popupLink = data.getString("link");

        layoutPopup.setVisibility(View.VISIBLE);

        // The width is parsed with the default locale's percent format, so "80%" becomes 0.8; a
        // missing or unparsable value keeps 1.0.
        String widthStr = data.getString("width");
        double width = 1d;
        if(!Fn.isEmpty(widthStr)) {
            try {
                width = NumberFormat.getPercentInstance().parse(widthStr).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        ViewGroup.LayoutParams layoutParams = imgPopup.getLayoutParams();
        // With 0.8 and app.getCtrl().getWidth() returning 1080, the image becomes 864 pixels wide;
        // the height is left to WRAP_CONTENT.
        layoutParams.width = (int) (width * app.getCtrl().getWidth());
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        imm.showImage(imgPopup, imgurl);

        // The image listener is attached only here, so taps on the image do nothing until a popup
        // has been shown.
        imgPopup.setOnClickListener(this);

        // Type 1 records a display; clickPopup sends type 2 for a click.
        popupLog(1);
    }

    private void hidePopup() {
        layoutPopup.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgPopup:
                clickPopup();
                break;

            case R.id.imgPopupClose:
                hidePopup();
                break;
        }
    }


    /**
     * Returns true when the back press was consumed by hiding a visible popup, so the caller can
     * skip its own back handling.
     */
    public boolean checkBackPressed() {
        if(layoutPopup.getVisibility() == View.VISIBLE) {
            hidePopup();
            return true;
        }
        return false;
    }


    private void clickPopup() {
        Intent intent = new Intent(context, GamePlayActivity.class);
        intent.putExtra("url", popupLink);
        context.startActivity(intent);

        hidePopup();
        popupLog(2);
    }

    private void popupLog(int type) {
        // The response is ignored; popupId is whatever the last showPopup stored.
        gbs.popupLog(popupId, type).enqueue(new GBCallback<Data>() {
            @Override
            public void response(Data data) {
            }
        });
    }


}
