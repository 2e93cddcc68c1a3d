/*
 * Collects the apps that can receive a plain-text share and an email share, keeping one entry per
 * package. It exposes them as a list of entries plus parallel label, icon and id arrays. The
 * constructor builds two sample send intents and asks the package manager which activities match
 * each. getShareActivities folds those results in order, plain text first and then email. Because
 * an earlier entry from the same package is removed before each add, a package handling both
 * intents ends up as a single EMAIL entry near the end. Callers may then insert custom entries
 * that carry their own id but no package or kind.
 */
package com.renbezo.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ShareCompat;
import android.util.Log;
import android.util.LogPrinter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ShareActivities implements Iterable<ShareActivities.ActivityEntry> {
    static final String TAG = "ShareActivities";

    /**
     * Records which query intent an entry was resolved from; custom entries leave it null.
     */
    public static enum Kind {
        EMAIL,
        PLAINTEXT
    }

    /**
     * For resolved entries, id is the hash of the activity class name, or of the package name when
     * that is absent. For custom entries, id is whatever the caller passed.
     */
    public static class ActivityEntry {
        public Kind kind;
        public String pkg;
        public CharSequence label;
        public Drawable icon;
        public int id;
    }

    /**
     * Null only when the constructor got no activity and nothing has been added since; every
     * public accessor checks for that case.
     */
    List<ActivityEntry> shareActivities;
    /**
     * Both intents serve only as query templates, and their MIME type decides which apps match.
     */
    Intent plainTextIntent;
    Intent mailIntent;

    /**
     * Set only when the constructor receives an activity. The lookup helpers read it directly, so
     * they depend on that having happened.
     */
    PackageManager pm;

    public ShareActivities(Activity activity) {
        if (activity != null) {
            pm = activity.getPackageManager();
            plainTextIntent = ShareCompat.IntentBuilder.from(activity)
                    .setType("text/plain")
                    .setText("http://example.org")
                    .getIntent();
            mailIntent = ShareCompat.IntentBuilder.from(activity)
                    .setType("message/rfc822")
                    .addEmailTo("test@example.org")
                    .setSubject("subject")
                    .setText("text")
                    .getIntent();

            // The kinds are processed in argument order, so email entries replace plain-text
            // entries from the same package.
            shareActivities = getShareActivities(Kind.PLAINTEXT, Kind.EMAIL);
        }
    }

    /**
     * Allows caller to add a custom UI element at the given position.
     *
     * @param atPosition
     * @param label
     * @param icon
     * @param id
     */
    public void add(int atPosition, CharSequence label, Drawable icon, int id) {
        // The list is created lazily for the no-activity case. atPosition must lie between 0 and
        // size inclusive, or LinkedList.add throws IndexOutOfBoundsException.
        if (shareActivities == null) {
            shareActivities = new LinkedList<ActivityEntry>();
        }
        ActivityEntry entry = new ActivityEntry();
        entry.label = label;
        entry.icon = icon;
        entry.id = id;
        // A custom entry has a null package, so removeActivitiesWithPackage and
        // findActivityWithPackage never match it.
        shareActivities.add(atPosition, entry);
    }

    /**
     * Allows caller to add custom UI element.
     *
     * @param label
     * @param icon
     * @param id
     */
    public void add(CharSequence label, Drawable icon, int id) {
        if (shareActivities == null) {
            shareActivities = new LinkedList<ActivityEntry>();
        }
        ActivityEntry entry = new ActivityEntry();
        entry.label = label;
        entry.icon = icon;
        entry.id = id;
        shareActivities.add(entry);
    }

    public int size() {
        return shareActivities != null ? shareActivities.size() : 0;
    }

    public Iterator<ActivityEntry> iterator() {
        // Returns an empty iterator when the constructor had no activity and nothing was added.
        return shareActivities != null ? shareActivities.iterator()
                : new LinkedList<ActivityEntry>().iterator();
    }

    /**
     * Returns null rather than throwing when the list is missing or the index is out of range.
     */
    public ActivityEntry get(int i) {
        return shareActivities != null && i >= 0 && i < shareActivities.size() ?
                shareActivities.get(i) : null;
    }

    /**
     * Returns null, not an empty array, when there is no list. Index i here, in getIcons and in
     * getIds describes the same entry, since all three walk the list in order.
     */
    public CharSequence[] getLabels() {
        CharSequence[] labels;
        if (shareActivities == null) {
            labels = null;
        } else {
            labels = new CharSequence[shareActivities.size()];
            int i = 0;
            for (ActivityEntry entry : shareActivities) {
                labels[i++] = entry.label;
            }
        }
        return labels;
    }

    public Drawable[] getIcons() {
        Drawable[] icons;
        if (shareActivities == null) {
            icons = null;
        } else {
            icons = new Drawable[shareActivities.size()];
            int i = 0;
            for (ActivityEntry entry : shareActivities) {
                icons[i++] = entry.icon;
            }
        }
        return icons;
    }

    public int[] getIds() {
        int[] ids;
        if (shareActivities == null) {
            ids = null;
        } else {
            ids = new int[shareActivities.size()];
            int i = 0;
            for (ActivityEntry entry : shareActivities) {
                ids[i++] = entry.id;
            }
        }
        return ids;
    }

    /**
     * A later kind's results displace earlier entries of the same package, so argument order
     * decides which kind survives.
     */
    List<ActivityEntry> getShareActivities(Kind ...kinds) {
        // Get the share activities we're interested in
        List<ActivityEntry> activities = new LinkedList<ActivityEntry>();

        for (Kind kind : kinds) {
            if (kind.equals(Kind.PLAINTEXT)) {
                appendActivities(activities, kind, plainTextIntent);
            } else if (kind.equals(Kind.EMAIL)) {
                appendActivities(activities, kind, mailIntent);
            }
        }

        return activities;
    }

    void appendActivities(List<ActivityEntry> shareActivities, Kind kind, Intent intent) {
        if (shareActivities != null && kind != null && intent != null) {
            List<ResolveInfo> resolveAvtivities = pm.queryIntentActivities(intent, 0);
            if (resolveAvtivities != null) {
                for (ResolveInfo ri : resolveAvtivities) {
                    ActivityEntry activity = create(kind, ri);
                    if (activity != null) {
                        // Removing before adding keeps one entry per package and moves it to the
                        // end. For example, [A plain, B plain] followed by an email match from A
                        // becomes [B plain, A email].
                        removeActivitiesWithPackage(activity.pkg, shareActivities);
                        shareActivities.add(activity);
                    }
                }
            }
        }
    }

    /**
     * Removes every entry with a matching package, not just the first. A null package leaves the
     * list untouched. The same list is returned.
     */
    List<ActivityEntry> removeActivitiesWithPackage(String pkg, List<ActivityEntry> shareActivities) {
        // Allows us to force only one entry per package
        if (pkg != null) {
            Iterator<ActivityEntry> itr = shareActivities.iterator();
            while (itr.hasNext()) {
                ActivityEntry entry = itr.next();
                if (pkg.equals(entry.pkg)) {
                    itr.remove();
                }
            }
        }
        return shareActivities;
    }

    /**
     * Find the index of an activity for the given package.
     * @param pkg
     * @return the index, or -1 if none is found
     */
    public int findActivityWithPackage(String pkg) {
        // Positions match those used by get and by the label, icon and id arrays.
        if (pkg != null && shareActivities != null) {
            int len = shareActivities.size();
            for (int i = 0; i < len; i++) {
                ActivityEntry existingActivity = shareActivities.get(i);
                if (pkg.equals(existingActivity.pkg)) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns null when the resolve result has no activity info, and appendActivities then skips
     * it.
     */
    public ActivityEntry create(Kind kind, ResolveInfo ri) {
        ActivityEntry entry;
        if (ri.activityInfo != null) {
            entry = new ActivityEntry();
            entry.kind = kind;
            entry.pkg = ri.activityInfo.packageName;
            entry.label = getLabelForActivity(pm, ri.activityInfo);
            entry.icon = getIconForActivity(pm, ri.activityInfo);
            entry.id = ri.activityInfo.name != null ? ri.activityInfo.name.hashCode() : entry.pkg.hashCode();
        } else {
            entry = null;
        }
        return entry;
    }

    /**
     * Label and icon are loaded from the owning application rather than the activity, so two
     * activities of one app show the same label and icon.
     */
    static CharSequence getLabelForActivity(PackageManager pm, ActivityInfo activityInfo) {
        return activityInfo != null && activityInfo.applicationInfo != null
                ? activityInfo.applicationInfo.loadLabel(pm) : null;
    }

    static Drawable getIconForActivity(PackageManager pm, ActivityInfo activityInfo) {
        return activityInfo != null && activityInfo.applicationInfo != null
                ? activityInfo.applicationInfo.loadIcon(pm) : null;
    }

    /**
     * Logs only the plain-text intent's matches, and does nothing when no package manager was set.
     */
    void debug_LogSendActivities() {
        if (pm != null) {
            Log.d(TAG, "ACTION_SEND:");
            List<ResolveInfo> resolveAvtivities = pm.queryIntentActivities(plainTextIntent, 0);
            for (ResolveInfo ri : resolveAvtivities) 	{
                ri.dump(new LogPrinter(Log.DEBUG, TAG), "\t");
            }
        }
    }
}
