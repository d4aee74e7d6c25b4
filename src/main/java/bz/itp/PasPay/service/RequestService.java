/*
 * Runs a started service that makes two chained SOAP requests and turns the replies into local
 * data and notifications. onStartCommand loads the "OfflineData" preferences and the customer
 * code, then starts a GetChatList call through ServiceCaller; onResult, the SoapCallback, branches
 * on soapTask's action. The chat-list reply updates the stored unread count, may post a
 * new-message notification, sends a local broadcast and then starts a TransactionInfo call for
 * today. processServerMessage parses that second reply into database records, and
 * showPaymentNotification then posts notifications for today's transactions. The notification
 * helpers share the builder and manager fields, so the method that creates a builder must run
 * before the method that posts it.
 */
package bz.itp.PasPay.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.activity.MessagesActivity;
import bz.itp.PasPay.activity.TodayReportActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.responses.ServerResponse;
import bz.itp.PasPay.classes.model.ActionName;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.model.ServiceCode;
import bz.itp.PasPay_ITP.R;

import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class RequestService extends Service implements SoapCallback {
    static {
        new Handler();
    }

    /**
     * Replaced by each new call, so when onResult runs, its getAction tells which of the two
     * requests the result answers.
     */
    public SoapTask soapTask;
    public SharedPreferences offlinePrefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Loaded in onStartCommand; it is the customer value of the transaction request and of today's
     * database query, and it is also copied into parsed records.
     */
    String customerCode;
    /**
     * Created once in onCreate and used by processServerMessage and showPaymentNotification.
     */
    PasPayDatabaseHelper database;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Bitmap logoBitmap;

    // region Local Methods

    private void processServerMessage(String serverMessage) {
        // Parses a comma-separated reply: the second field is a code, and the fourth holds records
        // separated by "$" whose fields are separated by "#". Replies of 10 characters or fewer
        // are ignored, and unknown codes do nothing. Index and number errors are not caught here;
        // they reach onResult's catch, which skips the payment notification.
        if (serverMessage.length() > 10) {
            String[] parts = serverMessage.split(",");
            String code = parts[1];

            switch (code) {
                // For acceptor lists, each "$" record becomes a TransactionRecord only when it has
                // exactly 8 "#" fields; other records are skipped without error.
                case "17000":
                    // Accptr List
                    if (parts[3].length() > 10) {// مقدار خالی نداشته باشد
                        String[] accptrList = parts[3].split("\\$");
                        if (accptrList.length > 0) {//تعدادی دیتا ست کن
                            for (String anAccptrList : accptrList) {
                                TransactionRecord record = new TransactionRecord();
                                String[] fields;
                                fields = anAccptrList.split("#");
                                if (fields.length > 0) {
                                    if (fields.length == 8) {
                                        record.setBankName(fields[0]);
                                        record.setAccountNo(fields[1]);
                                        record.setAmount(fields[2]);
                                        record.setTraceNo(fields[3]);
                                        record.setTerminal(fields[4]);
                                        record.setCardNo(fields[5]);
                                        record.setMerchantName(fields[6]);
                                        record.setStatusCode(fields[7]);
                                        record.setDateTime(customerCode);
                                        database.saveAcceptor(record);
                                    }
                                }
                            }
                        }
                    }

                    break;
                // Splitting an empty fourth field on "$" gives one empty element, which the
                // emptiness check skips. Each record needs at least 13 "#" fields, and fields 6,
                // 10 and 11 must be integers, or the exception stops the rest of the parsing.
                case "23000":
                    String[] trnxList = serverMessage.split(",")[3].split("\\$");
                    if (trnxList.length > 0) {
                        if (!trnxList[0].equalsIgnoreCase("")) {
                            for (int i = 0; i < trnxList.length; i++) {
                                String[] fields = trnxList[i].split("#");
                                ServerResponse response = new ServerResponse();
                                response.setFullName(fields[0]);
                                response.setAccountNumber(fields[1]);
                                response.setTrackingCode(fields[2]);
                                response.setDetails(fields[3]);
                                response.setReceiptText(fields[4]);
                                response.setAmount(fields[5]);
                                response.setApprovedCode(Integer.parseInt(fields[6]));
                                response.setReferenceNumber(fields[7]);
                                response.setToken(fields[8]);
                                response.setDateTime(fields[9]);
                                response.setProgressCode(Integer.parseInt(fields[10]));
                                response.setState(Integer.parseInt(fields[11]));
                                response.setPan(fields[12]);
                                response.setBankName(customerCode);

                                // Records are saved one at a time, so records before a failing one
                                // stay saved.
                                database.saveTrnReport(response);
                            }
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Posts the builder prepared by showNewMessageNotification under the fixed id 3, first
     * cancelling any notification with that id so the new one replaces it. Tapping it opens
     * MessagesActivity, and exceptions are printed and the notification lost.
     */
    private void showMessageNotification() {
        try {
            Intent resultIntent = new Intent(this, MessagesActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);

            notificationManager.cancel(3); // kill other offline Notification

            Notification notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;

            notificationManager.notify(3, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When action is below 7, the receipt text is parsed as both notification id and PendingIntent
     * request code, so each transaction gets its own entry; otherwise the shared
     * ServiceCode.Transaction id is used. If the receipt text is not an integer, parseInt throws
     * and the catch drops this notification.
     */
    private void showTransactionNotification(ServerResponse res, int action) {
        try {
            Intent resultIntent = new Intent(this, TodayReportActivity.class);
            resultIntent.setAction(ActionName.TrnReport.getActionName());
            int tag;
            if (action < 7) {// When Only have one Transaction
                resultIntent.putExtra("fromITPServiceSingle", "1");
                tag = Integer.parseInt(res.getReceiptText());
            } else {
                resultIntent.putExtra("fromITPService", "1");
                tag = ServiceCode.Transaction.getCode();// ID of Many Transaction Notification
            }
            // The whole response is attached as the "curReport" extra for TodayReportActivity.
            resultIntent.putExtra("curReport", res);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, tag, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);

            Notification notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;

            // A tag equal to 2147483646 is posted under id 0 instead.
            if (tag == 2147483646)
                tag = 0;

            notificationManager.notify(tag, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the "getNotifFromRequestService" action through LocalBroadcastManager, so only
     * receivers registered in this app's process get it.
     */
    private void broadcastNotificationUpdate() {
        Intent intent = new Intent("getNotifFromRequestService");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Builds a fresh builder whose text is the unread count followed by a fixed label, then hands
     * it to showMessageNotification.
     */
    private void showNewMessageNotification(String messagesCount) {
        String contentText2 = messagesCount + " " + "پیام خوانده نشده ";
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        logoBitmap = BitmapFactory
                .decodeResource(getResources(), R.mipmap.ic_pas_pay_logo_00);

        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_paspay_notification_01);
        notificationBuilder.setLargeIcon(logoBitmap);

        notificationBuilder.setContentTitle("پیام جدید");
        notificationBuilder.setContentText(contentText2);

        showMessageNotification(); // Show New Message notification
    }

    /**
     * Prepares one builder and reuses it for every transaction; each build() captures the text set
     * just before it, so each notification shows its own transaction. The title, amount and trace
     * arguments stay visible only in the summary branch.
     */
    private void showPaymentNotification(String titleText, String amountText, String traceNoText) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        logoBitmap = BitmapFactory
                .decodeResource(getResources(), R.mipmap.ic_pas_pay_logo_0000);

        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.mipmap.p_accptr);
        notificationBuilder.setLargeIcon(logoBitmap);

        notificationBuilder.setContentTitle(titleText);
        notificationBuilder.setContentText(amountText);
        notificationBuilder.setSubText(traceNoText);
        notificationBuilder.setPriority(1);

        // Show all Transaction
        List<ServerResponse> cmpResponses = database.getTodayTransactions(DialogHelper.getTimestamp(), customerCode);

        // With 0 to 6 transactions, each gets its own notification, and with none nothing is
        // posted. With 7 or more, all are marked viewed and one summary is posted from the first
        // transaction; the count passed as action is at least 7 and so selects the shared id.
        if (cmpResponses.size() < 7) {// بیشتر از شش تراکنش در یک پکیج نیاید
            for (int i = 0; i < cmpResponses.size(); i++) {
                ServerResponse curRes = cmpResponses.get(i);
                String refrenceNumersText = "ش ارجاع: " + curRes.getReferenceNumber();
                String approvedText = "تراکنش " + curRes.getApprovedText();
                String maskedPanText = "کارت : " + curRes.getMaskedPan();
                String amountInfo = " مبلغ : " + curRes.getFormattedAmount();

                notificationBuilder.setContentText(approvedText + " -" + amountInfo);// body
                notificationBuilder.setSubText(maskedPanText + "-" + refrenceNumersText);// sub head

                database.markReportViewed(curRes.getStatusCode());

                showTransactionNotification(curRes, 0); // Send Each Transaction to stack of Notification
            }
        } else {
            for (ServerResponse curRes : cmpResponses) {
                database.markReportViewed(curRes.getStatusCode());
            }
            showTransactionNotification(cmpResponses.get(0), cmpResponses.size()); // One notification for many transactions
        }
    }

    // endregion

    //region Service Methods
    @Override
    public void onResult(Object result) {
        // Null results are ignored. A reply rejected by ResponseValidator.isNot400Response logs
        // the user out and ends the chain. Any parsing exception is printed and ends this round
        // without starting the next request.
        if (result != null) {
            try {
                SoapObject rs = (SoapObject) result;
                String[] output = rs.getProperty("pubFunRequestResult").toString().trim()
                        .split("•");
                if (!ResponseValidator.isNot400Response(output)) {
                    ResponseValidator.logout(this);
                    return;
                }

                // For the chat list, the first "•" field is split on "$". The first two entries
                // are skipped, and field 3 of each remaining "#" entry is added up as that chat's
                // unread count.
                if (soapTask.getAction() == RequestType.GetChatList) {// Check GetChatListRequest response
                    if (output[0].length() > 2) { // مقدار خالی نداشته باشد
                        if (output[0].contains("#")) {// check normal and complete List
                            String[] chatOutput = output[0].trim().split("\\$");
                            int messagesCount = 0;

                            if (chatOutput.length > 0) {//تعدادی دیتا ست کن
                                for (int i = 2; i < chatOutput.length; i++) {
                                    String[] dataObject = chatOutput[i].split("#");
                                    int newMsgCount = Integer.valueOf(dataObject[3]);

                                    messagesCount += newMsgCount;
                                }

                                // فقط در صورتی که مقدار قبلی دیگر باشد اطلاع رسانی کند.
                                if (!offlinePrefs.getString("countOfUnread", "0").
                                        equalsIgnoreCase(String.valueOf(messagesCount))) {
                                    // New Message Arrived
                                    if (messagesCount != 0) {
                                        // Example: with "countOfUnread" stored as "2" and entries
                                        // counting 1 and 3, the total 4 differs and is non-zero,
                                        // so it is stored and a notification posted. The next poll
                                        // with 4 again posts nothing, and a drop to 0 is stored
                                        // silently.
                                        prefsEditor.putString("countOfUnread",
                                                String.valueOf(messagesCount)).apply();

                                        showNewMessageNotification(String.valueOf(messagesCount));
                                    }
                                }

                                // The count is stored and broadcast whether or not it changed, so
                                // listeners always see the latest total.
                                prefsEditor.putString("countOfUnread",
                                        String.valueOf(messagesCount)).apply();
                                broadcastNotificationUpdate();
                            }
                        }
                    }
                    // The transaction request starts after every chat-list reply that passes the
                    // 400 check, even an empty one, with today in both date slots; its "23000" is
                    // the code processServerMessage parses. The new soapTask sends the next
                    // onResult into the TransactionInfo branch.
                    String today = DialogHelper.getTimestamp();
                    soapTask = new ServiceCaller(this).callWebService(this, RequestType.TransactionInfo, false,
                            "2684,23000,0," + customerCode + ",,,2,,," + today + "," + today);
                } else if (soapTask.getAction() == RequestType.TransactionInfo) {
                    // Only a single-property reply is parsed; the notifications are then built
                    // from what the database returns for today, not from this reply alone.
                    if (rs.getPropertyCount() == 1) {
                        processServerMessage(rs.getProperty(0).toString().trim());
                        showPaymentNotification("پرداخت امن و سریع (پس پی)", "", "");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service runs only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        database = new PasPayDatabaseHelper(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command reloads the preferences and customer code before starting a new chain
        // with GetChatList, whose arguments are three stored preference values and the literals
        // "0", "0" and "1".
        offlinePrefs = getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        prefsEditor = offlinePrefs.edit();
        customerCode = offlinePrefs.getString("cstmrCode", "");
        soapTask = new ServiceCaller(this).callWebService(this, RequestType.GetChatList, false, offlinePrefs.getString("prm_ws_up7", ""),
                offlinePrefs.getString("prm_ws_pp7", ""), offlinePrefs.getString("customerId", ""), "0", "0", "1");

        // START_STICKY lets the system recreate the service and call onStartCommand again, which
        // starts a new request chain.
        return Service.START_STICKY;
    }

    /**
     * Does nothing, so removing the app task neither stops this service nor writes any preference.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }
    //endregion

}
