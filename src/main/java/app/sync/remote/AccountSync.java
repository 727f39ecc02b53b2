/*
 * Downloads account reference data from a remote web service and merges it into the local
 * database. It also uploads a new or edited account and returns its id. Each method calls
 * refreshSession, then builds a positional parameter list whose first three entries hold the
 * encrypted userName, userCode and authKey. It then calls callWebService on baseURL with a service
 * name, and walks the returned JSON arrays to insert, update or delete local rows. Sync markers
 * (dates or versions) are written back through AppComponents.dialogs.updateDbValue or DataDao
 * version setters, and exceptions are logged rather than thrown to the caller.
 */
package app.sync.remote;

import android.content.Context;
import android.database.Cursor;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.LogWriter;

import app.db.DataDao;
import app.db.OrderDatabase;
import app.db.SyncEntity;

import logging.core.Logger;
import app.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the settings, userName, userCode, authKey, activity, sessionInfo and companyId members
 * inherited from SyncBase. Each public method casts its Context to appPedidos, so any other
 * Context type throws ClassCastException, which that method's catch logs.
 */
public class AccountSync extends SyncBase
{

	/**
	 * Field initialisers run after super(app) returns, so this reads companyId as the SyncBase
	 * constructor left it. Later changes to companyId do not alter the URL.
	 */
	private String baseURL = StringUtils.buildUrl(new StringBuilder(), companyId, "MSCClientes/");

	public AccountSync(appPedidos app) {
		super(app);
	}

    public void syncSectoresEconomicos(int version, Context ctx) {
        try
        {
            List<BasicNameValuePair> inputParams = new ArrayList<BasicNameValuePair>();
            // Only the first element of the returned array is used, as the fifth parameter.
            long[] maxArray = activity.getDataDao().getSececoMaxValues(version);
            long max = maxArray[0];

            // The value stored for this entity is read back and sent as the fourth parameter, next
            // to max.
            long lastSync = AppComponents.dialogs.insertObject(ctx, SyncEntity.SectoresEconomicos);
            // Runs before the credential fields are read into the parameter list below.
            refreshSession((appPedidos)ctx);            
            inputParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            inputParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            inputParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));            
            inputParams.add(new BasicNameValuePair("t_str03", String.valueOf(lastSync)));
            inputParams.add(new BasicNameValuePair("t_str04", String.valueOf(max)));

            //Call WebService
            JSONObject json = callWebService(baseURL, "ped_fCSECECO_1_5", inputParams, "getSectoresEconomicos", Section.Cuentas);
            // With no response, local SECECO rows and the stored marker are left untouched.
            if(json == null)
            	return;
            
            JSONArray sector = json.getJSONArray("Data");
            // A non-empty batch is applied only when its first element has key_ equal to 1;
            // otherwise nothing is written. An empty array skips this check and the loop runs zero
            // times. The first element is also treated as a data row below, so it needs TAG and
            // _id like the rest.
            if(sector.length() > 0)
        	{
        		int validador = sector.getJSONObject(0).getInt("key_");
        		if(validador != 1)
        			return;
        	}
            
