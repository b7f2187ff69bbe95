/*
 * Binds Article items to rows with a category tag, a title and a relative time. renderTime
 * compares the article's dt with Fn.now() and chooses the text and color by how old the article
 * is.
 */
package com.calrarix.gb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Article;
import com.calrarix.gb.ui.InfoTag;
import com.calrarix.gb.util.Color;
import com.calrarix.gb.util.Fn;

import java.util.List;

public class GameInfoAdapter extends BaseAdapter<Article> {

	public GameInfoAdapter(Context context, int resource, List<Article> list) {
		super(context, resource, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Article item = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, null);
			holder = new ViewHolder();
			holder.infoTag = convertView.findViewById(R.id.infoTag);
			holder.txtTitle = convertView.findViewById(R.id.txtTitle);
			holder.txtTime = convertView.findViewById(R.id.txtTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.infoTag.setText(item.getCategoryName());
		// The category goes to the InfoTag separately from its text.
		holder.infoTag.setCategory(item.getCategory());
		holder.txtTitle.setText(item.getTitle());
		renderTime(holder.txtTime, item.getDt());

		return convertView;
	}

	/**
	 * The bands are 60, 3600 and 86400 units of the same clock as Fn.now(). For example, a span of
	 * 150 gives "2分钟前" in red, 7200 gives "2小时前" in orange, and 90000 shows dt as "MM-dd". A
	 * negative span, where dt is ahead of now, falls into the first band.
	 */
	private void renderTime(TextView txtTime, int dt) {
		int span = Fn.now() - dt;
		if (span < 60) {
			txtTime.setText("刚刚");
			txtTime.setTextColor(Color.get(R.color.red));
		} else if (span < 60 * 60) {
			txtTime.setText(span / 60 + "分钟前");
			txtTime.setTextColor(Color.get(R.color.red));
		} else if (span < 60 * 60 * 24) {
			txtTime.setText(span / 60 / 60 + "小时前");
			txtTime.setTextColor(Color.get(R.color.orange));
		} else {
			txtTime.setText(Fn.formatDate(dt, "MM-dd"));
			txtTime.setTextColor(Color.get(R.color.time));
		}
	}


	/**
	 * Views cached per inflated row.
	 */
	class ViewHolder {
		InfoTag infoTag;
		TextView txtTitle;
		TextView txtTime;
	}

}
