/*
 * Builds a fixed list of six job type labels and an id-keyed map of the same items when the class
 * loads, for code that needs them in order or by id.
 */
package nl.norrotor.jobtease.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static list of job type items.
 */
public class VacancyContent {

    /**
     * All items, in insertion order.
     */
    public static List<VacancyContent.Item> ITEMS = new ArrayList<VacancyContent.Item>();

    /**
     * The items, by ID.
     */
    public static Map<String, VacancyContent.Item> ITEM_MAP = new HashMap<String, VacancyContent.Item>();

    static {
        // The static block runs once, on first use of the class. Ids run from 1 to 6, and item 6
        // is a plain Item, so an instanceof JobTypeItem check excludes it.
        addItem(new JobTypeItem("1", "Bijbaantje"));
        addItem(new JobTypeItem("2", "Oproepkracht"));
        addItem(new JobTypeItem("3", "Part time"));
        addItem(new JobTypeItem("4", "Full time"));
        addItem(new JobTypeItem("5", "Stage"));
        addItem(new Item("6", "Vrijwilligerswerk"));
    }

    /**
     * Adds each item to both collections; a repeated id would appear twice in ITEMS but replace
     * the earlier entry in ITEM_MAP.
     */
    private static void addItem(VacancyContent.Item item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    /**
     * An item representing a piece of content.
     */
    public static class Item {
        public String id;
        public String content;

        public Item(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            // Returning the label means anything that prints an item shows its text, not its id.
            return content;
        }
    }

    public static class JobTypeItem extends VacancyContent.Item {
        public static String TYPE = "JobType";
        public String content;

        public JobTypeItem(String id, String content) {
            super(id, content);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
