/*
 * Binds Game items to rows with a name, tags, a comment, an icon and a play button. Clicking the
 * button sends the "open" action with the item through doAction. Views are cached in a ViewHolder
 * kept on the row tag. The type field, set through setType, decides whether the star rating is
 * filled in and shown.
 */
package com.calrarix.gb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Game;
import com.calrarix.gb.bean.Tag;
import com.calrarix.gb.constant.GameType;
import com.calrarix.gb.ui.GameTag;
import com.calrarix.gb.ui.StarRate;

import java.util.List;

public class GameAdapter extends BaseAdapter<Game> {

	/**
	 * Only GameType.NEW is checked here, and it decides whether the rating is shown.
	 */
	private int type;

	public GameAdapter(Context context, int resource, List<Game> list) {
		super(context, resource, list);
		// Starts at 0, and setType can change it later.
		type = 0;
	}

	public void setType(int type) {
		this.type = type;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Game item = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, null);
			holder = new ViewHolder();
			holder.imgIcon = convertView.findViewById(R.id.imgIcon);
			holder.txtName = convertView.findViewById(R.id.txtName);
			holder.layoutTags = convertView.findViewById(R.id.layoutTags);
			holder.starRate = convertView.findViewById(R.id.starRate);
			holder.txtIntro = convertView.findViewById(R.id.txtIntro);
			holder.btnPlay = convertView.findViewById(R.id.btnPlay);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txtName.setText(item.getGamename());
		renderTags(holder.layoutTags, item.getTags());
		holder.txtIntro.setText(item.getGameComment());

		// GameType.NEW shows the rating
		if (type == GameType.NEW) {
			holder.starRate.setRate((float) item.getRate());
			holder.starRate.setVisibility(View.VISIBLE);
		}

		imm.showIcon(holder.imgIcon, item.getGameicon());

		// A new listener is set on each bind, so the click always refers to the item now shown.
		holder.btnPlay.setOnClickListener((v) -> doAction("open", item));
		return convertView;
	}

	/**
	 * Clears the tag views, then either hides the layout for null or empty tags or adds one
	 * GameTag per tag with a 4dp left margin.
	 */
	private void renderTags(LinearLayout layoutTags, List<Tag> tags) {
		layoutTags.removeAllViews();
		if (tags == null || tags.size() == 0) {
			layoutTags.setVisibility(View.GONE);
		} else {
			for (int i = 0; i < tags.size(); i++) {
				Tag tag = tags.get(i);
				GameTag gameTag = new GameTag(getContext(), tag.getName(), tag.getColor());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = ctrl.dp2px(4);
				layoutTags.addView(gameTag, params);
			}
			layoutTags.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Views looked up once when the row is inflated.
	 */
	class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
		LinearLayout layoutTags;
		StarRate starRate;
		TextView txtIntro;
		Button btnPlay;
	}
}
