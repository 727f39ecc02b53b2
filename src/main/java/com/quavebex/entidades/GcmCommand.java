/*
 * Serializable bean for a push command: type id, command id, completed and in-progress flags and a
 * date string. equals and hashCode cover all five fields and accept a null date.
 */
package com.quavebex.entidades;

import java.io.Serializable;

/**
 * With no explicit serialVersionUID, the serialization id is computed from the class structure, so
 * changing fields or methods makes earlier serialized forms unreadable.
 */
public class GcmCommand implements Serializable {

    private int typeId;
    private int commandId;
    private boolean completed;
    private boolean inProgress;
    private String date;

    public void setCompleted(boolean completed) { this.completed = completed; }
    public void setTypeId(int typeId) { this.typeId = typeId; }
    public int getTypeId() { return typeId; }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (getClass() != object.getClass())
            return false;
        GcmCommand other = (GcmCommand) object;
        if (date == null) {
            if (other.date != null)
                return false;
        } else if (!date.equals(other.date))
            return false;
        if (commandId != other.commandId)
            return false;
        if (typeId != other.typeId)
            return false;
        if (completed != other.completed)
            return false;
        if (inProgress != other.inProgress)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Booleans add 1231 or 1237, the values Boolean.hashCode uses; e.g. completed true changes
        // the final hash by 31*(1231-1237) = -186 compared with false.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        result = prime * result + commandId;
        result = prime * result + typeId;
        result = prime * result + (completed ? 1231 : 1237);
        result = prime * result + (inProgress ? 1231 : 1237);
        return result;
    }

    @Override
    public String toString() {
        // Label mapping: idTipoTareasGcm is typeId, tareaCompletada is completed, tareaEnCurso is
        // inProgress, idComandoGcm is commandId, fechaNumerica is date.
        return "MstComandoGcm [idTipoTareasGcm=" + typeId + ", tareaCompletada=" + completed + ", tareaEnCurso=" + inProgress + ", idComandoGcm=" + commandId
                + ", fechaNumerica=" + date + "]";
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public String getDate() { return date; }
    public int getCommandId() { return commandId; }

    public void setDate(String date) { this.date = date; }
}
