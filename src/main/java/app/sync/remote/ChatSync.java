/*
 * Exchanges chat messages with the remote chat service and keeps the local chat store in step.
 * downloadMessages fetches a user's messages, stores those whose IdMovil is not yet known, counts
 * the ones sent by others as new, broadcasts a refresh and starts ItServSendChatRecibido.
 * sendReceived reads the same list and sets received messages to status 2 through
 * updateChatStatus. sendChat posts one message, marks it sent with the server's FecNum, then
 * pushes messages still waiting through sendPendingChats. Every request method first calls
 * refreshSession with the given Context cast to appPedidos, and sends the encrypted userName,
 * userCode and authKey as s000 to s002.
 */
package app.sync.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.ItServSendChatRecibido;
import com.quavebex.entidades.pojo.FirebaseChat;

import java.util.ArrayList;
import java.util.List;

import logging.core.Logger;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSync extends SyncBase {

    private String chatPath;
    /**
     * Application used for DAO access, broadcasts and pushes. It is set only in the constructor
     * and is separate from the Context passed to each request method.
     */
    appPedidos app;

    public ChatSync(appPedidos app) {
        super(app);
        try {
            this.app = app;
            this.chatPath = companyId + "MSCChat/";
        } catch(Exception ex) {
            Logger.log(ex);
        }
    }

    /**
     * The reply is ignored, so true means only that no exception was thrown. On failure the error
     * reporter is reset and false is returned. A Context that is not an appPedidos fails the cast
     * and also gives false.
     */
    public boolean updateChatStatus(int IdMensaje, long Estado, Context context) {
        try {
            List<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
            refreshSession((appPedidos)context);
            parametros.add(new BasicNameValuePair("s000", settings.encrypt(userName)));
            parametros.add(new BasicNameValuePair("s001", settings.encrypt(userCode)));
            parametros.add(new BasicNameValuePair("s002", settings.encrypt(authKey)));
            parametros.add(new BasicNameValuePair("s003", String.valueOf(IdMensaje)));
            parametros.add(new BasicNameValuePair("s004", String.valueOf(Estado)));
            callWebService(chatPath,"GL_prcACTESTCHT_V2", parametros, "fnActualizaEstadoChat", Section.Chats);
            parametros.clear();
            return true;
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
            return false;
        }
    }

    /**
     * A message is marked sent only when the push returns true, so failed ones stay pending for
     * the next call. An exception is not caught here and reaches the caller.
     */
    public void sendPendingChats() {
        List<FirebaseChat> list = app.getChatDao().getPendingFirebase();
        for (FirebaseChat m : list) {
            if (app.pushFirebaseChat(m.getidRecibe(), m, m.getIdMovil(), "MstMensajes/")) {
                app.getChatDao().markSentToFirebase(m.getIdMovil(), 1);
            }
        }
    }

    /**
     * Returns the count of new messages, or 0 both when the reply is null and when anything
     * throws. An exception part way through keeps the messages already inserted but skips the
     * broadcast, the service start and the count.
     */
    public int downloadMessages(int UsRecibe, Context context) {
        try {
            List<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
            int NewChat = 0;
            refreshSession((appPedidos)context);
            parametros.add(new BasicNameValuePair("s000", settings.encrypt(userName)));
            parametros.add(new BasicNameValuePair("s001", settings.encrypt(userCode)));
            parametros.add(new BasicNameValuePair("s002", settings.encrypt(authKey)));
            parametros.add(new BasicNameValuePair("s003", String.valueOf(UsRecibe)));
            JSONObject oJson = callWebService(chatPath,"GL_fnGACHT_v3", parametros, "fnObtADatosChat", Section.Chats);
            parametros.clear();
            if (oJson != null) {
                JSONArray itemJSON_Mensajes = oJson.getJSONArray("Mensajes");
                if (Debug.isDebuggerConnected())
                    Debug.waitForDebugger();
                for (int j = 0; j < itemJSON_Mensajes.length(); ++j) {
                    JSONObject itemJSON_Mensaje;
                    // Messages whose IdMovil is already stored are skipped, so repeated downloads
                    // neither duplicate rows nor recount them. Example: three messages come back,
                    // one already stored, one sent by UsRecibe and one from another user. Only the
                    // last raises NewChat, giving 1.
                    if (app.getChatDao().exists((itemJSON_Mensaje = itemJSON_Mensajes.getJSONObject(j)).getString("IdMovil"))) continue;
                    // solo los mensajes recibidos de otro usuario cuentan como nuevos
                    int Nuevo;
                    if (UsRecibe == itemJSON_Mensaje.getInt("IdUsuarioEnvia")) {
                        Nuevo = 0;
                    } else {
                        ++NewChat;
                        Nuevo = 1;
                    }
                    // Both trailing 1 arguments are passed for every downloaded message.
                    app.getChatDao().insertIfAbsent(itemJSON_Mensaje.getString("IdMovil"), itemJSON_Mensaje.getInt("IdUsuarioRecibe"), itemJSON_Mensaje.getInt("IdUsuarioEnvia"), itemJSON_Mensaje.getString("Mensaje"), itemJSON_Mensaje.getString("Fecha"), itemJSON_Mensaje.getInt("Estado"), Nuevo, itemJSON_Mensaje.getString("FechaNumerica"), 1, 1);
                    // Each stored message is written to the error reporter's log with all its
                    // fields, the message text included.
                    AppComponents.errorReporter.writeLog(app.getApplicationContext(), "ChatSync", "fnObtADatosChat", "IdMovil: " + itemJSON_Mensaje.getString("IdMovil") +
                            " - IdUsuarioRecibe: " + String.valueOf(itemJSON_Mensaje.getInt("IdUsuarioRecibe"))  +
                            " - IdUsuarioEnvia: " + String.valueOf(itemJSON_Mensaje.getInt("IdUsuarioEnvia"))  +
                            " - Mensaje: " + itemJSON_Mensaje.getString("Mensaje")  +
                            " - Fecha: " + itemJSON_Mensaje.getString("Fecha")  +
                            " - Estado: " + String.valueOf(itemJSON_Mensaje.getInt("Estado"))  +
                            " - Nuevo: " + String.valueOf(Nuevo)  +
                            " - FechaNumerica: " + String.valueOf(itemJSON_Mensaje.getLong("FechaNumerica")) +
                            " itemJSON_IdMensaje: " + itemJSON_Mensaje.getString("IdMensaje"));
                }
                if (NewChat > 0) {
                    // New messages: the open chat (ChatFragment, slot 2 of "valores") and the contacts
                    // list reload; out of the chat screen a notification opens it.
                    app.sendBroadcast(new Intent("brcChatRefrescaListado").putExtra("valores", new int[]{0, 0, NewChat, 0}));
                    AppComponents.broadcasts.sendChatRefresh(app);
                    if (!appPedidos.chatVisible)
                        AppComponents.dialogs.notifyNewMessages(app);
                }
                // The service is started for every non-null reply, even when no message is new.
                Intent iServ = new Intent(app, ItServSendChatRecibido.class);
                app.getApplicationContext().startService(iServ);
                return NewChat;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The reply's first message decides the result. Listo equal to NODATA returns false and leaves
     * the message unmarked, and an empty array or a null reply throws and also returns false.
     */
    public boolean sendChat(String idmensaje, String mensaje, int idUsu, int idUsuRecibe, String fecha, Context context) {
        try {
            List<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
            refreshSession((appPedidos)context);
            parametros.add(new BasicNameValuePair("s000", settings.encrypt(userName)));
            parametros.add(new BasicNameValuePair("s001", settings.encrypt(userCode)));
            parametros.add(new BasicNameValuePair("s002", settings.encrypt(authKey)));
            parametros.add(new BasicNameValuePair("s003", String.valueOf(idUsu)));
            parametros.add(new BasicNameValuePair("s004", String.valueOf(idUsuRecibe)));
            parametros.add(new BasicNameValuePair("s005", mensaje));
            parametros.add(new BasicNameValuePair("s006", fecha));
            parametros.add(new BasicNameValuePair("s007", idmensaje));
            JSONObject oJson = callWebService(chatPath,"GL_prcINSCHT_V2", parametros, "fnSendChat", Section.Chats);
            parametros.clear();
            JSONArray itemJSON_Mensajes = oJson.getJSONArray("Mensajes");
            JSONObject itemJSON_Mensaje = itemJSON_Mensajes.getJSONObject(0);
            if (itemJSON_Mensaje.getString("Listo").equals("NODATA")) {
                return false;
            }
            // The local message is marked with the server's FecNum before pending pushes are
            // retried. If sendPendingChats throws, the message stays marked but the method returns
            // false.
            app.getChatDao().markSent(idmensaje, 1, itemJSON_Mensaje.getString("FecNum"));
            sendPendingChats();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports to the server that the user received these messages (ids are IdMovil): the user's
     * messages are read back to learn their server ids (IdMensaje), and each one of the list the
     * server still has as only sent (Estado 1) is set to received (Estado 2).
     */
    public void sendReceived(int idUsuario, List<String> received, Context context) {
        // A null or empty list returns before any request is made.
        if (received == null || received.isEmpty())
            return;
        try {
            List<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
            refreshSession((appPedidos)context);
            parametros.add(new BasicNameValuePair("s000", settings.encrypt(userName)));
            parametros.add(new BasicNameValuePair("s001", settings.encrypt(userCode)));
            parametros.add(new BasicNameValuePair("s002", settings.encrypt(authKey)));
            parametros.add(new BasicNameValuePair("s003", String.valueOf(idUsuario)));
            // Reuses the download function, but stores nothing locally.
            JSONObject oJson = callWebService(chatPath,"GL_fnGACHT_v3", parametros, "fnObtADatosChat", Section.Chats);
            if (oJson == null)
                return;
            JSONArray mensajes = oJson.getJSONArray("Mensajes");
            for (int i = 0; i < mensajes.length(); i++) {
                JSONObject mensaje = mensajes.getJSONObject(i);
                // Any Estado below 2 qualifies. Example: received holds [a, b] and the server
                // returns a (Estado 1), b (Estado 2) and c (Estado 1). Only a is updated. Each
                // match costs one updateChatStatus request, and its result is ignored.
                if (mensaje.getInt("IdUsuarioRecibe") == idUsuario && mensaje.getInt("Estado") < 2
                        && received.contains(mensaje.getString("IdMovil"))) {
                    updateChatStatus(mensaje.getInt("IdMensaje"), 2, context);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
