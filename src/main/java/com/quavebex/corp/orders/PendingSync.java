/*
 * Pushes a user's locally stored records to sync services. Those records are accounts (CNTAS),
 * orders with their detail lines (PEDD and DETPEDD), calls, emails, appointments and tasks, plus
 * the stored error log and an IMEI problem report. Accounts, orders, calls and emails each run one
 * query for tipo 'M' rows and then one for tipo 'S' rows with tag=2, passing 0 or 1 to the sync
 * call to tell them apart. The row loops stop with false at the first rejected or throwing row,
 * except the error-log loop. Calls, emails and appointments first run sendAccounts, and
 * sendActivities runs calls and then emails. Each public method writes a label into the static
 * appPedidos.currentMethod, and cursors are closed in finally blocks through
 * AppComponents.sqlQuery.closeCursor.
 */
package com.quavebex.corp.orders;

import android.content.Context;
import android.database.Cursor;

import java.math.BigDecimal;

import timber.log.Timber;

public class PendingSync {
	/**
	 * Set from the context by sendAccounts, sendOrders, sendErrors and reportImeiProblem, and
	 * handed to insertClient. sendCalls, sendEmails, sendAppointments and sendTasks declare a
	 * local app instead and never write this field.
	 */
	appPedidos app;
	
	/**
	 * Reads every value from the row the cursor is on, so the caller must position the cursor
	 * first. Returns true only when sendCuentaRetornaId returns a value above zero.
	 */
	private boolean insertClient(Cursor cuentas, appPedidos app, int tag) {
		// tag is the value sendAccounts passes, 0 for tipo 'M' rows and 1 for tipo 'S' rows. The
		// context and then the IdCategoria column follow it as the last two arguments.
		if (app
  			.getAccountsSync()
  			.sendCuentaRetornaId(
  					cuentas.getString(cuentas.getColumnIndex("cod")),
  					cuentas.getString(cuentas.getColumnIndex("nom")),
  					cuentas.getString(cuentas.getColumnIndex("ruc")),
  					cuentas.getString(cuentas.getColumnIndex("dir")),
  					cuentas.getString(cuentas.getColumnIndex("tel")),
  					cuentas.getString(cuentas.getColumnIndex("cel")),
  					cuentas.getString(cuentas.getColumnIndex("pbx")),
  					cuentas.getString(cuentas.getColumnIndex("fax")),
  					cuentas.getInt(cuentas.getColumnIndex("idcdd")),
  					cuentas.getString(cuentas.getColumnIndex("email")),
  					cuentas.getString(cuentas.getColumnIndex("site")),
  					cuentas.getString(cuentas.getColumnIndex("lat")),
  					cuentas.getString(cuentas.getColumnIndex("lng")),
  					cuentas.getString(cuentas.getColumnIndex("imgurl")),
  					cuentas.getInt(cuentas.getColumnIndex("idtc")),
  					cuentas.getInt(cuentas.getColumnIndex("idsreg")),
  					cuentas.getInt(cuentas.getColumnIndex("idsector")),
  					cuentas.getString(cuentas.getColumnIndex("idMovil")),
  					cuentas.getString(cuentas.getColumnIndex("_id")),
  					tag,
  					app.getApplicationContext(),
  					cuentas.getString(cuentas.getColumnIndex("IdCategoria")))>0) {
  				return true;
  			}
		else {
			return false;
		}
	}
 	
