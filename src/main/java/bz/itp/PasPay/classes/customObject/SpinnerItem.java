package bz.itp.PasPay.classes.customObject;

import java.io.Serializable;

public class SpinnerItem implements Serializable {

    private String username = "";
    private String password = "";

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
