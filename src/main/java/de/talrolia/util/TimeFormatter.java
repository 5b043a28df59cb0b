/*
 * Formats a number of seconds into display text in one of five styles, taking unit labels,
 * separators and limits from FormatManager. The long, short and compact styles split seconds into
 * weeks through seconds with calculateParts and keep only the non-zero units. Digital and raw work
 * directly on the total. format picks a style by name, and negative input is treated as zero in
 * every style.
 */
package de.talrolia.util;

import de.talrolia.config.FormatManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TimeFormatter {

    /**
     * Weeks are the largest unit; there are no months or years.
     */
    private static final long SECONDS_PER_MINUTE = 60L;
    private static final long SECONDS_PER_HOUR = 60L * SECONDS_PER_MINUTE;
    private static final long SECONDS_PER_DAY = 24L * SECONDS_PER_HOUR;
    private static final long SECONDS_PER_WEEK = 7L * SECONDS_PER_DAY;

    private final FormatManager formatManager;

    public TimeFormatter(FormatManager formatManager) {
        this.formatManager = formatManager;
    }

    /**
     * Erstellt ein ausgeschriebenes Zeitformat für normale Nachrichten.
     *
     * Beispiel: 1 Tag 3 Stunden 21 Minuten 5 Sekunden
     *
     */
    public String formatLong(long totalSeconds) {
        // Example: 133265 s gives 0 weeks, 1 day, 13 hours, 1 minute, 5 seconds, which is rendered
        // with the singular day, minute and second labels and the plural hour label.
        TimeParts parts = calculateParts(totalSeconds);
        List<String> values = new ArrayList<>();

        addLongPart(values, parts.weeks(), formatManager.getLongWeekSingular(), formatManager.getLongWeekPlural());
        addLongPart(values, parts.days(), formatManager.getLongDaySingular(), formatManager.getLongDayPlural());
        addLongPart(values, parts.hours(), formatManager.getLongHourSingular(), formatManager.getLongHourPlural());
        addLongPart(values, parts.minutes(), formatManager.getLongMinuteSingular(), formatManager.getLongMinutePlural());
        addLongPart(values, parts.seconds(), formatManager.getLongSecondSingular(), formatManager.getLongSecondPlural());

        // Zero or negative input leaves the list empty, so the configured zero text is used
        // instead of an empty string.
        if (values.isEmpty()) {
            return formatManager.getLongZero();
        }

        // Units always appear from largest to smallest, joined by the configured separator.
        return String.join(formatManager.getLongSeparator(), values);
    }

    /**
     * Erstellt ein kurzes Zeitformat.
     *
     * Beispiel: 1d 3h 21m 5s
     */
    public String formatShort(long totalSeconds) {
        TimeParts parts = calculateParts(totalSeconds);
        List<String> values = new ArrayList<>();

        // Short uses the same non-zero unit selection as long but glues each number directly to
        // its suffix without a space.
        addShortPart(values, parts.weeks(), formatManager.getShortWeeks());
        addShortPart(values, parts.days(), formatManager.getShortDays());
        addShortPart(values, parts.hours(), formatManager.getShortHours());
        addShortPart(values, parts.minutes(), formatManager.getShortMinutes());
        addShortPart(values, parts.seconds(), formatManager.getShortSeconds());

        if (values.isEmpty()) {
            return formatManager.getShortZero();
        }

        return String.join(formatManager.getShortSeparator(), values);
    }

    /**
     * Erstellt ein kompaktes Zeitformat.
     *
     * Beispiel: 1d 3h 21m
     *
     */
    public String formatCompact(long totalSeconds) {
        TimeParts parts = calculateParts(totalSeconds);
        List<String> values = new ArrayList<>();

        addShortPart(values, parts.weeks(), formatManager.getCompactWeeks());
        addShortPart(values, parts.days(), formatManager.getCompactDays());
        addShortPart(values, parts.hours(), formatManager.getCompactHours());
        addShortPart(values, parts.minutes(), formatManager.getCompactMinutes());
        addShortPart(values, parts.seconds(), formatManager.getCompactSeconds());

        if (values.isEmpty()) {
            return formatManager.getCompactZero();
        }

        // Keeps at most the configured number of leading units. For example, with a maximum of 2,
        // 133265 s keeps only the day and hour parts and drops minutes and seconds.
        int maxParts = Math.min(formatManager.getCompactMaxParts(), values.size());
        return String.join(formatManager.getCompactSeparator(), values.subList(0, maxParts));
    }

    /**
     * Erstellt ein digitales Zeitformat.
     *
     * Beispiel: 37:21:05
     *
     */
    public String formatDigital(long totalSeconds) {
        // Hours are not split into days. For example, 133265 s gives 37 hours, 1 minute and 5
        // seconds.
        long safeSeconds = Math.max(0L, totalSeconds);
        long hours = safeSeconds / SECONDS_PER_HOUR;
        long minutes = (safeSeconds % SECONDS_PER_HOUR) / SECONDS_PER_MINUTE;
        long seconds = safeSeconds % SECONDS_PER_MINUTE;

        String separator = formatManager.getDigitalSeparator();
        int minimumHourDigits = formatManager.getMinimumHourDigits();

        // Hours are zero-padded to the configured minimum width but can grow beyond it. Minutes
        // and seconds are always two digits.
        String formattedHours = String.format(Locale.ROOT, "%0" + minimumHourDigits + "d", hours);
        String formattedMinutes = String.format(Locale.ROOT, "%02d", minutes);
        String formattedSeconds = String.format(Locale.ROOT, "%02d", seconds);

        return formattedHours + separator + formattedMinutes + separator + formattedSeconds;
    }

    /**
     * Erstellt ein Rohformat in Sekunden.
     *
     * Beispiel: 133265s
     *
     */
    public String formatRaw(long totalSeconds) {
        long safeSeconds = Math.max(0L, totalSeconds);
        return safeSeconds + formatManager.getRawSuffix();
    }

    /**
     * Erstellt eine formatierte Spielzeit anhand eines formats-Namens.
     *
     * @param totalSeconds Spielzeit in Sekunden
     * @param format Zielformat
     * @return formatierte Spielzeit
     *
     */
    public String format(long totalSeconds, String format) {
        // A null or blank name falls back to the long format, the same as an unknown name.
        if (format == null || format.isBlank()) {
            return formatLong(totalSeconds);
        }

        // Names are matched case-insensitively using the root locale, so the result does not
        // depend on the server locale.
        return switch (format.toLowerCase(Locale.ROOT)) {
            case "long" -> formatLong(totalSeconds);
            case "short" -> formatShort(totalSeconds);
            case "compact" -> formatCompact(totalSeconds);
            case "digital" -> formatDigital(totalSeconds);
            case "raw" -> formatRaw(totalSeconds);
            default -> formatLong(totalSeconds);
        };
    }

    /**
     * Berechnet alle Zeiteinheiten aus der gesamten Sekundenanzahl.
     */
    private TimeParts calculateParts(long totalSeconds) {
        // Each step divides by a unit and keeps the remainder for the next smaller unit, so every
        // part except weeks stays below its unit's limit.
        long remaining = Math.max(0L, totalSeconds);

        long weeks = remaining / SECONDS_PER_WEEK;
        remaining %= SECONDS_PER_WEEK;

        long days = remaining / SECONDS_PER_DAY;
        remaining %= SECONDS_PER_DAY;

        long hours = remaining / SECONDS_PER_HOUR;
        remaining %= SECONDS_PER_HOUR;

        long minutes = remaining / SECONDS_PER_MINUTE;
        long seconds = remaining % SECONDS_PER_MINUTE;

        return new TimeParts(weeks, days, hours, minutes, seconds);
    }

    private void addLongPart(List<String> values, long value, String singular, String plural) {
        // Zero units are omitted, so 3600 s shows only the hour part.
        if (value <= 0L) {
            return;
        }

        // Only a value of exactly 1 takes the singular label.
        values.add(value + " " + (value == 1L ? singular : plural));
    }

    private void addShortPart(List<String> values, long value, String suffix) {
        if (value <= 0L) {
            return;
        }

        values.add(value + suffix);
    }

    private record TimeParts(long weeks, long days, long hours, long minutes, long seconds) {
    }
}
