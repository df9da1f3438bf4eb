/*
 * Holds a category id and display name with no setters; toString returns the name, so ArrayAdapter
 * rows show it.
 */
package com.mobile.bizo.tattoolibrary.social;

public class UsersContentCategory {
    private int id;
    private String name;

    public UsersContentCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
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
