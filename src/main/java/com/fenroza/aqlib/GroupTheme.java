package com.fenroza.aqlib;

import android.content.Context;

public class GroupTheme {
    public long GroupId;
    public String URI;
    public String ThemeName;
    public String IconName;

    public static GroupTheme create(long groupId, AppEntry theme, AppEntry icon) {
        return new GroupTheme(groupId, "package://" + theme.getPackageName(), theme.toString(), icon.toString());
    }

    public GroupTheme() {
    }

    public GroupTheme(long GroupId, String URI, String ThemeName, String IconName) {
        this.GroupId = GroupId;
        this.URI = URI;
        this.ThemeName = ThemeName;
        this.IconName = IconName;
    }

    public AppEntry getTheme(Context context) {
        String[] tokens = URI.split("//");
        return new AppEntry(context.getPackageManager(), tokens[1]);
    }

    public AppEntry getIcon(Context context) {
        return new AppEntry(context.getPackageManager(), context.getPackageName(), IconName, "group://" + GroupId, 0);
    }
}
