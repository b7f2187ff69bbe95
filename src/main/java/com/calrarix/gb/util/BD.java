package com.calrarix.gb.util;

import java.math.BigDecimal;

/**
 * Double.toString turns each operand into its shortest decimal form first, so add(0.1, 0.2)
 * returns 0.3 instead of 0.30000000000000004.
 */
public class BD {

  /**
   * 提供精确的加法运算。
   * @param v1 被加数
   * @param v2 加数
   * @return 两个参数的和
   */
  public static double add(double v1, double v2){
    BigDecimal b1 = new BigDecimal(Double.toString(v1));
    BigDecimal b2 = new BigDecimal(Double.toString(v2));
    return b1.add(b2).doubleValue();
  }

  /**
   * 提供精确的减法运算。
   * @param v1 被减数
   * @param v2 减数
   * @return 两个参数的差
   */
  public static double subtract(double v1, double v2){
    BigDecimal b1 = new BigDecimal(Double.toString(v1));
    BigDecimal b2 = new BigDecimal(Double.toString(v2));
    return b1.subtract(b2).doubleValue();
  }

  /**
   * 提供精确的乘法运算。
   * @param v1 被乘数
   * @param v2 乘数
   * @return 两个参数的积
   */
  public static double multiply(double v1, double v2){
    BigDecimal b1 = new BigDecimal(Double.toString(v1));
    BigDecimal b2 = new BigDecimal(Double.toString(v2));
    return b1.multiply(b2).doubleValue();
  }

  private static final int DEF_DIV_SCALE = 2;    //默认除法运算精度

  /**
   * 提供精确的除法运算。当发生除不尽的情况时，精确到小数点以后2位，以后的数字四舍五入。
   * @param v1 被除数
   * @param v2 除数
   * @return 两个参数的商
   */
  public static double divide(double v1, double v2){
    // Two decimal places, half-up: divide(2, 3) is 0.67.
    return divide(v1, v2, DEF_DIV_SCALE);
  }

  /**
   * 提供精确的除法运算。当发生除不尽的情况时，由scale参数指定精度，以后的数字四舍五入。
   * @param v1 被除数
   * @param v2 除数
   * @param scale 表示表示需要精确到小数点以后几位。
   * @return 两个参数的商
   */
  public static double divide(double v1, double v2, int scale){
    // A negative scale is rejected. A zero divisor makes BigDecimal.divide throw
    // ArithmeticException.
    if(scale < 0){
      throw new IllegalArgumentException("The scale must be a positive integer or zero");
    }
    BigDecimal b1 = new BigDecimal(Double.toString(v1));
    BigDecimal b2 = new BigDecimal(Double.toString(v2));
    // ROUND_HALF_UP rounds ties away from zero: 1.005 at scale 2 gives 1.01, and -2.5 at scale 0
    // gives -3.
    return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
  }

  /**
   * 提供精确的小数位四舍五入处理。
   * @param v 需要四舍五入的数字
   * @param scale 小数点后保留几位
   * @return 四舍五入后的结果
   */
  public static double round(double v, int scale){
    // Rounds ties away from zero: round(1.5, 0) is 2.0 and round(-1.5, 0) is -2.0.
    BigDecimal b = new BigDecimal(Double.toString(v));
    return b.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
  }
}
