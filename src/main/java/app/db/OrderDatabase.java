package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.profile.KeyValue;
import app.profile.OrderLineData;
import app.profile.Profile;
import app.records.ContactRecord;
import app.records.LocationSnapshot;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.NotificationRestriction;
import com.quavebex.corp.msc15.actions.Periodicity;
import com.quavebex.corp.msc15.monitoreo.model.MonitoreoData;
import com.quavebex.corp.msc15.items.model.Indicator;
import com.quavebex.corp.msc15.items.model.Metric;
import com.quavebex.corp.msc15.items.model.Ranking;
import com.quavebex.corp.msc15.modulemenu.MenuPosition;
import com.quavebex.corp.msc15.modulemenu.Module;
import com.quavebex.corp.msc15.modulemenu.Section;
import app.records.RecordCounter;
import logging.core.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DAO over the "MSC_General" database (GeneralDbHelper): warehouses, products, discounts, price
 * lists, orders and their lines, receivables and payments, the module menu, labels, supervisor
 * monitoring and goals, and the install log.
 *
 * Orders: PEDD/DETPEDD hold the stored orders; PEDDTMP/DETPEDDTMP hold the one order being edited
 * (its _id is the PEDD id, 0 for a new order). A new order gets a negative local id, tipo 'M' and
 * is sent as new; a server order (tipo 'S') edited here gets tag 2 and is sent as an update.
 */
public class OrderDatabase {
	GeneralDbHelper dbHelper;
	Context context;
	/** Set by the orders list: whether the company works with receivables (shows paid state). */
	private boolean loaded = false;

	public OrderDatabase(Context context) {
		this.context = context.getApplicationContext();
		this.dbHelper = new GeneralDbHelper(this.context);
	}

	private SQLiteDatabase db() {
		return dbHelper.getWritableDatabase();
	}

	// ---- generic -------------------------------------------------------------------------

	/**
	 * Runs the statement and returns its rows copied into a MatrixCursor (all values as text).
	 * Returns null when the statement fails.
	 */
	public Cursor query(String sql) {
		return select(sql);
	}

