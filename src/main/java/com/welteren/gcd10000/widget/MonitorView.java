/*
 * Builds and drives a paged grid of live-video cells in an Activity, with 2×2, 3×3 and 4×4
 * layouts. The create methods build one vertical page container per page, with row containers
 * inside it and one cell RelativeLayout per slot. Each cell stacks a Monitor, a progress bar, an
 * add-device header image, a recording badge and a tap-to-reconnect panel. Every view's id is a
 * fixed base plus its page or cell index. All later methods find views again through
 * activity.findViewById with those same ids, so a create method must have attached the grid first,
 * and every later call must assume the grid size it was built with.
 */
package com.welteren.gcd10000.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.megvii.cubelive.util.DensityUtil;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.model.MonitorInfo;

import java.util.ArrayList;
import java.util.List;

public class MonitorView
{
	
	/**
	 * Each view id is a base constant plus an index: page and row containers add the page index,
	 * and cell-level ids add the cell position. Row bases are only 100 apart, so page indices must
	 * stay below 100 for row ids to stay distinct. Cell bases are at least 1000 apart, so cell
	 * positions must stay below 1000. Example: cell 5's Monitor gets 14005 and its progress bar
	 * 16005, which findView(MONITOR_ID, 5) and findView(PROGRESSBAR_ID, 5) return.
	 */
	public static final int MAIN_ID = 11000;// 父布局id
	/**
	 * Only UP and DOWN are used in 2×2. 3×3 pages attach their rows as UP, CENTER, DOWN, and 4×4
	 * pages as UP, CENTER, DOWN, LAST, so the CENTER id is always the second row on screen.
	 */
	public static final int FORMAT_UP_ID = 12000;// 排版 第一行
	public static final int FORMAT_DOWN_ID = 12100;// 排版 第二行
	public static final int FORMAT_CENTER_ID = 12200;// 排版 第三行
	public static final int FORMAT_LAST_ID = 12300;// 排版 第四行
	public static final int MONITOR_RL_ID = 13000;// monitor 父布局 id
	public static final int MONITOR_ID = 14000;// monitor id
	public static final int HEADER_ID = 15000;// monitor 背景图片id
	public static final int PROGRESSBAR_ID = 16000;// 缓冲条 id
	public static final int IMAGE_ID = 18000;// “在录制” id
	public static final int REFRESH_ID = 19000;// “刷新的LinearLayout” id
	public static final int REFRESH_IV_ID = 20000;// “刷新的按钮” id
	public static final int REFRESH_TV_ID = 21000;// "刷新的提示" id
	/**
	 * Every lookup goes through this Activity's findViewById, so the grid must sit in this
	 * Activity's view tree.
	 */
	private Activity activity;
	
