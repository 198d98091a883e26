// Stand-in for Android-PickerView's TimePickerBuilder (not obtainable here). It builds the
// stand-in TimePickerView, which uses the platform's date picker dialog: that picker always shows
// year, month and day in a dialog of its own, so the shown fields, the dialog mode and the decor
// view are accepted but change nothing.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.view.ViewGroup;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {

    private final Context context;
    private final OnTimeSelectListener listener;
    private Calendar startDate;
    private Calendar endDate;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Which of year, month, day, hour, minute, second are shown.
     */
    public TimePickerBuilder setType(boolean[] type) {
        return this;
    }

    /**
     * The earliest and latest dates that can be picked; null leaves that end open.
     */
    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    public TimePickerBuilder isDialog(boolean dialog) {
        return this;
    }

    public TimePickerBuilder setDecorView(ViewGroup decorView) {
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(context, listener, startDate, endDate);
    }
}
