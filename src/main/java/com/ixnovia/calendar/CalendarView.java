/*
 * Builds a month grid of tappable day cells, tracks the visible month, and reports day selection
 * and month changes to an optional UpdateCalendarInterface listener. The view's constructors build
 * a weekday header and a fixed set of day-cell rows once. After that, every navigation method
 * follows the same steps: move FirstDateOfMonthCalendar to the new month, shift it back to the
 * first date shown in the grid, clear the record marks, and refill every cell through
 * updateCalendar. Selection is tracked in SelectedCalendar and in each cell's selected flag. A
 * cell is marked as a record day only when its year and month match mRecordTimeInfo.
 */
package com.ixnovia.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class CalendarView extends LinearLayout {
    private Context mContext = null;
    /**
     * All day cells in grid order, top-left to bottom-right. updateCalendar assigns consecutive
     * dates in this same order, so rows must be appended in display order.
     */
    private ArrayList<DateWidgetDayCell> days = new ArrayList<DateWidgetDayCell>();
    /**
     * Despite its name, after UpdateStartDateForMonth this holds the first date shown in the grid.
     * That date can fall in the previous month, not on the 1st of the displayed month.
     */
    private Calendar FirstDateOfMonthCalendar = Calendar.getInstance();
    /**
     * Holds "now" for the today highlight. It is refreshed only by getCalendarStartDate and
     * setTodayViewItem, so it can go stale while the view stays open past midnight.
     */
    private Calendar ToadyCalendar = Calendar.getInstance();
    /**
     * Working cursor for updateCalendar. It is stepped one day per cell from the grid start.
     */
    private Calendar MainCalendar = Calendar.getInstance();
    private Calendar SelectedCalendar = Calendar.getInstance();
    private UpdateCalendarInterface mUpdateCalendar;

    private LinearLayout layContent = null;
    private int iFirstDayOfWeek = Calendar.SUNDAY;
    /**
     * Zero-based month (0 to 11), matching Calendar.MONTH. Public getters and listener callbacks
     * add 1.
     */
    private int iMonthViewCurrentMonth = 0;
    private int iMonthViewCurrentYear = 0;
    /**
     * Placeholder only. loadViews replaces it with one seventh of the screen width before any cell
     * is created.
     */
    private int iDayCellSize = 110;

    /**
     * Public so callers can fill in the days that carry records. The navigation methods clear it
     * before they redraw.
     */
    public RecordTimeInfo mRecordTimeInfo = new RecordTimeInfo();

    /**
     * Shared click handler attached to every day cell by generateCalendarRow.
     */
    private DateWidgetDayCell.OnItemClick mOnDayCellClick = new DateWidgetDayCell.OnItemClick() {
        public void OnClick(DateWidgetDayCell item) {
            Calendar curTime = item.getDate();		
            // Only the month is compared, not the year, so taps on leading or trailing days from a
            // neighbouring month are ignored.
            if (iMonthViewCurrentMonth != curTime.get(Calendar.MONTH)){
                return;
            }
            SelectedCalendar.setTimeInMillis(curTime.getTimeInMillis());
            // Clears the selected flag on every other cell, so at most one cell is selected at a
            // time.
            for (DateWidgetDayCell dayCell : days)
            {
                if(dayCell.equals(item)){
                    continue;
                } else {
                    dayCell.setSelected(false);
                }	
            }
            item.setSelected(true);

            if(mUpdateCalendar != null) {
                // The listener gets a 1-based month along with the tapped cell's record value.
                mUpdateCalendar.selectDay(SelectedCalendar.get(Calendar.YEAR), SelectedCalendar.get(Calendar.MONTH) + 1, SelectedCalendar.get(Calendar.DAY_OF_MONTH), item.getRecord());
            }
        }
    };

    public CalendarView(Context context) {
        super(context);
        loadViews(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadViews(context);
    }

    /***********************************************************************
     * 更新当月时间
     * 
     * @param void
     * @return String
     **********************************************************************/
    private String UpdateCurrentMonthDisplay() {
        // No zero padding. For example, a March grid in year Y gives "Y-3-1".
        return FirstDateOfMonthCalendar.get(Calendar.YEAR) + "-"
        + (FirstDateOfMonthCalendar.get(Calendar.MONTH) + 1) + "-"
        + FirstDateOfMonthCalendar.get(Calendar.DAY_OF_MONTH);
    }

    /***********************************************************************
     * Update start date for month calendar
     * Note：Calandar will show a compelte week even if days of next month(or previous month)
     * 显示出当月完整的下一个月(或者上一个月)的天数
     * @param void
     * @return String
     **********************************************************************/
    private String UpdateStartDateForMonth() {
        // Number of days to step back from the 1st so the grid starts on the chosen first weekday.
        int iDay = 0;
        iMonthViewCurrentMonth = FirstDateOfMonthCalendar.get(Calendar.MONTH);
        iMonthViewCurrentYear = FirstDateOfMonthCalendar.get(Calendar.YEAR);
        // Pins the calendar to the 1st of the month before the month and year are read for
        // display.
        FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);

        // The string is captured before the step back, so it always names the 1st of the displayed
        // month, not the grid's first cell.
        String sToday = UpdateCurrentMonthDisplay();

        // 星期天为首日
        if (iFirstDayOfWeek == Calendar.SUNDAY) {
            // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7. A month starting on Wednesday (4)
            // gives 3, so the grid begins on the previous Sunday.
            iDay = FirstDateOfMonthCalendar.get(Calendar.DAY_OF_WEEK) - 1;	
            // 周一是每周的首日
        } else if (iFirstDayOfWeek == Calendar.MONDAY) {
            // For a week starting Monday, Wednesday (4) gives 2. A Sunday start (1) gives -1,
            // which is caught below.
            iDay = FirstDateOfMonthCalendar.get(Calendar.DAY_OF_WEEK) - 2;
            // A month that starts on Sunday needs six leading days when weeks begin on Monday.
            if (iDay < 0)
                iDay = 6;
        } else {
            // Any other first-day setting starts the grid on the 1st with no leading days.
            iDay = 0;
        }
        // add() carries across month and year boundaries. Stepping back 3 days from the 1st lands
        // on the previous month's later days.
        FirstDateOfMonthCalendar.add(Calendar.DAY_OF_MONTH, -iDay);	
        return sToday;			
    }

    /***********************************************************************
     * 创建指定方向的LinearLayout
     * 
     * @param iOrientation
     * @return LinearLayout
     **********************************************************************/
    private LinearLayout createLayout(int iOrientation) {
        // Full parent width and content height, so cells set their own row height.
        LinearLayout lay = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lay.setLayoutParams(lp);
        lay.setOrientation(iOrientation);
        return lay;
    }

    /**
     * Builds the header row plus a fixed number of day rows, computed once from the month current
     * at construction. The same rows are reused for every month shown later.
     */
    private void generateCalendar(LinearLayout layContent) {
        layContent.addView(generateCalendarHeader());
        days.clear();
        Calendar Selected=Calendar.getInstance();
        Selected.setTimeInMillis(FirstDateOfMonthCalendar.getTimeInMillis());
        // Day count of the month currently held, such as 28 to 31.
        int iTotalDayofMonth = Selected.getActualMaximum(Calendar.DAY_OF_MONTH);
        Selected.set(Calendar.DAY_OF_MONTH,1);//设置成每月的第一天
        int iStartWeek=Selected.get(Calendar.DAY_OF_WEEK);
        // Only the start weekday and the day count are used here. A 31-day month starting Sunday
        // (1) gives (31+1+7)/7 = 5, so the loop below creates 6 rows (42 cells). A 30-day month
        // starting Saturday (7) gives 6, or 7 rows.
        int iWeeks=(iTotalDayofMonth+iStartWeek+7)/7;
        // The loop uses <=, so it creates iWeeks + 1 rows.
        for (int i = 0; i <= iWeeks; i++) {
            layContent.addView(generateCalendarRow());
        }
    }

    /***********************************************************************
     * 生成日历的周头标(日,一,二,...)
     * 
     * @param void
     * @return LinearLayout
     **********************************************************************/
    private View generateCalendarHeader() {
        // Seven header cells. Each label is chosen by column index and by the first-day-of-week
        // setting.
        LinearLayout layRow = createLayout(LinearLayout.HORIZONTAL);
        for (int i = 0; i <= 6; i++) {
            DayStyle CurDay = DayStyle.getWeekDay(i, iFirstDayOfWeek);
            DateWidgetDayHeader day = new DateWidgetDayHeader(mContext,iDayCellSize,iDayCellSize);	
            day.setData(CurDay);
            layRow.addView(day);
        }
        return layRow;
    }

    /***********************************************************************
     * 生成日历中的天
     * 
     * @param void
     * @return LinearLayout
     **********************************************************************/
    private View generateCalendarRow() {
        LinearLayout layRow = createLayout(LinearLayout.HORIZONTAL);
        for (int i = 0; i <= 6; i++) {
            DateWidgetDayCell day = new DateWidgetDayCell(mContext,iDayCellSize,iDayCellSize);
            // Every cell shares the same handler, and every cell is added to days in creation
            // order.
            day.setItemClick(mOnDayCellClick);
            days.add(day);
            layRow.addView(day);
        }
        return layRow;
    }

    /**
     * Stores the vertical container in layContent. updateCalendar invalidates it later, so this
     * must run before any redraw.
     */
    private View generateContentView() {
        layContent = createLayout(LinearLayout.VERTICAL);
        generateCalendar(layContent);
        return layContent;
    }

    /***********************************************************************
     * 获取日历上第一个日期(注意，是日历显示的第一个日期,而不是本月的第一个日期)
     * 
     * @param void
     * @return Calendar
     **********************************************************************/
    private Calendar getCalendarStartDate() {
        // Resets today and the grid start from the system clock, then aligns the grid start
        // through UpdateStartDateForMonth.
        ToadyCalendar.setTimeInMillis(System.currentTimeMillis());
        ToadyCalendar.setFirstDayOfWeek(iFirstDayOfWeek);	
        FirstDateOfMonthCalendar.setTimeInMillis(System.currentTimeMillis());
        FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        FirstDateOfMonthCalendar.setFirstDayOfWeek(iFirstDayOfWeek);

        UpdateStartDateForMonth();
        return FirstDateOfMonthCalendar;
    }

    private void loadViews(Context context) {
        mContext	= context;

        // Square cells sized so that seven cells fill the screen width.
        iDayCellSize = getResources().getDisplayMetrics().widthPixels/7;
        iFirstDayOfWeek	= Calendar.SUNDAY;
        // Cells must exist before updateCalendar runs, because it only fills cells already in
        // days.
        addView(generateContentView());

        // getCalendarStartDate returns the same object it mutates, so this assignment leaves the
        // reference unchanged.
        FirstDateOfMonthCalendar = getCalendarStartDate();
        updateCalendar();
    }

    /***********************************************************************
     * 返回当前日历的月份
     * 
     * @param 
     * @return int
     **********************************************************************/
    public int getCurrentMonth(){
        // Converts the stored 0-based month to 1 to 12.
        return iMonthViewCurrentMonth+1;
    }

    /***********************************************************************
     * 返回当前日历的年份
     * 
     * @param 
     * @return int
     **********************************************************************/
    public int getCurrentYear(){
        return iMonthViewCurrentYear;
    }

    /***********************************************************************
     * 设置显示日历到指定的月上
     * 
     * @param 
     * @return String
     **********************************************************************/
    public String setInitMonthItem(int iYear, int iMonth, int iDay) {
        // iMonth is 0-based. It is used directly as Calendar.MONTH and passed on to
        // setInitSelectedCalender.
        iMonthViewCurrentYear = iYear;
        iMonthViewCurrentMonth = iMonth;
        // Setting the day to 1 before changing the month stops a lenient rollover. For example, a
        // 31st moved into a 30-day month would otherwise spill into the next month.
        FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        FirstDateOfMonthCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
        FirstDateOfMonthCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
        // Clears the old record marks, so the new month draws with none until the caller fills
        // mRecordTimeInfo and calls updateCalendar again.
        mRecordTimeInfo.init();
        String sToday = UpdateStartDateForMonth();
        updateCalendar();
        // The listener is told about the new month only after the cells are refilled. The month is
        // given as 1-based.
        if(mUpdateCalendar != null) {
            mUpdateCalendar.updateCalendar(iMonthViewCurrentYear, iMonthViewCurrentMonth+1);
        }

        // Selects the requested day if the grid contains it. If not, the selection and the
        // selectDay callback are skipped.
        setInitSelectedCalender(iMonthViewCurrentYear, iMonthViewCurrentMonth, iDay);
        return sToday;
    }

    /***********************************************************************
     * 设置初始为所选日期
     * 
     * @param year/month/day
     * @return void
     **********************************************************************/
    public void setInitSelectedCalender(int iYear, int iMonth, int iDay){

        // Linear search in grid order. The first cell whose stored year, 0-based month and day all
        // match wins.
        DateWidgetDayCell item = null;
        Iterator<DateWidgetDayCell> iter = days.iterator();
        while(iter.hasNext())
        {
            DateWidgetDayCell curItem = iter.next();
            // These fields are compared with the same 0-based month that updateCalendar passes to
            // each cell's setData.
            if(curItem.iDateYear == iYear && curItem.iDateMonth == iMonth && curItem.iDateDay == iDay)
            {
                item = curItem;				
                break;
            }
        }

        // If no cell matches, nothing changes and no callback fires.
        if (item != null){

            SelectedCalendar.setTimeInMillis(item.getDate().getTimeInMillis());

            for (DateWidgetDayCell dayCell : days)
            {
                if(dayCell.equals(item)){
                    continue;
                } else {
                    dayCell.setSelected(false);
                }	
            }
            item.setSelected(true);

            if(mUpdateCalendar != null) {
                mUpdateCalendar.selectDay(SelectedCalendar.get(Calendar.YEAR), SelectedCalendar.get(Calendar.MONTH) + 1, SelectedCalendar.get(Calendar.DAY_OF_MONTH), item.getRecord());
            }
        }
    }

    /***********************************************************************
     * 设置显示日历到下月
     * 
     * @param 
     * @return String
     **********************************************************************/
    public String setNextViewMonthItem() {
        // Rolls from December (11) to January (0) and advances the year.
        iMonthViewCurrentMonth++;
        if (iMonthViewCurrentMonth == 12) {
            iMonthViewCurrentMonth = 0;
            iMonthViewCurrentYear++;
        }

        FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        FirstDateOfMonthCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
        FirstDateOfMonthCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
        mRecordTimeInfo.init();
        String sToday = UpdateStartDateForMonth();
        updateCalendar();
        if(mUpdateCalendar != null) {
            mUpdateCalendar.updateCalendar(iMonthViewCurrentYear, iMonthViewCurrentMonth+1);
        }

        // Each month change moves the selection to day 1 of the new month and fires selectDay.
        setInitSelectedCalender(iMonthViewCurrentYear, iMonthViewCurrentMonth, 1);
        return sToday;
    }

    /***********************************************************************
     * 设置显示日历到下年
     * 
     * @param 
     * @return String
     **********************************************************************/
    public String setNextViewYearItem() {
        // Only the year changes; the month stays. No day is reselected and no selectDay callback
        // fires.
        iMonthViewCurrentYear++;
        FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        FirstDateOfMonthCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
        FirstDateOfMonthCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
        mRecordTimeInfo.init();
        String sToday = UpdateStartDateForMonth();
        updateCalendar();
        if(mUpdateCalendar != null) {
            mUpdateCalendar.updateCalendar(iMonthViewCurrentYear, iMonthViewCurrentMonth+1);
        }

        return sToday;
    }

    /***********************************************************************
     * 设置显示日历到上月
     * 
     * @param 
     * @return String
     **********************************************************************/
    public String setPrevViewMonthItem() {
        // Rolls from January (0) back to December (11) and moves to the previous year.
        iMonthViewCurrentMonth--;
        if (iMonthViewCurrentMonth == -1) {
            iMonthViewCurrentMonth = 11;
            iMonthViewCurrentYear--;
        }

        FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        FirstDateOfMonthCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
        FirstDateOfMonthCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
        mRecordTimeInfo.init();
        String sToday = UpdateStartDateForMonth();
        updateCalendar();
        if(mUpdateCalendar != null) {
            mUpdateCalendar.updateCalendar(iMonthViewCurrentYear, iMonthViewCurrentMonth+1);
        }

        setInitSelectedCalender(iMonthViewCurrentYear, iMonthViewCurrentMonth, 1);

        return sToday;		
    }

    /***********************************************************************
     * 设置显示日历到前年
     * 
     * @param 
     * @return String
     **********************************************************************/
    public String setPrevViewYearItem() {
        // Goes back one year in the same month, without reselecting a day.
        iMonthViewCurrentYear--;
        FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        FirstDateOfMonthCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
        FirstDateOfMonthCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
        mRecordTimeInfo.init();
        String sToday = UpdateStartDateForMonth();
        updateCalendar();
        if(mUpdateCalendar != null) {
            mUpdateCalendar.updateCalendar(iMonthViewCurrentYear, iMonthViewCurrentMonth+1);
        }

        return sToday;		
    }

    /***********************************************************************
     * 切换到当前时间
     * 
     * @param 
     * @return void
     **********************************************************************/
    public void setTodayViewItem() {	
        // Unlike the other navigation methods, this one leaves mRecordTimeInfo as it is, sends no
        // listener callback and selects no day.
        ToadyCalendar.setTimeInMillis(System.currentTimeMillis());
        ToadyCalendar.setFirstDayOfWeek(iFirstDayOfWeek);

        FirstDateOfMonthCalendar.setTimeInMillis(ToadyCalendar.getTimeInMillis());
        FirstDateOfMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        FirstDateOfMonthCalendar.setFirstDayOfWeek(iFirstDayOfWeek);
        UpdateStartDateForMonth();
        updateCalendar();
    }

    /***********************************************************************
     * 设置更新日历的回调接口
     * 
     * @param updateCalendar
     * @return void
     **********************************************************************/
    public void setUpdateCalendarInterface(UpdateCalendarInterface updateCalendar) {
        this.mUpdateCalendar = updateCalendar;
    }

    /***********************************************************************
     * 更新日历当前日期
     * 
     * @param void
     * @return void
     **********************************************************************/
    public void updateCalendar() {
        // Starts the cursor at the grid's first date. Each cell then gets the next consecutive
        // day.
        MainCalendar.setTimeInMillis(FirstDateOfMonthCalendar.getTimeInMillis());
        for (DateWidgetDayCell day : days) {
            int iYear = MainCalendar.get(Calendar.YEAR);
            int iMonth = MainCalendar.get(Calendar.MONTH);
            int iDay = MainCalendar.get(Calendar.DAY_OF_MONTH);
            int iWeekDay = MainCalendar.get(Calendar.DAY_OF_WEEK);
            // Compares year, month and day separately, so the time of day does not matter.
            boolean bToday = (ToadyCalendar.get(Calendar.YEAR) == iYear)
            && (ToadyCalendar.get(Calendar.MONTH) == iMonth)
            && (ToadyCalendar.get(Calendar.DAY_OF_MONTH) == iDay);
            // Saturdays, Sundays and January 1st are all flagged as weekend days.
            boolean isWeekend = ((iMonth == 0 ) && (iDay == 1)) || (iWeekDay == Calendar.SATURDAY) || (iWeekDay == Calendar.SUNDAY);

            // nMonth is 1-based, so it is compared with iMonth+1. After init(), nMonth 0 never
            // matches, so no cell is marked. Cells from neighbouring months are never marked
            // either.
            if ((iYear == mRecordTimeInfo.nYear) && (iMonth+1 == mRecordTimeInfo.nMonth)) {
                if(mRecordTimeInfo.nDayBits.contains(iDay))
                {
                    day.setRecordDay(true);
                }
                else
                {
                    day.setRecordDay(false);
                }	
            } else {
                day.setRecordDay(false);
            }

            // Passes the displayed month, so each cell can tell whether its date falls outside the
            // displayed month.
            day.setData(iYear, iMonth, iDay, bToday, isWeekend, iMonthViewCurrentMonth);
            MainCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Requests a redraw of the grid container after all cells are updated.
        layContent.invalidate();
    }

    /**
     * for record info
     *
     */
    public class RecordTimeInfo {
        /**
         * Year of the record month. A cell is marked only when this and nMonth both match the
         * cell's date.
         */
        public int nYear = 0;
        public int nMonth = 0;
        public List<Integer> nDayBits = new ArrayList<Integer>();

        /**
         * Resets to values that match no cell, which removes all record marks on the next
         * updateCalendar.
         */
        public void init() {
            nYear = 0;
            nMonth = 0;
            nDayBits.clear();
        }
    }
}
