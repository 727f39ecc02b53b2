/*
 * Holds a position, an image URL, a title and a count for one item, with plain accessors; strings
 * stay null and ints stay 0 until set.
 */
package com.quavebex.corp.msc15.items.model;

public class ItemInfo {
    public ItemInfo() {
    }

    int position;
    String imageUrl;
    String title;
    int count;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
