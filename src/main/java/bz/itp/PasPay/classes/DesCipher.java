/*
 * Provides DES helpers built on javax.crypto: chained block encryption and construction of an
 * encrypted PIN block. encryptData XORs each 8-byte block with the chaining value held in a
 * caller's ByteHolder and encrypts it under the constructor's key. The result is stored back as
 * the next chaining value. buildPinBlock packs the PIN digits and 12 account digits, XORs them,
 * encrypts the 8 bytes and writes them as 16 hex characters. Bytes are often copied into int
 * arrays as 0..255 values, and encryptData leaves its last block in fields shared across calls on
 * the same instance.
 */
package bz.itp.PasPay.classes;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {

    /**
     * The raw DES key bytes, held by reference; encryptBlock uses them for every block.
     */
    private byte[] key;
    private int[] unsignedKey;

    public DesCipher(byte [] keyTmp)
    {
        key = keyTmp;
        unsignedKey = new int[keyTmp.length];

        //do this to keep the real values of bytes
        for (int i = 0; i< keyTmp.length; i++){
            if( keyTmp[i] < 0){
                unsignedKey[i] = (keyTmp[i] & 0xFF);
            } else{
                unsignedKey[i] = keyTmp[i];
            }
        }

    }

    /**
     * Written by encryptData: unsignedOutput holds the latest chaining block and unsignedBlock the
     * latest XORed input, both as 0..255 ints.
     */
    int[] unsignedOutput = null;
    int [] unsignedBlock = null;

    /**
     * Reads dstlen values (each 0..255) from dst and writes two uppercase hex characters per value
     * into src from index 0. src must therefore hold at least 2 * dstlen bytes. Returns 2 *
     * dstlen.
     */
    private int toHexChars(int[] dst, int dstlen,
                          ByteHolder src)
    {
        int outlen = 0;
        int dstoff = 0;
        int srcoff = 0;
        int srclen = dstlen;

        // two hex characters per input value
        outlen += srclen + srclen;

        while (srclen > 0){
            int b = dst[dstoff];
            dstoff++;

            // High nibble first: 171 gives 171 / 16 = 10, which is 'A', and 171 % 16 = 11, which
            // is 'B', so the output is "AB".
            src.getData()[srcoff] = toHexDigit((byte) (b / 16));
            srcoff++;

            src.getData()[srcoff] = toHexDigit((byte) (b % 16));
            srcoff++;

            srclen--;
        }
        return outlen;
    }

    private byte toHexDigit(byte a)
    {
        if (a < 10){
            return (byte) ('0' + a);
        } else{
            return (byte) ('A' + (a - 10));
        }
    }

    /**
     * Returns 0..15 for hex digits in either case. Any other byte comes back unchanged, so callers
     * treat 16 or more as the end of the digits, while bytes below 16 pass as digits.
     */
    private byte hexDigitValue(byte a)
    {
        int v = a;

        if ('0' <= v && v <= '9'){
            v -= ('0');
        }
        else if ('A' <= v && v <= 'F'){
            v -= ('A' - 10);
        }
        else if ('a' <= v && v <= 'f'){
            v -= ('a' - 10);
        }
        return (byte)v;
    }

    /**
     * Packs pairs of hex digits into bytes, high nibble first, and returns the count of bytes
     * started; "1234" gives 0x12 0x34 and a count of 2. Decoding stops at the first non-digit. dst
     * needs room for (srclen + 1) / 2 bytes.
     */
    public int hexDecode(byte [] src, int srclen, ByteHolder dst)
    {
        int dstoff = 0;
        int srcoff = 0;
        int len = 0;

        // A length of 0 means the whole array is decoded.
        if (srclen == 0){
            srclen = src.length;
        }

        while (srclen > 0)
        {
            byte b = hexDigitValue(src[srcoff]);
            srcoff++;
            if (b >= 16){
                break;
            }

            dst.getData()[dstoff] =(byte) (b << 4);

            --srclen;

            // "123" ends here after the 3, giving 0x12 0x3F and a count of 2.
            if (srclen <= 0)
            {
                // odd number of digits: pad the low nibble with 0xF
                dst.getData()[dstoff] |=(byte) 0x0f;
                len++;
                break;
            }

            b = hexDigitValue(src[srcoff]);
            srcoff++;
            if (b >= 16){
                break;
            }
            byte[] bytep = dst.getData();
            bytep[dstoff] =(byte)(b | bytep[dstoff]);

            --srclen;

            len++;
            dstoff++;
        }
        return len;
    }

    /**
     * Works CBC-style: each block is XORed with the value in key, encrypted under this.key, and
     * the ciphertext replaces key's array. key therefore ends up holding the last block. Returns
     * false if any step throws.
     */
    public boolean encryptData(byte[] dataToEncrypt, int dataToEncryptLen, ByteHolder key){

        byte []input = new byte[8];
        ByteHolder tmp = new ByteHolder(new byte[8]);
        try {
            // Rounds up only to count blocks. byteArray is exactly dataToEncryptLen long, so a
            // length that is not a multiple of 8 makes the last arraycopy throw and the method
            // return false. CryptoHelper.encryptPadded rounds the length first.
            int paddedLenTmp = dataToEncryptLen % 8 > 0 ? ((8 - dataToEncryptLen % 8) + dataToEncryptLen) : dataToEncryptLen;

            byte [] data = new byte[dataToEncryptLen];
            final byte[] byteArray = Arrays.copyOf(dataToEncrypt, dataToEncryptLen);

            unsignedOutput = new int[key.getData().length];

            for (int j = 0; j < paddedLenTmp/8; j++)
            {   //each iteration processes one 8-byte block

                System.arraycopy(byteArray, j * 8, input, 0, 8);
                xorBytes(input, key.getData(), tmp, 8); //input ^ iv
                unsignedBlock = new int[tmp.getData().length];

                //do this to keep the real values of bytes
                for (int s = 0; s< tmp.getData().length; s++){
                    if( tmp.getData()[s] < 0){
                        unsignedBlock[s] = (tmp.getData()[s] & 0xFF);
                    } else{
                        unsignedBlock[s] = tmp.getData()[s];
                    }
                }

                // The chaining value is replaced only when it is exactly 8 bytes long. A null from
                // desEncrypt makes storeUnsigned throw, and the catch turns that into false.
                if(key.getData().length ==8){
                    key.setData(encryptBlock(tmp.getData(), this.key));
                }

                storeUnsigned(key.getData());

            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }
    
    /**
     * unsignedOutput must be at least as long as dataTmp; encryptData sizes it to the chaining
     * holder.
     */
    private void storeUnsigned(byte[] dataTmp){
        for (int j = 0; j<dataTmp.length; j++){
            if( dataTmp[j] < 0){
                unsignedOutput[j] = dataTmp[j] & 0xFF;
            } else{
                unsignedOutput[j] = dataTmp[j];
            }
        }
    }

    /**
     * bufferOffset is the number of positions XORed from index 0; only the low 8 bits of each
     * result are kept.
     */
    private void xorInts(int[] a, int[] b, ByteHolder c,
                         int bufferOffset)
    {   //c = result
        for (int i = 0; i < bufferOffset; ++i){
            c.getData()[i] = (byte)(a[i] ^ b[i]);
        }
    }

    private void xorBytes(byte[] a, byte[] b, ByteHolder c,
                         int bufferOffset)
    {   //c = result
        for (int i = 0; i < bufferOffset; ++i){
            c.getData()[i] = (byte)(a[i] ^ b[i]);
        }
    }


    /**
     * Copies account up to '=' (skipping one leading ';') and places the 12 characters just before
     * the last copied one, right-aligned, into result's 12 bytes. For example, "1234567890123456"
     * yields "456789012345". More than 19 characters before '=' throw.
     */
    private void extractField(byte[] account, ByteHolder result)
    {
        byte [] accountTmp = new byte[19];

        int accountstart = 0;
        if (account[0] == ';'){
            accountstart = 1;
        }

        int accountlength = 0;
        while (accountstart < account.length && account[accountstart] != '=')
        {
            accountTmp[accountlength] = account[accountstart];
            accountstart++;
            accountlength++;
        }

        // The first decrement moves to the last copied character, and the second skips it.
        accountlength--;
        accountlength--;
        int pointer = 0;

        // When fewer than 12 characters are available, the leading result positions keep their
        // earlier contents.
        while (accountlength >= 0 && pointer < 12)
        {
            result.getData()[11 - pointer] = accountTmp[accountlength];
            accountlength--;
            pointer++;
        }
    }

    private byte[] encryptBlock(byte[] input, byte[] key) {
        return desEncrypt(input,key,0, 8);
    }

    /**
     * DESKeySpec takes the first 8 key bytes, and ECB with NoPadding needs len to be a multiple of
     * 8. Any exception is printed and null is returned.
     */
    private byte[] desEncrypt(byte[] input, byte[] key, int offset, final int len) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();


        try {
            DESKeySpec desKeySpec = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec IvParameters = new IvParameterSpec(key);
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            out.write(cipher.doFinal(input, offset ,len));
            return out.toByteArray();


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * The PIN field is pinLength followed by the packed PIN digits and 0xFF fill; PIN "1234" with
     * pinLength 4 gives 04 12 34 FF FF FF FF FF. The account field is two zero bytes followed by 6
     * bytes of packed account digits. The XOR of the two fields is encrypted and written as 16 hex
     * characters.
     */
    public void buildPinBlock(ByteHolder result, byte[] pin, byte[] account, byte pinLength)
    {

        int pin_fmt[] = new int[8];
        int account_fmt[] = new int[8];
        byte xor_result[] = new byte[8];
        byte pinblk[] = new byte[8];

        // Wraps the caller's own array, so toHexChars fills result in place; that array needs at
        // least 16 bytes.
        ByteHolder resultTmp = new ByteHolder(result.getData());

        byte accountnumber[] = new byte[12];
        ByteHolder accountNum = new ByteHolder(accountnumber);


        //accountnumber variable hold the last 12 digits of PAN numbers
        extractField(account, accountNum);

        account = accountNum.getData();

        for (int i = 0; i < 8; i++)
        {   //pad with 0xff
            pin_fmt[i] = 0xff;
        }

        pin_fmt[0] = pinLength;
        ByteHolder pinblkHolder = new ByteHolder(pinblk);

        // An odd count of PIN digits ends in an F nibble.
        int pintolen = hexDecode(pin, pinLength, pinblkHolder);
        pinblk = pinblkHolder.getData(); //update decoded pin for later use

        int pinpointer = 1;
        int pintpointer = 0;

        ///move PIN to pin_fmt
        while (pintolen > 0)
        {
            // A byte such as 0x9F becomes a negative int here, but xorInts casts back to a byte,
            // so only the low 8 bits count.
            pin_fmt[pinpointer] = pinblk[pintpointer];
            pintpointer++;
            pinpointer++;
            pintolen--;
        }

        //build account (PAN)
        account_fmt[0]    = 0;
        account_fmt[1]    = 0;

        // Reuses the 8-byte buffer; 12 account digits pack into 6 bytes, which fill
        // account_fmt[2..7].
        int accountlen = hexDecode(account, 12, pinblkHolder);

        pinblk = pinblkHolder.getData();
        int unsigned[] = new int[pinblk.length];

        //do this to keep the real values of bytes
        for (int s = 0; s< pinblk.length; s++){

            // Masking with 0xFF restores the 0..255 value, so -112 becomes 144.
            if( pinblk[s] < 0){   //for values above 127, hex decoded data have negative values
                unsigned[s] = (pinblk[s] & 0xFF);
            }else if( pinblk[s] <= 127){
                unsigned[s] = pinblk[s];
            }

        }

        System.arraycopy(unsigned, 0, account_fmt, 2, accountlen);

        ///xor account_fmt,pin_fmt = xor_result

        ByteHolder xor_resultTmp = new ByteHolder(xor_result);
        int []xorResultNum = new int [xor_result.length];
        this.xorInts(account_fmt, pin_fmt, xor_resultTmp, 8);

        xor_result = xor_resultTmp.getData(); //xor ready to encrypt with DES

        //do this to keep the real bytes values of a signed byte
        for (int s = 0; s< xor_result.length; s++){

            if( xor_result[s] < 0){
                xorResultNum[s] = (xor_result[s] & 0xFF);
            } else  {
                xorResultNum[s] = xor_result[s];
            }
        }

        int[] keyN = new int[0];

        byte[] des_result = new byte[0];

        // When the key is not 8 bytes, keyN stays empty and toHexChars throws; encryptPinBlock
        // then reports the failure through its error holder.
        if(key.length == 8) {

            des_result = encryptBlock(xor_result, key);

            //do this to keep the real values of bytes
            keyN = new int[des_result.length];
            for (int s = 0; s< des_result.length; s++){
                if( des_result[s] < 0){
                    keyN[s] = (des_result[s] & 0xFF);
                } else  {
                    keyN[s] = des_result[s];
                }
            }
        }

        toHexChars(keyN, 8, resultTmp);

    }
}
