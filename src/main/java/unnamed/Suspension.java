package unnamed;

import com.badlogic.gdx.utils.IntArray;

public class Suspension {
    public final IntArray days = new IntArray();
    public final IntArray rates = new IntArray();
    public final IntArray limits = new IntArray();

    /** Duration label for {@code days}: {@code "TXT_TIME_DAY"} with the day
     *  count, or {@code TXT_FOREVER} when {@code days} is zero or negative. */
    public static String formatDuration(int days) {
        return days <= 0 ? Texts.resolve("TXT_FOREVER") : Texts.format("TXT_TIME_DAY", days);
    }

    /** Builds a schedule with a single entry starting at day 0; returns an
     *  empty schedule when both values are zero or negative. */
    public static Suspension create(int duration, int fine) {
        Suspension schedule = new Suspension();
        // A positive duration or fine alone is enough, so create(0, 100) still gives one entry.
        if (duration > 0 || fine > 0)
            schedule.add(0, duration, fine);
        return schedule;
    }

    /**
     * The three arrays stay parallel, so index i of days, rates and limits is one entry. Duration
     * is stored in rates and fine in limits.
     */
    public void add(int fromDay, int duration, int fine) {
        days.add(fromDay);
        rates.add(duration);
        limits.add(fine);
    }

    /** Index of the entry with the smallest positive rate; when no entry has a
     *  positive rate, the smallest positive limit is used instead. Returns 0
     *  when no entry qualifies and -1 when the schedule is empty. */
    public int selectIndex() {
        boolean hasFine = false;
        for (int i = 0; i < days.size; i++)
            if (rates.get(i) > 0)
                hasFine = true;
        int best = -1;
        for (int i = 0; i < days.size; i++) {
            int value = hasFine ? rates.get(i) : limits.get(i);
            // Strict less-than keeps the earlier index on ties. For example, rates {0, 5, 3, 3}
            // selects index 2.
            if (value > 0 && value < (best < 0 ? Integer.MAX_VALUE : hasFine ? rates.get(best) : limits.get(best)))
                best = i;
        }
        // no qualifying entry in a non-empty schedule falls back to the first one
        return best < 0 && !isEmpty() ? 0 : best;
    }

    public int size() {
        return days.size;
    }

    public boolean isEmpty() {
        return days.size == 0;
    }
}
