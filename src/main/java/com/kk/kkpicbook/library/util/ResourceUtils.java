/*
 * Looks up resources of the application obtained from LibraryInit, either by numeric ID or by name
 * through Resources.getIdentifier in the app's own package. The name-based ID getters feed the
 * ByName methods, which then resolve the ID. getIdentifier returns 0 for an unknown name, and
 * resolving ID 0 makes Resources throw Resources.NotFoundException.
 */
package com.kk.kkpicbook.library.util;

import android.graphics.drawable.Drawable;

import com.kk.kkpicbook.library.LibraryInit;

/**
 * Description: 获取资源工具类<br/>
 *
 */
public class ResourceUtils {
    /**
     * 根据名字得layout布局文件的ID
     * @param name
     * @return
     */
    public static int getLayoutId(String name) {
        // name is the bare entry name, for example "activity_main" for R.layout.activity_main;
        // this method supplies the resource type and the package.
        return LibraryInit.getApplication().getResources().getIdentifier(name, "layout",
                LibraryInit.getApplication().getPackageName());
    }

    /**
     * 根据名字得string字符串的ID
     * @param name
     * @return
     */
    public static int getStringId(String name) {
        return LibraryInit.getApplication().getResources().getIdentifier(name, "string",
                LibraryInit.getApplication().getPackageName());
    }

    /**
     * 根据名字得string字符串
     * @param name
     * @return
     */
    public static String getStringByName(String name) {
        // Two-step lookup: the name resolves to an ID, then the ID resolves to text. An unknown
        // name throws NotFoundException instead of returning null.
        return LibraryInit.getApplication().getResources().getString(ResourceUtils.getStringId(name));
    }


    /**
     * 根据名字得图片的ID
     * @param name
     * @return
     */
    public static int getDrawableId(String name) {
        return LibraryInit.getApplication().getResources().getIdentifier(name, "drawable",
                LibraryInit.getApplication().getPackageName());
    }

    /**
     * 根据名字得到图片
     * @param name
     * @return
     */
    public static Drawable getDrawableByName(String name) {
        // Uses the single-argument getDrawable, which applies no theme. A name that getDrawableId
        // resolves to 0 makes this call throw.
        return LibraryInit.getApplication().getResources().getDrawable(ResourceUtils.getDrawableId(name));
    }

    /**
     * 根据ID得到图片
     *
     * @param id
     * @return
     */
    public static Drawable getDrawable(int id) {
        return LibraryInit.getApplication().getResources().getDrawable(id);
    }

    /**
     * 根据名字得style的ID
     * @param name
     * @return
     */
    public static int getStyleId(String name) {
        return LibraryInit.getApplication().getResources().getIdentifier(name, "style",
                LibraryInit.getApplication().getPackageName());
    }

    /**
     * 根据名字得id的ID
     * @param name
     * @return
     */
    public static int getIdId(String name) {
        // Resolves view IDs declared with @+id, under the "id" resource type.
        return LibraryInit.getApplication().getResources().getIdentifier(name, "id",
                LibraryInit.getApplication().getPackageName());
    }

    /**
     * 根据名字得到color的ID
     * @param name
     * @return
     */
    public static int getColorId(String name) {
        return LibraryInit.getApplication().getResources().getIdentifier(name, "color",
                LibraryInit.getApplication().getPackageName());
    }

    /**
     * 根据名字得到array的ID
     * @param name
     * @return
     */
    public static int getArrayId(String name) {
        return LibraryInit.getApplication().getResources().getIdentifier(name, "array",
                LibraryInit.getApplication().getPackageName());
    }

    /**
     * 根据ID得到字符串
     *
     * @param id
     * @return
     */
    public static String getString(int id) {
        return LibraryInit.getApplication().getResources().getString(id);
    }

    public static String getFormattedString(int id, Object... formatArgs) {
        // formatArgs fill the format specifiers of the string resource as String.format would. For
        // example, "%1$d items" with 3 gives "3 items".
        return LibraryInit.getApplication().getResources().getString(id, formatArgs);
    }

    /**
     * 获取颜色
     *
     * @param id
     * @return
     */
    public static int getColor(int id) {
        // Uses the single-argument getColor, so theme attributes in the color are not resolved.
        return LibraryInit.getApplication().getResources().getColor(id);
    }
}
