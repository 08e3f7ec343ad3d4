/*
 * Defines and accesses the "groups" SimpleDatabase. It has four tables: Groups holds titles, Apps
 * links package names to group ids, Permissions stores checked permission ids, and Themes holds
 * theme rows per group. All reads and writes go through the base class's addValues, updateValues,
 * removeValues and queryValues, and rows come back as ContentValues keyed by column name. The
 * table fields are assigned only in onCreateTables, so every accessor depends on it having run. A
 * positive group id marks an existing row, and getGroupId returns -1 for a title it cannot find.
 */
package com.fenroza.aqlib;

import android.content.ContentValues;
import android.content.Context;

import com.fenroza.simplestorage.SimpleDatabase;
import com.fenroza.simplestorage.SimpleDatabaseTable;

import java.util.ArrayList;
import java.util.List;

public class GroupsDatabase extends SimpleDatabase {

    private static final int DATABASE_VERSION = 3;

    private SimpleDatabaseTable tableGroups;
    private SimpleDatabaseTable tableApps;
    private SimpleDatabaseTable tablePermissions;
    private SimpleDatabaseTable tableThemes;

    public GroupsDatabase(Context context) {
        super(context, "groups", DATABASE_VERSION);
    }

    public boolean isOpened() {
        return mInitialized;
    }

    @Override
    public ArrayList<SimpleDatabaseTable> onCreateTables() {
        ArrayList<SimpleDatabaseTable> tables = new ArrayList<>();

        // No Id column is added to any table here, yet Id is read from query results and used as
        // the foreign-key target below.
        tableGroups = new SimpleDatabaseTable("Groups")
                .addField("Title", SimpleDatabaseTable.FieldType.String);

        tableApps = new SimpleDatabaseTable("Apps")
                .addField("PackageName", SimpleDatabaseTable.FieldType.String)
                .addField("GroupId", SimpleDatabaseTable.FieldType.Integer)
                .addForeignKey("GroupId", "Groups", "Id");

        tablePermissions = new SimpleDatabaseTable("Permissions")
                .addField("PermissionId", SimpleDatabaseTable.FieldType.Integer);

        tableThemes = new SimpleDatabaseTable("Themes")
                .addField("GroupId", SimpleDatabaseTable.FieldType.Integer)
                .addField("URI", SimpleDatabaseTable.FieldType.String)
                .addField("ThemeName", SimpleDatabaseTable.FieldType.String)
                .addField("IconName", SimpleDatabaseTable.FieldType.String)
                .addForeignKey("GroupId", "Groups", "Id");

        tables.add(tableGroups);
        tables.add(tableApps);
        tables.add(tablePermissions);
        tables.add(tableThemes);

        return tables;
    }

    /**
     * Stores one row per entry whose Checked flag is set and skips unchecked entries. Existing
     * rows stay, so to replace the stored set, removeAllPermissions must be called first, or the
     * ids pile up.
     */
    public void addPermissions(ArrayList<PermissionData> permissions) {
        ContentValues values = new ContentValues();
        for (PermissionData permission: permissions) {
            if (permission.Checked) {
                values.clear();
                values.put("PermissionId", permission.Id);
                addValues(tablePermissions, values);
            }
        }
    }

    public void removeAllPermissions() {
        // Passes an empty where clause and no args. getPermissions then falls back to ALL when no
        // rows remain.
        removeValues(tablePermissions, "", null);
    }

    public List<Integer> getPermissions() {
        List<Integer> permissions = new ArrayList<>();

        List<ContentValues> values = queryValues(tablePermissions, null, null, null);
        for (ContentValues v : values) {
            if (v.containsKey("PermissionId")) {
                int permission = v.getAsInteger("PermissionId");
                permissions.add(permission);
            }
        }

        // An empty table gives a list holding only PermissionData.ALL, so callers never get an
        // empty list.
        if (permissions.size() < 1) {
            // there must be at least one permission
            permissions.add(PermissionData.ALL);
        }

        return permissions;
    }

    public long addGroup(String title) {
        ContentValues values = new ContentValues();
        values.put("Title", title);
        return addValues(tableGroups, values);
    }

    public void removeGroup(String title) {
        // Deleting by title first removes that group's Apps rows, then the Groups rows with that
        // title. If the title is unknown, getGroupId returns -1 and only the title delete runs.
        // Themes rows are left as they are.
        long id = getGroupId(title);
        if (id > 0) {
            removeValues(tableApps, "GroupId=?", new String[]{""+id});
        }
        removeValues(tableGroups, "Title=?", new String[]{title});
    }

    public void removeGroup(long id) {
        // Unlike the title overload, this deletes only the Groups row and leaves its Apps and
        // Themes rows.
        removeValues(tableGroups, "Id=?", new String[]{""+id});
    }

    public long updateGroup(long id, String title) {
        // A positive id updates that row's title; any other id inserts a new row. For example,
        // updateGroup(0, "Work") returns the new id from addGroup, while updateGroup(5, "Work")
        // returns 5.
        if (id > 0) {
            ContentValues values = new ContentValues();
            values.put("Title", title);
            updateValues(tableGroups, values, "Id=?", new String[]{"" + id});
        } else {
            id = addGroup(title);
        }
        return id;
    }

    public long addApp(long groupId, String packageName) {
        ContentValues values = new ContentValues();
        values.put("GroupId", groupId);
        values.put("PackageName", packageName);
        return addValues(tableApps, values);
    }

    public List<GroupData> getGroups() {
        List<GroupData> groups = new ArrayList<>();

        // Ordered by Title; rows without a Title are skipped.
        List<ContentValues> values = queryValues(tableGroups, null, null, "Title");
        for (ContentValues v : values) {
            if (v.containsKey("Title")) {
                long id = v.getAsLong("Id");
                String title = v.getAsString("Title");
                groups.add(new GroupData(id, title));
            }
        }

        return groups;
    }

