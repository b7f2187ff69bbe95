package com.calrarix.gb.bean;

import java.math.BigDecimal;

/**
 * The logged-in user, or a linked friend in the friend list. The token comes from login or
 * register, or from storage when the app starts; the profile is then filled from getMy through
 * extend. memberCount_1 and memberCount_2 are the first and second level friend counts, and
 * memberCount the total.
 */
public class User extends Bean {

    private String token;
    private int uid;
    private String phone;
    private String headimgurl;
    private String code;
    private double coin;
    private int power;
    private int point;
    private int verify;
    private int verifyRank;
    private String idcard;
    private String realname;
    private int memberCount;
    private int memberCount_1;
    private int memberCount_2;

    /**
     * Used by Gson for response bodies.
     */
    public User() {
    }

    /**
     * A user known only by a stored token, before its profile is loaded.
     */
    public User(String token) {
        this.token = token;
    }

    /**
     * Takes every profile field of a getMy response, member counts included, so counts the
     * response lacks read 0 until extendMemberCount fills them. The token is kept, because it is
     * the one saved by GBManager.saveUser.
     */
    public void extend(User user) {
        uid = user.uid;
        phone = user.phone;
        headimgurl = user.headimgurl;
        code = user.code;
        coin = user.coin;
        power = user.power;
        point = user.point;
        verify = user.verify;
        verifyRank = user.verifyRank;
        idcard = user.idcard;
        realname = user.realname;
        extendMemberCount(user);
    }

    /**
     * Takes only the member counts, as answered by refreshMemberCount, and leaves the profile.
     */
    public void extendMemberCount(User user) {
        memberCount = user.memberCount;
        memberCount_1 = user.memberCount_1;
        memberCount_2 = user.memberCount_2;
    }

    public String getToken() {
        return token;
    }

    public int getUid() {
        return uid;
    }

    public String getPhone() {
        return phone;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    /**
     * The user's invite code.
     */
    public String getCode() {
        return code;
    }

    public void setCoin(double coin) {
        this.coin = coin;
    }

    /**
     * The coin amount as written, without trailing zeros or exponent: 12.0 gives "12" and 0.0235
     * gives "0.0235".
     */
    public String getCoinText() {
        return BigDecimal.valueOf(coin).stripTrailingZeros().toPlainString();
    }

    public String getPowerText() {
        return String.valueOf(power);
    }

    public String getPointText() {
        return String.valueOf(point);
    }

    /**
     * verify is 1 once the real-name check has passed.
     */
    public boolean isVerify() {
        return verify == 1;
    }

    public void setVerify(int verify) {
        this.verify = verify;
    }

    /**
     * The user's place among all users who passed the real-name check.
     */
    public int getVerifyRank() {
        return verifyRank;
    }

    public void setVerifyRank(int verifyRank) {
        this.verifyRank = verifyRank;
    }

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getMemberCount_1() {
        return memberCount_1;
    }

    public int getMemberCount_2() {
        return memberCount_2;
    }
}
