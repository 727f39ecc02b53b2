/*
 * Holds eight string fields set once by the constructor and read through getters, with no setters,
 * so a Profile does not change after construction. The constructor order is code, name, city,
 * phone, street, zone, email, notes; since all are Strings, swapped arguments still compile.
 */
package app.profile;

public class Profile {
    String code;
    String name;
    String city;
    String phone;
    String street;
    String zone;
    String email;
    String notes;

    public Profile(String code, String name, String city, String phone, String street, String zone, String email, String notes) {
        this.code = code;
        this.name = name;
        this.city = city;
        this.phone = phone;
        this.street = street;
        this.zone = zone;
        this.email = email;
        this.notes = notes;
    }

    public String getStreet() {
        return street;
    }

    public String getZone() {
        return zone;
    }

    public String getCode() {
        return code;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getNotes() {
        return notes;
    }
}
