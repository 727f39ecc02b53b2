package app.sync.remote;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;

import app.db.TaskRepository;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the tasks recorded on the device and pulls the user's tasks from the remote service into
 * TSK. Exceptions are logged and never reach the caller.
 */
public class TaskSync extends SyncBase {

    private String tasksPath;

    public TaskSync(appPedidos app) {
        super(app);
        this.tasksPath = companyId + "MSCTareas/";
    }

    /**
     * Envia una tarea al servidor; la tarea queda marcada como enviada (env 1) cuando el servidor
     * la acepta. The server keys the task by its idmovil, so a resend updates the same task.
     */
    public boolean sendTask(String usuario, String pass, String asn, int idpri, String fecini, String fecfin,
                            String desc, String fecavi, int per, int est, String idmovil, TaskRepository taskRepository) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            params.add(new BasicNameValuePair("t_str01", settings.encrypt(usuario)));
            params.add(new BasicNameValuePair("t_str02", settings.encrypt(pass)));
            params.add(new BasicNameValuePair("t_str03", asn));
            params.add(new BasicNameValuePair("t_str04", String.valueOf(idpri)));
            params.add(new BasicNameValuePair("t_str05", fecini));
            params.add(new BasicNameValuePair("t_str06", fecfin));
            params.add(new BasicNameValuePair("t_str07", desc));
            params.add(new BasicNameValuePair("t_str08", fecavi));
            params.add(new BasicNameValuePair("t_str09", String.valueOf(per)));
            params.add(new BasicNameValuePair("t_str10", String.valueOf(est)));
            params.add(new BasicNameValuePair("t_str11", idmovil));

            JSONObject oJson = callWebService(tasksPath, "prcTAREAINS", params, "sendTarea", Section.Tareas);
            if (oJson == null) {
                return false;
            }
            JSONArray result = oJson.getJSONArray("MstTareas");
            boolean ok = false;
            for (int i = 0; i < result.length(); i++) {
                if (result.getJSONObject(i).getString("key_").trim().equals("EXITO")) {
                    taskRepository.markSent(idmovil, 1);
                    ok = true;
                }
            }
            return ok;
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return false;
    }

    /**
     * Sincroniza las tareas del usuario modificadas en el servidor despues de lastVersion (fecnum)
     * y las guarda por idmovil. Returns false when the service did not answer or the reply could
     * not be read.
     */
    public boolean syncTasks(String usuario, String pass, long lastVersion, TaskRepository taskRepository) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            params.add(new BasicNameValuePair("t_str01", settings.encrypt(usuario)));
            params.add(new BasicNameValuePair("t_str02", settings.encrypt(pass)));
            params.add(new BasicNameValuePair("t_str03", String.valueOf(lastVersion)));

            JSONObject oJson = callWebService(tasksPath, "fnGTAREAS_1_5", params, "getTareas", Section.Tareas);
            if (oJson == null) {
                return false;
            }
            JSONArray tasks = oJson.getJSONArray("MstTareas");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject t = tasks.getJSONObject(i);
                taskRepository.saveTask(t.getString("asn"), t.getInt("idpri"), t.getString("pri"), t.getString("fecini"),
                        t.getString("fecfin"), t.getString("_desc"), t.getString("fecavi"), t.getInt("per"), t.getInt("idu"),
                        t.getInt("est"), t.getLong("fecnum"), t.getString("IdMovil"), 1);
            }
            return true;
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return false;
    }
}
