/*
 * Declares the Retrofit HTTP interface for the app's server calls, each a GET whose arguments
 * become query parameters and which returns a Call for the caller to execute or enqueue. Relative
 * paths resolve against the Retrofit base URL, while absolute URLs go to other hosts for static
 * JSON, gift packages, ads and payment data. The token:auto and nocache:1 headers are attached per
 * method, so adding or removing one changes only that request. Result types vary between single
 * beans, DataList wrappers, bare Lists and raw Maps, so callers must match the shape each endpoint
 * declares.
 */
package com.calrarix.gb.interfaces;

import com.calrarix.gb.bean.AdItem;
import com.calrarix.gb.bean.Ap;
import com.calrarix.gb.bean.Article;
import com.calrarix.gb.bean.Coin;
import com.calrarix.gb.bean.Data;
import com.calrarix.gb.bean.DataList;
import com.calrarix.gb.bean.Game;
import com.calrarix.gb.bean.GameGift;
import com.calrarix.gb.bean.GameHome;
import com.calrarix.gb.bean.GameList;
import com.calrarix.gb.bean.Poster;
import com.calrarix.gb.bean.Power;
import com.calrarix.gb.bean.User;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface GBService {

    /**
     * Phone, password and both codes travel as URL query parameters, since every request here is a
     * GET.
     */
    @GET("/gb/register")
    Call<User> register(@Query("phone") String phone, @Query("password") String password,
                        @Query("code") String code, @Query("vcode") String vcode);

    @GET("/gb/login")
    Call<User> login(@Query("phone") String phone, @Query("password") String password);

    @Headers("token:auto")
    @GET("/gb/getmy")
    Call<User> getMy();

    @Headers("token:auto")
    @GET("/gb/refreshmembercount")
    Call<User> refreshMemberCount();

    /**
     * Returns a DataList wrapper, unlike getMyGameList and searchGame, which return a bare List.
     */
    @Headers("token:auto")
    @GET("/gb/getuserlinklist")
    Call<DataList<User>> getUserLinkList(@Query("child") int child, @Query("page") int page);

    @Headers("token:auto")
    @GET("/gb/userverify")
    Call<Data> userVerify(@Query("idcard") String idcard, @Query("name") String name,
                          @Query("mobile") String mobile,
                          @Query("id") String id, @Query("content") String content);

    /**
     * The absolute URL overrides the base URL, and the raw Map result leaves the JSON untyped, so
     * callers must cast its values themselves.
     */
    @GET("https://res.gamebox.example/gb/my.json")
    @Headers("nocache:1")
    Call<Map> getMyConfig();

    /**
     * page_size and page are plain ints sent as given, so zero or negative values reach the server
     * unchanged.
     */
    @GET("https://app.gamebox.example/ka/getpackagelist")
    Call<DataList<GameGift>> getGameGiftList(@Query("type") String type, @Query("page_size") int page_size,
                                             @Query("page") int page);

    @GET("https://app.gamebox.example/ka/getpackagedetail")
    Call<GameGift> getGameGiftDetail(@Query("id") int id);

    @Headers("token:auto")
    @GET("https://app.gamebox.example/ka/taopackage")
    Call<Data> gameGiftTao(@Query("id") int id);

    @Headers("token:auto")
    @GET("https://app.gamebox.example/ka/pickpackage")
    Call<Data> gameGiftPick(@Query("id") int id);

    @Headers("token:auto")
    @GET("https://app.gamebox.example/ka/getpackagehistory")
    Call<List<GameGift>> getGameGiftHistory(@Query("id") int id);

    @Headers("token:auto")
    @GET("/gb/updateclient")
    Call<Data> updateClient(@QueryMap Map<String, String> options);

    /**
     * The id and content pair matches the id and content parameters of sendVcode and userVerify.
     */
    @GET("/captcha/checkcode")
    Call<Data> checkCaptchaCode(@Query("id") String id, @Query("content") String content);

    @GET("/gb/sendvcode")
    Call<Data> sendVcode(@Query("phone") String phone, @Query("action") String action,
                         @Query("id") String id, @Query("content") String content);

    @Headers("token:auto")
    @GET("/app/getpopup")
    Call<Data> getPopup(@Query("spid") String spid, @Query("type") int type);

    @Headers("token:auto")
    @GET("/app/getgamelist")
    Call<GameList> getGameList(@Query("spid") String spid, @Query("type") int type, @Query("page") int page);

    @Headers("token:auto")
    @GET("/app/gethome")
    Call<GameHome> getGameHome(@Query("spid") String spid);

    /**
     * All four parameters are ints or a String with no defaults, so every call must supply tag and
     * log explicitly.
     */
    @GET("/app/gamesearch")
    @Headers("token:auto")
    Call<List<Game>> searchGame(@Query("type") int type, @Query("keyword") String keyword,
                                @Query("tag") int tag, @Query("log") int log);

    @Headers("token:auto")
    @GET("/gb/getpowerlist")
    Call<DataList<Power>> getPowerList(@Query("page") int page);

    @Headers("token:auto")
    @GET("/gb/getpowerinfo")
    Call<Power> getPowerInfo(@Query("id") int id);

    @Headers("token:auto")
    @GET("/gb/getcoinin")
    Call<Coin> getCoinIn(@Query("id") int id);

    @Headers("token:auto")
    @GET("/gb/getcoinout")
    Call<DataList<Coin>> getCoinOut();

    @Headers("token:auto")
    @GET("/gb/getcoinlist")
    Call<DataList<Coin>> getCoinList(@Query("page") int page);

    @Headers("token:auto")
    @GET("/app/gamedetail")
    Call<Game> getGameInfo(@Query("gameid") String gameid);

    @GET("https://res.gamebox.example/gb/config.json")
    @Headers("nocache:1")
    Call<Map> getConfig();

    @GET("https://res.gamebox.example/gb/app.json")
    @Headers("nocache:1")
    Call<List<Ap>> getAppList();

    /**
     * Reads a separate JSON file with the same List<Ap> shape as getAppList, so callers can switch
     * between them without other changes.
     */
    @GET("https://res.gamebox.example/gb/app_debug.json")
    @Headers("nocache:1")
    Call<List<Ap>> getAppListDebug();

    @Headers("token:auto")
    @GET("/sns/getgameplaylist")
    Call<List<Game>> getMyGameList(@Query("page") int page);

    @GET("https://res.gamebox.example/gb/update.json")
    @Headers("nocache:1")
    Call<Map> checkUpgrade();

    @Headers("token:auto")
    @GET("/app/popuplog")
    Call<Data> popupLog(@Query("pid") int pid, @Query("type") int type);

    @Headers("token:auto")
    @GET("/gb/getposter")
    Call<Poster> getPoster();

    /**
     * The url argument is itself a URL; Retrofit URL-encodes query values by default, so it is
     * sent escaped.
     */
    @Headers("token:auto")
    @GET("https://pp.gamebox.example/ad/getad")
    Call<List<AdItem>> getAd(@Query("url") String url);

    @Headers("token:auto")
    @GET("/app/getarticlelist")
    Call<List<Article>> getArticleList(@Query("page") int page);

    @GET("https://res.gamebox.example/gb/shop.json")
    @Headers("nocache:1")
    Call<Data> getShopConfig();

    @GET("https://res.gamebox.example/gb/rule.json")
    @Headers("nocache:1")
    Call<Data> getRule();

    /**
     * Unlike getPopup, getGameList and getGameHome, which also take spid, this request carries no
     * token:auto header.
     */
    @GET("https://pay.gamebox.example/open/getsp")
    Call<Data> getSp(@Query("spid") String spid);
}
