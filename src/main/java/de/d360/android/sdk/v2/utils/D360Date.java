package de.d360.android.sdk.v2.utils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Class with static functions for working with date, time and timestamp
 */
public class D360Date {

    /**
     * Returns default date format for working with date
     *
     * @return Default date format instance
     */
    public static DateFormat getDefaultDateFormat() {

        // SHORT date and time styles depend on the locale. In common locales they carry no
        // seconds, so any value round-tripped through this format loses its seconds.
        int dateStyle = SimpleDateFormat.SHORT;
        int timeStyle = SimpleDateFormat.SHORT;
        return SimpleDateFormat.getDateTimeInstance(dateStyle, timeStyle);
    }

    /**
     * Calculates and returns new Date which should be minimum calculated time after current date
     *
     * @param totalTriesCount Total number of failed tries for some action
     * @return Date when it is ok to try action again
     */
    public static Date getNextTryDate(int totalTriesCount) {

        Random generator = new Random();

        Date returnDate;

        // Exponential backoff: a base of 2^n seconds, jittered to roughly ±20 %. For n = 3: base
        // 8, min 6, max 9. nextInt(9) gives 0–8, and values ≤ 6 are raised to 6, so the delay is
        // 6–8 s. For n = 0 the delay is 0. The count must be ≥ 0, or the max becomes 0 and nextInt
        // throws.
        int delayInSecBase = (int) Math.pow(2.0, totalTriesCount);

        int delayMinInSec = (int) (delayInSecBase * 0.8);

        int delayMaxInSec = (int) (delayInSecBase * 1.2);

        // The upper bound is exclusive, so the max itself is never chosen.
        int delayInSec = generator.nextInt(delayMaxInSec);

        if (delayInSec <= delayMinInSec) {
            delayInSec = delayMinInSec;
        }

        DateFormat df = D360Date.getDefaultDateFormat();

        Calendar cal = Calendar.getInstance();

        try {
            cal.add(Calendar.SECOND, delayInSec);
        } catch (IllegalArgumentException iae) {
                D360Log.e("(D360Date#getNextTryDate()) Invalid argument for calendar class");
        }

        // Format-then-parse truncates the result to the format's precision. In minute-only locales
        // the returned date can be up to a minute earlier than computed.
        String dateString = df.format(cal.getTime());

        try {
            returnDate = df.parse(dateString);
        } catch (ParseException pe) {
                D360Log.e("(D360Date#getNextTryDate()) Invalid date parsed");
            returnDate = null;

        }

        return returnDate;
    }

    /**
     * Method for retrieving current date string
     *
     * @return Current date string
     */
    public static String getCurrentDateString() {
        DateFormat dateFormat = D360Date.getDefaultDateFormat();

        Calendar cal = Calendar.getInstance();

        String dateNow = dateFormat.format(cal.getTime());

        return dateNow;
    }

    /**
     * Method for retrieving current date object
     *
     * @return Date object with current date
     */
    public static Date getCurrentDate() {
        // The result is truncated to the short format's precision, not the exact current instant.
        DateFormat df = D360Date.getDefaultDateFormat();

        String dateString = D360Date.getCurrentDateString();
        Date returnDate;
        try {
            returnDate = df.parse(dateString);
        } catch (ParseException pe) {
                D360Log.e("(D360Date#getCurrentDate()) Invalid date parsed");
            returnDate = null;
        }

        return returnDate;
    }

    /**
     * Method for creating Date object out of date string
     *
     * @param dateString String of date to be parsed
     * @return Date object which is given to function as parameter
     */
    public static Date getDateFromString(String dateString) {
        DateFormat df = D360Date.getDefaultDateFormat();

        Date dateObject;
        try {
            dateObject = df.parse(dateString);
        } catch (ParseException pe) {
                D360Log.e("(D360Date#getDateFromString()) ParseException for date: " + dateString + " message: " + pe.getMessage());
            dateObject = null;
        }

        return dateObject;
    }

