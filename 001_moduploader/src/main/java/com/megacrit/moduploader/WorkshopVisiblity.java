/*
 * Lists the accepted visibility words and checks a value against them. isValid only lowercases its
 * argument, so 'Public' passes but 'friends only' fails on the space. A null argument throws.
 */
package com.megacrit.moduploader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorkshopVisiblity {
    public static final String PRIVATE = "private";
    public static final String FRIENDS = "friends";
    public static final String FRIENDSONLY = "friendsonly";
    public static final String PUBLIC = "public";

    public static String[] getValues() {
        return new String[] { PRIVATE, FRIENDS, FRIENDSONLY, PUBLIC };
    }

    public static List<String> getValuesList() {
        return new ArrayList<>(Arrays.asList(WorkshopVisiblity.getValues()));
    }

    public static boolean isValid(String v) {
        List visibilityValues = WorkshopVisiblity.getValuesList();
        return visibilityValues.contains(v.toLowerCase());
    }
}
