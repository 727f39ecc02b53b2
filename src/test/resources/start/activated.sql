# A device past its gates (with activated.prefs): the server environment the activation chose
# (AppSetup.switchServer: MSC_SERVER_ID), the company parameters (EnterpriseSync: EMPPARAM) and
# the device's user (EnterpriseSync.syncUsers: USR, TMPUSR not remembered), each database with
# its tables as the app's helper creates them.
MSC_dbVersionTbls: CREATE TABLE tblTablaVersion (_id INTEGER PRIMARY KEY, value INTEGER);
CREATE TABLE tblFechaNumerica (name TEXT PRIMARY KEY, value INTEGER,UNIQUE(name));
INSERT INTO tblFechaNumerica VALUES ('MSC_SERVER_ID', 1);
PRAGMA user_version=2;
_EMP: CREATE TABLE EMPPARAM(_id INTEGER PRIMARY KEY, idmndlcl INTEGER, mndlcl TEXT, lblreg TEXT, lblsreg TEXT, lbliva TEXT, iva INTEGER, idmndpre INTEGER, mndpre TEXT, logo TEXT, latitude TEXT, longitude TEXT, adminpass TEXT, horariosActivos INTEGER,Cartera int,ListaPrecio int, tiempo_capture_geo INT, tiempo_capture_geo_user_stop INT, tiempo_sinc_geo INT, tiempo_sinc_todo INT, tiempo_runnable_service INT);
CREATE TABLE TAZACAMB(_id INTEGER, ide INTEGER, idmndlcl INTEGER, mndlcl TEXT, idmndcmb INTEGER, mndcmb TEXT, fec TEXT, val TEXT);
CREATE TABLE VER(ide INTEGER PRIMARY KEY, fec INTEGER);
INSERT INTO EMPPARAM VALUES (1, 1, 'Q', 'Departamento', 'Municipio', 'IVA', 12, 2, 'US$', '', '14.6349', '-90.5069', 'Adm#Andina24', 1, 1, 1, 60, 300, 15, 60, 1);
PRAGMA user_version=3;
MSC_Usuarios: CREATE TABLE USR(_id INTEGER, log TEXT, con TEXT, nomc TEXT, ide INTEGER, ida INTEGER, alm TEXT, idp INTEGER, ba INTEGER, bn INTEGER, admin INTEGER);
CREATE TABLE TMPUSR(_id INTEGER, log TEXT, con TEXT, nomc TEXT, ide INTEGER, ida INTEGER, alm TEXT, rem INTEGER, idp INTEGER, ba INTEGER, bn INTEGER, admin INTEGER);
CREATE TABLE VER(tb TEXT, vs TEXT, fec INTEGER);
CREATE TABLE tblCatGrupos(idgrupo INTEGER PRIMARY KEY, descripcion TEXT, activo INTEGER,UNIQUE(idgrupo));
CREATE TABLE tblUsuariosAsignados(idusuario INTEGER PRIMARY KEY,activo INTEGER);
INSERT INTO VER VALUES ('USR', '0', 0);
INSERT INTO USR VALUES (1, 'jperez', 'Ventas2024', 'Juan Pérez Gómez', 1, 1, 'Bodega Central', 1, 1, 0, 0);
INSERT INTO TMPUSR VALUES (1, 'jperez', 'Ventas2024', 'Juan Pérez Gómez', 1, 1, 'Bodega Central', 0, 1, 1, 0, 0);
PRAGMA user_version=2;
