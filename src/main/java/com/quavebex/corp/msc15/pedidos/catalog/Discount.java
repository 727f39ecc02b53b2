/*
 * Holder for a discount's id, description and minimum and maximum limits. The four-argument
 * constructor sets all four fields and getters read them back. The empty constructor leaves all
 * four null, and DiscountAdapter reads the fields directly.
 */
package com.quavebex.corp.msc15.pedidos.catalog;

public class Discount {
    Integer discountId;
    String description;
    Integer minimum;
    Integer maximum;

    public Discount(Integer discountId, String description, Integer minimum, Integer maximum){
        this.discountId = discountId;
        this.description = description;
        this.minimum = minimum;
        this.maximum = maximum;

    }

    public String getDescription() {
        return description;
    }

    public Integer getMaximum() {
        return maximum;
    }

    public Integer getMinimum() {
        return minimum;
    }

    public Integer getDiscountId() {
        return discountId;
    }

    public Discount(){}
}
