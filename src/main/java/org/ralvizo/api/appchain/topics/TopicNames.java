/*
 * Checks topic names and expands a topic into itself and its dotted parents, which is the order in
 * which policy entries are looked up.
 */
package org.ralvizo.api.appchain.topics;

import java.util.ArrayList;
import java.util.List;

public final class TopicNames {

    private TopicNames() {
    }

    public static boolean isValidTopic(String topic) {
        return topic != null && topic.matches("[a-z0-9_-]+(\\.[a-z0-9_-]+)*");
    }

    /**
     * The topic, then each parent, most specific first: a.b.c gives [a.b.c, a.b, a].
     */
    public static List<String> applicableNames(String topic) {
        List<String> names = new ArrayList<>();
        // Each pass cuts the name at its last dot, and the loop stops after adding a name with no
        // dot, so a topic without dots gives a one-element list.
        for (String name = topic; ; name = name.substring(0, name.lastIndexOf('.'))) {
            names.add(name);
            if (name.indexOf('.') < 0) {
                return names;
            }
        }
    }
}
