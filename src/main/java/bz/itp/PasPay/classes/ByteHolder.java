/*
 * A mutable box around a byte array, so that a method can fill or replace the array its caller
 * reads.
 */
package bz.itp.PasPay.classes;

public class ByteHolder{
    byte[] data;

    public ByteHolder(byte[] data){
        this.data = data;
    }

    public byte[] getData(){
        return data;
    }

    public void setData(byte[] data){
        this.data = data;
    }
}
