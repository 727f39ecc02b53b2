/*
 * Creates and migrates the "MSC_General" SQLite database on the device. onCreate builds the whole
 * current schema in one pass and seeds a few rows. onUpgrade applies numbered step blocks so an
 * older database ends up with the tables of version 8. insertVersion and insertConpag work only on
 * the SQLiteDatabase handed in by the framework and open nothing themselves. A device runs only
 * one of the two paths for a given database file, so a table added in a new version must go into
 * onCreate for fresh installs and into a new onUpgrade block for existing ones.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import helpers.SqlBuilder;
import logging.core.Logger;

/**
 * SQLiteOpenHelper calls onCreate when the stored version is 0 and onUpgrade when it is below 8,
 * wraps either call in a transaction, and writes the new version only after the call returns
 * normally.
 */
public class GeneralDbHelper  extends SQLiteOpenHelper {

	
	/**
	 * Nothing is opened here; the file is created or migrated on the first getWritableDatabase or
	 * getReadableDatabase call.
	 */
	public GeneralDbHelper(Context context) {
		// Schema version 8. Each upgrade block in onUpgrade runs when newVersion reaches its
		// own target, so raising this number needs a matching block.
		super(context, "MSC_General", null, 8);		
	}

	// registra la tabla en VER con idu y fec en 0
	private void insertVersion(String tableName, SQLiteDatabase db)
	{
			// The row is built by SqlBuilder.contentValuesOf from the key "tb" and the table name.
			// VER has no key on tb, so calling this twice for one table stores two rows. db.insert
			// returns -1 on a failed row instead of throwing, so such a failure never reaches
			// onCreate's catch block.
			ContentValues values = SqlBuilder.contentValuesOf("tb", tableName);
			values.put("idu", 0);
			values.put("fec", 0);
			db.insert("VER", null, values);
	}

	
	/**
	 * Runs only for a new database file, inside the helper's transaction; the schema built here
	 * must match what the upgrade blocks produce for version 8.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Any failing statement ends the try. The rest of the schema and seed rows are skipped,
		// and the exception is logged and rethrown.
		try {
			// CONPAG holds the payment-condition rows seeded further down; neither CONPAG nor DESC
			// has a primary key, so duplicate _id values are accepted.
			String  conpagSql ="CREATE TABLE CONPAG(_id INTEGER, _desc TEXT)" ,
						descuentosSql ="CREATE TABLE DESC(_id INTEGER, _desc TEXT, ide INTEGER)";
									
			// ALMS uses _id as INTEGER PRIMARY KEY, so _id is the rowid and a second row with the
			// same _id is rejected. PEDD is keyed by the text idMovil rather than _id. Prices and
			// costs in PRDTS and the order tables are TEXT columns, so comparing or sorting them
			// in SQL is by text, not by number. DETPEDDTMP alone lets SQLite assign _id through
			// AUTOINCREMENT.
			String preciosSql =	"CREATE TABLE ALMS(_id INTEGER PRIMARY KEY, _desc TEXT, idu INTEGER, fechaNumericaAsignacion TEXT, fechaNumericaDetalle TEXT)",
					productosSql= "CREATE TABLE PRDTS(_id INTEGER, nom TEXT, cod TEXT, tipprdts TEXT, prc TEXT, exist INTEGER, disp INTEGER, codbrr TEXT, unimed TEXT, img TEXT, ida INTEGER, costo TEXT,  Activo int, IdCategoria INTEGER)",
					productosCAsSql= "CREATE TABLE PRDTSCA(idp INTEGER, idc INTEGER, _desc TEXT, val TEXT)",

			
						pedidosSql="CREATE TABLE PEDD(_id INTEGER, idMovil Text PRIMARY KEY, fec TEXT, idcntas TEXT, cntas TEXT, descnt TEXT, iva TEXT, total TEXT, ida INTEGER, tag INTEGER, tipo TEXT, est INTEGER, idu INTEGER, docped TEXT, fecpro TEXT, obs TEXT, idconpag INTEGER, iddesc INTEGER,Pagado INT,DiaCartera INT, IdSucursal INT, Suc Text,IdListaPedido INT,IdCategoriaPedido INT)",
						pedidosTMPsql="CREATE TABLE PEDDTMP(_id INTEGER, fec TEXT, idcntas TEXT, cntas TEXT, descnt TEXT, iva TEXT, total TEXT, docped TEXT, fecpro TEXT, obs TEXT, idconpag INTEGER, iddesc INTEGER,Pagado INT,DiaCartera INT, IdSucursal INT, Suc Text,IdListaPedido INT,IdCategoriaPedido)",					
						detPedidosSql = "CREATE TABLE DETPEDD(_id INTEGER, idpedd INTEGER, idprdts INTEGER, producto TEXT, precio TEXT, cant INTEGER, costo TEXT ,IdDescuento TEXT, ValorDescuento INTEGER)",
						detPedidosTMPSql = "CREATE TABLE DETPEDDTMP(_id INTEGER PRIMARY KEY AUTOINCREMENT, idpedd INTEGER, idprdts INTEGER, producto TEXT, precio TEXT, cant INTEGER, costo TEXT,IdDescuento TEXT,ValorDescuento INTEGER)",
						
						
		
			
						verSql="CREATE TABLE VER(tb TEXT, idu INTEGER, fec INTEGER)",
						verAlmSql="CREATE TABLE VERALMS(ida INTEGER, fec INTEGER)",
						verAlmPedSql="CREATE TABLE VERALMSPED(ida INTEGER, fec INTEGER)";
			// The square brackets are SQLite's accepted identifier quoting. Each index needs its
			// table to exist first, which is why these run only after every CREATE TABLE above.
			String indexPRDTS="CREATE INDEX [indPRDTS] ON [PRDTS]([_id]  DESC, [nom] DESC)",		
			indexPRDTSCA="CREATE INDEX [indPRDTSCA] ON [PRDTSCA]([idp]  DESC, [idc] DESC)",
			indexPEDD="CREATE INDEX [indPEDD] ON [PEDD]([_id] DESC)",
			indexPEDDTMP="CREATE INDEX [indPEDDTMP] ON [PEDDTMP]([_id] DESC)",
			indexVER="CREATE INDEX [indVER] ON [VER]([tb] DESC)";
			// VERPRODS is meant to hold one row, the one inserted with both dates at 0 below.
			String verProdsSql="CREATE TABLE VERPRODS( FechaNumericaAsignacion INTEGER,  FechaNumericaDetAlmacen INTEGER)";
						// The order of these calls does not matter among the tables, but all of
						// them must run before the index statements and before any seed insert.
						db.execSQL(conpagSql);
						db.execSQL(descuentosSql);
						
						db.execSQL(preciosSql);
						db.execSQL(productosSql);
						db.execSQL(productosCAsSql);
						
						db.execSQL(pedidosSql);
						db.execSQL(pedidosTMPsql);
						
						db.execSQL(detPedidosSql);
						db.execSQL(detPedidosTMPSql);
						
					      						
						// VER has to exist before the insertVersion calls below write into it.
						db.execSQL(verSql);										
						db.execSQL(verAlmSql);
						db.execSQL(verAlmPedSql);
						


			
			db.execSQL(indexPRDTS);
			db.execSQL(indexPRDTSCA);
			db.execSQL(indexPEDD);
			db.execSQL(indexPEDDTMP);
			db.execSQL(indexVER);
			db.execSQL(verProdsSql);
			// Seeds one VER row each for PRDTS and DESC, and CONPAG rows with id 1 for "Crédito"
			// and id 2 for "Contado".
			insertVersion("PRDTS", db);	
			insertVersion("DESC", db);
			insertConpag(1, "Crédito", db);
			insertConpag(2, "Contado", db);
			// One starting row in VERPRODS, with both numeric dates at 0.
			ContentValues valuesTable = new ContentValues();
			valuesTable.put("FechaNumericaAsignacion",0);
			valuesTable.put("FechaNumericaDetAlmacen",0);			
			db.insert("VERPRODS", null, valuesTable);
			

			// Of these six tables only tblMstPagos and TMPClienteLista have a primary key; the
			// other four accept duplicate rows.
			String tblCartera="CREATE TABLE tblMstCartera(IdCartera INT, IdCuenta INT, Monto TEXT, FechaNum TEXT,Activo TEXT,Dias INT)",
					tblPagos="CREATE TABLE tblMstPagos(Id INTEGER PRIMARY KEY,IdPago INT, IdPedido INT, Monto TEXT,FechaCel TEXT, FechaNum TEXT,Activo TEXT,IdEmpleado INT,Enviado INT)",
					tblDescuentoProd="CREATE TABLE tblDescuentosProd(_id int, IdProducto TEXT, PorcentajeDescuento TEXT, FechaInicia TEXT,FechaFin TEXT,ProductosMin int,ProductosMax int,Observación TEXT,FechaNum TEXT,Activo int )",
					tblCategoriaProd="CREATE TABLE tblCategoriaJDE(_id int, Descripcion TEXT, Codigo TEXT,Activo int,FechaNum TEXT )",
					tblListaPrecioDet="CREATE TABLE tblDetListaPrecio(_id TEXT, IdLista int,Lista Text, IdProducto TEXT, Precio TEXT,Activo int,FechaNum Text )",
					tmpClienteLista="CREATE TABLE TMPClienteLista(_id INTEGER PRIMARY KEY AUTOINCREMENT, IdLista Text,IdCuenta Text,NombreCuenta Text )";
			db.execSQL(tblCartera);
			db.execSQL(tblPagos);
			db.execSQL(tblDescuentoProd);
		      db.execSQL(tblCategoriaProd);
		      db.execSQL(tblListaPrecioDet);
            db.execSQL(tmpClienteLista);


            // tabla para guardar las etiquetas de forma individual
            String tableEtiquetas    = "CREATE TABLE tblEtiqueta(_id INTEGER PRIMARY KEY, jsonEtiquetas Text)";
            // The same statement also runs in the 2-to-3 upgrade block, so a fresh install and an
            // upgraded one both end up with tblEtiqueta.
            db  .execSQL(tableEtiquetas);


            //NUEVA VERSION MENUS
            String tblCatModulo = "CREATE TABLE tblCatModulo(idmodulo INTEGER PRIMARY KEY, nombreModulo TEXT, imagenModulo TEXT, activo INTEGER, UNIQUE(idmodulo))";
            String tblCatSubModulo = "CREATE TABLE tblCatSubModulo(idmodulopadre INTEGER, idmodulohijo INTEGER, idpaquete INTEGER,estado INTEGER,PRIMARY KEY (idmodulopadre, idmodulohijo, idpaquete),UNIQUE(idmodulopadre, idmodulohijo, idpaquete))";
            String tblMenuContainer = "CREATE TABLE tblMenuContainer(idmenucontainer INTEGER PRIMARY KEY, nombre TEXT, top INTEGER, activo INTEGER, colorcontainer TEXT, coloritem TEXT, coloritempresed TEXT, coloritemenable TEXT, colortextoitem TEXT, colortextoitempresed TEXT, coloritemicon TEXT, coloritemiconpresed TEXT, coloritemiconsombra TEXT, coloritemiconsombrapresed TEXT, colorfondocontador TEXT, colorfondocontadorpresed TEXT, colortextocontador TEXT, colortextocontadorpresed TEXT, cambiarorden INTEGER, UNIQUE(idmenucontainer))";
            String tblMstMenuConfigMovil = "CREATE TABLE tblMstMenuConfigMovil(idmodulo INTEGER, idmenucontainer INTEGER, idpaquete INTEGER, position INTEGER, estado INTEGER, PRIMARY KEY (idmodulo, idmenucontainer, idpaquete), UNIQUE(idmodulo, idmenucontainer, idpaquete))";
            // These four menu tables match the ones the 4-to-5 upgrade block creates. Where a
            // composite PRIMARY KEY is declared, the UNIQUE clause repeats the same constraint, so
            // a second row with the same key triple is rejected.
            db.execSQL(tblCatModulo);
            db.execSQL(tblCatSubModulo);
            db.execSQL(tblMenuContainer);
            db.execSQL(tblMstMenuConfigMovil);

            // With AUTOINCREMENT, the id_ values of deleted rows are never handed out again.
            String tblHistInstalacion = "CREATE TABLE tblHistInstalacion(id_ INTEGER PRIMARY KEY AUTOINCREMENT, idusuario INTEGER, imei TEXT, paquete TEXT, version_anterior TEXT, version_actual TEXT, version_android TEXT, modelo_telefono TEXT, marca_telefono TEXT, fecha_instalacion TEXT, nueva INTEGER, enviado INTEGER)";
            db.execSQL(        tblHistInstalacion );

            // PEDDTotales is keyed by the text IdMovil2, not by _id, so two rows may share an _id.
            String peddTotales="CREATE TABLE PEDDTotales(_id INTEGER, IdCuenta Text, Total Text, IdMovil2 Text  PRIMARY KEY, IdEstadoActual INTEGER, IdCondicionPago INTEGER, DiaCartera INTEGER, Pagado INTEGER)";
            db.execSQL(peddTotales);

            // tblAccionesModulo has no primary key; UNIQUE rejects a second row with the same
            // paquete, módulo and acción triple.
            String tblAccionesModulo = "CREATE TABLE tblAccionesModulo(idpaquete INTEGER, idmodulo INTEGER, idaccion INTEGER, idrestriccion INTEGER, activo INTEGER , UNIQUE(idpaquete, idmodulo, idaccion))";
            db.execSQL(tblAccionesModulo);
            // monitoreo
            String sql = "CREATE TABLE tblMonitoreoUsuario(id_ INTEGER PRIMARY KEY AUTOINCREMENT,idsupervisor INTEGER, idsupervisado INTEGER,idmovil TEXT, lat TEXT,lon TEXT,direccion TEXT, gps INTEGER, datos INTEGER, wifi INTEGER, nivelbateria INTEGER,cargandobateria INTEGER, fechapregunta TEXT, fecharespuesta TEXT, enviado INTEGER)";
            // Latitude and longitude are stored as TEXT, so SQL range checks on them compare by
            // text.
            db.execSQL(sql);
            // metas
            db.execSQL("CREATE TABLE MetasGeneral(_id INTEGER PRIMARY KEY,idmodulo INTEGER,descripcion TEXT,cantidad INTEGER,monto TEXT,fechainicio TEXT,fechafin TEXT,idperiodicidad INTEGER, idtipometa INTEGER, idestado INTEGER, UNIQUE(_id))");
            // In the three Metas tables _id is a plain INTEGER PRIMARY KEY, so the caller may set
            // it or SQLite assigns the next rowid. HstCumplimientoMetasModulo uses AUTOINCREMENT,
            // so its ids are never reused.
            db.execSQL("CREATE TABLE MetasGrupo(_id INTEGER PRIMARY KEY,idgrupo INTEGER,idmetamodulo INTEGER,cantidad INTEGER,monto TEXT,idperiodicidad INTEGER,UNIQUE(_id))");
            db.execSQL("CREATE TABLE MetasUsuario(_id INTEGER PRIMARY KEY,idtipometa INTEGER,idusuario INTEGER,cantidad INTEGER,monto TEXT,idperiodicidad INTEGER, UNIQUE(_id))");
            db.execSQL("CREATE TABLE HstCumplimientoMetasModulo(_id INTEGER PRIMARY KEY AUTOINCREMENT, idusuario INTEGER,idmodulo INTEGER, idtipometa INTEGER, idperiodicidad INTEGER, idcuenta INTEGER, cantidad INTEGER, monto TEXT,fecha TEXT,UNIQUE(_id))");

		} 
		
		catch (Exception e) {
			// The exception is rethrown so onCreate does not return with only part of the
			// schema.
			Logger.log(e);
			// The framework's transaction is then rolled back and the version stays 0, so the next
			// open runs onCreate again from an empty file.
			throw new RuntimeException(e);
		}
		

		
	}

	/**
	 * Each block runs when newVersion reaches its target. For example, going from 7 to 8 runs only
	 * the last block, because only it has 7 <= 7 and 8 >= 8.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds PEDD through the copy table PEDDCOP. The copy names all 24 columns, so the old
		// PEDD must already have each of them, and a repeated idMovil in the old rows makes the
		// INSERT fail and aborts the upgrade.
		if(oldVersion<=1 && newVersion>=2)
		{
			String peddTMpsql="CREATE TABLE PEDDCOP(_id INTEGER, idMovil Text PRIMARY KEY, fec TEXT, idcntas TEXT, cntas TEXT, descnt TEXT, iva TEXT, total TEXT, ida INTEGER, tag INTEGER, tipo TEXT, est INTEGER, idu INTEGER, docped TEXT, fecpro TEXT, obs TEXT, idconpag INTEGER, iddesc INTEGER,Pagado INT,DiaCartera INT, IdSucursal INT, Suc Text,IdListaPedido INT,IdCategoriaPedido INT)";
			db.execSQL(peddTMpsql);
			// Probes for at least one row; an empty PEDD skips the copy and only the drop and
			// rename run.
			String select ="SELECT _id FROM PEDD Limit 1";
			Cursor cursor=db.rawQuery(select, null);
		    if(cursor.moveToFirst())
					{
					String sql ="INSERT INTO PEDDCOP(_id, idMovil, fec, idcntas, cntas, descnt, iva, total, ida, tag, tipo, est, idu, docped, fecpro, obs, idconpag, iddesc, Pagado,DiaCartera, IdSucursal, Suc,IdListaPedido, IdCategoriaPedido) SELECT _id, idMovil, fec, idcntas, cntas, descnt, iva, total, ida, tag, tipo, est, idu, docped, fecpro, obs, idconpag, iddesc, Pagado,DiaCartera, IdSucursal, Suc,IdListaPedido, IdCategoriaPedido FROM PEDD";
					db.execSQL(sql);
					}
		    // The drop comes only after the copy, so the rows already sit in PEDDCOP when the old
		    // table goes; the rename then puts the new table under the name the rest of the code
		    // queries.
		    db.execSQL("DROP TABLE PEDD;");
		    db.execSQL("ALTER TABLE PEDDCOP RENAME TO PEDD;");
		    
		}

		// Plain CREATE TABLE with no IF NOT EXISTS, so this step fails if tblEtiqueta is already
		// present.
		if(oldVersion<=2 && newVersion>=3)
        {
            String tableEtiquetas    = "CREATE TABLE tblEtiqueta(_id INTEGER PRIMARY KEY, jsonEtiquetas Text)";
            db  .execSQL(tableEtiquetas);
        }
        // IF EXISTS lets this step pass on databases that never had tblMenu.
        if(oldVersion<=3 && newVersion>=4){
            String tblMenuSQL = "DROP TABLE IF EXISTS tblMenu";
            db  .execSQL(tblMenuSQL);
        }
        // Blocks run in ascending order; from 5 to 8, the tests 5<=5, 5<=6 and 5<=7 hold, so the
        // 5-to-6, 6-to-7 and 7-to-8 blocks run, while this one is skipped because 5<=4 is false.
        if (oldVersion <= 4 && newVersion >= 5) {

            //se eliminan las tablas de menu anteriores si ya existen en sqlite
            db.execSQL("DROP TABLE IF EXISTS tblMenuContainer");
            db.execSQL("DROP TABLE IF EXISTS tblMstMenuConfigMovil");
            db.execSQL("DROP TABLE IF EXISTS tblMstMenuPaqueteMovil");

            //NUEVA VERSION MENUS
            String tblCatModulo = "CREATE TABLE tblCatModulo(idmodulo INTEGER PRIMARY KEY, nombreModulo TEXT, imagenModulo TEXT, activo INTEGER, UNIQUE(idmodulo))";
            String tblCatSubModulo = "CREATE TABLE tblCatSubModulo(idmodulopadre INTEGER, idmodulohijo INTEGER, idpaquete INTEGER,estado INTEGER,PRIMARY KEY (idmodulopadre, idmodulohijo, idpaquete),UNIQUE(idmodulopadre, idmodulohijo, idpaquete))";
            String tblMenuContainer = "CREATE TABLE tblMenuContainer(idmenucontainer INTEGER PRIMARY KEY, nombre TEXT, top INTEGER, activo INTEGER, colorcontainer TEXT, coloritem TEXT, coloritempresed TEXT, coloritemenable TEXT, colortextoitem TEXT, colortextoitempresed TEXT, coloritemicon TEXT, coloritemiconpresed TEXT, coloritemiconsombra TEXT, coloritemiconsombrapresed TEXT, colorfondocontador TEXT, colorfondocontadorpresed TEXT, colortextocontador TEXT, colortextocontadorpresed TEXT, cambiarorden INTEGER, UNIQUE(idmenucontainer))";
            String tblMstMenuConfigMovil = "CREATE TABLE tblMstMenuConfigMovil(idmodulo INTEGER, idmenucontainer INTEGER, idpaquete INTEGER, position INTEGER, estado INTEGER, PRIMARY KEY (idmodulo, idmenucontainer, idpaquete), UNIQUE(idmodulo, idmenucontainer, idpaquete))";
            db.execSQL(tblCatModulo);
            db.execSQL(tblCatSubModulo);
            db.execSQL(tblMenuContainer);
            db.execSQL(tblMstMenuConfigMovil);


            // TABLA PARA ALMACENAR CAMBIOS DE VERSION DE LA APP
            String tblHistInstalacion = "CREATE TABLE tblHistInstalacion(id_ INTEGER PRIMARY KEY AUTOINCREMENT, idusuario INTEGER, imei TEXT, paquete TEXT, version_anterior TEXT, version_actual TEXT, version_android TEXT, modelo_telefono TEXT, marca_telefono TEXT, fecha_instalacion TEXT, nueva INTEGER, enviado INTEGER)";
            db.execSQL(        tblHistInstalacion );
            // The same definition as in onCreate, so PEDDTotales ends up keyed by IdMovil2 on both
            // paths.
            String peddTotales="CREATE TABLE PEDDTotales(_id INTEGER, IdCuenta Text, Total Text, IdMovil2 Text  PRIMARY KEY, IdEstadoActual INTEGER, IdCondicionPago INTEGER, DiaCartera INTEGER, Pagado INTEGER)";
            db.execSQL(peddTotales);
        }
        // ADD COLUMN appends at the end of ALMS, and existing rows get NULL in the new columns.
        if (oldVersion <= 5 && newVersion >= 6) {
				//SE AGREGAN COLUMNAS DE FECHA A ALMS
            db.execSQL("ALTER TABLE ALMS ADD COLUMN fechaNumericaAsignacion INTEGER");
            db.execSQL("ALTER TABLE ALMS ADD COLUMN fechaNumericaDetalle TEXT");
        }
        // Adds the same tblAccionesModulo definition that onCreate builds.
        if (oldVersion <= 6 && newVersion >= 7) {
            //SE AGREGA LA TABLA DE ACCIONES POR MODULO
            String tblAccionesModulo = "CREATE TABLE tblAccionesModulo(idpaquete INTEGER, idmodulo INTEGER, idaccion INTEGER, idrestriccion INTEGER, activo INTEGER , UNIQUE(idpaquete, idmodulo, idaccion))";
            db.execSQL(tblAccionesModulo);
        }
        // Adds the monitoring and goal tables with the same definitions as in onCreate.
        if (oldVersion <= 7 && newVersion >= 8) {
            //SE AGREGAN monitoreo y metas
            String sql = "CREATE TABLE tblMonitoreoUsuario(id_ INTEGER PRIMARY KEY AUTOINCREMENT,idsupervisor INTEGER, idsupervisado INTEGER,idmovil TEXT, lat TEXT,lon TEXT,direccion TEXT, gps INTEGER, datos INTEGER, wifi INTEGER, nivelbateria INTEGER,cargandobateria INTEGER, fechapregunta TEXT, fecharespuesta TEXT, enviado INTEGER)";
            db.execSQL(sql);
            // metas
            db.execSQL("CREATE TABLE MetasGeneral(_id INTEGER PRIMARY KEY,idmodulo INTEGER,descripcion TEXT,cantidad INTEGER,monto TEXT,fechainicio TEXT,fechafin TEXT,idperiodicidad INTEGER, idtipometa INTEGER, idestado INTEGER, UNIQUE(_id))");
            db.execSQL("CREATE TABLE MetasGrupo(_id INTEGER PRIMARY KEY,idgrupo INTEGER,idmetamodulo INTEGER,cantidad INTEGER,monto TEXT,idperiodicidad INTEGER,UNIQUE(_id))");
            db.execSQL("CREATE TABLE MetasUsuario(_id INTEGER PRIMARY KEY,idtipometa INTEGER,idusuario INTEGER,cantidad INTEGER,monto TEXT,idperiodicidad INTEGER, UNIQUE(_id))");
            db.execSQL("CREATE TABLE HstCumplimientoMetasModulo(_id INTEGER PRIMARY KEY AUTOINCREMENT, idusuario INTEGER,idmodulo INTEGER, idtipometa INTEGER, idperiodicidad INTEGER, idcuenta INTEGER, cantidad INTEGER, monto TEXT,fecha TEXT,UNIQUE(_id))");

        }

	}
	/**
	 * Public, so a caller holding an open database can add a payment condition; the row is filled
	 * by SqlBuilder.putIntAndString with id under "_id" and the text under "_desc". CONPAG has no
	 * key, so the same id can be inserted twice.
	 */
	public void insertConpag(int id, String descuento, SQLiteDatabase db)
	{
		 	ContentValues values = new ContentValues();
		 	SqlBuilder.putIntAndString(id, values, "_id", "_desc", descuento);
		    db.insert("CONPAG", null, values);		    	
	}
}
