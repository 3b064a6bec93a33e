/*
 * Stand-in for the calendar app's provider (content://calendar/events), which the calendar widget
 * reads. It keeps the events a run or test inserts.
 */
package com.galnovio.stubs;

public class CalendarProvider extends RowsProvider {
    public CalendarProvider() {
        super("events", "title TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER");
    }

    public static void register() {
        register(CalendarProvider.class, "calendar");
    }
}
