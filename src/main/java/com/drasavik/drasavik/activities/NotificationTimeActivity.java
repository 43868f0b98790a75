/*
 * Lets the user choose when a serie's episode notifications fire: a day offset from -7 to 7 plus a
 * time of day. onCreate loads the serie named by the SERIE_ID_PARAM extra and fills the picker and
 * the hour button. The time dialog updates the hours and minutes fields through onTimeSet.
 * onSaveClick stores both values and schedules notifications for upcoming episodes not yet
 * notified.
 */
package com.drasavik.drasavik.activities;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.utils.NotificationUtils;
import com.drasavik.drasavik.views.NegativeNumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class NotificationTimeActivity extends DrasaVikActivity implements TimePickerDialog.OnTimeSetListener{

    /**
     * Intent extra key for the serie id. A missing extra reads as 0, which closes the activity at
     * once.
     */
    public static String SERIE_ID_PARAM = "com.drasavik.drasavik.NotificationTimeActivity.serieId";

    @BindView(R.id.notificationToolbar)
    protected Toolbar toolbar;

    @BindView(R.id.dayPicker)
    protected NegativeNumberPicker dayPicker;

    @BindView(R.id.notifHourBtn)
    protected Button hourBtn;

    private Serie serie;

    private Unbinder unbinder;
    private long serieId;

    /**
     * Default time of 19:00, used when the serie has neither an airs time nor a saved notification
     * time.
     */
    private int hours = 19;
    private int minutes = 0;

    public NotificationTimeActivity() {
        super("NotificationTimeActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        internalCreate(R.layout.activity_notification_time, false);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        serieId = getIntent().getLongExtra(SERIE_ID_PARAM, 0L);

        if (serieId == 0L) {
            finish();
        } else {
            serie = getHelper().getSerieDAO().get(serieId);

            // The stored offset is in milliseconds. For example, -172800000 gives -172800 seconds,
            // and the integer division below gives days = -2.
            int offsetInSeconds = serie.getNotificationOffset().intValue() / 1000;

            int days = (int) Math.floor(offsetInSeconds / 86400);
            int remainSeconds = offsetInSeconds % 86400;

            // range seven days in future and seven days in past
            dayPicker.setMinValue(-7);
            dayPicker.setMaxValue(7);
            dayPicker.setValue(days);
            dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            if (serie.getAirsTime() != null) {
                Calendar cal = new GregorianCalendar();
                cal.setTime(serie.getAirsTime());
                hours = cal.get(Calendar.HOUR_OF_DAY);
                minutes = cal.get(Calendar.MINUTE);
            }
            // A saved time of day (minutes since midnight) replaces both.
            if (serie.getNotificationTime() != 0) {
                // Minutes since midnight, so 1230 gives hours 20 and minutes 30. A saved 0,
                // midnight, reads as unset, and the airs time or 19:00 is shown instead.
                hours = serie.getNotificationTime() / 60;
                minutes = serie.getNotificationTime() % 60;
            }

            displayHourMinute();
        }

    }

    /**
     * Converts the picker's day count to milliseconds, the unit read in onCreate: -2 days gives -2
     * * 86400000 = -172800000. The ±7 range keeps the result, at most 604800000 in size, inside an
     * int.
     */
    private int calculOffset() {
        return dayPicker.getNegValue() * 3600 * 24 * 1000;
    }

    @OnClick(R.id.notifHourBtn)
    public void hourBtnClick() {
        // Opens with the current values and follows the device's 12- or 24-hour setting.
        TimePickerDialog dialog = new TimePickerDialog(this, this, hours, minutes, DateFormat.is24HourFormat(this));
        dialog.show();
    }

    @OnClick(R.id.saveNotificationBtn)
    protected void onSaveClick() {
        int offset = calculOffset();
        // Stored as minutes since midnight, e.g. 20:30 becomes 1230.
        int notificationTime = 60 * hours + minutes;
        serie.setNotificationOffset(offset);
        serie.setNotificationTime(notificationTime);
        getHelper().getSerieDAO().update(serie);

        // Only episodes whose notified flag is false get a notification with the offset just
        // saved; already notified ones are skipped.
        List<Episode> episodes = helper.getAllNextEpisode(serie.getId(), false);
        for (Episode episode : episodes) {
            if (!episode.isNotified()) {
                NotificationUtils.notify(this, episode, serie.getNotificationOffset().intValue());
            }
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items; the Up arrow is handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's Up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        this.hours = hour;
        this.minutes = minute;
        displayHourMinute();
    }

    /**
     * Only hour and minute are set on a calendar for the current date. The locale's time format
     * turns them into the button label, e.g. 8:30 PM or 20:30.
     */
    private void displayHourMinute() {
        java.text.DateFormat format = DateFormat.getTimeFormat(this);
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        String time = format.format(cal.getTime());
        hourBtn.setText(time);
    }
}
