package com.drasavik.drasavik.notification;

/**
 * Type of NotifierService's wake-lock field. Nothing calls it: the wake lock NotifierService
 * releases is the one NotifierAlarmReceiver takes (completeWakefulIntent).
 */
public class WakeLocker {
}
