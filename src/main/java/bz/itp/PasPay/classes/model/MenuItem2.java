/*
 * Five menu item constants, each declared with a number from 1001 to 1005.
 */
package bz.itp.PasPay.classes.model;

public enum MenuItem2 {
    AcceptorManagerItems (1001),
    PasPayOption (1002),
    Service (1003),
    Hobby (1004),
    AcceptorManagerActive (1005);

    MenuItem2 (int id){
    }
}