	/**
	 * Sends each tipo 'M' account of user idu with tag 0, then each tipo 'S' account with tag=2
	 * using tag 1. A query or cursor-step failure is only logged, so a throw in the first block
	 * still lets the second query run, and the method still ends with true. With no matching rows
	 * in either query it also returns true.
	 */
	public boolean sendAccounts(int idu, Context con) {
		appPedidos.currentMethod = "envios.EnviarCuentas(int idu, Context con)";
		
		try {
			app = (appPedidos) con.getApplicationContext();
			Cursor cuentas = null;
			// Read once and reused for every upload in both queries.
			String[] pass = app.getUserRepository().getTempUserFields();
			try {
				cuentas = app.getDataDao().runQuery("SELECT * FROM CNTAS WHERE tipo = 'M' and idu=" + idu);
				if (cuentas != null && cuentas.moveToFirst()) {
					boolean ok = true;
					do {
						try {
							// A null imgurl makes trim throw, and the per-row catch turns that
							// into false for the whole method. A value such as a.png, with no http
							// or https scheme, goes to uploadAccountFile together with the cursor
							// still positioned on this row.
							String urlImg = cuentas.getString(cuentas.getColumnIndex("imgurl")).trim();
							if (urlImg.trim().length() > 0) {
								if (urlImg.startsWith("http://") || urlImg.startsWith("https://")) {
									ok = insertClient(cuentas, app, 0);
								} else {
									// the upload result does not change ok
									AppComponents.dialogs.uploadAccountFile(urlImg, 1, 0, pass, cuentas, con);
								}
							} else {
								// An empty imgurl still sends the account, only without any
								// upload.
								ok = insertClient(cuentas, app, 0);
							}								
							if (!ok) {
								return false;
							}
						} catch (Exception ex) {
							Timber.e(ex);
							// An exception returns false at once, so the second query does not
							// run.
							return false;
						}
					} while (cuentas.moveToNext());					
				}
			} catch (Exception e) {
				Timber.e(e);
			} finally {
				// The finally also runs when the loop returns false, so the cursor is closed on
				// every exit path.
				AppComponents.sqlQuery.closeCursor(cuentas);
			}

			
			try {
				// Runs only after the tipo 'M' cursor is closed, and reuses the same variable.
				cuentas = app.getDataDao().runQuery("SELECT * FROM CNTAS WHERE tipo = 'S' and tag=2 and idu=" + idu);
				if (cuentas != null && cuentas.moveToFirst()) {
					boolean ok = true;
					do {
						try {
							String urlImg = cuentas.getString(cuentas.getColumnIndex("imgurl")).trim();
							if (urlImg.trim().length() > 0) {
								if (urlImg.startsWith("http://") || urlImg.startsWith("https://")) {
									ok = insertClient(cuentas, app, 1);
								} else {
									// the upload result does not change ok
									AppComponents.dialogs.uploadAccountFile(urlImg, 1, 1, pass, cuentas, con);
								}
							} else {
								ok = insertClient(cuentas, app, 1);
							}								
							if (!ok) {
								return false;
							}
						} catch (Exception ex) {
							Timber.e(ex);
							return false;
						}
					} while (cuentas.moveToNext());					
				}
			} catch (Exception e) {
				Timber.e(e);
			} finally {
				AppComponents.sqlQuery.closeCursor(cuentas);
			}
			// Reached only when no row was rejected and no row threw.
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}
	
	/**
	 * Sends each tipo 'M' order of user idu, then each tipo 'S' order with tag=2, each with a
	 * cursor over its DETPEDD lines. Unlike sendAccounts, a throw from a query or cursor step in
	 * the first block returns at once, so the tipo 'S' orders are not sent in that call.
	 */
	public boolean sendOrders(int idu, Context con) {
		appPedidos.currentMethod = "envios.EnviarPedidos(int idu, Context con)";
		Cursor pedidos = null;
		Cursor detalle = null;
		// ok is only ever false straight after a rejected order, and a send that throws returns
		// false. When anything else throws, ok still holds true from the start or from an earlier
		// row, and the outer catch blocks below return true.
		boolean ok = true;
		try {
			app = (appPedidos) con.getApplicationContext();
			try {
				pedidos = app.getOrderDatabase().query("SELECT * FROM PEDD WHERE tipo = 'M' and idu=" + idu);
				if (pedidos != null && pedidos.moveToFirst()) {
					ok = true;
					do {
						try {
							Timber.d("SELECT idpedd, idprdts, precio, cant FROM DETPEDD WHERE idpedd=%d", pedidos.getInt(0));
							// The detail lines are those whose idpedd equals the first column of
							// the current PEDD row.
							detalle = app
									.getOrderDatabase()
									.query(
											"SELECT idpedd, idprdts, precio, cant, costo,IdDescuento,ValorDescuento FROM DETPEDD WHERE idpedd="
													+ pedidos.getInt(0));
							Timber.d("Detalle Pedido Count=%d", detalle.getCount());
							String idPedido = "";
							// A null idMovil makes compareTo throw, which returns false. An empty
							// one builds the id from the mobile prefix and _id, so a prefix P and
							// an _id of 42 give P-42.
							if (pedidos.getString(pedidos.getColumnIndex("idMovil")).compareTo("") == 0) {
								idPedido = app.getOrderDatabase().getMobileIdPrefix(idu, pedidos.getInt(pedidos.getColumnIndex("_id")), con) + "-"
										+ pedidos.getString(pedidos.getColumnIndex("_id"));
							} else {
								idPedido = pedidos.getString(pedidos.getColumnIndex("idMovil"));
							}
							// Columns 18, 19 and 20 are read by position, so they depend on the
							// column order of PEDD under SELECT *. A null or non-numeric iva
							// string makes the BigDecimal constructor throw, which returns false.
							ok = app.getOrdersSync().sendOrder(
									pedidos.getLong(pedidos.getColumnIndex("_id")), 
									idPedido, 
									pedidos.getLong(pedidos.getColumnIndex("idcntas")),
									pedidos.getString(pedidos.getColumnIndex("fecpro")),
									pedidos.getInt(pedidos.getColumnIndex("iddesc")),
									pedidos.getInt(pedidos.getColumnIndex("idconpag")),
									new BigDecimal(pedidos.getString(pedidos.getColumnIndex("iva"))), 
									pedidos
											.getString(pedidos.getColumnIndex("obs")), 
									pedidos.getInt(pedidos.getColumnIndex("ida")), 
									0,
									detalle,
									app.getOrderDatabase(),
									pedidos.getInt(18),
									pedidos.getInt(19),
									pedidos.getInt(20),
									pedidos.getString(pedidos.getColumnIndex("fec")),
									pedidos.getString(pedidos.getColumnIndex("IdListaPedido")),
									pedidos.getString(pedidos.getColumnIndex("IdCategoriaPedido")),
									con
							);
						} catch (Exception ex) {
							Timber.e(ex);
							return false;
						}
						if (ok == false) {
							return false;
						}
					} while (pedidos.moveToNext());					
				}
			} catch (Exception e) {
				Timber.e(e);
				return ok;
			} finally {
				// Only the detail cursor of the last row sent is still held here, and that is the
				// one this line closes.
				AppComponents.sqlQuery.closeCursor(detalle);
				AppComponents.sqlQuery.closeCursor(pedidos);
			}

			try {
				// ok is still true at this point, because every false path in the first block has
				// already returned.
				pedidos = app.getOrderDatabase().query("SELECT * FROM PEDD WHERE tipo = 'S' and tag=2 and idu=" + idu);
				if (pedidos != null && pedidos.moveToFirst()) {
					do {
						try {
							Timber.i("SELECT idpedd, idprdts, precio, cant FROM DETPEDD WHERE idpedd=%d", pedidos.getInt(0));
							detalle = app
									.getOrderDatabase()
									.query(
											"SELECT idpedd, idprdts, precio, cant, costo,IdDescuento,ValorDescuento FROM DETPEDD WHERE idpedd="
													+ pedidos.getInt(0));
							Timber.i("Detalle Pedido Count=%d", detalle.getCount());
							String idPedido = "";
							if (pedidos.getString(pedidos.getColumnIndex("idMovil")).compareTo("") == 0) {
								idPedido = app.getOrderDatabase().getMobileIdPrefix(idu, pedidos.getInt(pedidos.getColumnIndex("_id")), con) + "-"
										+ pedidos.getString(pedidos.getColumnIndex("_id"));
							} else {
								idPedido = pedidos.getString(pedidos.getColumnIndex("idMovil"));
							}
							// 1 marks the tipo 'S' pass, where the first block passed 0.
							ok = app.getOrdersSync().sendOrder(
									pedidos.getLong(pedidos.getColumnIndex("_id")), 
									idPedido, 
									pedidos.getLong(pedidos.getColumnIndex("idcntas")),
									pedidos.getString(pedidos.getColumnIndex("fecpro")),
									pedidos.getInt(pedidos.getColumnIndex("iddesc")),
									pedidos.getInt(pedidos.getColumnIndex("idconpag")),
									new BigDecimal(pedidos.getString(pedidos.getColumnIndex("iva"))), 
									pedidos
											.getString(pedidos.getColumnIndex("obs")), 
									pedidos.getInt(pedidos.getColumnIndex("ida")), 
									1,
									detalle, app.getOrderDatabase(),
									pedidos.getInt(18),
									pedidos.getInt(19),
									pedidos.getInt(20),
									pedidos.getString(pedidos.getColumnIndex("fec")),
									pedidos.getString(pedidos.getColumnIndex("IdListaPedido")),
									pedidos.getString(pedidos.getColumnIndex("IdCategoriaPedido")),
									con
							);
						} catch (Exception ex) {
							Timber.e(ex);
							return false;
						}
						if (ok == false) {
							return false;
						}
					} while (pedidos.moveToNext());					
				}
			} catch (Exception e) {
				Timber.e(e);
				return ok;
			} finally {
				AppComponents.sqlQuery.closeCursor(detalle);
				AppComponents.sqlQuery.closeCursor(pedidos);
			}

			// Always true here, since a rejected order returns false inside the loop.
			return ok;
		} catch (Exception e) {
			Timber.e(e);
			return ok;
		}		
	}
	
	/**
	 * Syncs accounts first, then sends tipo 'M' calls and tipo 'S' calls with tag=2. It returns
	 * false at the first call that is rejected or throws.
	 */
	public boolean sendCalls(int idu, Context con) {
		appPedidos.currentMethod = "envios.EnviarLlamadas(int idu, Context con)";
		
		// The result is ignored, so calls are still sent when account sync fails, unlike
		// sendAppointments. Once this returns, currentMethod keeps the sendAccounts label for the
		// rest of this method.
		sendAccounts(idu, con);
		
		try {
			appPedidos app = (appPedidos) con.getApplicationContext();
			Cursor llamadas = null;
			// Entries 0 and 1 go to every sendCall. An array with fewer than two entries throws
			// inside the row try, which returns false.
			String[] pass = app.getUserRepository().getTempUserFields();
			try {
				// The idcont value is cast to text and matched as a substring. A value containing
				// CNTA anywhere is skipped, while one such as 15 is kept and later read with
				// getInt.
				llamadas = app.getAgendaDao().rawQuery2("SELECT * FROM CALL WHERE CAST(idcont AS TEXT) NOT LIKE '%CNTA%' AND tipo = 'M' and idu=" + idu);
				if (llamadas != null && llamadas.moveToFirst()) {
					boolean ok = false;
					do {
						try {
							ok = app
									.getActivitiesSync()
									.sendCall(
											pass[0],
											pass[1],
											llamadas.getInt(llamadas.getColumnIndex("idcont")),
											llamadas.getString(llamadas.getColumnIndex("asn")),
											llamadas.getInt(llamadas.getColumnIndex("idpri")),
											llamadas.getString(llamadas.getColumnIndex("fec")),
											llamadas.getString(llamadas.getColumnIndex("_desc")),
											llamadas.getString(llamadas.getColumnIndex("fecavi")),
											llamadas.getInt(llamadas.getColumnIndex("per")),
											llamadas.getInt(llamadas.getColumnIndex("est")),
											llamadas.getInt(llamadas.getColumnIndex("_id")), 0, 
											app.getAgendaDao());
						} catch (Exception ex) {
							Timber.e(ex);
							// An exception returns false at once, so the tipo 'S' query does not run.
							return false;
						}
						if (ok == false) {
							return false;
						}
					} while (llamadas.moveToNext());					
				}
			} catch (Exception e) {
				// A query failure here is only logged, and the tipo 'S' query still runs.
				Timber.e(e);
			} finally {
				AppComponents.sqlQuery.closeCursor(llamadas);
			}
			
			try {
				llamadas = app
						.getAgendaDao()
						.rawQuery2("SELECT * FROM CALL WHERE CAST(idcont AS TEXT) NOT LIKE '%CNTA%' AND tipo = 'S' and tag=2 and idu=" + idu);
				if (llamadas != null && llamadas.moveToFirst()) {
					boolean ok = false;
					do {
						try {
							ok = app.getActivitiesSync().sendCall(pass[0], pass[1],
									llamadas.getInt(llamadas.getColumnIndex("idcont")),
									llamadas.getString(llamadas.getColumnIndex("asn")),
									llamadas.getInt(llamadas.getColumnIndex("idpri")),
									llamadas.getString(llamadas.getColumnIndex("fec")),
									llamadas.getString(llamadas.getColumnIndex("_desc")),
									llamadas.getString(llamadas.getColumnIndex("fecavi")),
									llamadas.getInt(llamadas.getColumnIndex("per")),
									llamadas.getInt(llamadas.getColumnIndex("est")),
									llamadas.getInt(llamadas.getColumnIndex("_id")), 1, 
									app.getAgendaDao());
						} catch(Exception e) {
							Timber.e(e);
							return false;
						}
						if (ok == false) {
							return false;
						}
					} while (llamadas.moveToNext());
				}
			} catch (Exception e) {
				Timber.e(e);
			} finally {
				AppComponents.sqlQuery.closeCursor(llamadas);
			}
			
			// Query failures in either block still end here with true.
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}
	
	/**
	 * Follows the same order and failure rules as sendCalls, sending emails with their cc column
	 * instead of calls.
	 */
	public boolean sendEmails(int idu, Context con)
	{
		appPedidos.currentMethod = "envios.EnviarEmail(int idu, Context con)";

		// The result is ignored, as in sendCalls, so emails are sent even when account sync fails.
		sendAccounts(idu, con);

		try
		  { 
		  appPedidos app = (appPedidos)con.getApplicationContext();
		  String[] pass = app.getUserRepository().getTempUserFields();
		   
		  Cursor emails = null;
		  
		  try
		   {   
			emails = app.getAgendaDao().rawQuery2("SELECT * FROM EMAIL WHERE CAST(idcont AS TEXT) NOT LIKE '%CNTA%' AND tipo = 'M' and idu=" + idu);
		    if(emails != null && emails.moveToFirst())
		     {
		    	boolean ok = false;
		      do
		       {
		        try
		         {
		        	// The row's _id and 0, the tipo 'M' marker, go with the AgendaDao so the sync
		        	// call can act on the local row.
		        	ok = app.getActivitiesSync().sendEmail(pass[0], pass[1], emails.getInt(emails.getColumnIndex("idcont")), emails.getString(emails.getColumnIndex("asn")),
		            emails.getInt(emails.getColumnIndex("idpri")), emails.getString(emails.getColumnIndex("cc")), emails.getString(emails.getColumnIndex("fec")),
		            emails.getString(emails.getColumnIndex("_desc")), emails.getString(emails.getColumnIndex("fecavi")),
		            emails.getInt(emails.getColumnIndex("per")), emails.getInt(emails.getColumnIndex("est")), 
		            emails.getInt(emails.getColumnIndex("_id")), 0, app.getAgendaDao());
		         }
		        catch(Exception e)
		         {
		          Timber.e(e);
		          return false;
		         }
		         
		        if(!ok) {
		          return false;
		        }
		       } while (emails.moveToNext());
		     }
		   }
		  catch(Exception e)
		   {
		    // Only logged, so the tipo 'S' query below still runs.
		    Timber.e(e);
		   } finally
		     {
		      AppComponents.sqlQuery.closeCursor(emails);
		     }

		  try
		   {
			emails = app.getAgendaDao().rawQuery2("SELECT * FROM EMAIL WHERE CAST(idcont AS TEXT) NOT LIKE '%CNTA%' AND tipo = 'S' and tag=2 and idu=" + idu);
		    if(emails != null && emails.moveToFirst())
		     {
		      do
		       {
		        // Declared fresh for each row here, which behaves the same as one declared before
		        // the loop, because every send overwrites it.
		        boolean ok = false;
		        try
		         {
		          ok = app.getActivitiesSync().sendEmail(pass[0], pass[1], emails.getInt(emails.getColumnIndex("idcont")), emails.getString(emails.getColumnIndex("asn")),
		            emails.getInt(emails.getColumnIndex("idpri")), emails.getString(emails.getColumnIndex("cc")), emails.getString(emails.getColumnIndex("fec")),
		            emails.getString(emails.getColumnIndex("_desc")), emails.getString(emails.getColumnIndex("fecavi")),
		            emails.getInt(emails.getColumnIndex("per")), emails.getInt(emails.getColumnIndex("est")), 
		            emails.getInt(emails.getColumnIndex("_id")), 1, app.getAgendaDao());
		         }
		        catch(Exception e)
		         {
		          Timber.e(e);
		          return false;
		         }
		         
		        if(!ok) {
		          return false;
		        }
		       } while (emails.moveToNext());
		     }
		   }
		  catch(Exception e)
		   {
		    Timber.e(e);
		   } finally
		     {
		      AppComponents.sqlQuery.closeCursor(emails);
		     }
		  // Reached when no email was rejected or threw, including when both queries failed and
		  // were only logged.
		  return true;
		  }
		catch(Exception e)
		  {
		   Timber.e(e);
		   return false;
		  }
		 }
	
	/**
	 * Sends every CIT row of user idu with env=0, using a single query with no tipo split and no
	 * tag argument. Unlike calls and emails, it stops at once when sendAccounts returns false.
	 */
	public boolean sendAppointments(int idu, Context con) 
	{
		appPedidos.currentMethod = "envios.EnviarCitas(int idu, Context con)";
		
		if (sendAccounts(idu, con) == false) {
			return false;
		}
		try
		  {
		  appPedidos app = (appPedidos)con.getApplicationContext();
		   
		  Cursor citas = null;
		  
		  try
		   {
			  // The env=0 filter is the only marker of which appointments still need sending.
			  citas = app.getAgendaDao().rawQuery2("SELECT * FROM CIT WHERE env=0 and idu=" + idu);
		    if(citas != null && citas.moveToFirst())
		     {
		    	boolean ok = false;
		      do
		       {
		        try
		         {
		          // The IdMovil column, spelled with capitals, is passed along with the AgendaDao
		          // and the application context.
		          ok = app.getAppointmentsSync().sendCitaUpdate(citas.getString(citas.getColumnIndex("idcont")), citas.getString(citas.getColumnIndex("asn")),
		            citas.getString(citas.getColumnIndex("lug")), citas.getString(citas.getColumnIndex("fecprog")), citas.getString(citas.getColumnIndex("fecini")),
		            citas.getString(citas.getColumnIndex("fecfin")), citas.getInt(citas.getColumnIndex("idpri")), citas.getString(citas.getColumnIndex("_desc")),
		            citas.getString(citas.getColumnIndex("fecavi")), citas.getInt(citas.getColumnIndex("per")), citas.getInt(citas.getColumnIndex("est")),
		            citas.getInt(citas.getColumnIndex("idtipvis")), citas.getInt(citas.getColumnIndex("idtipvisniv2")),
		            citas.getInt(citas.getColumnIndex("lnnueva")), citas.getInt(citas.getColumnIndex("lnportacion")),
					citas.getInt(citas.getColumnIndex("idtipvisniv3")),
					citas.getString(citas.getColumnIndex("notas")),
		            citas.getString(citas.getColumnIndex("IdMovil")), 
		            app.getAgendaDao(), 
		            con.getApplicationContext());
		         } catch(Exception e)
		           {
		            Timber.e(e);
		            // An exception returns false at once, so the remaining rows are not sent.
		            return false;
		           }
		         
		        if(!ok) {
		          return false;
		        }
		       } while (citas.moveToNext());
		     }
		   }
		  catch(Exception e)
		   {
		    Timber.e(e);
		   } finally
		     {
		       AppComponents.sqlQuery.closeCursor(citas);
		     }

		  // Also reached when the query throws, since that catch only logs.
		  return true;
		  }
		catch(Exception e)
		  {
		   Timber.e(e);
		   return false;
		  }
		 
		 }
	
	/**
	 * Sends each TSK row of user idu with env = 0, using one try block for the query and the whole
	 * loop. With no rows it returns true, and any throw returns false.
	 */
	public boolean sendTasks(int idu, Context con) {
		appPedidos.currentMethod = "envios.EnviarTareas(int idu, Context con)";
		
		Cursor tasks = null;
		boolean ok = true;
		try
		  { 
		  appPedidos app = (appPedidos)con.getApplicationContext();
		  String[] pass = app.getUserRepository().getTempUserFields();
		  // Unlike the other senders, this queries through the task repository.
		  tasks = app.getTaskRepository().queryCursor("SELECT * FROM TSK WHERE env = 0 and idu=" + idu);
		  if(tasks != null && tasks.moveToFirst()){
		    // There is no per-row catch. An exception ends the whole loop, and the method returns
		    // false.
		    do {
		      // The first two getTempUserFields entries are passed, together with the idmovil
		      // column and the repository the sync call writes through.
		      ok = app.getTasksSync().sendTask(pass[0], pass[1], tasks.getString(tasks.getColumnIndex("asn")),
		          tasks.getInt(tasks.getColumnIndex("idpri")), tasks.getString(tasks.getColumnIndex("fecini")),
		          tasks.getString(tasks.getColumnIndex("fecfin")), tasks.getString(tasks.getColumnIndex("_desc")),
		          tasks.getString(tasks.getColumnIndex("fecavi")), tasks.getInt(tasks.getColumnIndex("per")),
		          tasks.getInt(tasks.getColumnIndex("est")), tasks.getString(tasks.getColumnIndex("idmovil")), 
		          app.getTaskRepository());
		      if (ok == false) {
		        // Returns before the catch, and the finally still closes the cursor.
		        return ok;
		      }
		    } while(tasks.moveToNext());
		  } 
		  } catch (Exception e) {
		      Timber.e(e);
		      // A throw from the query, a cursor step or any send ends up here, leaving ok false.
		      ok = false;
		    }
		finally {
		        AppComponents.sqlQuery.closeCursor(tasks);
		      }
		return ok; 
	}
	
	/**
	 * Envía los posibles errores generados en las Excepciones.
	 */
	public void sendErrors(Context con) {
		// Passes each ERROR row to getErrorsSync().sendErrors along with the errors database. The
		// result is not checked, so a rejected row does not stop the loop, but a throw ends it and
		// the rest of the rows are skipped. Nothing is returned, so callers cannot tell whether
		// any row was sent.
		appPedidos.currentMethod = "envios.EnviarErrores(Context con)";
		
		Cursor errores = null;
		try {
			app = (appPedidos) con.getApplicationContext();
			// Takes every stored row, with no user filter, since this method has no idu.
			errores = app.getErrorsDb().rawQuery("SELECT * FROM ERROR");
			if (errores != null && errores.moveToFirst()) {
				do {
					app.getErrorsSync().sendErrors(
							errores.getInt(errores.getColumnIndex("_id")),
							errores.getString(errores.getColumnIndex("paquete")), 
							errores.getString(errores.getColumnIndex("archivo_metodo")),
							errores.getString(errores.getColumnIndex("mensaje")),
							errores.getString(errores.getColumnIndex("version_android")),
							errores.getString(errores.getColumnIndex("version_app")),
							errores.getString(errores.getColumnIndex("modelo")),
							errores.getInt(errores.getColumnIndex("idusr")),
							errores.getString(errores.getColumnIndex("fechora")),
							app.getErrorsDb());
				} while (errores.moveToNext());
			}
		} catch (Exception e) {
			Timber.e(e);
		} finally {
			AppComponents.sqlQuery.closeCursor(errores);
		}
	}
	
	/**
	 * Runs both senders even when the first fails, because each result is stored before they are
	 * combined. Both start with sendAccounts, so accounts are synced twice. Calls true and emails
	 * false give false.
	 */
	public boolean sendActivities(int idu, Context con) {		
		appPedidos.currentMethod = "envios.EnviarActividades(int idu, Context con)";
		
		boolean ok1 = sendCalls(idu, con);
		boolean ok2 = sendEmails(idu, con);		
		
		return (ok1 && ok2);
	}
	
	/**
	 * Reports which permissions are missing when the IMEI could not be obtained. It records user 0
	 * when no user is signed in.
	 */
	public void reportImeiProblem(Context con) {
		appPedidos.currentMethod = "envios.EnviarErrores(Context con)";
		
		try {
			app = (appPedidos) con.getApplicationContext();				
			int IdUsr = 0;
			
			if (app.getCurrentUser() != null) {
				IdUsr = app.getCurrentUser().getId();
			}
			// The message ends with getPermissions(con, false), and the current local date and
			// time is passed as the report time.
			app.getErrorsSync().reportError(AppComponents.device.getAppPackageName(con), 
					"Problemas obtener IMEI", 
					"Problemas con obtenci\u00f3n de IMEI. Permisos No Otorgados: " + AppComponents.device.getPermissions(con, false),
					AppComponents.device.getAndroidVersion(),
					AppComponents.device.getAppVersion(con),
					AppComponents.device.getModel(),
					IdUsr,
					AppComponents.dates.getLocalDateTime());

		} catch (Exception ex) {
			// A failure is not logged here, only followed by a reset of
			// AppComponents.errorReporter.
			AppComponents.errorReporter.reset();
		}		
	}
}
