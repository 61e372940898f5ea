/*
 * Static helpers that look up title-bar views in an activity's current layout by fixed ids. The
 * two show methods make one left back view visible and hide the other, then return the visible
 * one; the getters only look a view up. Each returns null for a null activity.
 */
package com.megvii.cubelive.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.megvii.cubelive.R;

/**
 * 标题栏视图设置
 */
public class TitleBarViews {
	/**显示左侧返回的 图标视图*/
	public static ImageView showLeftImageBack(Activity activity){
		if(activity==null)return null;
		// findViewById returns null when the layout lacks an id, so these calls need both back
		// views present.
		activity.findViewById(R.id.iv_left_back).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.tv_left_back).setVisibility(View.GONE);
		return (ImageView)activity.findViewById(R.id.iv_left_back);
	}
	/**显示左侧返回的 单行文本视图*/
	public static TextView showLeftTextBack(Activity activity){
		if(activity==null)return null;
		activity.findViewById(R.id.iv_left_back).setVisibility(View.GONE);
		activity.findViewById(R.id.tv_left_back).setVisibility(View.VISIBLE);
		return (TextView)activity.findViewById(R.id.tv_left_back);
	}
	/**获取右侧返回的 图标视图*/
	public static ImageView getRightImageBack(Activity activity){
		if(activity==null)return null;
		return (ImageView)activity.findViewById(R.id.iv_right_back);
	}
	/**获取右侧保存 的 单行文本视图*/
	public static TextView getRightSaveText(Activity activity){
		if(activity==null)return null;
		return (TextView)activity.findViewById(R.id.tv_right_save);
	}
	/**获取顶部标题 的 单行文本视图*/
	public static TextView getTopTitle(Activity activity){
		if(activity==null)return null;
		return (TextView)activity.findViewById(R.id.tv_top_title);
	}
}