	/**
	 * These static sizes, drawables and params are read from MyApplication.app when the class is
	 * first loaded, so the application object must be set before then. They are shared by all
	 * cells and all MonitorView instances.
	 */
	private static final int m_size = (int) MyApplication.app.getResources().getDimension(R.dimen.default_48_dp);
	private static final float m_textSize = MyApplication.app.getResources().getDimension(R.dimen.default_5_sp);
	private static final float m_smallTextSize = MyApplication.app.getResources().getDimension(R.dimen.default_3_sp);
	private static final float m_minTextSize = MyApplication.app.getResources().getDimension(R.dimen.default_2_sp);
	/**
	 * One dip of padding on each side of a cell leaves a thin strip of the cell background around
	 * its children, so the white or frame drawable reads as a border.
	 */
	private static final int m_padding = DensityUtil.dp2px(MyApplication.app, 1.0F);// 默认1
	private static final Drawable m_frameDrawable = MyApplication.app.getResources().getDrawable(R.drawable.video_frame_bg);
	private static final Drawable m_whiteDrawable = MyApplication.app.getResources().getDrawable(R.drawable.video_frame_white_bg);
	private static final Drawable m_addDrawable = MyApplication.app.getResources().getDrawable(R.drawable.add_dev_bg_selector);
	private static final Drawable m_textDrawable = MyApplication.app.getResources().getDrawable(R.drawable.video_frame_information_bg);
	private static final Drawable m_recordDrawable = MyApplication.app.getResources().getDrawable(R.drawable.img_recording);
	private static final Drawable m_refreshDrawable = MyApplication.app.getResources().getDrawable(R.drawable.refresh_liveview);
	private static final RelativeLayout.LayoutParams m_monitorRelativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	/**
	 * Weight 1 with MATCH_PARENT lets sibling rows split a page's height equally and sibling cells
	 * split a row's width equally. When a sibling is GONE, the visible ones take over its share.
	 */
	public static final LinearLayout.LayoutParams m_LinearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1.0F);
	/**
	 * CENTER_IN_PARENT is added to these params in the constructor, so spinners and header images
	 * are centered only once a MonitorView has been constructed.
	 */
	private static final RelativeLayout.LayoutParams m_progressParams = new RelativeLayout.LayoutParams((int) MyApplication.app.getResources().getDimension(R.dimen.progress_width_height), (int) MyApplication.app.getResources().getDimension(R.dimen.progress_width_height));
	private static final RelativeLayout.LayoutParams m_headerViewParams = new RelativeLayout.LayoutParams((int) MyApplication.app.getResources().getDimension(R.dimen.title_height_40), (int) MyApplication.app.getResources().getDimension(R.dimen.title_height_40));
	private static final RelativeLayout.LayoutParams m_textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) MyApplication.app.getResources().getDimension(R.dimen.device_tv_height));
	/**
	 * Sizes the recording badge. The constructor pins it to the cell's bottom-right corner, and
	 * addImage writes its 3-dp right and bottom margins into this shared object.
	 */
	private static final RelativeLayout.LayoutParams m_rerordParams = new RelativeLayout.LayoutParams((int) MyApplication.app.getResources().getDimension(R.dimen.dp_33), (int) MyApplication.app.getResources().getDimension(R.dimen.dp_13));
	private static final String m_refreshText = MyApplication.app.getString(R.string.str65);
	/**
	 * Refresh icon sizes for the three grid densities: the full m_size for 2×2, half for 3×3 and a
	 * quarter for 4×4. With m_size at 144 px these are 144, 72 and 36 px squares. The division is
	 * integer, so 150 px would give 75 and 37.
	 */
	private static final LinearLayout.LayoutParams m_bigRefreshParams = new LinearLayout.LayoutParams(m_size, m_size);
	private static final LinearLayout.LayoutParams m_smallRefreshParams = new LinearLayout.LayoutParams(m_size/2, m_size/2);
	private static final LinearLayout.LayoutParams m_minRefreshParams = new LinearLayout.LayoutParams(m_size/4,m_size/4);
	private static final LinearLayout.LayoutParams m_refreshTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Holds the shorter display side in pixels. Non-full-screen pages are three quarters of this
	 * tall.
	 */
	private int width;
	
	/**
	 * Broadcast action sent when a refresh panel is tapped; the int extra "position" carries the
	 * tapped cell's position.
	 */
	public static final String RECONNECT_DEVICE_SUCCESS = "MonitorView_RECORD_DEVICE_SUCCESS";
	
	public MonitorView(Activity activity)
	{
		super();
		this.activity = activity;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Keeps the smaller of the two display dimensions whichever way the device is held, so
		// 1080×1920 and 1920×1080 both give width 1080.
		int w = metrics.heightPixels;
		int h = metrics.widthPixels;
		if(w > h)
		{
			width = h;
		}
		else
		{
			width = w;
		}
		// Queried on every refresh tap to decide whether to ask for confirmation first.
		netConn = new NetworkStateHelper(activity);
		// Runs on every construction against the shared static params. addRule stores one value
		// per verb, so adding the same rule again leaves the params unchanged.
		m_progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_headerViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		m_rerordParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m_rerordParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	}
	
	/**
	 * Creates the video surface for one cell. Its holder is set to a transparent format, its id is
	 * MONITOR_ID plus the position, zoom is off, and it carries the device id and channel from the
	 * cell's MonitorInfo. The caller attaches it as the cell's first child.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private Monitor addMonitor(int position, String camDid, int channel, int visibile)
	{
		Monitor monitor = new Monitor(activity, null);
		monitor.getHolder().setFormat(PixelFormat.TRANSPARENT);//设置背景透明
		monitor.setLayoutParams(m_monitorRelativeParams);
		monitor.setId(position + MONITOR_ID);
		monitor.setVisibility(visibile);
		monitor.support_zoom = false;
		monitor.setDID(camDid);
		monitor.setMchannel(channel);
		
		return monitor;
	}
	
	/**
	 * Builds one row container. type is one of the FORMAT_*_ID bases, so the row id is that base
	 * plus the page index. Child clipping is off, so cells may draw past the row's bounds.
	 */
	private LinearLayout addFormatLL(int position, int type, int visibile)
	{
		LinearLayout formatLL = new LinearLayout(activity);
		formatLL.setLayoutParams(m_LinearParams);
		formatLL.setVisibility(visibile);
		formatLL.setId(position + type);
		formatLL.setClipChildren(false);
		
		return formatLL;
	}
	
	/**
	 * Builds a cell container with weighted params so it shares its row equally. The white
	 * background marks it as unselected, and selection later swaps in m_frameDrawable. Its id is
	 * MONITOR_RL_ID plus the cell position.
	 */
	@SuppressLint("NewApi")
	private RelativeLayout addRelative(int position, int visibile)
	{
		RelativeLayout rl = new RelativeLayout(activity);
		rl.setLayoutParams(m_LinearParams);
		rl.setBackground(m_whiteDrawable);
		rl.setPadding(m_padding, m_padding, m_padding, m_padding);
		rl.setId(position + MONITOR_RL_ID);
		rl.setVisibility(visibile);
		return rl;
	}
	
	/**
	 * Builds a spinner centered in the cell, with id PROGRESSBAR_ID plus the position. The create
	 * methods always pass GONE; the view methods decide later when it shows.
	 */
	private ProgressBar addProgressBar(int position, int visibile)
	{
		ProgressBar progressBar = new ProgressBar(activity);
		progressBar.setLayoutParams(m_progressParams);
		progressBar.setId(position + PROGRESSBAR_ID);
		progressBar.setVisibility(visibile);
		
		return progressBar;
	}
	
	/**
	 * Builds the add-device image centered in the cell, with id HEADER_ID plus the position. The
	 * with-add view methods show it and give it a click listener when the cell has no device id.
	 */
	@TargetApi(16)
	private ImageView addHeaderView(int position, int visibile)
	{
		ImageView imageView = new ImageView(activity, null);
		imageView.setBackground(m_addDrawable);
		imageView.setLayoutParams(m_headerViewParams);
		imageView.setId(position + HEADER_ID);
		imageView.setVisibility(visibile);
		return imageView;
	}
	
	/**
	 * Builds the recording badge, which always starts GONE; callers reach it through IMAGE_ID plus
	 * the position. Each call rewrites the margins on the shared m_rerordParams, so every badge
	 * ends up with the same 3-dp offsets.
	 */
	private ImageView addImage(int position)
	{
		ImageView imageView = new ImageView(activity, null);
		m_rerordParams.rightMargin = (int)MyApplication.app.getResources().getDimension(R.dimen.dp_3);
		m_rerordParams.bottomMargin = (int)MyApplication.app.getResources().getDimension(R.dimen.dp_3);
		imageView.setLayoutParams(m_rerordParams);
		imageView.setBackground(m_recordDrawable);
		imageView.setId(position + IMAGE_ID);
		imageView.setVisibility(View.GONE);
		return imageView;
	}
	
	/**
	 * Builds a single-line white label on the shared bottom-left m_textParams. Text that does not
	 * fit is cut with a trailing ellipsis.
	 */
	private TextView addText(int position, int visibile)
	{
		TextView textView = new TextView(activity, null);
		textView.setLayoutParams(m_textParams);
		textView.setBackground(m_textDrawable);
		textView.setTextColor(Color.WHITE);
		textView.setSingleLine(true);
		textView.setGravity(Gravity.LEFT);
		textView.setVisibility(visibile);
		textView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		return textView;
	}
	
	/**
	 * Assigned in the constructor and read by the refresh click handler.
	 */
	private NetworkStateHelper netConn = null;
	
	/**
	 * Builds the tap-to-reconnect panel: an icon above a caption, stacked vertically and centered
	 * in the cell, with id REFRESH_ID plus location. number is the cell count per page and picks
	 * the sizes: 4 gives the full size, 9 half, and any other value a quarter. The panel starts
	 * GONE, and its visibility is later read to decide whether a cell shows the progress spinner.
	 */
	private LinearLayout addImageRefresh(final int location, int number)
	{
		ImageView imageView = new ImageView(activity, null);
		if (number == 4)
		{
			imageView.setLayoutParams(m_bigRefreshParams);
		}
		else if (number == 9)
		{
			imageView.setLayoutParams(m_smallRefreshParams);
		}
		else
		{
			imageView.setLayoutParams(m_minRefreshParams);
		}
		imageView.setBackground(m_refreshDrawable);
		TextView textView = new TextView(activity, null);
		textView.setLayoutParams(m_refreshTextParams);
		textView.setText(m_refreshText);
		textView.setTextColor(Color.WHITE);
		// The caption size follows the same 4 / 9 / other split as the icon.
		if (number == 4)
		{
			textView.setTextSize(m_textSize);
		}
		else if (number == 9)
		{
			textView.setTextSize(m_smallTextSize);
		}
		else
		{
			textView.setTextSize(m_minTextSize);
		}
		// This replaces the white color set just above, so the caption ends up in
		// login_et_text_color.
		textView.setTextColor(activity.getResources().getColor(R.color.login_et_text_color));
		textView.setGravity(Gravity.CENTER);
		LinearLayout imageRefresh = new LinearLayout(activity);
		// Each panel gets its own params rather than a shared object. They center the panel in the
		// cell with 10 px margins on the left and right.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.leftMargin = 10;
		params.rightMargin = 10;
		imageRefresh.setLayoutParams(params);
		imageRefresh.setOrientation(LinearLayout.VERTICAL);
		imageRefresh.setGravity(Gravity.CENTER);
		imageRefresh.setVisibility(View.GONE);
		// On a tap, network type 2 with MainActivity.isLoaded still false asks for confirmation;
		// every other case sends the reconnect broadcast at once. The && evaluates the
		// MainActivity cast only when the type is 2, so the Activity must be a MainActivity in
		// that case.
		imageRefresh.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				int refreshType = netConn.getNetworkType();
				// 网络类型为2时先弹出确认框
				if (2 == refreshType && !((MainActivity) activity).isLoaded)
				{
					// With setCancelable(false), back or an outside tap cannot dismiss the dialog,
					// so the user must press OK or cancel.
					new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.common_connect_network_title)).setMessage(activity.getString(R.string.common_connect_network_msg)).setPositiveButton(activity.getString(R.string.common_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK sends the broadcast and sets isLoaded, so later taps in any cell
							// skip the dialog.
							setRefreshReconnect(location);
							((MainActivity) activity).isLoaded = true;
						}
					}).setNegativeButton(activity.getString(R.string.common_cancel), new DialogInterface.OnClickListener()
					{
						// Cancel only closes the dialog and leaves isLoaded false, so the next tap
						// asks again.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).setCancelable(false).show();
					
				}
				else
				{
					setRefreshReconnect(location);
				}
			}
		});
		// These ids let the view methods find the icon and caption and resize them when switching
		// between single-cell and whole-page display.
		imageView.setId(location + REFRESH_IV_ID);
		textView.setId(location + REFRESH_TV_ID);
		imageRefresh.addView(imageView);
		imageRefresh.addView(textView);
		imageRefresh.setId(location + REFRESH_ID);
		
		return imageRefresh;
	}
	
	/**
	 * Sends an application-wide broadcast with action RECONNECT_DEVICE_SUCCESS and the cell
	 * position as int extra "position". It goes through the application object, not the Activity.
	 */
	private static void setRefreshReconnect(int location)
	{
		// 刷新
		Intent intent = new Intent();
		intent.putExtra("position", location);
		intent.setAction(RECONNECT_DEVICE_SUCCESS);
		MyApplication.app.sendBroadcast(intent);
	}
	
	/**
	 * Builds one page container: vertical, full width and centered vertically in its parent, with
	 * id MAIN_ID plus the page index. Its height is three quarters of width, so width 1080 gives
	 * 810 px. The fullScreenView methods later replace these params.
	 */
	@SuppressLint("NewApi")
	private LinearLayout addMainLL(int position, int visibile)
	{
		LinearLayout linearLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width * 3 / 4);//宽全屏
		mParams.gravity = Gravity.CENTER_VERTICAL;
		linearLayout.setLayoutParams(mParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setId(position + MAIN_ID);
		linearLayout.setVisibility(visibile);
		linearLayout.setClipChildren(false);
		
		return linearLayout;
		
	}
	
	/**
	 * 根据当前窗口id 找到该view 根据不同的id 找到不同的view<br>
	 * position 值从 0 开始计算
	 * 
	 * @param ID 控件对于id
	 * @param position 存在在list的位置
	 * @return 找到的view, 没找到时为null
	 */
	public final View findView(int ID, int position)
	{
		// Adds position to the base id and searches the Activity's window. The result is null when
		// no view with that id was created there.
		return activity.findViewById(ID + position);
	}
	
	/**
	 * @param channel 当前点击的位置
	 * */
	@SuppressLint("NewApi")
	public List<Monitor> createFourMonitor(final LinearLayout mainLL, List<MonitorInfo> data, int channel, int formatCount)
	{
		// Builds formatCount/4 pages of 2×2 cells into mainLL and returns their Monitors in cell
		// order. Only the page whose index equals channel is VISIBLE, and every other page and its
		// contents are GONE. The cell whose position equals channel also gets the frame
		// background. Example: formatCount 8 and channel 0 build page 0 (cells 0–3, visible, cell
		// 0 framed) and page 1 (cells 4–7, gone). A formatCount below 4 builds nothing and returns
		// an empty list.
		List<Monitor> areaList = new ArrayList<Monitor>(data.size());
		int v = 0;
		// The division truncates, so formatCount 10 builds two pages and drops the remaining two
		// slots.
		for (int item = 0, k = formatCount / 4; item < k; item++)
		{
			// 根据当前的channel 来判断该item显示还是隐藏
			if (item == channel)
			{
				v = View.VISIBLE;
			}
			else
			{
				v = View.GONE;
			}
			LinearLayout mainRLParent = addMainLL(item, v);
			LinearLayout formatLLUp = addFormatLL(item, FORMAT_UP_ID, v);
			LinearLayout formatLLDown = addFormatLL(item, FORMAT_DOWN_ID, v);
			// Cell positions run across pages: page item owns positions item*4 through item*4+3.
			for (int tag = item * 4, max = (item + 1) * 4; tag < max; tag++)
			{
				RelativeLayout monitorRl = addRelative(tag, v);
				if (tag == channel)
				{
					monitorRl.setBackground(m_frameDrawable);
				}
				
				// Once data runs out the loop stops, leaving the current cell unattached and the
				// page's later slots empty. Monitors exist only for positions below data.size(),
				// so each list index equals its cell position. Example: six entries with
				// formatCount 8 put cells 4 and 5 in page 1's top row and leave its bottom row
				// empty.
				if (tag >= data.size())
				{
					break;
				}
				MonitorInfo mfo = data.get(tag);
				Monitor monitor = addMonitor(tag, mfo.getDid(), mfo.getChannel(), v);
				
				// Child order sets drawing and touch order: later children draw on top and receive
				// touches first. So the refresh panel (index 4) covers the badge, header, spinner
				// and video beneath it.
				monitorRl.addView(monitor, 0);
				monitorRl.addView(addProgressBar(tag, View.GONE), 1);
				// The header starts VISIBLE here, so every populated cell shows the add image over
				// its video until a view method hides it.
				monitorRl.addView(addHeaderView(tag, View.VISIBLE), 2);
				monitorRl.addView(addImage(tag), 3);
				monitorRl.addView(addImageRefresh(tag, 4), 4);
				
				// Positions 0 and 1 of each page go to the top row and 2 and 3 to the bottom row.
				// Position 6, for example, gives 6 % 4 = 2 and lands in page 1's bottom row.
				if (tag % 4 < 2)
				{
					formatLLUp.addView(monitorRl);
				}
				else
				{
					formatLLDown.addView(monitorRl);
				}
				areaList.add(monitor);
			}
			// Rows are attached top first, and each page is appended to mainLL, so pages stack in
			// page-index order.
			mainRLParent.addView(formatLLUp);
			mainRLParent.addView(formatLLDown);
			mainLL.addView(mainRLParent);
			
		}
		return areaList;
	}
	
	/**
	 * @param channel 当前点击的位置
	 * */
	@SuppressLint("NewApi")
	public List<Monitor> createFourMonitorNoSelect(final LinearLayout mainLL, List<MonitorInfo> data, int channel, int formatCount)
	{
		// Same 2×2 build as createFourMonitor, except that no cell is framed and the header images
		// start INVISIBLE: they keep their place but draw nothing.
		List<Monitor> areaList = new ArrayList<Monitor>(data.size());
		int v = 0;
		for (int item = 0, k = formatCount / 4; item < k; item++)
		{
			// 根据当前的channel 来判断该item显示还是隐藏
			if (item == channel)
			{
				v = View.VISIBLE;
			}
			else
			{
				v = View.GONE;
			}
			LinearLayout mainRLParent = addMainLL(item, v);
			LinearLayout formatLLUp = addFormatLL(item, FORMAT_UP_ID, v);
			LinearLayout formatLLDown = addFormatLL(item, FORMAT_DOWN_ID, v);
			for (int tag = item * 4, max = (item + 1) * 4; tag < max; tag++)
			{
				RelativeLayout monitorRl = addRelative(tag, v);
				if (tag >= data.size())
				{
					break;
				}
				MonitorInfo mfo = data.get(tag);
				Monitor monitor = addMonitor(tag, mfo.getDid(), mfo.getChannel(), v);
				
				monitorRl.addView(monitor, 0);
				monitorRl.addView(addProgressBar(tag, View.GONE), 1);
				monitorRl.addView(addHeaderView(tag, View.INVISIBLE), 2);
				monitorRl.addView(addImage(tag), 3);
				monitorRl.addView(addImageRefresh(tag, 4), 4);
				
				if (tag % 4 < 2)
				{
					formatLLUp.addView(monitorRl);
				}
				else
				{
					formatLLDown.addView(monitorRl);
				}
				areaList.add(monitor);
			}
			mainRLParent.addView(formatLLUp);
			mainRLParent.addView(formatLLDown);
			mainLL.addView(mainRLParent);
			
		}
		return areaList;
	}
	
	/**
	 * @param channel 当前点击的位置
	 * */
	@SuppressLint("NewApi")
	public List<Monitor> createNineMonitor(final LinearLayout mainLL, List<MonitorInfo> data, int channel, int formatCount)
	{
		// Builds formatCount/9 pages of 3×3 cells, with the same visibility and framing rules as
		// the 2×2 build. data.get runs for every slot, so data must hold at least
		// (formatCount/9)*9 entries or it throws IndexOutOfBoundsException.
		List<Monitor> areaList = new ArrayList<Monitor>(data.size());
		int v = 0;
		for (int item = 0, k = formatCount / 9; item < k; item++)
		{
			// 根据当前的channel 来判断该item显示还是隐藏
			if (item == channel)
			{
				v = View.VISIBLE;
			}
			else
			{
				v = View.GONE;
			}
			LinearLayout mainRLParent = addMainLL(item, v);
			LinearLayout formatLLUp = addFormatLL(item, FORMAT_UP_ID, v);
			LinearLayout formatLLCenter = addFormatLL(item, FORMAT_CENTER_ID, v);
			LinearLayout formatLLDown = addFormatLL(item, FORMAT_DOWN_ID, v);
			for (int tag = item * 9, max = (item + 1) * 9; tag < max; tag++)
			{
				RelativeLayout monitorRl = addRelative(tag, v);
				if (tag == channel)
				{
					monitorRl.setBackground(m_frameDrawable);
				}
				MonitorInfo mfo = data.get(tag);
				Monitor monitor = addMonitor(tag, mfo.getDid(), mfo.getChannel(), v);
				
				monitorRl.addView(monitor, 0);
				monitorRl.addView(addProgressBar(tag, View.GONE), 1);
				monitorRl.addView(addHeaderView(tag, View.VISIBLE), 2);
				monitorRl.addView(addImage(tag), 3);
				// Passing 9 gives the half-size refresh icon and the small caption.
				monitorRl.addView(addImageRefresh(tag, 9), 4);
				
				// Positions 0–2 of each page fill the top row, 3–5 the second (CENTER id) and 6–8
				// the third (DOWN id). Position 13, for example, gives 13 % 9 = 4, the second row
				// of page 1.
				if (tag % 9 < 3)
				{
					formatLLUp.addView(monitorRl);
				}
				else if (tag % 9 < 6)
				{
					formatLLCenter.addView(monitorRl);
				}
				else
				{
					formatLLDown.addView(monitorRl);
				}
				areaList.add(monitor);
			}
			// The attach order UP, CENTER, DOWN sets the on-screen row order.
			mainRLParent.addView(formatLLUp);
			mainRLParent.addView(formatLLCenter);
			mainRLParent.addView(formatLLDown);
			mainLL.addView(mainRLParent);
			
		}
		return areaList;
	}
	
	/**
	 * @param channel 当前点击的位置
	 * */
	@SuppressLint("NewApi")
	public List<Monitor> createHexMonitor(final LinearLayout mainLL, List<MonitorInfo> data, int channel, int formatCount)
	{
		// Builds formatCount/16 pages of 4×4 cells, with the same visibility and framing rules as
		// the other builds. data.get runs for every slot, so data must hold at least
		// (formatCount/16)*16 entries.
		List<Monitor> areaList = new ArrayList<Monitor>(data.size());
		int v = 0;
		for (int item = 0, k = formatCount / 16; item < k; item++)
		{
			// 根据当前的channel 来判断该item显示还是隐藏
			if (item == channel)
			{
				v = View.VISIBLE;
			}
			else
			{
				v = View.GONE;
			}
			LinearLayout mainRLParent = addMainLL(item, v);
			LinearLayout formatLLUp = addFormatLL(item, FORMAT_UP_ID, v);
			LinearLayout formatLLCenter = addFormatLL(item, FORMAT_CENTER_ID, v);
			LinearLayout formatLLDown = addFormatLL(item, FORMAT_DOWN_ID, v);
			LinearLayout formatLLLast = addFormatLL(item, FORMAT_LAST_ID, v);
			for (int tag = item * 16, max = (item + 1) * 16; tag < max; tag++)
			{
				RelativeLayout monitorRl = addRelative(tag, v);
				if (tag == channel)
				{
					monitorRl.setBackground(m_frameDrawable);
				}
				MonitorInfo mfo = data.get(tag);
				Monitor monitor = addMonitor(tag, mfo.getDid(), mfo.getChannel(), v);
				
				monitorRl.addView(monitor, 0);
				monitorRl.addView(addProgressBar(tag, View.GONE), 1);
				monitorRl.addView(addHeaderView(tag, View.VISIBLE), 2);
				monitorRl.addView(addImage(tag), 3);
				// 16 matches neither 4 nor 9, so it picks the quarter-size icon and the minimum
				// caption.
				monitorRl.addView(addImageRefresh(tag, 16), 4);
				
				// Each block of four positions fills one row: 0–3 UP, 4–7 CENTER, 8–11 DOWN and
				// 12–15 LAST. Position 21, for example, gives 21 % 16 = 5, the second row of page
				// 1.
				if (tag % 16 < 4)
				{
					formatLLUp.addView(monitorRl);
				}
				else if (tag % 16 < 8)
				{
					formatLLCenter.addView(monitorRl);
				}
				else if (tag % 16 < 12)
				{
					formatLLDown.addView(monitorRl);
				}
				else
				{
					formatLLLast.addView(monitorRl);
				}
				areaList.add(monitor);
			}
			mainRLParent.addView(formatLLUp);
			mainRLParent.addView(formatLLCenter);
			mainRLParent.addView(formatLLDown);
			mainRLParent.addView(formatLLLast);
			mainLL.addView(mainRLParent);
			
		}
		return areaList;
	}
	
	
	/**
	 * Switches every 2×2 page between filling its parent (fullScreen true) and the default height
	 * of three quarters of width. It returns at the first page index with no view, leaving later
	 * pages untouched. The new params do not carry the CENTER_VERTICAL gravity that addMainLL set.
	 */
	public void fullScreenView(int formatCount, boolean fullScreen)
	{
		// Covers pages 0 to formatCount/4 - 1, so formatCount 8 resizes pages 0 and 1.
		int k = formatCount / 4;
		LinearLayout mainLL = null;
		int size = 0;
		for (int item = 0; item < k; item++)
		{
			mainLL = (LinearLayout)activity.findViewById(item + MAIN_ID);
			if (fullScreen)
			{
				size = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			else
			{
				size = width * 3 / 4;
			}
			if (mainLL == null)
			{
				return;
			}
			mainLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
		}
	}
	/**
	 * Applies the same resize to formatCount/16 pages of 4×4 cells. There is no null check, so
	 * every page in that range must exist.
	 */
	public void fullScreenViewByHex(int formatCount, boolean fullScreen)
	{
		int k = formatCount / 16;
		LinearLayout mainLL = null;
		int size;
		for (int item = 0; item < k; item++)
		{
			mainLL = (LinearLayout)activity.findViewById(item + MAIN_ID);
			if (fullScreen)
			{
				size = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			else
			{
				size = width * 3 / 4;
			}
			mainLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
		}
	}
	
	/**
	 * Applies the same resize to formatCount/9 pages of 3×3 cells. Every page in that range must
	 * exist.
	 */
	public void fullScreenViewByNine(int formatCount, boolean fullScreen)
	{
		int k = formatCount / 9;
		LinearLayout mainLL = null;
		int size;
		for (int item = 0; item < k; item++)
		{
			mainLL = (LinearLayout)activity.findViewById(item + MAIN_ID);
			if (fullScreen)
			{
				size = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			else
			{
				size = width * 3 / 4;
			}
			mainLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
		}
	}
	
	/**
	 * @param position 摄像机所在的位置
	 * @return 返回指定摄像机对应位置的View是否显示
	 * */
	public int getViewVisibility(int viewID, int position)
	{
		// Returns GONE both when the view is hidden and when no view has that id, so callers
		// cannot tell the two apart.
		View view = findView(viewID, position);
		if (view != null)
		{
			return view.getVisibility();
		}
		else
		{
			return View.GONE;
		}
	}
	
	public final void hideAllView(int formatCount)
	{
		// Sets every 2×2 page, row, cell container, monitor, header and spinner to GONE and turns
		// monitor zoom off. Recording badges and refresh panels keep their visibility, and the
		// view methods later read the refresh panels. Slots with no cell are skipped. Any other
		// exception is reported through LogUtil and ends the hiding there.
		try
		{
			
			int k = formatCount / 4;
			View monitorRl = null;
			Monitor monitor = null;
			View header = null;
			View progress = null;
			View mainLL = null, formatLLUp = null, formatLLDown = null;
			for (int item = 0; item < k; item++)
			{
				mainLL = activity.findViewById(item + MAIN_ID);
				formatLLUp = activity.findViewById(item + FORMAT_UP_ID);
				formatLLDown = activity.findViewById(item + FORMAT_DOWN_ID);
				for (int tag = item * 4, max = (item + 1) * 4; tag < max; tag++)
				{
					monitorRl = activity.findViewById(tag + MONITOR_RL_ID);
					monitor = (Monitor)activity.findViewById(tag + MONITOR_ID);
					header = activity.findViewById(tag + HEADER_ID);
					progress = activity.findViewById(tag + PROGRESSBAR_ID);
					if (monitor == null)
					{
						continue;
					}
					monitor.setVisibility(View.GONE);
					header.setVisibility(View.GONE);
					progress.setVisibility(View.GONE);
					monitorRl.setVisibility(View.GONE);
					monitor.support_zoom = false;
				}
				formatLLDown.setVisibility(View.GONE);
				mainLL.setVisibility(View.GONE);
				formatLLUp.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			LogUtil.reportException(e);
		}
	}
	
	
	public void hideAllViewByHex(int formatCount)
	{
		// The 4×4 counterpart of hideAllView, covering four rows per page. It has no try/catch, so
		// every page and cell within formatCount/16 pages must exist.
		int k = formatCount / 16;
		View monitorRl = null;
		Monitor monitor = null;
		View header = null;
		View progress = null;
		View mainLL = null, formatLLUp = null, formatLLDown = null, formatLLCenter = null, formatLLLast = null;
		for (int item = 0; item < k; item++)
		{
			mainLL = activity.findViewById(item + MAIN_ID);
			formatLLUp = activity.findViewById(item + FORMAT_UP_ID);
			formatLLDown = activity.findViewById(item + FORMAT_DOWN_ID);
			formatLLCenter = activity.findViewById(item + FORMAT_CENTER_ID);
			formatLLLast = activity.findViewById(item + FORMAT_LAST_ID);
			for (int tag = item * 16, max = (item + 1) * 16; tag < max; tag++)
			{
				monitorRl = activity.findViewById(tag + MONITOR_RL_ID);
				monitor = (Monitor)activity.findViewById(tag + MONITOR_ID);
				header = activity.findViewById(tag + HEADER_ID);
				progress = activity.findViewById(tag + PROGRESSBAR_ID);
				monitor.setVisibility(View.GONE);
				header.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				monitorRl.setVisibility(View.GONE);
				monitor.support_zoom = false;
			}
			formatLLUp.setVisibility(View.GONE);
			formatLLDown.setVisibility(View.GONE);
			formatLLCenter.setVisibility(View.GONE);
			formatLLLast.setVisibility(View.GONE);
			mainLL.setVisibility(View.GONE);
		}
	}
	
	
	public void hideAllViewByNine(int formatCount)
	{
		// The 3×3 counterpart of hideAllView, covering three rows per page. It has no try/catch,
		// so every page and cell within formatCount/9 pages must exist.
		int k = formatCount / 9;
		View monitorRl = null;
		Monitor monitor = null;
		View header = null;
		View progress = null;
		View mainLL = null, formatLLUp = null, formatLLDown = null, formatLLCenter = null;
		for (int item = 0; item < k; item++)
		{
			mainLL = activity.findViewById(item + MAIN_ID);
			formatLLUp = activity.findViewById(item + FORMAT_UP_ID);
			formatLLDown = activity.findViewById(item + FORMAT_DOWN_ID);
			formatLLCenter = activity.findViewById(item + FORMAT_CENTER_ID);
			for (int tag = item * 9, max = (item + 1) * 9; tag < max; tag++)
			{
				monitorRl = activity.findViewById(tag + MONITOR_RL_ID);
				monitor = (Monitor)activity.findViewById(tag + MONITOR_ID);
				header = activity.findViewById(tag + HEADER_ID);
				progress = activity.findViewById(tag + PROGRESSBAR_ID);
				monitor.setVisibility(View.GONE);
				header.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				monitorRl.setVisibility(View.GONE);
				monitor.support_zoom = false;
			}
			formatLLUp.setVisibility(View.GONE);
			formatLLDown.setVisibility(View.GONE);
			formatLLCenter.setVisibility(View.GONE);
			mainLL.setVisibility(View.GONE);
		}
	}
	
	
	
	@SuppressLint("NewApi")
	public void isSelectedChannel(int cho)
	{
		// Moves the selection frame within the 2×2 page holding cho: that cell gets
		// m_frameDrawable and the page's other cells the white background. cho 6, for example, is
		// in page 1 (positions 4–7), so cell 6 is framed and cells 4, 5 and 7 turn white. Cells on
		// other pages keep their backgrounds, and slots without a cell are skipped.
		int k = cho / 4;
		RelativeLayout monitorRl = null;
		for (int tag = k * 4, max = (k + 1) * 4; tag < max; tag++)
		{
			monitorRl = (RelativeLayout)findView(MONITOR_RL_ID, tag);
			if (monitorRl != null)
			{
				if (tag == cho)
				{
					monitorRl.setBackground(m_frameDrawable);
				}
				else
				{
					monitorRl.setBackground(m_whiteDrawable);
				}
			}
		}
	}
	
	@SuppressLint("NewApi")
	public void isSelectedChannelByHex(int cho)
	{
		// Applies the same framing over the 16 positions of cho's page, so cho 20 frames cell 20
		// and whitens the rest of positions 16–31.
		int k = cho / 16;
		RelativeLayout monitorRl = null;
		for (int tag = k * 16, max = (k + 1) * 16; tag < max; tag++)
		{
			monitorRl = (RelativeLayout)findView(MONITOR_RL_ID, tag);
			if (monitorRl != null)
			{
				if (tag == cho)
				{
					monitorRl.setBackground(m_frameDrawable);
				}
				else
				{
					monitorRl.setBackground(m_whiteDrawable);
				}
			}
		}
	}
	
	@SuppressLint("NewApi")
	public void isSelectedChannelByNine(int cho)
	{
		// Applies the same framing over the 9 positions of cho's page, so cho 10 frames cell 10
		// and whitens the rest of positions 9–17.
		int k = cho / 9;
		RelativeLayout monitorRl = null;
		for (int tag = k * 9, max = (k + 1) * 9; tag < max; tag++)
		{
			monitorRl = (RelativeLayout)findView(MONITOR_RL_ID, tag);
			if (monitorRl != null)
			{
				if (tag == cho)
				{
					monitorRl.setBackground(m_frameDrawable);
				}
				else
				{
					monitorRl.setBackground(m_whiteDrawable);
				}
			}
		}
	}
	
	
	public void ptzPointer(int dataPosition, RelativeLayout ptzLayout, boolean attach)
	{
		// When attach is true, adds ptzLayout as the cell's last child, drawn and touched above the
		// refresh panel; when attach is false, removes it. Nothing happens when no cell exists at
		// dataPosition. addView throws IllegalStateException if ptzLayout already has a parent.
		RelativeLayout monitorRl = (RelativeLayout)findView(MONITOR_RL_ID, dataPosition);
		if (monitorRl != null)
		{
			if (attach)
			{
				monitorRl.addView(ptzLayout);
			}
			else
			{
				monitorRl.removeView(ptzLayout);// 去掉ptz画布
			}
		}
	}
	
	
	
	// 设置 View的可见性
	public void setViewVisibility(int viewID, int visibility, int position)
	{
		// A missing view is ignored without error.
		View view = findView(viewID, position);
		if (view != null)
		{
			view.setVisibility(visibility);
		}
		
	}
	
	public final void setTextTitle(int data, String title)
	{
	}
	
	
	/**
	 * @param position 摄像机在屏幕上的位置
	 * @param formatCount 一页摄像机的个数
	 * */
	@SuppressLint("NewApi")
	public void viewMore(int position, int formatCount)
	{
		// Hides everything, then shows the 2×2 page holding position: the page, both rows and
		// every cell it has. A cell with an empty device id also gets its header and monitor hidden,
		// leaving only the background. Otherwise the spinner shows only while the refresh panel is
		// GONE, so a cell showing the reconnect prompt has no spinner. Example: position 5 gives k
		// = 1 and positions 4–7.
		hideAllView(formatCount);
		int k = position / 4;
		LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);// 获取 main
		LinearLayout formatLLUp = (LinearLayout)activity.findViewById(k + FORMAT_UP_ID);
		LinearLayout formatLLDown = (LinearLayout)activity.findViewById(k + FORMAT_DOWN_ID);
		mainLL.setVisibility(View.VISIBLE);
		formatLLUp.setVisibility(View.VISIBLE);
		formatLLDown.setVisibility(View.VISIBLE);
		RelativeLayout monitorRl = null;
		Monitor monitor = null;
		ImageView header = null;
		ProgressBar progress = null;
		LinearLayout refreshLayout = null;
		for (int item = k * 4, max = (k + 1) * 4; item < max; item++)
		{
			monitorRl = (RelativeLayout)activity.findViewById(item + MONITOR_RL_ID);
			monitor = (Monitor)activity.findViewById(item + MONITOR_ID);
			progress = (ProgressBar)activity.findViewById(item + PROGRESSBAR_ID);
			header = (ImageView)activity.findViewById(item + HEADER_ID);
			refreshLayout = (LinearLayout)activity.findViewById(item + REFRESH_ID);
			if (monitorRl == null)
			{
				continue;
			}
			monitorRl.setVisibility(View.VISIBLE);
			monitor.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(monitor.getDID()))
			{
				header.setVisibility(View.GONE);
				monitor.setVisibility(View.GONE);
			}
			else if (refreshLayout.getVisibility() == View.GONE)
			{
				progress.setVisibility(View.VISIBLE);
			}
			else
			{
				progress.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * @param position 摄像机在屏幕上的位置
	 * @param formatCount 一页摄像机的个数
	 * */
	@SuppressLint("NewApi")
	public void viewMoreByHex(int position, int formatCount)
	{
		// Works like viewMore for 4×4 pages, with two differences. A cell with an empty device id
		// keeps its monitor visible and only hides the header. The cell at position also gets its
		// refresh icon and caption set back to the quarter and minimum sizes.
		hideAllViewByHex(formatCount);
		int k = position / 16;
		LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);
		
		LinearLayout formatLLUp = (LinearLayout)activity.findViewById(k + FORMAT_UP_ID);
		LinearLayout formatLLCenter = (LinearLayout)activity.findViewById(k + FORMAT_CENTER_ID);
		LinearLayout formatLLDown = (LinearLayout)activity.findViewById(k + FORMAT_DOWN_ID);
		LinearLayout formatLLLast = (LinearLayout)activity.findViewById(k + FORMAT_LAST_ID);
		mainLL.setVisibility(View.VISIBLE);
		formatLLUp.setVisibility(View.VISIBLE);
		formatLLCenter.setVisibility(View.VISIBLE);
		formatLLDown.setVisibility(View.VISIBLE);
		formatLLLast.setVisibility(View.VISIBLE);
		RelativeLayout monitorRl = null;
		Monitor monitor = null;
		ImageView header = null;
		ProgressBar progress = null;
		LinearLayout refreshLayout = null;
		for (int item = k * 16, max = (k + 1) * 16; item < max; item++)
		{
			monitorRl = (RelativeLayout)activity.findViewById(item + MONITOR_RL_ID);
			monitor = (Monitor)activity.findViewById(item + MONITOR_ID);
			progress = (ProgressBar)activity.findViewById(item + PROGRESSBAR_ID);
			header = (ImageView)activity.findViewById(item + HEADER_ID);
			refreshLayout = (LinearLayout)activity.findViewById(item + REFRESH_ID);
			
			monitorRl.setVisibility(View.VISIBLE);
			monitor.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(monitor.getDID()))
			{
				header.setVisibility(View.GONE);
			}
			else if (refreshLayout.getVisibility() == View.GONE)
			{
				progress.setVisibility(View.VISIBLE);
			}
			else
			{
				progress.setVisibility(View.GONE);
			}
			// 调整当前位置的刷新按钮大小
			if (position == item)
			{
				
				ImageView iv = (ImageView)activity.findViewById(item + REFRESH_IV_ID);
				TextView tv = (TextView)activity.findViewById(item + REFRESH_TV_ID);
				iv.setLayoutParams(m_minRefreshParams);
				tv.setTextSize(m_minTextSize);
			}
		}
	}
	@SuppressLint("NewApi")
	public void viewMoreByHexWithAdd(int position, int formatCount,View.OnClickListener ckListener)
	{
		// Works like viewMoreByHex, except that empty cells show the header as an add button. When
		// ckListener is not null it receives that header's clicks, one shared instance for every
		// empty cell, so it can tell cells apart by the clicked view's id, HEADER_ID plus
		// position.
		hideAllViewByHex(formatCount);
		int k = position / 16;
		LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);
		
		LinearLayout formatLLUp = (LinearLayout)activity.findViewById(k + FORMAT_UP_ID);
		LinearLayout formatLLCenter = (LinearLayout)activity.findViewById(k + FORMAT_CENTER_ID);
		LinearLayout formatLLDown = (LinearLayout)activity.findViewById(k + FORMAT_DOWN_ID);
		LinearLayout formatLLLast = (LinearLayout)activity.findViewById(k + FORMAT_LAST_ID);
		mainLL.setVisibility(View.VISIBLE);
		formatLLUp.setVisibility(View.VISIBLE);
		formatLLCenter.setVisibility(View.VISIBLE);
		formatLLDown.setVisibility(View.VISIBLE);
		formatLLLast.setVisibility(View.VISIBLE);
		RelativeLayout monitorRl = null;
		Monitor monitor = null;
		ImageView header = null;
		ProgressBar progress = null;
		LinearLayout refreshLayout = null;
		for (int item = k * 16, max = (k + 1) * 16; item < max; item++)
		{
			monitorRl = (RelativeLayout)activity.findViewById(item + MONITOR_RL_ID);
			monitor = (Monitor)activity.findViewById(item + MONITOR_ID);
			progress = (ProgressBar)activity.findViewById(item + PROGRESSBAR_ID);
			header = (ImageView)activity.findViewById(item + HEADER_ID);
			refreshLayout = (LinearLayout)activity.findViewById(item + REFRESH_ID);
			
			monitorRl.setVisibility(View.VISIBLE);
			monitor.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(monitor.getDID()))
			{
				header.setVisibility(View.VISIBLE);
				if(null!=ckListener)
				{
					header.setOnClickListener(ckListener);
				}
				
			}
			else if (refreshLayout.getVisibility() == View.GONE)
			{
				progress.setVisibility(View.VISIBLE);
			}
			else
			{
				progress.setVisibility(View.GONE);
			}
			// 调整当前位置的刷新按钮大小
			if (position == item)
			{
				
				ImageView iv = (ImageView)activity.findViewById(item + REFRESH_IV_ID);
				TextView tv = (TextView)activity.findViewById(item + REFRESH_TV_ID);
				iv.setLayoutParams(m_minRefreshParams);
				tv.setTextSize(m_minTextSize);
			}
		}
	}
	
	/**
	 * @param position 摄像机在屏幕的位置
	 * @param formatCount 一页摄像机的个数
	 * */
	@SuppressLint("NewApi")
	public void viewMoreByNine(int position, int formatCount)
	{
		// Works like viewMoreByHex for 3×3 pages. The cell at position gets the half-size icon and
		// small caption back, the sizes createNineMonitor builds with.
		hideAllViewByNine(formatCount);
		int k = position / 9;
		LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);
		
		LinearLayout formatLLUp = (LinearLayout)activity.findViewById(k + FORMAT_UP_ID);
		LinearLayout formatLLCenter = (LinearLayout)activity.findViewById(k + FORMAT_CENTER_ID);
		LinearLayout formatLLDown = (LinearLayout)activity.findViewById(k + FORMAT_DOWN_ID);
		mainLL.setVisibility(View.VISIBLE);
		formatLLUp.setVisibility(View.VISIBLE);
		formatLLCenter.setVisibility(View.VISIBLE);
		formatLLDown.setVisibility(View.VISIBLE);
		RelativeLayout monitorRl = null;
		Monitor monitor = null;
		ImageView header = null;
		ProgressBar progress = null;
		LinearLayout refreshLayout = null;
		for (int item = k * 9, max = (k + 1) * 9; item < max; item++)
		{
			monitorRl = (RelativeLayout)activity.findViewById(item + MONITOR_RL_ID);
			monitor = (Monitor)activity.findViewById(item + MONITOR_ID);
			progress = (ProgressBar)activity.findViewById(item + PROGRESSBAR_ID);
			header = (ImageView)activity.findViewById(item + HEADER_ID);
			refreshLayout = (LinearLayout)activity.findViewById(item + REFRESH_ID);
			monitorRl.setVisibility(View.VISIBLE);
			monitor.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(monitor.getDID()))
			{
				header.setVisibility(View.GONE);
			}
			else if (refreshLayout.getVisibility() == View.GONE)
			{
				progress.setVisibility(View.VISIBLE);
			}
			else
			{
				progress.setVisibility(View.GONE);
			}
			// 调整当前位置的刷新按钮大小
			if (position == item)
			{
				ImageView iv = (ImageView)activity.findViewById(item + REFRESH_IV_ID);
				TextView tv = (TextView)activity.findViewById(item + REFRESH_TV_ID);
				iv.setLayoutParams(m_smallRefreshParams);
				tv.setTextSize(m_smallTextSize);
			}
		}
	}
	
	
	
	@SuppressLint("NewApi")
	public void viewMoreByNineWithAdd(int position, int formatCount,View.OnClickListener ckListener)
	{
		// The 3×3 counterpart of viewMoreByHexWithAdd: empty cells show a clickable add header,
		// and the cell at position returns to the half-size refresh icon and small caption.
		hideAllViewByNine(formatCount);
		int k = position / 9;
		LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);
		
		LinearLayout formatLLUp = (LinearLayout)activity.findViewById(k + FORMAT_UP_ID);
		LinearLayout formatLLCenter = (LinearLayout)activity.findViewById(k + FORMAT_CENTER_ID);
		LinearLayout formatLLDown = (LinearLayout)activity.findViewById(k + FORMAT_DOWN_ID);
		mainLL.setVisibility(View.VISIBLE);
		formatLLUp.setVisibility(View.VISIBLE);
		formatLLCenter.setVisibility(View.VISIBLE);
		formatLLDown.setVisibility(View.VISIBLE);
		RelativeLayout monitorRl = null;
		Monitor monitor = null;
		ImageView header = null;
		ProgressBar progress = null;
		LinearLayout refreshLayout = null;
		for (int item = k * 9, max = (k + 1) * 9; item < max; item++)
		{
			monitorRl = (RelativeLayout)activity.findViewById(item + MONITOR_RL_ID);
			monitor = (Monitor)activity.findViewById(item + MONITOR_ID);
			progress = (ProgressBar)activity.findViewById(item + PROGRESSBAR_ID);
			header = (ImageView)activity.findViewById(item + HEADER_ID);
			refreshLayout = (LinearLayout)activity.findViewById(item + REFRESH_ID);
			monitorRl.setVisibility(View.VISIBLE);
			monitor.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(monitor.getDID()))
			{
				header.setVisibility(View.VISIBLE);
				if(null!=ckListener)
				{
					header.setOnClickListener(ckListener);
				}
			}
			else if (refreshLayout.getVisibility() == View.GONE)
			{
				progress.setVisibility(View.VISIBLE);
			}
			else
			{
				progress.setVisibility(View.GONE);
			}
			// 调整当前位置的刷新按钮大小
			if (position == item)
			{
				ImageView iv = (ImageView)activity.findViewById(item + REFRESH_IV_ID);
				TextView tv = (TextView)activity.findViewById(item + REFRESH_TV_ID);
				iv.setLayoutParams(m_smallRefreshParams);
				tv.setTextSize(m_smallTextSize);
			}
		}
	}
	
	/**
	 * @param position 摄像机在屏幕上的位置
	 * @param formatCount 一页摄像机的个数
	 * */
	@SuppressLint("NewApi")
	public void viewMoreWithAdd(int position, int formatCount, View.OnClickListener ckListener)
	{
		// The 2×2 counterpart of the with-add views: empty cells keep their monitor visible and
		// show a clickable add header. No refresh icon is resized, because 2×2 cells are built at
		// full size.
		hideAllView(formatCount);
		int k = position / 4;
		LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);
		LinearLayout formatLLUp = (LinearLayout)activity.findViewById(k + FORMAT_UP_ID);
		LinearLayout formatLLDown = (LinearLayout)activity.findViewById(k + FORMAT_DOWN_ID);
		mainLL.setVisibility(View.VISIBLE);
		formatLLUp.setVisibility(View.VISIBLE);
		formatLLDown.setVisibility(View.VISIBLE);
		RelativeLayout monitorRl = null;
		Monitor monitor = null;
		ImageView header = null;
		ProgressBar progress = null;
		LinearLayout refreshLayout = null;
		for (int item = k * 4, max = (k + 1) * 4; item < max; item++)
		{
			monitorRl = (RelativeLayout)activity.findViewById(item + MONITOR_RL_ID);
			monitor = (Monitor)activity.findViewById(item + MONITOR_ID);
			progress = (ProgressBar)activity.findViewById(item + PROGRESSBAR_ID);
			header = (ImageView)activity.findViewById(item + HEADER_ID);
			refreshLayout = (LinearLayout)activity.findViewById(item + REFRESH_ID);
			if (monitorRl == null)
			{
				continue;
			}
			monitorRl.setVisibility(View.VISIBLE);
			monitor.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(monitor.getDID()))
			{
				header.setVisibility(View.VISIBLE);
				monitor.setVisibility(View.VISIBLE);
				if(null!=ckListener)
				{
					header.setOnClickListener(ckListener);
				}
			}
			else if (refreshLayout.getVisibility() == View.GONE)
			{
				progress.setVisibility(View.VISIBLE);
			}
			else
			{
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 显示一个摄像机录制的布局<br>
	 * 
	 * @param position 摄像头在屏幕的位置
	 * @param formatCount 一页摄像机的个数
	 * */
	@SuppressLint("NewApi")
	public void viewSingle(int position, int formatCount)
	{
		try
		{
			// Hides every page, then shows only the page, row and cell at position. The other cell
			// in the row and the other row are GONE, so their weighted shares pass to this cell,
			// which then fills the whole page.
			hideAllView(formatCount);
			int k = position / 4;
			LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);
			LinearLayout formatLL = null;
			// Example: position 6 gives k = 1 and 6 % 4 = 2, so the bottom row, id FORMAT_DOWN_ID
			// + 1 = 12101.
			if (position % 4 < 2)
			{
				formatLL = (LinearLayout)activity.findViewById(FORMAT_UP_ID + k);
			}
			else
			{
				formatLL = (LinearLayout)activity.findViewById(FORMAT_DOWN_ID + k);
			}
			RelativeLayout monitorRl = (RelativeLayout)activity.findViewById(position + MONITOR_RL_ID);
			Monitor monitor = (Monitor)activity.findViewById(position + MONITOR_ID);
			ProgressBar progress = (ProgressBar)activity.findViewById(position + PROGRESSBAR_ID);
			ImageView header = (ImageView)activity.findViewById(position + HEADER_ID);
			LinearLayout refreshLayout = (LinearLayout)activity.findViewById(position + REFRESH_ID);
			
			// The lookups above only return null, so checking here still stops before any
			// visibility change when the page is missing. A missing row or cell after this point
			// throws, and the catch reports it.
			if (mainLL == null)
			{
				return;
			}
			mainLL.setVisibility(View.VISIBLE);
			formatLL.setVisibility(View.VISIBLE);
			monitorRl.setVisibility(View.VISIBLE);
			monitor.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(monitor.getDID()))
			{
				header.setVisibility(View.GONE);
			}
			else if (refreshLayout.getVisibility() == View.GONE)
			{
				progress.setVisibility(View.VISIBLE);
			}
			else
			{
				progress.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			LogUtil.reportException(e);
		}
	}
	/**
	 * 显示一个摄像机录制的布局<br>
	 * 
	 * @param position 摄像头在屏幕的位置
	 * @param formatCount 一页摄像机的个数
	 * */
	@SuppressLint("NewApi")
	public void viewSingleByHex(int position, int formatCount)
	{
		// Shows one 4×4 cell filling its page, as viewSingle does. It also enlarges the cell's
		// refresh icon and caption to the full 2×2 sizes; viewMoreByHex shrinks them again.
		hideAllViewByHex(formatCount);
		int k = position / 16;
		LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);
		LinearLayout formatLL = null;
		// Example: position 21 gives k = 1 and 21 % 16 = 5, so the second row, id FORMAT_CENTER_ID
		// + 1 = 12201.
		if (position % 16 < 4)
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_UP_ID + k);
		}
		else if (position % 16 < 8)
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_CENTER_ID + k);
		}
		else if (position % 16 < 12)
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_DOWN_ID + k);
		}
		else
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_LAST_ID + k);
		}
		RelativeLayout monitorRl = (RelativeLayout)activity.findViewById(position + MONITOR_RL_ID);
		Monitor monitor = (Monitor)activity.findViewById(position + MONITOR_ID);
		ProgressBar progress = (ProgressBar)activity.findViewById(position + PROGRESSBAR_ID);
		ImageView header = (ImageView)activity.findViewById(position + HEADER_ID);
		LinearLayout refreshLayout = (LinearLayout)activity.findViewById(position + REFRESH_ID);
		ImageView iv = (ImageView)activity.findViewById(position + REFRESH_IV_ID);
		TextView tv = (TextView)activity.findViewById(position + REFRESH_TV_ID);
		
		mainLL.setVisibility(View.VISIBLE);
		formatLL.setVisibility(View.VISIBLE);
		monitorRl.setVisibility(View.VISIBLE);
		monitor.setVisibility(View.VISIBLE);
		
		if (TextUtils.isEmpty(monitor.getDID()))
		{
			header.setVisibility(View.GONE);
			// For an empty device id the monitor is hidden as well, so the cell shows only its
			// background.
			monitor.setVisibility(View.GONE);
		}
		else if (refreshLayout.getVisibility() == View.GONE)
		{
			progress.setVisibility(View.VISIBLE);
		}
		else
		{
			progress.setVisibility(View.GONE);
		}
		iv.setLayoutParams(m_bigRefreshParams);
		tv.setTextSize(m_textSize);
	}
	@SuppressLint("NewApi")
	public void viewSingleByHexWithAdd(int position, int formatCount,View.OnClickListener ckListener)
	{
		// Works like viewSingleByHex, except that an empty cell keeps its monitor visible and
		// shows the header as an add button, wired to ckListener when that is not null.
		hideAllViewByHex(formatCount);
		int k = position / 16;
		LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);
		LinearLayout formatLL = null;
		if (position % 16 < 4)
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_UP_ID + k);
		}
		else if (position % 16 < 8)
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_CENTER_ID + k);
		}
		else if (position % 16 < 12)
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_DOWN_ID + k);
		}
		else
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_LAST_ID + k);
		}
		RelativeLayout monitorRl = (RelativeLayout)activity.findViewById(position + MONITOR_RL_ID);
		Monitor monitor = (Monitor)activity.findViewById(position + MONITOR_ID);
		ProgressBar progress = (ProgressBar)activity.findViewById(position + PROGRESSBAR_ID);
		ImageView header = (ImageView)activity.findViewById(position + HEADER_ID);
		LinearLayout refreshLayout = (LinearLayout)activity.findViewById(position + REFRESH_ID);
		ImageView iv = (ImageView)activity.findViewById(position + REFRESH_IV_ID);
		TextView tv = (TextView)activity.findViewById(position + REFRESH_TV_ID);
		
		mainLL.setVisibility(View.VISIBLE);
		formatLL.setVisibility(View.VISIBLE);
		monitorRl.setVisibility(View.VISIBLE);
		monitor.setVisibility(View.VISIBLE);
		
		if (TextUtils.isEmpty(monitor.getDID()))
		{
			header.setVisibility(View.VISIBLE);
			monitor.setVisibility(View.VISIBLE);
			if(null!=ckListener)
			{
				header.setOnClickListener(ckListener);
			}
		}
		else if (refreshLayout.getVisibility() == View.GONE)
		{
			progress.setVisibility(View.VISIBLE);
		}
		else
		{
			progress.setVisibility(View.GONE);
		}
		iv.setLayoutParams(m_bigRefreshParams);
		tv.setTextSize(m_textSize);
	}
	/**
	 * 显示一个摄像机录制的布局<br>
	 * 
	 * @param position 摄像头在屏幕的位置
	 * @param formatCount 一页摄像机的个数
	 * */
	@SuppressLint("NewApi")
	public void viewSingleByNine(int position, int formatCount)
	{
		// Shows one 3×3 cell filling its page and enlarges its refresh icon and caption to the
		// full sizes. Example: position 16 gives k = 1 and 16 % 9 = 7, so the third row, id
		// FORMAT_DOWN_ID + 1 = 12101.
		hideAllViewByNine(formatCount);
		int k = position / 9;
		LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);
		LinearLayout formatLL = null;
		if (position % 9 < 3)
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_UP_ID + k);
		}
		else if (position % 9 < 6)
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_CENTER_ID + k);
		}
		else
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_DOWN_ID + k);
		}
		RelativeLayout monitorRl = (RelativeLayout)activity.findViewById(position + MONITOR_RL_ID);
		Monitor monitor = (Monitor)activity.findViewById(position + MONITOR_ID);
		ProgressBar progress = (ProgressBar)activity.findViewById(position + PROGRESSBAR_ID);
		ImageView header = (ImageView)activity.findViewById(position + HEADER_ID);
		LinearLayout refreshLayout = (LinearLayout)activity.findViewById(position + REFRESH_ID);
		ImageView iv = (ImageView)activity.findViewById(position + REFRESH_IV_ID);
		TextView tv = (TextView)activity.findViewById(position + REFRESH_TV_ID);
		
		mainLL.setVisibility(View.VISIBLE);
		formatLL.setVisibility(View.VISIBLE);
		monitorRl.setVisibility(View.VISIBLE);
		monitor.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(monitor.getDID()))
		{
			header.setVisibility(View.GONE);
			monitor.setVisibility(View.GONE);
		}
		else if (refreshLayout.getVisibility() == View.GONE)
		{
			progress.setVisibility(View.VISIBLE);
		}
		else
		{
			progress.setVisibility(View.GONE);
		}
		iv.setLayoutParams(m_bigRefreshParams);
		tv.setTextSize(m_textSize);
	}
	
	/**
	 * 显示一个摄像机录制的布局<br>
	 * 
	 * @param position 摄像头在屏幕的位置
	 * @param formatCount 一页摄像机的个数
	 * */
	@SuppressLint("NewApi")
	public void viewSingleByNineWithAdd(int position, int formatCount, View.OnClickListener ckListener)
	{
		// Works like viewSingleByNine, except that an empty cell keeps its monitor visible and
		// shows a clickable add header when ckListener is not null.
		hideAllViewByNine(formatCount);
		int k = position / 9;
		LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);
		LinearLayout formatLL = null;
		if (position % 9 < 3)
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_UP_ID + k);
		}
		else if (position % 9 < 6)
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_CENTER_ID + k);
		}
		else
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_DOWN_ID + k);
		}
		RelativeLayout monitorRl = (RelativeLayout)activity.findViewById(position + MONITOR_RL_ID);
		Monitor monitor = (Monitor)activity.findViewById(position + MONITOR_ID);
		ProgressBar progress = (ProgressBar)activity.findViewById(position + PROGRESSBAR_ID);
		ImageView header = (ImageView)activity.findViewById(position + HEADER_ID);
		LinearLayout refreshLayout = (LinearLayout)activity.findViewById(position + REFRESH_ID);
		ImageView iv = (ImageView)activity.findViewById(position + REFRESH_IV_ID);
		TextView tv = (TextView)activity.findViewById(position + REFRESH_TV_ID);
		
		mainLL.setVisibility(View.VISIBLE);
		formatLL.setVisibility(View.VISIBLE);
		monitorRl.setVisibility(View.VISIBLE);
		monitor.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(monitor.getDID()))
		{
			header.setVisibility(View.VISIBLE);
			monitor.setVisibility(View.VISIBLE);
			if(null!=ckListener)
			{
				header.setOnClickListener(ckListener);
			}
		}
		else if (refreshLayout.getVisibility() == View.GONE)
		{
			progress.setVisibility(View.VISIBLE);
		}
		else
		{
			progress.setVisibility(View.GONE);
		}
		iv.setLayoutParams(m_bigRefreshParams);
		tv.setTextSize(m_textSize);
	}
	
	
	
	
	/**
	 * 显示一个摄像机录制的布局<br>
	 * 
	 * @param position 摄像头在屏幕的位置
	 * @param formatCount 一页摄像机的个数
	 * */
	@SuppressLint("NewApi")
	public void viewSingleWithAdd(int position, int formatCount, View.OnClickListener ckListener)
	{
		// Shows one 2×2 cell filling its page, with a clickable add header for an empty device id.
		// Unlike viewSingle it has no try/catch or null check, so a missing view throws to the
		// caller.
		hideAllView(formatCount);
		int k = position / 4;
		LinearLayout mainLL = (LinearLayout)activity.findViewById(k + MAIN_ID);
		LinearLayout formatLL = null;
		if (position % 4 < 2)
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_UP_ID + k);
		}
		else
		{
			formatLL = (LinearLayout)activity.findViewById(FORMAT_DOWN_ID + k);
		}
		RelativeLayout monitorRl = (RelativeLayout)activity.findViewById(position + MONITOR_RL_ID);
		Monitor monitor = (Monitor)activity.findViewById(position + MONITOR_ID);
		ProgressBar progress = (ProgressBar)activity.findViewById(position + PROGRESSBAR_ID);
		ImageView header = (ImageView)activity.findViewById(position + HEADER_ID);
		LinearLayout refreshLayout = (LinearLayout)activity.findViewById(position + REFRESH_ID);
		
		mainLL.setVisibility(View.VISIBLE);
		formatLL.setVisibility(View.VISIBLE);
		monitorRl.setVisibility(View.VISIBLE);
		monitor.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(monitor.getDID()))
		{
			header.setVisibility(View.VISIBLE);
			if(null!=ckListener)
			{
				header.setOnClickListener(ckListener);
			}
		}
		else if (refreshLayout.getVisibility() == View.GONE)
		{
			progress.setVisibility(View.VISIBLE);
		}
		else
		{
			progress.setVisibility(View.GONE);
		}
		
	}
	
	
}
