/*
 * Stores chat messages in the CHT table of a ChatDbHelper database and answers the reads the chat
 * screens and sync code need. The constructor opens a writable connection kept in db, and takes
 * the current user and a ChatSync sender from the context, which must be the appPedidos
 * application. Three flags drive the flow: nuevo marks unread messages, env is selected by
 * sendPending and set by markSent, and envFB is set by markSentToFirebase and read by
 * getPendingFirebase for rows already at env 1. Most reads go through query, which returns an
 * in-memory copy of the rows.
 */
package app.db;

import com.quavebex.corp.orders.DataRetentionPrefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.items.model.ItemRecord;
import com.quavebex.entidades.pojo.FirebaseChat;
import com.quavebex.entidades.pojo.MstChat;

import app.sync.remote.ChatSync;
import app.records.ContactRecord;
import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatDao {
    Context context;
    ChatDbHelper helper;
    /**
     * Opened once in the constructor and used by the update methods; query and several reads call
     * helper.getWritableDatabase again instead.
     */
    SQLiteDatabase db;
    appPedidos orders;
    /**
     * Reassigned by getConversation and replaced by getContacts with the user it is asked about.
     */
    ContactRecord session;
    ChatSync sender;

    /**
     * The cast throws ClassCastException unless the context is the appPedidos application object.
     */
    public ChatDao(Context pContext) {
        helper = new ChatDbHelper(pContext);
        db = helper.getWritableDatabase();
        context = pContext;
        orders = ((appPedidos) context);
        session = orders.getCurrentUser();
        sender = new ChatSync(orders);
    }

    public void insertIfAbsent(String pId, int pIdRec, int pIdEnv, String pMsg, String pFecha, int pEstado, int pNuevo, String pFechaLong, int pEnviado, int pEnviadoFirebase) {
        Cursor existingChat = null;
        try {
            // Existence is checked against the trimmed id, and the row is stored with that
            // trimmed id too. A null pId is logged and nothing is inserted.
            existingChat = db.rawQuery("Select _id from CHT where _id = ?", new String[] {pId.trim()});
            if (!existingChat.moveToFirst()) { // chat does not already exist:
                ContentValues values = new ContentValues();
                values.put("_id", pId.trim());
                values.put("idrec", pIdRec);
                values.put("idenv", pIdEnv);
                values.put("msg", pMsg);
                values.put("fec", pFecha);
                values.put("estado", pEstado);
                values.put("nuevo", pNuevo);
                values.put("fecnum", pFechaLong);
                values.put("env", pEnviado);
                values.put("envFB", pEnviadoFirebase);
                db.insert("CHT", null, values);
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (existingChat != null)
                existingChat.close();
        }
    }

    /**
     * Returns each message whose sender and receiver are both among the two ids, in either
     * direction, as MstChat objects; with no ORDER BY, row order is left to SQLite. Fields CHT
     * does not store get fixed placeholders, such as empty strings and coordinates "0". On a
     * failure the rows read so far are returned.
     */
    public List<MstChat> getConversation(int pIdEmpEnvia, int pIdEmpRecibe) {
        Cursor rs = null;
        List<MstChat> chats = new ArrayList<>();

        try {
            String sql = "Select _id, idrec, idenv, msg, fec, estado" +
                " from CHT " +
                "where (idenv=" + pIdEmpEnvia + " or idenv=" + pIdEmpRecibe + ") And (idrec=" + pIdEmpEnvia + " or idrec=" + pIdEmpRecibe + ") ";
            rs = query(sql);
            // Recuperar la informacion del resultset
            if (rs.moveToFirst()) {
                do {
                    MstChat valueMstChat = new MstChat();
                    valueMstChat.setId(rs.getString(rs.getColumnIndex("_id")));
                    valueMstChat.setIdChange("");
                    valueMstChat.setIdUsuarioRecibe(rs.getInt(rs.getColumnIndex("idrec")));
                    valueMstChat.setIdUsuarioEnvia(rs.getInt(rs.getColumnIndex("idenv")));
                    valueMstChat.setMensaje(rs.getString(rs.getColumnIndex("msg")));
                    valueMstChat.setUrlAdjunto("");
                    valueMstChat.setBase64Adjunto("");
                    valueMstChat.setFecha(rs.getString(rs.getColumnIndex("fec")));
                    valueMstChat.setLatitud("0");
                    valueMstChat.setLongitud("0");
                    valueMstChat.setEstado(rs.getInt(rs.getColumnIndex("estado")));
                    session = orders.getCurrentUser();
                    valueMstChat.setIdIconEstado(0);
                    chats.add(valueMstChat);
                } while (rs.moveToNext());  // Move to next row
            }
        }
        catch (Exception ex) {
            Logger.log(ex);
        } finally {
            if (rs != null)
                rs.close();
        }
        return chats;
    }

    /**
     * Runs pSql and copies every row, each column as its string form, into a MatrixCursor that the
     * caller must close. If rawQuery throws, the error is logged and null is returned; if copying
     * fails midway, the rows copied so far come back.
     */
    public Cursor query(String pSql) {
        Cursor rs = null;
        SQLiteDatabase db = null;
        MatrixCursor mc = null;
        String[] mColData;
        try {
            db = helper.getWritableDatabase();
            rs = db.rawQuery(pSql, null);
            // copy the rows into memory so the result outlives the database cursor
            mc = new MatrixCursor(rs.getColumnNames());
            mColData = new String[rs.getColumnCount()];
            if (rs.moveToFirst()) {
                do {
                    for (int iCols = 0; iCols < rs.getColumnCount(); iCols++)
                        mColData[iCols] = rs.getString(iCols);
                    mc.addRow(mColData);
                } while (rs.moveToNext());
            }
            rs.close();
        } catch (Exception ex) {
            Logger.log(ex);
        } finally {
            if (rs != null && !rs.isClosed())
                rs.close();
        }
        return mc;
    }

    /**
     * Two updates, one per direction, so the messages of both parties in the conversation end up
     * with nuevo 0.
     */
    public void markRead(int pIdEmpEnvia, int pIdEmpRecibe) {
        String sql = "UPDATE CHT Set nuevo = 0 where idenv=" + pIdEmpEnvia + " and idrec=" + pIdEmpRecibe;
        db.execSQL(sql);
        sql = "UPDATE CHT Set nuevo = 0 where idenv=" + pIdEmpRecibe + " and idrec=" + pIdEmpEnvia;
        db.execSQL(sql);
    }

    public long getLastTimestamp() {
        Cursor maxDate = null;
        long timestamp = 0l;
        try {
            // Returns 0 when no row qualifies; a NULL fecnum or the text null fails the <> test
            // and is skipped, and the largest remaining value is read back from its string form.
            maxDate = query("SELECT fecnum FROM CHT WHERE fecnum <> \"null\" ORDER BY fecnum DESC LIMIT 1");
            if (maxDate.moveToFirst()) {
                timestamp = maxDate.getLong(0);
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (maxDate != null)
                maxDate.close();
        }
        return timestamp;
    }


    public void markSent(String id,int env,String pFechaLong) {
        // Sets estado to 1 and env and fecnum to the given values; pFechaLong is inserted into the
        // SQL as written, so it must be a numeric literal, while id is bound.
        String sql = "UPDATE CHT Set estado=1, env = " + env + ", fecnum = "+pFechaLong+"  where  _id = ?";
        db.execSQL(sql, new Object[] {id});
    }

    /**
     * Uses the same two-party filter as getConversation, so the count matches that list's size
     * when both succeed.
     */
    public int countConversation(int pIdEmpEnvia, int pIdEmpRecibe) {
        Cursor rs = null;
        int cuantos = 0;
        try {
            String sql = "Select COUNT(_id)" +
                    " from CHT " +
                    "where (idenv=" + pIdEmpEnvia + " or idenv=" + pIdEmpRecibe + ") And (idrec=" + pIdEmpEnvia + " or idrec=" + pIdEmpRecibe + ")";
            rs = helper.getWritableDatabase().rawQuery(sql, null);
            // Recuperar la informacion del resultset
            if (rs.moveToFirst()) {
                cuantos = rs.getInt(0);
            }
        } catch (Exception ex) {
            Logger.log(ex);
        } finally {
            if (rs != null)
                rs.close();
        }
        return cuantos;
    }

    public void markSentToFirebase(String id,int envFB) {
        String sql = "UPDATE CHT Set  envFB = " + envFB + "  where  _id = ?";
        db.execSQL(sql, new Object[] {id});
    }

    /**
     * Sends the env = 0 messages one by one through ChatSync and stops at the first failure,
     * returning how many succeeded before it. Example: with five pending rows, if the third send
     * fails the result is 2 and the last two are not tried. This method does not update env
     * itself.
     */
    public int sendPending() {
        Cursor rs = null;
        int total = 0;
        try {
            String sql = "Select _id, msg, idenv, idrec, fec from CHT Where env = 0";
            rs = query(sql);
            // Recuperar la informacion del resultset
            if (rs.moveToFirst()) {
                do {
                    boolean sent = sender.sendChat(rs.getString(rs.getColumnIndex("_id")),
                    rs.getString(rs.getColumnIndex("msg")), rs.getInt(rs.getColumnIndex("idenv")), rs.getInt(rs.getColumnIndex("idrec")), rs.getString(rs.getColumnIndex("fec")),context);
                    if(sent){
                        total +=1;
                    }
                    else{
                        break;
                    }
                } while (rs.moveToNext());  // Move to next row
            }
        }
        catch (Exception ex) {
            Logger.log(ex);
        } finally {
            if (rs != null)
                rs.close();
        }
        return total;
    }

    /**
     * Lists messages with env = 1 and envFB = 0. Long.parseLong throws on a null or non-numeric
     * fecnum; that is logged and the rows read before it are returned.
     */
    public List<FirebaseChat> getPendingFirebase() {
        Cursor rs = null;
        List<FirebaseChat> chats = new ArrayList<>();

        try {
            String sql = "Select _id, idenv, idrec, msg, fec, fecnum" +
                    " from CHT " +
                    "where envFB=0 and env=1";
            rs = helper.getWritableDatabase().rawQuery(sql, null);
            // Recuperar la informacion del resultset
            if (rs.moveToFirst()) {
                do {
                    FirebaseChat chat = new FirebaseChat();
                    chat.setIdMovil(rs.getString(rs.getColumnIndex("_id")));
                    chat.setIdEnvia(rs.getInt(rs.getColumnIndex("idenv")));
                    chat.setIdRecibe(rs.getInt(rs.getColumnIndex("idrec")));
                    chat.setMensaje(rs.getString(rs.getColumnIndex("msg")));
                    chat.setFechaHora(rs.getString(rs.getColumnIndex("fec")));
                    chat.setFechaNumerica(Long.parseLong(rs.getString(rs.getColumnIndex("fecnum"))));
                    chats.add(chat);
                } while (rs.moveToNext());  // Move to next row
            }
        }
        catch (Exception ex) {
            Logger.log(ex);
        } finally {
            if (rs != null)
                rs.close();
        }
        return chats;
    }

    /**
     * Returns {count, date, message} for the chat with pIdEmpChat. With unread messages from the
     * partner to the current user, count is their number, date their largest fec and message the
     * unread text with the latest fec. Otherwise count stays "0" and date and text come from the
     * newest message in either direction by fecnum. Example: two unread messages give {"2", their
     * latest fec, its text}; an empty chat keeps the defaults.
     */
    public String[] getLastMessage(int pIdEmpActual, int pIdEmpChat) {
        String[] datos = new String[] {"0", "2016-01-01 00:00:00", ""};
        String sql;
        // total de mensajes sin leer
        sql = "Select count(_id), max(fec), (Select msg from CHT where idenv=" + pIdEmpChat + " And idrec=" + pIdEmpActual + " And nuevo = 1 Order by fec DESC LIMIT 1) from CHT where idenv=" + pIdEmpChat + " And idrec=" + pIdEmpActual + " And nuevo = 1";
        Cursor rs = null;
        try {
            rs = query(sql);
            if (rs.moveToFirst()) {
                datos[0] = rs.getString(0);
                if (Integer.valueOf(rs.getString(0)) > 0) {
                    datos[1] = rs.getString(1);
                    datos[2] = rs.getString(2);
                } else {
                    sql = "Select fec, msg from CHT where (idenv=" + pIdEmpChat + " And idrec=" + pIdEmpActual + ") Or (idenv=" + pIdEmpActual + " And idrec=" + pIdEmpChat + ")  Order by fecnum DESC";
                    Cursor rs1 = query(sql);
                    if (rs1.moveToFirst()) {
                        datos[1] = rs1.getString(0);
                        datos[2] = rs1.getString(1);
                    }
                    rs1.close();
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }  finally {
            if (rs != null)
                rs.close();
        }

        return datos;
    }

    /**
     * pIdMovil is bound as a parameter; a failure is logged and reported as false.
     */
    public boolean exists(String pIdMovil) {
        boolean result = false;
        Cursor c = null;
        try {
            c = helper.getWritableDatabase().rawQuery("SELECT 1 FROM CHT WHERE _id = ?", new String[] {pIdMovil});
            result = c.moveToFirst();
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * Counts messages with nuevo 1 addressed to pIdUsuario, parsing the count from the string
     * query returns.
     */
    public int countUnread(int pIdUsuario) {
        int cuantos = 0;
        Cursor rs = null;
        try {
            String sql = "Select count(_id) from CHT " +
                    "where nuevo=1 And idrec=" + pIdUsuario;
            rs = query(sql);
            if (rs.moveToFirst()) {
               cuantos = Integer.parseInt(rs.getString(0));
            }
            rs.close();
        }
        catch (Exception ex)
        {
            Logger.log(ex);
        } finally {
            if (rs != null)
                rs.close();
        }
        return cuantos;
    }

    /**
     * Builds the contact list: users with a conversation come first, newest conversation first,
     * then every other matching user by name. Each item carries the user's _id as priority and the
     * unread count, date and text from getLastMessage.
     */
    public ArrayList<ItemRecord> getContacts(int pIdUsuarioActual, String pFiltro) {
        ArrayList<ItemRecord> contactos = new ArrayList<>();
        Cursor rs = null;
        try {
            /* obtener lista de contactos */
            String unionCat = "", id;
            int prioridad = 0;
            // escape quotes so the filter cannot break out of the LIKE literal
            String filtro = pFiltro == null ? null : pFiltro.replace("'", "''");
            session = orders.getUserRepository().getUserById(pIdUsuarioActual);
            // One row per partner: the CASE takes the other party whether the current user sent or
            // received, and the ORDER BY on fecnum puts the latest conversation first.
            String sql2 = "SELECT CASE idenv WHEN " + pIdUsuarioActual + " THEN idrec ELSE idenv END Id, max(fecnum) FROM CHT " +
                    "Group By (CASE idenv WHEN " + pIdUsuarioActual + " THEN idrec ELSE idenv END) ORDER BY fecnum desc ";
            Cursor rs2 = query(sql2);
            if (rs2.moveToFirst()) {
                id = "";
                prioridad = 1;
                do {
                    id += String.valueOf(rs2.getInt(0)) + ",";

                    // USR is read through the user repository rather than this database, so each
                    // partner becomes its own SELECT with a literal id and rank RN instead of a
                    // join. Example: partners 7 then 4 give RN 1 for user 7 and RN 2 for user 4.
                    unionCat += "SELECT _id, nomc, " + prioridad + " AS RN FROM USR WHERE  nomc like '%" + filtro + "%'" +
                            "  AND _id = " + rs2.getInt(0) + " UNION ALL ";
                    prioridad++;
                } while (rs2.moveToNext());
                // The last SELECT takes the remaining matching users at the next rank; the id list
                // ends in a comma, so with partners 7 and 4 it reads NOT IN (7,4,0, current id).
                unionCat += " SELECT _id, nomc, " + prioridad + " AS RN FROM USR WHERE nomc like '%"+filtro+"%'  AND _id  NOT IN (" + id + "0, " + session.getId() + ") ORDER BY RN, nomc ASC";
                rs2.close();
            } else {
                prioridad = 1;
                // Without conversations this single SELECT lists every matching user at rank 1
                // except id 0 and the current user, sorted by name.
                unionCat += " SELECT _id, nomc, " + prioridad + " AS RN FROM USR WHERE nomc like '%"+filtro+"%'  AND _id  NOT IN (0, " + session.getId() + ") ORDER BY RN, nomc ASC";
                rs2.close();
            }
            rs = orders.getUserRepository().query(unionCat);
            if (rs.moveToFirst()) {
                do {
                    /* insertar contacto */
                    ItemRecord contacto = new ItemRecord();
                    contacto.setPriority(rs.getInt(0));
                    contacto.setSummary(rs.getString(1));
                    // Fetched through the application's ChatDao, which need not be this instance.
                    String[] ultimoMensaje = orders.getChatDao().getLastMessage(pIdUsuarioActual, rs.getInt(0));
                    contacto.setTotal(Integer.parseInt(ultimoMensaje[0]));
                    contacto.setUnit(ultimoMensaje[1]);
                    contacto.setExtra(ultimoMensaje[2]);
                    contactos.add(contacto);
                } while (rs.moveToNext()); // Move to next row
            }
            rs.close();
        }
        catch (Exception ex) {
            Logger.log(ex);
        } finally {
            if (rs != null)
                rs.close();
        }
        return contactos;
    }

    public void deleteOld(String pCurrentDate) {
        String sql;
        // Deletes messages with estado 1 whose fec lies more days before pCurrentDate than the
        // configured chat retention. Example: with 30 days, a message 31 days older goes and one
        // exactly 30 days older stays, as the test is strictly greater.
        sql = "DELETE FROM CHT WHERE (JulianDay('" + pCurrentDate + "') - JulianDay(fec)) >  "+(DataRetentionPrefs.getInstance(appPedidos.instance).getChatDays())+" And estado = 1 ";
        db.execSQL(sql);
    }


    /**
     * The ids (IdMovil) of the messages the session user received from other users, for
     * ItServSendChatRecibido to report them as received; empty without a session user.
     */
    public List<String> getReceivedMessages() {
        List<String> ids = new ArrayList<>();
        ContactRecord user = orders.getCurrentUser();
        if (user == null)
            return ids;
        Cursor rs = null;
        try {
            // The same id is bound twice, so messages the user sent to themselves are excluded.
            rs = db.rawQuery("Select _id from CHT where idrec = ? and idenv <> ?",
                    new String[]{String.valueOf(user.getId()), String.valueOf(user.getId())});
            if (rs.moveToFirst()) {
                do {
                    ids.add(rs.getString(0));
                } while (rs.moveToNext());
            }
        } catch (Exception ex) {
            Logger.log(ex);
        } finally {
            if (rs != null)
                rs.close();
        }
        return ids;
    }
}
