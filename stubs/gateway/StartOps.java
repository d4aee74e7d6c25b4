/*
 * Part of the stand-in gateway server: the operations of the app's start and sign-in - CheckVersion,
 * GetBaseParams, the sign-in steps of service 700 (LoginP1, ResendActivationCode, LoginP2,
 * CancelActivationCode), GetCardData and CardRemAmt. Sign-in is a plain stand-in: the activation
 * code it issues is printed here instead of being sent by SMS.
 */
package gateway;

import static gateway.GatewayServer.SEP;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class StartOps {
    static final String OK = "1";
    /** The AES key and IV that GetBaseParams hands out (prm_aes_k, prm_aes_i): the app's RequestEncoder encrypts with them. */
    static final String AES_KEY = "gatewayAesKey001", AES_IV = "gatewayAesIv0001";

    /** AES/CBC with that key and IV, as RequestEncoder.encryptAes uses it, to encrypt or decrypt. */
    static Cipher aes(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(mode, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(AES_IV.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    static void register(GatewayServer server) {
        State state = server.state;
        server.on("722", r -> checkVersion(state, r));
        server.on("900", r -> baseParams(state));
        server.on("700", r -> signIn(state, r));
        server.onSignedIn("701", (r, c) -> join(c.code, c.firstName, c.lastName, c.wallet.pan, c.wallet.password.isEmpty() ? "0" : c.transUser, "0",
                c.id, c.bankCode, c.branchCode, OK, "اطلاعات کارت دریافت شد"));
        server.onSignedIn("702", (r, c) -> {
            State.Card card = state.cards.get(r.param(0));
            if (card == null || card.owner != c) return join("0", "کارت یافت نشد");
            return join(String.valueOf(card.balance), OK, "موجودی دریافت شد");
        });
    }

    static String join(Object... fields) {
        StringBuilder sb = new StringBuilder();
        for (Object f : fields) sb.append(sb.length() == 0 ? "" : SEP).append(f);
        return sb.toString();
    }

    /** Compares dotted version numbers. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** Params: app name, type, device id, OS version, app version. "0" current, "1" update, "2" deactivated. */
    static String checkVersion(State state, Request r) {
        State.Settings s = state.settings;
        String version = r.param(4);
        String verdict;
        try {
            verdict = compareVersions(version, s.minimumVersion) < 0 ? "2"
                    : compareVersions(version, s.latestVersion) < 0 ? "1" : "0";
        } catch (NumberFormatException e) {
            verdict = "9";
        }
        return join(verdict, s.latestVersion, "http://" + s.address + "/apk/paspay-" + s.latestVersion + ".apk",
                state.token(), "0", s.baseParamsVersion);
    }

    /** The about texts, then the 50 init parameters the app stores, '#'-joined, the two groups '$'-joined. */
    static String baseParams(State state) {
        String web = "http://" + state.settings.address;
        // as Splash stores them: phone, email, website (https), implementer's website (http), title, title text
        String[] about = {"۰۲۱-۰۰۰۰۰۰۰۰", "support@paspay.example", "https://www.paspay.example/", "http://www.paspay.example/about/",
                "درباره پاس‌پی", "PasPay"};
        String[] init = new String[50];
        java.util.Arrays.fill(init, "0");
        init[0] = "wsUser";
        init[1] = "wsPass";
        init[2] = "http://tempuri.org/";
        init[3] = "http://tempuri.org/pubFunRequest";
        init[4] = "pubFunRequest";
        init[5] = "1001";               // prm_chrg_ac
        init[6] = "2001";               // prm_chrg_tr
        init[7] = "61";                 // prm_by_cd
        init[8] = "000000";             // prm_prc_cd
        init[9] = "gatewayHmacKey01";   // prm_xps_dsk
        init[10] = "3";                 // IPGSrvcType
        init[11] = "gatewayXpsKey001";  // prm_xps_k
        init[12] = "10000";             // prm_chrg_min_amt
        init[13] = "gatewayXpsIv0001";  // prm_xps_i
        init[14] = "1000";              // prm_pay_min_amt
        init[15] = AES_KEY;             // prm_aes_k
        init[16] = "10000";             // prm_trans_min_amt
        init[17] = AES_IV;              // prm_aes_i
        init[21] = web + "/return";     // prm_ret_pg
        init[22] = web + "/pay";        // prm_str_pg
        init[23] = "token";             // prm_str_pg_p
        for (int i = 25; i <= 39; i++) init[i] = (i % 2 == 1 ? "up" : "pp") + i;
        init[35] = "kuc";
        init[42] = "1";                 // paspayCntrl
        init[43] = "3600";              // executeInterval
        init[45] = web + "/upload";     // uploadImagePath
        init[46] = web + "/signal";     // signalRAddress
        init[47] = web + "/images/";    // downloadImagePath
        init[48] = "0";                 // payFactorMerchant
        init[49] = "0";                 // payFactorTerminal
        return String.join("#", about) + "$" + String.join("#", init);
    }

    /**
     * Service 700, by its step (param 5): 1 sends a code (or resends it for a pending session), 2 checks it, 3 cancels.
     * Its form "7" (param 4), the forgotten transfer password, is CardOps'.
     */
    static String signIn(State state, Request r) {
        if (r.param(4).equals("7")) return CardOps.forgottenTransferPass(state, r);
        String mobile = r.param(2), step = r.param(5), session = r.param(6);
        synchronized (state) {
            State.Login pending = state.logins.get(session);
            switch (step) {
                case "1":
                    if (!mobile.matches("09[0-9]{9}")) return join("0", "شماره موبایل نامعتبر است");
                    if (pending == null) {
                        session = "1" + state.digits(8); // a number: the sessions screen reads it as one
                        pending = new State.Login();
                        pending.device = r.param(6);
                        state.logins.put(session, pending);
                    }
                    pending.mobile = mobile;
                    pending.code = state.digits(5);
                    System.out.println("gateway: activation code for " + mobile + " is " + pending.code);
                    return join(session, mobile, "6", "1", OK, "کد فعال‌سازی ارسال شد");
                case "2":
                    if (pending == null || !pending.mobile.equals(mobile) || !pending.code.equals(r.param(3)))
                        return join("0", "کد فعال‌سازی درست نیست");
                    state.logins.remove(session);
                    State.Customer customer = state.signUp(mobile);
                    state.sessions.put(session, customer);
                    pending.time = System.currentTimeMillis();
                    state.signIns.put(session, pending);
                    return join(customer.code, mobile, "6", "2", OK, "ورود انجام شد");
                case "3":
                    state.logins.remove(session);
                    return join(state.token(), mobile, "6", "3", OK, "درخواست لغو شد");
                default:
                    return join("0", "مرحله نامعتبر");
            }
        }
    }
}