	private MatrixCursor select(String sql, String... args) {
		Cursor c = null;
		MatrixCursor result = null;
		try {
			c = db().rawQuery(sql, args);
			result = new MatrixCursor(c.getColumnNames());
			String[] row = new String[c.getColumnCount()];
			if (c.moveToFirst()) {
				do {
					for (int i = 0; i < row.length; i++)
						row[i] = c.getString(i);
					result.addRow(row);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (c != null) c.close();
		}
		return result;
	}

	private String scalar(String sql, String... args) {
		Cursor c = select(sql, args);
		return c != null && c.moveToFirst() ? c.getString(0) : null;
	}

	private long scalarLong(String sql, String... args) {
		String v = scalar(sql, args);
		try {
			return v == null ? 0 : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return (long) Double.parseDouble(v.trim());
		}
	}

	private static String s(Object o) {
		return String.valueOf(o);
	}

	/** True when the table has a row whose column equals the value. */
	public boolean exists(String value, String column, String table) {
		return scalar("SELECT 1 FROM " + table + " WHERE " + column + "=? LIMIT 1", value) != null;
	}

	/**
	 * Empties every data table of the database (used when the app data is wiped); the fixed
	 * payment conditions stay and the watermarks go back to 0.
	 */
	public void clear() {
		SQLiteDatabase db = db();
		for (String table : new String[]{"DESC", "ALMS", "PRDTS", "PRDTSCA", "PEDD", "PEDDTMP", "DETPEDD",
				"DETPEDDTMP", "VERALMS", "VERALMSPED", "tblMstCartera", "tblMstPagos", "tblDescuentosProd",
				"tblCategoriaJDE", "tblDetListaPrecio", "TMPClienteLista", "tblEtiqueta", "tblCatModulo",
				"tblCatSubModulo", "tblMenuContainer", "tblMstMenuConfigMovil", "PEDDTotales", "tblAccionesModulo",
				"tblMonitoreoUsuario", "MetasGeneral", "MetasGrupo", "MetasUsuario", "HstCumplimientoMetasModulo"})
			db.execSQL("DELETE FROM " + table);
		db.execSQL("UPDATE VER SET idu=0, fec=0");
		db.execSQL("UPDATE VERPRODS SET FechaNumericaAsignacion=0, FechaNumericaDetAlmacen=0");
	}

	// ---- watermarks ----------------------------------------------------------------------

	public long getVersionDate(String table) {
		return scalarLong("SELECT fec FROM VER WHERE tb=?", table);
	}

	public void updateVersionDate(String table, int idu, long fec) {
		ContentValues cv = new ContentValues();
		cv.put("idu", idu);
		cv.put("fec", fec);
		if (db().update("VER", cv, "tb=?", new String[]{table}) == 0) {
			cv.put("tb", table);
			db().insert("VER", null, cv);
		}
	}

	/** The highest FechaNum of a receivables, payments or product-discount table, 0 when empty. */
	public Long getMaxDate(String table) {
		return scalarLong("SELECT COALESCE(MAX(CAST(FechaNum AS INTEGER)), 0) FROM " + table);
	}

	/** The watermark of the orders downloaded for a warehouse. */
	public long getStoreVersionDate(int ida) {
		return scalarLong("SELECT fec FROM VERALMSPED WHERE ida=?", s(ida));
	}

	public void saveStoreVersionDate(int ida, long fec) {
		ContentValues cv = new ContentValues();
		cv.put("fec", fec);
		if (db().update("VERALMSPED", cv, "ida=?", new String[]{s(ida)}) == 0) {
			cv.put("ida", ida);
			db().insert("VERALMSPED", null, cv);
		}
	}

	/** Stores how far the products of a warehouse were downloaded. */
	public void updateSyncFechas(Integer ida, String fechaAsignacion, String fechaDetalle) {
		db().execSQL("UPDATE ALMS SET fechaNumericaAsignacion=?, fechaNumericaDetalle=? WHERE _id=?",
				new Object[]{fechaAsignacion, fechaDetalle, ida});
	}

	/**
	 * The two product watermarks of a warehouse of the user (assignment, warehouse detail), "0"
	 * for a warehouse never downloaded.
	 */
	public String[] getProductRange(int idu, int ida) {
		Cursor c = select("SELECT COALESCE(fechaNumericaAsignacion, 0), COALESCE(fechaNumericaDetalle, 0) FROM ALMS WHERE _id=?", s(ida));
		if (c != null && c.moveToFirst())
			return new String[]{c.getString(0), c.getString(1)};
		return new String[]{"0", "0"};
	}

	/** Products are downloaded only for a user who has warehouses. */
	public boolean mustDownloadProducts(int idu) {
		return scalar("SELECT 1 FROM ALMS WHERE idu=? LIMIT 1", s(idu)) != null;
	}

	// ---- warehouses ----------------------------------------------------------------------

	public void saveStore(int ida, String desc, int idu) {
		ContentValues cv = new ContentValues();
		cv.put("_desc", desc);
		cv.put("idu", idu);
		if (db().update("ALMS", cv, "_id=?", new String[]{s(ida)}) == 0) {
			cv.put("_id", ida);
			cv.put("fechaNumericaAsignacion", 0);
			cv.put("fechaNumericaDetalle", "0");
			db().insert("ALMS", null, cv);
		}
	}

	public void deleteStore(int ida, int idu) {
		db().execSQL("DELETE FROM ALMS WHERE _id=? AND idu=?", new Object[]{ida, idu});
	}

	/** The warehouses of the user: _id, _desc. */
	public Cursor getStoresCursor(int idu) {
		return select("SELECT _id, _desc FROM ALMS WHERE idu=? ORDER BY _desc", s(idu));
	}

	/** All warehouses (_id, _desc), the given one first. */
	public Cursor getWarehouses(int firstId) {
		return select("SELECT _id, _desc FROM ALMS ORDER BY (_id=?) DESC, _desc", s(firstId));
	}

	// ---- catalogs ------------------------------------------------------------------------

	public void saveDescription(int id, String desc, int ide) {
		deleteDescription(id);
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("_desc", desc);
		cv.put("ide", ide);
		db().insert("DESC", null, cv);
	}

	public void deleteDescription(int id) {
		db().execSQL("DELETE FROM DESC WHERE _id=?", new Object[]{id});
	}

	/** The order discounts of the company: _id, _desc. */
	public Cursor queryDiscounts(int ide) {
		return select("SELECT _id, _desc FROM DESC WHERE ide=? ORDER BY _id", s(ide));
	}

	/** The payment conditions: _id, _desc. */
	public Cursor queryPaymentTerms() {
		return select("SELECT _id, _desc FROM CONPAG ORDER BY _id");
	}

	public void saveCategory(int id, String desc, String code, String fechaNum, int activo) {
		db().execSQL("DELETE FROM tblCategoriaJDE WHERE _id=?", new Object[]{id});
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("Descripcion", desc);
		cv.put("Codigo", code);
		cv.put("Activo", activo);
		cv.put("FechaNum", fechaNum);
		db().insert("tblCategoriaJDE", null, cv);
	}

	/** The active order categories: _id, _desc. The account setting is not a filter. */
	public Cursor getCategories(int accountSetting) {
		return select("SELECT _id, Descripcion AS _desc FROM tblCategoriaJDE WHERE Activo=1 ORDER BY Descripcion");
	}

	public void savePriceList(int id, int idLista, String lista, String idProducto, String precio, String fechaNum, int activo) {
		db().execSQL("DELETE FROM tblDetListaPrecio WHERE _id=?", new Object[]{s(id)});
		ContentValues cv = new ContentValues();
		cv.put("_id", s(id));
		cv.put("IdLista", idLista);
		cv.put("Lista", lista);
		cv.put("IdProducto", idProducto);
		cv.put("Precio", precio);
		cv.put("Activo", activo);
		cv.put("FechaNum", fechaNum);
		db().insert("tblDetListaPrecio", null, cv);
	}

	// ---- products ------------------------------------------------------------------------

	public void deleteProducto(int id, int ida) {
		db().execSQL("DELETE FROM PRDTS WHERE _id=? AND ida=?", new Object[]{id, ida});
	}

	public void insertProducto(int id, String nom, String cod, String tipprdts, String prc, int exist, int disp,
			String codbrr, String unimed, String img, int ida, String costo, int activo, int idCategoria) {
		ContentValues cv = productValues(nom, cod, tipprdts, prc, exist, disp, codbrr, unimed, img, costo, activo, idCategoria);
		cv.put("_id", id);
		cv.put("ida", ida);
		db().insert("PRDTS", null, cv);
	}

	public void updateProducto(int id, String nom, String cod, String tipprdts, String prc, int exist, int disp,
			String codbrr, String unimed, String img, int ida, String costo, int activo, int idCategoria) {
		db().update("PRDTS", productValues(nom, cod, tipprdts, prc, exist, disp, codbrr, unimed, img, costo, activo, idCategoria),
				"_id=? AND ida=?", new String[]{s(id), s(ida)});
	}

	private ContentValues productValues(String nom, String cod, String tipprdts, String prc, int exist, int disp,
			String codbrr, String unimed, String img, String costo, int activo, int idCategoria) {
		ContentValues cv = new ContentValues();
		cv.put("nom", nom);
		cv.put("cod", cod);
		cv.put("tipprdts", tipprdts);
		cv.put("prc", prc);
		cv.put("exist", exist);
		cv.put("disp", disp);
		cv.put("codbrr", codbrr);
		cv.put("unimed", unimed);
		cv.put("img", img);
		cv.put("costo", costo);
		cv.put("Activo", activo);
		cv.put("IdCategoria", idCategoria);
		return cv;
	}

	public void deleteCampoAdicional(int idp, int idc) {
		db().execSQL("DELETE FROM PRDTSCA WHERE idp=? AND idc=?", new Object[]{idp, idc});
	}

	public void insertCampoAdicional(int idp, int idc, String desc, String val) {
		ContentValues cv = new ContentValues();
		cv.put("idp", idp);
		cv.put("idc", idc);
		cv.put("_desc", desc);
		cv.put("val", val);
		db().insert("PRDTSCA", null, cv);
	}

	public void updateCampoAdicional(int idp, int idc, String desc, String val) {
		ContentValues cv = new ContentValues();
		cv.put("_desc", desc);
		cv.put("val", val);
		db().update("PRDTSCA", cv, "idp=? AND idc=?", new String[]{s(idp), s(idc)});
	}

	/** Stores a product discount, replacing the one with the same id. */
	public void insertDescuento(int id, String idProducto, int porcentaje, String fechaInicia, String fechaFin,
			int productosMin, int productosMax, String observacion, String fechaNum, int activo) {
		db().execSQL("DELETE FROM tblDescuentosProd WHERE _id=?", new Object[]{id});
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("IdProducto", idProducto);
		cv.put("PorcentajeDescuento", s(porcentaje));
		cv.put("FechaInicia", fechaInicia);
		cv.put("FechaFin", fechaFin);
		cv.put("ProductosMin", productosMin);
		cv.put("ProductosMax", productosMax);
		cv.put("Observación", observacion);
		cv.put("FechaNum", fechaNum);
		cv.put("Activo", activo);
		db().insert("tblDescuentosProd", null, cv);
	}

	/** The stock (exist) of a product in a warehouse, 0 when unknown. */
	public int getStock(int productId, int ida) {
		return (int) scalarLong("SELECT exist FROM PRDTS WHERE _id=? AND ida=?", s(productId), s(ida));
	}

	/** {Boolean enough, Integer available} for a wanted quantity of a product in a warehouse. */
	public Object[] checkStock(int productId, int quantity, int ida) {
		int available = getStock(productId, ida);
		return new Object[]{quantity <= available, available};
	}

	/**
	 * Whether a product discount allows this quantity: "0" (no discount) always does; a range
	 * bound of 0 or less is open. A discount that is not stored does not apply.
	 */
	public boolean isDiscountApplicable(String discountId, int quantity) {
		if (discountId == null || discountId.trim().equals("0"))
			return true;
		Cursor c = select("SELECT ProductosMin, ProductosMax FROM tblDescuentosProd WHERE _id=?", discountId.trim());
		if (c == null || !c.moveToFirst())
			return false;
		int min = c.getInt(0), max = c.getInt(1);
		return (min <= 0 || quantity >= min) && (max <= 0 || quantity <= max);
	}

	/**
	 * The discounts the product can take on that date, for the picker: _id, _desc (percent),
	 * Observacion, ProductosMin, ProductosMax. The first row is always "no discount" (id 0); the
	 * line's current discount is listed even when it is no longer active.
	 */
	public Cursor getDiscountsCursor(String productId, String currentId, String currentPercent, String now) {
		MatrixCursor result = new MatrixCursor(new String[]{"_id", "_desc", "Observacion", "ProductosMin", "ProductosMax"});
		result.addRow(new Object[]{0, "0", "", 0, 0});
		String day = now == null ? "" : now.length() >= 10 ? now.substring(0, 10) : now;
		boolean currentListed = currentId == null || currentId.trim().equals("0");
		Cursor c = select("SELECT _id, PorcentajeDescuento, Observación, ProductosMin, ProductosMax FROM tblDescuentosProd "
				+ "WHERE IdProducto=? AND Activo=1 AND substr(FechaInicia,1,10)<=? AND substr(FechaFin,1,10)>=? ORDER BY _id",
				productId, day, day);
		if (c != null && c.moveToFirst()) {
			do {
				result.addRow(new Object[]{c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4)});
				if (!currentListed && c.getString(0).equals(currentId.trim()))
					currentListed = true;
			} while (c.moveToNext());
		}
		if (!currentListed)
			result.addRow(new Object[]{currentId.trim(), currentPercent, "", 0, 0});
		return result;
	}

	/**
	 * The products of a warehouse for the order search, grouped by category: result[0][0] is the
	 * String[] of category names and result[0][1] the OrderLineData[][] of their products (name,
	 * price, id, image, stock as quantity, discount id "1" when the product has an active
	 * discount on that day, else "0"). With the order's price list (currentListId) only its
	 * products are listed, at its price; with a category, only that category. listMode is the
	 * company's price-list mode (EMPPARAM ListaPrecio, 1 or 3), not a list. Null when none.
	 */
	public Object[][] getProductsGrouped(int ida, String text, String today, int currentListId, int categoryId, int listMode) {
		int list = currentListId;
		String day = today == null ? "" : today.length() >= 10 ? today.substring(0, 10) : today;
		ArrayList<String> args = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT p._id, p.nom, ");
		sql.append(list > 0 ? "l.Precio" : "p.prc");
		sql.append(", p.img, p.exist, COALESCE(c.Descripcion, p.tipprdts, ''), "
				+ "(SELECT COUNT(1) FROM tblDescuentosProd d WHERE d.IdProducto=CAST(p._id AS TEXT) AND d.Activo=1 "
				+ "AND substr(d.FechaInicia,1,10)<=? AND substr(d.FechaFin,1,10)>=?) "
				+ "FROM PRDTS p LEFT JOIN tblCategoriaJDE c ON c._id=p.IdCategoria ");
		args.add(day);
		args.add(day);
		if (list > 0) {
			sql.append("INNER JOIN tblDetListaPrecio l ON l.IdProducto=CAST(p._id AS TEXT) AND l.IdLista=? AND l.Activo=1 ");
			args.add(s(list));
		}
		sql.append("WHERE p.ida=? AND p.Activo=1 ");
		args.add(s(ida));
		if (categoryId > 0) {
			sql.append("AND p.IdCategoria=? ");
			args.add(s(categoryId));
		}
		if (text != null && text.trim().length() > 0) {
			sql.append("AND (p.nom LIKE ? OR p.cod LIKE ?) ");
			args.add("%" + text.trim() + "%");
			args.add("%" + text.trim() + "%");
		}
		sql.append("ORDER BY 6, p.nom");
		Cursor c = select(sql.toString(), args.toArray(new String[0]));
		if (c == null || !c.moveToFirst())
			return null;
		LinkedHashMap<String, ArrayList<OrderLineData>> groups = new LinkedHashMap<>();
		do {
			String category = c.getString(5);
			if (!groups.containsKey(category))
				groups.put(category, new ArrayList<OrderLineData>());
			groups.get(category).add(new OrderLineData("", c.getString(1), c.getString(2), c.getString(0),
					c.getString(3), c.getString(4), c.getInt(6) > 0 ? "1" : "0", "0", category));
		} while (c.moveToNext());
		String[] names = groups.keySet().toArray(new String[0]);
		OrderLineData[][] lines = new OrderLineData[names.length][];
		for (int i = 0; i < names.length; i++)
			lines[i] = groups.get(names[i]).toArray(new OrderLineData[0]);
		return new Object[][]{{names, lines}};
	}

	/** The active products of a warehouse for the catalogue: rank = id, name, region = code, zone = price, comment = image. */
	public ArrayList<Ranking> getProducts(int ida) {
		ArrayList<Ranking> list = new ArrayList<>();
		Cursor c = select("SELECT _id, nom, cod, prc, img FROM PRDTS WHERE ida=? AND Activo=1 ORDER BY nom", s(ida));
		if (c != null && c.moveToFirst()) {
			do {
				Ranking r = new Ranking();
				r.setRank(c.getInt(0));
				r.setName(c.getString(1));
				r.setRegion(c.getString(2));
				r.setZone(c.getString(3));
				r.setComment(c.getString(4));
				list.add(r);
			} while (c.moveToNext());
		}
		return list;
	}

	/** The fields of one product of a warehouse, as the product detail screen reads them. */
	public Bundle getProductBundle(int productId, int ida) {
		Bundle b = new Bundle();
		Cursor c = select("SELECT _id, nom, cod, tipprdts, prc, img, exist, disp, codbrr, unimed FROM PRDTS WHERE _id=? AND ida=?",
				s(productId), s(ida));
		if (c != null && c.moveToFirst()) {
			b.putInt("id", c.getInt(0));
			b.putString("nom", c.getString(1));
			b.putString("cod", c.getString(2));
			b.putString("tipprdts", c.getString(3));
			b.putString("prc", c.getString(4));
			b.putString("img", c.getString(5));
			b.putInt("exist", c.getInt(6));
			b.putInt("disp", c.getInt(7));
			b.putString("codbrr", c.getString(8));
			b.putString("unimed", c.getString(9));
		}
		return b;
	}

	// ---- stored orders -------------------------------------------------------------------

	public void deleteOrderDetails(int idpedd) {
		db().execSQL("DELETE FROM DETPEDD WHERE idpedd=?", new Object[]{idpedd});
	}

	/** Stores an order from the server, replacing the one with the same idMovil. */
	public void saveOrder(int id, String idMovil, String fec, String idcntas, String cntas, String descnt, String iva,
			String total, int ida, int tag, String tipo, int est, int idu, String docped, String fecpro, String obs,
			int idconpag, int iddesc, int pagado, int diaCartera, int idSucursal, String suc, int idListaPedido,
			int idCategoriaPedido) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("idMovil", idMovil);
		cv.put("fec", fec);
		cv.put("idcntas", idcntas);
		cv.put("cntas", cntas);
		cv.put("descnt", descnt);
		cv.put("iva", iva);
		cv.put("total", total);
		cv.put("ida", ida);
		cv.put("tag", tag);
		cv.put("tipo", tipo);
		cv.put("est", est);
		cv.put("idu", idu);
		cv.put("docped", docped);
		cv.put("fecpro", fecpro);
		cv.put("obs", obs);
		cv.put("idconpag", idconpag);
		cv.put("iddesc", iddesc);
		cv.put("Pagado", pagado);
		cv.put("DiaCartera", diaCartera);
		cv.put("IdSucursal", idSucursal);
		cv.put("Suc", suc);
		cv.put("IdListaPedido", idListaPedido);
		cv.put("IdCategoriaPedido", idCategoriaPedido);
		db().insertWithOnConflict("PEDD", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Stores one line of an order from the server. */
	public void saveOrderDetail(int id, int idpedd, int idprdts, String producto, String precio, int cant, String costo,
			int idDescuento, int valorDescuento) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("idpedd", idpedd);
		cv.put("idprdts", idprdts);
		cv.put("producto", producto);
		cv.put("precio", precio);
		cv.put("cant", cant);
		cv.put("costo", costo);
		cv.put("IdDescuento", s(idDescuento));
		cv.put("ValorDescuento", valorDescuento);
		db().insert("DETPEDD", null, cv);
	}

	/** After the server accepted a new order: the local order and its lines take the server id. */
	public void renumberOrder(long localId, String tipo, int serverId, String docped) {
		db().execSQL("UPDATE PEDD SET _id=?, tipo=?, docped=?, tag=0 WHERE _id=?", new Object[]{serverId, tipo, docped, localId});
		db().execSQL("UPDATE DETPEDD SET idpedd=? WHERE idpedd=?", new Object[]{serverId, localId});
	}

	public void setOrderTag(long id, int tag) {
		db().execSQL("UPDATE PEDD SET tag=? WHERE _id=?", new Object[]{tag, id});
	}

	public void saveAccountTotals(int idPedido, String idCuenta, String total, String idMovil2, int idEstadoActual,
			int idCondicionPago, int diaCartera, int pagado) {
		ContentValues cv = new ContentValues();
		cv.put("_id", idPedido);
		cv.put("IdCuenta", idCuenta);
		cv.put("Total", total);
		cv.put("IdMovil2", idMovil2);
		cv.put("IdEstadoActual", idEstadoActual);
		cv.put("IdCondicionPago", idCondicionPago);
		cv.put("DiaCartera", diaCartera);
		cv.put("Pagado", pagado);
		db().insertWithOnConflict("PEDDTotales", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Removes the orders already on the server (tipo 'S', tag 0) dated before the given date, with
	 * their lines; with keepUnpaid the unpaid ones stay.
	 */
	public void deleteOldOrdersBefore(String date, boolean keepUnpaid) {
		String where = "tipo='S' AND tag=0 AND fec<?" + (keepUnpaid ? " AND Pagado<>0" : "");
		db().execSQL("DELETE FROM DETPEDD WHERE idpedd IN (SELECT _id FROM PEDD WHERE " + where + ")", new Object[]{date});
		db().execSQL("DELETE FROM PEDD WHERE " + where, new Object[]{date});
	}

	/** The prefix of the order numbers of a user: the user's login in capitals, or the user id. */
	public String getMobileIdPrefix(int idu, int orderId, Context ctx) {
		try {
			ContactRecord user = new UserRepository(ctx).getUserById(idu);
			if (user != null && user.getName() != null && user.getName().trim().length() > 0)
				return user.getName().trim().toUpperCase(Locale.ROOT);
		} catch (Exception e) {
			Logger.log(e);
		}
		return s(idu);
	}

	/** The number of orders of the user stored on the device. */
	public int countOrders(int idu) {
		return (int) scalarLong("SELECT COUNT(1) FROM PEDD WHERE idu=?", s(idu));
	}

	/** The number of products stored on the device. */
	public int countProducts() {
		return (int) scalarLong("SELECT COUNT(1) FROM PRDTS");
	}

	/** Whether the company works with receivables; the orders list then shows the paid state. */
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * The orders of the user in a warehouse, newest first: title = account, subtitle = number and
	 * date (and paid state), unit = total, status = state name, target = state, count = id,
	 * description = idMovil.
	 */
	public ArrayList<Metric> getOrders(int idu, int ida) {
		ArrayList<Metric> list = new ArrayList<>();
		Cursor c = select("SELECT _id, idMovil, cntas, total, est, fecpro, docped, Pagado FROM PEDD WHERE idu=? AND ida=? ORDER BY fec DESC",
				s(idu), s(ida));
		if (c != null && c.moveToFirst()) {
			do {
				Metric m = new Metric();
				m.setCount(c.getInt(0));
				m.setDescription(c.getString(1));
				m.setTitle(c.getString(2));
				m.setUnit(c.getString(3) == null || c.getString(3).trim().isEmpty() ? "0" : c.getString(3));
				m.setTarget(c.getInt(4));
				m.setStatus(orderState(c.getInt(4)));
				String number = c.getString(6) != null && c.getString(6).trim().length() > 0 ? c.getString(6) : c.getString(1);
				String subtitle = "<b>" + number + "</b> " + (c.getString(5) == null ? "" : c.getString(5));
				if (loaded)
					subtitle += c.getInt(7) != 0 ? " - Pagado" : " - Pendiente de pago";
				m.setSubtitle(subtitle);
				list.add(m);
			} while (c.moveToNext());
		}
		return list;
	}

	private static String orderState(int est) {
		switch (est) {
			case 1: return "Pendiente";
			case 2: return "Procesado";
			case 3: return "Entregado";
			case 4: return "Anulado";
			default: return "";
		}
	}

	// ---- receivables and payments --------------------------------------------------------

	public void saveCredit(int idCartera, int idCuenta, String monto, String fechaNum, String activo, int dias) {
		db().execSQL("DELETE FROM tblMstCartera WHERE IdCartera=?", new Object[]{idCartera});
		ContentValues cv = new ContentValues();
		cv.put("IdCartera", idCartera);
		cv.put("IdCuenta", idCuenta);
		cv.put("Monto", monto);
		cv.put("FechaNum", fechaNum);
		cv.put("Activo", activo);
		cv.put("Dias", dias);
		db().insert("tblMstCartera", null, cv);
	}

	public void savePaymentFromServer(int idPago, int idPedido, String monto, String fechaCel, String fechaNum,
			String activo, int idEmpleado, int enviado) {
		ContentValues cv = new ContentValues();
		cv.put("IdPedido", idPedido);
		cv.put("Monto", monto);
		cv.put("FechaCel", fechaCel);
		cv.put("FechaNum", fechaNum);
		cv.put("Activo", activo);
		cv.put("IdEmpleado", idEmpleado);
		cv.put("Enviado", enviado);
		if (db().update("tblMstPagos", cv, "IdPago=?", new String[]{s(idPago)}) == 0) {
			cv.put("IdPago", idPago);
			db().insert("tblMstPagos", null, cv);
		}
	}

	/** A payment recorded here was accepted: it takes the server id and counts as sent. */
	public void markPaymentSent(Long localId, long serverId) {
		db().execSQL("UPDATE tblMstPagos SET IdPago=?, Enviado=1 WHERE Id=?", new Object[]{serverId, localId});
	}

	/** Drops the receivables and payments the server marked inactive before new ones are fetched. */
	public void prepareReceivables() {
		db().execSQL("DELETE FROM tblMstCartera WHERE Activo IN ('0', 'false', 'False')");
		db().execSQL("DELETE FROM tblMstPagos WHERE Enviado=1 AND Activo IN ('0', 'false', 'False')");
	}

	private static boolean isActive(String flag) {
		return flag != null && (flag.equals("1") || flag.equalsIgnoreCase("true"));
	}

	private static BigDecimal decimal(String v) {
		try {
			return v == null || v.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * The account's credit: "CarteraUsada" = unpaid credit orders minus their payments,
	 * "CarteraDisponible" = credit limit minus that, or "-1" when the account has no credit limit.
	 */
	public Map<String, String> getCreditBalance(int idCuenta) {
		Map<String, String> map = new HashMap<>();
		BigDecimal used = usedCredit(idCuenta, null);
		map.put("CarteraUsada", used.toPlainString());
		BigDecimal limit = creditLimit(idCuenta);
		map.put("CarteraDisponible", limit == null ? "-1" : limit.subtract(used).toPlainString());
		return map;
	}

	private BigDecimal creditLimit(int idCuenta) {
		Cursor c = select("SELECT Monto, Activo FROM tblMstCartera WHERE IdCuenta=?", s(idCuenta));
		BigDecimal limit = null;
		if (c != null && c.moveToFirst()) {
			do {
				if (isActive(c.getString(1)))
					limit = (limit == null ? BigDecimal.ZERO : limit).add(decimal(c.getString(0)));
			} while (c.moveToNext());
		}
		return limit;
	}

	private BigDecimal usedCredit(int idCuenta, String exceptIdMovil) {
		BigDecimal used = BigDecimal.ZERO;
		Cursor c = select("SELECT o.Total, (SELECT COALESCE(SUM(CAST(p.Monto AS REAL)), 0) FROM tblMstPagos p WHERE p.IdPedido=o._id), o.IdMovil2 "
				+ "FROM PEDDTotales o WHERE o.IdCuenta=? AND o.IdCondicionPago=1 AND o.Pagado=0", s(idCuenta));
		if (c != null && c.moveToFirst()) {
			do {
				if (exceptIdMovil != null && exceptIdMovil.equals(c.getString(2)))
					continue;
				used = used.add(decimal(c.getString(0)).subtract(decimal(c.getString(1))));
			} while (c.moveToNext());
		}
		return used;
	}

	/**
	 * The account's unpaid credit orders: label = date, period = total, footnote = paid so far,
	 * caption = order number, total = credit days.
	 */
	public ArrayList<Indicator> getOrdersWithCredit(int idCuenta) {
		ArrayList<Indicator> list = new ArrayList<>();
		Cursor c = select("SELECT o._id, o.Total, o.IdMovil2, o.DiaCartera, COALESCE(p.fecpro, p.fec, ''), "
				+ "(SELECT COALESCE(SUM(CAST(g.Monto AS REAL)), 0) FROM tblMstPagos g WHERE g.IdPedido=o._id) "
				+ "FROM PEDDTotales o LEFT JOIN PEDD p ON p._id=o._id WHERE o.IdCuenta=? AND o.IdCondicionPago=1 AND o.Pagado=0 "
				+ "ORDER BY 5", s(idCuenta));
		if (c != null && c.moveToFirst()) {
			do {
				Indicator item = new Indicator();
				item.setCurrent(c.getInt(0));
				item.setPeriod(decimal(c.getString(1)).toPlainString());
				item.setCaption(c.getString(2));
				item.setTotal(c.getInt(3));
				item.setLabel(c.getString(4));
				item.setFootnote(decimal(c.getString(5)).toPlainString());
				list.add(item);
			} while (c.moveToNext());
		}
		return list;
	}

	/**
	 * The payment condition (CONPAG id) an account's orders take: 1 (Crédito) when the account has
	 * an active credit line, 2 (Contado) otherwise.
	 */
	public int getCondicionPagoCliente(int idCuenta) {
		return creditLimit(idCuenta) != null ? 1 : 2;
	}

	/** Whether an order total still fits in the account's credit (always when it has no limit). */
	public boolean validaCartera(BigDecimal total, int idCuenta, int orderId) {
		BigDecimal limit = creditLimit(idCuenta);
		if (limit == null)
			return true;
		String idMovil = scalar("SELECT idMovil FROM PEDD WHERE _id=?", s(orderId));
		return usedCredit(idCuenta, idMovil).add(total).compareTo(limit) <= 0;
	}

	// ---- the order being edited (PEDDTMP, DETPEDDTMP) ------------------------------------

	/** The id of the stored order with that idMovil, 0 for none (a new order). */
	public int getLocalOrderId(String idMovil) {
		return (int) scalarLong("SELECT _id FROM PEDD WHERE idMovil=?", String.valueOf(idMovil));
	}

	/** Puts the stored order (or an empty one dated now, for id 0) in PEDDTMP. */
	public void loadPedidoTemp(int orderId) {
		db().execSQL("DELETE FROM PEDDTMP");
		if (orderId != 0 && scalar("SELECT 1 FROM PEDD WHERE _id=?", s(orderId)) != null) {
			db().execSQL("INSERT INTO PEDDTMP(_id, fec, idcntas, cntas, descnt, iva, total, docped, fecpro, obs, idconpag, iddesc, "
					+ "Pagado, DiaCartera, IdSucursal, Suc, IdListaPedido, IdCategoriaPedido) SELECT _id, fec, idcntas, cntas, descnt, "
					+ "iva, total, docped, fecpro, obs, idconpag, iddesc, Pagado, DiaCartera, IdSucursal, Suc, IdListaPedido, "
					+ "IdCategoriaPedido FROM PEDD WHERE _id=?", new Object[]{orderId});
			return;
		}
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
		ContentValues cv = new ContentValues();
		cv.put("_id", 0);
		cv.put("fec", now);
		cv.put("idcntas", "0");
		cv.put("cntas", "");
		cv.put("descnt", "0");
		cv.put("iva", "0");
		cv.put("total", "0");
		cv.put("docped", "");
		cv.put("fecpro", now);
		cv.put("obs", "");
		cv.put("idconpag", 0);
		cv.put("iddesc", 0);
		cv.put("Pagado", 0);
		cv.put("DiaCartera", 0);
		cv.put("IdSucursal", 0);
		cv.put("Suc", "");
		cv.put("IdListaPedido", 0);
		cv.put("IdCategoriaPedido", 0);
		db().insert("PEDDTMP", null, cv);
	}

	/** Puts the lines of the stored order in DETPEDDTMP. */
	public void loadDetallesTemp(int orderId) {
		db().execSQL("DELETE FROM DETPEDDTMP");
		db().execSQL("INSERT INTO DETPEDDTMP(idpedd, idprdts, producto, precio, cant, costo, IdDescuento, ValorDescuento) "
				+ "SELECT idpedd, idprdts, producto, precio, cant, costo, IdDescuento, ValorDescuento FROM DETPEDD WHERE idpedd=?",
				new Object[]{orderId});
	}

	/** Sets the account (and its branch, price list and category) of the order being edited. */
	public void insertPedidoTemp(int orderId, String idcntas, String cntas, int idSucursal, String suc, int idLista, int idCategoria) {
		if (scalar("SELECT 1 FROM PEDDTMP WHERE _id=?", s(orderId)) == null)
			loadPedidoTemp(0);
		ContentValues cv = new ContentValues();
		cv.put("idcntas", idcntas);
		cv.put("cntas", cntas);
		cv.put("IdSucursal", idSucursal);
		cv.put("Suc", suc);
		cv.put("IdListaPedido", idLista);
		cv.put("IdCategoriaPedido", idCategoria);
		db().update("PEDDTMP", cv, null, null);
	}

	/** The order being edited (PEDDTMP row). */
	public Cursor queryOrder(int orderId) {
		return select("SELECT * FROM PEDDTMP WHERE _id=?", s(orderId));
	}

	/**
	 * The lines of the order being edited: _id, idprdts, producto, precio, cant, costo,
	 * IdDescuento, ValorDescuento (percent).
	 */
	public Cursor getOrderDetail(int orderId) {
		return select("SELECT _id, idprdts, producto, precio, cant, costo, IdDescuento, ValorDescuento FROM DETPEDDTMP ORDER BY _id");
	}

	/**
	 * The lines of the order being edited grouped by product category: result[0][0] is the
	 * KeyValue[] of categories (key = name, value = amount of its lines) and result[0][1] the
	 * Profile[][] of their lines, each Profile(code = line id, name = product, city = price,
	 * phone = product id, street = category, zone = quantity, email = discount id, notes =
	 * discount percent). Null when the order has no lines.
	 */
	public Object[][] getOrderGrids(int orderId) {
		Cursor c = select("SELECT d._id, d.producto, d.precio, d.idprdts, COALESCE(k.Descripcion, p.tipprdts, 'Productos'), d.cant, "
				+ "d.IdDescuento, d.ValorDescuento FROM DETPEDDTMP d LEFT JOIN PRDTS p ON p._id=d.idprdts "
				+ "LEFT JOIN tblCategoriaJDE k ON k._id=p.IdCategoria GROUP BY d._id ORDER BY 5, d._id");
		if (c == null || !c.moveToFirst())
			return null;
		LinkedHashMap<String, ArrayList<Profile>> groups = new LinkedHashMap<>();
		do {
			String category = c.getString(4);
			if (!groups.containsKey(category))
				groups.put(category, new ArrayList<Profile>());
			groups.get(category).add(new Profile(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
					category, c.getString(5), c.getString(6), c.getString(7)));
		} while (c.moveToNext());
		KeyValue[] headers = new KeyValue[groups.size()];
		Profile[][] lines = new Profile[groups.size()][];
		int i = 0;
		for (Map.Entry<String, ArrayList<Profile>> e : groups.entrySet()) {
			BigDecimal amount = BigDecimal.ZERO;
			for (Profile p : e.getValue())
				amount = amount.add(lineAmount(p.getCity(), p.getZone(), p.getNotes()));
			headers[i] = new KeyValue(e.getKey(), amount.setScale(2, RoundingMode.HALF_EVEN).toPlainString());
			lines[i++] = e.getValue().toArray(new Profile[0]);
		}
		return new Object[][]{{headers, lines}};
	}

	/** The amount of the lines of the order being edited, after their discounts. */
	public String getSubtotal(int orderId) {
		return linesAmount().toPlainString();
	}

	/** The number of items in the order being edited. */
	public String getOrderQuantity(int orderId) {
		return s(scalarLong("SELECT COALESCE(SUM(cant), 0) FROM DETPEDDTMP"));
	}

	private BigDecimal linesAmount() {
		BigDecimal sum = BigDecimal.ZERO;
		Cursor c = select("SELECT precio, cant, ValorDescuento FROM DETPEDDTMP");
		if (c != null && c.moveToFirst()) {
			do {
				sum = sum.add(lineAmount(c.getString(0), c.getString(1), c.getString(2)));
			} while (c.moveToNext());
		}
		return sum.setScale(2, RoundingMode.HALF_EVEN);
	}

	/** An order line's amount: its price less its discount percent, times its quantity (unrounded). */
	private static BigDecimal lineAmount(String price, String quantity, String discountPercent) {
		BigDecimal p = decimal(price);
		BigDecimal net = p.subtract(p.multiply(decimal(discountPercent)).divide(new BigDecimal(100), 10, RoundingMode.HALF_EVEN));
		return net.multiply(decimal(quantity));
	}

	/**
	 * Recomputes the amounts of the order being edited: the order discount is the percent in the
	 * chosen DESC text (e.g. "5%"), the tax the company IVA percent (EMPPARAM).
	 */
	private void recomputeTotals() {
		BigDecimal subtotal = linesAmount();
		BigDecimal pct = BigDecimal.ZERO;
		String desc = scalar("SELECT d._desc FROM DESC d, PEDDTMP t WHERE d._id=t.iddesc LIMIT 1");
		if (desc != null) {
			Matcher m = Pattern.compile("(\\d+(?:[.,]\\d+)?)").matcher(desc);
			if (m.find())
				pct = decimal(m.group(1).replace(',', '.'));
		}
		BigDecimal discount = subtotal.multiply(pct).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN);
		BigDecimal ivaPct = BigDecimal.ZERO;
		try {
			Cursor c = new CompanyParamsStore(context).rawQuery("SELECT iva FROM EMPPARAM LIMIT 1");
			if (c != null && c.moveToFirst())
				ivaPct = decimal(c.getString(0));
		} catch (Exception e) {
			Logger.log(e);
		}
		BigDecimal tax = subtotal.subtract(discount).multiply(ivaPct).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN);
		db().execSQL("UPDATE PEDDTMP SET descnt=?, iva=?, total=?", new Object[]{discount.toPlainString(),
				tax.toPlainString(), subtotal.subtract(discount).add(tax).toPlainString()});
	}

	/** Empties the lines of the order being edited (DETPEDDTMP holds only that order). */
	public void deleteTempDetail(int orderId) {
		db().execSQL("DELETE FROM DETPEDDTMP");
		recomputeTotals();
	}

	/** Adds a product to the order being edited, or replaces its line when it is already there. */
	public void insertTempOrderLine(int orderId, int productId, String name, String price, int quantity, String cost,
			int discountId, int discountPercent) {
		ContentValues cv = new ContentValues();
		cv.put("idpedd", orderId);
		cv.put("idprdts", productId);
		cv.put("producto", name);
		cv.put("precio", price);
		cv.put("cant", quantity);
		cv.put("costo", cost);
		cv.put("IdDescuento", s(discountId));
		cv.put("ValorDescuento", discountPercent);
		if (db().update("DETPEDDTMP", cv, "idprdts=?", new String[]{s(productId)}) == 0)
			db().insert("DETPEDDTMP", null, cv);
		recomputeTotals();
	}

	public void deleteTempOrderLine(int lineId, int orderId) {
		db().execSQL("DELETE FROM DETPEDDTMP WHERE _id=?", new Object[]{lineId});
		recomputeTotals();
	}

	public void updateTempLineQuantity(int lineId, int quantity, int orderId) {
		db().execSQL("UPDATE DETPEDDTMP SET cant=? WHERE _id=?", new Object[]{quantity, lineId});
		recomputeTotals();
	}

	/** Sets the discount (id, percent) and unit price of a line of the order being edited. */
	public void updateTempLineDiscount(int lineId, String discountId, String percent, String price, int orderId) {
		db().execSQL("UPDATE DETPEDDTMP SET IdDescuento=?, ValorDescuento=?, precio=? WHERE _id=?",
				new Object[]{discountId, (int) decimal(percent).doubleValue(), price, lineId});
		recomputeTotals();
	}

	public void updateDiscount(int orderId, int iddesc) {
		db().execSQL("UPDATE PEDDTMP SET iddesc=? WHERE _id=?", new Object[]{iddesc, orderId});
		recomputeTotals();
	}

	public void updatePaymentTerms(int orderId, int idconpag) {
		db().execSQL("UPDATE PEDDTMP SET idconpag=? WHERE _id=?", new Object[]{idconpag, orderId});
	}

	public void updateBranch(int orderId, int idSucursal, String suc) {
		db().execSQL("UPDATE PEDDTMP SET IdSucursal=?, Suc=? WHERE _id=?", new Object[]{idSucursal, suc, orderId});
	}

	public void updateObservation(int orderId, String obs) {
		db().execSQL("UPDATE PEDDTMP SET obs=? WHERE _id=?", new Object[]{obs, orderId});
	}

	public void updateOrderCategory(int orderId, int idCategoria) {
		db().execSQL("UPDATE PEDDTMP SET IdCategoriaPedido=? WHERE _id=?", new Object[]{idCategoria, orderId});
	}

	public void updateOrderDate(int orderId, String fec) {
		db().execSQL("UPDATE PEDDTMP SET fec=? WHERE _id=?", new Object[]{fec, orderId});
	}

	/** Sets the delivery date and time (fecpro) of the order being edited. */
	public void updateOrderDateTime(int orderId, String fecpro) {
		db().execSQL("UPDATE PEDDTMP SET fecpro=? WHERE _id=?", new Object[]{fecpro, orderId});
	}

	/**
	 * Saves the order being edited into PEDD and returns its id: a new order (id 0) gets the next
	 * negative local id, the given idMovil, state 1 and tipo 'M'; a stored one is rewritten and,
	 * when it is already on the server, marked to be sent again (tag 2).
	 */
	public int guardarPedido(int orderId, int ida, int idu, String idMovil) {
		Cursor t = select("SELECT * FROM PEDDTMP WHERE _id=?", s(orderId));
		if (t == null || !t.moveToFirst())
			throw new IllegalStateException("PEDDTMP vacía");
		ContentValues cv = new ContentValues();
		for (String col : new String[]{"fec", "idcntas", "cntas", "descnt", "iva", "total", "docped", "fecpro", "obs", "idconpag",
				"iddesc", "Pagado", "DiaCartera", "IdSucursal", "Suc", "IdListaPedido", "IdCategoriaPedido"})
			cv.put(col, t.getString(t.getColumnIndex(col)));
		cv.put("ida", ida);
		cv.put("idu", idu);
		if (orderId == 0) {
			int id = (int) scalarLong("SELECT MIN(COALESCE(MIN(_id), 0), 0) FROM PEDD") - 1;
			cv.put("_id", id);
			cv.put("idMovil", idMovil);
			cv.put("est", 1);
			cv.put("tipo", "M");
			cv.put("tag", 1);
			db().insert("PEDD", null, cv);
			return id;
		}
		db().update("PEDD", cv, "_id=?", new String[]{s(orderId)});
		db().execSQL("UPDATE PEDD SET tag=2 WHERE _id=? AND tipo='S'", new Object[]{orderId});
		return orderId;
	}

	/** Replaces the lines of the saved order with those of the order being edited. */
	public void actualizarPedido(int editedId, int savedId, int ida) {
		db().execSQL("DELETE FROM DETPEDD WHERE idpedd=?", new Object[]{savedId});
		db().execSQL("INSERT INTO DETPEDD(_id, idpedd, idprdts, producto, precio, cant, costo, IdDescuento, ValorDescuento) "
				+ "SELECT _id, ?, idprdts, producto, precio, cant, costo, IdDescuento, ValorDescuento FROM DETPEDDTMP", new Object[]{savedId});
		db().execSQL("UPDATE DETPEDDTMP SET idpedd=?", new Object[]{savedId});
		db().execSQL("UPDATE PEDDTMP SET _id=? WHERE _id=?", new Object[]{savedId, editedId});
		db().execSQL("UPDATE PEDD SET ida=? WHERE _id=?", new Object[]{ida, savedId});
	}

	// ---- accounts ------------------------------------------------------------------------

	/** A local account got its server id: its orders now point at it. */
	public void replaceAccount(String oldId, String newId) {
		db().execSQL("UPDATE PEDD SET idcntas=? WHERE idcntas=?", new Object[]{newId, oldId});
		db().execSQL("UPDATE PEDDTMP SET idcntas=? WHERE idcntas=?", new Object[]{newId, oldId});
		db().execSQL("UPDATE PEDDTotales SET IdCuenta=? WHERE IdCuenta=?", new Object[]{newId, oldId});
	}

	/**
	 * The accounts (MSC_Cuentas): _id, nom, cod, ordered by name. "All" lists every account, any
	 * other value the accounts whose name or code contains it.
	 */
	public Cursor getAccounts(String filter) {
		DataDao accounts = new DataDao(context);
		try {
			if (filter == null || filter.equals("All"))
				return accounts.runQuery("SELECT _id, nom, cod FROM CNTAS ORDER BY nom");
			String like = "'%" + filter.replace("'", "''") + "%'";
			return accounts.runQuery("SELECT _id, nom, cod FROM CNTAS WHERE nom LIKE " + like + " OR cod LIKE " + like + " ORDER BY nom");
		} finally {
			accounts.releaseDatabase();
		}
	}

	// ---- module menu ---------------------------------------------------------------------

	public void saveModuleAction(int idpaquete, int idmodulo, int idaccion, int idrestriccion, int activo) {
		ContentValues cv = new ContentValues();
		cv.put("idpaquete", idpaquete);
		cv.put("idmodulo", idmodulo);
		cv.put("idaccion", idaccion);
		cv.put("idrestriccion", idrestriccion);
		cv.put("activo", activo);
		db().insertWithOnConflict("tblAccionesModulo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Empties the whole menu (containers, modules, placements, sub-modules). */
	public void clearMenu() {
		clearMenuContainers();
		clearModules();
		clearMenuConfig();
		clearSubModules();
	}

	public void clearMenuContainers() {
		db().execSQL("DELETE FROM tblMenuContainer");
	}

	public void clearModules() {
		db().execSQL("DELETE FROM tblCatModulo");
	}

	public void clearMenuConfig() {
		db().execSQL("DELETE FROM tblMstMenuConfigMovil");
	}

	public void clearSubModules() {
		db().execSQL("DELETE FROM tblCatSubModulo");
	}

	public void saveMenuContainer(int id, int top, int activo, String nombre, String colorContainer, String colorItem,
			String colorItemPressed, String colorItemDisabled, String colorTextItem, String colorTextPressed, String colorIcon,
			String colorIconPressed, String colorIconShadow, String colorIconShadowPressed, String colorCounter,
			String colorCounterPressed, String colorTextCounter, String colorTextCounterPressed, int cambiarOrden) {
		ContentValues cv = new ContentValues();
		cv.put("idmenucontainer", id);
		cv.put("nombre", nombre);
		cv.put("top", top);
		cv.put("activo", activo);
		cv.put("colorcontainer", colorContainer);
		cv.put("coloritem", colorItem);
		cv.put("coloritempresed", colorItemPressed);
		cv.put("coloritemenable", colorItemDisabled);
		cv.put("colortextoitem", colorTextItem);
		cv.put("colortextoitempresed", colorTextPressed);
		cv.put("coloritemicon", colorIcon);
		cv.put("coloritemiconpresed", colorIconPressed);
		cv.put("coloritemiconsombra", colorIconShadow);
		cv.put("coloritemiconsombrapresed", colorIconShadowPressed);
		cv.put("colorfondocontador", colorCounter);
		cv.put("colorfondocontadorpresed", colorCounterPressed);
		cv.put("colortextocontador", colorTextCounter);
		cv.put("colortextocontadorpresed", colorTextCounterPressed);
		cv.put("cambiarorden", cambiarOrden);
		db().insertWithOnConflict("tblMenuContainer", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Stores (or renames, re-icons, (de)activates) a module of the catalogue. */
	public void saveModule(int id, String nombre, String imagen, int activo) {
		ContentValues cv = new ContentValues();
		cv.put("idmodulo", id);
		cv.put("nombreModulo", nombre);
		cv.put("imagenModulo", imagen);
		cv.put("activo", activo);
		db().insertWithOnConflict("tblCatModulo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Places a module in a menu container of a package, at a position, with a ModuleState code. */
	public void saveMenuConfig(int idmodulo, int idmenucontainer, int idpaquete, int position, int estado) {
		ContentValues cv = new ContentValues();
		cv.put("idmodulo", idmodulo);
		cv.put("idmenucontainer", idmenucontainer);
		cv.put("idpaquete", idpaquete);
		cv.put("position", position);
		cv.put("estado", estado);
		db().insertWithOnConflict("tblMstMenuConfigMovil", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void saveSubModule(int idPadre, int idHijo, int idpaquete, int estado) {
		ContentValues cv = new ContentValues();
		cv.put("idmodulopadre", idPadre);
		cv.put("idmodulohijo", idHijo);
		cv.put("idpaquete", idpaquete);
		cv.put("estado", estado);
		db().insertWithOnConflict("tblCatSubModulo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Takes a module out of a menu container. */
	public void removeModule(int idmodulo, int idmenucontainer) {
		db().execSQL("DELETE FROM tblMstMenuConfigMovil WHERE idmodulo=? AND idmenucontainer=?", new Object[]{idmodulo, idmenucontainer});
	}

	/** Moves a module to a position in a menu container. */
	public void updateModuleOrder(int idmodulo, int position, MenuPosition container) {
		db().execSQL("UPDATE tblMstMenuConfigMovil SET position=? WHERE idmodulo=? AND idmenucontainer=?",
				new Object[]{position, idmodulo, container.getCode()});
	}

	private static boolean activeState(int estado) {
		return estado == Module.ModuleState.invisible_activo.getCode() || estado == Module.ModuleState.visible_activo.getCode();
	}

	/** The sections the package has active: placed modules and sub-modules whose state is active. */
	public List<Section> getMenuModules(int idpaquete) {
		List<Section> sections = new ArrayList<>();
		Cursor c = select("SELECT idmodulo, estado FROM tblMstMenuConfigMovil WHERE idpaquete=? "
				+ "UNION SELECT idmodulohijo, estado FROM tblCatSubModulo WHERE idpaquete=?", s(idpaquete), s(idpaquete));
		if (c != null && c.moveToFirst()) {
			do {
				Section section = Section.fromCode(c.getInt(0));
				if (activeState(c.getInt(1)) && (section != Section.MscCorp || c.getInt(0) == 0) && !sections.contains(section))
					sections.add(section);
			} while (c.moveToNext());
		}
		return sections;
	}

	public boolean hasModule(Section section, int idpaquete) {
		return getMenuModules(idpaquete).contains(section);
	}

	/** Whether the package lets the user run the synchronisation (Sincronizar module active). */
	public boolean isSyncEnabled(int idpaquete) {
		return hasModule(Section.Sincronizar, idpaquete);
	}

	public String getModuleName(int idmodulo) {
		String name = scalar("SELECT nombreModulo FROM tblCatModulo WHERE idmodulo=?", s(idmodulo));
		return name == null ? "" : name;
	}

	/** An action of a module is allowed unless the package configures it as inactive. */
	public boolean isActionAllowed(int idmodulo, int idpaquete, int idaccion) {
		return scalar("SELECT 1 FROM tblAccionesModulo WHERE idmodulo=? AND idpaquete=? AND idaccion=? AND activo=0",
				s(idmodulo), s(idpaquete), s(idaccion)) == null;
	}

	/** The restriction configured for an action of a module in the package; none by default. */
	public NotificationRestriction getRestriction(int idpaquete, int idmodulo, int idaccion) {
		long code = scalarLong("SELECT idrestriccion FROM tblAccionesModulo WHERE idpaquete=? AND idmodulo=? AND idaccion=? AND activo=1",
				s(idpaquete), s(idmodulo), s(idaccion));
		NotificationRestriction[] values = NotificationRestriction.values();
		// Codes 1..3 follow the declaration order of NotificationRestriction.
		return code >= 1 && code <= values.length ? values[(int) code - 1] : NotificationRestriction.SinRestriccion_SinNotificacion;
	}

	/** The colours of a menu container, null when the container is not configured. */
	public MenuPosition.MenuTheme getTheme(MenuPosition position) {
		Cursor c = select("SELECT * FROM tblMenuContainer WHERE idmenucontainer=?", s(position.getCode()));
		if (c == null || !c.moveToFirst())
			return null;
		MenuPosition.MenuTheme theme = new MenuPosition.MenuTheme();
		theme.setPrimaryColor(c.getString(c.getColumnIndex("colorcontainer")));
		// As the menu adapters draw them: an active item in accentColor, a disabled one in
		// defaultColor, a pressed one in selectedColor (its text hoverColor, its icon shadowColor),
		// the icon's shadow in starColor, the badge in backgroundImage / countColor (pressed:
		// borderColor / foregroundColor).
		theme.setDefaultColor(c.getString(c.getColumnIndex("coloritemenable")));
		theme.setSelectedColor(c.getString(c.getColumnIndex("coloritempresed")));
		theme.setHoverColor(c.getString(c.getColumnIndex("colortextoitempresed")));
		theme.setTextColor(c.getString(c.getColumnIndex("colortextoitem")));
		theme.setStarColor(c.getString(c.getColumnIndex("coloritemiconsombra")));
		theme.setIconColor(c.getString(c.getColumnIndex("coloritemicon")));
		theme.setAccentColor(c.getString(c.getColumnIndex("coloritem")));
		theme.setShadowColor(c.getString(c.getColumnIndex("coloritemiconpresed")));
		theme.setBorderColor(c.getString(c.getColumnIndex("colorfondocontadorpresed")));
		theme.setCountColor(c.getString(c.getColumnIndex("colortextocontador")));
		theme.setForegroundColor(c.getString(c.getColumnIndex("colortextocontadorpresed")));
		theme.setBackgroundImage(c.getString(c.getColumnIndex("colorfondocontador")));
		// MenuBuilder draws a container only when padding (its active flag) is not 0, and lets the
		// grid be reordered when editable is 1.
		theme.setPadding(c.getInt(c.getColumnIndex("activo")));
		theme.setEditable(c.getInt(c.getColumnIndex("cambiarorden")));
		theme.setElevation(c.getInt(c.getColumnIndex("activo")));
		return theme;
	}

	/**
	 * The modules placed in a menu container for the package, in their order, with their state
	 * and catalogue active flag (category). Modules the package hides (invisible states) and the
	 * ones switched off in the catalogue (developer screen, server) are left out. With a record counter, each module's order carries its badge count (what the menu
	 * adapters show); without one, its position.
	 */
	public List<Module> getModules(RecordCounter counter, MenuPosition container, int idpaquete) {
		List<Module> modules = new ArrayList<>();
		Cursor c = select("SELECT m.idmodulo, m.nombreModulo, m.imagenModulo, c.position, c.estado, m.activo "
				+ "FROM tblMstMenuConfigMovil c INNER JOIN tblCatModulo m ON m.idmodulo=c.idmodulo "
				+ "WHERE c.idmenucontainer=? AND c.idpaquete=? AND c.estado NOT IN (?, ?) AND m.activo=1 ORDER BY c.position",
				s(container.getCode()), s(idpaquete), s(Module.ModuleState.invisible_activo.getCode()),
				s(Module.ModuleState.invisible_inactivo.getCode()));
		if (c != null && c.moveToFirst()) {
			do {
				Module module = new Module(c.getInt(0), c.getString(1), c.getString(2), 0);
				// Module's constructor leaves order at 0: it is set here.
				module.setOrder(counter == null ? c.getInt(3) : badge(counter, Section.fromCode(c.getInt(0))));
				module.setState(c.getInt(4));
				module.setCategory(c.getInt(5));
				modules.add(module);
			} while (c.moveToNext());
		}
		return modules;
	}

	/** The badge count of a module: its pending items as counted for the menu. */
	private static int badge(RecordCounter counter, Section section) {
		switch (section) {
			case Pedidos: return counter.getOrderCount();
			case Productos: return counter.getSessionId();
			case Visitas: return counter.getCitCount();
			case Correo: return counter.getMailCount();
			case Llamadas: return counter.getCallCount();
			case Actividades: return counter.getCitCount() + counter.getMailCount() + counter.getCallCount();
			default: return 0;
		}
	}

	/** Every module of the catalogue, with its state in the package (out of package when unplaced). */
	public List<Module> getAllModules(int idpaquete) {
		List<Module> modules = new ArrayList<>();
		Cursor c = select("SELECT m.idmodulo, m.nombreModulo, m.imagenModulo, m.activo, "
				+ "(SELECT MIN(c.estado) FROM tblMstMenuConfigMovil c WHERE c.idmodulo=m.idmodulo AND c.idpaquete=?) "
				+ "FROM tblCatModulo m ORDER BY m.nombreModulo", s(idpaquete));
		if (c != null && c.moveToFirst()) {
			int order = 0;
			do {
				Module module = new Module(c.getInt(0), c.getString(1), c.getString(2), order++);
				module.setCategory(c.getInt(3));
				module.setState(c.isNull(4) ? Module.ModuleState.fuera_de_paquete.getCode() : c.getInt(4));
				modules.add(module);
			} while (c.moveToNext());
		}
		return modules;
	}

	/** The ModuleState code of a section in the package; out of package when it is not placed. */
	public int getModuleState(Section section, int idpaquete) {
		String state = scalar("SELECT estado FROM tblMstMenuConfigMovil WHERE idmodulo=? AND idpaquete=? "
				+ "UNION SELECT estado FROM tblCatSubModulo WHERE idmodulohijo=? AND idpaquete=? ORDER BY 1 LIMIT 1",
				s(section.getCode()), s(idpaquete), s(section.getCode()), s(idpaquete));
		return state == null ? Module.ModuleState.fuera_de_paquete.getCode() : Integer.parseInt(state);
	}

	// ---- labels --------------------------------------------------------------------------

	/** The label set (JSON of Etiquetas) the server sent. */
	public String getTags() {
		return scalar("SELECT jsonEtiquetas FROM tblEtiqueta WHERE _id=1");
	}

	public void updateTags(String json) {
		db().execSQL("UPDATE tblEtiqueta SET jsonEtiquetas=? WHERE _id=1", new Object[]{json});
	}

	public void insertTags(String json) {
		db().execSQL("INSERT INTO tblEtiqueta(_id, jsonEtiquetas) VALUES (1, ?)", new Object[]{json});
	}

	// ---- supervisor: monitoring and goals ------------------------------------------------

	/**
	 * Records a location question of a supervisor about a user ("PREGUNTA", asked here) or one this
	 * device has to answer ("RESPUESTA", answered now with its last location and that address, its
	 * GPS/data/Wi-Fi state, battery level and charging); either way it is still to be sent.
	 */
	public void insertMonitoreoUsuario(int idSupervisor, int idSupervisado, String idMovil, String kind) {
		ContentValues cv = new ContentValues();
		cv.put("idsupervisor", idSupervisor);
		cv.put("idsupervisado", idSupervisado);
		cv.put("idmovil", idMovil);
		cv.put("fechapregunta", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
		cv.put("enviado", 0);
		db().insert("tblMonitoreoUsuario", null, cv);
		if ("RESPUESTA".equals(kind)) {
			LocationSnapshot at = new LocationSnapshot(AppComponents.location.getLatestLocation((appPedidos) context));
			updateMonitoreoUsuario(idMovil, AppComponents.location.getAddressFromCoordinates(context, Double.parseDouble(at.getLatitude()),
					Double.parseDouble(at.getLongitude())), at.getLatitude(), at.getLongitude(), AppComponents.network.isGpsEnabled(context),
					AppComponents.network.isNetworkConnectedOrConnecting(context), AppComponents.network.isWifiEnabled(context),
					AppComponents.network.getBatteryLevel(context), AppComponents.network.isPluggedIn(context), AppComponents.dates.getLocalDateTime());
		}
	}

	/** Stores the answer of a supervised user to a location question. */
	public void updateMonitoreoUsuario(String idMovil, String direccion, String lat, String lon, boolean gps, boolean datos,
			boolean wifi, int bateria, boolean cargando, String fechaRespuesta) {
		ContentValues cv = new ContentValues();
		cv.put("direccion", direccion);
		cv.put("lat", lat);
		cv.put("lon", lon);
		cv.put("gps", gps ? 1 : 0);
		cv.put("datos", datos ? 1 : 0);
		cv.put("wifi", wifi ? 1 : 0);
		cv.put("nivelbateria", bateria);
		cv.put("cargandobateria", cargando ? 1 : 0);
		cv.put("fecharespuesta", fechaRespuesta);
		db().update("tblMonitoreoUsuario", cv, "idmovil=?", new String[]{idMovil});
	}

	public void markMonitoreoEnviado(String idMovil) {
		db().execSQL("UPDATE tblMonitoreoUsuario SET enviado=1 WHERE idmovil=?", new Object[]{idMovil});
	}

	public void insertMeta(int id, int idModulo, String descripcion, int cantidad, double monto, String fechaInicio,
			String fechaFin, int idPeriodicidad, int idTipoMeta, int idEstado) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("idmodulo", idModulo);
		cv.put("descripcion", descripcion);
		cv.put("cantidad", cantidad);
		cv.put("monto", s(monto));
		cv.put("fechainicio", fechaInicio);
		cv.put("fechafin", fechaFin);
		cv.put("idperiodicidad", idPeriodicidad);
		cv.put("idtipometa", idTipoMeta);
		cv.put("idestado", idEstado);
		db().insertWithOnConflict("MetasGeneral", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void insertMetaGrupo(int id, int idGrupo, int idMetaModulo, int cantidad, double monto, int idPeriodicidad) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("idgrupo", idGrupo);
		cv.put("idmetamodulo", idMetaModulo);
		cv.put("cantidad", cantidad);
		cv.put("monto", s(monto));
		cv.put("idperiodicidad", idPeriodicidad);
		db().insertWithOnConflict("MetasGrupo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** A user goal; the goal id (IdMetaModulo) is kept in the idtipometa column. */
	public void insertMetaUsuario(int id, int idMetaModulo, int idUsuario, int cantidad, double monto, int idPeriodicidad) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("idtipometa", idMetaModulo);
		cv.put("idusuario", idUsuario);
		cv.put("cantidad", cantidad);
		cv.put("monto", s(monto));
		cv.put("idperiodicidad", idPeriodicidad);
		db().insertWithOnConflict("MetasUsuario", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void insertCumplimientoMeta(int idModulo, int idUsuario, int cantidad, double monto, String fecha, int idPeriodicidad) {
		ContentValues cv = new ContentValues();
		cv.put("idusuario", idUsuario);
		cv.put("idmodulo", idModulo);
		cv.put("idperiodicidad", idPeriodicidad);
		cv.put("cantidad", cantidad);
		cv.put("monto", s(monto));
		cv.put("fecha", fecha);
		db().insert("HstCumplimientoMetasModulo", null, cv);
	}

	// ---- install log ---------------------------------------------------------------------

	/**
	 * Records an installation of the app (the version now running and the one before it) for the
	 * full sync to send (SyncRunner.sendInstallHistory); nueva is 1 when an update was installed.
	 */
	public void insertInstallHistory(int idusuario, String marca, String paquete, String versionActual,
			String versionAnterior, String imei, String modelo, String versionAndroid, String fecha, int nueva) {
		ContentValues cv = new ContentValues();
		cv.put("idusuario", idusuario);
		cv.put("imei", imei);
		cv.put("paquete", paquete);
		cv.put("version_anterior", versionAnterior);
		cv.put("version_actual", versionActual);
		cv.put("version_android", versionAndroid);
		cv.put("modelo_telefono", modelo);
		cv.put("marca_telefono", marca);
		cv.put("fecha_instalacion", fecha);
		cv.put("nueva", nueva);
		cv.put("enviado", 0);
		db().insert("tblHistInstalacion", null, cv);
	}

	public void markInstallSent(int id) {
		db().execSQL("UPDATE tblHistInstalacion SET enviado=1 WHERE id_=?", new Object[]{id});
	}

	// ---- login, payments, product marks --------------------------------------------------

	/**
	 * The user signing in takes the orders stored on the device without a user (idu 0 or none);
	 * the company id is not kept in the orders database.
	 */
	public void assignUser(int idu, int ide) {
		db().execSQL("UPDATE PEDD SET idu=? WHERE idu IS NULL OR idu=0", new Object[]{idu});
	}

	/** A stored order (PEDD) for its payments: docped, fecpro, total. */
	public Cursor getOrder(int idPedido) {
		return select("SELECT docped, fecpro, total FROM PEDD WHERE _id=?", s(idPedido));
	}

	/** What was paid on an order so far (its payments added up), "0" for none. */
	public String getPaidTotal(int idPedido) {
		BigDecimal paid = BigDecimal.ZERO;
		Cursor c = select("SELECT Monto FROM tblMstPagos WHERE IdPedido=?", s(idPedido));
		if (c != null && c.moveToFirst()) {
			do {
				paid = paid.add(decimal(c.getString(0)));
			} while (c.moveToNext());
		}
		return paid.toPlainString();
	}

	/** The payments recorded on this device and not sent yet: Id, IdPedido, Monto. */
	public Cursor getUnsentPayments() {
		return select("SELECT Id, IdPedido, Monto FROM tblMstPagos WHERE Enviado=0 ORDER BY Id");
	}

	/** A payment recorded on this device: a new row, still to be sent (its server id comes later). */
	public void insertPayment(int idPago, int idPedido, String monto, String fechaCel, String fechaNum,
			String activo, int idEmpleado, int enviado) {
		ContentValues cv = new ContentValues();
		cv.put("IdPago", idPago);
		cv.put("IdPedido", idPedido);
		cv.put("Monto", monto);
		cv.put("FechaCel", fechaCel);
		cv.put("FechaNum", fechaNum);
		cv.put("Activo", activo);
		cv.put("IdEmpleado", idEmpleado);
		cv.put("Enviado", enviado);
		db().insert("tblMstPagos", null, cv);
	}

	/** Sets the state of an order and whether it is paid, in the order and in its account totals. */
	public void updateStatus(int idPedido, int estado, int pagado) {
		db().execSQL("UPDATE PEDD SET est=?, Pagado=? WHERE _id=?", new Object[]{estado, pagado, idPedido});
		db().execSQL("UPDATE PEDDTotales SET IdEstadoActual=?, Pagado=? WHERE _id=?", new Object[]{estado, pagado, idPedido});
	}

	/** Stores how far the products were downloaded (VERPRODS, one row). */
	public void updateProductMarks(long fechaAsignacion, long fechaDetAlmacen) {
		db().execSQL("UPDATE VERPRODS SET FechaNumericaAsignacion=?, FechaNumericaDetAlmacen=?", new Object[]{fechaAsignacion, fechaDetAlmacen});
	}

	// ---- menu: sub-modules ---------------------------------------------------------------

	/** The sub-modules of a module that the package has active (e.g. the kinds of activity), by name. */
	public List<Module> getModulesForSection(int idPadre, int idpaquete) {
		List<Module> modules = new ArrayList<>();
		Cursor c = select("SELECT m.idmodulo, m.nombreModulo, m.imagenModulo, s.estado, m.activo FROM tblCatSubModulo s "
				+ "INNER JOIN tblCatModulo m ON m.idmodulo=s.idmodulohijo WHERE s.idmodulopadre=? AND s.idpaquete=? "
				+ "ORDER BY m.nombreModulo", s(idPadre), s(idpaquete));
		if (c != null && c.moveToFirst()) {
			int order = 0;
			do {
				if (!activeState(c.getInt(3)))
					continue;
				Module module = new Module(c.getInt(0), c.getString(1), c.getString(2), order++);
				module.setState(c.getInt(3));
				module.setCategory(c.getInt(4));
				modules.add(module);
			} while (c.moveToNext());
		}
		return modules;
	}

	// ---- KPI dashboard and monitoring ----------------------------------------------------

	/** The modules that have active goals: rows {idmodulo, name}; null when there are none. */
	public String[][] getModules() {
		return rows(select("SELECT DISTINCT met.idmodulo, COALESCE(m.nombreModulo, met.idmodulo) FROM MetasGeneral met "
				+ "LEFT JOIN tblCatModulo m ON m.idmodulo=met.idmodulo WHERE met.idestado=1 ORDER BY 2"));
	}

	/**
	 * The active goals of a group in a module: rows {id, title, target quantity, target amount,
	 * periodicity code, start date, end date (yyyy-MM-dd)}; null when there are none.
	 */
	public String[][] getGoals(int idGrupo, int idModulo) {
		return rows(select("SELECT met._id, met.descripcion, gr.cantidad, COALESCE(gr.monto, '0'), gr.idperiodicidad, "
				+ "COALESCE(substr(met.fechainicio, 1, 10), '0'), COALESCE(substr(met.fechafin, 1, 10), '0') "
				+ "FROM MetasGeneral met INNER JOIN MetasGrupo gr ON gr.idmetamodulo=met._id "
				+ "WHERE met.idestado=1 AND gr.idgrupo=? AND met.idmodulo=? ORDER BY met.fechainicio", s(idGrupo), s(idModulo)));
	}

	private static String[][] rows(Cursor c) {
		if (c == null || !c.moveToFirst())
			return null;
		String[][] rows = new String[c.getCount()][c.getColumnCount()];
		int i = 0;
		do {
			for (int j = 0; j < rows[i].length; j++)
				rows[i][j] = c.getString(j);
			i++;
		} while (c.moveToNext());
		return rows;
	}

	/**
	 * What each user of the list (ids separated by commas) achieved in a module for the
	 * periodicity between the two dates (yyyy-MM-dd; "0" or null leaves that end open): one entry
	 * per user, priority = user id, index = quantity, weight = amount. Null for an empty list.
	 */
	public ArrayList<MonitoreoData> getMonitoringForUsers(int idModulo, Periodicity periodicity, String userIds,
			String startDate, String endDate) {
		if (userIds == null || userIds.trim().isEmpty())
			return null;
		String from = startDate == null || startDate.equals("0") ? "0000-00-00" : startDate;
		String to = endDate == null || endDate.equals("0") ? "9999-99-99" : endDate;
		ArrayList<MonitoreoData> items = new ArrayList<>();
		for (String id : userIds.split(",")) {
			if (id.trim().isEmpty())
				continue;
			Cursor c = select("SELECT COALESCE(SUM(cantidad), 0), COALESCE(SUM(CAST(monto AS REAL)), 0) FROM HstCumplimientoMetasModulo "
					+ "WHERE idusuario=? AND idmodulo=? AND idperiodicidad=? AND substr(fecha, 1, 10) BETWEEN ? AND ?",
					id.trim(), s(idModulo), s(periodicity.getCode()), from, to);
			int quantity = 0;
			double amount = 0;
			if (c != null && c.moveToFirst()) {
				quantity = (int) Double.parseDouble(c.getString(0));
				amount = Double.parseDouble(c.getString(1));
			}
			items.add(new MonitoreoData(Integer.parseInt(id.trim()), quantity, amount));
		}
		return items.isEmpty() ? null : items;
	}

	/**
	 * Fills a supervised user's entry (priority = user id) with the last location the user sent in
	 * answer to a question: latitude (code), longitude (description), address (subtitle), time
	 * (url), battery (count, -1 when none) and whether it was charging (enabled).
	 */
	public void loadMonitoring(MonitoreoData item) {
		Cursor c = select("SELECT lat, lon, direccion, fecharespuesta, nivelbateria, cargandobateria FROM tblMonitoreoUsuario "
				+ "WHERE idsupervisado=? AND fecharespuesta IS NOT NULL AND fecharespuesta<>'' ORDER BY fecharespuesta DESC LIMIT 1",
				s(item.getPriority()));
		if (c == null || !c.moveToFirst()) {
			item.setCount(-1);
			return;
		}
		item.setCode(c.getString(0));
		item.setDescription(c.getString(1));
		item.setSubtitle(c.getString(2));
		item.setUrl(c.getString(3));
		item.setCount(c.isNull(4) ? -1 : c.getInt(4));
		item.setEnabled(c.getInt(5) == 1);
	}
}
