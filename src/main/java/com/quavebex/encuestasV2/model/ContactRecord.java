/*
 * Mutable public-field contact record with type, name and address details.
 */
package com.quavebex.encuestasV2.model;

public class ContactRecord {

    public int id;
    public int idType;
    public boolean active;
    public String name;
    public String address;
    public String email;
    public String phone;

    public ContactRecord() {
        // New records start inactive.
        active = false;
    }
}
