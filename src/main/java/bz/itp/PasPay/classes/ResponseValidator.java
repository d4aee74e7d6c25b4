/*
 * Helpers used around server responses: one spots a two-part "400" result, one maps each
 * RequestType to a numeric code string handed to a ConfigValue callback, and one logs the user
 * out. Logout calls dropAllTables on the database helper, clears the "OfflineData" preferences
 * that RequestEncoder reads its keys from, and after a short timer restarts the app at
 * SplashActivity in a new task.
 */
package bz.itp.PasPay.classes;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.classes.customObject.ConfigValue;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.ui.auth.SplashActivity;

public class ResponseValidator {
    /**
     * Returns false only when the array has exactly two elements and the first is "400" in any
     * letter case: {"400", "msg"} gives false, while {"400"} or {"400", "a", "b"} gives true. A
     * null array, or a null first element of a two-element array, throws NullPointerException.
     */
    public static boolean isNot400Response( String[] result) {
        return !(result.length == 2 && result[0].equalsIgnoreCase("400"));
    }

    // Reports the result code that belongs to the request type; types without a code report nothing.
    public static void sendResultCode(RequestType requestType, ConfigValue callback) {

        // This check stands apart from the else-if chain below. The four login and activation
        // types match none of that chain's branches, so they get exactly one setValue call with
        // "700", just as every listed type gets exactly one call; a type listed nowhere leaves the
        // callback untouched.
        if (requestType == RequestType.LoginP1 ||
                requestType == RequestType.LoginP2 || requestType == RequestType.CancelActivationCode ||
                requestType == RequestType.ResendActivationCode)
            callback.setValue("700");

        // Most codes run from 701 to 757, but GetBaseParams gives "900", GetBanks "603", SetShaba
        // "604", SizPayLogin "500" and SizPayTransactionReport "501". Several types share one
        // code: the seven report and list types, such as GetTrnReport and GetData, all give "717",
        // and SetCustomerPic and DeleteCustomerPic both give "710". Example: RequestType.Payment
        // skips the branches above it and sets "705".
        if (requestType == RequestType.GetCardData || requestType == RequestType.GetCreditInfo || requestType == RequestType.GetCardDataWithPrg)
            callback.setValue("701");
        else if (requestType == RequestType.CardRemAmt)
            callback.setValue("702");
        else if (requestType == RequestType.GetCustomerInfo)
            callback.setValue("703");
        else if (requestType == RequestType.GetTerminalInfo)
            callback.setValue("704");
        else if (requestType == RequestType.Payment)
            callback.setValue("705");
        else if (requestType == RequestType.EditCustomerInfo)
            callback.setValue("706");
        else if (requestType == RequestType.GetRegion)
            callback.setValue("707");
        else if (requestType == RequestType.GetCity)
            callback.setValue("708");
        else if (requestType == RequestType.GetCustomerPic)
            callback.setValue("709");
        else if (requestType == RequestType.SetCustomerPic ||
                requestType == RequestType.DeleteCustomerPic)
            callback.setValue("710");
        else if (requestType == RequestType.GetServerTime)
            callback.setValue("711");
        else if (requestType == RequestType.CheckingOwnCard)
            callback.setValue("712");
        else if (requestType == RequestType.Transfer_Check)
            callback.setValue("713");
        else if (requestType == RequestType.TransferPass)
            callback.setValue("714");
        else if (requestType == RequestType.Change_Pass)
            callback.setValue("715");
        else if (requestType == RequestType.Return_Cost)
            callback.setValue("716");
        else if (requestType == RequestType.GetTrnReport ||
                requestType == RequestType.AcceptorList ||
                requestType == RequestType.AcceptorList_Filter ||
                requestType == RequestType.GetTodayTrnReport ||
                requestType == RequestType.TransactionInfo ||
                requestType == RequestType.GetData ||
                requestType == RequestType.GetRemainTrnReport)
            callback.setValue("717");
        else if (requestType == RequestType.GetAllAcptrGrp)
            callback.setValue("718");
        else if (requestType == RequestType.TransferCost)
            callback.setValue("719");
        else if (requestType == RequestType.GetActiveSessions)
            callback.setValue("720");
        else if (requestType == RequestType.TerminateSession)
            callback.setValue("721");
        else if (requestType == RequestType.CheckVersion)
            callback.setValue("722");
        else if (requestType == RequestType.SetFavouriteAcceptors)
            callback.setValue("723");
        else if (requestType == RequestType.CreditCardCharge)
            callback.setValue("724");
        else if (requestType == RequestType.GetAccRemAmount)
            callback.setValue("725");
        else if (requestType == RequestType.BillPAYMENT)
            callback.setValue("726");
        else if (requestType == RequestType.Confirm)
            callback.setValue("727");
        else if (requestType == RequestType.Reverse)
            callback.setValue("728");
        else if (requestType == RequestType.HafezHoroscope)
            callback.setValue("729");
        else if (requestType == RequestType.FundInquiry)
            callback.setValue("730");
        else if (requestType == RequestType.FundTransfer)
            callback.setValue("731");
        else if (requestType == RequestType.Reagent)
            callback.setValue("732");
        else if (requestType == RequestType.GetPoint)
            callback.setValue("733");
        else if (requestType == RequestType.GetPointDetails)
            callback.setValue("734");
        else if (requestType == RequestType.Introduce)
            callback.setValue("735");
        else if (requestType == RequestType.SendMessage)
            callback.setValue("736");
        else if (requestType == RequestType.UpdateChatSituation)
            callback.setValue("737");
        else if (requestType == RequestType.GetChatList)
            callback.setValue("738");
        else if (requestType == RequestType.GetChat)
            callback.setValue("739");
        else if (requestType == RequestType.GetPhoneNumberInfo)
            callback.setValue("740");
        else if (requestType == RequestType.GetSupportCards)
            callback.setValue("741");
        else if (requestType == RequestType.GetCustomerMerchantInfo)
            callback.setValue("742");
        else if (requestType == RequestType.GetAccptrImages)
            callback.setValue("743");
        else if (requestType == RequestType.GetCharity)
            callback.setValue("744");
        else if (requestType == RequestType.ReportAbuse)
            callback.setValue("745");
        else if (requestType == RequestType.RegFactor)
            callback.setValue("746");
        else if (requestType == RequestType.GetUnits)
            callback.setValue("747");
        else if (requestType == RequestType.GetFactors)
            callback.setValue("748");
        else if (requestType == RequestType.GetDetailFactor)
            callback.setValue("749");
        else if (requestType == RequestType.GetAccountsList)
            callback.setValue("750");
        else if (requestType == RequestType.GetShaba)
            callback.setValue("751");
        else if (requestType == RequestType.SettlementRequest)
            callback.setValue("752");
        else if (requestType == RequestType.CreateCashDesk)
            callback.setValue("753");
        else if (requestType == RequestType.CashDeskLists)
            callback.setValue("754");
        else if (requestType == RequestType.CashDeskLottery)
            callback.setValue("755");
        else if (requestType == RequestType.CashDeskLoanPayment)
            callback.setValue("756");
        else if (requestType == RequestType.GetBaseParams)
            callback.setValue("900");
        else if (requestType == RequestType.GetBanks)
            callback.setValue("603");
        else if (requestType == RequestType.SetShaba)
            callback.setValue("604");
        else if (requestType == RequestType.BillAutoPAYMENT)
            callback.setValue("757");
        else if (requestType == RequestType.SizPayLogin)
            callback.setValue("500");
        else if (requestType == RequestType.SizPayTransactionReport)
            callback.setValue("501");
    }

    // Clears local data and preferences, then restarts at the splash screen.
    public static void logout(Context con) {
        // Local tables are dropped first, then the preferences, including the keys RequestEncoder
        // reads, so any signing or encryption after this point no longer finds the stored key
        // material.
        PasPayDatabaseHelper dbHandler = new PasPayDatabaseHelper(con);
        dbHandler.dropAllTables();

        // clear() removes every entry in "OfflineData", and commit() writes the change before
        // returning, on the calling thread.
        con.getSharedPreferences("OfflineData", Context.MODE_PRIVATE).edit().clear().commit();
        // The total duration of 500 ms is shorter than the 1000 ms tick interval, so the timer
        // serves only as a half-second delay before onFinish; the empty onTick does nothing.
        CountDownTimer timer = new CountDownTimer(500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Intent intent = new Intent(con, SplashActivity.class);
                // Needed because con may be a non-Activity context such as the application
                // context, from which startActivity without this flag throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                con.startActivity(intent);
            }
        };
        // logout returns as soon as the timer starts; the splash screen opens about half a second
        // later, so code running after a logout call still sees the emptied database and
        // preferences.
        timer.start();
    }
}
