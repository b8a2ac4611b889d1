/*
 * Holds one entry's display name, icon resource id, top margin and click listener, each with a
 * plain getter and setter.
 */
package com.torritro.foundation.bean;

import android.view.View;

public class Item_Bean
{
	private String name;
    /**
     * Starts at -1, so a bean whose setMarginTop was never called reports -1.
     */
    private int marginTop = -1;
    private int Icon_Rid;
    private View.OnClickListener listener;
    
    public  int getIcon_Rid()
    {
        return Icon_Rid;
    }
    public  void setIcon_Rid(int icon_Rid)
    {
        Icon_Rid = icon_Rid;
    }
    public  String getName()
    {
        return name;
    }
    public  void setName(String name)
    {
        this.name = name;
    }
    public  int getMarginTop()
    {
        return marginTop;
    }
    public  void setMarginTop(int marginTop)
    {
        this.marginTop = marginTop;
    }
    public  View.OnClickListener getListener()
    {
        return listener;
    }
    public  void setListener(View.OnClickListener listener)
    {
        this.listener = listener;
    }
}
