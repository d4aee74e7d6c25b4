/*
 * Holds a customer's profile fields with empty defaults and cleans some values as they are set.
 * Text setters turn the placeholder "_" into an empty string, and gender and marital status are
 * kept as ints, either parsed from text or given directly. The birth date is cleared when it
 * matches the date derived from customerId, so customerId must be set first for that check to
 * apply.
 */
package bz.itp.PasPay.classes.session;

import bz.itp.PasPay.utils.AppUtils;

import java.io.Serializable;

public class CustomerDetails implements Serializable {
    private int totalCount = 0;
    private int gender = 0;
    private int marriage = 0;
    private String bankName = "";
    private String firstName = "";
    private String lastName = "";
    private String nationalCode = "";
    private String customerId = "";
    private String email = "";
    private String birthDate = "";

    public String getBirthDate() {
        return birthDate;
    }

    public String getEmail() {
        return email;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Joins the names with a space, so two empty names give " ".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public int getGenderPosition() {
        return gender;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getMarriagePosition() {
        return marriage;
    }

    public String getBankName() {
        return bankName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public String getCustomerId() {
        return customerId;
    }

    /**
     * Returns the customerId string, the same value as getCustomerId.
     */
    public String getSignUpTime() {
        return customerId;
    }

    public void setBirthDate(String birthDate) {
        // the birthDate is cleared when it equals the date formatted from customerId
        boolean isSame = false;
        // customerId is parsed as a long and passed to AppUtils.formatJalaliDate. If either step
        // throws, as with the default empty customerId, the date is kept unless it is "_". A null
        // birthDate throws at the final check.
        try {
            String shamsiCreatedDate = AppUtils.formatJalaliDate(Long.parseLong(this.customerId));
            if (shamsiCreatedDate.equals(birthDate)) {
                isSame = true;
            }
        } catch (Exception e) {
        }
        this.birthDate = (isSame || birthDate.equalsIgnoreCase("_")) ? "" : birthDate;
    }

    public void setEmail(String email) {
        // A null argument throws NullPointerException here, in setLastName and in setNationalCode;
        // only setFirstName turns null into "".
        this.email = (email.equalsIgnoreCase("_")) ? "" : email;
    }

    public void setReserved(int reserved) {
    }

    public void setLastName(String lastName) {
        this.lastName = (lastName.equalsIgnoreCase("_")) ? "" : lastName;
    }

    public void setGenderPosition(int gender) {
        this.gender = gender;
    }

    public void setGender(String gender) {
        // Throws NumberFormatException for non-numeric text; setGenderPosition takes the int
        // directly, and setMarriage and setMarriagePosition work the same way.
        this.gender = Integer.parseInt(gender);
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setMarriagePosition(int marriage) {
        this.marriage = marriage;
    }

    public void setMarriage(String marriage) {
        this.marriage = Integer.parseInt(marriage);
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setFirstName(String firstName) {
        this.firstName = (firstName == null || firstName.equalsIgnoreCase("_")) ? "" : firstName;
    }

    public void setNationalCode(String nationalCode) {
        this.nationalCode = (nationalCode.equalsIgnoreCase("_")) ? "" : nationalCode;
    }

    public void setCustomerIdValue(long customerId) {
        this.customerId = String.valueOf(customerId);
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
