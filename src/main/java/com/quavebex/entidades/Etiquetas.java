/*
 * Immutable set of 27 text labels for account, contact and visit fields. The no-argument
 * constructor fills every label with fixed Spanish defaults, while the 27-argument constructor
 * takes each one from the caller. Every field is final and read only through its getter, so a
 * label set never changes after construction.
 */
package com.quavebex.entidades;

public class Etiquetas {

    /**
     * Each final field is assigned exactly once, by whichever constructor runs.
     */
    private final String lblCuenta;
    private final String lblPbx;
    private final String lblSitioWeb;
    private final String lblAsunto;
    /**
     * One visit-type label per level; the defaults name levels 2 and 3 explicitly.
     */
    private final String lblTipoVisita1;
    private final String lblTipoVisita2;
    private final String lblTipoVisita3;
    private final String lblLugar;
    private final String lblUsuario;
    private final String lblNombreCuenta;
    private final String lblContacto;
    private final String lblCelular;
    private final String lblDireccion;
    private final String lblNIT;
    private final String lblCodigo;
    private final String lblTelefono;
    private final String lblEmail;
    private final String lblTipoCuenta;
    private final String lblSector;
    private final String lblVisita;
    private final String lblActividad;
    private final String lblGrupo;
    private final String lblRegion;
    private final String lblSubRegion;
    private final String lblImpuesto;
    private final String lblCiudad;
    private final String lblTituloCuenta;

    /**
     * Most defaults are the field name itself; the exceptions are lblNombreCuenta as Nombre,
     * lblImpuesto as IVA and lblTituloCuenta as the plural Cuentas.
     */
    public Etiquetas() {
        lblCuenta = "Cuenta";
        lblPbx = "Pbx";
        lblSitioWeb = "SitioWeb";
        lblAsunto = "Asunto";
        lblTipoVisita1 = "Tipo Visita";
        lblTipoVisita2 = "Tipo Visita (Nivel 2)";
        lblTipoVisita3 = "Tipo Visita (Nivel 3)";
        lblLugar = "Lugar";
        lblUsuario = "Usuario";
        lblNombreCuenta = "Nombre";
        lblContacto = "Contacto";
        lblCelular = "Celular";
        // Accented defaults such as Dirección, Código, Teléfono and Región depend on the build
        // reading the source with the right encoding.
        lblDireccion = "Dirección";
        lblNIT = "NIT";
        lblCodigo = "Código";
        lblTelefono = "Teléfono";
        lblEmail = "E-mail";
        lblTipoCuenta = "Tipo Cuenta";
        lblSector = "Sector";
        lblVisita = "Visita";
        lblActividad = "Actividad";
        lblGrupo = "Grupo";
        lblRegion = "Región";
        lblSubRegion = "SubRegión";
        lblImpuesto = "IVA";
        lblCiudad = "Ciudad";
        lblTituloCuenta = "Cuentas";
    }

    /**
     * Getters return the stored label as is; with the argument constructor that may be null.
     */
    public String getLblActividad() {
        return lblActividad;
    }

    public String getLblAsunto() {
        return lblAsunto;
    }

    public String getLblCelular() {
        return lblCelular;
    }

    public String getLblCiudad() {
        return lblCiudad;
    }

    public String getLblCodigo() {
        return lblCodigo;
    }

    public String getLblContacto() {
        return lblContacto;
    }

    public String getLblCuenta() {
        return lblCuenta;
    }

    public String getLblDireccion() {
        return lblDireccion;
    }

    public String getLblEmail() {
        return lblEmail;
    }

    public String getLblGrupo() {
        return lblGrupo;
    }

    public String getLblImpuesto() {
        return lblImpuesto;
    }

    public String getLblLugar() {
        return lblLugar;
    }

    public String getLblNIT() {
        return lblNIT;
    }

    public String getLblNombreCuenta() {
        return lblNombreCuenta;
    }

    public String getLblPbx() {
        return lblPbx;
    }

    public String getLblRegion() {
        return lblRegion;
    }

    public String getLblSector() {
        return lblSector;
    }

    public String getLblSitioWeb() {
        return lblSitioWeb;
    }

    public String getLblSubRegion() {
        return lblSubRegion;
    }

    public String getLblTelefono() {
        return lblTelefono;
    }

    public String getLblTipoCuenta() {
        return lblTipoCuenta;
    }

    /**
     * Visit-type getters follow the same pattern, one per level.
     */
    public String getLblTipoVisita1() { return lblTipoVisita1; }

    public String getLblTipoVisita2() { return lblTipoVisita2; }

    public String getLblTipoVisita3() { return lblTipoVisita3; }

    /**
     * Title label, separate from lblCuenta so the heading can differ from the singular field
     * label.
     */
    public String getLblTituloCuenta() {
        return lblTituloCuenta;
    }

    public String getLblUsuario() {
        return lblUsuario;
    }

    public String getLblVisita() {
        return lblVisita;
    }

    /**
     * Arguments are stored unchecked in the listed order. That order differs from the field order,
     * with lblAsunto and lblLugar before lblPbx, so callers must match it by position. All 27
     * parameters are Strings, so a swapped pair still compiles.
     */
    public Etiquetas(String lblCuenta, String lblAsunto, String lblLugar, String lblPbx, String lblSitioWeb,
                     String lblTipoVisita1, String lblTipoVisita2, String lblTipoVisita3, String lblUsuario,
                     String lblNombreCuenta, String lblContacto, String lblCelular, String lblDireccion,
                     String lblNIT, String lblCodigo, String lblTelefono, String lblEmail, String lblTipoCuenta,
                     String lblSector, String lblVisita, String lblActividad, String lblGrupo, String lblRegion,
                     String lblSubRegion, String lblImpuesto, String lblCiudad, String lblTituloCuenta) {
        // Every final field must be assigned here before the constructor ends.
        this.lblCuenta = lblCuenta;
        this.lblAsunto = lblAsunto;
        this.lblLugar = lblLugar;
        this.lblPbx = lblPbx;
        this.lblSitioWeb = lblSitioWeb;
        this.lblTipoVisita1 = lblTipoVisita1;
        this.lblTipoVisita2 = lblTipoVisita2;
        this.lblTipoVisita3 = lblTipoVisita3;
        this.lblUsuario = lblUsuario;
        this.lblNombreCuenta = lblNombreCuenta;
        this.lblContacto = lblContacto;
        this.lblCelular = lblCelular;
        this.lblDireccion = lblDireccion;
        this.lblNIT = lblNIT;
        this.lblCodigo = lblCodigo;
        this.lblTelefono = lblTelefono;
        this.lblEmail = lblEmail;
        this.lblTipoCuenta = lblTipoCuenta;
        this.lblSector = lblSector;
        this.lblVisita = lblVisita;
        this.lblActividad = lblActividad;
        this.lblGrupo = lblGrupo;
        this.lblRegion = lblRegion;
        this.lblSubRegion = lblSubRegion;
        this.lblImpuesto = lblImpuesto;
        this.lblCiudad = lblCiudad;
        this.lblTituloCuenta = lblTituloCuenta;
    }
}
