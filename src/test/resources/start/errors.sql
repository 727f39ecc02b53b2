# An error the app logged the day before (MscUtils.sendFile, a data-usage upload cut short: ErrorStore.logError),
# still on the device (MSC_Errores as ErrorDbHelper creates it), over home.sql:
# -Dstart.sql=@src/test/resources/start/home.sql,@src/test/resources/start/errors.sql
MSC_Errores:CREATE TABLE ERROR(_id INTEGER PRIMARY KEY, paquete TEXT, archivo_metodo TEXT, mensaje TEXT, fechora TEXT, version_android TEXT, version_app TEXT, modelo TEXT, idusr INTEGER);
INSERT INTO "ERROR" VALUES(1,'corp.msc.pro','EnviaArchivo()','java.io.IOException: closed, URL:http://127.0.0.1:9103/','2026-12-15 17:42:10','15','1.0.0','robolectric robolectric',1);
PRAGMA user_version=1;
