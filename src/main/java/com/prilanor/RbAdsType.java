/*
 * Lists ad networks, each holding a fixed lowercase string key for case-insensitive lookup and a
 * mutable integer code.
 */
package com.prilanor;

public enum RbAdsType {


    ADMOB("admob"),
    FAN("fan"),
    APPNEXT("appnext"),
    ZEDO("zedo");


    /**
     * Starts at -1. Because each constant is a single shared instance, setCode changes it for
     * every user.
     */
    int code = -1;
    private String value = null;


    RbAdsType(String value) {
        this.value = value;
    }


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Matching ignores case, so "FAN" gives FAN. An unknown key such as "unity", or a null input,
     * returns null.
     */
    public static RbAdsType fromString(String input) {

        for (RbAdsType status : RbAdsType.values()) {
            if (status.value.equalsIgnoreCase(input))
                return status;
        }
        return null;

    }

    public String getValue() {
        return value;
    }

}
