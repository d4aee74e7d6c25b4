/*
 * Wraps DesCipher to produce two results. One is a chained DES encryption of a string, given as
 * lowercase hex of the last 8-byte block. The other is an encrypted PIN block, given as 16
 * uppercase hex characters. encryptToHex calls encryptPadded, which pads the text with NUL
 * characters to a multiple of 8 and passes an 8-byte holder to DesCipher.encryptData as the
 * chaining value. encryptPinBlock hands a 16-byte buffer to DesCipher.buildPinBlock. Text results
 * and error text come back through TextHolder out-parameters, and the boolean return reports
 * success.
 */
package bz.itp.PasPay.classes;

public class CryptoHelper {
    /**
     * Joins each value as lowercase hex padded to two characters, so {10, 255} gives "0aff". If an
     * exception occurs, the text built so far is returned.
     */
    private String toHexString(int[] val)
    {
        int i = 0;
        String data = "";
        try {

            for (i = 0; i < val.length; i++) {
                data = data + padLeft((toHex(val[i])), 2, '0');
            }

            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Right-aligns s in a field n wide, then turns every space into c, including any spaces inside
     * s; padLeft("a", 2, '0') gives "0a", and an s longer than n comes back unchanged.
     */
    public static String padLeft(String s, int n, char c) {
        return String.format("%1$" + n + "s", s).replace(' ', c);
    }

    /**
     * Replaces spaces only in the part after s, so spaces inside s survive; padRight("abc", 8,
     * '\0') gives "abc" followed by five NULs.
     */
    public static String padRight(String s, int n, char c) {
        String padded = String.format("%1$-" + n + "s", s);
        return s + padded.substring(s.length()).replace(' ', c);
    }

    private String toHex(int val) {
        return Integer.toHexString(val);
    }

    /**
     * An inlen of 0 means the string's byte length. On success, result receives 16 hex characters
     * for the 8-byte block left in the chaining holder.
     */
    public boolean encryptToHex(String in, int inlen,
                                byte [] key, TextHolder result, TextHolder errorMsg){

        String tmp ="";
        // Passed down as the chaining value; after encryption it holds the last encrypted block.
        ByteHolder encryptedBytes = new ByteHolder(new byte[8]);
        int unsignedTmp[] = null;

        try {
            if (!this.encryptPadded(in, inlen, key,encryptedBytes,  errorMsg))
                return false;

            unsignedTmp = new int[encryptedBytes.getData().length];//trebame array od golemina od encrypted

            //do this to keep the real values of bytes
            for (int s = 0; s< encryptedBytes.getData().length; s++){
                    if( encryptedBytes.getData()[s] < 0){
                        unsignedTmp[s] = (encryptedBytes.getData()[s] & 0xFF);
                    } else{
                        unsignedTmp[s] = encryptedBytes.getData()[s];
                    }
            }
            tmp = toHexString(unsignedTmp);
            result.setText(tmp);
            return true;
        } catch (Exception ex) {

            ex.printStackTrace();
            return false;
        }
    }

    public boolean encryptPadded( String dataToEncrypt, int bytesLen,
                                  byte[] key, ByteHolder result, TextHolder errorHandler){

        byte [] dtoArray = new byte[dataToEncrypt.length()-1];

        try {
            if (bytesLen == 0)
                bytesLen=dataToEncrypt.getBytes().length;
            // Add padding if necessary

            if (bytesLen % 8 > 0){
                // Rounds up to the next multiple of 8, so 13 becomes 8 - 5 + 13 = 16.
                int paddedLenTmp = (8 - (bytesLen % 8) + bytesLen);
                bytesLen = paddedLenTmp;
                dataToEncrypt = padRight(dataToEncrypt, bytesLen, '\0');
            }

            final byte[] byteArray = dataToEncrypt.getBytes();

            DesCipher o = new DesCipher(key);

            o.encryptData( byteArray,  bytesLen,  result);

            return true;

        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * On any exception, errorHandler receives the last varLevel step reached and the exception
     * text, and the method returns false.
     */
    public boolean encryptPinBlock(String pin,
                                   String accountNumber, int pinLength, byte [] key, TextHolder result,
                                   TextHolder errorHandler)
    {
        // The buffer is 16 bytes because buildPinBlock writes two ASCII hex characters per
        // encrypted byte into this array in place.
        byte [] pinBytes = new byte[16];
        String varLevel = null;
        try {
            varLevel = "1";
            byte[] pinByte = pin.getBytes();

            varLevel = "2";
            byte[] accountNumberByte = accountNumber.getBytes();

            varLevel = "3";

            DesCipher o = new DesCipher(key);

            varLevel = "4";

            ByteHolder resultHolder = new ByteHolder(pinBytes);
            o.buildPinBlock(resultHolder, pinByte, accountNumberByte, (byte) pinLength);
            pinBytes = resultHolder.getData();

            varLevel = "5";

            String tmp = new String(pinBytes, "UTF-8");
            result.setText(tmp);
            return true;
        } catch (Exception ex) {
            errorHandler.setText("varLevel = " + varLevel + ",  error is ===>>>> " + ex.toString());
            return false;
        }
    }
}
