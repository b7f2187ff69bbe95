/*
 * List adapter for GameGift rows that hands rendering and click handling to a GameGiftController
 * built from the adapter's context. getView only inflates the row, fills the controller's
 * ViewHolder with the row's views and keeps it as the row's tag. giftCtrl.render then binds the
 * item. The click listener is passed straight to the controller rather than going through
 * doAction.
 */
package com.calrarix.gb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.GameGift;
import com.calrarix.gb.controller.GameGiftController;

import java.util.List;

public class GameGiftAdapter extends BaseAdapter<GameGift> {

    /**
     * One controller per adapter, shared by every row.
     */
    private GameGiftController giftCtrl;

    public GameGiftAdapter(Context context, int resource, List<GameGift> list) {
        super(context, resource, list);
        giftCtrl = new GameGiftController(context);
    }

    /**
     * The listener is stored in the controller, which uses it for the rows it renders.
     */
    public void setOnGameGiftActionClickListener(GameGiftController.OnGameGiftListener onGameGiftListener) {
        giftCtrl.setOnGameGiftActionClickListener(onGameGiftListener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameGift item = getItem(position);
        GameGiftController.ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, null);
            // ViewHolder is an inner class of GameGiftController, so it needs the controller
            // instance to be created.
            holder = giftCtrl.new ViewHolder();
            holder.imgIcon = convertView.findViewById(R.id.imgIcon);
            holder.txtTitle = convertView.findViewById(R.id.txtTitle);
            holder.txtContent = convertView.findViewById(R.id.txtContent);
            holder.progressBar = convertView.findViewById(R.id.progressBar);
            holder.txtStatus = convertView.findViewById(R.id.txtStatus);
            holder.btnAction = convertView.findViewById(R.id.btnAction);
            holder.txtAction = convertView.findViewById(R.id.txtAction);
            convertView.setTag(holder);
        } else {
            holder = (GameGiftController.ViewHolder) convertView.getTag();
        }
        // All field binding for the item takes place in the controller.
        giftCtrl.render(holder, item);
        return convertView;
    }

}
