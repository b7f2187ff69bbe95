/*
 * Shows rule text fetched from the server in a pull-to-refresh scroll view. The same request runs
 * on creation and on each pull, and the callback's complete() stops the refresh indicator.
 */
package com.calrarix.gb.activity;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Data;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.util.Fn;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class RuleActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ScrollView> {

    private PullToRefreshScrollView ptrScrollView;
    private TextView txtRule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);

        ptrScrollView = findViewById(R.id.ptrScrollView);
        ptrScrollView.setOnRefreshListener(this);
        txtRule = findViewById(R.id.txtRule);

        initData();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // A pull reruns the same single request, with no paging; the whole rule text is replaced.
        initData();
    }

    private void initData() {
        gbs.getRule().enqueue(new GBCallback<Data>() {
            @Override
            public void response(Data result) {
                String content = result.getString("content");
                // An empty content value keeps the text already shown instead of blanking it.
                if (!Fn.isEmpty(content)) {
                    txtRule.setText(content);
                }
            }

            @Override
            public void complete() {
                ptrScrollView.onRefreshComplete();
            }
        });
    }
}
