package com.pelnebex.shelflens;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The wines seen in this run, by slug. Recognizer fills it from the recognition server's cards;
 * the overlay, the list, the faces and the planogram read it.
 */
final class Catalog {

    private final Map<String, Wine> wines = new ConcurrentHashMap<>();

    static final class Wine {
        final String slug;
        volatile String name = "";
        volatile String producer, imageUrl, pageUrl, kind, sugar, region, grapes;
        volatile Double rating, alcohol;
        /** True once the server's card has been put. */
        volatile boolean siteLoaded;

        Wine(String slug) {
            this.slug = slug;
        }

        String kindLabel() {
            return kind == null ? "" : kind;
        }
    }

    /** The wine, or null for an unknown or null slug. */
    Wine get(String slug) {
        return slug == null ? null : wines.get(slug);
    }

    /** The wine for slug, created on first put; a card fills its fields. */
    Wine put(String slug, JSONObject card) {
        Wine wine = wines.computeIfAbsent(slug, Wine::new);
        if (card != null) {
            wine.name = card.optString("name");
            wine.producer = text(card, "producer");
            wine.imageUrl = text(card, "image_url");
            wine.pageUrl = text(card, "page_url");
            wine.kind = text(card, "kind");
            wine.sugar = text(card, "sugar");
            wine.region = text(card, "region");
            wine.grapes = text(card, "grapes");
            wine.rating = number(card, "rating");
            wine.alcohol = number(card, "alcohol");
            wine.siteLoaded = true;
        }
        return wine;
    }

    private static String text(JSONObject card, String key) {
        String value = card.isNull(key) ? "" : card.optString(key);
        return value.isEmpty() ? null : value;
    }

    private static Double number(JSONObject card, String key) {
        double value = card.optDouble(key);
        return Double.isNaN(value) ? null : value;
    }
}