            // The marker is updated after each row with that row's fechainsmod, so the stored
            // value ends as the fechainsmod of the last row handled, not the largest one.
            for(int i=0; i<sector.length(); i++)
            {
                try {
                    JSONObject d = sector.getJSONObject(i);
                    String tagName = d.getString("TAG");                    
                    // trim lets a padded tag such as " DEL " match. Every other tag value falls
                    // through to the upsert branch.
                    if(tagName.trim().equals("DEL")){
                        activity.getDataDao().deleteSececo(d.getInt("_id"));
                        AppComponents.dialogs.updateDbValue(ctx, SyncEntity.SectoresEconomicos, d.getLong("fechainsmod"));
                    } else {
                        // The existence check by _id decides between updateSececo and
                        // insertSececo. If the row is found, it is updated; otherwise it is
                        // inserted.
                        String query = "Select * from SECECO where _id= "+d.getInt("_id");                                
                        Cursor dbCursor = null;
                        try{
                            dbCursor = activity.getDataDao().runQuery(query);
                            if(dbCursor.moveToFirst()){
                                activity.getDataDao().updateSececo(d.getInt("_id"), d.getString("descripcion"), d.getLong("fechainsmod"), d.getInt("ide"));
                            }
                            else{
                                activity.getDataDao().insertSececo(d.getInt("_id"), d.getString("descripcion"), d.getLong("fechainsmod"),d.getInt("ide"));
                            }

                            AppComponents.dialogs.updateDbValue(ctx, SyncEntity.SectoresEconomicos, d.getLong("fechainsmod"));
                        }catch(Exception e){
                    	    Logger.log(e);
                        }finally{
                        	// Closed in finally so the cursor is released whether the lookup or
                        	// the write succeeded or threw.
                        	if(dbCursor!=null)
                        		dbCursor.close();               	
                        }
                    }

                } catch(Exception ex){
                    Logger.log(ex);
                    // A row whose TAG or _id cannot be read stops the loop. Rows already applied
                    // stay written, and later rows are not applied in this call.
                    break;
                }
            }
        } catch(Exception ex){
            Logger.log(ex);

        }
    }

	/**
	 * Sends a date/version pair for each of account types, cities and regions, plus a single date
	 * for subregions, as t_str03 to t_str09. It then applies four catalogues in order: account
	 * types, cities, regions and subregions.
	 */
	public void syncCatCuentas(long tipocuentafecha,int tipocuentaversion,long ciudadfecha,int ciudadversion,long regionfecha,int regionversion,long sregionfecha,DataDao db, Context ctx){
		//Descarga el catálogo de cuentas: tipos de cuenta, ciudades, regiones y subregiones
		try
		{
			List<BasicNameValuePair> inputParams = new ArrayList<BasicNameValuePair>();
			refreshSession((appPedidos)ctx);	            
            inputParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            inputParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            inputParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
	        inputParams.add(new BasicNameValuePair("t_str03", String.valueOf(tipocuentafecha)));
	        inputParams.add(new BasicNameValuePair("t_str04", String.valueOf(tipocuentaversion)));
	        inputParams.add(new BasicNameValuePair("t_str05", String.valueOf(ciudadfecha)));
	        inputParams.add(new BasicNameValuePair("t_str06", String.valueOf(ciudadversion)));
	        inputParams.add(new BasicNameValuePair("t_str07", String.valueOf(regionfecha)));
	        inputParams.add(new BasicNameValuePair("t_str08", String.valueOf(regionversion)));
	        inputParams.add(new BasicNameValuePair("t_str09", String.valueOf(sregionfecha)));
	        
	        //Call WebService
			JSONObject json = callWebService(baseURL, "ped_fCCATCNTS_1_5", inputParams, "getCatCuentas", Section.Cuentas);
			if(json!=null)
			{  					
				// All seven arrays are fetched before any write. A missing key throws here, so no
				// catalogue is touched in that case.
				JSONArray mstTipoCuentaData     =      json.getJSONArray("MstTipoCuenta");
				JSONArray verTipoCuentaData     =      json.getJSONArray("VersionTipoCuenta");
				JSONArray mstCiudadData         =      json.getJSONArray("CatCiudad");
				JSONArray verCiudadData 	   	= 	   json.getJSONArray("CatCiudadVersion");
				JSONArray mstRegionData         =      json.getJSONArray("MstRegion");
				JSONArray mstSRegionData        =      json.getJSONArray("MstSubRegion");
				JSONArray verRegionData 	   	= 	   json.getJSONArray("MstRegionVersion");
				JSONObject jsObj;
				String tag;

				for(int i = 0; i < mstTipoCuentaData.length(); i++)
				{
					jsObj = mstTipoCuentaData.getJSONObject(i);
					// Account types carry a boolean est instead of a TAG: false deletes by _id,
					// and true calls replaceCuenta.
					if(!jsObj.getBoolean("est"))
						db.deleteTcue(jsObj.getInt("_id"));
					else
						db.replaceCuenta(jsObj.getInt("_id"), jsObj.getString("_desc"),jsObj.getInt("ide"));
				}
				if(verTipoCuentaData.length()>0)
				{
					// Only the first version element is read. Its fec becomes the TipoCuenta
					// marker after all account type rows have been applied.
					jsObj = verTipoCuentaData.getJSONObject(0);
					AppComponents.dialogs.updateDbValue(ctx, SyncEntity.TipoCuenta, jsObj.getLong("fec"));
				}

				for(int i = 0; i < mstCiudadData.length(); i++)
				{
					jsObj = mstCiudadData.getJSONObject(i);
					tag = jsObj.getString("TAG");
					if(tag.trim().equals("DEL"))
						db.deleteCdd(jsObj.getInt("_id"));
					else
					{
						// The lookup matches both _id and ide. A row with a known _id but a
						// different ide is not found and goes to insertCdd.
						String query = "Select * from CDD where _id= "+jsObj.getInt("_id")+" and ide="+jsObj.getInt("ide");
						Cursor c = null;						
						try {
							c = db.runQuery(query);
							if(c.moveToFirst())
								db.updateCdd(jsObj.getInt("_id"), jsObj.getString("_desc"),jsObj.getInt("ide"));
							else
								db.insertCdd(jsObj.getInt("_id"), jsObj.getString("_desc"),jsObj.getInt("ide"));
						}catch(Exception ex){
							Logger.log(ex);
						}finally{
							if(c!=null)
								c.close();
							// releaseDatabase runs after every non-DEL city row, including rows
							// whose query threw.
							db.releaseDatabase();
						}
					}
				}
				if(verCiudadData.length()>0)
				{
					jsObj = verCiudadData.getJSONObject(0);
					AppComponents.dialogs.updateDbValue(ctx, SyncEntity.Ciudad, jsObj.getLong("fec"));
				}
				for(int i = 0; i < mstRegionData.length(); i++)
				{
					jsObj = mstRegionData.getJSONObject(i);
					tag = jsObj.getString("TAG");
					// Regions use explicit INS, UPD and DEL tags with no existence check. Any
					// other tag is silently ignored.
					if(tag.trim().equals("INS"))
						db.insertReg(jsObj.getInt("_id"), jsObj.getString("_desc"),jsObj.getInt("ide"));
					else if(tag.trim().equals("UPD"))
						db.updateReg(jsObj.getInt("_id"), jsObj.getString("_desc"),jsObj.getInt("ide"));
					else if(tag.trim().equals("DEL"))
						db.deleteReg(jsObj.getInt("_id"));
				}
				for(int i = 0; i < mstSRegionData.length(); i++)
				{
					jsObj = mstSRegionData.getJSONObject(i);
					tag = jsObj.getString("TAG");
					// Subregions pass idr as their third value, where regions pass ide.
					if(tag.trim().equals("INS"))
						db.insertSreg(jsObj.getInt("_id"), jsObj.getString("_desc"),jsObj.getInt("idr"));
					else if(tag.trim().equals("UPD"))
						db.updateSreg(jsObj.getInt("_id"), jsObj.getString("_desc"),jsObj.getInt("idr"));
					else if(tag.trim().equals("DEL"))
						db.deleteSreg(jsObj.getInt("_id"));
				}
				// A single Region marker is written once, after both the region and subregion
				// loops. Subregions get no marker of their own here.
				if(verRegionData.length()>0)
				{
					jsObj = verRegionData.getJSONObject(0);
					AppComponents.dialogs.updateDbValue(ctx, SyncEntity.Region, jsObj.getLong("fec"));					
				}
			}			
		}catch(Exception ex)
		{
			// An exception stops the remaining catalogues. Markers already written for earlier
			// catalogues are kept.
			Logger.log(ex);
		}
	}

	//Descargar rutero y versión...
	public void syncRutero(long version,int veractual,DataDao db, Context ctx){
		// Sends the stored route version and the current version, then applies DETRUTERO rows. DEL
		// deletes by _id; any other tag updates or inserts depending on whether _id exists.
		try
		{
			List<BasicNameValuePair> inputParams = new ArrayList<BasicNameValuePair>();
			refreshSession((appPedidos)ctx);	            
            inputParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            inputParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            inputParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
	        inputParams.add(new BasicNameValuePair("t_str03", String.valueOf(version)));
	        inputParams.add(new BasicNameValuePair("t_str04", String.valueOf(veractual)));
	        
	        //Call WebService
			JSONObject json = callWebService(baseURL, "ped_fDR", inputParams, "getRutero", Section.Cuentas);
			if(json!=null)
			{   
				JSONArray rutero     =      json.getJSONArray("Rutero");
				// Every element of this array is applied. Each one sets both the DETRUTERO version
				// row and the Rutero marker, so the last element's values are the ones that
				// remain.
				JSONArray veractual2 =      json.getJSONArray("Version");
				for(int i = 0; i < rutero.length(); i++)
				{					
					JSONObject jsObj = rutero.getJSONObject(i);
					String tag = jsObj.getString("TAG");
					if(tag.trim().equals("DEL"))
						db.deleteDetrutero(jsObj.getInt("_id"));
					else
					{
						Cursor c = null;
						try {
							String query = "Select * from DETRUTERO where _id= "+jsObj.getInt("_id");                                
							c = db.runQuery(query);
							if(c.moveToFirst())
								db.updateDetrutero(jsObj.getInt("_id"),jsObj.getInt("IdCuenta"),jsObj.getInt("IdEmpleado"),jsObj.getInt("IdDia"),jsObj.getInt("Orden"));
							else
								db.insertDetrutero(jsObj.getInt("_id"),jsObj.getInt("IdCuenta"),jsObj.getInt("IdEmpleado"),jsObj.getInt("IdDia"),jsObj.getInt("Orden"));
						}catch(Exception ex)
						{
							Logger.log(ex);
						}finally{
							if(c!=null)
								c.close();
							// Called after each non-DEL row in finally, even when the lookup or
							// the write threw.
							db.releaseDatabase();
						}
					}
				}
				if(veractual2.length()>0)
				{
					for(int i = 0; i < veractual2.length(); i++)
					{
						JSONObject jsObj = veractual2.getJSONObject(i);
						// vs and fec from the same element are stored together by
						// setVerFechaByTable.
						db.setVerFechaByTable("DETRUTERO", jsObj.getInt("vs"), jsObj.getLong("fec"));
						AppComponents.dialogs.updateDbValue(ctx, SyncEntity.Rutero, jsObj.getLong("fec"));
					}
				}
			}
		}catch(Exception ex)
		{
			Logger.log(ex);
		}		
	}
	
	/**
	 * Returns true when the call completes, including when there is no response. It returns false
	 * when any account row fails or an outer exception is caught. Both date markers are written
	 * back in finally on every path.
	 */
	public boolean syncCuentas(long cuentasfecha,long cuentasasignadasfecha,int versionactual,int idu,DataDao db, Context ctx) {					
		try{            
			List<BasicNameValuePair> inputParams = new ArrayList<BasicNameValuePair>();	        
			refreshSession((appPedidos)ctx);	            
            inputParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            inputParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            inputParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
	        inputParams.add(new BasicNameValuePair("t_str03", String.valueOf(cuentasfecha)));
	        inputParams.add(new BasicNameValuePair("t_str04", String.valueOf(cuentasasignadasfecha)));
	        inputParams.add(new BasicNameValuePair("t_str05", String.valueOf(versionactual)));
                                  
	        //Call WebService
			JSONObject json = callWebService(baseURL, "ped_fCCNTAS_V2", inputParams, "getCuentas", Section.Cuentas);
	        
	        if(json!=null)
	        {
                JSONArray mstCuentasData     =      json.getJSONArray("MstCuentas");
                try
					{
                		String col_idu = "idu";
                		for(int i = 0; i < mstCuentasData.length(); i++)
                		{                			
                            JSONObject jsObj = mstCuentasData.getJSONObject(i);

                            // An account is stored only when Estado is 2 and Activo is non-zero.
                            // Activo 0 under Estado 2, or any other Estado, deletes the local
                            // account by _id.
                            if(jsObj.getInt("Estado")==2)
                            {
                                if(jsObj.getInt("Activo")==0)
                                    db.deleteCntas(jsObj.getInt("_id"));
                                else
                                {
                                    // The match requires _id, tipo 'S' and the row's idu together.
                                    // A local row with the same _id but another tipo or idu is not
                                    // matched, so insertCntas runs instead.
                                    Cursor cq = db.runQuery("Select * from CNTAS where _id= '"+String.valueOf(jsObj.getInt("_id"))+"' And tipo = 'S' and "+col_idu+"="+jsObj.getInt("idu"));                                
                                    if(cq.moveToFirst())
                                        db.updateCntas(String.valueOf(jsObj.getInt("_id")),jsObj.getString("nom"),jsObj.getString("ruc"),jsObj.getString("tel"), jsObj.getString("cel"), jsObj.getString("pbx"), jsObj.getString("fax"), jsObj.getString("dir"), jsObj.getString("email"), jsObj.getString("site"), sessionInfo.buildPathUrl() + jsObj.getString("imgurl"), jsObj.getInt("idcdd"), jsObj.getString("cdd"), jsObj.getString("lat"), jsObj.getString("lng"), jsObj.getInt("ide"), jsObj.getString("cod"), jsObj.getInt("idtc"), jsObj.getInt("idsreg"), jsObj.getInt("idsector"), jsObj.getString("sector"), jsObj.getInt("idu"), jsObj.getString("IdMovil"),0,jsObj.getInt("IdCategoria"),jsObj.getInt("IdLista"),jsObj.getString("Lista"));
                                    else{
                                        // The insert passes tipo "S" explicitly, and imgurl is
                                        // prefixed with sessionInfo.buildPathUrl(), as in the
                                        // update.
                                        db.insertCntas(String.valueOf(jsObj.getInt("_id")),jsObj.getString("nom"),jsObj.getString("ruc"),jsObj.getString("tel"), jsObj.getString("cel"), jsObj.getString("pbx"), jsObj.getString("fax"), jsObj.getString("dir"), jsObj.getString("email"), jsObj.getString("site"), sessionInfo.buildPathUrl() + jsObj.getString("imgurl"), jsObj.getInt("idcdd"), jsObj.getString("cdd"), jsObj.getString("lat"), jsObj.getString("lng"), jsObj.getInt("ide"), jsObj.getString("cod"), jsObj.getInt("idtc"), jsObj.getInt("idsreg"), jsObj.getInt("idsector"), jsObj.getString("sector"), jsObj.getInt("idu"), jsObj.getString("IdMovil"),0,"S",jsObj.getInt("IdCategoria"),jsObj.getInt("IdLista"),jsObj.getString("Lista"));                               						
                                    }
                                    cq.close();
                                }
                            }
                            else{
                                db.deleteCntas(jsObj.getInt("_id"));
                            }
                            // contador de cuentas procesadas
                            appPedidos.downloadedRecords++;
                            // Both markers keep the running maximum. For example, an incoming
                            // cuentasfecha of 100 with rows dated 150 then 120 ends at 150; a row
                            // dated 90 leaves it at 100.
                            if(jsObj.getLong("FechaNumericaCuentas") > cuentasfecha)
                                cuentasfecha = jsObj.getLong("FechaNumericaCuentas");
                            if(jsObj.getLong("FechaNumericaAsignacion") > cuentasasignadasfecha)
                                cuentasasignadasfecha = jsObj.getLong("FechaNumericaAsignacion");
                        }
					}catch(Exception ex){
						Logger.log(ex);
						// Returning here still runs the outer finally. The markers saved are the
						// maxima over the rows processed before the failure.
						return false;
					}					
	        }
	        // When json is null the markers are saved unchanged, equal to the values passed in.
	        return true;
		}catch(Exception ex){
		    Logger.log(ex);
		}finally{
			try{
		        // Runs on every exit path. It persists both dates per idu and copies them into
		        // appPedidos' static fields.
		        db.setVerFecha(idu, cuentasfecha, "CNTAS");
		        db.setVerFecha(idu, cuentasasignadasfecha, "CNTAS_ASIG");
		        appPedidos.lastAccountAssignmentDate = cuentasasignadasfecha;
		        appPedidos.lastAccountsDate = cuentasfecha;
			}catch(Exception ex){
				Logger.log(ex);
			}
		}
	    // Reached only after the outer catch has logged an exception.
	    return false;
	}
	
	/**
	 * Uploads one account's fields as t_str03 to t_str20. tipoaccion 0 calls the insert service
	 * with the encrypted empleadoID; any other value calls the update service with usuario.
	 * Returns the server id for an insert, usuario parsed as an int for an update, or 0 when an
	 * exception occurs.
	 */
	public int sendCuentaRetornaId(
		String IdMovil,String nombre,String RUC,String telefono,String celular,String PBX,String fax,String direccion,int ciudad,
		String email,String website,String lat,String lng,String codigo,int zreg,int sector,int tipocuenta,String sectoreconomico,
		String usuario,int tipoaccion,Context ctx,String empleadoID
	)
	{
		try
		{                    
			int _idMovil = 0;
			List<BasicNameValuePair> inputParams = new ArrayList<BasicNameValuePair>();
			refreshSession((appPedidos)ctx);	            
            
            inputParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            inputParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            inputParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
	        inputParams.add(new BasicNameValuePair("t_str03",IdMovil));
	        inputParams.add(new BasicNameValuePair("t_str04",nombre));
	        inputParams.add(new BasicNameValuePair("t_str05",RUC));
	        inputParams.add(new BasicNameValuePair("t_str06",telefono));
	        inputParams.add(new BasicNameValuePair("t_str07",celular));
	        inputParams.add(new BasicNameValuePair("t_str08",PBX));
	        inputParams.add(new BasicNameValuePair("t_str09",fax));
	        inputParams.add(new BasicNameValuePair("t_str10",direccion));
	        inputParams.add(new BasicNameValuePair("t_str11",String.valueOf(ciudad)));                     
	        inputParams.add(new BasicNameValuePair("t_str12",email));
	        inputParams.add(new BasicNameValuePair("t_str13",website));
	        inputParams.add(new BasicNameValuePair("t_str14",lat));
	        inputParams.add(new BasicNameValuePair("t_str15",lng));
	        inputParams.add(new BasicNameValuePair("t_str16",codigo));
	        inputParams.add(new BasicNameValuePair("t_str17",String.valueOf(zreg)));
	        inputParams.add(new BasicNameValuePair("t_str18",String.valueOf(sector)));
	        inputParams.add(new BasicNameValuePair("t_str19",String.valueOf(tipocuenta)));
	        inputParams.add(new BasicNameValuePair("t_str20",sectoreconomico));
	        
	        // Both branches add t_str21 last, but only the insert branch encrypts its value.
	        JSONObject json = null;
	        //tipoaccion 0 inserta la cuenta, cualquier otro valor la actualiza
	        if(tipoaccion == 0) { 
	        	inputParams.add(new BasicNameValuePair("t_str21", settings.encrypt(empleadoID)));
	        	json = callWebService(baseURL, "ped_fICNTAS_V2", inputParams, "sendCuentasRetornaId", Section.Cuentas);
	        } else { 
		        inputParams.add(new BasicNameValuePair("t_str21", String.valueOf(usuario)));
	        	json = callWebService(baseURL, "ped_fACNTAS_V2", inputParams, "sendCuentasRetornaId", Section.Cuentas);	        	
	        }                        
	             
	        // getJSONArray throws when the key is missing, so the null check below never sees
	        // null. That exception leads to the catch and a result of 0.
	        JSONArray arreglo = json.getJSONArray("MstCuentasVersion");
        	if(arreglo!=null)
        	{                            
	        	for(int i=0; i<arreglo.length();i++)
	        	{	        		
	        		JSONObject obj = arreglo.getJSONObject(i);
	        		if(tipoaccion == 0) {
	        			// On insert, the local account identified by usuario receives the server
	        			// _id and tipo "S". The same usuario and new id are then passed to
	        			// OrderDatabase.replaceAccount and the agenda DAO's setTag.
	        			activity.getDataDao().updateCntasIdTipo(usuario,"S",obj.getInt("_id"));
	                	activity.getOrderDatabase().replaceAccount(usuario,String.valueOf(obj.getInt("_id")));
	                	activity.getAgendaDao().setTag(usuario,String.valueOf(obj.getInt("_id")));
	                	// If several elements arrive, the id of the last one is returned.
	                	_idMovil = obj.getInt("_id");
	        		}
	        		else{
	        			activity.getDataDao().setCntasTag(usuario, 0);
	        			// A non-numeric usuario throws NumberFormatException here, which the catch
	        			// turns into a return of 0.
	        			_idMovil = Integer.parseInt(usuario);
	        		}                	
	        	}
	        }                                                    
	        return _idMovil;
		}
		catch(Exception ex){
			// The failure path resets the error reporter without logging the exception, and
			// callers only see 0.
			LogWriter errorLog = AppComponents.errorReporter;
	    	errorLog.reset();
		}		
		return 0;
	}
    
    /**
     * Downloads receivables and payments newer than the two given dates and saves them through
     * OrderDatabase. The parameters are boxed Long values, so a null argument is sent as the text
     * "null" via String.valueOf(Object).
     */
    public void syncCartera(Long mindate,Long mindatepayments, Context ctx){
        List<BasicNameValuePair> inputParams = new ArrayList<BasicNameValuePair>();
        OrderDatabase orderDb = activity.getOrderDatabase();
        try{
            refreshSession((appPedidos)ctx);	               
            inputParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            inputParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            inputParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
            inputParams.add(new BasicNameValuePair("t_str03", String.valueOf(mindate)));
            inputParams.add(new BasicNameValuePair("t_str04", String.valueOf(mindatepayments)));       

            JSONObject json = callWebService(baseURL,"fnGETCRT", inputParams,"getCartera", Section.Cuentas);
            if(json!=null)
            {
                JSONArray mstCarteras      =  json.getJSONArray("MstCartera");
                JSONArray mstPagos        =   json.getJSONArray("MstPagos");
                for(int i = 0; i < mstCarteras.length(); i++){
                    JSONObject obj = mstCarteras.getJSONObject(i);
                    // Every credit row is saved without any TAG check. Amount, dates and Activo
                    // are passed on as the server's strings.
                    orderDb.saveCredit(obj.getInt("IdCartera"),obj.getInt("IdCuenta"),obj.getString("Monto"),obj.getString("FechaInsMod"),obj.getString("Activo"),obj.getInt("Dias"));
                }
                if(mstPagos.length()>0)
                {                    					
                        for(int i = 0; i < mstPagos.length(); i++)
                        {
                                JSONObject obj = mstPagos.getJSONObject(i);
                                // Every payment from this response is saved with the constant 1 as
                                // its last argument.
                                orderDb.savePaymentFromServer(obj.getInt("IdPago"),obj.getInt("IdPedido"),obj.getString("Monto"),obj.getString("FechaCel"),obj.getString("FechaNum"),obj.getString("Activo"),obj.getInt("IdEmpleado"),1);
                        }                    
                }               
            }
        }catch(Exception ex){
        	Logger.log(ex);
        }finally{        	
        	// Runs after every attempt, whether it succeeded, failed or got no response.
        	System.gc();
        }        
    }
    
    /**
     * Downloads client branches newer than version and saves each one through
     * DataDao.saveSucursal. This method writes no sync marker, so the next version must be
     * supplied by the caller. A null version is sent as "null".
     */
    public void syncClientesSucursales(Long version,Context ctx){       
        List<BasicNameValuePair> inputParams = new ArrayList<BasicNameValuePair>();
        DataDao dao = activity.getDataDao();
        try{
            refreshSession((appPedidos)ctx);	               
            inputParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            inputParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            inputParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
            inputParams.add(new BasicNameValuePair("t_str03", String.valueOf(version)));           

            JSONObject json = callWebService(baseURL,"fnGETSUC", inputParams,"getClientesSucursales", Section.Cuentas);
            if(json!=null)
            {
                JSONArray ClienteSucursales      =  json.getJSONArray("MstClienteSucursal");                
                for(int i = 0; i < ClienteSucursales.length(); i++){
                    JSONObject obj = ClienteSucursales.getJSONObject(i);
                    // IdCuenta and FechaNum are read as strings here, while IdSucursal and Activo
                    // are read as integers.
                    dao.saveSucursal(obj.getInt("IdSucursal"),obj.getString("IdCuenta"),obj.getString("Codigo"),obj.getString("Nombre"),obj.getString("Direccion"),obj.getString("FechaNum"),obj.getInt("Activo"));
                }                
            }
        }catch(Exception ex){
            Logger.log(ex);
        }finally{        	
        	System.gc();
        }                
    }
}
