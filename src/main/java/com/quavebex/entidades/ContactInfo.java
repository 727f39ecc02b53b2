/*
 * Contact details fixed at construction and exposed only through getters.
 */
package com.quavebex.entidades;

public class ContactInfo {

    public String getPhone() { return phone; }
    public String getMobile() { return mobile; }
    public String getAddress() { return address; }
    public String getEmail() { return email; }
    public String getName() { return name; }

    private String address;
    private String email;
    private String mobile;
    private String name;
    private String phone;

    /**
     * Arguments after id run name, email, phone, mobile, address, which differs from the field
     * order, so callers must follow this signature; all are Strings.
     */
    public ContactInfo(String id, String name, String email,String phone, String mobile, String address) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.mobile = mobile;
        this.address = address;
    }
}
