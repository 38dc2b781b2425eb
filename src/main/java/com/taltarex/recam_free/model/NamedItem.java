/*
 * Pairs a fixed id with a display name. toString returns the name, so widgets that show items
 * through toString display the label.
 */
package com.taltarex.recam_free.model;

public class NamedItem {
    private Integer id;
    private String name;

    public NamedItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
