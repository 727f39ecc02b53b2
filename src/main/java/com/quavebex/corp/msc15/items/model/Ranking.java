/*
 * Holds one ranking entry's name, zone, region, comment and rank, read and written through plain
 * accessors.
 */
package com.quavebex.corp.msc15.items.model;

public class Ranking {
    String name;
    String zone;
    String region;
    String comment;
    /**
     * rank is an unchecked int, 0 until setRank; nothing keeps ranks unique or ordered.
     */
    int rank;

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getZone() {
        return zone;
    }

    public String getRegion() {
        return region;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
