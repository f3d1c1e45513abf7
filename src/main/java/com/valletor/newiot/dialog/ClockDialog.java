/*
 * Lets the user pick a start date and time, a repeat pattern built from seven day toggles, and one
 * of three action options, then turns these into a byte command for the device identified by mac.
 * Every row's click goes through onClick, which updates the "1"/"0" view tags and text colours
 * that hold the dialog's selection state. The picker callbacks write into the shared calendar
 * field. On OK the calendar must lie in the future; getCmd then packs the tags and calendar into a
 * frame, and send pushes a clock-sync command followed 100 ms later by that frame.
 */
package com.valletor.newiot.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.valletor.newiot.IotApplication;
import com.valletor.newiot.R;
import com.valletor.newiot.SourceClockAct;
import com.valletor.newiot.util.CmdUtil;
import com.valletor.newiot.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ClockDialog extends Dialog implements android.view.View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Becomes false after the first show call; the first show leaves setup to onCreate, which runs
     * during it, because the views are not bound before then.
     */
    private boolean firtShow = true;
    /**
     * Slot number written into the command by getCmd, of which only the low 8 bits survive;
     * setPosition can replace it.
     */
    private int position;

    /**
     * Created on the constructing thread, so the delayed send in send runs on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    private String mac;
    /**
     * Raw offset of the default time zone in seconds, added to epoch seconds to give local
     * wall-clock seconds; for UTC+8 it is 28800. Daylight saving is not included because
     * getRawOffset excludes it.
     */
    private int timeOffset;
    /**
     * Chosen start moment, seeded two minutes ahead in onCreate and show, then edited field by
     * field by onDateSet and onTimeSet.
     */
    private Calendar calendar;
    Context context;
    private FragmentManager fm;
    TextView tvMsg, tvCap;
    public Button bnOk, bnCancel;
    /**
     * Seven day toggles whose tags getCmd reads as the bits of the repeat mask.
     */
    TextView setWeek1, setWeek2, setWeek3, setWeek4, setWeek5, setWeek6, setWeek7;
    /**
     * Repeat-pattern presets; getCmd reads only control1's tag, the others act solely by setting
     * the day toggles.
     */
    TextView control1, control2, control3, control4, control5;
    /**
     * Three action options kept mutually exclusive by the selCont methods; getCmd maps them to
     * 0x01, 0x02 and 0x03.
     */
    TextView btControl0, btControl1, btControl_;
    TextView tvStartTimeDate, tvStartTimeTime;
    private IotApplication application;

    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";

    public ClockDialog(Context context, int theme, FragmentManager fm, int position, String mac) {
        super(context, theme);
        this.context = context;
        this.fm = fm;
        calendar = Calendar.getInstance(Locale.getDefault());
        timeOffset = TimeZone.getDefault().getRawOffset() / 1000;
        this.mac = mac;
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_clock);
        setWeek1 = (TextView) findViewById(R.id.setWeek1);
        setWeek2 = (TextView) findViewById(R.id.setWeek2);
        setWeek3 = (TextView) findViewById(R.id.setWeek3);
        setWeek4 = (TextView) findViewById(R.id.setWeek4);
        setWeek5 = (TextView) findViewById(R.id.setWeek5);
        setWeek6 = (TextView) findViewById(R.id.setWeek6);
        setWeek7 = (TextView) findViewById(R.id.setWeek7);

        control1 = (TextView) findViewById(R.id.control1);
        control2 = (TextView) findViewById(R.id.control2);
        control3 = (TextView) findViewById(R.id.control3);
        control4 = (TextView) findViewById(R.id.control4);
        control5 = (TextView) findViewById(R.id.control5);

        btControl1 = (TextView) findViewById(R.id.btControl1);
        btControl0 = (TextView) findViewById(R.id.btControl0);
        btControl_ = (TextView) findViewById(R.id.btControl_);

        tvStartTimeDate = (TextView) findViewById(R.id.tv_start_time_date);
        tvStartTimeTime = (TextView) findViewById(R.id.tv_start_time_time);

        bnOk = (Button) findViewById(R.id.btn_clock_ok);
        bnCancel = (Button) findViewById(R.id.btn_clock_cancel);

        // Default start two minutes ahead so that pressing OK at once passes isTimeOk.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + 1000 * 120);

        // Both pickers are seeded once from the calendar here; later shows reset the calendar and
        // labels but not the pickers' initial values.
        datePickerDialog = DatePickerDialog.newInstance(this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                        .get(Calendar.DAY_OF_MONTH), false);
        timePickerDialog = TimePickerDialog.newInstance(this,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false,
                false);
        setWeek1.setOnClickListener(this);
        setWeek2.setOnClickListener(this);
        setWeek3.setOnClickListener(this);
        setWeek4.setOnClickListener(this);
        setWeek5.setOnClickListener(this);
        setWeek6.setOnClickListener(this);
        setWeek7.setOnClickListener(this);

        control1.setOnClickListener(this);
        control2.setOnClickListener(this);
        control3.setOnClickListener(this);
        control4.setOnClickListener(this);
        control5.setOnClickListener(this);

        btControl1.setOnClickListener(this);
        btControl0.setOnClickListener(this);
        btControl_.setOnClickListener(this);

        tvStartTimeDate.setOnClickListener(this);
        tvStartTimeTime.setOnClickListener(this);

        bnOk.setOnClickListener(this);
        bnCancel.setOnClickListener(this);

        // Initial state: second action option selected, one-off preset with every day cleared.
        onChecked(btControl1);
        selDanCi();
        // The labels come from initTime, which formats a fresh clock reading plus two minutes
        // rather than reading calendar.
        String[] dataStrs = initTime();
        tvStartTimeDate.setText(dataStrs[0]);
        tvStartTimeTime.setText(dataStrs[1]);
    }

    /**
     * True only when the chosen start is strictly later than now; otherwise the OK click is
     * ignored and the dialog stays open.
     */
    public boolean isTimeOk() {
        long startMillis = calendar.getTime().getTime();
        Date date = new Date();
        long nowMillis = date.getTime();
        return startMillis > nowMillis;
    }

    /**
     * Builds a 12-byte frame with byte 0 set to 0, byte 1 to 0x51 and bytes 2 to 11 from the
     * ten-byte cmd below, then returns what StringUtil.generateCmd makes of it. Only the low 8
     * bits of num are kept, so 257 becomes 1.
     */
    @SuppressLint("SimpleDateFormat")
    public byte[] getCmd(int num, Date date) {
        byte[] time = new byte[12];
        time[0] = 0;
        time[1] = (byte) 0x51;

        byte[] cmd = new byte[10];

        // 0x80 when the one-off preset is selected, 0x83 for any other preset or a custom pattern.
        if ("1".equals(control1.getTag())) {
            cmd[0] = (byte) 0x80;
        } else {
            cmd[0] = (byte) 0x83;
        }

        // Local wall-clock seconds; bytes 4 to 7 of the eight-byte array from LongToBytes8 fill
        // cmd[1] to cmd[4]. If the conversion throws, those bytes stay 0 and the command is still
        // built.
        long lSysTime = date.getTime() / 1000 + timeOffset;
        System.out.println("ClockDialog-------------->" + lSysTime);
        try {
            System.arraycopy(StringUtil.LongToBytes8(lSysTime), 4, cmd, 1, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onCreate and the selCont methods keep exactly one option checked, so exactly one of
        // these three blocks sets cmd[5] to 1, 2 or 3.
        if ("1".equals(btControl0.getTag())) {
            cmd[5] = 0x01;
            cmd[6] = (byte) (num & 0xff);
            cmd[7] = 0x00;
            cmd[8] = 0x00;
        }

        if ("1".equals(btControl1.getTag())) {
            cmd[5] = 0x02;
            cmd[6] = (byte) (num & 0xff);
            cmd[7] = 0x00;
            cmd[8] = 0x00;
        }
        if ("1".equals(btControl_.getTag())) {
            cmd[5] = 0x03;
            cmd[6] = (byte) (num & 0xff);
            cmd[7] = 0x00;
            cmd[8] = 0x00;
        }

        // Day bits are collected setWeek7 first, then setWeek1 to setWeek6.
        String str = "";
        if ("1".equals(setWeek7.getTag())) {
            str += "1";
        } else {
            str += "0";
        }

        if ("1".equals(setWeek1.getTag())) {
            str += "1";
        } else {
            str += "0";
        }
        if ("1".equals(setWeek2.getTag())) {
            str += "1";
        } else {
            str += "0";
        }
        if ("1".equals(setWeek3.getTag())) {
            str += "1";
        } else {
            str += "0";
        }
        if ("1".equals(setWeek4.getTag())) {
            str += "1";
        } else {
            str += "0";
        }
        if ("1".equals(setWeek5.getTag())) {
            str += "1";
        } else {
            str += "0";
        }
        if ("1".equals(setWeek6.getTag())) {
            str += "1";
        } else {
            str += "0";
        }
        StringBuilder sb = new StringBuilder(str);

        // Reversing and then prepending 0 puts setWeek7 in bit 0, setWeek1 to setWeek6 in bits 1
        // to 6 and 0 in bit 7. Example: setWeek6 and setWeek7 checked gives 1000001, reversed
        // 1000001, then 01000001 = 0x41; setWeek1 to setWeek5 gives 0111110, reversed 0111110,
        // then 00111110 = 0x3E.
        String byteStr = sb.reverse().insert(0, "0").toString();
        cmd[9] = Integer.valueOf(byteStr, 2).byteValue();

        System.arraycopy(cmd, 0, time, 2, cmd.length);

        byte[] data = StringUtil.generateCmd(time);
        System.out.println("byte str----------->" + byteStr);
        return data;
    }

    /**
     * Selection state lives in the view tag, "1" with black text for selected and "0" with white
     * text for not; getCmd and onClick read only the tag.
     */
    void onChecked(TextView v) {
        v.setTag("1");
        v.setTextColor(Color.BLACK);
    }

    void unChecked(TextView v) {
        v.setTag("0");
        v.setTextColor(Color.WHITE);
    }

    /**
     * Each selCont method checks one action option and clears the other two.
     */
    void selCont0() {
        onChecked(btControl0);
        unChecked(btControl1);
        unChecked(btControl_);
    }

    void selCont1() {
        unChecked(btControl0);
        onChecked(btControl1);
        unChecked(btControl_);
    }

    void selCont_() {
        unChecked(btControl0);
        unChecked(btControl1);
        onChecked(btControl_);
    }

    /**
     * selMeiTian, selZhoumo, selGongzuori and selDanCi each mark their own preset row and
     * overwrite all seven day toggles; selDanCi clears every day, giving a mask of 0.
     */
    void selMeiTian() {
        unChecked(control1);
        onChecked(control2);
        unChecked(control3);
        unChecked(control4);
        unChecked(control5);

        onChecked(setWeek1);
        onChecked(setWeek2);
        onChecked(setWeek3);
        onChecked(setWeek4);
        onChecked(setWeek5);
        onChecked(setWeek6);
        onChecked(setWeek7);
    }

    void selZhoumo() {
        unChecked(control1);
        unChecked(control2);
        unChecked(control3);
        onChecked(control4);
        unChecked(control5);

        unChecked(setWeek1);
        unChecked(setWeek2);
        unChecked(setWeek3);
        unChecked(setWeek4);
        unChecked(setWeek5);
        onChecked(setWeek6);
        onChecked(setWeek7);
    }

    void selGongzuori() {
        unChecked(control1);
        unChecked(control2);
        onChecked(control3);
        unChecked(control4);
        unChecked(control5);

        onChecked(setWeek1);
        onChecked(setWeek2);
        onChecked(setWeek3);
        onChecked(setWeek4);
        onChecked(setWeek5);
        unChecked(setWeek6);
        unChecked(setWeek7);
    }

    void selDanCi() {
        onChecked(control1);
        unChecked(control2);
        unChecked(control3);
        unChecked(control4);
        unChecked(control5);

        unChecked(setWeek1);
        unChecked(setWeek2);
        unChecked(setWeek3);
        unChecked(setWeek4);
        unChecked(setWeek5);
        unChecked(setWeek6);
        unChecked(setWeek7);
    }

    /**
     * Marks control5 only and leaves the day toggles untouched, so a custom pattern starts from
     * whatever the previous preset set.
     */
    void selZidingyi() {
        unChecked(control1);
        unChecked(control2);
        unChecked(control3);
        unChecked(control4);
        onChecked(control5);
    }

    @Override
    public void onClick(View v) {
        // Read before the switch so the default branch toggles from the tapped view's prior state.
        String tag = (String) v.getTag();
        switch (v.getId()) {
            case R.id.tv_start_time_date:
                // The year range is applied every time, just before the date picker opens.
                this.datePickerDialog.setYearRange(1985, 2028);
                this.datePickerDialog.show(this.fm, DATEPICKER_TAG);
                break;
            case R.id.tv_start_time_time:
                this.timePickerDialog.show(this.fm, TIMEPICKER_TAG);
                break;

            case R.id.control1:
                selDanCi();
                break;
            case R.id.control2:
                selMeiTian();
                break;
            case R.id.control3:
                selGongzuori();
                break;
            case R.id.control4:
                selZhoumo();
                break;
            case R.id.control5:
                selZidingyi();
                break;

            case R.id.btControl1:
                selCont1();
                break;
            case R.id.btControl0:
                selCont0();
                break;
            case R.id.btControl_:
                selCont_();
                break;

            case R.id.btn_clock_ok:
                if (isTimeOk()) {
                    dismiss();
                    // Zeroes the seconds so the start falls on a whole minute; the seed from
                    // onCreate or show carries the seconds of the moment it was taken, and
                    // getCmd's division by 1000 drops leftover milliseconds.
                    calendar.set(Calendar.SECOND, 0);

                    byte[] data = getCmd(position, calendar.getTime());
                    send(data);
                }


                break;
            case R.id.btn_clock_cancel:
                this.dismiss();
                break;
            default:
                // Only the seven day toggles reach here, since every other bound view has its own
                // case; tapping a day switches to the custom preset and flips that day's tag.
                selZidingyi();
                if ("1".equals(tag)) {
                    unChecked((TextView) v);
                } else {
                    onChecked((TextView) v);
                }
                break;
        }
    }

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    /**
     * Formats now plus 120000 ms as yyyy-MM-dd HH:mm and splits at its single space into a
     * two-element array of date text and time text.
     */
    private String[] initTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());
        Date date = new Date();

        date.setTime(date.getTime() + 120000);
        String[] dateStrs = sdf.format(date).split(" ");

        return dateStrs;
    }

    /**
     * On every show after the first, resets the start to two minutes ahead, refreshes both labels
     * and returns to the one-off preset; the chosen action option is kept.
     */
    public void show() {
        if (!firtShow) {
            calendar.setTimeInMillis(System.currentTimeMillis() + 1000 * 120);
            String[] dataStrs = initTime();
            tvStartTimeDate.setText(dataStrs[0]);
            tvStartTimeTime.setText(dataStrs[1]);
            selDanCi();
        } else {
            firtShow = false;
        }
        super.show();
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // Also zeroes seconds; the date part of calendar stays as it was set.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        tvStartTimeTime.setText(StringUtil.formatSingleTime(hourOfDay) + ":"
                + StringUtil.formatSingleTime(minute));
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // The picker's month is zero-based like Calendar's, so +1 is added for display only.
        tvStartTimeDate.setText(year + "-"
                + StringUtil.formatSingleTime(month + 1) + "-"
                + StringUtil.formatSingleTime(day));
    }

    /**
     * Lets a reused dialog target another slot; it takes effect on the next OK.
     */
    public void setPosition(int position) {
        this.position = position;
    }


    /**
     * 发送指令
     */
    private void send(final byte[] data) {

        // Nothing is sent unless the dialog was created with a SourceClockAct context, which
        // supplies the progress display and the IotApplication. The dialog is already dismissed by
        // then either way.
        if (context instanceof SourceClockAct) {
            SourceClockAct act = (SourceClockAct) context;

            act.dialogShow();

            if (application == null) {
                application = act.getWifiApplication();
            }

            // Syncs the device clock first with current local wall-clock seconds, computed the
            // same way as in getCmd.
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            System.out.println("校准时间---------------->" + (calendar.getTimeInMillis() / 1000 + TimeZone.getDefault().getRawOffset() / 1000));
            CmdUtil.sendSetSysTime(mac, application, (calendar.getTimeInMillis() / 1000 + TimeZone.getDefault().getRawOffset() / 1000));

            // The schedule frame follows 100 ms later on the handler, which keeps it after the
            // clock-sync command.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    application.sendData(mac, data);
                }
            }, 100);
        }
    }
}
