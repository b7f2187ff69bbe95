/*
 * Binds Power records to rows showing the amount, the expiry date and the source name. Views are
 * looked up once per inflated row and cached in a ViewHolder on the row tag.
 */
package com.calrarix.gb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Power;
import com.calrarix.gb.util.Fn;

import java.util.List;

public class PowerAdapter extends BaseAdapter<Power> {

	public PowerAdapter(Context context, int resource, List<Power> list) {
		super(context, resource, list);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Power item = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, null);
			holder = new ViewHolder();
			holder.imgIcon = convertView.findViewById(R.id.imgIcon);
			holder.txtName = convertView.findViewById(R.id.txtName);
			holder.txtTime = convertView.findViewById(R.id.txtTime);
			holder.txtSource = convertView.findViewById(R.id.txtSource);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Only status -1 appends the expired mark. For example, power 50 with status -1 shows
		// "50算力（已过期）", and any other status shows "50算力".
		holder.txtName.setText(item.getPower() + "算力" + (item.getStatus() == -1 ? "（已过期）" : ""));
		// The label reads "valid until", followed by etime formatted by Fn.formatDate.
		holder.txtTime.setText("有效期至：" + Fn.formatDate(item.getEtime()));
		holder.txtSource.setText(item.getTypeName());

		return convertView;
	}


	/**
	 * Views found once when the row is inflated.
	 */
	class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
		TextView txtTime;
		TextView txtSource;
	}

}
