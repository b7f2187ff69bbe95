/*
 * Static helpers for null and empty defaults, lenient number conversion, second-based timestamps,
 * date, duration, money and percent formatting, phone and ID masking, URL checks and random
 * values. They keep no shared state. Several overloads delegate to a two-argument form that takes
 * the default.
 */
package com.calrarix.gb.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * 工具方法
 *
 */
public class Fn {

    /**
     * 判断字符串是否空
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * 判断对象是否空
     */
    public static boolean isEmpty(Object o){
        // An object counts as empty when its String.valueOf text has length 0, not only when it is
        // null.
        return o == null || String.valueOf(o).length() == 0;
    }

    /**
     * 把null转为空字符串
     */
    public static String ifNull(String str){
        return ifNull(str, "");
    }

    /**
     * A String argument binds to the String overload, so this one handles other objects through
     * String.valueOf.
     */
    public static String ifNull(Object o){
        return ifNull(o, "");
    }

    public static String ifNull(String str, String def){
        return str == null ? def : str;
    }

    public static String ifNull(Object o, String def){
        return o != null ? String.valueOf(o) : def;
    }

    /**
     * 把空的字符串转为默认值
     */
    public static String ifEmpty(Object o){
        return ifEmpty(o, "");
    }

    public static String ifEmpty(Object o, String def){
        String str;
        if(o == null) return def;
        if(o instanceof String){
            str = (String) o;
        }
        else{
            str = String.valueOf(o);
        }
        return str.equals("") ? def : str;
    }

    /**
     * 把数字的0转为空
     */
    public static String ifZero(Object o){
        return ifZero(o, "");
    }

    /**
     * Integer, Long and Double are compared numerically, so Double 0.0 gives def. Other types fall
     * back to text, where only "" and "0" give def; for example "0.0" is returned as is.
     */
    public static String ifZero(Object o, String def){
        if(o == null) return def;
        if(o instanceof Integer){
            int num = (int) o;
            return num != 0 ? String.valueOf(o) : def;
        }
        else if(o instanceof Long){
            long num = (long) o;
            return num != 0 ? String.valueOf(o) : def;
        }
        else if(o instanceof Double){
            double num = (double) o;
            return num != 0 ? String.valueOf(o) : def;
        }
        String str = String.valueOf(o);
        return (str.equals("") || str.equals("0")) ? def : str;
    }

    /**
     * 判断两个对象是否相等
     */
    public static boolean equals(Object o1, Object o2){
        if(o1 == null && o2 == null){
            return true;
        }
        if(o1 == null || o2 == null){
            return false;
        }
        return o1.equals(o2);
    }

    /**
     * 把对象转为整数
     */
    public static int toInt(Object o){
        return toInt(o, 0);
    }

    /**
     * Boxed numbers are cast, which truncates toward zero. Other values are parsed as a double and
     * then truncated, so "3.9" gives 3 and "-2.5" gives -2. Text that fails to parse gives def,
     * while "NaN" parses and casts to 0.
     */
    public static int toInt(Object o, int def){
        int n;
        if(o == null) return def;
        if(o instanceof Integer){
            return (int) o;
        }
        else if(o instanceof Long){
            return (int) (long) o;
        }
        else if(o instanceof Double){
            return (int) (double) o;
        }
        else if(o instanceof Float){
            return (int) (float) o;
        }
        try{
            n = (int) Double.parseDouble(String.valueOf(o));
        }
        catch (Exception ex){
            n = def;
        }
        return n;
    }

    public static long toLong(Object o){
        return toLong(o, 0);
    }

    /**
     * Follows the same rules as toInt, but with a long result.
     */
    public static long toLong(Object o, long def){
        long n;
        if(o == null) return def;
        if(o instanceof Integer){
            return (long) (int) o;
        }
        else if(o instanceof Long){
            return (long) o;
        }
        else if(o instanceof Double){
            return (long) (double) o;
        }
        else if(o instanceof Float){
            return (long) (float) o;
        }
        try{
            n = (long) Double.parseDouble(String.valueOf(o));
        }
        catch (Exception ex){
            n = def;
        }
        return n;
    }

    /**
     * 把对象转为浮点数
     */
    public static double toDouble(Object o){
        return toDouble(o, 0.0);
    }

    public static double toDouble(Object o, double def){
        double n;
        if(o == null) return def;
        if(o instanceof Integer){
            return (double) (int) o;
        }
        else if(o instanceof Long){
            return (double) (long) o;
        }
        else if(o instanceof Double){
            return (double) o;
        }
        else if(o instanceof Float){
            return (double) (float) o;
        }
        try{
            n = Double.parseDouble(String.valueOf(o));
            // A parsed NaN is replaced by def. Infinity parses and is returned unchanged.
            if(Double.isNaN(n)){
                n = def;
            }
        }
        catch (Exception ex){
            n = def;
        }
        return n;
    }

