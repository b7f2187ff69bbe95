/*
 * Binds each Ap item to a list row with its name, tags, intro, star rating, icon and one action
 * button. The button's label and action name follow the item's state. A new row is inflated once
 * and its views are cached in a ViewHolder kept as the row's tag; a recycled row reuses that
 * holder. Button clicks go through BaseAdapter.doAction, which passes the action name and the item
 * to the methods registered with setActionHandler. While an item downloads, the row also shows a
 * progress bar and a line with percent, megabytes, speed and remaining time.
 */
package com.calrarix.gb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Ap;
import com.calrarix.gb.bean.Tag;
import com.calrarix.gb.ui.GameTag;
import com.calrarix.gb.ui.StarRate;
import com.calrarix.gb.util.Fn;

import java.text.DecimalFormat;
import java.util.List;

public class AppAdapter extends BaseAdapter<Ap> {

	public AppAdapter(Context context, int resource, List<Ap> list) {
		super(context, resource, list);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Ap item = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			// The parent is passed with attachToRoot false, so the row's layout params fit the
			// list while the ListView still adds the view itself.
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.imgIcon = convertView.findViewById(R.id.imgIcon);
			holder.txtName = convertView.findViewById(R.id.txtName);
			holder.layoutTags = convertView.findViewById(R.id.layoutTags);
			holder.starRate = convertView.findViewById(R.id.starRate);
			holder.txtIntro = convertView.findViewById(R.id.txtIntro);
			holder.btnOpen = convertView.findViewById(R.id.btnOpen);

			holder.layoutDownload = convertView.findViewById(R.id.layoutDownload);
			holder.progressBar = convertView.findViewById(R.id.progressBar);
			holder.txtProgress = convertView.findViewById(R.id.txtProgress);
			
			// The holder is stored as the tag so that the else branch can cast it back when the
			// row is recycled.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txtName.setText(item.getName());
		// renderTags clears and rebuilds the tag views on every bind.
		renderTags(holder.layoutTags, item.getTags());
		holder.txtIntro.setText(item.getIntro());

		// The star bar is set and shown only for a nonzero rating. A rating of 0 hides it, so a
		// recycled row does not keep the stars of the item it showed before.
		if (item.getRate() != 0) {
			holder.starRate.setRate((float) item.getRate());
			holder.starRate.setVisibility(View.VISIBLE);
		} else {
			holder.starRate.setVisibility(View.GONE);
		}
		
		imm.showIcon(holder.imgIcon, item.getIcon());

		// The download block is hidden first and only the downloading branch shows it again, so a
		// row recycled from a downloading item loses its progress line.
		holder.layoutDownload.setVisibility(View.GONE);
		// The states are tested in order: installed before downloaded, downloaded before
		// downloading. Every branch sets both the label (open, install, stop, download) and a new
		// listener, so a recycled button never keeps the previous item's action.
		if (item.isInstalled()) {
			holder.btnOpen.setText("打开");
			holder.btnOpen.setOnClickListener((v) -> doAction("open", item));
		} else if (item.isDownloaded()) {
			holder.btnOpen.setText("安装");
			holder.btnOpen.setOnClickListener((v) -> doAction("install", item));
		} else if (item.isDownloading()) {
			holder.layoutDownload.setVisibility(View.VISIBLE);
			holder.btnOpen.setText("停止");
			holder.btnOpen.setOnClickListener((v) -> doAction("pause", item));

			// Max and progress use the same raw units, so the bar fills as progress nears size.
			holder.progressBar.setMax(item.getSize());
			holder.progressBar.setProgress(item.getProgress());

			double percent = 0;

			if (item.getSize() != 0) {
				// For example, progress 1048576 of size 4194304 gives 0.25. A size of 0 leaves
				// percent at 0 rather than dividing by zero.
				percent = item.getProgress() * 1d / item.getSize();
			}

			DecimalFormat df = new DecimalFormat("0.00");
			// Dividing by 1024 twice, with pattern "0.00", turns 3145728 into "3.00M".
			String downloaded = df.format(item.getProgress() * 1d / 1024 / 1024) + "M";
			String size = df.format(item.getSize() * 1d / 1024 / 1024) + "M";
			// Average rate over getTimeSpan(). For example, progress 2097152 with a time span of 2
			// gives "1.00M/s". A time span of 0, just after the start, gives 0.
			String speed = df.format(item.getTimeSpan() == 0 ? 0 : (item.getProgress() * 1d / item.getTimeSpan()) / 1024 / 1024) + "M/s";
			String time = "";
			// The remaining time is added only once progress and time span are nonzero, since
			// otherwise there is no speed. For example, 6291456 left at 1048576 per unit gives 6.
			if (item.getProgress() != 0 && item.getTimeSpan() != 0) {
				int remainSize = item.getSize() - item.getProgress();
				double speedValue = item.getProgress() * 1d / item.getTimeSpan();
				// The remaining amount is divided by the average speed and truncated to int before
				// Fn.formatTimeSpan formats it.
				time = ", 剩余 " + Fn.formatTimeSpan((int) (remainSize * 1d / speedValue));
			}

			holder.txtProgress.setText(Fn.formatPercent(percent) + " (" + downloaded + "/" + size + ", " + speed + time + ")");
		} else {//not downloaded
			holder.btnOpen.setText("下载");
			holder.btnOpen.setOnClickListener((v) -> doAction("download", item));
		}
		return convertView;
	}

	/**
	 * The layout is emptied before anything is added, so a recycled row does not collect tags.
	 * Null or empty tags hide it. Otherwise each tag becomes a GameTag with a 4dp left margin,
	 * converted by ctrl.dp2px.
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
	 * This is a non-static inner class holding the views found once per inflated row.
	 */
	class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
		LinearLayout layoutTags;
		StarRate starRate;
		TextView txtIntro;
		Button btnOpen;

		View layoutDownload;
		ProgressBar progressBar;
		TextView txtProgress;
	}

}
