/*
 * Shows a paged list of games with an optional slide banner and records which games have been
 * shown. The first page loads 200 ms after the view is created and again on pull to refresh; its
 * reply rebuilds the adapter, ends the spinner, compares the games with ids kept in shared
 * preferences, and then fetches the banner. Reaching the last row appends later pages until an
 * empty page sets nomore. Row taps, slide taps and the adapter's open action each start
 * GamePlayActivity, but only after the login check passes.
 */
package com.calrarix.gb.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrarix.gb.R;
import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.adapter.GameAdapter;
import com.calrarix.gb.annotation.ActionHandler;
import com.calrarix.gb.bean.AdItem;
import com.calrarix.gb.bean.Game;
import com.calrarix.gb.bean.GameList;
import com.calrarix.gb.bean.Slide;
import com.calrarix.gb.constant.GameType;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.ui.SlideList;
import com.calrarix.gb.util.Fn;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class GameListFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener, SlideList.OnSlideClickListener {
	/**
	 * Last page appended to mGames; each first-page reply sets it back to 1.
	 */
	private int page = 1;
	private boolean nomore = false;
	private GameAdapter mAdapter;
	private List<Game> mGames;
	private PullToRefreshListView mListGame;
	private ListView mListView;
	private SlideList slideList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_game_list, container, false);
		mListGame = view.findViewById(R.id.listGame);
		mListGame.setOnItemClickListener(this);
		mListGame.setOnRefreshListener(this);
		mListGame.setOnLastItemVisibleListener(this);
		PauseOnScrollListener scrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
		mListGame.setOnScrollListener(scrollListener);
		mListView = mListGame.getRefreshableView();
		// The slide banner header gets no divider below it.
		mListView.setHeaderDividersEnabled(false);
		// A Handler created here posts to the looper of the thread building the view, so loadData
		// runs on that thread 200 ms later.
		new Handler().postDelayed(()->{
			loadData();
		}, 200);
		return view;
	}

	private void loadData() {
		loadGameList((args)->{
			loadAd(null);
		});
	}

	private void loadGameList(Callback loaded) {
		loadGamePage(1, (args)->{
			page = 1;
			// A new list object; loadNextPage compares against it to drop replies meant for the
			// list it replaced.
			mGames = (List<Game>) args[0];
			bindListView();
			mListGame.onRefreshComplete();
			// Only first-page games are checked, since this runs before any later page is
			// appended.
			checkNewGame();
			if(loaded != null) loaded.call();
		});
	}

	private void loadNextPage() {
		// Asks for the page after the last one shown; a reply for a replaced list or an appended
		// page is dropped, and page moves on only when one is appended.
		final int next = page + 1;
		final List<Game> games = mGames;
		loadGamePage(next, (args)->{
			// Example: with page at 2, two calls both ask for 3; the first appends and sets page
			// to 3, the second compares 3 with 4 and is dropped.
			if(mAdapter == null || games != mGames || next != page + 1) return;
			List<Game> data = (List<Game>) args[0];
			// An empty page stops further paging until pull-to-refresh clears nomore.
			if(data.size() > 0) {
				page = next;
				mGames.addAll(data);
				mAdapter.notifyDataSetChanged();
			} else {
				nomore = true;
			}
		});
	}

	private void loadGamePage(int page, Callback callback) {
		int type = 2;
		// The page parameter hides the field; the reply's game list reaches the callback as
		// args[0].
		gbs.getGameList("gb", type, page).enqueue(new GBCallback<GameList>() {
			@Override
			public void response(GameList data) {
				// Once the screen is gone there is nothing to show the page in.
				if(getActivity() == null) return;
				callback.call(data.getGames());
			}
		});
	}

	private void bindListView() {
		mAdapter = new GameAdapter(getActivity(), R.layout.list_item_game, mGames);
		mAdapter.setType(GameType.NEW);
		// This fragment is handed to the adapter as its action handler; onOpen carries the
		// matching "open" tag.
		mAdapter.setActionHandler(this);
		mListGame.setAdapter(mAdapter);
	}

	private void loadAd(Callback callback) {
		gbs.getAd("newgames_gb").enqueue(new GBCallback<List<AdItem>>() {
			@Override
			public void response(List<AdItem> data) {
				if(getActivity() == null) return;
				if(data.size() != 0){
					// Only the first ad item's slides are shown; an empty reply keeps any earlier
					// banner.
					List<Slide> slides = data.get(0).getAdJson();
					if(slides.size() != 0) {
						renderSlides(slides);
					}
				}
				if(callback != null) {
					callback.call();
				}
			}
		});
	}

	private void renderSlides(List<Slide> slides) {
		// Removing the old header first leaves a single banner after repeated refreshes.
		if(slideList != null) {
			mListView.removeHeaderView(slideList);
		}
		slideList = new SlideList(getActivity());
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		slideList.setLayoutParams(layoutParams);
		slideList.setOnSlideClickListener(this);
		mListView.addHeaderView(slideList);
		slideList.setData(slides);
	}

	private void checkNewGame() {
		SharedPreferences sp = ctrl.getSP();
		// The stored value is a string of seen game ids, each enclosed by pipe characters.
		String key = "games_new";
		String gameids = sp.getString(key, "");
		boolean changed = false;
		// With nothing stored, every game on the page is recorded and changed is set even for an
		// empty page, so the first run always saves and emits.
		if(Fn.isEmpty(gameids)) {
			changed = true;
			gameids = "|";
			for(int i=0; i<mGames.size(); i++) {
				Game game = mGames.get(i);
				String gameid = game.getGameid();
				gameids += gameid + "|";
			}
		} else {
			for(int i=0; i<mGames.size(); i++) {
				Game game = mGames.get(i);
				String gameid = game.getGameid();
				// Pipes on both sides stop partial matches: id 1 is not found in |12| because the
				// needle is |1|.
				String needle = "|" + gameid + "|";
				if(gameids.contains(needle)) continue;
				changed = true;
				// Example: stored |a|b| and games b and c give |a|b|c|, and changed becomes true.
				gameids += gameid + "|";
			}
		}
		if(changed) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putString(key, gameids);
			// commit writes synchronously, so the ids are saved before hasNewGame is emitted.
			edit.commit();
			evm.emit("hasNewGame");
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// page goes back to 1 when the reloaded first page arrives.
		nomore = false;
		loadData();
	}

	@Override
	public void onLastItemVisible() {
		if(nomore) return;
		loadNextPage();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position counts header rows; the list's own adapter offsets for them, which mAdapter
		// would not.
		Game game = (Game) parent.getAdapter().getItem(position);
		gotoGame(game.getGameid());
	}

	/**
	 * Marked for the "open" action; it starts play directly, without the intro flag.
	 */
	@ActionHandler("open")
	public void onOpen(Game game) {
		playGame(game.getGameid());
	}

	@Override
	public void onSlideClick(Slide slide) {
		playGame(slide.getGameid());
	}

	private void gotoGame(String gameid) {
		// When the login check fails nothing is started.
		if(!ctrl.loginCheck()) return;
		Intent intent = new Intent(getActivity(), GamePlayActivity.class);
		intent.putExtra("gameid", gameid);
		// Row taps differ from play requests only by this intro flag.
		intent.putExtra("intro", true);
		startActivity(intent);
	}

	private void playGame(String gameid) {
		if(!ctrl.loginCheck()) return;
		Intent intent = new Intent(getActivity(), GamePlayActivity.class);
		intent.putExtra("gameid", gameid);
		startActivity(intent);
	}

}
