/*
 * Drives the main screen's game tab and the gift, search and my-games activities under
 * Robolectric, checking rows, started intents, tab badges and the requests GameBoxServer records.
 * Most tests call start() first, so a seeded token is stored before MainActivity launches, and
 * then read views through v(), which needs main to be set. Static helpers fake pull-to-refresh and
 * end-of-list scrolls by feeding touch and scroll events straight to the views, then poll with
 * waitUntil for the asynchronous reload. started() takes the next queued activity intent, so each
 * tap that opens a screen is followed by one started() before the next tap.
 */
package com.calrarix.gb;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.calrarix.gb.activity.GameGiftShowActivity;
import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.activity.LoginActivity;
import com.calrarix.gb.activity.MainActivity;
import com.calrarix.gb.activity.MyGameActivity;
import com.calrarix.gb.activity.SearchGameActivity;
import com.calrarix.gb.adapter.GameInfoAdapter;
import com.calrarix.gb.bean.Article;
import com.calrarix.gb.bean.Game;
import com.calrarix.gb.bean.GameGift;
import com.calrarix.gb.controller.GameGiftController;
import com.calrarix.gb.interfaces.GBService;
import com.calrarix.gb.util.Color;
import com.calrarix.gb.util.Fn;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zbar.lib.QrScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import gamebox.server.GameBoxServer;

import static org.junit.Assert.*;

/** Jobs 14-20: the 游戏 tab's pages, gift detail, search and my games against the stand-in server. */
public class GameTabTest extends AppTestBase {

    /**
     * Set by start() or directly by a test; v() looks views up in this activity, so it must be
     * assigned before any v() call.
     */
    private MainActivity main;

    /**
     * Storing the seeded token before launching brings the screen up logged in; the same activity
     * is kept in main and returned.
     */
    private MainActivity start() {
        storeToken(SEED_TOKEN);
        return main = launchMain(new Intent()).get();
    }

    /**
     * The generic return lets callers assign straight to ListView, ViewGroup or PullToRefreshBase
     * without a cast; a wrong type fails only at the assignment.
     */
    private <T extends View> T v(int id) {
        return main.findViewById(id);
    }

    /**
     * Clicks tab index within the first child of the tabs view, then waits until the list has two
     * header views, which marks the page as built; rows() later subtracts those headers.
     */
    private ListView tab(int index, int listId) {
        ((ViewGroup) ((ViewGroup) v(R.id.tabs)).getChildAt(0)).getChildAt(index).performClick();
        ListView l = ((PullToRefreshListView) v(listId)).getRefreshableView();
        waitUntil(() -> l.getHeaderViewsCount() == 2);
        return l;
    }

