/*
 * Bean recording a completed push command: command id, command type id, a date string and two int
 * fields about sending to the server. equals and hashCode cover all five fields, and a null date
 * is allowed in both. toString prints them under labels that differ from the field names.
 */
package com.quavebex.entidades;

public class CompletedGcmTask {
    private String date;
    private int commandId;
    private int typeCommandId;
    private int sentToServer;
    private int sending;

    public void setDate(String date) { this.date = date; }
    public int getSending() { return sending; }
    public String getDate() { return date; }
    public void setTypeCommandId(int typeCommandId) { this.typeCommandId = typeCommandId; }
    public int getTypeCommandId() { return typeCommandId; }
    public int getSentToServer() { return sentToServer; }
    public void setSending(int sending) { this.sending = sending; }
    public void setCommandId(int commandId) { this.commandId = commandId; }
    public int getCommandId() { return commandId; }
    public void setSentToServer(int sentToServer) { this.sentToServer = sentToServer; }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (getClass() != object.getClass())
            return false;
        CompletedGcmTask other = (CompletedGcmTask) object;
        if (sentToServer != other.sentToServer)
            return false;
        if (sending != other.sending)
            return false;
        if (date == null) {
            if (other.date != null)
                return false;
        } else if (!date.equals(other.date))
            return false;
        if (commandId != other.commandId)
            return false;
        if (typeCommandId != other.typeCommandId)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hash starts at 1 and multiplies by 31 before adding each field, with a null date adding
        // 0; e.g. all fields zero or null give 31^5 = 28629151.
        final int prime = 31;
        int result = 1;
        result = prime * result + sentToServer;
        result = prime * result + sending;
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        result = prime * result + commandId;
        result = prime * result + typeCommandId;
        return result;
    }

    @Override
    public String toString() {
        // Label mapping: idTipoComandoGcm is typeCommandId, idComandoGcm is commandId,
        // enviadoServidor is sentToServer, enviandoServidor is sending, fechaNumerica is date.
        return "clsTareasGcmCompletadas [idTipoComandoGcm=" + typeCommandId
                + ", idComandoGcm=" + commandId
                + ", enviadoServidor=" + sentToServer
                + ", enviandoServidor=" + sending
                + ", fechaNumerica=" + date
                + "]";
    }
}
