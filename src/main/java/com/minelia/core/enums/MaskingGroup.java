/*
 * Names the kinds of personal data that can be masked, each with a lower-case group name; NONE has
 * an empty one.
 */
package com.minelia.core.enums;

public enum MaskingGroup {
    MOBILE("mobile"),
    EMAIL("email"),
    ADDRESS("address"),
    NAME("name"),
    NONE("");

    private final String groupName;

    MaskingGroup(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