    /**
     * Method for creating date string out of date object
     *
     * @param dateObject Date object to be converted to string format
     * @return String from date object which is given to function as parameter
     */
    public static String getStringFromDate(Date dateObject) {
        DateFormat df = D360Date.getDefaultDateFormat();

        String dateString = null;

        if (dateObject != null) {
            dateString = df.format(dateObject);
        } else {
                D360Log.e("(D360Date#getStringFromDate()) NULL dateObject created");
        }
        return dateString;
    }

    /**
     * Returns timestamp in seconds for provided Date object
     *
     * @param dateObject Date which should be converted to timestamp
     * @return Timestamp for provided date
     */
    public static long getTimestampFromDate(Date dateObject) {
        // dateObject must not be null. Integer division truncates, so 1999 ms gives 1 s.
        long milliseconds = dateObject.getTime();
        Timestamp timestamp = new Timestamp(milliseconds);

        return (timestamp.getTime() / 1000);
    }

    /**
     * Returns Date object for provided timestamp in seconds
     *
     * @param timestamp Timestamp for which Date should be returned
     * @return Date for provided timestamp
     */
    public static Date getDateFromTimestamp(long timestamp) {
        // Seconds to milliseconds; a negative timestamp gives a date before the epoch.
        long milliseconds = timestamp * 1000;
        Date date = new Date(milliseconds);

        return date;
    }

    /**
     * Returns string date for provided timestamp in seconds
     *
     * @param timestamp Timestamp for which Date should be returned
     * @return Date for provided timestamp
     */
    public static String getStringDateFromTimestamp(long timestamp) {

        Date date = D360Date.getDateFromTimestamp(timestamp);

        DateFormat format = D360Date.getDefaultDateFormat();

        return format.format(date);
    }

    /**
     * Returns Date object with some real time after provided Date
     *
     * @param oldDate Date object from which new Date should be calculated and returned
     * @param hours   Hours after
     * @param minutes Minutes after
     * @param seconds Seconds after
     * @return Date object with hours, minutes and seconds after oldDate
     */
    public static Date modifyTimeForward(Date oldDate, int hours, int minutes, int seconds) {

        DateFormat dateFormat = D360Date.getDefaultDateFormat();

        Calendar cal = Calendar.getInstance();

        cal.setTime(oldDate);

        // Only positive amounts are applied. Zero or negative values are ignored, so the date
        // never moves backwards.
        if (hours > 0) {
            cal.add(Calendar.HOUR, hours);
        }

        if (minutes > 0) {
            cal.add(Calendar.MINUTE, minutes);
        }

        if (seconds > 0) {
            cal.add(Calendar.SECOND, seconds);
        }

        // The result passes through the short format, so seconds are dropped. Adding 30 seconds
        // may show no change, and a parse failure returns null.
        Date newDate = D360Date.getDateFromString(dateFormat.format(cal.getTime()));

        return newDate;
    }

    /**
     * Returns Date object with some date after provided Date
     *
     * @param oldDate Date object from which new Date should be calculated and returned
     * @param years   Years after
     * @param months  Months after
     * @param days    Days after
     * @return Date object with year, months and days after oldDate
     */
    public static Date modifyDateForward(Date oldDate, int years, int months, int days) {

        DateFormat dateFormat = D360Date.getDefaultDateFormat();

        Calendar cal = Calendar.getInstance();

        cal.setTime(oldDate);

        // Only positive amounts are applied; the date never moves backwards.
        if (years > 0) {
            cal.add(Calendar.YEAR, years);
        }

        if (months > 0) {
            cal.add(Calendar.MONTH, months);
        }

        if (days > 0) {
            // Days are added as 24-hour blocks, not calendar days, so across a daylight-saving
            // change the clock time shifts by an hour.
            cal.add(Calendar.HOUR, days * 24);
        }

        // Seconds are dropped by the short format round trip, and null comes back if parsing
        // fails.
        Date newDate = D360Date.getDateFromString(dateFormat.format(cal.getTime()));

        return newDate;
    }
}
