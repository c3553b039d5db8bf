package quavivo.maqraafatima;

import android.os.CountDownTimer;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Counts down to a halaqa's start in three two-digit views, then says that the recitation time has
 * come.
 */
public class MyCountDownTimer extends CountDownTimer {
    DateTime mStart, mTarget;
    TextView tvHours, tvMinutes, tvSeconds, tvStatus;

    public MyCountDownTimer(long millisInFuture, long countDownInterval, DateTime start, DateTime target,
                            TextView hours, TextView minutes, TextView seconds, TextView status) {
        super(millisInFuture, countDownInterval);
        mStart = start;
        mTarget = target;
        tvHours = hours;
        tvMinutes = minutes;
        tvSeconds = seconds;
        tvStatus = status;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Read from the clock on each tick, as AcceptedFragment does, so the view stays in step.
        Period period = new Period(DateTime.now(), mTarget, PeriodType.dayTime());
        // %02d pads to two digits, so 7 becomes "07".
        tvHours.setText(String.format("%02d", period.getHours()));
        tvMinutes.setText(String.format("%02d", period.getMinutes()));
        tvSeconds.setText(String.format("%02d", period.getSeconds()));
    }

    @Override
    public void onFinish() {
        // This runs once, after millisInFuture has passed.
        tvStatus.setText("لقد حان موعد التسميع");
    }
}
