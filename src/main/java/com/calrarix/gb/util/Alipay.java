/*
 * Holds two int flag constants and PayResult, which copies the resultStatus, result and memo
 * entries out of a string map and exposes them through getters and toString.
 */
package com.calrarix.gb.util;

import android.text.TextUtils;

import java.util.Map;

public class Alipay {
    public static final int FLAG_PAY = 1;
    public static final int FLAG_AUTH = 2;

    public static class PayResult {
        private String resultStatus;
        private String result;
        private String memo;

        public PayResult(Map<String, String> rawResult) {
            // A null map leaves all three fields null. Keys other than these three are ignored,
            // and matching is exact and case-sensitive.
            if (rawResult == null) {
                return;
            }

            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        @Override
        public String toString() {
            // A field never found in the map prints as "null" inside its braces.
            return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public String getMemo() {
            return memo;
        }

        public String getResult() {
            return result;
        }
    }
}
