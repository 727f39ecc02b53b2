/*
 * Holds route data set once by the constructor and read through getters.
 */
package app.records;

public class RouteRecord {
    int id;
    int customerId;
    String name;
    String code;
    int status;
    int priority;
    String notes;

    /**
     * reference2, reference and reference3 are accepted but not stored. code is the sixth
     * argument, after two String references, so passing arguments by position needs care since the
     * Strings are interchangeable to the compiler.
     */
    public RouteRecord(int id, int customerId, String name, String reference2, String reference, String code, int status, int priority, String notes, int reference3) {
        this.id = id;
        this.customerId = customerId;
        this.name = name;
        this.code = code;
        this.status = status;
        this.priority = priority;
        this.notes = notes;
    }

    public int getStatus() {
        return status;
    }

    public int getId() {
        return id;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getPriority() {
        return priority;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }
}
