/*
 * The same row as GameAdapter2, built on BaseAdapter2. The annotated Holder is created and
 * autowired from its Resource ids when a row is inflated, and render is found and called by
 * reflection on every getView.
 */
package com.calrarix.gb.adapter;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.annotation.Render;
import com.calrarix.gb.annotation.Resource;
import com.calrarix.gb.annotation.ViewHolder;
import com.calrarix.gb.bean.Game;

import java.util.List;

public class GameAdapter3 extends BaseAdapter2<Game> {

	public GameAdapter3(Context context, int resource, List<Game> list) {
		super(context, resource, list);
	}
	
	/**
	 * The parameter order (holder, item) matches the call made by BaseAdapter2.getView.
	 */
	@Render protected void render(Holder holder, Game item) {
		imm.showIcon(holder.imgIcon, item.getGameicon());
		holder.txtName.setText(item.getGamename());
		holder.txtIntro.setText(item.getGameComment());
		holder.btnOpen.setOnClickListener((v) -> doAction("open", item));
	}
	
	/**
	 * Non-static inner class, so BaseAdapter2 builds it by passing the adapter to its constructor.
	 */
	@ViewHolder class Holder {
		@Resource(R.id.imgIcon) ImageView imgIcon;
		@Resource(R.id.txtName) TextView txtName;
		@Resource(R.id.txtIntro) TextView txtIntro;
		@Resource(R.id.btnOpen) Button btnOpen;
	}
}
