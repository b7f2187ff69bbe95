/*
 * Binds User items to rows with a masked phone number, the uid, a head image and an optional
 * button. The child field, set with setChild, decides whether the button is set up. At 0 the
 * button is labelled to expand second-level friends and sends "open" with the user through
 * doAction.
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
import com.calrarix.gb.bean.User;
import com.calrarix.gb.util.Fn;

import java.util.List;

public class UserLinkAdapter extends BaseAdapter<User> {

	/**
	 * Defaults to 0, so the button is set up until setChild gives a nonzero value.
	 */
	private int child;

	public UserLinkAdapter(Context context, int resource, List<User> list) {
		super(context, resource, list);
	}

	public void setChild(int child) {
		this.child = child;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User item = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, null);
			holder = new ViewHolder();
			holder.imgIcon = convertView.findViewById(R.id.imgIcon);
			holder.txtName = convertView.findViewById(R.id.txtName);
			holder.txtIntro = convertView.findViewById(R.id.txtIntro);
			holder.btnOpen = convertView.findViewById(R.id.btnOpen);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The masked form from Fn.getPhoneMosaic is shown, not the raw phone number.
		holder.txtName.setText(Fn.getPhoneMosaic(item.getPhone()));
		holder.txtIntro.setText("ID: " + item.getUid());
		// Head images go through showHead, while the other adapters use showIcon.
		imm.showHead(holder.imgIcon, item.getHeadimgurl());
		// For any nonzero child, the button's text, visibility and listener are not touched here.
		if (child == 0) {
			holder.btnOpen.setText("展开二级好友");
			holder.btnOpen.setVisibility(View.VISIBLE);
			holder.btnOpen.setOnClickListener((v) -> doAction("open", item));
		}

		return convertView;
	}


	class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
		TextView txtIntro;
		Button btnOpen;
	}

}
