/*
 * Searches games as the user types or submits a query and lists the results; tapping a row opens
 * the game with its intro, while the adapter's "open" action starts it directly. Both query
 * callbacks call search, which sends an async request and, on reply, stores the list in mGames and
 * rebuilds the adapter through bindList. A reply whose keyword no longer matches the box is
 * dropped, so fast typing only ever shows results for the current text. The last argument to
 * search is 1 on submit and 0 on each keystroke.
 */
package com.calrarix.gb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.adapter.GameAdapter;
import com.calrarix.gb.annotation.ActionHandler;
import com.calrarix.gb.bean.Game;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.util.Fn;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class SearchGameActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener {

    private SearchView searchView;
    private ListView listView;
    private TextView txtEmpty;

    private List<Game> mGames;
    private GameAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_game);

        searchView = findViewById(R.id.searchView);
        listView = findViewById(R.id.listView);
        txtEmpty = findViewById(R.id.txtEmpty);

        searchView.setOnQueryTextListener(this);
        listView.setOnItemClickListener(this);
        // With pauseOnScroll false and pauseOnFling true, row images keep loading during a slow
        // drag and pause only while the list flings.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!Fn.isEmpty(query)) {
            Log.i(tag, "submit");
            // Returning true marks the submit as handled so the SearchView skips its default
            // action, and clearing focus takes the cursor out of the box.
            search(query, 1);
            searchView.clearFocus();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Hidden on every edit; only bindList shows it again, and only when a reply comes back
        // with no games.
        txtEmpty.setVisibility(View.GONE);
        if (Fn.isEmpty(query)) {
            // mAdapter stays null until the first reply is bound. A reply still in flight for the
            // old text is then dropped, because its keyword no longer equals the empty query.
            if (mAdapter != null) mAdapter.clear();
        } else {
            Log.i(tag, "change");
            search(query, 0);
        }
        // Returning false leaves the SearchView's default handling of the change in place.
        return false;
    }

    private void search(String keyword, int log) {
        gbs.searchGame(2, keyword, 1, log).enqueue(new GBCallback<List<Game>>() {
            @Override
            public void response(List<Game> data) {
                // A reply for a keyword no longer in the box is stale: the box was edited or emptied.
                if (!keyword.equals(searchView.getQuery().toString())) return;
                mGames = data;
                bindList();
            }
        });
    }

    protected void bindList() {
        // Each accepted reply builds a fresh adapter over mGames, replacing the old one, and
        // registers the activity as its action handler.
        mAdapter = new GameAdapter(this, R.layout.list_item_game, mGames);
        mAdapter.setActionHandler(this);
        listView.setAdapter(mAdapter);
        txtEmpty.setVisibility(mGames.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Game game = (Game) parent.getAdapter().getItem(position);
        gotoGame(game.getGameid());
    }

    @ActionHandler("open")
    public void onOpen(Game game) {
        playGame(game.getGameid());
    }

    /**
     * Both launchers open GamePlayActivity with the "gameid" extra, but only this one adds "intro"
     * = true; playGame leaves that extra out.
     */
    private void gotoGame(String gameid) {
        Intent intent = new Intent(this, GamePlayActivity.class);
        intent.putExtra("gameid", gameid);
        intent.putExtra("intro", true);
        startActivity(intent);
    }

    private void playGame(String gameid) {
        Intent intent = new Intent(this, GamePlayActivity.class);
        intent.putExtra("gameid", gameid);
        startActivity(intent);
    }
}
