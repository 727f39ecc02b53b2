/*
 * Holds one check-in/check-out record for an account. It is filled from a database cursor by
 * column name and carried between Android components as a Parcelable. loadFirst moves the cursor
 * to its first row itself, whereas loadFromCursor reads whatever row the caller has positioned it
 * on. fechaInicio and fechaFin are not read from any cursor and are set only through their setters
 * or a parcel. writeToParcel and the Parcel constructor must write and read the fields in the same
 * order.
 */
package com.quavebex.corp.msc15.checkInOut.model;

import timber.log.Timber;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;


public class CheckInOut implements Parcelable {

	private int id;
	private String desc;
	private int ordenDia;
	private String duracion;
	private String distancia;
	private int atiempo;
	private String idCuenta;
	private String cuenta;
	private String nit;
	private String latitudC;
	private String longitudC;
	private int geoCerca;
	private String fecha;
	private String fechaAviso;
	/**
	 * A boxed Boolean, so it stays null until a load or setEstado assigns it. This is why the
	 * parcel encoding needs a third value for null.
	 */
	private Boolean estado;
	private int env;
	private String idMovil;
	private int tipoCheck;

	/**
	 * Neither cursor loader reads these two fields, so they are null until set. Their getters turn
	 * null into "".
	 */
	private String fechaInicio;
	private String fechaFin;

	public CheckInOut() {}


	//--------------------------------------------------
	//------------------Methods-------------------------
	//--------------------------------------------------
	public Boolean loadFirst(Cursor c){
		try{
			// A null or empty cursor returns false and leaves every field untouched. Otherwise the
			// caller's cursor is left on its first row.
			if (c != null && c.moveToFirst()){
				this.id = c.getInt(c.getColumnIndex("_id"));
				this.idMovil = c.getString(c.getColumnIndex("idMovil"));
				this.desc = c.getString(c.getColumnIndex("_desc"));
				this.ordenDia = c.getInt(c.getColumnIndex("ordenDia"));
				this.duracion = c.getString(c.getColumnIndex("duracion"));
				this.distancia = c.getString(c.getColumnIndex("distancia"));
				this.atiempo = c.getInt(c.getColumnIndex("atiempo"));
				this.idCuenta = c.getString(c.getColumnIndex("idCuenta"));
				this.cuenta = c.getString(c.getColumnIndex("Cuenta"));
				this.nit = c.getString(c.getColumnIndex("Nit"));
				this.latitudC = c.getString(c.getColumnIndex("latitudC"));
				this.longitudC = c.getString(c.getColumnIndex("longitudC"));
				this.geoCerca = c.getInt(c.getColumnIndex("geoCerca"));
				this.fecha = c.getString(c.getColumnIndex("fecha"));
				this.fechaAviso = c.getString(c.getColumnIndex("fechaAviso"));
				// Any nonzero stored value counts as true. For example, 1 and 5 both give true,
				// and 0 gives false.
				this.estado = c.getInt(c.getColumnIndex("estado")) != 0;
				this.env = c.getInt(c.getColumnIndex("env"));
				this.tipoCheck = c.getInt(c.getColumnIndex("tipoCheck"));
				return true;
			}else{
				return false;
			}
		}
		catch(Exception ex){
			Timber.e(ex);
			return false;
		}
	}

