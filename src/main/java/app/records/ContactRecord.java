/*
 * Holds contact data set once by the constructor and read back through getters.
 */
package app.records;

public class ContactRecord {
    int id;
    String name;
    String phone;
    String email;
    int type;
    int state;
    int priority;

    /**
     * Ten arguments are accepted but only seven are kept; places, customerId and orderId are not
     * stored.
     */
    public ContactRecord(int id, String name, String phone, String notes, int type, int state, String places, int priority, int customerId, int orderId) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        // The notes argument is what getEmail returns, so callers must pass the email in this
        // position.
        this.email = notes;
        this.type = type;
        this.state = state;
        this.priority = priority;
    }

    public String getPhone() {
        return phone;
    }

    public int getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