    public GroupData getGroup(long groupId) {
        GroupData data = null;

        // The id goes in as a quoted literal. The method returns null when no row matches.
        String sqlWhere = "Id='" + groupId + "'";

        List<ContentValues> values = queryValues(tableGroups, sqlWhere, null, null);
        if (values.size() > 0) {
            ContentValues v = values.get(0);
            if (v.containsKey("Id")) {
                long id = v.getAsLong("Id");
                String title = v.getAsString("Title");
                data = new GroupData(id, title);
            }
        }

        return data;
    }

    public long getGroupId(String title) {
        // fix string
        String sqlWhere = "Title='" + title.replaceAll("'", "''") + "'";

        List<ContentValues> values = queryValues(tableGroups, sqlWhere, null, null);
        if (values.size() > 0) {
            ContentValues v = values.get(0);
            if (v.containsKey("Id")) {
                Number id = (Number) v.get("Id");
                // Reads Id as a Number and narrows it to int before it widens back to the long
                // return type.
                return id.intValue();
            }
        }

        // group not found
        return -1;
    }

    /**
     * Returns an empty string rather than null when no group has this id.
     */
    public String getGroupTitle(long groupId) {
        String sqlWhere = "Id='" + groupId + "'";

        List<ContentValues> values = queryValues(tableGroups, sqlWhere, null, null);
        if (values.size() > 0) {
            ContentValues v = values.get(0);
            if (v.containsKey("Title")) {
                return (String) v.get("Title");
            }
        }

        // group not found
        return "";
    }

    public ArrayList<String> getApps(String groupTitle) {
        // The subquery matches every group with this title, so groups that share a title pool
        // their apps.
        String sqlWhere = "GroupId IN (SELECT Id FROM Groups WHERE Title='" + groupTitle.replaceAll("'", "''") + "')";
        return getAppsFromSql(sqlWhere);
    }

    public ArrayList<String> getApps(long groupId) {
        String sqlWhere = "GroupId='" + groupId + "'";
        return getAppsFromSql(sqlWhere);
    }

    /**
     * Both getApps overloads use this. Order follows the query result, duplicates are kept, and
     * rows without PackageName are skipped.
     */
    private ArrayList<String> getAppsFromSql(String sqlWhere) {
        ArrayList<String> apps = new ArrayList<>();

        List<ContentValues> values = queryValues(tableApps, sqlWhere, null, null);
        for (ContentValues v : values) {
            if (v.containsKey("PackageName")) {
                String packageName = (String) v.get("PackageName");
                apps.add(packageName);
            }
        }

        return apps;
    }

    public void removeApps(long groupId) {
        // Ids of 0 or below are ignored, so a not-found -1 from getGroupId deletes nothing.
        if (groupId > 0) {
            removeValues(tableApps, "GroupId=?", new String[]{"" + groupId});
        }
    }

    public boolean isAppInGroup(String packageName, long groupId) {
        boolean bExisting = false;

        // Binds both values as arguments and reports true if at least one matching row exists.
        List<ContentValues> values = queryValues(tableApps, "GroupId=? AND PackageName=?",
                new String[]{""+groupId, packageName}, null);
        if (values.size() > 0) {
            bExisting = true;
        }

        return bExisting;
    }

    public boolean isThemeExisting(long groupId) {
        boolean bExisting = false;

        List<ContentValues> values = queryValues(tableThemes,
                "GroupId=?", new String[]{"" + groupId}, null);
        if (values.size() > 0) {
            bExisting = true;
        }

        return bExisting;
    }

    /**
     * Uses only the first matching row, and returns null when the group has no theme or the row
     * lacks Id.
     */
    public GroupTheme getTheme(long groupId) {
        GroupTheme theme = null;

        String sqlWhere = "GroupId='" + groupId + "'";

        List<ContentValues> values = queryValues(tableThemes, sqlWhere, null, null);
        if (values.size() > 0) {
            ContentValues v = values.get(0);
            if (v.containsKey("Id")) {
                String URI = v.getAsString("URI");
                String ThemeName = v.getAsString("ThemeName");
                String IconName = v.getAsString("IconName");
                theme = new GroupTheme(groupId, URI, ThemeName, IconName);
            }
        }

        return theme;
    }

    public long addTheme(long groupId, GroupTheme groupTheme) {
        ContentValues values = new ContentValues();
        values.put("GroupId", groupId);
        values.put("URI", groupTheme.URI);
        values.put("ThemeName", groupTheme.ThemeName);
        values.put("IconName", groupTheme.IconName);
        return addValues(tableThemes, values);
    }

    public long updateTheme(long groupId, GroupTheme groupTheme) {
        // Updates the row when a theme exists for the group, or inserts one otherwise. The return
        // value differs by path: the group id after an update, the new Themes row id after an
        // insert.
        if (isThemeExisting(groupId)) {
            ContentValues values = new ContentValues();
            values.put("URI", groupTheme.URI);
            values.put("ThemeName", groupTheme.ThemeName);
            values.put("IconName", groupTheme.IconName);
            updateValues(tableThemes, values, "GroupId=?", new String[]{""+groupId});
        } else {
            groupId = addTheme(groupId, groupTheme);
        }
        return groupId;
    }

    public void removeTheme(long groupId) {
        // Ids of 0 or below are ignored, as in removeApps.
        if (groupId > 0) {
            removeValues(tableThemes, "GroupId=?", new String[]{""+groupId});
        }
    }
}
