/*
 * Turns a date into a short label relative to today: today, yesterday, tomorrow, the day after
 * tomorrow, or a count of days before or ahead. Past seven days it gives a dd.MM.yyyy date
 * instead. Both today and the given date are moved to midnight before subtracting, so only
 * calendar days count. The label text comes from the app's string resources through the given
 * context, and the time can be appended.
 */
package de.garbenor.farmpilot.app.utils

import android.content.Context

import de.garbenor.farmpilot.app.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class DateUtil {
    companion object {
        /**
         * Formats only the time that is appended to relative labels.
         */
        private val sdf_time = SimpleDateFormat("HH:mm")

        @JvmStatic
        fun getSmartDate(context: Context, date: Date, showTimeStamp: Boolean = false): String {
            // Setting AM together with HOUR 0 puts the calendar at midnight of its day. Setting
            // HOUR alone would leave an afternoon time at noon.
            val now = GregorianCalendar()
            now.set(Calendar.AM_PM, Calendar.AM)
            now.set(Calendar.MILLISECOND, 0)
            now.set(Calendar.SECOND, 0)
            now.set(Calendar.MINUTE, 0)
            now.set(Calendar.HOUR, 0)

            val cal = GregorianCalendar()
            cal.time = date
            cal.set(Calendar.AM_PM, Calendar.AM)
            cal.set(Calendar.MILLISECOND, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.HOUR, 0)

            // Rounding to the nearest whole number gives whole days, even across a daylight-saving
            // change. For example, three days ago gives 3, and two days ahead gives -2.
            val difference = Math.round((now.timeInMillis - cal.timeInMillis) / 1000.0 / 60 / 60 / 24)

            // Used only when the gap is more than seven days. It carries the time itself when
            // showTimeStamp is set.
            val datesdf = if (showTimeStamp) SimpleDateFormat("dd.MM.yyyy HH:mm") else SimpleDateFormat(
                "dd.MM.yyyy"
            )

            var result: String = when {
                difference >= 0 -> {
                    when {
                        difference > 7 -> {
                            // Returning here skips the time suffix below, so a date ten days back
                            // with showTimeStamp shows its time once, inside the full format.
                            return datesdf.format(date)
                        }
                        difference == 0L -> {
                            context.getString(R.string.today)
                        }
                        difference == 1L -> {
                            context.getString(R.string.yesterday)
                        }
                        else -> {
                            // Reached for gaps of two to seven days, with the count passed as the
                            // format argument.
                            context.getString(R.string.before_days, difference)
                        }
                    }
                }
                else -> {
                    // A negative difference means a future date, so -5 becomes 5.
                    val abs_diff = difference * -1
                    when {
                        abs_diff > 7 -> {
                            return datesdf.format(date)
                        }
                        abs_diff == 1L -> {
                            context.getString(R.string.tomorrow)
                        }
                        abs_diff == 2L -> {
                            context.getString(R.string.day_after_tomorrow)
                        }
                        else -> {
                            // Covers three to seven days ahead; a zero gap is handled in the other
                            // branch.
                            context.getString(R.string.in_days, abs_diff)
                        }
                    }
                }
            }

            // Only relative labels reach this point, so the result is the label, a space, then
            // HH:mm.
            if (showTimeStamp) {
                result += " " + sdf_time.format(date)
            }
            return result
        }
    }
}
