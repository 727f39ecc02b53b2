package app.profile;

/**
 * One product row of an order: a line of the order being edited (lineId set) or a product offered
 * by the order search (lineId empty, quantity = stock). All values are kept as text.
 */
public class OrderLineData {
    String lineId;
    String name;
    String price;
    String productId;
    String imageUrl;
    String quantity;
    String discountId;
    String discountPercent;
    String category;

    public OrderLineData(String lineId, String name, String price, String productId, String imageUrl, String quantity,
                         String discountId, String discountPercent, String category) {
        this.lineId = lineId;
        this.name = name;
        this.price = price;
        this.productId = productId;
        this.imageUrl = imageUrl;
        this.quantity = quantity;
        this.discountId = discountId;
        this.discountPercent = discountPercent;
        this.category = category;
    }

    public String getLineId() {
        return lineId;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getDiscountId() {
        return discountId;
    }

    public String getDiscountPercent() {
        return discountPercent;
    }
}
