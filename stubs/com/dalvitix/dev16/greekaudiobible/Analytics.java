package com.dalvitix.dev16.greekaudiobible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the analytics service. It sends nothing: it keeps the events it is given, in order,
 * so that a test can see them.
 */
public final class Analytics {

    /** Each event as "event category/action/label" or "action category/action/label". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private Analytics() {
    }

    /** An event of a screen, labelled with the screen (for example a track played). */
    public static void logEvent(String category, String action, String label) {
        events.add("event " + category + "/" + action + "/" + label);
    }

    /** An action's outcome (for example the track info shown). */
    public static void logAction(String category, String action, String label) {
        events.add("action " + category + "/" + action + "/" + label);
    }
}