	/**
	 * Reads the current row without moving the cursor, so it suits a loop such as while
	 * (c.moveToNext()). A null cursor raises an exception inside the try, which is logged and
	 * returned as false.
	 */
	public Boolean loadFromCursor(Cursor c){
		try{
			this.id = c.getInt(c.getColumnIndex("_id"));
			this.idMovil = c.getString(c.getColumnIndex("idMovil"));
			this.desc = c.getString(c.getColumnIndex("_desc"));
			this.ordenDia = c.getInt(c.getColumnIndex("ordenDia"));
			this.duracion = c.getString(c.getColumnIndex("duracion"));
			this.distancia = c.getString(c.getColumnIndex("distancia"));
			this.atiempo = c.getInt(c.getColumnIndex("atiempo"));
			this.idCuenta = c.getString(c.getColumnIndex("idCuenta"));
			this.cuenta = c.getString(c.getColumnIndex("Cuenta"));
			this.nit = c.getString(c.getColumnIndex("Nit"));
			this.latitudC = c.getString(c.getColumnIndex("latitudC"));
			this.longitudC = c.getString(c.getColumnIndex("longitudC"));
			this.geoCerca = c.getInt(c.getColumnIndex("geoCerca"));
			this.fecha = c.getString(c.getColumnIndex("fecha"));
			this.fechaAviso = c.getString(c.getColumnIndex("fechaAviso"));
			this.estado = c.getInt(c.getColumnIndex("estado")) != 0;
			this.env = c.getInt(c.getColumnIndex("env"));
			this.tipoCheck = c.getInt(c.getColumnIndex("tipoCheck"));
			return true;
		}
		catch(Exception ex){
			Timber.e(ex);
			return false;
		}
	}

	//--------------------------------------------------
	//------------------Setters-------------------------
	//--------------------------------------------------
	public void setDistancia(String distancia) {
		this.distancia = distancia;
	}

	public void setOrdenDia(int ordenDia) {
		this.ordenDia = ordenDia;
	}

	//--------------------------------------------------
	//------------------Getters and setters-------------
	//--------------------------------------------------

