# The supervisor signed in on it (what frmLogin stores for csanchez: his USR row, TMPUSR), over home.sql:
# -Dstart.sql=@src/test/resources/start/home.sql,@src/test/resources/start/supervisor.sql
MSC_Usuarios:DELETE FROM TMPUSR;
INSERT INTO "TMPUSR" VALUES(3,'csanchez','Super2024','Carlos Sánchez Díaz',1,1,'Bodega Central',1,2,1,1,1);
INSERT INTO "USR" VALUES(3,'csanchez','Super2024','Carlos Sánchez Díaz',1,1,'Bodega Central',2,1,1,1);
