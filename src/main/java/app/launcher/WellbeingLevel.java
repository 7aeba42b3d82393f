/*
 * Defines each level's label, description and limits; minute values are turned into milliseconds
 * in the constructor, while breakSpacing and restAfter are kept as given. The daily limit falls
 * from 60 to 45 to 30 minutes as the level rises, and only HIGH has an overnight value of zero.
 */
package app.launcher;

/** The three wellbeing levels the settings chooser offers. */
public enum WellbeingLevel {

    LOW("Low", "60 min of social media a day, gentle reminders", 60, 15, 5, 30, 5),
    MEDIUM("Medium", "45 min a day, regular breaks, calmer evenings", 45, 10, 10, 60, 2),
    HIGH("High", "30 min a day, social apps rest after that and overnight", 30, 5, 15, 30, 0);

    public final String label;
    public final String description;
    public final long limitMillis;
    public final long reminderMillis;
    public final int breakSpacing;
    public final int restAfter;
    public final long overnightMillis;

    WellbeingLevel(String label, String description, int limitMinutes, int reminderMinutes,
            int breakSpacing, int restAfter, int overnightMinutes) {
        this.label = label;
        this.description = description;
        // E.g. LOW: 60 × 60,000 = 3,600,000 ms; the long literal makes the product a long.
        this.limitMillis = limitMinutes * 60_000L;
        this.reminderMillis = reminderMinutes * 60_000L;
        this.breakSpacing = breakSpacing;
        this.restAfter = restAfter;
        this.overnightMillis = overnightMinutes * 60_000L;
    }
}
