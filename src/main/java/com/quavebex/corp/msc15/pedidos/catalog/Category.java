/*
 * Public-field holder for a category: every constructor sets id and name, and each of the last two
 * also sets one extra field, either code or an OrderLineData type. The children list is never set
 * here.
 */
package com.quavebex.corp.msc15.pedidos.catalog;

import app.profile.OrderLineData;

import java.util.List;

public class Category {

    public String name;
    public int id;
    public String code;
    public List<Category> children;
    public OrderLineData type;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Category(int id, String name, String code) {

        this.id = id;
        this.name = name;
        this.code = code;
    }

    public Category(int id, String name, OrderLineData type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }


}
