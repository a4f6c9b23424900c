package com.brasanix.android;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads back what the code logged under a tag: Unity's stand-in logs each message it is sent. */
public class UnityLog {
    public static List<String> messages(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static List<String> sent() {
        return messages("Unity");
    }
}
