/*
 * Lists the menu placement zones, each with a fixed code from 1 to 9 that getCode returns, and
 * nests MenuTheme, a mutable set of colour strings and layout values. The grid and list adapters
 * keep a reference to one theme and read its fields directly within the package, parsing the
 * strings at bind time. A change to that shared object therefore shows up the next time a tile or
 * row is bound.
 */
package com.quavebex.corp.msc15.modulemenu;

public enum MenuPosition {
    CabeceraLeft(1),
    CabeceraRight(2),
    GridView(3),
    BottomMenu(4),
    NavigationDrawer(5),
    WidgetMenu(6),
    ToolbarPrincipal(7),
    TopDefault(8),
    BottomVersion(9);

    /**
     * Integer identity of the zone, independent of ordinal(), so reordering the constants does not
     * change codes.
     */
    private final int code;

    public static class MenuTheme {
        int padding;
        boolean dark = false;
        /**
         * Background of grid tiles and list rows whose module maps to a listed Section and is
         * visible_activo.
         */
        String accentColor;
        /**
         * Passed to the theme's inset button background builder for the grid's styled tiles.
         */
        String backgroundImage;
        String borderColor;
        /**
         * Text colour of the grid tile's count badge.
         */
        String countColor;
        /**
         * Background of every tile or row that is neither selected nor in the accent tier.
         */
        String defaultColor;
        /**
         * Tint applied to a list row's premium icon while it is pressed.
         */
        String foregroundColor;
        /**
         * Text colour of a list row while it is pressed.
         */
        String hoverColor;
        String iconColor;
        String primaryColor;
        /**
         * Pressed foreground of every grid card, and pressed background of list rows.
         */
        String selectedColor;
        String shadowColor;
        /**
         * Tint of the grid logo shadow on styled tiles.
         */
        String starColor;
        String textColor;
        int elevation;

        public int getPadding() {
            return this.padding;
        }


        public String getBackgroundImage() {
            return this.backgroundImage;
        }

        public String getCountColor() {
            return this.countColor;
        }

        public String getPrimaryColor() {
            return this.primaryColor;
        }

        public void setPrimaryColor(String str) {
            this.primaryColor = str;
        }

        public void setIconColor(String str) {
            this.iconColor = str;
        }

        public String getAccentColor() {
            return this.accentColor;
        }

        public String getTextColor() {
            return this.textColor;
        }

        public void setDefaultColor(String str) {
            this.defaultColor = str;
        }

        public void setAccentColor(String str) {
            this.accentColor = str;
        }

        public void setSelectedColor(String str) {
            this.selectedColor = str;
        }

        public void setTextColor(String str) {
            this.textColor = str;
        }

        public void setHoverColor(String str) {
            this.hoverColor = str;
        }

        public void setPadding(int i) {
            this.padding = i;
        }

        public void setBorderColor(String str) {
            this.borderColor = str;
        }

        public void setCountColor(String str) {
            this.countColor = str;
        }

        public void setForegroundColor(String str) {
            this.foregroundColor = str;
        }

        public String getIconColor() {
            return this.iconColor;
        }

        public String getStarColor() {
            return this.starColor;
        }

        public void setShadowColor(String str) {
            this.shadowColor = str;
        }

        public void setStarColor(String str) {
            this.starColor = str;
        }

        public void setBackgroundImage(String str) {
            this.backgroundImage = str;
        }

        public void setElevation(int i) {
            this.elevation = i;
        }

        /**
         * 1 lets a long press start reordering the grid (GridView zone); any other value does not.
         */
        int editable;

        public void setEditable(int i) {
            this.editable = i;
        }
    }

    private MenuPosition(int i) {
        this.code = i;
    }

    public int getCode() {
        return this.code;
    }
}
