/*
 * MaterialCalendarView decorator that adds a coloured dot to each day in a fixed set.
 * shouldDecorate chooses the days and decorate adds the dot span to them.
 */
package com.norvorix.ecg4gheart.model;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

public class EventDecorator implements DayViewDecorator {

    private int color;
    private HashSet<CalendarDay> dates;

    public EventDecorator(int color, Collection<CalendarDay> dates) {
        this.color = color;
        // Copied into a HashSet, so later changes to the caller's collection do not reach it and
        // contains checks stay fast.
        this.dates = new HashSet<>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The dot has radius 5 and uses the constructor's colour.
        view.addSpan(new DotSpan(5, color));
    }
}
