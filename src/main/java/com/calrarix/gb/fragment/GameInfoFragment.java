/*
 * Shows a paged list of articles with an optional slide banner above it. The first page is fetched
 * when the view is created and again on each pull to refresh; its reply replaces the list and
 * adapter, ends the refresh spinner and then fetches the banner slides. Reaching the last row
 * fetches the next page until an empty page sets nomore. Tapping an article opens its web page and
 * tapping a slide opens a game, both in GamePlayActivity.
 */
package com.calrarix.gb.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrarix.gb.R;
import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.adapter.GameInfoAdapter;
import com.calrarix.gb.bean.AdItem;
import com.calrarix.gb.bean.Article;
import com.calrarix.gb.bean.Slide;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.ui.SlideList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class GameInfoFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener, SlideList.OnSlideClickListener {
	private PullToRefreshListView mListInfo;
	private GameInfoAdapter mAdapter;
	private ListView mListView;
	private List<Article> mArticles;
	/**
	 * Last page appended to mArticles; each first-page reply sets it back to 1.
	 */
	private int page = 1;
	private boolean nomore = false;
	private SlideList slideList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_game_info, container, false);
		mListInfo = view.findViewById(R.id.listInfo);
		mListInfo.setOnRefreshListener(this);
		mListInfo.setOnLastItemVisibleListener(this);
		mListInfo.setOnItemClickListener(this);
		// Image loading pauses while the list is flung, but not while it is scrolled by touch.
		PauseOnScrollListener scrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
		mListInfo.setOnScrollListener(scrollListener);
		mListView = mListInfo.getRefreshableView();
		loadData();
		return view;
	}

	private void loadData() {
		// Replacing mArticles with a new list object is what lets loadNextPage drop replies still
		// in flight: with page at 3 and page 4 requested, a refresh sets page to 1 and a new list,
		// so the page 4 reply fails the identity check.
		loadInfoPage(1, (args) -> {
			page = 1;
			mArticles = (List<Article>) args[0];
			bindListView();
			mListInfo.onRefreshComplete();
			// The banner is fetched only after the article reply, so each refresh fetches it
			// again.
			loadAd(null);
		});
	}

	private void loadNextPage() {
		// Asks for the page after the last one shown; a reply for a replaced list or an appended
		// page is dropped, and page moves on only when one is appended.
		final int next = page + 1;
		final List<Article> articles = mArticles;
		loadInfoPage(next, (args) -> {
			// Example: two calls while page is 2 both ask for 3; the first reply appends and sets
			// page to 3, the second compares 3 with page + 1 = 4 and is dropped.
			if(mAdapter == null || articles != mArticles || next != page + 1) return;
			List<Article> data = (List<Article>) args[0];
			// An empty page is the only end signal. nomore stays true until onRefresh clears it.
			if(data.size() > 0) {
				page = next;
				mArticles.addAll(data);
				mAdapter.notifyDataSetChanged();
			} else {
				nomore = true;
			}
		});
	}

	/**
	 * The page parameter hides the field of the same name; the callback receives the list as
	 * args[0].
	 */
	private void loadInfoPage(int page, Callback callback) {
		gbs.getArticleList(page).enqueue(new GBCallback<List<Article>>() {
			@Override
			public void response(List<Article> data) {
				// Once the screen is gone there is nothing to show the page in.
				if(getActivity() == null) return;
				callback.call(data);
			}
		});
	}

	private void bindListView() {
		// A fresh adapter for each first-page load, bound to the new mArticles, which later pages
		// extend in place.
		mAdapter = new GameInfoAdapter(getActivity(), R.layout.list_item_game_info, mArticles);
		mListInfo.setAdapter(mAdapter);
	}

	private void loadAd(Callback callback) {
		gbs.getAd("info").enqueue(new GBCallback<List<AdItem>>() {
			@Override
			public void response(List<AdItem> data) {
				if(getActivity() == null) return;
				if(data.size() != 0){
					// Only the first ad item's slides are used; an empty reply leaves any earlier
					// banner in place.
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

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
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
		// The position counts header rows, so the item comes from the list's own adapter, which
		// offsets for headers, rather than from mAdapter.
		Article article = (Article) parent.getAdapter().getItem(position);
		gotoArticle(article.getId());
	}

	@Override
	public void onSlideClick(Slide slide) {
		playGame(slide.getGameid());
	}

	private void playGame(String gameid) {
		Intent intent = new Intent(getActivity(), GamePlayActivity.class);
		intent.putExtra("gameid", gameid);
		startActivity(intent);
	}

	private void gotoArticle(int articleid) {
		// For article 42 the url is the game url base followed by /app/article.html?id=42.
		String url = gbm.getGameUrl() + "/app/article.html?id=" + articleid;
		Intent intent = new Intent(getActivity(), GamePlayActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

}
