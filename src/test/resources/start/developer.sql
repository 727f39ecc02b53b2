# The Developer module in the home grid after Tareas, as frmDeveloperActivityTest's home menu has it (the app
# stores it itself only in its corp.msc.rd build), over home.sql:
# -Dstart.sql=@src/test/resources/start/home.sql,@src/test/resources/start/developer.sql
MSC_General:INSERT INTO "tblCatModulo" VALUES(28,'Developer','developer',1);
INSERT INTO "tblMstMenuConfigMovil" VALUES(28,3,1,14,2);
