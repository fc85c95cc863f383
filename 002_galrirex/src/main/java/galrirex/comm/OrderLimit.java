package galrirex.comm;

import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

/**
 * Casove limity objednavky jednoho chodu (z rtr_sablony). Na den lze objednat do limitObjednat
 * v den, ktery je daysObjednat dni pred nim, a zrusit do limitZrusit daysZrusit dni pred nim.
 * Dny se pocitaji jen pracovni, pokud se o vikendech nevydava a limit neni absolutni; jinak
 * kalendarni.
 */
public class OrderLimit {

    private final int daysObjednat;
    private final int daysZrusit;
    private final Time limitObjednat;
    private final Time limitZrusit;
    private final boolean absoluteLimitObjednat;
    private final boolean absoluteLimitZrusit;

    public OrderLimit(int daysObjednat, int daysZrusit, Time limitObjednat, Time limitZrusit,
            boolean absoluteLimitObjednat, boolean absoluteLimitZrusit) {
        this.daysObjednat = daysObjednat;
        this.daysZrusit = daysZrusit;
        this.limitObjednat = limitObjednat;
        this.limitZrusit = limitZrusit;
        this.absoluteLimitObjednat = absoluteLimitObjednat;
        this.absoluteLimitZrusit = absoluteLimitZrusit;
    }

    /**
     * @param date den objednavky
     * @param weekends true, pokud se vydava i o vikendech
     * @return true, pokud uz na den nelze objednat
     */
    public boolean isLimitTimeOrderExceeded(Date date, boolean weekends) {
        // An absolute limit or weekend issuing both make the count use calendar days.
        return new Date().after(deadline(date, daysObjednat, limitObjednat, absoluteLimitObjednat || weekends));
    }

    /**
     * @param date den objednavky
     * @param weekends true, pokud se vydava i o vikendech
     * @return true, pokud uz objednavku na den nelze zrusit
     */
    public boolean isLimitTimeCancelExceeded(Date date, boolean weekends) {
        return new Date().after(deadline(date, daysZrusit, limitZrusit, absoluteLimitZrusit || weekends));
    }

    /**
     * Posledni okamzik: den o days dni drive (bez vikendu, pokud calendarDays je false) v cas
     * limit; bez casu o pulnoci, kterou ten den zacina.
     */
    private static Date deadline(Date date, int days, Time limit, boolean calendarDays) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // Each of the days steps back at least one day. Without calendar days it keeps stepping
        // over Saturday and Sunday, so Monday with days 1 gives Friday. With days 0 the deadline
        // falls on the order day itself.
        for (int i = 0; i < days; i++) {
            do {
                day.add(Calendar.DAY_OF_MONTH, -1);
            } while (!calendarDays && (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                    || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY));
        }
        Calendar time = Calendar.getInstance();
        // Clearing first means a null limit leaves hour, minute and second at 0, i.e. midnight at
        // the start of the day.
        time.clear();
        if (limit != null) {
            time.setTime(limit);
        }
        // Only the time of day is taken from limit. Its date part is ignored.
        day.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, time.get(Calendar.SECOND));
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }
}
