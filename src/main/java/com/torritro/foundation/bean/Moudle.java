/*
 * Pairs a drawable and a display name with a Class object for one list entry. The class reference
 * accepts any type, and each field stays null until its setter is called.
 */
package com.torritro.foundation.bean;

import android.graphics.drawable.Drawable;

/**
 * 功能列表实体类
 *
 *
 */
public class Moudle
{
    /**
     * 图片资源
     */
    private Drawable drawable;
    /**
     * 名字
     */
    private String moudle_name;
    /**
     * 对应的类
     */
    private Class<?> moudle_clazz;

    public Drawable getDrawable()
    {
        return drawable;
    }
    public void setDrawable(Drawable drawable)
    {
        this.drawable = drawable;
    }
    public String getMoudle_name()
    {
        return moudle_name;
    }
    public void setMoudle_name(String moudle_name)
    {
        this.moudle_name = moudle_name;
    }
    public Class<?> getMoudle_clazz()
    {
        return moudle_clazz;
    }
    public void setMoudle_clazz(Class<?> moudle_clazz)
    {
        this.moudle_clazz = moudle_clazz;
    }

}
