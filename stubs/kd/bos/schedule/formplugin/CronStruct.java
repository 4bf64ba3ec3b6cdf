// Stand-in for the host platform's cron expression parts (kd.bos.schedule), written for this project's callers.
package kd.bos.schedule.formplugin;

/**
 * A Quartz-style cron expression split into its fields: seconds, minutes, hours, day of month,
 * month, day of week and an optional year. {@link #toString()} joins them again.
 */
public class CronStruct {

    private String seconds;
    private String minutes;
    private String hours;
    private String dayOfMonth;
    private String month;
    private String dayOfWeek;
    private String year;

    public static CronStruct parse(String cronExpression) {
        if (cronExpression == null) {
            throw new IllegalArgumentException("cron expression is null");
        }
        String[] parts = cronExpression.trim().split("\\s+");
        if (parts.length < 6 || parts.length > 7) {
            throw new IllegalArgumentException("cron expression needs 6 or 7 fields: " + cronExpression);
        }
        CronStruct cron = new CronStruct();
        cron.seconds = parts[0];
        cron.minutes = parts[1];
        cron.hours = parts[2];
        cron.dayOfMonth = parts[3];
        cron.month = parts[4];
        cron.dayOfWeek = parts[5];
        cron.year = parts.length == 7 ? parts[6] : null;
        return cron;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(seconds).append(' ').append(minutes).append(' ').append(hours).append(' ')
                .append(dayOfMonth).append(' ').append(month).append(' ').append(dayOfWeek);
        if (year != null && !year.isEmpty()) {
            sb.append(' ').append(year);
        }
        return sb.toString();
    }
}
