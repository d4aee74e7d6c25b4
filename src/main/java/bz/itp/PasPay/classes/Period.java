/*
 * Serializable bundle of text fields describing one row, built through a seven-argument
 * constructor; only tag and id have setters. Several getters are aliases that read the same field:
 * getTurn and getTurnNo return title, getBankCode returns cashDeskId, getRowCount returns
 * memberCount, and getLoanId returns id.
 */
package bz.itp.PasPay.classes;

import java.io.Serializable;

public class Period implements Serializable{
    String title;
    String memberCount;
    String fromDate;
    String toDate;
    String cashDeskId;
    String status;
    String buyerId;
    String id;

    public String getBuyerId() {
        return buyerId;
    }

    public String getToDate() {
        return toDate;
    }

    public String getTitle() {
        return title;
    }

    public String getTurn() {
        return title;
    }

    public String getTurnNo() {
        return title;
    }

    public String getCashDeskId() {
        return cashDeskId;
    }

    public String getBankCode() {
        return cashDeskId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Not set by the constructor, so it is null until setTag is called.
     */
    String tag;

    public String getFromDate() {
        return fromDate;
    }

    public Period(String title, String memberCount, String fromDate, String toDate, String cashDeskId, String status, String buyerId ) {
        this.title = title;
        this.memberCount = memberCount;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.cashDeskId = cashDeskId;
        this.status = status;
        this.buyerId = buyerId;
        // id starts as a copy of title; setId later changes only id, so getLoanId and getTurn can
        // differ after that.
        this.id = title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMemberCount() {
        return memberCount;
    }

    public String getRowCount() {
        return memberCount;
    }

    public String getId() {
        return id;
    }

    public String getLoanId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
