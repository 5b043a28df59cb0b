/*
 * Turns an epoch-millisecond timestamp into text, using the date pattern from FormatManager and a
 * time zone read from the plugin config on every call. A fixed day-month-year pattern is used when
 * the configured pattern is rejected.
 */
package de.talrolia.util;

import de.talrolia.Main;
import de.talrolia.config.FormatManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class DateFormatter {

    private final Main plugin;
    private final FormatManager formatManager;

    public DateFormatter(Main plugin, FormatManager formatManager) {
        this.plugin = plugin;
        this.formatManager = formatManager;
    }

    public String format(long timestamp) {
        // Zero or negative timestamps are treated as unknown and return the configured placeholder
        // text.
        if (timestamp <= 0) {
            return formatManager.getUnknownDate();
        }

        String pattern = formatManager.getDateFormat();
        ZoneId zoneId = getZoneId();

        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern)
                    .withZone(zoneId);

            return formatter.format(Instant.ofEpochMilli(timestamp));
        } catch (IllegalArgumentException | DateTimeParseException exception) {
            plugin.getLogger().warning("Invalid date format '" + pattern + "' in formats.yml.");

            return createFallbackFormatter(zoneId).format(Instant.ofEpochMilli(timestamp));
        }
    }

    public ZoneId getZoneId() {
        // The config is reread on each call, so a changed timezone takes effect without rebuilding
        // the formatter.
        String configuredTimezone = plugin.getConfig().getString("display.timezone", "SYSTEM");

        // A blank value or "SYSTEM", in any letter case, selects the JVM default zone.
        if (configuredTimezone == null
                || configuredTimezone.isBlank()
                || configuredTimezone.equalsIgnoreCase("SYSTEM")) {
            return ZoneId.systemDefault();
        }

        try {
            return ZoneId.of(configuredTimezone);
        } catch (Exception exception) {
            plugin.getLogger().warning(
                    "Invalid timezone '" + configuredTimezone + "' in config.yml. Using the system timezone."
            );
            return ZoneId.systemDefault();
        }
    }

    private DateTimeFormatter createFallbackFormatter(ZoneId zoneId) {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(zoneId);
    }
}
