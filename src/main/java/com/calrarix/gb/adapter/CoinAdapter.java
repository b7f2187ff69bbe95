package com.calrarix.gb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Coin;
import com.calrarix.gb.util.Fn;

import java.util.List;

/**
 * Row for a Coin entry: the amount, the production time and how it was earned. The button sends
 * "open" with the coin to the action host.
 */
public class CoinAdapter extends BaseAdapter<Coin> {

    public CoinAdapter(Context context, int resource, List<Coin> list) {
        super(context, resource, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Coin item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.txtName = convertView.findViewById(R.id.txtName);
            holder.txtTime = convertView.findViewById(R.id.txtTime);
            holder.txtSource = convertView.findViewById(R.id.txtSource);
            holder.btnOpen = convertView.findViewById(R.id.btnOpen);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtName.setText(item.getCoin() + "G币");
        // Formatted by Fn.formatDate's default pattern; a time of 0 shows empty.
        holder.txtTime.setText("产出时间：" + Fn.formatDate(item.getCtime()));
        holder.txtSource.setText(item.getTypeName());
        // Set on each bind so a recycled row opens its current coin.
        holder.btnOpen.setOnClickListener((v) -> doAction("open", item));

        return convertView;
    }

    class ViewHolder {
        TextView txtName;
        TextView txtTime;
        TextView txtSource;
        Button btnOpen;
    }

}
