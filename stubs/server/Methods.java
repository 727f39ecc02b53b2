/*
 * Stand-in for the app's backend server, which can't be had here: the table of web methods.
 * The app POSTs its name/value pairs (t_str00.., str00.., s000..) as one JSON object to
 * <base>/<Folder>/<method>; the method is the last path segment. The answer is
 * {"<method>Result": "<json text>"} (SupervisorSync's methods unwrapped), built from the tables of
 * StubServer; uploads go into those tables and show in later downloads. Fields the app encrypts
 * are read with app.codec.AesCipher. Activation, device status, the subscription package and the
 * login REST calls always refuse. Fields are read as the app's callers fill them: where a client
 * method's parameter names don't match what its callers pass (OrdersSync.sendOrder,
 * AccountSync.sendCuentaRetornaId / syncCatCuentas, AppointmentSync.sendCitaUpdate, ...), the
 * position decides.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Methods {

    /** SupervisorSync calls these with the wrapping flag false: the object is the whole body. */
    private static final Set<String> UNWRAPPED = Set.of("getMetas_1_07_002", "getUbicacionUsuario_1_07_002",
            "sendUbicacionUsuario_1_07_002", "getCumplimientoMetasModulo_1_07_002");
    /** Letters of prcOBTCIT rows (AppointmentSync.downloadCitas) and the CITAS field each carries. */
    private static final String[][] CITA_KEYS = {{"b", "idcont"}, {"c", "cont"}, {"d", "asn"}, {"e", "lug"},
            {"z", "fecprog"}, {"f", "fecini"}, {"g", "fecfin"}, {"j", "_desc"}, {"n", "idtipvis"}, {"o", "tipvis"},
            {"p", "idtipvisniv2"}, {"q", "tipvisniv2"}, {"r", "lnnueva"}, {"s", "lnportacion"}, {"t", "idtipvisniv3"},
            {"u", "tipvisniv3"}, {"w", "idu"}, {"h", "idpri"}, {"i", "pri"}, {"k", "fecavi"}, {"l", "per"},
            {"m", "est"}, {"x", "IdMovil"}, {"v", "notas"}, {"y", "fecnum"}};
    private static final Set<String> NUMERIC = Set.of("idcont", "idpri", "per", "est", "idcdd", "idsreg", "idsector", "idtc");
    private static final double SPEED_MS = 40 / 3.6; // route map: 40 km/h in town
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US);

    private final StubServer db;
    private final Map<String, Function<Req, Object>> handlers = new HashMap<>();

    Methods(StubServer db) {
        this.db = db;
        // MSCGeneral/ (ServerSyncTask)
        on("prcACTCOMGCMMOV", this::ackCommands);
        on("fnCVRSNAPP_V2", r -> o("MstVersion", sel("VERSIONES", v -> L(v, "IdAplicacion") == r.n("t_str01"),
                v -> v.addProperty("UrlArchivo", url(r, S(v, "UrlArchivo"))))));
        on("getConfRestriccionEventos_1_07_000", this::moduleActions);
        on("ped_fCESTDISP", this::deviceStatus);
        on("GL_prcOH", r -> LocalDateTime.now().format(US_DATE)); // SyncRunner.syncStoreCode: convertUsDateTime
        on("getModuloMovil_1_06_000", this::modulesMenu);
        on("ped_fCUSR_1_5", this::users);
        on("fnGETCOUNTREG", this::count);
        on("fnGETCOUNTREG_V2", this::countV2);
        on("ped_fCCATINI_1_5", this::parameters);
        on("fnIHSTIO", r -> o("HstUsuario", a(o("key_", "EXITO", "_id", add("HIST_SESION", "_id", o("IdUsuario", r.n("t_str00"),
                "Tipo", r.s("t_str01"), "Dispositivo", r.dec("t_str02"), "Verificado", r.s("t_str03").equals("true"), "Fecha", now())).get("_id")))));
        on("getEtiquetas", this::labels);
        on("InsHistInst_1_06_000", this::installLog);
        // MSCClientes/ (AccountSync)
        on("ped_fCSECECO_1_5", r -> o("Data", catalog(r, "SECTORES", "fechainsmod", r.n("t_str03"))));
        on("ped_fCCATCNTS_1_5", this::accountCatalogs);
        on("ped_fDR", this::routePlan);
        on("ped_fCCNTAS_V2", this::accounts);
        on("ped_fICNTAS_V2", r -> saveAccount(r, true));
        on("ped_fACNTAS_V2", r -> saveAccount(r, false));
        on("fnGETCRT", this::receivables);
        on("fnGETSUC", r -> o("MstClienteSucursal", sel("SUCURSALES",
                s -> accountIds(who(r)).contains(L(s, "IdCuenta")) && L(s, "FechaNum") > r.n("t_str03"))));
        // MSCActividades/ (ActivitySync)
        on("fnGACTALL_1_5", this::activities);
        on("prcACTMAILINS", r -> saveActivity(r, "EMAILS", "MstActEmail", true));
        on("prcACTMAILUPD", r -> saveActivity(r, "EMAILS", "MstActEmail", false));
        on("prcACTCALLINS", r -> saveActivity(r, "LLAMADAS", "MstActLlamar", true));
        on("prcACTCALLUPD", r -> saveActivity(r, "LLAMADAS", "MstActLlamar", false));
        // MSCTareas/ (TaskSync)
        on("prcTAREAINS", this::saveTask);
        on("fnGTAREAS_1_5", r -> o("MstTareas", sel("TAREAS", t -> L(t, "idu") == uid(who(r)) && L(t, "fecnum") > r.n("t_str03"))));
        // MSCCitas/Citas/ (AppointmentSync)
        on("prcOBTCIT", this::appointments);
        on("prcCITINS_1_05_006", this::saveAppointment);
        on("ped_fCTIPVIS_1_5", r -> o("Data", catalog(r, "TIPOS_VISITA", "fechanum", r.n("t_str03"))));
        on("ped_fCTIPVISNIV2_1_5", r -> o("Data", catalog(r, "TIPOS_VISITA_NIV2", "fechanum", r.n("t_str03"))));
        on("ped_fCTIPVISNIV3_1_5", r -> o("Data", catalog(r, "TIPOS_VISITA_NIV3", "fechanum", r.n("t_str03"))));
        // MSCChat/ (ChatSync)
        on("GL_fnGACHT_v3", r -> o("Mensajes", who(r) == null ? new JsonArray()
                : sel("MENSAJES", m -> L(m, "IdUsuarioRecibe") == r.n("s003") || L(m, "IdUsuarioEnvia") == r.n("s003"))));
        on("GL_prcINSCHT_V2", this::sendChat);
        on("GL_prcACTESTCHT_V2", this::chatStatus);
        // MSCContactos/ (ContactSender), MSCErrores/ (ErrorReporter)
        on("ped_fICONT", r -> saveContact(r, true));
        on("ped_fACONT", r -> saveContact(r, false));
        on("fIERR", this::saveError);
        // MSCGeolocalizacion/ (GeoSyncClient)
        on("ped_fCCGCM", r -> o("Comandos", sel("COMANDOS", c -> L(c, "IdUsuario") == uid(who(r)) && L(c, "Estado") == 0
                && (r.n("t_str03") <= 0 || L(c, "IdFuncion") == r.n("t_str03")))));
        on("GL_fnGIM", this::sqliteId);
        on("ped_fIINT", this::interrogation);
        on("GL_fnGGR", this::geoRoutes);
        on("GL_prcIER", r -> o("COO", a(o("Listo", add("GEOFOTOS", "_id", o("IdUsuario", uid(who(r)), "Ruta", r.s("s003"),
                "Nombre", r.s("s004"), "Codigo", r.s("s005"), "Descripcion", r.s("s006"), "Tipo", r.n("s007"), "Valor", r.s("s008"),
                "Archivo", file(r.s("s003")) != null, "Fecha", now())).get("_id").getAsString()))));
        on("GL_fnGHOR_1_008", this::schedules);
        // as SyncRunner.syncAlerts fills it from a DAT row: s001 lat, s002 idusr, s003 lng, s004 the event (4), s006 fechahora
        on("GL_prcILLSPD", r -> o("result", a(o("Listo", add("ALERTAS", "_id", o("Dispositivo", r.dec("s005"), "Latitud", r.s("s001"),
                "IdUsuario", r.n("s002"), "Longitud", r.s("s003"), "IdEvento", r.n("s004"), "Fecha", r.s("s006"),
                "s007", r.s("s007"), "s008", r.s("s008"))).get("_id").getAsString()))));
        on("InsHstKilometrajeUsuario_1_08_000", this::mileage);
        // MSCGeocercas/ (GeofenceSync)
        on("getGeocercasUsuario_1_07_000", this::geofences);
        on("setEntSalGeocerca_1_07_000", this::geofenceTransition);
        // MSCPedidos/ (OrdersSync)
        on("ped_fnGALMsV2", this::warehouses);
        on("ped_fCDESC_1_5", this::discounts);
        on("fnGETLISTPREC", this::priceLists);
        on("ped_fCPEDDSALM_1_5", this::orders);
        on("ped_fAPEDDS_V6", this::saveOrder);
        on("fnINSPAGO", this::payment);
        on("getPedidoTotal", this::orderTotals);
        // MSCProductos/ (ProductSync)
        on("ped_fnGPRDTSALM_1_06_003", this::products);
        on("fnGETDESCPRD", r -> o("MstDescuentosProductos", sel("DESCUENTOS_PRODUCTOS", d -> L(d, "FechaNum") > r.n("t_str03"))));
        // MSCSupervisor/Supervisor/ (SupervisorSync, unwrapped)
        on("getMetas_1_07_002", this::goals);
        on("getUbicacionUsuario_1_07_002", this::monitoring);
        on("sendUbicacionUsuario_1_07_002", this::saveMonitoring);
        on("getCumplimientoMetasModulo_1_07_002", this::goalCompliance);
        // MSCEncuestas/ (SurveySyncService)
        on("GL_fnGENCV2", this::surveys);
        on("insertDinamicFormCompleted_1_07_004", this::saveSurveys);
        // MSCCheckInOut/ (CheckInOutSender)
        on("InsMstCheckInOut_1_06_000", this::checkIn);
        on("InsDetCheckOActiv_1_06_000", this::checkInEvent);
        on("getHorCheckIntOut_1_06_000", r -> o("CatHorariosCheckInOut", sel("HORARIOS_CHECKINOUT", h -> L(h, "fnum") > r.n("t_str03"))));
        // login REST (ProxyApi: employee/auth/session, employee/auth/verification_key): always refused
        on("session", r -> refuse("SESSION_NOT_FOUND", "No hay una sesión activa para este dispositivo."));
        on("verification_key", r -> refuse("INVALID_VERIFICATION_KEY",
                "La clave de verificación no es válida o el dispositivo no está registrado."));
        // route map (RouteMapFragment): <base>/maps/api/directions/json?origin=..&destination=..&waypoints=..
        on("json", this::directions);
    }

    private void on(String method, Function<Req, Object> handler) {
        handlers.put(method, handler);
    }

    Reply serve(String verb, URI uri, Headers headers, byte[] body) {
        String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
        String[] seg = path.replaceAll("/+$", "").split("/");
        String name = decode(seg.length == 0 ? "" : seg[seg.length - 1]);
        String type = String.valueOf(headers.getFirst("Content-Type"));
        JsonObject params = form(uri.getRawQuery());
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (!type.startsWith("multipart/")) {
            if (text.startsWith("{")) JsonParser.parseString(text).getAsJsonObject().entrySet().forEach(e -> params.add(e.getKey(), e.getValue()));
            else form(text).entrySet().forEach(e -> params.add(e.getKey(), e.getValue()));
        }
        Req r = new Req(name, String.valueOf(headers.getFirst("Host")), params);
        add("PETICIONES", "_id", o("Verbo", verb, "Ruta", path, "Metodo", name, "Parametros", params, "Fecha", now()));
        if (type.startsWith("multipart/form-data")) return upload(r, path, type, body);
        Function<Req, Object> h = handlers.get(name);
        if (h == null && verb.equals("GET") && name.isEmpty()) return Reply.text(200, "ok"); // the app's connectivity check
        if (h == null && verb.equals("GET")) return download(name);
        if (h == null) return Reply.json(404, o("error", "Método no disponible en el servidor: " + name));
        Object out = h.apply(r);
        if (out instanceof Reply) return (Reply) out;
        if (UNWRAPPED.contains(name)) return Reply.json(200, (JsonElement) out);
        return Reply.json(200, o(name + "Result", out instanceof JsonElement ? out.toString() : String.valueOf(out)));
    }

    // ---------------------------------------------------------------- MSCGeneral

    private Object ackCommands(Req r) {
        String device = r.dec("str00");
        int done = 0;
        for (String pair : r.s("str01").split("\\|")) {
            String[] p = pair.split(",");
            if (p.length != 2) continue;
            for (JsonObject c : rows("COMANDOS", c -> L(c, "IdComandoDispositivo") == num(p[1]))) {
                c.addProperty("Estado", 2);
                c.addProperty("FechaFin", now());
            }
            add("COMANDOS_FINALIZADOS", "_id", o("Dispositivo", device, "IdTipoComando", num(p[0]), "IdComandoDispositivo", num(p[1]),
                    "Fecha", now()));
            done++;
        }
        return o("MstDispositivos", a(o("resultado", done > 0 ? "1" : "0")));
    }

    private Object moduleActions(Req r) {
        JsonObject u = who(r);
        JsonArray rows = sel("ACCIONES_MODULO", x -> u != null && L(x, "IdPaquete") == L(u, "idp") && L(x, "FechaNumerica") > r.n("t_str03"));
        return o("MstConfRestriccionEventos", rows, "Version", version(rows, "FechaNumerica"));
    }

    /** Gate: a device/line is never active here (ServerSyncTask.checkDeviceActive wants key_ "ACTIVO"). */
    private Object deviceStatus(Req r) {
        String imei = r.dec("t_str00");
        boolean known = imei != null && first("DISPOSITIVOS", d -> imei.equals(S(d, "Imei"))) != null;
        return o("Estado", a(o("key_", "INACTIVO", "IdPaquete", 0, "Descripcion", known
                ? "La línea del dispositivo no está activa" : "Dispositivo no registrado")));
    }

    /** Gate: the modules come with their package marked not purchased (Activo false): loadMenu then clears the menu. */
    private Object modulesMenu(Req r) {
        JsonObject u = who(r);
        long pkg = u == null ? 0 : L(u, "idp"), since = r.n("t_str03");
        JsonObject paquete = first("PAQUETES", p -> L(p, "IdPaquete") == pkg);
        paquete = paquete == null ? o("IdPaquete", pkg, "Descripcion", "Sin paquete contratado") : paquete.deepCopy();
        paquete.addProperty("Activo", false);
        JsonArray config = sel("MODULOS_CONFIG", m -> L(m, "IdPaquete") == pkg && L(m, "Version") > since);
        JsonArray modules = sel("MODULOS", m -> L(m, "Version") > since);
        JsonArray sub = sel("SUBMODULOS", m -> L(m, "IdPaquete") == pkg && L(m, "Version") > since);
        long v = Math.max(max(config, "Version", since), Math.max(max(modules, "Version", since), max(sub, "Version", since)));
        return o("MstPaqueteMovil", a(paquete), "MstContendor", sel("CONTENEDORES", c -> true), "MstModuloConfigMovil", config,
                "CatModuloMovil", modules, "CatSubMenuModulo", sub, "MstVersion", a(o("Version", v)));
    }

    private Object users(Req r) {
        JsonObject me = user(r, null, null, "t_str00");
        if (me == null) return o("MstUsuarios", new JsonArray(), "CatGrupos", new JsonArray(), "MstUsuariosVersion", new JsonArray());
        JsonArray rows = sel("USUARIOS", u -> L(u, "ide") == L(me, "ide") && L(u, "fec") > r.n("t_str01"),
                u -> u.addProperty("cargo", L(u, "IdSupervisor") == L(me, "_id") ? "UsuSupervisado" : "Usuario"));
        return o("MstUsuarios", rows, "CatGrupos", sel("GRUPOS", g -> L(g, "ide") == L(me, "ide")), "MstUsuariosVersion", version(rows, "fec"));
    }

    /** The "tabla" names of the record counters and where their rows are. */
    private JsonArray countable(JsonObject u, String tabla) {
        long uid = uid(u);
        switch (tabla) {
            case "CUENTAS": case "CUENTAS_ASIG": return sel("CUENTAS", c -> L(c, "idu") == uid);
            case "PRODUCTOS": return sel("EXISTENCIAS", e -> warehouseIds(u).contains(L(e, "ida")));
            case "LISTA_PRECIO": return sel("LISTAS_PRECIO", l -> u != null);
            case "PEDIDOS": return sel("PEDIDOS", p -> L(p, "idu") == uid);
            // fnGETCOUNTREG of SyncRunner.syncBranches / syncProductDiscounts
            case "SUC": return sel("SUCURSALES", s -> accountIds(u).contains(L(s, "IdCuenta")));
            case "DESCPROD": return sel("DESCUENTOS_PRODUCTOS", d -> u != null);
            default: return new JsonArray();
        }
    }

    /** fnGETCOUNTREG: t_str03 the mark, t_str04 the table. */
    private Object count(Req r) {
        String stamp = r.s("t_str04").equals("PRODUCTOS") ? "FechaNumericaDetAlmacen" : r.s("t_str04").startsWith("CUENTAS")
                ? "FechaNumericaCuentas" : r.s("t_str04").equals("PEDIDOS") ? "FechaNumerica" : "FechaNum";
        int n = 0;
        for (JsonElement e : countable(who(r), r.s("t_str04"))) if (L(e.getAsJsonObject(), stamp) > r.n("t_str03")) n++;
        return o("MstCount", a(o("Cantidad", n)));
    }

    /** Row Activo 1: records for a first download; row Activo 0: records changed since the marks, and the new marks. */
    private Object countV2(Req r) {
        String tabla = r.s("t_str06");
        JsonObject u = who(r);
        JsonArray all = countable(u, tabla), changed = new JsonArray();
        JsonObject delta = o("Activo", 0);
        Set<Long> ids = new HashSet<>();
        for (JsonElement e : all) {
            JsonObject x = e.getAsJsonObject();
            boolean c = tabla.equals("CUENTAS_ASIG")
                    ? L(x, "FechaNumericaAsignacion") > r.n("t_str03") || L(x, "FechaNumericaCuentas") > r.n("t_str05")
                    : tabla.equals("PRODUCTOS")
                    ? L(x, "FechaNumericaAsignacion") > r.n("t_str03") || L(x, "FechaNumericaDetAlmacen") > r.n("t_str05")
                    : L(x, "FechaNum") > r.n("t_str04");
            if (!c) continue;
            changed.add(x);
            if (tabla.equals("PRODUCTOS")) ids.add(L(x, "ida"));
        }
        delta.addProperty("Cantidad", changed.size());
        if (tabla.equals("CUENTAS_ASIG")) {
            delta.addProperty("fecNumAsig", max(all, "FechaNumericaAsignacion", r.n("t_str03")));
            delta.addProperty("fecNumCuenta", max(all, "FechaNumericaCuentas", r.n("t_str05")));
        } else if (tabla.equals("PRODUCTOS")) {
            delta.addProperty("fecNumDetAlma", max(all, "FechaNumericaDetAlmacen", r.n("t_str05")));
            delta.addProperty("fecNumAlmacenEmp", max(all, "FechaNumericaAsignacion", r.n("t_str03")));
        } else delta.addProperty("fecDetListPrecio", max(all, "FechaNum", r.n("t_str04")));
        JsonArray upd = new JsonArray();
        ids.stream().sorted().forEach(id -> upd.add(o("IdElement", id)));
        return o("MstCount", a(o("Activo", 1, "Cantidad", all.size()), delta), "MstIdObjUpdate", upd);
    }

    private Object parameters(Req r) {
        JsonObject u = who(r);
        JsonObject grupos = o("FireSync", "1");
        JsonArray rows = sel("PARAMETROS", p -> u != null && L(p, "ide") == L(u, "ide") && L(p, "fec") > r.n("t_str03"));
        for (JsonElement p : rows) grupos.addProperty("FireSync", S(p.getAsJsonObject(), "FireSync"));
        return o("MstParametros", rows, "MstParametrosVersion", version(rows, "fec"), "MstParametrosGrupos", grupos);
    }

    private Object labels(Req r) {
        JsonObject u = who(r);
        JsonArray rows = sel("ETIQUETAS", e -> u != null && L(e, "ide") == L(u, "ide"));
        if (max(rows, "FechaNum", 0) <= r.n("t_str03")) return o("estado", 0, "Respuesta", new JsonArray(), "Version", new JsonArray());
        JsonObject labels = new JsonObject();
        for (JsonElement e : rows) labels.addProperty(S(e.getAsJsonObject(), "Clave"), S(e.getAsJsonObject(), "Texto"));
        return o("estado", 1, "Respuesta", a(labels), "Version", a(o("FechaNum", max(rows, "FechaNum", 0))));
    }

    /** As SyncRunner.sendInstallHistory fills it from a tblHistInstalacion row (t_str03..10). */
    private Object installLog(Req r) {
        JsonObject u = who(r);
        add("HIST_INSTALACION", "_id", o("IdUsuario", uid(u), "Dispositivo", r.dec("t_str00"), "Paquete", r.s("t_str03"),
                "VersionAnterior", r.s("t_str04"), "VersionActual", r.s("t_str05"), "VersionAndroid", r.s("t_str06"), "Marca", r.s("t_str07"),
                "Modelo", r.s("t_str08"), "FechaInstalacion", r.s("t_str09"), "Nueva", r.n("t_str10"), "Fecha", now()));
        return o("Resultado", a(o("key_", u == null ? "ERROR" : "EXITO")));
    }

    // ---------------------------------------------------------------- MSCClientes

    /** Catalog rows newer than the mark; the first row's key_ tells the client whether to apply them (1) or not. */
    private JsonArray catalog(Req r, String table, String stampField, long since) {
        JsonObject u = who(r);
        if (u == null) return a(o("key_", 0));
        return sel(table, c -> L(c, "ide") == L(u, "ide") && L(c, stampField) > since, c -> c.addProperty("key_", 1));
    }

    /**
     * ped_fCCATCNTS_1_5 as SyncRunner.syncAccounts fills it: t_str03/04 region mark and max id,
     * t_str05/06 the region mark again and the sub-region max id, t_str07/08 city mark and max id,
     * t_str09 account-type mark (the client's parameter names run the other way round).
     */
    private Object accountCatalogs(Req r) {
        JsonObject u = who(r);
        long ide = u == null ? -1 : L(u, "ide");
        JsonArray tipos = sel("TIPOS_CUENTA", t -> L(t, "ide") == ide && L(t, "fec") > r.n("t_str09"));
        JsonArray ciudades = sel("CIUDADES", c -> L(c, "ide") == ide && L(c, "fec") > r.n("t_str07"));
        JsonArray regiones = sel("REGIONES", c -> L(c, "ide") == ide && L(c, "fec") > r.n("t_str03"));
        Set<Long> regionIds = ids(rows("REGIONES", c -> L(c, "ide") == ide), "_id");
        JsonArray subregiones = sel("SUBREGIONES", c -> regionIds.contains(L(c, "idr")) && L(c, "fec") > r.n("t_str05"));
        long reg = Math.max(max(regiones, "fec", r.n("t_str03")), max(subregiones, "fec", 0));
        return o("MstTipoCuenta", tipos, "VersionTipoCuenta", a(o("fec", max(tipos, "fec", r.n("t_str09")))),
                "CatCiudad", ciudades, "CatCiudadVersion", a(o("fec", max(ciudades, "fec", r.n("t_str07")))),
                "MstRegion", regiones, "MstSubRegion", subregiones,
                "MstRegionVersion", regiones.size() + subregiones.size() == 0 ? new JsonArray() : a(o("fec", reg)));
    }

    private Object routePlan(Req r) {
        long uid = uid(who(r));
        JsonArray rows = sel("RUTERO", x -> L(x, "IdEmpleado") == uid && L(x, "fec") > r.n("t_str03"));
        return o("Rutero", rows, "Version", rows.size() == 0 ? new JsonArray() : a(o("vs", r.n("t_str04") + 1, "fec", max(rows, "fec", 0))));
    }

    /** The user's accounts changed since either mark, oldest first, 500 per call (frmSincroniza pages by 500). */
    private Object accounts(Req r) {
        long uid = uid(who(r));
        List<JsonObject> rows = rows("CUENTAS", c -> L(c, "idu") == uid
                && (L(c, "FechaNumericaCuentas") > r.n("t_str03") || L(c, "FechaNumericaAsignacion") > r.n("t_str04")));
        rows.sort(Comparator.comparingLong(c -> Math.max(L(c, "FechaNumericaCuentas"), L(c, "FechaNumericaAsignacion"))));
        return o("MstCuentas", copies(rows.subList(0, Math.min(500, rows.size()))));
    }

    /**
     * ped_fICNTAS_V2 (insert) and ped_fACNTAS_V2 (update) as PendingSync and AccountContactUploader
     * fill them: t_str03 cod, 04 nom, 05 ruc, 06 dir, 07 tel, 08 cel, 09 pbx, 10 fax, 11 idcdd,
     * 12 email, 13 site, 14 lat, 15 lng, 16 image, 17 idtc, 18 idsreg, 19 idsector, 20 the mobile id;
     * t_str21 is the encrypted category on insert and the account id on update.
     */
    private Object saveAccount(Req r, boolean insert) {
        JsonObject u = who(r);
        if (u == null) return o("MstCuentasVersion", new JsonArray());
        JsonObject c = insert ? first("CUENTAS", x -> S(x, "IdMovil").equals(r.s("t_str20")) && !r.s("t_str20").isEmpty())
                : first("CUENTAS", x -> L(x, "_id") == r.n("t_str21") && L(x, "ide") == L(u, "ide"));
        if (c == null && !insert) return o("MstCuentasVersion", new JsonArray());
        if (c == null) {
            c = add("CUENTAS", "_id", o("idu", uid(u), "ide", L(u, "ide"), "IdMovil", r.s("t_str20"),
                    "IdCategoria", num(String.valueOf(r.dec("t_str21"))), "IdLista", 1, "Lista", "Lista General",
                    "Estado", 2, "Activo", 1, "TAG", "INS"));
            c.addProperty("imgurl", L(c, "_id") + ".jpg"); // AccountContactUploader posts the photo as <id>.jpg
        } else c.addProperty("TAG", "UPD");
        String[] f = {"cod", "nom", "ruc", "dir", "tel", "cel", "pbx", "fax", "idcdd", "email", "site", "lat", "lng", null, "idtc",
                "idsreg", "idsector"};
        for (int i = 0; i < f.length; i++) if (f[i] != null) c.add(f[i], field(f[i], r.s(String.format("t_str%02d", i + 3))));
        JsonObject city = first("CIUDADES", x -> L(x, "_id") == r.n("t_str11"));
        c.addProperty("cdd", city == null ? "" : S(city, "_desc"));
        JsonObject sector = first("SECTORES", x -> L(x, "_id") == r.n("t_str19"));
        c.addProperty("sector", sector == null ? "" : S(sector, "descripcion"));
        long fec = db.stamp();
        c.addProperty("FechaNumericaCuentas", fec);
        if (insert) c.addProperty("FechaNumericaAsignacion", fec);
        return o("MstCuentasVersion", a(o("_id", L(c, "_id"), "fec", fec)));
    }

    private Object receivables(Req r) {
        JsonObject u = who(r);
        Set<Long> mine = accountIds(u);
        return o("MstCartera", sel("CARTERA", c -> mine.contains(L(c, "IdCuenta")) && L(c, "FechaInsMod") > r.n("t_str03")),
                "MstPagos", sel("PAGOS", p -> L(p, "IdEmpleado") == uid(u) && L(p, "FechaNum") > r.n("t_str04")));
    }

    // ---------------------------------------------------------------- MSCActividades

    private Object activities(Req r) {
        long uid = uid(user(r, "str01", "str02", "str00"));
        JsonArray mails = sel("EMAILS", m -> L(m, "idu") == uid && L(m, "FechaNumerica") > r.n("str03"));
        JsonArray calls = sel("LLAMADAS", m -> L(m, "idu") == uid && L(m, "FechaNumerica") > r.n("str05"));
        long v = Math.max(max(mails, "FechaNumerica", r.n("str03")), max(calls, "FechaNumerica", r.n("str05")));
        return o("MstActEmail", mails, "MstActLlamar", calls, "MstVersion", mails.size() + calls.size() == 0 ? new JsonArray() : a(o("fec", v)));
    }

    /**
     * prcACTMAILINS/UPD and prcACTCALLINS/UPD, fields in the order PendingSync fills them:
     * str02 idcont, str03 asn, str04 idpri, [str05 cc], fec, _desc, fecavi, per, est; then on update the
     * server _id, then the encrypted device. str00/str01 are the encrypted credentials.
     */
    private Object saveActivity(Req r, String table, String answer, boolean insert) {
        JsonObject u = user(r, "str00", "str01", "-");
        if (u == null) return o(answer, new JsonArray());
        String[] f = table.equals("EMAILS") ? new String[]{"idcont", "asn", "idpri", "cc", "fec", "_desc", "fecavi", "per", "est"}
                : new String[]{"idcont", "asn", "idpri", "fec", "_desc", "fecavi", "per", "est"};
        long id = r.n(String.format("str%02d", f.length + 2));
        JsonObject row = insert ? add(table, "_id", o("idu", uid(u))) : first(table, x -> L(x, "_id") == id && L(x, "idu") == uid(u));
        if (row == null) return o(answer, new JsonArray());
        for (int i = 0; i < f.length; i++) row.add(f[i], field(f[i], r.s(String.format("str%02d", i + 2))));
        JsonObject pri = first("PRIORIDADES", p -> L(p, "_id") == r.n("str04"));
        row.addProperty("pri", pri == null ? "" : S(pri, "_desc"));
        row.addProperty("cont", contactName(r.n("str02")));
        row.addProperty("TAG", insert ? "INS" : "UPD");
        row.addProperty("FechaNumerica", db.stamp());
        return o(answer, a(o("_id", L(row, "_id"), "fec", S(row, "FechaNumerica"))));
    }

    // ---------------------------------------------------------------- MSCTareas

    /** prcTAREAINS: t_str03 asn, 04 idpri, 05 fecini, 06 fecfin, 07 _desc, 08 fecavi, 09 per, 10 est, 11 the task's mobile id. */
    private Object saveTask(Req r) {
        JsonObject u = who(r);
        String idMovil = r.s("t_str11").trim();
        if (u == null || idMovil.isEmpty()) return o("MstTareas", a(o("key_", "ERROR")));
        JsonObject t = first("TAREAS", x -> S(x, "IdMovil").equals(idMovil));
        if (t == null) t = add("TAREAS", "_id", o("IdMovil", idMovil, "idu", uid(u)));
        JsonObject pri = first("PRIORIDADES", x -> L(x, "_id") == r.n("t_str04"));
        put(t, "asn", r.s("t_str03"), "idpri", r.n("t_str04"), "pri", pri == null ? "" : S(pri, "_desc"), "fecini", r.s("t_str05"),
                "fecfin", r.s("t_str06"), "_desc", r.s("t_str07"), "fecavi", r.s("t_str08"), "per", r.n("t_str09"), "est", r.n("t_str10"),
                "fecnum", db.stamp());
        return o("MstTareas", a(o("key_", "EXITO", "_id", L(t, "_id"))));
    }

    // ---------------------------------------------------------------- MSCCitas/Citas

    private Object appointments(Req r) {
        long uid = uid(who(r));
        JsonArray data = new JsonArray();
        Set<String> movil = new HashSet<>();
        for (JsonObject c : rows("CITAS", c -> L(c, "idu") == uid && L(c, "fecnum") > r.n("t_str03"))) {
            JsonObject row = new JsonObject();
            for (String[] k : CITA_KEYS) row.add(k[0], c.has(k[1]) ? c.get(k[1]) : new JsonPrimitive("bnprstwhlmy".contains(k[0]) ? "0" : ""));
            data.add(row);
            movil.add(S(c, "IdMovil"));
        }
        JsonArray det = new JsonArray();
        for (JsonObject d : rows("DETCITAS", d -> movil.contains(S(d, "IdMovilCita"))))
            det.add(o("a", S(d, "IdMovilCita"), "c", S(d, "IdUsuario"), "d", S(d, "FechaHora"), "e", S(d, "Latitud"),
                    "f", S(d, "Longitud"), "g", L(d, "Velocidad"), "h", L(d, "Bateria")));
        return o("Data", data, "DetData", det);
    }

    /**
     * prcCITINS_1_05_006 as PendingSync.sendAppointments fills it: str03 idcont, 04 asn, 05 lug,
     * 06 fecprog, 07 fecini, 08 fecfin, 09 idpri, 10 _desc, 11 fecavi, 12 per, 13 est, 14 idtipvis,
     * 15 idtipvisniv2, 16 lnnueva, 17 lnportacion, 18 idtipvisniv3, 19 notas, 20 the visit's mobile
     * id, 21 {"Detalle":..}, 22 {"Historico":..}.
     */
    private Object saveAppointment(Req r) {
        JsonObject u = who(r);
        String idMovil = r.s("str20");
        if (u == null || idMovil.isEmpty()) return o("MstActCita", a(o("key_", "ERROR")));
        JsonObject c = first("CITAS", x -> S(x, "IdMovil").equals(idMovil));
        if (c == null) c = add("CITAS", "_id", o("IdMovil", idMovil, "idu", uid(u), "pri", ""));
        put(c, "idcont", r.n("str03"), "cont", contactName(r.n("str03")), "asn", r.s("str04"), "lug", r.s("str05"),
                "fecprog", r.s("str06"), "fecini", r.s("str07"), "fecfin", r.s("str08"), "idpri", r.n("str09"), "_desc", r.s("str10"),
                "fecavi", r.s("str11"), "per", r.n("str12"), "est", r.n("str13"),
                "idtipvis", r.n("str14"), "tipvis", desc("TIPOS_VISITA", r.n("str14")), "idtipvisniv2", r.n("str15"),
                "tipvisniv2", desc("TIPOS_VISITA_NIV2", r.n("str15")), "lnnueva", r.n("str16"), "lnportacion", r.n("str17"),
                "idtipvisniv3", r.n("str18"), "tipvisniv3", desc("TIPOS_VISITA_NIV3", r.n("str18")), "notas", r.s("str19"),
                "fecnum", db.stamp());
        for (JsonObject d : listed(r.s("str21"), "Detalle"))
            add("DETCITAS", "_id", o("IdMovilCita", idMovil, "IdUsuario", uid(u), "FechaHora", S(d, "FechaHora"), "Latitud", S(d, "Latitud"),
                    "Longitud", S(d, "Longitud"), "Velocidad", L(d, "Velocidad"), "Bateria", L(d, "Bateria"), "Estado", L(d, "Estado")));
        for (JsonObject h : listed(r.s("str22"), "Historico"))
            add("HISTORICO_CITAS", "_id", o("IdMovilCita", idMovil, "IdEmpleado", uid(u), "IdEstado", L(h, "IdEstado"),
                    "FechaHora", S(h, "FechaHora")));
        return o("MstActCita", a(o("key_", "EXITO", "_id", L(c, "_id"))));
    }

    // ---------------------------------------------------------------- MSCChat

    private Object sendChat(Req r) {
        if (who(r) == null || r.s("s005").isEmpty() || r.s("s007").isEmpty()) return o("Mensajes", a(o("Listo", "NODATA")));
        JsonObject m = first("MENSAJES", x -> S(x, "IdMovil").equals(r.s("s007")));
        if (m == null) m = add("MENSAJES", "IdMensaje", o("IdMovil", r.s("s007"), "IdUsuarioEnvia", r.n("s003"),
                "IdUsuarioRecibe", r.n("s004"), "Mensaje", r.s("s005"), "Fecha", r.s("s006"), "Estado", 1, "FechaNumerica", db.stamp()));
        return o("Mensajes", a(o("Listo", "OK", "IdMensaje", L(m, "IdMensaje"), "FecNum", S(m, "FechaNumerica"))));
    }

    private Object chatStatus(Req r) {
        JsonObject m = who(r) == null ? null : first("MENSAJES", x -> L(x, "IdMensaje") == r.n("s003"));
        if (m != null) put(m, "Estado", r.n("s004"), "FechaNumerica", db.stamp());
        return o("Mensajes", a(o("Listo", m == null ? "NODATA" : "OK")));
    }

    // ---------------------------------------------------------------- MSCContactos, MSCErrores

    /**
     * ped_fICONT / ped_fACONT as AccountContactUploader fills them from a CONT row: t_str03 idcntas,
     * 04 nom, 05 ape, 06 dni, 07 ofi, 08 cel, 09 email; insert: 10 imgurl, 11 gen, 12 dir; update:
     * 10 gen, 11 dir, 12 the contact id.
     */
    private Object saveContact(Req r, boolean insert) {
        JsonObject u = who(r);
        JsonObject c = u == null ? null : insert ? add("CONTACTOS", "_id", o("IdUsuario", uid(u), "ImgUrl", r.s("t_str10"),
                "Genero", r.s("t_str11"), "Direccion", r.s("t_str12")))
                : first("CONTACTOS", x -> L(x, "_id") == r.n("t_str12") && L(x, "IdUsuario") == uid(u));
        if (c == null) return o("CatContactosVersion", new JsonArray());
        if (!insert) put(c, "Genero", r.s("t_str10"), "Direccion", r.s("t_str11"));
        put(c, "IdCuenta", r.n("t_str03"), "Nombre", r.s("t_str04"), "Apellido", r.s("t_str05"), "Dni", r.s("t_str06"),
                "Oficina", r.s("t_str07"), "Celular", r.s("t_str08"), "Email", r.s("t_str09"), "fec", db.stamp());
        return o("CatContactosVersion", a(o("_id", L(c, "_id"), "fec", L(c, "fec"))));
    }

    /** fIERR as PendingSync.sendErrors / reportImeiProblem fill it from an ERROR row (t_str02..09). */
    private Object saveError(Req r) {
        add("ERRORES", "_id", o("Usuario", r.dec("t_str00"), "Dispositivo", r.dec("t_str10"), "Paquete", r.s("t_str02"),
                "Metodo", r.s("t_str03"), "Mensaje", r.s("t_str04"), "VersionAndroid", r.s("t_str05"), "VersionApp", r.s("t_str06"),
                "Modelo", r.s("t_str07"), "IdUsuario", r.n("t_str08"), "FechaHora", r.s("t_str09"), "Fecha", now()));
        return o("DATA", a(o("key_", 1)));
    }

    // ---------------------------------------------------------------- MSCGeolocalizacion

    private Object sqliteId(Req r) {
        String imei = r.dec("t_str00");
        JsonObject d = imei == null ? null : first("DISPOSITIVOS", x -> imei.equals(S(x, "Imei")));
        return o("Movil", a(d == null ? o("MSG", "NOREGISTRADO", "idSQLite", 0) : o("MSG", "EXITO", "idSQLite", L(d, "idSQLite"))));
    }

    private Object interrogation(Req r) {
        JsonObject row = o("IdUsuario", uid(who(r)), "Fecha", now());
        for (int i = 3; i <= 26; i++) row.addProperty(String.format("t_str%02d", i), r.s(String.format("t_str%02d", i)));
        add("INTERROGANTES", "_id", row);
        return o("MstInterrogantes", a(o("key_", "OK")));
    }

    private Object geoRoutes(Req r) {
        JsonObject u = who(r);
        JsonArray routes = sel("GEORUTAS", g -> u != null && L(g, "ide") == L(u, "ide") && L(g, "FechaInsMod") > r.n("t_str03"));
        Set<Long> ids = ids(routes, "IdGeoRuta");
        return o("MstGeoRuta", routes, "DetGeoRuta", sel("DET_GEORUTAS", d -> ids.contains(L(d, "IdGeoRuta"))),
                "DetAsignacionGeoRuta", sel("ASIG_GEORUTAS", x -> L(x, "IdEmpleado") == uid(u) && L(x, "FechaInsMod") > r.n("t_str04")));
    }

    private Object schedules(Req r) {
        long uid = uid(who(r)), since = r.n("s003");
        JsonArray horarios = sel("HORARIOS", h -> L(h, "IdUsuario") == uid && L(h, "Version") > since);
        JsonObject active = first("HORARIOS", h -> L(h, "IdUsuario") == uid && B(h, "Activo") && B(h, "relActivo") && !B(h, "Eliminado"));
        JsonArray jornadas = active == null ? new JsonArray() : sel("JORNADAS", j -> L(j, "IdHorario") == L(active, "IdHorario"));
        if (max(jornadas, "Version", 0) <= since && (active == null || L(active, "Version") <= since)) jornadas = new JsonArray();
        long v = Math.max(max(horarios, "Version", 0), max(jornadas, "Version", 0));
        return o("Horarios", horarios, "FechaNumerica", v > since ? a(o("Version", v)) : new JsonArray(), "Jornadas", jornadas);
    }

    private Object mileage(Req r) {
        JsonObject row = o("IdUsuario", uid(who(r)), "Fecha", now());
        for (int i = 3; i <= 9; i++) row.addProperty(String.format("t_str%02d", i), r.s(String.format("t_str%02d", i)));
        add("KILOMETRAJE", "_id", row);
        return o("HstKilometrajeUsuario", a(o("key_", "EXITO")));
    }

    // ---------------------------------------------------------------- MSCGeocercas

    private Object geofences(Req r) {
        long uid = uid(who(r));
        JsonArray fences = sel("GEOCERCAS", g -> members(g, "Usuarios").contains(uid)
                && (L(g, "FechaNumerica") > r.n("t_str03") || L(g, "FechaAsignacion") > r.n("t_str04")));
        Set<Long> ids = ids(fences, "Id");
        return o("MstGeocerca", fences, "DetGeoCercaPoligonal", sel("GEOCERCA_PUNTOS", p -> ids.contains(L(p, "IdGeoCerca"))),
                "Version", fences.size() == 0 ? new JsonArray() : a(o("FechaNumerica", max(fences, "FechaNumerica", r.n("t_str03")))));
    }

    private Object geofenceTransition(Req r) {
        JsonObject u = who(r);
        if (u == null) return o("Resultado", a(o("key_", "ERROR")));
        JsonObject h = first("HIST_GEOCERCAS", x -> L(x, "IdUsuario") == uid(u) && S(x, "IdMovil").equals(r.s("t_str04")));
        if (h == null) h = add("HIST_GEOCERCAS", "_id", o("IdUsuario", uid(u), "IdMovil", r.s("t_str04")));
        put(h, "IdGeoCerca", r.n("t_str03"), "IdOrigenEntrada", r.s("t_str05"), "IdOrigenSalida", r.s("t_str06"),
                "HoraEntrada", r.s("t_str07"), "HoraSalida", r.s("t_str08"), "LatEntrada", r.s("t_str09"), "LngEntrada", r.s("t_str10"),
                "LatSalida", r.s("t_str11"), "LngSalida", r.s("t_str12"), "Duracion", r.s("t_str13"),
                "PrecisionEntrada", r.s("t_str14"), "PrecisionSalida", r.s("t_str15"));
        return o("Resultado", a(o("key_", "EXITO")));
    }

    // ---------------------------------------------------------------- MSCPedidos

    private Object warehouses(Req r) {
        long uid = uid(who(r));
        JsonArray rows = sel("ALMACENES", w -> L(w, "idu") == uid && L(w, "FechaNum") > r.n("str03"));
        return o("MstAlmacenes", rows, "MstAlmacenesVersion", version(rows, "FechaNum"));
    }

    private Object discounts(Req r) {
        JsonObject u = who(r);
        JsonArray rows = sel("DESCUENTOS", d -> u != null && L(d, "ide") == L(u, "ide") && L(d, "fec") > r.n("t_str03"));
        return o("CatDescuentos", rows, "CatDescuentosVersion", version(rows, "fec"));
    }

    /** Categories newer than t_str04 and price-list rows newer than t_str03, oldest first, 400 per call. */
    private Object priceLists(Req r) {
        if (who(r) == null) return o("CatCategoria", new JsonArray(), "DetListaPrecios", new JsonArray());
        List<JsonObject> rows = rows("LISTAS_PRECIO", l -> L(l, "FechaNum") > r.n("t_str03"));
        rows.sort(Comparator.comparingLong(l -> L(l, "FechaNum")));
        return o("CatCategoria", sel("CATEGORIAS", c -> L(c, "FechaNum") > r.n("t_str04")),
                "DetListaPrecios", copies(rows.subList(0, Math.min(400, rows.size()))));
    }

    private Object orders(Req r) {
        long uid = uid(who(r));
        JsonArray orders = sel("PEDIDOS", p -> L(p, "idu") == uid && L(p, "ida") == r.n("t_str04") && L(p, "FechaNumerica") > r.n("t_str03"));
        Set<Long> ids = ids(orders, "_id");
        return o("MstPedidos", orders, "DetPedidos", sel("DETALLE_PEDIDOS", d -> ids.contains(L(d, "idpedd"))));
    }

    /**
     * ped_fAPEDDS_V6 as PendingSync.sendOrders fills it from a PEDD row (OrdersSync.sendOrder's
     * parameter names don't match what its callers pass): t_str03 idcntas, 04 fecpro, 05 iddesc,
     * 06 idconpag, 07 iva (the tax), 08 obs, 09 ida (warehouse), 10 order number (idMovil),
     * 11 local id, 12 {"Detalle":..}, 13 Pagado, 14 DiaCartera, 15 IdSucursal, 16 fec,
     * 17 IdListaPedido, 18 IdCategoriaPedido. The server prices the lines: a line's discount is the
     * percent of its product discount (IdDescuento), the order discount the percent in the text of
     * its discount (iddesc), and the total is lines less discount plus the tax sent. An order number
     * already stored is updated, not duplicated.
     */
    private Object saveOrder(Req r) {
        JsonObject u = who(r);
        if (u == null) return o("DATA", new JsonArray());
        JsonObject p = first("PEDIDOS", x -> L(x, "idu") == uid(u) && S(x, "IdMovil2").equals(r.s("t_str10")) && !r.s("t_str10").isEmpty());
        if (p == null) {
            p = add("PEDIDOS", "_id", o("idu", uid(u)));
            p.addProperty("docped", String.format("PED-%06d", L(p, "_id")));
        }
        long id = L(p, "_id"), old = L(p, "ida");
        JsonObject account = first("CUENTAS", c -> L(c, "_id") == r.n("t_str03"));
        JsonObject branch = first("SUCURSALES", b -> L(b, "IdSucursal") == r.n("t_str15"));
        put(p, "IdMovil2", r.s("t_str10"), "IdPedidoMovil", r.s("t_str11"), "idcont", r.n("t_str03"),
                "cont", account == null ? "" : S(account, "nom"), "fecpro", r.s("t_str04"), "iddesc", r.n("t_str05"),
                "idconpag", r.n("t_str06"), "imp", r.s("t_str07"), "obs", r.s("t_str08"), "ida", r.n("t_str09"), "idest", 2,
                "Pagado", r.n("t_str13"), "DiasCartera", r.n("t_str14"), "IdSucursal", r.n("t_str15"),
                "Sucursal", branch == null ? "" : S(branch, "Nombre"), "fec", r.s("t_str16"), "IdListaPedido", r.n("t_str17"),
                "IdCategoriaPedido", r.n("t_str18"), "Observaciones", "", "IdRecoleccion", "", "FechaNumerica", db.stamp());
        for (JsonObject d : rows("DETALLE_PEDIDOS", d -> L(d, "idpedd") == id)) stock(old, L(d, "idprdts"), L(d, "cant"));
        db.t("DETALLE_PEDIDOS").removeIf(d -> L(d, "idpedd") == id);
        double lines = 0;
        for (JsonObject d : listed(r.s("t_str12"), "Detalle")) {
            stock(L(p, "ida"), L(d, "idproducto"), -L(d, "cantidad"));
            JsonObject product = first("PRODUCTOS", x -> L(x, "_id") == L(d, "idproducto"));
            JsonObject promo = first("DESCUENTOS_PRODUCTOS", x -> L(x, "IdDescuento") == L(d, "IdDescuento") && L(d, "IdDescuento") > 0);
            long pct = promo == null ? 0 : L(promo, "PorcentajeDescuento");
            add("DETALLE_PEDIDOS", "_id", o("idpedd", id, "idprdts", L(d, "idproducto"), "prdts", product == null ? "" : S(product, "nom"),
                    "prc", D(d, "precio"), "cant", L(d, "cantidad"), "costo", D(d, "costo"), "IdDescuento", L(d, "IdDescuento"),
                    "ValorDescuento", pct));
            lines += D(d, "precio") * L(d, "cantidad") * (100 - pct) / 100.0;
        }
        JsonObject discount = first("DESCUENTOS", x -> L(x, "_id") == r.n("t_str05"));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+(?:[.,]\\d+)?)").matcher(discount == null ? "" : S(discount, "_desc"));
        double descu = Math.round(lines * (m.find() ? Double.parseDouble(m.group(1).replace(',', '.')) : 0)) / 100.0;
        put(p, "descu", descu, "total", String.format(java.util.Locale.ROOT, "%.2f", lines - descu + D(p, "imp")));
        return o("DATA", a(o("vs", db.t("PEDIDOS").size(), "fec", S(p, "FechaNumerica"), "_id", id, "tipo", "S", "docped", S(p, "docped"))));
    }

    /** An order line takes its quantity from the warehouse's available stock (and gives it back when replaced). */
    private void stock(long warehouse, long product, long delta) {
        for (JsonObject e : rows("EXISTENCIAS", e -> L(e, "ida") == warehouse && L(e, "_id") == product))
            put(e, "disp", L(e, "disp") + delta, "FechaNumericaDetAlmacen", db.stamp());
    }

    private Object payment(Req r) {
        JsonObject u = who(r);
        JsonObject p = u == null ? null : first("PEDIDOS", x -> L(x, "_id") == r.n("t_str03"));
        if (p == null) return o("MstPagos", a(o("Id", 0)));
        long fec = db.stamp();
        JsonObject pago = add("PAGOS", "IdPago", o("IdPedido", L(p, "_id"), "Monto", r.s("t_str06"), "FechaCel", now(), "FechaNum", fec,
                "Activo", "1", "IdEmpleado", uid(u), "Usuario", r.s("t_str04"), "Referencia", r.s("t_str05")));
        double paid = 0;
        for (JsonObject x : rows("PAGOS", x -> L(x, "IdPedido") == L(p, "_id"))) paid += D(x, "Monto");
        put(p, "Pagado", paid >= D(p, "total") ? 1 : 0, "FechaNumerica", fec); // paid in full
        return o("MstPagos", a(o("Id", L(pago, "IdPago"))));
    }

    /** t_str03 is the warehouse id (SyncRunner.syncOrderTotals passes each store id), t_str04 the mark. */
    private Object orderTotals(Req r) {
        long uid = uid(who(r));
        JsonArray out = new JsonArray();
        for (JsonObject p : rows("PEDIDOS", p -> L(p, "idu") == uid && L(p, "ida") == r.n("t_str03") && L(p, "FechaNumerica") > r.n("t_str04")))
            out.add(o("IdPedido", L(p, "_id"), "IdCuenta", S(p, "idcont"), "Total", S(p, "total"), "IdMovil2", S(p, "IdMovil2"),
                    "IdEstadoActual", L(p, "idest"), "IdCondicionPago", L(p, "idconpag"), "DiaCarteraWS", L(p, "DiasCartera"),
                    "Pagado", L(p, "Pagado"), "FechaNumerica", L(p, "FechaNumerica")));
        return o("PedidosTotales", out);
    }

    // ---------------------------------------------------------------- MSCProductos

    /**
     * Stock of the user's warehouses (str06, the position of frmSincroniza, else str05, else all) changed
     * since the marks str03/str04, 500 per call; CountProductos a > b tells the client more remain.
     */
    private Object products(Req r) {
        JsonObject u = user(r, "str01", "str02", "str00");
        Set<Long> mine = warehouseIds(u);
        long wanted = r.n("str06") > 0 ? r.n("str06") : r.n("str05");
        List<JsonObject> stock = rows("EXISTENCIAS", e -> mine.contains(L(e, "ida")) && (!mine.contains(wanted) || L(e, "ida") == wanted)
                && (L(e, "FechaNumericaAsignacion") > r.n("str03") || L(e, "FechaNumericaDetAlmacen") > r.n("str04")));
        stock.sort(Comparator.comparingLong(e -> Math.max(L(e, "FechaNumericaAsignacion"), L(e, "FechaNumericaDetAlmacen"))));
        JsonArray out = new JsonArray();
        Set<Long> ids = new HashSet<>();
        for (JsonObject e : stock.subList(0, Math.min(500, stock.size()))) {
            JsonObject p = first("PRODUCTOS", x -> L(x, "_id") == L(e, "_id"));
            if (p == null) continue;
            JsonObject row = p.deepCopy();
            e.entrySet().forEach(x -> row.add(x.getKey(), x.getValue()));
            row.addProperty("Activo", B(p, "Activo") && B(e, "Activo") ? 1 : 0);
            out.add(row);
            ids.add(L(p, "_id"));
        }
        return o("CatProductos", out, "CatProductosCamposAdicionales", sel("CAMPOS_ADICIONALES", c -> ids.contains(L(c, "idp"))),
                "CountProductos", a(o("a", stock.size(), "b", out.size())));
    }

    // ---------------------------------------------------------------- MSCSupervisor/Supervisor (unwrapped)

    private Object goals(Req r) {
        JsonObject u = who(r);
        long since = r.n("t_str03");
        Set<Long> team = team(u);
        JsonArray general = sel("METAS_GENERAL", m -> u != null && L(m, "ide") == L(u, "ide") && L(m, "FechaNumerica") > since);
        JsonArray groups = sel("METAS_GRUPO", m -> u != null && L(m, "FechaNumerica") > since);
        JsonArray users = sel("METAS_USUARIO", m -> team.contains(L(m, "IdUsuario")) && L(m, "FechaNumerica") > since);
        long v = Math.max(max(general, "FechaNumerica", since), Math.max(max(groups, "FechaNumerica", 0), max(users, "FechaNumerica", 0)));
        return o("MetasGeneral", general, "MetasGrupo", groups, "MetasUsuario", users, "FechaNumerica", a(o("FechaNumerica", v)));
    }

    /** Questions go to the supervised user, answers back to the supervisor who asked. */
    private Object monitoring(Req r) {
        long uid = uid(who(r));
        JsonArray rows = sel("MONITOREO", m -> L(m, "FechaNumerica") > r.n("t_str03")
                && (S(m, "Tipo").equals("PREGUNTA") ? L(m, "IdSuperVisado") == uid : L(m, "IdSupervisor") == uid));
        return o("Resultado", rows);
    }

    private Object saveMonitoring(Req r) {
        JsonObject u = who(r);
        if (u == null || r.s("t_str05").isEmpty()) return o("Resultado", a(o("key_", "ERROR")));
        JsonObject m = first("MONITOREO", x -> S(x, "IdMovil").equals(r.s("t_str05")));
        if (m == null) m = add("MONITOREO", "_id", o("IdMovil", r.s("t_str05"), "FechaPregunta", now()));
        put(m, "IdSupervisor", r.n("t_str03"), "IdSuperVisado", r.n("t_str04"), "Tipo", r.s("t_str06"), "Observacion", r.s("t_str07"),
                "Latitud", r.s("t_str08"), "Longitud", r.s("t_str09"), "DataActivo", r.s("t_str10").equals("true"),
                "GPSActivo", r.s("t_str11").equals("true"), "WiFiActivo", r.s("t_str12").equals("true"), "Bateria", r.n("t_str13"),
                "Cargando", r.s("t_str14").equals("true"), "FechaRespuesta", r.s("t_str15"), "FechaNumerica", db.stamp());
        return o("Resultado", a(o("key_", "EXITO")));
    }

    /**
     * As SyncRunner.syncKpiTargets fills it: t_str03 the goal, 04 its module, 05 goal type, 06 period,
     * 07 the group, 08 the mark. Per user of the group and day since the mark: orders (module 5) and
     * visits (1) are counted from the uploaded rows, other modules come from CUMPLIMIENTO_METAS.
     */
    private Object goalCompliance(Req r) {
        JsonObject u = who(r);
        long module = r.n("t_str04"), since = r.n("t_str08");
        Set<Long> team = u == null ? new HashSet<>()
                : ids(rows("USUARIOS", x -> L(x, "ide") == L(u, "ide") && L(x, "IdGrupo") == r.n("t_str07")), "_id");
        String[] src = module == 5 ? new String[]{"PEDIDOS", "idu", "fec", "FechaNumerica", "total"}
                : module == 1 ? new String[]{"CITAS", "idu", "fecini", "fecnum", null} : null;
        List<JsonObject> rows = src != null ? new ArrayList<>() : rows("CUMPLIMIENTO_METAS",
                c -> L(c, "IdModulo") == module && team.contains(L(c, "IdUsuario")) && L(c, "FechaNumerica") > since);
        if (src != null) {
            Map<String, JsonObject> days = new LinkedHashMap<>();
            for (JsonObject x : rows(src[0], x -> team.contains(L(x, src[1])) && L(x, src[3]) > since)) {
                String day = S(x, src[2]).length() >= 10 ? S(x, src[2]).substring(0, 10) : S(x, src[2]);
                JsonObject d = days.computeIfAbsent(L(x, src[1]) + " " + day,
                        k -> o("IdUsuario", L(x, src[1]), "Fecha", day, "Total", 0, "Monto", 0.0, "FechaNumerica", 0));
                put(d, "Total", L(d, "Total") + 1, "Monto", D(d, "Monto") + (src[4] == null ? 0 : D(x, src[4])),
                        "FechaNumerica", Math.max(L(d, "FechaNumerica"), L(x, src[3])));
            }
            rows.addAll(days.values());
        }
        JsonArray out = copies(rows);
        return o("Resultado", out, "FechaNumerica", a(o("FechaNumerica", max(out, "FechaNumerica", since))));
    }

    // ---------------------------------------------------------------- MSCEncuestas

    private Object surveys(Req r) {
        JsonObject u = who(r);
        if (u == null) return o("MstEncuesta", new JsonArray(), "CatPregunta", new JsonArray(), "CatRespuesta", new JsonArray(),
                "DetEncuesta", new JsonArray(), "MstAsignacionEncuestaEmpleado", new JsonArray(), "DetPreguntaAdjunto", new JsonArray());
        return o("MstEncuesta", sel("ENCUESTAS", e -> L(e, "IdEmpresa") == L(u, "ide") && L(e, "FechaNum") > r.n("t_str03")),
                "CatPregunta", sel("PREGUNTAS", p -> L(p, "FechaNum") > r.n("t_str04")),
                "CatRespuesta", sel("RESPUESTAS", p -> L(p, "FechaNum") > r.n("t_str05")),
                "DetEncuesta", sel("DET_ENCUESTAS", p -> L(p, "FechaNum") > r.n("t_str06")),
                "MstAsignacionEncuestaEmpleado", sel("ASIG_ENCUESTAS",
                        // the user type the app keeps as USR.idp and lists the active forms by (SurveyDao.loadActiveSurveys)
                        p -> L(p, "IdTipoUsuario") == L(u, "idp") && L(p, "FechaNum") > r.n("t_str07")),
                // SurveySyncService takes the file name as Url.split("/")[3], so the file sits at the root
                // t_str06 is the newest attachment the device holds (SyncRunner.syncForms: lastAttachmentUpdate)
                "DetPreguntaAdjunto", sel("ADJUNTOS_PREGUNTA", p -> L(p, "FechaInsMod") > r.n("t_str06"),
                        p -> p.addProperty("Url", url(r, S(p, "Archivo")))));
    }

    /** str1: <Datos><Enc><Gen>Id Us Fh Lt Ln Cl Im Fhi Lti Lni</Gen><Preg>IP IR Vl OB</Preg>..</Enc>..</Datos>; answer XML <resp><val>1</val>. */
    private Object saveSurveys(Req r) {
        int saved = 0;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new InputSource(new java.io.StringReader(r.s("str1"))));
            NodeList encs = doc.getElementsByTagName("Enc");
            for (int i = 0; i < encs.getLength(); i++) {
                Element enc = (Element) encs.item(i), gen = (Element) enc.getElementsByTagName("Gen").item(0);
                JsonObject row = add("ENCUESTAS_RESUELTAS", "_id", o("Fecha", now()));
                for (String k : new String[]{"Id", "Us", "Fh", "Lt", "Ln", "Cl", "Fhi", "Lti", "Lni"}) row.addProperty(k, xml(gen, k));
                row.addProperty("Dispositivo", decrypt(xml(gen, "Im")));
                NodeList pregs = enc.getElementsByTagName("Preg");
                for (int j = 0; j < pregs.getLength(); j++) {
                    Element p = (Element) pregs.item(j);
                    add("RESPUESTAS_ENCUESTA", "_id", o("IdEncuestaResuelta", L(row, "_id"), "IdEncuesta", xml(gen, "Id"), "IdPregunta", xml(p, "IP"),
                            "IdRespuesta", xml(p, "IR"), "Valor", xml(p, "Vl"), "Observacion", xml(p, "OB")));
                }
                saved++;
            }
        } catch (Exception e) {
            return "<resp><val>0</val><msg>" + e.getClass().getSimpleName() + "</msg></resp>";
        }
        return "<resp><val>" + (saved > 0 ? 1 : 0) + "</val><msg>" + saved + " formulario(s) recibido(s)</msg></resp>";
    }

    // ---------------------------------------------------------------- MSCCheckInOut

    private Object checkIn(Req r) {
        JsonObject u = who(r);
        if (u == null) return o("MstCheckInOut", a(o("_id", "0", "key_", "ERROR")));
        JsonObject c = add("CHECKINOUT", "_id", o("IdUsuario", uid(u), "Tipo", r.n("t_str03"), "Fecha", r.s("t_str04"),
                "Comentarios", r.s("t_str05"), "Latitud", r.s("t_str06"), "Longitud", r.s("t_str07"), "Direccion", r.s("t_str08"),
                "IdCliente", r.s("t_str09"), "FechaNumerica", db.stamp()));
        return o("MstCheckInOut", a(o("_id", S(c, "_id"), "key_", "EXITO")));
    }

    private Object checkInEvent(Req r) {
        JsonObject u = who(r);
        if (u == null || first("CHECKINOUT", c -> L(c, "_id") == r.n("t_str03")) == null)
            return o("DetCheckOActiv", a(o("key_", "ERROR", "_origen", 0)));
        add("DET_CHECKINOUT", "_id", o("IdCheckInOut", r.n("t_str03"), "Latitud", r.s("t_str04"), "Longitud", r.s("t_str05"),
                "Fecha", r.s("t_str06"), "EsSalida", r.s("t_str07").equals("true"), "IdActividad", r.s("t_str08"), "Actividad", r.s("t_str09"),
                "Resultado", r.s("t_str10"), "Observaciones", r.s("t_str11"), "Finalizado", r.s("t_str12").equals("true"),
                "FechaCoordenada", r.s("t_str13"), "Origen", r.n("t_str14")));
        return o("DetCheckOActiv", a(o("key_", "EXITO", "_origen", r.n("t_str14"))));
    }

    // ---------------------------------------------------------------- files, login REST, directions

    /** Multipart uploads (photos, survey media, OBB files of coordinates and usage): stored; "1" tells MscUtils.sendFile it arrived. */
    private Reply upload(Req r, String path, String type, byte[] body) {
        String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        JsonObject fields = new JsonObject();
        int stored = 0;
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String field = head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            if (!head.contains("filename=")) {
                fields.addProperty(field, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                continue;
            }
            String name = r.s("fn").isEmpty() ? head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") : r.s("fn");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            r.p.addProperty(field, name.endsWith(".obb") ? name + " " + new String(bytes, StandardCharsets.UTF_8).trim() : name);   // the line printed shows what arrived
            db.t("ARCHIVOS").removeIf(f -> S(f, "Nombre").equals(name));
            add("ARCHIVOS", "_id", o("Nombre", name, "Ruta", path, "Campos", fields, "Tamano", bytes.length,
                    "Base64", Base64.getEncoder().encodeToString(bytes), "Fecha", now()));
            records(name, new String(bytes, StandardCharsets.UTF_8));
            stored++;
        }
        return Reply.text(stored > 0 ? 200 : 400, stored > 0 ? "1" : "0");
    }

    /** OBB files are "+"-ended records of "|"-separated fields: coordinates (14), data usage (7 and a trailing "|"), app use (7). */
    private void records(String file, String text) {
        for (String rec : text.trim().split("\\+")) {
            String[] f = rec.trim().split("\\|", -1);
            if (f.length == 14)
                add("COORDENADAS", "_id", o("Archivo", file, "Identificador", f[0], "IdUsuario", num(f[1]), "Latitud", f[2], "Longitud", f[3],
                        "IdEvento", num(f[4]), "FechaHora", f[5], "Velocidad", f[6], "Bateria", f[7], "Intensidad", f[8], "Altitud", f[9],
                        "Rumbo", f[10], "Precision", f[11], "IdActividad", f[12], "Probabilidad", f[13]));
            else if (f.length == 8 && f[7].isEmpty())
                add("CONSUMO_DATOS", "_id", o("Archivo", file, "IdModulo", num(f[0]), "Peticiones", f[1], "Consumo", f[2],
                        "VersionApp", f[3], "VersionOS", f[4], "Marca", f[5], "Modelo", f[6]));
            else if (f.length == 7)
                add("USO_APP", "_id", o("Archivo", file, "Version", f[0], "IdModulo", num(f[1]), "IdPantalla", num(f[2]),
                        "IdAccion", num(f[3]), "FechaUltimaConsulta", f[4], "CantConsulta", num(f[5]), "TiempoDeConsulta", f[6]));
        }
    }

    /** Plain file downloads: logo, account and product images, survey attachments, uploaded files. */
    private Reply download(String name) {
        JsonObject f = file(name);
        if (f == null) return Reply.text(404, "No existe el archivo " + name);
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg" : ext.equals("pdf") ? "application/pdf"
                : ext.equals("apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new Reply(200, type, Base64.getDecoder().decode(S(f, "Base64")));
    }

    private JsonObject file(String name) {
        String base = name.substring(name.lastIndexOf('/') + 1);
        return base.isEmpty() ? null : first("ARCHIVOS", f -> S(f, "Nombre").equals(base));
    }

    /** Gate: the login REST calls always answer with the error body ApiHandler parses ({"errors":[..]}). */
    private static Reply refuse(String code, String message) {
        return Reply.json(403, o("errors", a(o("code", code, "userMessage", message, "techMessage", "Activación no disponible: " + code))));
    }

    /** Directions: one leg per pair of consecutive points, straight, at a fixed speed. */
    private Object directions(Req r) {
        List<double[]> pts = new ArrayList<>();
        for (String s : (r.s("origin") + "|" + r.s("waypoints") + "|" + r.s("destination")).split("\\|")) {
            String[] ll = s.replace("optimize:true", "").trim().split(",");
            if (ll.length != 2) continue;
            try {
                pts.add(new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())});
            } catch (NumberFormatException ignored) {
                // a place name: not geocoded here
            }
        }
        if (r.s("origin").isEmpty() || r.s("destination").isEmpty() || pts.size() < 2)
            return Reply.json(200, o("geocoded_waypoints", new JsonArray(), "routes", new JsonArray(), "status", "INVALID_REQUEST"));
        JsonArray legs = new JsonArray();
        List<double[]> line = new ArrayList<>();
        double north = -90, south = 90, east = -180, west = 180;
        for (int i = 1; i < pts.size(); i++) {
            double[] p = pts.get(i - 1), q = pts.get(i);
            long m = Math.round(haversine(p, q)), s = Math.round(m / SPEED_MS);
            JsonObject dist = o("text", m >= 1000 ? String.format(java.util.Locale.ROOT, "%.1f km", m / 1000.0) : m + " m", "value", m);
            String minutes = s >= 3600 ? s / 3600 + " h " + s % 3600 / 60 + " min" : Math.max(1, Math.round(s / 60.0)) + " min";
            JsonObject dur = o("text", minutes, "value", s);
            JsonObject step = o("distance", dist, "duration", dur, "start_location", ll(p), "end_location", ll(q),
                    "polyline", o("points", encode(List.of(p, q))), "travel_mode", "DRIVING", "html_instructions", "Continúa hacia el destino");
            legs.add(o("distance", dist.deepCopy(), "duration", dur.deepCopy(), "start_location", ll(p), "end_location", ll(q),
                    "start_address", p[0] + "," + p[1], "end_address", q[0] + "," + q[1], "steps", a(step), "via_waypoint", new JsonArray()));
            if (i == 1) line.add(p);
            line.add(q);
        }
        for (double[] p : pts) {
            north = Math.max(north, p[0]); south = Math.min(south, p[0]); east = Math.max(east, p[1]); west = Math.min(west, p[1]);
        }
        JsonArray order = new JsonArray();
        for (int i = 0; i < pts.size() - 2; i++) order.add(i);
        JsonObject route = o("bounds", o("northeast", o("lat", north, "lng", east), "southwest", o("lat", south, "lng", west)),
                "copyrights", "Servidor sustituto", "legs", legs, "overview_polyline", o("points", encode(line)), "summary", "Ruta directa",
                "warnings", new JsonArray(), "waypoint_order", order);
        return Reply.json(200, o("geocoded_waypoints", new JsonArray(), "routes", a(route), "status", "OK"));
    }

    private static JsonObject ll(double[] p) {
        return o("lat", p[0], "lng", p[1]);
    }

    private static double haversine(double[] p, double[] q) {
        double dLat = Math.toRadians(q[0] - p[0]), dLng = Math.toRadians(q[1] - p[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(q[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Encoded polyline: 1e-5 degree deltas, zigzag sign, 5-bit chunks plus 63 (the format decodePoly reads). */
    private static String encode(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- who is calling

    /** The caller from the usual encrypted triple: credentials (log, con) at ..01/..02, device at ..00. */
    private JsonObject who(Req r) {
        String x = r.p.has("t_str01") ? "t_str0" : r.p.has("str01") ? "str0" : "s00";
        return user(r, x + "1", x + "2", x + "0");
    }

    /** Credentials decide when sent (wrong ones give null); otherwise the registered device's user. */
    private JsonObject user(Req r, String logKey, String conKey, String deviceKey) {
        String log = logKey == null ? null : r.dec(logKey), con = conKey == null ? null : r.dec(conKey);
        if (log != null)
            return first("USUARIOS", u -> log.equals(S(u, "log")) && String.valueOf(con).equals(S(u, "con")) && !S(u, "TAG").equals("DEL"));
        String imei = r.dec(deviceKey);
        JsonObject d = imei == null ? null : first("DISPOSITIVOS", x -> imei.equals(S(x, "Imei")));
        return d == null ? null : first("USUARIOS", u -> L(u, "_id") == L(d, "IdUsuario"));
    }

    private static long uid(JsonObject u) {
        return u == null ? -1 : L(u, "_id");
    }

    /** The user and the users they supervise. */
    private Set<Long> team(JsonObject u) {
        Set<Long> ids = new HashSet<>();
        if (u != null) ids.addAll(ids(rows("USUARIOS", x -> L(x, "_id") == L(u, "_id") || L(x, "IdSupervisor") == L(u, "_id")), "_id"));
        return ids;
    }

    private Set<Long> accountIds(JsonObject u) {
        return ids(rows("CUENTAS", c -> L(c, "idu") == uid(u)), "_id");
    }

    private Set<Long> warehouseIds(JsonObject u) {
        return ids(rows("ALMACENES", w -> L(w, "idu") == uid(u) && B(w, "Activo")), "ida");
    }

    private String contactName(long id) {
        JsonObject c = first("CUENTAS", x -> L(x, "_id") == id);
        JsonObject k = first("CONTACTOS", x -> L(x, "_id") == id);
        return c != null ? S(c, "nom") : k != null ? (S(k, "Nombre") + " " + S(k, "Apellido")).trim() : "";
    }

    private String desc(String table, long id) {
        JsonObject x = first(table, t -> L(t, "_id") == id);
        return x == null ? "" : S(x, "descripcion");
    }

    private long cartera(long account) {
        JsonObject c = first("CARTERA", x -> L(x, "IdCuenta") == account);
        return c == null ? 0 : L(c, "Dias");
    }

    // ---------------------------------------------------------------- table helpers

    private List<JsonObject> rows(String table, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : db.t(table)) if (p.test(x)) out.add(x);
        return out;
    }

    private JsonObject first(String table, Predicate<JsonObject> p) {
        for (JsonObject x : db.t(table)) if (p.test(x)) return x;
        return null;
    }

    /** Copies of the matching rows, each passed through the optional edit. */
    @SafeVarargs
    private JsonArray sel(String table, Predicate<JsonObject> p, java.util.function.Consumer<JsonObject>... edit) {
        JsonArray out = copies(rows(table, p));
        for (JsonElement e : out) for (java.util.function.Consumer<JsonObject> c : edit) c.accept(e.getAsJsonObject());
        return out;
    }

    private static JsonArray copies(List<JsonObject> rows) {
        JsonArray out = new JsonArray();
        for (JsonObject x : rows) out.add(x.deepCopy());
        return out;
    }

    /** Inserts a row with the next value of its key field. */
    private JsonObject add(String table, String key, JsonObject row) {
        JsonObject withKey = o(key, db.nextId(table, key));
        row.entrySet().forEach(e -> withKey.add(e.getKey(), e.getValue()));
        return db.insert(table, withKey);
    }

    private static Set<Long> ids(Iterable<?> rows, String field) {
        Set<Long> out = new HashSet<>();
        for (Object x : rows) out.add(L(x instanceof JsonObject ? (JsonObject) x : ((JsonElement) x).getAsJsonObject(), field));
        return out;
    }

    private static Set<Long> members(JsonObject row, String field) {
        Set<Long> out = new HashSet<>();
        if (row.has(field) && row.get(field).isJsonArray()) for (JsonElement e : row.getAsJsonArray(field)) out.add(e.getAsLong());
        return out;
    }

    private static long max(JsonArray rows, String field, long floor) {
        long m = floor;
        for (JsonElement e : rows) m = Math.max(m, L(e.getAsJsonObject(), field));
        return m;
    }

    /** The [{field: newest}] version array, empty when nothing changed. */
    private static JsonArray version(JsonArray rows, String field) {
        return rows.size() == 0 ? new JsonArray() : a(o(field, max(rows, field, 0)));
    }

    /** {"Detalle": {..}} or {"Detalle": [..]} (JSONObject.accumulate) as a list. */
    private static List<JsonObject> listed(String json, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (!json.trim().startsWith("{")) return out;
        JsonElement e = JsonParser.parseString(json).getAsJsonObject().get(key);
        if (e != null && e.isJsonObject()) out.add(e.getAsJsonObject());
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsJsonObject());
        return out;
    }

    /** An uploaded value, as a number when the downloads carry that field as one. */
    private static JsonPrimitive field(String name, String value) {
        return NUMERIC.contains(name) ? new JsonPrimitive(num(value)) : new JsonPrimitive(value);
    }

    private static void put(JsonObject row, Object... kv) {
        o(kv).entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
    }

    private static String url(Req r, String file) {
        return file.isEmpty() ? "" : "http://" + r.host + "/" + file;
    }

    private static String xml(Element parent, String tag) {
        NodeList n = parent.getElementsByTagName(tag);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : v instanceof Number
                    ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return j;
    }

    static JsonArray a(JsonElement... items) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) out.add(e);
        return out;
    }

    static String S(JsonObject o, String f) {
        JsonElement e = o.get(f);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long L(JsonObject o, String f) {
        return num(S(o, f));
    }

    private static double D(JsonObject o, String f) {
        try {
            return Double.parseDouble(S(o, f).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean B(JsonObject o, String f) {
        return S(o, f).equals("true") || L(o, f) != 0;
    }

    static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(s.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static JsonObject form(String query) {
        JsonObject out = new JsonObject();
        if (query == null || query.isEmpty()) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.addProperty(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return out;
    }

    // ---------------------------------------------------------------- AesCipher

    private static Object cipher;
    private static Method decryptMethod;

    /** app.codec.AesCipher of the same build, looked up when first needed: null when the field is not its ciphertext. */
    static synchronized String decrypt(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            if (decryptMethod == null) {
                Class<?> c = Class.forName("app.codec.AesCipher");
                cipher = c.getConstructor().newInstance();
                decryptMethod = c.getMethod("decrypt", String.class);
            }
            return (String) decryptMethod.invoke(cipher, s);
        } catch (Throwable t) {
            return null;
        }
    }

    static boolean cipherAvailable() {
        try {
            Class<?> c = Class.forName("app.codec.AesCipher");
            Object x = c.getConstructor().newInstance();
            return "ok".equals(c.getMethod("decrypt", String.class).invoke(x, c.getMethod("encrypt", String.class).invoke(x, "ok")));
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------------------------------------------------------------- request and reply

    static final class Req {
        final String method, host;
        final JsonObject p;

        Req(String method, String host, JsonObject p) {
            this.method = method;
            this.host = host;
            this.p = p;
        }

        String s(String k) {
            return S(p, k);
        }

        long n(String k) {
            return num(s(k));
        }

        /** An encrypted field in clear, or null. */
        String dec(String k) {
            return decrypt(s(k));
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }
}