    /**
     * 获取时间戳
     */
    public static int now(){
        // Whole seconds since the epoch, the unit used by isRecent, formatDate and formatTimeAgo.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * 判断是否一小时内时间戳
     */
    public static boolean isRecent(long t){
        // t is in seconds. A future t gives a negative difference, so it also counts as recent.
        return (now() - t) < 3600;
    }

    /**
     * 获取今天0点时间戳
     */
    public static int today(){
        Calendar calendar = Calendar.getInstance();
        // Midnight is taken in the default time zone, so the result changes with the device's
        // zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    /**
     * URL编码
     */
    public static String urlEncode(String str){
        if(str == null){
            return "";
        }
        // The one-argument encode uses the platform default charset and turns spaces into "+".
        return URLEncoder.encode(str);
    }

    /**
     * 格式化日期
     */
    public static String formatDate(long time){
        return formatDate(time, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDate(long time, String pattern) {
        // time is in seconds and 0 gives "". The date is formatted in the default locale and time
        // zone.
        if(time == 0) return "";
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }

    /**
     * 格式化时间
     */
    public static String formatTimeAgo(long time){
        long second = now() - time;
        // A future time is clamped to "0秒前". For example, 125 s gives "2分钟前", 7200 s gives "2小时前",
        // and 86400 s or more falls back to a MM-dd date.
        if(second < 0){
            second = 0;
        }
        if(second < 60){
            return second+"秒前";
        }
        else if(second < 3600){
            return ((int) Math.floor(second / 60))+"分钟前";
        }
        else if(second < 24 * 3600){
            return ((int) Math.floor(second / 60 / 60))+"小时前";
        }
        else{
            return formatDate(time, "MM-dd");
        }
    }

    /**
     * Turns seconds into MM:SS, adding an HH: part only from one hour up. For example, 3725 gives
     * "01:" with 125 left, then "02:" with 5 left, so "01:02:05"; 59 gives "00:59".
     */
    public static String formatTimeSpan(long time){
        String str = "";
        if(time >= 3600){
            long hh = time / 3600;
            str += String.format("%02d", hh)+":";
            time -= hh * 3600;
        }
        long mm = time / 60;
        str += String.format("%02d", mm)+":";
        time -= mm * 60;
        str += String.format("%02d", time);
        return str;
    }

    /**
     * 格式化金额
     */
    public static String formatMoney(int price){
        // price is in cents and is divided as a float. For example, 1999 becomes 19.99 and is
        // shown between the ￥ and 元 marks.
        DecimalFormat format = new DecimalFormat("￥0.00元");
        return format.format(price/100f);
    }

    public static String formatPercent(double fraction){
        return formatPercent(fraction, 0);
    }

    /**
     * Uses the default locale's percent format. For example, 0.256 with digits 1 gives 25.6%, and
     * with digits 0 gives 26%.
     */
    public static String formatPercent(double fraction, int digits){
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMinimumFractionDigits(digits);
        return format.format(fraction);
    }

    /**
     * 判断手机号是否有效
     */
    public static boolean isPhoneNo(String phone) {
        if (phone == null) return false;
        // Accepts exactly 11 digits that start with 13 to 19.
        String regex = "^(13|14|15|16|17|18|19)[0-9]{9}$";
        return phone.matches(regex);
    }

    /**
     * 手机号打码
     */
    public static String getPhoneMosaic(String phone){
        if(!isPhoneNo(phone)) return "";
        // Keeps the first three and last four digits of the 11, and hides the middle four.
        return phone.substring(0,3)+"****"+phone.substring(7);
    }

    /**
     * 身份证打码
     */
    public static String getIdcardMosaic(String idcard){
        if(isEmpty(idcard)){
            return "";
        }
        if(idcard.length() < 14){
            return idcard;
        }
        // Keeps the first three characters and everything from index 14, so an 18-character ID
        // shows 3 + 11 stars + 4. Input shorter than 14 characters is returned unmasked.
        return idcard.substring(0,3)+"***********"+idcard.substring(14);
    }

    /**
     * 判断是否一个URL
     */
    public static boolean isURL(String url){
        if(isEmpty(url)){
            return false;
        }
        Pattern pattern = Pattern.compile("^(http://|https://)", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(url).find();
    }

    /**
     * 获取路径地址
     */
    public static String getPath(String url){
        String path = "";
        try {
            // Only the path part is returned, without query or fragment. Malformed input prints a
            // stack trace and gives "".
            path = new URL(url).getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * 获取随机整数(M-N)
     */
    public static int getRandomInt(int m ,int n){
        // The range includes both ends when m ≤ n. For example, m=3 and n=5 give
        // floor(random*3)+3, which is 3, 4 or 5.
        return (int)(Math.random()*(n-m+1))+m;
    }

    /**
     * 获取随机字符串
     */
    public static String getRandomString(int length) {
        Random random =new Random();
        StringBuffer sb =new StringBuffer();
        // Draws from 62 letters and digits. A length of 0 or less gives an empty string.
        for (int i =0; i < length; i++) {
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(62)));
        }
        return sb.toString();
    }

}
