# A day of use the device has not sent yet (yesterday's), as UsageRepository stores it: the app's requests by module
# (DataUsage, state 0) and the screens' use (MST_USE_APP, enviado 0); the next sync sends them. After home.sql:
#   -Dstart.sql=@src/test/resources/start/home.sql,@src/test/resources/start/usage.sql
MSC_dbDataUsage:INSERT INTO DataUsage(idmodulo, versionapp, versionos, marca, modelo, peticiones, consumo, method, state, requestDateTime, tipoConexion) VALUES(5, '1.0.0', '15', 'robolectric', 'robolectric', 2, '5120.0', 'MSCPedidos/ped_fIPEDD', 0, datetime('now', 'localtime', '-1 day'), 1);
INSERT INTO DataUsage(idmodulo, versionapp, versionos, marca, modelo, peticiones, consumo, method, state, requestDateTime, tipoConexion) VALUES(3, '1.0.0', '15', 'robolectric', 'robolectric', 1, '3584.0', 'MSCClientes/ped_fICNTAS_V2', 0, datetime('now', 'localtime', '-1 day'), 1);
INSERT INTO MST_USE_APP VALUES('1.0.0', 24, 1, 1, date('now', 'localtime', '-1 day'), datetime('now', 'localtime', '-1 day'), 3, '00:12:40', 3, 0);
INSERT INTO MST_USE_APP VALUES('1.0.0', 3, 1, 1, date('now', 'localtime', '-1 day'), datetime('now', 'localtime', '-1 day'), 2, '00:04:05', 3, 0);