    /** A finger drags the view to its top, then pulls it down and lets go; waits for the reload. */
    static void refresh(PullToRefreshBase<?> view) {
        // Every event shares downTime t, with event times 10 ms apart.
        long t = SystemClock.uptimeMillis();
        // Traced through the action choice below: k=0 down at 10, k=1 move to 2000, k=2 up at
        // 2000, which drags the list to its top; k=3 down at 10, k=4 to 6 move to 60, 70 and 2000,
        // and k=7 up at 2000, which releases a long pull.
        float[] ys = {10, 2000, 2000, 10, 60, 70, 2000, 2000};
        for (int k = 0; k < ys.length; k++) {
            // Down at k 0 and 3, up at k 2 and the last index, move otherwise; changing the length
            // of ys moves the final up with it but leaves the middle pair at 2 and 3.
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 2 || k == ys.length - 1 ? MotionEvent.ACTION_UP : k == 3 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + k * 10, action, 50, ys[k], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        // Checked right after the release, before any waiting, so the gesture itself must have
        // started the refresh.
        assertTrue(view.isRefreshing());
        waitUntil(() -> !view.isRefreshing());
    }

    /** The list reports its last row visible and its scroll at rest. */
    static void scrollToEnd(ListView l) {
        PullToRefreshListView p = ptr(l);
        // Reporting first visible count-2 with two visible puts the last visible position at
        // count-1, the final item, which is what end-of-list detection looks for.
        p.onScroll(l, l.getCount() - 2, 2, l.getCount());
        // The scroll must also come to rest before the view acts on having reached the end.
        p.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static PullToRefreshListView ptr(ListView l) {
        // Depends on the refreshable ListView sitting two levels below its PullToRefreshListView;
        // a layout change there breaks every caller.
        return (PullToRefreshListView) l.getParent().getParent();
    }

    static int rows(ListView l) {
        // Data rows only; for example 12 items counted with 2 headers and no footer give 10.
        return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    static View row(ListView l, int pos) {
        // Builds a fresh row view for a position counted with headers, so pos 1 is the second
        // header (the slide list in several tests) and data starts at 2.
        return l.getAdapter().getView(pos, null, l);
    }

    static void tapRow(ListView l, int pos) {
        // Passes id 0 for every row, so a listener that reads the id sees 0.
        l.performItemClick(row(l, pos), pos, 0);
    }

    static Intent started(Activity a) {
        // A one-element array because the lambda cannot assign a local; the intent returned is
        // taken off the queue, so it cannot be read twice.
        Intent[] i = new Intent[1];
        waitUntil(() -> (i[0] = nextStarted(a)) != null);
        return i[0];
    }

    /** Taps the first slide of a SlideList, laid out or not. */
    static void tapSlide(View slideList) {
        // When the pager has no children yet, instantiateItem builds page 0 so it can still be
        // clicked.
        ViewPager p = slideList.findViewById(R.id.viewPager);
        ((View) (p.getChildCount() > 0 ? p.getChildAt(0) : p.getAdapter().instantiateItem(p, 0))).performClick();
    }

    static void assertGame(Intent i, String gameid, boolean intro) {
        // A game launch goes to GamePlayActivity with extras gameid and intro; intro reads false
        // when absent, so a launch without it counts as playing.
        assertEquals(GamePlayActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(gameid, i.getStringExtra("gameid"));
        assertEquals(intro, i.getBooleanExtra("intro", false));
    }

    /** Row tap opens the intro, its button plays. */
    static void assertRowAndButton(Activity a, ListView l, int pos) {
        // getItemAtPosition counts headers the same way pos does, so the id matches the tapped
        // row.
        String id = ((Game) l.getItemAtPosition(pos)).getGameid();
        tapRow(l, pos);
        assertGame(started(a), id, true);
        // A fresh row view is built for the play button, since tapRow does not keep the view it
        // built.
        row(l, pos).findViewById(R.id.btnPlay).performClick();
        assertGame(started(a), id, false);
    }

    @Test
    public void homeShowsSlidesTopAndMyGamesRefreshesAndOpensThem() throws Exception {
        start();
        ListView top = v(R.id.listTopGame);
        ViewGroup my = v(R.id.listMyGame);
        // The top list filling marks the first home load as done.
        waitUntil(() -> top.getCount() > 0);
        assertEquals("[推荐, 新上架, 礼包, 资讯]", texts(((ViewGroup) v(R.id.tabs)).getChildAt(0)).toString());
        // Once the start's loads are asked for, a pull whose reload fails ends too.
        awaitProfile();
        settle(500);
        // The next home request fails, so this first refresh must still end for refresh() to
        // return.
        GameBoxServer.delayNext("/app/gethome", 0, true);
        refresh(v(R.id.pullRefreshScrollView));
        // Once every game is recorded as played, the second refresh reloads the my-games block
        // with it.
        playAll();
        refresh(v(R.id.pullRefreshScrollView));
        ViewGroup icons = (ViewGroup) my.getChildAt(1);
        // my has two children; the second holds four icons, the first of which plays tank.
        assertEquals(2, my.getChildCount());
        assertEquals(4, icons.getChildCount());
        icons.getChildAt(0).performClick();
        assertGame(started(main), "tank", false);
        // Three slides; the first plays sanguo with intro false.
        assertEquals(3, ((ViewPager) v(R.id.slideList).findViewById(R.id.viewPager)).getAdapter().getCount());
        tapSlide(v(R.id.slideList));
        assertGame(started(main), "sanguo", false);
        assertRowAndButton(main, top, 0);
        v(R.id.layoutMyHeader).performClick();
        assertEquals(MyGameActivity.class.getName(), started(main).getComponent().getClassName());
        v(R.id.titleBar).findViewById(R.id.layoutAction).performClick();
        assertEquals(SearchGameActivity.class.getName(), started(main).getComponent().getClassName());
        View scan = v(R.id.titleBar).findViewById(R.id.layoutBack);
        // The scan button is hidden, yet performClick on it still starts QrScanActivity.
        assertEquals(View.GONE, scan.getVisibility());
        scan.performClick();
        assertEquals(QrScanActivity.class.getName(), started(main).getComponent().getClassName());

        // The top-game header switches the pager to page 1 and broadcasts gameTabChanged with
        // Integer 1 as its data extra.
        v(R.id.layoutTopGameHeader).performClick();
        ViewPager pager = v(R.id.viewPager);
        waitUntil(() -> pager.getCurrentItem() == 1);
        assertTrue(Shadows.shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "gameTabChanged".equals(i.getAction())
                && Integer.valueOf(1).equals(i.getSerializableExtra("data"))));
    }

    @Test
    public void tapsAskLoginWhenLoggedOut() throws Exception {
        // No token is stored, so the screen starts logged out.
        main = launchMain(new Intent()).get();
        ListView top = v(R.id.listTopGame);
        waitUntil(() -> top.getCount() > 0);
        assertEquals(View.GONE, v(R.id.layoutMy).getVisibility());
        // The login screen started at launch is taken off the queue here, so started() below sees
        // only the row tap's intent.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        Thread.sleep(250);
        tapRow(top, 0);
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void newGamesPageAppendAndRefresh() {
        start();
        ListView l = tab(1, R.id.listGame);
        // The first page holds 10 rows; reaching the end appends 2 for 12, and a refresh goes back
        // to the first page of 10.
        assertEquals(10, rows(l));
        assertEquals("xianxia", ((Game) l.getItemAtPosition(2)).getGameid());
        assertEquals(View.VISIBLE, row(l, 2).findViewById(R.id.starRate).getVisibility());
        // Position 1 is the second header, holding the slide list.
        tapSlide(row(l, 1));
        assertGame(started(main), "xianxia", false);
        assertRowAndButton(main, l, 3);

        scrollToEnd(l);
        waitUntil(() -> rows(l) == 12);
        refresh(ptr(l));
        assertEquals(10, rows(l));
        scrollToEnd(l);
        waitUntil(() -> rows(l) == 12);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void newGameBadgeRaisedForUnseenIdsAndClearedBySelecting() {
        start();
        // Reads the private badges set on the tabs view; the same live set is checked after each
        // later step.
        Set<Integer> badges = (Set<Integer>) ReflectionHelpers.getField(v(R.id.tabs), "badges");
        // Tab index 1 gets a badge at launch for games not yet seen.
        waitUntil(() -> badges.contains(1));
        ListView l = tab(1, R.id.listGame);
        assertTrue(badges.isEmpty());
        // games_new holds seen ids joined by pipes with a leading pipe, for example
        // "|xianxia|sanguo|".
        String seen = app.getCtrl().getSP().getString("games_new", "");
        assertTrue(seen.startsWith("|") && seen.contains("|xianxia|sanguo|"));

        // When every id is already seen, a reload raises no badge.
        refresh(ptr(l));
        assertTrue(badges.isEmpty());

        // Replacing "|sanguo|" with "|" makes sanguo unseen again; the refresh then raises badge 1
        // and appends "sanguo|" to the end of the stored string.
        app.getCtrl().getSP().edit().putString("games_new", seen.replace("|sanguo|", "|")).commit();
        refresh(ptr(l));
        assertTrue(badges.contains(1));
        assertEquals(seen.replace("|sanguo|", "|") + "sanguo|", app.getCtrl().getSP().getString("games_new", ""));
    }

    @Test
    public void giftsShowStatesAndPickOrTaoOpenDetail() {
        start();
        ListView l = tab(2, R.id.listGift);
        // 6 data rows after 2 headers; row 2 is the first gift, with progress 75%.
        assertEquals(6, rows(l));
        assertEquals("[三国群英传新手礼包, 元宝x100、招募令x5, 75%, 领号]", texts(row(l, 2)).toString());
        assertTrue(texts(row(l, 3)).toString().endsWith("开放领号, 未开放]"));
        assertTrue(texts(row(l, 4)).get(2).startsWith("已淘 "));
        assertTrue(texts(row(l, 5)).toString().endsWith("开启淘号, 未开放]"));
        assertTrue(texts(row(l, 6)).get(2).startsWith("结束于 "));
        tapSlide(row(l, 1));
        assertGame(started(main), "sanguo", false);

        // The action button and a row tap both pass the gift id: row 2 gives id 1, row 4 gives id
        // 3, and a tap on row 3 opens GameGiftShowActivity with id 2.
        row(l, 2).findViewById(R.id.btnAction).performClick();
        assertEquals(1, started(main).getIntExtra("id", 0));
        row(l, 4).findViewById(R.id.btnAction).performClick();
        assertEquals(3, started(main).getIntExtra("id", 0));
        tapRow(l, 3);
        Intent i = started(main);
        assertEquals(GameGiftShowActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("id", 0));
    }

    @Test
    public void giftNextPageAskedAgainAfterFailure() {
        start();
        ListView l = tab(2, R.id.listGift);
        // Baseline, so pages counts only requests made after the tab loaded.
        int asked = GameBoxServer.requests().size();
        // Keeps gift-list requests made since the baseline and pulls out each page parameter;
        // "/ka/getpackagelist?page=2&x=1" gives "2".
        Supplier<List<String>> pages = () -> GameBoxServer.requests().subList(asked, GameBoxServer.requests().size()).stream()
                .filter(r -> r.startsWith("/ka/getpackagelist?")).map(r -> r.replaceAll(".*[?&]page=(\\d+).*", "$1")).collect(Collectors.toList());
        // The next gift-list request fails; the 请求失败 toast confirms it before the second scroll.
        GameBoxServer.delayNext("/ka/getpackagelist", 0, true);
        scrollToEnd(l);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("请求失败"));
        scrollToEnd(l);
        // Two requests, both for page 2, show that a failed page is asked again rather than
        // skipped.
        waitUntil(() -> pages.get().size() == 2);
        assertEquals(List.of("2", "2"), pages.get());
    }

    @Test
    public void giftDetailShowsGiftGameAndMyCode() {
        start();
        // Opened directly with gift id 3 after start(), so the stored token is used.
        GameGiftShowActivity d = Robolectric.buildActivity(GameGiftShowActivity.class, new Intent().putExtra("id", 3)).setup().get();
        TextView code = d.findViewById(R.id.txtCode);
        // The game intro is waited for before the texts are read.
        waitUntil(() -> ((TextView) d.findViewById(R.id.txtGameIntro)).length() > 0);
        List<String> shown = texts(d.getWindow().getDecorView());
        // Indices 1 to 3 are title, game name and game intro; 6 is the gift content and 7 the tao
        // count.
        assertEquals("[坦克大战周末礼包, 坦克大战, 经典坦克对战，守护基地]", shown.subList(1, 4).toString());
        assertEquals("金币x2000", shown.get(6));
        assertTrue(shown.get(7).startsWith("已淘 ") && shown.get(shown.size() - 1).contains("礼包已发完，可淘号。"));
        // Fetching a code shows the history section, makes the button INVISIBLE and fills a code
        // starting with TANK-3-.
        d.findViewById(R.id.btnGiftAction).performClick();
        waitUntil(() -> d.findViewById(R.id.layoutHistory).getVisibility() == View.VISIBLE && code.length() > 0);
        assertTrue(code.getText().toString().startsWith("TANK-3-"));
        assertEquals(View.INVISIBLE, d.findViewById(R.id.btnGiftAction).getVisibility());
        d.findViewById(R.id.btnCopy).performClick();
        // Copy puts the shown code on the system clipboard.
        assertEquals(code.getText().toString(), ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        d.findViewById(R.id.btnPlay).performClick();
        assertGame(started(d), "tank", false);
    }

    @Test
    public void giftStatesAndOpenTimes() {
        // Renders into a hand-built holder with no list around it, so render() is checked field by
        // field.
        GameGiftController c = new GameGiftController(app);
        GameGiftController.ViewHolder h = c.new ViewHolder();
        h.txtTitle = new TextView(app);
        h.txtContent = new TextView(app);
        h.progressBar = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
        h.txtStatus = new TextView(app);
        h.btnAction = new Button(app);
        h.txtAction = new TextView(app);
        // 36000 seconds is ten hours after Fn.today(), matching the 10:00 in the expected texts;
        // whole-day offsets from ten give tomorrow, the day after and a later date.
        int day = 86400, ten = Fn.today() + 36000;
        // Three days out the text falls back to M-d plus the time; seconds are multiplied by 1000
        // for Date.
        String date = new SimpleDateFormat("M-d").format(new Date((ten + 3L * day) * 1000)) + " 10:00";
        // Each case is gift type, extra JSON fields and the expected
        // "status|button|action|progress"; amount 200 with used 50 gives 75% and progress 75, and
        // amount 0 gives 0%.
        String[][] cases = {
                {"ok", "amount:200,used:50", "75%|领号||75"},
                {"ok", "amount:0", "0%|领号||0"},
                {"wait", "package_begin:" + (ten + day), "明天10:00开放领号||未开放|"},
                {"wait", "package_begin:" + (ten + 2 * day), "后天10:00开放领号||未开放|"},
                {"wait", "package_begin:" + (ten + 3 * day), date + "开放领号||未开放|"},
                {"tao", "tao_count:7", "已淘 7 次|淘号||"},
                {"tao_wait", "package_end:" + (ten - day) + ",package_reuse_begin:2", "明天10:00开启淘号||未开放|"},
                {"closed", "package_end:" + (ten + 3 * day), "结束于 " + date + "||已结束|"}};
        // Underscore naming maps keys such as package_begin to camelCase fields; Gson parses the
        // string leniently, so unquoted keys and single quotes are accepted.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        for (String[] k : cases) {
            // All cases share an HTML intro from which the content text 金币x2 is taken.
            c.render(h, gson.fromJson("{type:" + k[0] + ",package_desc:{intro:'<p>x(礼包内容：金币x2)</p>'}," + k[1] + "}", GameGift.class));
            assertEquals("金币x2", h.txtContent.getText().toString());
            // Hidden views contribute "", and the progress is appended only while the bar is
            // visible.
            assertEquals(k[2], h.txtStatus.getText() + "|" + shown(h.btnAction) + "|" + shown(h.txtAction) + "|"
                    + (h.progressBar.getVisibility() == View.VISIBLE ? h.progressBar.getProgress() : ""));
        }
    }

    static String shown(TextView t) {
        // Hidden text counts as empty, so expectations ignore text left on a view that is not
        // shown.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    @Test
    public void newsListsArticlesPagedAndOpensThem() {
        start();
        ListView l = tab(3, R.id.listInfo);
        assertEquals(10, rows(l));
        TextView tag = row(l, 2).findViewById(R.id.infoTag);
        assertEquals("[活动, 三国群英传今日开服，登录送名将]", texts(row(l, 2)).subList(0, 2).toString());
        // The 活动 tag takes the category3 color.
        assertEquals(Color.get(R.color.category3), tag.getCurrentTextColor());
        tapRow(l, 2);
        // An article tap opens a URL ending in article.html?id=1.
        assertTrue(started(main).getStringExtra("url").endsWith("/app/article.html?id=1"));
        tapSlide(row(l, 1));
        assertGame(started(main), "tank", false);
        scrollToEnd(l);
        waitUntil(() -> rows(l) == 12);
    }

    @Test
    public void articleAgeText() {
        // Times are seconds relative to now: 30 s ago and 100 s ahead both read 刚刚, 150 s reads
        // 2分钟前 and 7300 s reads 2小时前, while three days falls back to MM-dd; r and o mark red or
        // orange text, and the date has neither.
        int now = Fn.now();
        String json = "[{dt:" + (now - 30) + "},{dt:" + (now + 100) + "},{dt:" + (now - 150) + "},{dt:" + (now - 7300) + "},{dt:" + (now - 3 * 86400) + "}]";
        List<Article> list = new Gson().fromJson(json, new TypeToken<List<Article>>() {}.getType());
        GameInfoAdapter a = new GameInfoAdapter(app, R.layout.list_item_game_info, list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            TextView t = a.getView(i, null, null).findViewById(R.id.txtTime);
            out.append(t.getText()).append(t.getCurrentTextColor() == Color.get(R.color.red) ? "r" : t.getCurrentTextColor() == Color.get(R.color.orange) ? "o" : "").append(' ');
        }
        assertEquals("刚刚r 刚刚r 2分钟前r 2小时前o " + Fn.formatDate(now - 3 * 86400, "MM-dd") + " ", out.toString());
    }

    @Test
    public void searchTypesSubmitsEmptiesAndOpensGames() {
        start();
        SearchGameActivity s = Robolectric.buildActivity(SearchGameActivity.class).setup().get();
        SearchView box = s.findViewById(R.id.searchView);
        ListView l = s.findViewById(R.id.listView);
        // Typing without submitting searches and logs log=0; the IME search action below logs
        // log=1.
        box.setQuery("坦克", false);
        waitUntil(() -> l.getCount() == 1);
        // Adapter identity shows when the submitted results replace the typed ones.
        Object typed = l.getAdapter();
        ((TextView) box.findViewById(s.getResources().getIdentifier("search_src_text", "id", "android"))).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> l.getAdapter() != typed);
        List<Map<String, Object>> log = GameBoxServer.searchLog();
        // The last two entries must be the typed and the submitted search for uid 10001.
        assertEquals("[{keyword=坦克, log=0, uid=10001}, {keyword=坦克, log=1, uid=10001}]", log.subList(log.size() - 2, log.size()).toString());
        assertRowAndButton(s, l, 0);
        box.setQuery("", false);
        // An empty query clears the list at once, without waiting.
        assertEquals(0, l.getCount());
        int searches = GameBoxServer.searchLog().size();
        // The next search answers after 300 ms; emptying the box before then must leave the list
        // empty when the late answer arrives.
        GameBoxServer.delayNext("/app/gamesearch", 300, false);
        box.setQuery("坦克", false);
        box.setQuery("", false);
        waitUntil(() -> GameBoxServer.searchLog().size() > searches);
        settle(500);
        assertEquals(0, l.getCount());
        box.setQuery("zzz", false);
        // A query with no matches shows txtEmpty and leaves the list empty.
        waitUntil(() -> s.findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE);
        assertEquals(0, l.getCount());
    }

    /** The seed user opens every game, so the server lists all twelve as played. */
    private void playAll() throws Exception {
        GBService s = app.getGBManager().getService();
        // Pages 1 and 2 of the list, with each game's info fetched through the service rather than
        // the screen.
        for (int p = 1; p <= 2; p++) for (Game g : s.getGameList("gb", 2, p).execute().body().getGames()) s.getGameInfo(g.getGameid()).execute();
    }

    @Test
    public void myGamesPagedAndRefreshed() throws Exception {
        start();
        playAll();
        MyGameActivity a = Robolectric.buildActivity(MyGameActivity.class).setup().get();
        ListView l = ((PullToRefreshListView) a.findViewById(R.id.listGame)).getRefreshableView();
        // A set adapter marks the first page as loaded.
        waitUntil(() -> l.getAdapter() != null);
        assertEquals(10, rows(l));
        assertRowAndButton(a, l, 1);
        scrollToEnd(l);
        // Reaching the end adds the second page's 2 rows; the refresh goes back to 10.
        waitUntil(() -> rows(l) == 12);
        refresh(ptr(l));
        assertEquals(10, rows(l));
    }
}
