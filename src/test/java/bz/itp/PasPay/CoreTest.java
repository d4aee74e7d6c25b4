package bz.itp.PasPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import gateway.RequestLines;
import gateway.State;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The rules the jobs rest on, through the core classes as the app joins them. */
public class CoreTest extends AppTestCase {
    private static final String SEP = "\u2022";

    /**
     * A request through WebServiceCaller (socket) and one through ServiceCaller (SOAP) from the signed-in main tabs
     * carry the whole request line (see line()); parameters arrive normalized; each answer reaches the caller.
     */
    @Test
    public void bothTransportsSendTheRequestLineTheServerChecks() throws Exception {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);
        SharedPreferences prefs = main.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        String session = prefs.getString("strSessionID", "");
        assertSame(customer, server.state.sessions.get(session));
        String version = main.getString(R.string.versionNumber);
        BlockingQueue<String> socketLines = RequestLines.record(server, "711", "1" + SEP + "socket-ok");
        String[] reply = new String[1];
        int number = prefs.getInt("requestNumber", 0) + 1;
        new WebServiceCaller(main).callWebService((response, type) -> reply[0] = response, RequestType.GetServerTime,
                false, "\u06f1\u06f4\u06f0\u06f3/\u06f0\u06f1", "\u0643\u064a\u0641");
        waitUntil("the socket request", () -> !socketLines.isEmpty());
        assertEquals(line(customer, session, version, number, "711", "1403/01", "\u06a9\u06cc\u0641"), socketLines.poll());
        waitUntil("the socket answer", () -> reply[0] != null);
        assertEquals("1" + SEP + "socket-ok", reply[0]);

        // an answer of many reads, in three-byte characters, arrives whole
        String longText = "\ufefb".repeat(12_000);
        RequestLines.record(server, "711", "1" + SEP + longText);
        reply[0] = null;
        new WebServiceCaller(main).callWebService((response, type) -> reply[0] = response, RequestType.GetServerTime, false, "x");
        waitUntil("the long answer", () -> reply[0] != null);
        assertEquals("1" + SEP + longText, reply[0]);

