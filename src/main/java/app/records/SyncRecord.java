/*
 * Holds six values fixed at construction (id, name, code, description, a numeric type and a string
 * value) and read back through getters. There is no setter, so a changed value needs a new
 * SyncRecord.
 */
package app.records;

public class SyncRecord {
    int id;
    String name;
    String code;
    String description;
    int type;
    String value;

    public SyncRecord(int id, String name, String code, String description, int type, String value) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.description = description;
        this.type = type;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
