package com.calrarix.gb.bean;

/**
 * A gift package of a game. type is its state: "ok" (codes can be picked), "wait" (opens at
 * packageBegin), "tao" (picking is over and codes can be asked for again, taoCount times so far),
 * "tao_wait" (asking again opens packageReuseBegin days after packageEnd) or "closed" (ended at
 * packageEnd). amount codes were offered and used of them are taken. Times are in seconds. In the
 * user's history, content is the code the user got.
 */
public class GameGift extends Bean {

    private int id;
    private String gameid;
    private String gamename;
    private String packageName;
    private PackageDesc packageDesc;
    private String type;
    private int amount;
    private int used;
    private int taoCount;
    private int packageBegin;
    private int packageEnd;
    private int packageReuseBegin;
    private String content;

    public int getId() {
        return id;
    }

    public String getGameid() {
        return gameid;
    }

    public String getGamename() {
        return gamename;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Never null, so callers can read the intro straight away; a missing description has a null
     * intro.
     */
    public PackageDesc getPackageDesc() {
        if (packageDesc == null) {
            packageDesc = new PackageDesc();
        }
        return packageDesc;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public int getUsed() {
        return used;
    }

    public int getTaoCount() {
        return taoCount;
    }

    public int getPackageBegin() {
        return packageBegin;
    }

    public int getPackageEnd() {
        return packageEnd;
    }

    public int getPackageReuseBegin() {
        return packageReuseBegin;
    }

    public String getContent() {
        return content;
    }

    /**
     * The "package_desc" object. intro is HTML text; its first parenthesised part lists what the
     * package contains.
     */
    public static class PackageDesc {

        private String intro;

        public String getIntro() {
            return intro;
        }
    }
}