        BlockingQueue<String> soapLines = RequestLines.record(server, "741", "1" + SEP + "soap-ok");
        Object[] result = new Object[1];
        number = prefs.getInt("requestNumber", 0) + 1;
        new ServiceCaller(main).callWebService(r -> result[0] = r, RequestType.GetSupportCards, false, "6037991234567893", "");
        waitUntil("the SOAP request", () -> !soapLines.isEmpty());
        assertEquals(line(customer, session, version, number, "741", "6037991234567893", ""), soapLines.poll());
        waitUntil("the SOAP answer", () -> result[0] != null);
        assertEquals("1" + SEP + "soap-ok", ((SoapObject) result[0]).getProperty("pubFunRequestResult").toString());
    }

    /**
     * The line as the protocol has it: header (request number, "103", version, "", bank, branch, customer id and
     * code as sign-in keeps them), '~', service code, session, parameters, "103", the request number (counted up
     * once per request), version and the MAC, worked out here with the JDK's DES.
     */
    private static String line(State.Customer c, String session, String version, int number, String service, String... params)
            throws Exception {
        String n = String.valueOf(number), joined = String.join(SEP, params);
        String header = String.join(SEP, n, "103", version, "", c.bankCode, c.branchCode, c.id, c.code);
        String length = String.valueOf(joined.length());
        String macInput = service + session.length() + session + length.length() + length + n.length() + n
                + version.length() + version;
        return header + "~" + String.join(SEP, service, session, joined, "103", n, version, desCbcMac(macInput));
    }

    /** DES-CBC under the all-zero key and IV over the text padded with zero bytes; the last block in lower-case hex. */
    private static String desCbcMac(String text) throws Exception {
        byte[] data = Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), (text.length() + 7) / 8 * 8);
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[8], "DES"), new IvParameterSpec(new byte[8]));
        byte[] out = des.doFinal(data);
        return HexFormat.of().formatHex(out, out.length - 8, out.length);
    }

    /** AES-128-CBC in one-line Base64 (known answer from openssl) both ways; HMAC-SHA256 in Base64 (RFC 4231 case 2), key given or stored. */
    @Test
    public void requestEncoderMatchesAesAndHmacKnownAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE).edit().putString("prm_aes_k", "gatewayAesKey001")
                .putString("prm_aes_i", "gatewayAesIv0001").putString("prm_xps_dsk", "Jefe").commit();
        String plain = "6037991234567893#1403/01/01#1500000#terminal 12345678#ok";
        String cipher = "q1IG+UjIxwmCEEBuwH+FnL6vVuFPGrfSbTS4DNPuXFO0XOwjwo9z9ZllDfNiaRo9i0HYvBH7uu+rWdCJ9wWmfg==";
        assertEquals(cipher, RequestEncoder.encryptAes(plain, context));
        assertEquals(plain, RequestEncoder.decryptAes(cipher, context));
        String persian = "\u067e\u0631\u062f\u0627\u062e\u062a \u0645\u0648\u0641\u0642";
        assertEquals(persian, RequestEncoder.decryptAes(RequestEncoder.encryptAes(persian, context), context));
        String data = "what do ya want for nothing?", hmac = "W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=";
        assertEquals(hmac, RequestEncoder.hmacSha256Base64(data, "Jefe").trim());
        assertEquals(hmac, RequestEncoder.signWithStoredKey(context, data).trim());
    }

    /** Jalali dates of days known from the calendar (both Gregorian leap branches, Nowruz, Esfand 29/30), the time, and amounts. */
    @Test
    public void jalaliDatesAndAmountFormats() {
        assertEquals("1403/01/01", AppUtils.formatJalaliDate(day(2024, 3, 20)));
        assertEquals("1402/12/29", AppUtils.formatJalaliDate(day(2024, 3, 19)));
        assertEquals("1402/01/01", AppUtils.formatJalaliDate(day(2023, 3, 21)));
        assertEquals("1402/07/01", AppUtils.formatJalaliDate(day(2023, 9, 23)));
        assertEquals("1403/08/01", AppUtils.formatJalaliDate(day(2024, 10, 22)));
        assertEquals("1403/12/30", AppUtils.formatJalaliDate(day(2025, 3, 20)));
        assertEquals("1401/10/11", AppUtils.formatJalaliDate(day(2023, 1, 1)));
        assertEquals("1403/01/01 09:05",
                AppUtils.formatDateTime(new GregorianCalendar(2024, Calendar.MARCH, 20, 9, 5).getTimeInMillis()));
        assertEquals("1,234,567", AppUtils.addThousandSeparators("1234567"));
        assertEquals("100,000", AppUtils.addThousandSeparators("100000"));
        assertEquals(1234567L, AppUtils.parseLongSafe(" 1,234,567 "));
        assertEquals(0L, AppUtils.parseLongSafe("12a"));
        assertEquals("6037-9912-3456-7893", AppUtils.formatCardNumber("6037991234567893"));
        assertEquals("09121234567", AppUtils.toLatinDigits("\u06f0\u06f9\u06f1\u06f2\u0661\u0662\u0663\u06f4\u06f5\u06f6\u06f7"));
    }

    private static long day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis();
    }

    /** The checks sign-in and payment rest on: an 11-digit mobile number starting 09, a 16-digit card number by Luhn. */
    @Test
    public void mobileAndCardNumberChecks() {
        assertTrue(AppUtils.isMobileNumber("09121234567"));
        assertFalse(AppUtils.isMobileNumber("9121234567"));
        assertFalse(AppUtils.isMobileNumber("08121234567"));
        assertTrue(AppUtils.isValidChecksum("6037991234567893"));
        assertFalse(AppUtils.isValidChecksum("6037991234567890"));
        assertFalse(AppUtils.isValidChecksum("6037991234567839"));
        assertFalse(AppUtils.isValidChecksum("603799123456789"));
        assertFalse(AppUtils.isValidChecksum("60379912345678a3"));
    }
}
