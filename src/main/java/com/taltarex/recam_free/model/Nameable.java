/*
 * Holds one mutable name.
 */
package com.taltarex.recam_free.model;

public class Nameable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
