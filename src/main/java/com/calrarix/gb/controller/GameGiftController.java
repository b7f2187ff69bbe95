/*
 * Fills one gift row from a GameGift. It sets the title and the content pulled from the intro. It
 * then sets a status line and shows either the action button or a fixed label, chosen by the
 * gift's type string. When the row has an icon view, it also loads an icon URL. Clicking the
 * button passes the gift to the registered listener. Times are in seconds and are shown relative
 * to Fn.today.
 */
package com.calrarix.gb.controller;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.GameGift;
import com.calrarix.gb.util.BD;
import com.calrarix.gb.util.Color;
import com.calrarix.gb.util.Fn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameGiftController extends BaseController {
    /**
     * Null until it is set; clicks are ignored while it is null.
     */
    private OnGameGiftListener listener;

    public GameGiftController(Context context) {
        super(context);
    }

    public void setOnGameGiftActionClickListener(OnGameGiftListener listener) {
        this.listener = listener;
    }

    /**
     * Each known type sets the visibility of progressBar, btnAction and txtAction. An unknown type
     * changes none of the status views and sets no status text.
     */
    public void render(ViewHolder vh, final GameGift gift) {
        vh.txtTitle.setText(gift.getPackageName());
        vh.txtContent.setText(getContent(gift.getPackageDesc().getIntro()));

        String type = gift.getType();
        if ("ok".equals(type)) {
            int amount = gift.getAmount();
            int used = gift.getUsed();
            // left is the unused share of the gift. An amount of 0 gives 0 before BD.divide is
            // reached. The progress value truncates left * 100, so 0.757 becomes 75.
            double left = (amount == 0) ? 0 : BD.divide(amount - used, amount);
            vh.progressBar.setVisibility(View.VISIBLE);
            vh.progressBar.setProgress((int) (left * 100));
            vh.txtStatus.setTextColor(Color.get(R.color.gray));
            vh.txtStatus.setText(Fn.formatPercent(left));
            vh.btnAction.setVisibility(View.VISIBLE);
            vh.btnAction.setTextColor(Color.get(R.color.open));
            vh.btnAction.setText("领号");
            vh.txtAction.setVisibility(View.GONE);
        } else if ("wait".equals(type)) {
            vh.progressBar.setVisibility(View.GONE);
            vh.txtStatus.setTextColor(Color.get(R.color.red));
            String strTimespan = getTimespan(gift.getPackageBegin());
            vh.txtStatus.setText(strTimespan + "开放领号");
            vh.btnAction.setVisibility(View.GONE);
            vh.txtAction.setVisibility(View.VISIBLE);
            vh.txtAction.setText("未开放");
        } else if ("tao".equals(type)) {
            vh.progressBar.setVisibility(View.GONE);
            vh.txtStatus.setTextColor(Color.get(R.color.gray));
            vh.txtStatus.setText("已淘 " + gift.getTaoCount() + " 次");
            vh.btnAction.setVisibility(View.VISIBLE);
            vh.btnAction.setTextColor(Color.get(R.color.gray));
            vh.btnAction.setText("淘号");
            vh.txtAction.setVisibility(View.GONE);
        } else if ("tao_wait".equals(type)) {
            vh.progressBar.setVisibility(View.GONE);
            vh.txtStatus.setTextColor(Color.get(R.color.orange));
            // Tao opens packageReuseBegin days after packageEnd, counted in seconds. For example,
            // an end of 1000000 plus 2 days gives 1172800.
            int taoBegin = gift.getPackageEnd() + gift.getPackageReuseBegin() * 3600 * 24;
            String strTimespan = getTimespan(taoBegin);
            vh.txtStatus.setText(strTimespan + "开启淘号");
            vh.btnAction.setVisibility(View.GONE);
            vh.txtAction.setVisibility(View.VISIBLE);
            vh.txtAction.setText("未开放");
        } else if ("closed".equals(type)) {
            vh.progressBar.setVisibility(View.GONE);
            vh.txtStatus.setTextColor(Color.get(R.color.gray));
            String strTimespan = getTimespan(gift.getPackageEnd());
            vh.txtStatus.setText("结束于 " + strTimespan);
            vh.btnAction.setVisibility(View.GONE);
            vh.txtAction.setVisibility(View.VISIBLE);
            vh.txtAction.setText("已结束");
        }

        if (vh.imgIcon != null) {
            // The icon URL is the game base URL, then the game id, then /icon.png. Rows without an
            // icon view skip loading it.
            String imageUrl = gbm.getGameUrl() + "/" + gift.getGameid() + "/icon.png";
            imm.showIcon(vh.imgIcon, imageUrl);

        }

        // listener is read at click time, so a listener set after render still receives clicks.
        vh.btnAction.setOnClickListener(v -> {
            if (listener != null) {
                listener.onGameGiftActionClick(gift);
            }
        });
    }

    /**
     * The label depends on time - now. A difference in [86400, 172800) gets the tomorrow prefix,
     * and one in [172800, 259200) gets the day-after prefix. Both add HH:mm. For example, 100000
     * gives the tomorrow label. Any other difference, same day included, uses M-d HH:mm. Any
     * exception returns an empty string.
     */
    private String getTimespan(int time) {
        String timespan = "";
        try {
            int now = Fn.today();
            if (86400 <= time - now && time - now < 172800) {
                timespan = "明天" + Fn.formatDate(time, "HH:mm");
            } else if (172800 <= time - now && time - now < 259200) {
                timespan = "后天" + Fn.formatDate(time, "HH:mm");
            } else {
                timespan = Fn.formatDate(time, "M-d HH:mm");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timespan;
    }

    private String getContent(String intro) {
        if (Fn.isEmpty(intro)) {
            return "";
        }

        // Group 2 is the text inside the first parenthesised part, with an optional leading 礼包内容：
        // label dropped. For example, "x(礼包内容：10 gold)" gives "10 gold".
        String regex = "\\((礼包内容：)?([^\\)]*)\\)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(intro);
        if (matcher.find()) {
            return matcher.group(2).trim();
        } else {
            return "";
        }
    }

    /**
     * Removes curly single quotes, then parses the text as HTML. It returns null if this throws,
     * including when text is null.
     */
    public Spanned getIntro(String text) {
        try {
            text = text.replaceAll("[‘’]", "");
            return Html.fromHtml(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface OnGameGiftListener {
        void onGameGiftActionClick(GameGift gift);
    }

    /**
     * An inner, non-static class, so an instance needs an enclosing controller, as in
     * controller.new ViewHolder(). imgIcon may be left null.
     */
    public class ViewHolder {
        public ImageView imgIcon;
        public TextView txtTitle;
        public TextView txtContent;
        public ProgressBar progressBar;
        public TextView txtStatus;
        public Button btnAction;
        public TextView txtAction;
    }
}