	public String getCuenta() {
		return cuenta;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDistancia() {
		return distancia;
	}

	public String getDuracion() {
		return duracion;
	}

	public void setIdCuenta(String idCuenta) {
		this.idCuenta = idCuenta;
	}

	/**
	 * Returns null for an object that was never loaded and had no estado set, so unboxing this
	 * result would then throw.
	 */
	public Boolean getEstado(){
		return this.estado;
	}

	public void setLatitudC(String latitudC) {
		this.latitudC = latitudC;
	}

	public void setLongitudC(String longitudC) {
		this.longitudC = longitudC;
	}

	public void setNit(String nit) {
		this.nit = nit;
	}

	@Override
	public String toString() {
		// Reads the fields directly, so unset dates print as null here rather than the "" the
		// getters return.
		return "clsMstCheckInOut{" +
				"_id=" + id +
				", _desc='" + desc + '\'' +
				", ordenDia=" + ordenDia +
				", duracion='" + duracion + '\'' +
				", distancia='" + distancia + '\'' +
				", atiempo=" + atiempo +
				", idCuenta='" + idCuenta + '\'' +
				", Cuenta='" + cuenta + '\'' +
				", Nit='" + nit + '\'' +
				", latitudC='" + latitudC + '\'' +
				", longitudC='" + longitudC + '\'' +
				", geoCerca=" + geoCerca +
				", fecha='" + fecha + '\'' +
				", fechaAviso='" + fechaAviso + '\'' +
				", estado=" + estado +
				", env=" + env +
				", idMovil='" + idMovil + '\'' +
				", tipoCheck=" + tipoCheck +
				", fechaInicio='" + fechaInicio + '\'' +
				", fechaFin='" + fechaFin + '\'' +
				'}';
	}

	public int getOrdenDia() {
		return ordenDia;
	}

	public int getTipoCheck() {
		return tipoCheck;
	}

	public int getId() {
		return id;
	}

	public String getFechaInicio() {
		// Null becomes "" so that callers can display or concatenate the value without a null
		// check. getFechaFin does the same.
		return fechaInicio == null ? "" : fechaInicio;
	}

	public String getLatitudC() {
		return latitudC;
	}

	public String getNit() {
		return nit;
	}

	public String getIdCuenta() {
		return idCuenta;
	}

	public int getGeoCerca() {
		return geoCerca;
	}

	public String getLongitudC() {
		return longitudC;
	}

	@Override
	public int describeContents() {
		// The parcel holds only primitives and strings, with no file descriptors, so no content
		// flags are reported.
		return 0;
	}

	public void setGeoCerca(int geoCerca) {
		this.geoCerca = geoCerca;
	}

	public void setDuracion(String duracion) {
		this.duracion = duracion;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public void setIdMovil(String idMovil) {
		this.idMovil = idMovil;
	}

	public String getDesc() {
		return desc;
	}

	public void setFechaFin(String fechaFin) {
		this.fechaFin = fechaFin;
	}

	public void setFechaInicio(String fechaInicio) {
		this.fechaInicio = fechaInicio;
	}

	public int getEnv() {
		return env;
	}

	public String getIdMovil() {
		return idMovil;
	}

	public String getFecha() {
		return fecha;
	}

	public String getFechaAviso() {
		return fechaAviso;
	}

	public String getFechaFin() {
		return fechaFin == null ? "" : fechaFin;
	}

	public int getAtiempo() {
		return atiempo;
	}

	public void setTipoCheck(int tipoCheck) {
		this.tipoCheck = tipoCheck;
	}

	public void setFechaAviso(String fechaAviso) {
		this.fechaAviso = fechaAviso;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setEnv(int env) {
		this.env = env;
	}

	public void setAtiempo(int atiempo) {
		this.atiempo = atiempo;
	}

	public void setCuenta(String cuenta) {
		this.cuenta = cuenta;
	}

	public void setEstado(Boolean estado) {
		this.estado = estado;
	}

	//--------------------------------------------------
	//------------------Parcelable----------------------
	//--------------------------------------------------
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.desc);
		dest.writeInt(this.ordenDia);
		dest.writeString(this.duracion);
		dest.writeString(this.distancia);
		dest.writeInt(this.atiempo);
		dest.writeString(this.idCuenta);
		dest.writeString(this.cuenta);
		dest.writeString(this.nit);
		dest.writeString(this.latitudC);
		dest.writeString(this.longitudC);
		dest.writeInt(this.geoCerca);
		dest.writeString(this.fecha);
		dest.writeString(this.fechaAviso);
		// writeByte carries only a primitive, so estado is packed into three states: null as 2,
		// true as 1 and false as 0.
		dest.writeByte(this.estado == null ? (byte) 2 : this.estado ? (byte) 1 : (byte) 0);
		dest.writeInt(this.env);
		dest.writeString(this.idMovil);
		dest.writeInt(this.tipoCheck);
		dest.writeString(this.fechaInicio);
		dest.writeString(this.fechaFin);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A field added to one method
	 * must be added at the same position in the other, or every later value is read into the wrong
	 * field.
	 */
	protected CheckInOut(Parcel in) {
		this.id = in.readInt();
		this.desc = in.readString();
		this.ordenDia = in.readInt();
		this.duracion = in.readString();
		this.distancia = in.readString();
		this.atiempo = in.readInt();
		this.idCuenta = in.readString();
		this.cuenta = in.readString();
		this.nit = in.readString();
		this.latitudC = in.readString();
		this.longitudC = in.readString();
		this.geoCerca = in.readInt();
		this.fecha = in.readString();
		this.fechaAviso = in.readString();
		byte tmpEstado = in.readByte();
		// Decodes the byte written above: 2 gives null, 0 gives false, and any other value gives
		// true.
		this.estado = tmpEstado == 2 ? null : tmpEstado != 0;
		this.env = in.readInt();
		this.idMovil = in.readString();
		this.tipoCheck = in.readInt();
		this.fechaInicio = in.readString();
		this.fechaFin = in.readString();
	}

	/**
	 * Android looks up this static field by name to rebuild CheckInOut objects from a parcel.
	 * Removing or renaming it breaks unparcelling.
	 */
	public static final Creator<CheckInOut> CREATOR = new Creator<CheckInOut>() {
		@Override
		public CheckInOut createFromParcel(Parcel source) {
			return new CheckInOut(source);
		}

		@Override
		public CheckInOut[] newArray(int size) {
			// The returned array holds only nulls, and the framework fills its slots itself.
			return new CheckInOut[size];
		}
	};
}
