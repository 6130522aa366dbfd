/*
 * Immutable pair of a user's id and email, both set once in the constructor and never changed.
 */
package com.ralsavia.reader.model;

/**
 * The signed-in user.
 */
public class User {

    private final String id;
    private final String email;

    public User(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
