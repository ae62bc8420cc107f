/*
 * Stand-in for the catalog attributes library: a small replacement, written from its callers.
 */
package edu.harvard.cda.cscattributes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One catalog release as the server lists it.
 */
public class CSCRelease {
    private String fullName;
    private String name;
    private String description;
    private Date publicReleaseDate;
    private String version;
    private String databaseName;
    private boolean inProgress;

    public CSCRelease(String fullName, String name, String description, Date publicReleaseDate,
                      String version, String databaseName, boolean inProgress) {
        this.fullName = fullName;
        this.name = name;
        this.description = description;
        this.publicReleaseDate = publicReleaseDate;
        this.version = version;
        this.databaseName = databaseName;
        this.inProgress = inProgress;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * The release with the latest public release date; releases without a date are skipped.
     * Null when there is none.
     */
    public static CSCRelease getMostRecentRelease(List<CSCRelease> releases) {
        CSCRelease mostRecent = null;
        for (CSCRelease release : releases) {
            if (release.publicReleaseDate != null
                && (mostRecent == null || release.publicReleaseDate.after(mostRecent.publicReleaseDate)))
                mostRecent = release;
        }
        return mostRecent;
    }

    /** The releases that are not in progress. */
    public static List<CSCRelease> getPublishedReleases(List<CSCRelease> releases) {
        List<CSCRelease> published = new ArrayList<CSCRelease>();
        for (CSCRelease release : releases) {
            if (!release.inProgress)
                published.add(release);
        }
        return published;
    }

    /** The release in progress, or null. */
    public static CSCRelease getInProgressRelease(List<CSCRelease> releases) {
        for (CSCRelease release : releases) {
            if (release.inProgress)
                return release;
        }
        return null;
    }
}
