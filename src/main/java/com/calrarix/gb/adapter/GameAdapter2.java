/*
 * Plain Game row adapter showing an icon, a name, a comment and an open button. The button sends
 * the "open" action with the item through doAction. Row views are looked up once when the row is
 * inflated and cached in a ViewHolder kept as the row's tag.
 */
package com.calrarix.gb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Game;

import java.util.List;

public class GameAdapter2 extends BaseAdapter<Game> {

	public GameAdapter2(Context context, int resource, List<Game> list) {
		super(context, resource, list);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Game item = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.imgIcon = convertView.findViewById(R.id.imgIcon);
			holder.txtName = convertView.findViewById(R.id.txtName);
			holder.txtIntro = convertView.findViewById(R.id.txtIntro);
			holder.btnOpen = convertView.findViewById(R.id.btnOpen);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		imm.showIcon(holder.imgIcon, item.getGameicon());
		holder.txtName.setText(item.getGamename());
		holder.txtIntro.setText(item.getGameComment());
		// The listener is replaced on every bind, so a recycled row's button acts on the item it
		// now shows.
		holder.btnOpen.setOnClickListener((v) -> doAction("open", item));
		
		return convertView;
	}


	/**
	 * Holds the four views found when the row is inflated.
	 */
	class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
		TextView txtIntro;
		Button btnOpen;
	}

}
