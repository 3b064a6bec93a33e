/*
 * Shows the soonest not-yet-ended calendar event on a widget, and opens the system calendar when
 * any part of it is tapped. Attaching the view registers a receiver for two broadcast actions and
 * starts CalendarAppWidgetService. The service's thread queries the calendar provider once a
 * minute, stores the chosen event in CalendarDate's static fields and broadcasts either an update
 * action or a no-message action. The receiver then calls upDate, which reads those static fields,
 * or reset, which shows only the no-events text.
 */
package com.galnovio.freshface.ui.widgets.calendar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.api.LifeCycleSupport;
import com.galnovio.freshface.utils.Utilities;

import java.util.Date;

/**
 * 显示日历中的一个事件，包含日期、待办事件等相关文字信息。
 * 用户触摸该控件后，启动系统日历。
 */
public class Calendar extends RelativeLayout implements
        LifeCycleSupport, View.OnClickListener {
    /**
     * Component that onClick launches: the system calendar package and its launcher activity.
     */
    static final String ACTION_PACKAGE = "com.android.calendar";
    static final String ACTION_CLASS = "com.android.calendar.LaunchActivity";
    /**
     * Each Calendar instance has its own views; every instance's receiver updates its own.
     */
    private TextView week, month, noEvent, when, conflict, title, where;
    private ImageView divider;
    /**
     * This flag keeps the service's polling loop running. It is set when the widget is inflated
     * or attached, and cleared when the last attached calendar is detached.
     */
    private static volatile boolean isRun = false;
    /**
     * The number of calendars attached to a window, so detaching one leaves the others polling.
     */
    private static int sAttached = 0;

    /**
     * upDate indexes these arrays with Date.getDay() (0 is Sunday) and Date.getMonth() (0 is
     * January), so the order must stay as is.
     */
    private static String[] weekArray = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    private static String[] monthArray = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public Calendar(final Context context) {
        super(context);
    }

    public Calendar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Carries the chosen event from the service thread to upDate through static fields only. Each
     * construction overwrites all six values, so the last constructor call in run() decides what
     * the widget shows.
     */
    static class CalendarDate {
        private static int sMonth, sMonthDay, sWeek;
        private static String sWhen, sTitle, sWhere;

        /**
         * @param sMonth    事件日期的月份（从0开始）
         * @param sMonthDay 事件日期的号数
         * @param sWeek     事件日期对应的星期数
         * @param sWhen     当前事件的时间
         * @param sTitle    当前事件的名称
         * @param sWhere    当前事件的地点
         */
        private CalendarDate(int sMonth, int sMonthDay, int sWeek, String sWhen, String sTitle, String sWhere) {
            CalendarDate.sMonth = sMonth;
            CalendarDate.sMonthDay = sMonthDay;
            CalendarDate.sWeek = sWeek;
            CalendarDate.sWhen = sWhen;
            CalendarDate.sTitle = sTitle;
            CalendarDate.sWhere = sWhere;
        }

    }

    @Override
    protected void onFinishInflate() {
        isRun = true;
        week = (TextView) findViewById(R.id.day_of_week);/*这周的星期几*/
        month = (TextView) findViewById(R.id.day_of_month);/*这号输出*/
        noEvent = (TextView) findViewById(R.id.no_events);
        divider = (ImageView) findViewById(R.id.divider);
        when = (TextView) findViewById(R.id.when);
        where = (TextView) findViewById(R.id.where);
        conflict = (TextView) findViewById(R.id.conflict);
        title = (TextView) findViewById(R.id.title);

        // A child with its own click listener consumes the touch. Without these calls, a tap on a
        // text view would not reach the widget, and the calendar would not open.
        setOnClickListener(this);
        week.setOnClickListener(this);
        month.setOnClickListener(this);
        noEvent.setOnClickListener(this);
        divider.setOnClickListener(this);
        when.setOnClickListener(this);
        where.setOnClickListener(this);
        conflict.setOnClickListener(this);
        title.setOnClickListener(this);

        updateThemeIcons();
    }

    /**
     * Registered in onAttachedToWindow for the two actions the service sends. It turns the
     * service's result into a view update.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.galnovio.calendar.update")) {
                upDate(context);
            } else if (action.equals("com.galnovio.calendar.nomessage")) {

                reset(context);
            }
        }

    };

    /**
     * 释放背景图片引用
     */
    private void releaseThemeIcons() {
        // Clears the old drawable's callback before dropping it, so the drawable no longer refers
        // to this view.
        if (mBg != null) {
            mBg.setCallback(null);
            mBg = null;
        }
    }

    /**
     * 按照主题加载背景图片，缺省使用默认图片
     */
    private void updateThemeIcons() {
        Context context = getContext();

        releaseThemeIcons();

        mBg = Utilities.loadThemeNinePatch(context, "widget_calendar_bg", R.drawable.widget_calendar_bg);
        setBackgroundDrawable(mBg);
    }

    @Override
    public void onDestory() {

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK is needed because getContext() may not be an Activity.
        intent.setComponent(new ComponentName(ACTION_PACKAGE, ACTION_CLASS));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        getContext().startActivity(intent);
    }

    @Override
    public void setOnLongClickListener(final View.OnLongClickListener listener) {
        // Mirrors the listener onto each child, because the clickable children would otherwise
        // take the long press themselves. This needs onFinishInflate to have run first; otherwise
        // the child fields are null and the call throws a NullPointerException.
        super.setOnLongClickListener(listener);

        week.setOnLongClickListener(listener);
        month.setOnLongClickListener(listener);
        noEvent.setOnLongClickListener(listener);
        divider.setOnLongClickListener(listener);
        when.setOnLongClickListener(listener);
        where.setOnLongClickListener(listener);
        conflict.setOnLongClickListener(listener);
        title.setOnLongClickListener(listener);
    }

    @Override
    public void setTag(final Object tag) {
        // Gives every child the same tag, so a long-click listener gets the widget's tag from
        // getTag() whichever view was pressed.
        super.setTag(tag);

        week.setTag(tag);
        month.setTag(tag);
        noEvent.setTag(tag);
        divider.setTag(tag);
        when.setTag(tag);
        where.setTag(tag);
        conflict.setTag(tag);
        title.setTag(tag);
    }

    /**
     * 没有待显示的事件时，只显示提示文字
     */
    public void reset(final Context context) {
        // Only hides the views. The texts set by an earlier upDate stay in place and come back
        // when upDate shows the views again.
        noEvent.setVisibility(View.VISIBLE);
        week.setVisibility(View.GONE);
        month.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        when.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        where.setVisibility(View.GONE);
    }

    /**
     * 显示最近的事件
     */
    @SuppressWarnings("deprecation")
    public void upDate(Context context) {
        Date now = new Date(System.currentTimeMillis());
        // The date badge shows today's weekday and day of the month. The event's own date appears
        // only in the when text.
        week.setText(weekArray[now.getDay()]);

        month.setText(String.valueOf(now.getDate()));

        // 事件不在今天之后时只显示时间，否则附带月份和日期
        if (now.getDate() < CalendarDate.sMonthDay
                || now.getMonth() != CalendarDate.sMonth) {
            // For example, today Mar 10 with an event on Apr 5 at 14:30 shows "14:30, Apr 5",
            // because the months differ; so does Dec 30 with an event on Jan 2 next year.
            when.setText(CalendarDate.sWhen + ", "
                    + monthArray[CalendarDate.sMonth] + " " + CalendarDate.sMonthDay
            );
        } else {
            when.setText(CalendarDate.sWhen);
        }
        title.setText(CalendarDate.sTitle);
        where.setText(CalendarDate.sWhere);
        noEvent.setVisibility(View.GONE);
        week.setVisibility(View.VISIBLE);
        month.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        when.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        where.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Counts this attach, so that onDetachedFromWindow can tell whether other calendars still
        // need polling.
        sAttached++;
        isRun = true;
        // The flag keeps a second attach of the same view from registering the receiver twice.
        if (!mBroadcastRegistered) {
            // Register for changes
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.galnovio.calendar.update");
            filter.addAction("com.galnovio.calendar.nomessage");
            getContext().registerReceiver(mBroadcastReceiver, filter);
            mBroadcastRegistered = true;
        }
        // Each start request reaches onStart, which starts another polling thread.
        Intent serviceIntent = new Intent(getContext(), CalendarAppWidgetService.class);
        getContext().startService(serviceIntent);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering only a registered receiver avoids the IllegalArgumentException that
        // Android throws for an unknown receiver.
        if (mBroadcastRegistered) {
            getContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastRegistered = false;
        }

        // Clearing isRun is what ends the polling threads. stopService alone does not stop them. A
        // thread exits after its current sleep. Other calendars still attached keep them running.
        isRun = --sAttached > 0;

        Intent serviceIntent = new Intent(getContext(), CalendarAppWidgetService.class);
        getContext().stopService(serviceIntent);
        super.onDetachedFromWindow();
    }

    private boolean mBroadcastRegistered = false;

    /**
     * 读取需要显示的日历事件，并通过广播通知控件更新。
     */
    public static class CalendarAppWidgetService extends Service implements Runnable {

        /**
         * 服务启动时，开启线程，读取需要显示的日历事件，并发出广播，通知显示内容更新
         */
        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);
            // run() loops with minute-long sleeps, so it needs its own thread instead of the
            // service's main thread.
            new Thread(this).start();
        }

        /**
         * 服务绑定由该方法处理
         * 当前服务没有绑定操作
         *
         * @return 返回为空，说明服务没有被其他组件绑定。
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * 服务开启的线程
         * 循环访问用户手机中存储的日历事件，找到下一个最近的事件，发广播通知显示更新
         */
        @Override
        public void run() {
            // The flag is checked once per pass, so clearing it takes effect only after the
            // current query and sleep finish.
            while (isRun) {
                boolean isUpdate = false;
                // A null cursor leaves isUpdate false, which leads to the no-message broadcast.
                Cursor cursor = getContentResolver().query(Uri.parse("content://calendar/events"), null, null, null, null);
                if (cursor != null) {
                    // recent holds the smallest start offset found so far, and 0 means none yet.
                    // The first qualifying event seeds it.
                    long recent = 0;
                    while (cursor.moveToNext()) {
                        Date date = new Date(cursor.getLong(cursor.getColumnIndex("dtstart")));
                        // Keeps events that start later or are still running. At 10:00, an event
                        // from 09:30 to 11:00 qualifies, but one that ended at 09:45 does not.
                        if ((System.currentTimeMillis() < cursor.getLong(cursor.getColumnIndex("dtstart"))) || (System.currentTimeMillis() < cursor.getLong(cursor.getColumnIndex("dtend")))) {
                            // The offset is negative for a running event, so a running event beats
                            // a future one. For example, offsets of -1,800,000 ms and +600,000 ms
                            // pick the running event.
                            long tmp = cursor.getLong(cursor.getColumnIndex("dtstart")) - System.currentTimeMillis();
                            if (recent == 0) {
                                recent = tmp;
                            }
                            // Because the test is <=, a later row with an equal offset replaces
                            // the earlier one.
                            if (tmp <= recent) {
                                recent = tmp;
                                String min;
                                // Pads minutes to two digits, so 9:05 becomes "9:05" rather than
                                // "9:5". Hours are not padded.
                                if (date.getMinutes() < 10) {
                                    min = "0" + date.getMinutes();
                                } else {
                                    min = String.valueOf(date.getMinutes());
                                }
                                // The constructor only writes CalendarDate's static fields; the
                                // new object itself is not kept.
                                new CalendarDate(date.getMonth(), date.getDate(), date.getDay(), date.getHours() + ":" + min,
                                        cursor.getString(cursor.getColumnIndex("title")),
                                        cursor.getString(cursor.getColumnIndex("eventLocation")));
                                isUpdate = true;
                            }
                        }
                    }
                    cursor.close();
                }

                //发送广播
                if (!isUpdate) {
                    // The receiver maps this choice to reset or upDate.
                    Intent intent = new Intent("com.galnovio.calendar.nomessage");
                    sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("com.galnovio.calendar.update");
                    sendBroadcast(intent);
                }

                // An interruption just ends the sleep early, and the loop then checks isRun again.
                try {
                    // 60s更新一次
                    Thread.sleep(1000 * 60);
                } catch (Exception e) {
                }
            }
        }
    }

    private Drawable mBg;
}
