package bz.itp.PasPay.classes.session;

import bz.itp.PasPay.utils.AppUtils;

import java.io.Serializable;

public class CustomerDetails implements Serializable {
    private int totalCount = 0;
    private int pageNumber = 0;
    private int pageSize = 0;
    private String bankName = "";
    private String firstName = "";
    private String lastName = "";
    private String iban = "";
    private String customerId = "";
    private String subtitle = "";
    private String label = "";

    public String getLabel() {
        return label;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return firstName + " " + lastName;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getBankName() {
        return bankName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getIban() {
        return iban;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setLabel(String label) {
        // the label is cleared when it equals the date formatted from customerId
        boolean isSame = false;
        try {
            String shamsiCreatedDate = AppUtils.formatJalaliDate(Long.parseLong(this.customerId));
            if (shamsiCreatedDate.equals(label)) {
                isSame = true;
            }
        } catch (Exception e) {
        }
        this.label = (isSame || label.equalsIgnoreCase("_")) ? "" : label;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = (subtitle.equalsIgnoreCase("_")) ? "" : subtitle;
    }

    public void setReserved(int reserved) {
    }

    public void setLastName(String lastName) {
        this.lastName = (lastName.equalsIgnoreCase("_")) ? "" : lastName;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageNumberText(String pageNumber) {
        this.pageNumber = Integer.parseInt(pageNumber);
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageSizeText(String pageSize) {
        this.pageSize = Integer.parseInt(pageSize);
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setFirstName(String firstName) {
        this.firstName = (firstName == null || firstName.equalsIgnoreCase("_")) ? "" : firstName;
    }

    public void setIban(String iban) {
        this.iban = (iban.equalsIgnoreCase("_")) ? "" : iban;
    }

    public void setCustomerIdValue(long customerId) {
        this.customerId = String.valueOf(customerId);
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
