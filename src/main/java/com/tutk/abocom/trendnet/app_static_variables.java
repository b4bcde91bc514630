/*
 * Holds screen metrics and an equipment string in static fields that are shared across the whole
 * app, behind static setters and getters. Widths and heights are stored already multiplied by
 * density, for example 360 by 640 at density 3 becomes 1080 by 1920.
 */
package com.tutk.abocom.trendnet;

public class app_static_variables
{
   static int widthPixels = 0;
   static int heightPixels = 0;
   static float densitys,titleBarHeight,statusBarHeight;
   static String Equipment ="";

    /**
     * Sets every field back to zero or an empty string.
     */
    static void create_status()
    {
        widthPixels = 0;
        heightPixels = 0;
        densitys = 0;
        titleBarHeight = 0;
        statusBarHeight = 0;
        Equipment = "";

    }

    public static void set_Pixels(int widthPixel,int heightPixel,float density,float statusBarhight,float titleBarhight)
    {
        widthPixels = (int)(widthPixel * density);
        heightPixels = (int)(heightPixel * density);
        densitys = density;
        // A bar height of 0 leaves the previously stored value unchanged instead of clearing it.
        if(statusBarhight != 0.0f)statusBarHeight = statusBarhight * density;
        if(titleBarhight != 0.0f)titleBarHeight = titleBarhight * density;



    }
    /**
     * Does not touch the bar heights, so values from an earlier five-argument call stay in place.
     */
    public static void set_Pixels(int widthPixel,int heightPixel,float density)
    {
        widthPixels = (int)(widthPixel * density);
        heightPixels = (int)(heightPixel * density);
        densitys = density;
    }
    public static float get_statusBarHeight(){return statusBarHeight;}
    public static float get_titleBarHeight(){return titleBarHeight;}
    public static float get_density(){return densitys;}

    public static int get_widthPixels(){ return widthPixels;    }

    public static int get_heightPixels(){ return heightPixels;  }

    public static void set_Equipment(String equipment)
    {
        Equipment = equipment;
    }

    public static String get_Equipment()
    {
        return Equipment;
    }

}
