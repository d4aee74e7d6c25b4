package bz.itp.PasPay.classes;

public class Factor {
    private String firstName;

    private String lastName;

    private String phone;

    private String email;

    private String nationalId;

    private String birthDate;

    private String address;

    private String postalCode;

    private String city;

    private String region;

    public short getLevel() {
        return level;
    }

    public short getRank() {
        return rank;
    }

    private short level;

    private short rank;

    private String country;

    private String occupation;

    public Factor(String firstName, String lastName, String phone, String email, String nationalId, String birthDate, String address, String postalCode, String city, String region, String country, String occupation, short level, short rank) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.email = email;
        this.nationalId = nationalId;
        this.birthDate = birthDate;
        this.address = address;
        this.postalCode = postalCode;
        this.city = city;
        this.region = region;
        this.country = country;
        this.occupation = occupation;
        this.level = level;
        this.rank = rank;
    }

    public Factor() {
    }



    public String getAddress() {
        return address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getOccupation() {
        return occupation;
    }

    public String getCountry() {
        return country;
    }

    public String getPhone() {
        return phone;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getNationalId() {
        return nationalId;
    }
    public String getLastName() {
        return lastName;
    }

    public void setNationalId(String nationalId) {
        this.nationalId = nationalId;
    }

    public void setLevel(short level) {
        this.level = level;
    }

    public void setRank(short rank) {
        this.rank = rank;
    }

    public void setAddress(String address) {
        this.address = address;
    }
    public void noOp(String s){

    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }


}
