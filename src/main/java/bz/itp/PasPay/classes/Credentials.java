/*
 * A mutable username and password pair; both fields are null until their setters run, and each
 * getter returns the value last set.
 */
package bz.itp.PasPay.classes;

public class Credentials {

    String username, password;

    public String getPassword(){
        return password;
    }

    public String getUsername(){
        return username;
    }

    public void setPassword(String password1){
         password = password1;
    }

    public void setUsername(String username1){
         username = username1;
    }

}
