/*
 * Builds comma-joined MES report lines: quality results go through the given NettyClient and
 * return its success, while tool-life lines use the shared MesClient client and ignore the result.
 */
package com.lorvetro.ui;

/**
 * MES上报：每条一行，字段以逗号分隔
 */
public class DataUtil {

    /** 质量结果 **/
    public static Boolean sendQuality(NettyClient nettyClient, String sn, String result, String user, String p1, String p2, String p3, String p4, String p5) {
        return nettyClient.send(String.join(",", "QUALITY", sn, result, user, p1, p2, p3, p4, p5));
    }

    /** 刀具寿命 **/
    public static void saveCncLife(String sn, String user, String params) {
        MesClient.nettyClient.send(String.join(",", "CNCLIFE", sn, user, params));
    }
}
