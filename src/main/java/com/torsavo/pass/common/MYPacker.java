/*
 * Reads the channel number from the ZIP archive comment of the installed APK file at sourceDir. It
 * returns the default when the comment is null or empty, or when the file cannot be opened or
 * read.
 */
package com.torsavo.pass.common;

import android.content.Context;

import java.util.zip.ZipFile;

/**
 * 读取打包工具写入APK的渠道号：安装包ZIP文件的注释
 */
public class MYPacker {

    /**
     * 获取渠道号
     *
     * @param context Context
     * @param defaultChannel 没有渠道号或读取失败时返回
     * @return String
     */
    public static String getChannel(Context context, String defaultChannel) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = apk.getComment();
            return comment == null || comment.isEmpty() ? defaultChannel : comment;
        } catch (Exception e) {
            return defaultChannel;
        }
    }
}
