/*
 * Scales Android view sizes, margins and text so that a layout designed for 480x800 (portrait) or
 * 800x480 (landscape) fits the real screen. The constructor stores screen pixels and density in
 * static fields shared by every instance, so the most recently constructed object's values apply
 * to all of them. The Restore_* methods multiply design coordinates by the per-axis proportions.
 * They then build RelativeLayout.LayoutParams with two rules anchored to the same view id.
 */
package com.tutk.abocom.trendnet;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Picture_operations_RelativeLayout {

	/**
	 * These static defaults are overwritten by each constructor call according to its Direction.
	 */
	private static int Default_widthPixels = 480;
	private static int Default_heightPixels = 800;
	
	private static int widthPixels;
	private static int heightPixels;
	
	private static float density;
	
	/**
	 * Any non-zero Direction counts as landscape. The passed width and height are then swapped and
	 * compared against an 800x480 design.
	 */
	public Picture_operations_RelativeLayout(int base_widthPixels,int base_heightPixels,float base_density,int Direction)//Direction 1: landscape, 0: portrait
	{
		if(Direction==0)
		{
			Default_widthPixels = 480;
			Default_heightPixels = 800;			
			widthPixels 	= base_widthPixels;

			heightPixels 	= base_heightPixels;
		}
		else
		{
			Default_widthPixels = 800;
			Default_heightPixels = 480;			
			widthPixels 	= base_heightPixels;

			heightPixels 	= base_widthPixels;			
		}
		density 		= base_density;		
	}
	

	
	public double Judge_Proportion_x()// horizontal scale relative to the default layout
	{

		// Divides by design pixels times density, so a 1080-pixel width at density 3 gives 1080 /
		// 1440 = 0.75.
		return widthPixels / (Default_widthPixels * 1.0 * density);
	}
	
	public double Judge_Proportion_y()// vertical scale relative to the default layout
	{
		
		return 	heightPixels / (Default_heightPixels * 1.0 * density);
	}	
	
	public int Restore_textsize(int Default_textsize)// text size scaled by the mean of both proportions
	{

		double Proportion=(Judge_Proportion_x()+Judge_Proportion_y())/2;

		// Truncates toward zero. With proportions 0.75 and 0.8, size 20 becomes 20 * 0.775 = 15.5,
		// which casts to 15.
		return (int)(Default_textsize* Proportion);
	}	
	
	/**
	 * Sets the text size in sp to the given size unscaled. Button, EditText, CheckBox and
	 * CheckedTextView are TextView subclasses, so the TextView branch also runs for them and sets
	 * non-null text.
	 */
	public void Restore_view(int size,int default_width,int default_height,int default_x,int default_y,int rule,int rule2,int id,String text,View view)
	{
		
		double x      		= default_x  * Judge_Proportion_x();
		double y      		= default_y  * Judge_Proportion_y();
		double width  		= default_width   * Judge_Proportion_x();
		double height 		= default_height  * Judge_Proportion_y();
		
		int RuleParams		= check_rule(rule);
		int RuleParams2		= check_rule(rule2);
		
		
		if(view instanceof Button) 
		{
			((Button)view).setTextSize(TypedValue.COMPLEX_UNIT_SP,size) ;
		}
		if(view instanceof TextView) 
		{
			((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_SP,size) ;
			if(text!=null)
			((TextView)view).setText(text) ;
		}
		if(view instanceof EditText) 
		{
			((EditText)view).setTextSize(TypedValue.COMPLEX_UNIT_SP,size) ;
		}
		
		if(view instanceof CheckBox) 
		{
			((CheckBox)view).setTextSize(TypedValue.COMPLEX_UNIT_SP,size) ;
		}
		
		if(view instanceof CheckedTextView) 
		{
			((CheckedTextView)view).setTextSize(TypedValue.COMPLEX_UNIT_SP,size) ;
		}
		

		RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams((int)width, (int)height);
		// Both rules anchor to the same sibling id, and the scaled x and y become truncated left
		// and top margins.
		params.addRule(RuleParams,id);
		params.addRule(RuleParams2, id);
	    params.leftMargin=(int)x;
	    params.topMargin=(int)y;
	    
	    view.setLayoutParams(params);
	}

	/**
	 * Applies the same scaled size, margins and rules as the other overload but leaves text size
	 * and text untouched.
	 */
	public void Restore_view(int default_width,int default_height,int default_x,int default_y,int rule,int rule2,int id,String text,View view)
	{
		
		double x      		= default_x  * Judge_Proportion_x();
		double y      		= default_y  * Judge_Proportion_y();
		double width  		= default_width   * Judge_Proportion_x();
		double height 		= default_height  * Judge_Proportion_y();
		
		int RuleParams		= check_rule(rule);
		int RuleParams2		= check_rule(rule2);
			
		RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams((int)width, (int)height);
		params.addRule(RuleParams,id);
		params.addRule(RuleParams2, id);
	    params.leftMargin=(int)x;
	    params.topMargin=(int)y;
 	    view.setLayoutParams(params);
	}
	
	/**
	 * Same geometry as Restore_view, applied to a ViewGroup.
	 */
	public void Restore_layout(int default_width,int default_height,int default_x,int default_y,int rule,int rule2,int id,ViewGroup viewGroup)
	{
		
		double x      		= default_x  * Judge_Proportion_x();
		double y      		= default_y  * Judge_Proportion_y();
		double width  		= default_width   * Judge_Proportion_x();
		double height 		= default_height  * Judge_Proportion_y();
		
		int RuleParams		= check_rule(rule);
		int RuleParams2		= check_rule(rule2);
		

		RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams((int)width, (int)height);
		params.addRule(RuleParams,id);
		params.addRule(RuleParams2, id);
	    params.leftMargin=(int)x;
	    params.topMargin=(int)y;
	    
	    viewGroup.setLayoutParams(params);
	}
	
	/**
	 * Maps codes 0-3 and 10-13 to RelativeLayout rule constants. Any other value is returned
	 * unchanged and used directly as the rule.
	 */
	private int check_rule(int rule)
	{
		if(rule==0)
		{
			return RelativeLayout.ALIGN_TOP;
		}
		else if(rule==1)
		{
			return RelativeLayout.ALIGN_BOTTOM;
		}
		else if(rule==2)
		{
			return RelativeLayout.ALIGN_LEFT;
		}
		else if(rule==3)
		{
			return RelativeLayout.ALIGN_RIGHT;
		}
		else if(rule==10)
		{
			return RelativeLayout.ABOVE;
		}
		else if(rule==11)
		{
			return RelativeLayout.BELOW;
		}
		else if(rule==12)
		{
			return RelativeLayout.LEFT_OF;
		}
		else if(rule==13)
		{
			return RelativeLayout.RIGHT_OF;
		}										
		return rule;
	}
	
	
	
}
