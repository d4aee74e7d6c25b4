/*
 * Runs a started background service that regularly asks a SOAP web service whether the installed
 * app version is current, and records the answer in the "OfflineData" shared preferences.
 * onStartCommand loads those preferences and calls scheduleVersionCheck. Each Timer tick of that
 * schedule is posted through a Handler to sendVersionCheck, which builds a "•"-separated request
 * and runs CheckVersionTask off the main thread. The task's onPostExecute reads a status code and
 * calls markAppActive, markValidAndNotifyUpdate or markAppDeactivated; the last two lead through
 * buildNotification and showNotification to an update or deactivation notification. The prefs,
 * prefsEditor, notificationBuilder and notificationManager fields are shared state, so
 * onStartCommand must run before any check, and buildNotification must run before
 * showNotification.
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
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import bz.itp.PasPay.ConfigStore;
import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.classes.DeviceInfo;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.customObject.ConfigValue;
import bz.itp.PasPay.classes.responses.ServerResponse;
import bz.itp.PasPay.classes.model.ActionName;
import bz.itp.PasPay.classes.model.OperationType;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.model.ServiceCode;
import bz.itp.PasPay.ui.update.UpdateAppActivity;
import bz.itp.PasPay_ITP.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class ITPService extends Service {
    /**
     * Created without a Looper argument while the class loads, so it posts to the looper of the
     * thread that loaded the class; timer ticks pass through it rather than running the request on
     * the Timer thread.
     */
    private static Handler handler = new Handler();
    /**
     * Holds at most one schedule: scheduleVersionCheck cancels any earlier Timer before creating a
     * new one, and onDestroy cancels it and sets it to null.
     */
    private Timer checkTimer = null;
    /**
     * Set by CheckVersionTask.callService to the last SOAP body that parsed as a SoapObject.
     */
    SoapObject lastResponse;
    /**
     * Copied from the "activeApp" preference only in onStartCommand, so it fixes the polling
     * interval at scheduling time; later changes by markAppActive or markAppDeactivated take
     * effect only at the next start command.
     */
    public boolean activeApp;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Bitmap logoBitmap;
    public android.content.SharedPreferences prefs;
    /**
     * A single editor is used for every preference write in this class; each write sequence ends
     * with apply(), which commits asynchronously.
     */
    public android.content.SharedPreferences.Editor prefsEditor;
    public DialogHelper networkHelper;
    /**
     * Static and only assigned in onStartCommand, so it stays null until the first start command.
     */
    public static String logTag;

    @Override
    public void onCreate() {
        // Created in onCreate; sendVersionCheck uses its checkConnection result to decide whether
        // a request is sent at all.
        networkHelper = new DialogHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: this throws, so the service works only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logTag = "warlock" + "_itpService";
        // Every start command, including a START_STICKY restart, reloads the preferences and
        // rebuilds the editor before anything reads them; the intent itself is never read.
        prefs = getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        prefs.getString("cstmrCode", "");

        // A missing "activeApp" value counts as active, so with no stored flag the service starts
        // on the hourly schedule.
        activeApp = prefs.getBoolean("activeApp", true);

        // Repeated start commands do not stack timers, because scheduleVersionCheck cancels the
        // previous Timer first.
        scheduleVersionCheck();

        new PasPayDatabaseHelper(this);

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, which restarts the timer.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(logTag, "itpService onTaskRemoved");
        // Records "appExit" as true and then stops the service, which leads to onDestroy
        // cancelling the timer.
        prefsEditor.putBoolean("appExit", true);
        prefsEditor.apply();
        stopSelf();
    }

    /**
     * Trims both values and compares them ignoring case; for example a stored " 2.1" and a
     * resource "2.1" match, and both flags become true, otherwise nothing is written.
     */
    private void markVersionValid() {
        String latestVersion = prefs.getString("latestVersion", "").trim();
        String currentVersion = getResources().getString(R.string.versionNumber).trim();
        if (latestVersion.equalsIgnoreCase(currentVersion)) {
            prefsEditor.putBoolean("verValid", true);
            prefsEditor.putBoolean("activeApp", true);
            prefsEditor.apply();
        }
    }

    /**
     * Picks the period from activeApp: an active app is checked at once and then every 3600000 ms;
     * an inactive one first gets the deactivation notice and is then checked every 120000 ms, so a
     * change on the server shows up within about two minutes.
     */
    private void scheduleVersionCheck() {
        Log.d(logTag, "Check Version method !");
        // A cancelled Timer cannot be reused, so both branches create a fresh instance.
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = new Timer();
        } else checkTimer = new Timer();

        if (activeApp) {
            checkTimer.scheduleAtFixedRate(new VersionCheckTimerTask(), 0, 3600000); //60 * 60 * 1000 => 1 Hour
        } else {
            showDeactivatedNotification();
            checkTimer.scheduleAtFixedRate(new VersionCheckTimerTask(), 0, 120000); // 2 Minute
        }
    }

    /**
     * Runs on the Timer's own thread and only posts sendVersionCheck to the handler, so resource
     * lookups and AsyncTask.execute happen on the handler's looper thread.
     */
    class VersionCheckTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    sendVersionCheck();
                }
            });
        }
    }

    /**
     * Used for server status "2": both flags become false before the notification is built, so
     * buildNotification sees "activeApp" as false and shows the deactivation notice unless
     * markVersionValid turns the flag back on.
     */
    private void markAppDeactivated() {
        // Update SharedPreferences to indicate app is deactivated
        prefsEditor.putBoolean("verValid", false);
        prefsEditor.putBoolean("activeApp", false);
        prefsEditor.apply();
        showDeactivatedNotification();
    }

    private void markAppActive() {
        // Update SharedPreferences to indicate app is active
        prefsEditor.putBoolean("verValid", true);
        prefsEditor.putBoolean("activeApp", true);
        prefsEditor.apply();
    }

    /**
     * The request parameter has six "•"-separated fields: the value config holds after
     * ResponseValidator.sendResultCode, the literal "PASPay", the literal "1", the device id, the
     * OS version string and the versionNumber resource. With version "3.2" the message ends in
     * "•3.2".
     */
    private void sendVersionCheck() {
        String currentVersion = getResources().getString(R.string.versionNumber);
        String deviceId = DeviceInfo.getDeviceId(this);
        String versionStatement = DeviceInfo.getOsVersion();

        ConfigValue config = new ConfigValue();
        ResponseValidator.sendResultCode(RequestType.CheckVersion, config);

        // Build version check message
        StringBuilder message = new StringBuilder();
        message.append(config.getValue().toString());
        message.append("•");
        message.append("PASPay");
        message.append("•");
        message.append("1");
        message.append("•");
        message.append(deviceId);
        message.append("•");
        message.append(versionStatement);
        message.append("•");
        message.append(currentVersion);

        Log.d(logTag, "send String => " + message.toString());
        // Without a connection the tick is only logged; the next timer tick acts as the retry.
        if (networkHelper.checkConnection())
            new CheckVersionTask().execute(message.toString());
        else Log.d(logTag, "Noting network connection");
    }

    /**
     * For the deactivate and update codes, adds a button and tap target that open
     * UpdateAppActivity with the matching action. It cancels the other of the two notifications,
     * so at most one stays visible, and posts under the matching ServiceCode id. Exceptions are
     * printed and swallowed, so a failure only loses this notification.
     */
    private void showNotification(int requestType, ServerResponse res, int action) {
        try {
            int tag = 0;

            // Both branches use PendingIntent request code 0; the differing intent actions keep
            // the two PendingIntents distinct, and FLAG_UPDATE_CURRENT refreshes the extras of an
            // existing one.
            if (requestType == OperationType.DeActive.getCode()) {
                tag = ServiceCode.DeActive.getCode();
                Intent resultIntent = new Intent(this, UpdateAppActivity.class);
                resultIntent.setAction(ActionName.DeActive.getActionName());

                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder.addAction(R.drawable.ic_update_black_24dp, "بروزرسانی",
                        pendingIntent);
                notificationBuilder.setContentIntent(pendingIntent);

                notificationManager.cancel(ServiceCode.Update.getCode()); // kill other offline Notification
            } else if (requestType == OperationType.Update.getCode()) {
                tag = ServiceCode.Update.getCode();
                Intent resultIntent = new Intent(this, UpdateAppActivity.class);
                resultIntent.setAction(ActionName.Update.getActionName());

                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder.addAction(R.drawable.ic_update_black_24dp, "بروزرسانی",
                        pendingIntent);
                notificationBuilder.setContentIntent(pendingIntent);

                notificationManager.cancel(ServiceCode.DeActive.getCode()); // kill other offline Notification
            }

            Notification notification = notificationBuilder.build();
            // FLAG_AUTO_CANCEL removes the notification when tapped; DEFAULT_SOUND plays the
            // default sound when it is posted.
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

    private void showDeactivatedNotification() {
        String titleText = getResources().getString(R.string.notificationTitleInformation);
        String contentText1 = getResources().getString(R.string.notificationDeActiveText1);
        String contentText2 = getResources().getString(R.string.notificationDeActiveText2);

        buildNotification(OperationType.DeActive.getCode(), titleText, contentText1, contentText2);
    }

    /**
     * Creates a new manager handle and builder on every call, so text and actions from earlier
     * notifications do not carry over.
     */
    private void buildNotification(int requestType, String titleText, String contentText1, String contentText2) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        logoBitmap = BitmapFactory
                .decodeResource(getResources(), R.mipmap.ic_pas_pay_logo_00);

        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_paspay_notification_01);
        notificationBuilder.setLargeIcon(logoBitmap);

        notificationBuilder.setContentTitle(titleText);
        notificationBuilder.setContentText(contentText1);
        notificationBuilder.setSubText(contentText2);

        markVersionValid(); // clears the deactivated state when the installed version is the latest one

        // A deactivation notice is posted only while "activeApp" is still false after
        // markVersionValid; if that call has just set it back to true, this returns without
        // posting. Update notices always proceed with priority 0, and any other code returns.
        if (requestType == OperationType.DeActive.getCode() && !prefs.getBoolean("activeApp", true)) {
            notificationBuilder.setPriority(1);
        } else if (requestType == OperationType.Update.getCode())
            notificationBuilder.setPriority(0);
        else return;
        showNotification(requestType, null, 0);
    }

    private void showUpdateNotification() {
        String titleText = getResources().getString(R.string.notificationTitleInformation);
        String contentText1 = getResources().getString(R.string.notificationUpdateText1);
        String contentText2 = getResources().getString(R.string.notificationUpdateText2);

        buildNotification(OperationType.Update.getCode(), titleText, contentText1, contentText2);
    }

    /**
     * Used for server status "1": the app stays usable, so both flags are set to true before the
     * update notice is built.
     */
    private void markValidAndNotifyUpdate() {
        // Update SharedPreferences to indicate app not is deactivated and has new update
        prefsEditor.putBoolean("verValid", true);
        prefsEditor.putBoolean("activeApp", true);
        prefsEditor.apply();

        showUpdateNotification();
    }

    /**
     * Makes one SOAP call per execution: doInBackground loads the endpoint values, builds the
     * envelope and sends it, and onPostExecute reads the reply on the main thread. A new instance
     * is needed for each check, because an AsyncTask can execute only once.
     */
    private class CheckVersionTask extends AsyncTask<String, String, Object> {

        /**
         * Empty holders passed to ConfigStore.loadEndpoints; they then supply the namespace, SOAP
         * action, request object name and URL of the call.
         */
        ConfigValue namespace = new ConfigValue();
        ConfigValue soapAction = new ConfigValue();
        ConfigValue objectName = new ConfigValue();
        ConfigValue url = new ConfigValue();

        /**
         * Becomes true only when progress "4" is handled, and callService publishes that only
         * after a SoapObject body arrives. Progress updates are delivered before onPostExecute, so
         * this flag tells the result handler whether the call completed.
         */
        private boolean success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(logTag, "checkVersion onPreExecute");
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                // Any exception here, such as a failed endpoint load, is logged and yields null;
                // because progress "4" is never published, onPostExecute then logs that the
                // version could not be sent.
                new ConfigStore(getApplicationContext()).loadEndpoints(namespace, soapAction, objectName, url);
                // SoapObject Create Request
                SoapObject request = new SoapObject(namespace.getValue().toString(),
                        objectName.getValue().toString());
                // The progress values "0" to "4" mark each step; onProgressUpdate logs them, and
                // only "4" changes state.
                publishProgress("0");

                // Debug : Incoming Parameters to Service
                request.addProperty("prmParameters", params[0]);
                publishProgress("1");

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);

                // inner object serialization
                envelope.dotNet = true;
                // Builds a SOAP 1.1 envelope with .NET-style serialization; implicitTypes false
                // makes ksoap2 write explicit type attributes for the parameter.
                envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
                envelope.implicitTypes = false;
                publishProgress("2");

                envelope.setOutputSoapObject(request);
                return callService(envelope);
            } catch (Exception ex) {
                Log.i(logTag, "error in WebServiceConnect (CheckVersion) classes and error is ===>>> " + ex.toString());
            }
            return null;
        }

        /**
         * Sends the envelope to the loaded URL with the loaded SOAP action. An IOException, an
         * XmlPullParserException or a body that is not a SoapObject returns null before progress
         * "4", so success stays false.
         */
        private SoapObject callService(SoapSerializationEnvelope envelope) {
            HttpTransportSE httpTransportSE = new HttpTransportSE(url.getValue());
            publishProgress("3");

            try {
                httpTransportSE.call(soapAction.getValue(), envelope);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return null;
            }

            if (!(envelope.bodyIn instanceof SoapObject))
                return null;

            publishProgress("4");
            // The body is stored in the service's lastResponse field and also returned.
            return (SoapObject) (lastResponse = (SoapObject) envelope.bodyIn);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            switch (values[0]) {
                case "0":
                    Log.i("warlock", "Create request for : activeWSRun ");
                    break;

                case "1":
                    Log.i("warlock", "property set for : activeWSRun");
                    break;

                case "2":
                    Log.i("warlock", "Create envelope for : activeWSRun");
                    break;

                case "3":
                    Log.i("warlock", "Set output SOAP object and Create HTTP call object for : activeWSRun");
                    break;

                case "4":
                    Log.i("warlock", "Call WS : activeWSRun");
                    success = true;
                    break;
            }
        }

        @Override
        protected void onPostExecute(Object result) {

            try {
                if (success) {
                    if (result != null) {
                        SoapObject rs = (SoapObject) result;
                        // Only a reply with exactly one property is examined. Its text splits on
                        // "•" into a status code, followed for codes "1" and "2" by the latest
                        // version and the APK address. For example "1•V•U" stores latestVersion V
                        // and apkUrl U, then marks the app valid and posts the update notice.
                        if (rs.getPropertyCount() == 1) {
                            Log.i(logTag, "soap object property count is ===>>>> " + rs.getPropertyCount());
                            String[] output = rs.getProperty(0).toString().trim().split("•");
                            switch (output[0]) {
                                case "0": {
                                    Log.d(logTag, "you have latest version app.");

                                    // Update SharedPreferences to indicate app is active
                                    markAppActive();

                                    break;
                                }
                                case "1": {// new version is available
                                    Log.d(logTag, "your version is valid for better using app must be update to latest version: " + output[1]);

                                    prefsEditor.putString("latestVersion", output[1]);
                                    prefsEditor.putString("apkUrl", output[2]);
                                    prefsEditor.apply();

                                    markValidAndNotifyUpdate();
                                    break;
                                }
                                case "2": {// need update
                                    Log.d(logTag, "your version is invalid. you most be update app to version " + output[1]);

                                    prefsEditor.putString("latestVersion", output[1]);
                                    prefsEditor.putString("apkUrl", output[2]);
                                    prefsEditor.apply();

                                    // Because latestVersion is written first, the notification
                                    // path of markAppDeactivated compares it with the installed
                                    // version. If they are equal, markVersionValid sets both flags
                                    // back to true and no deactivation notice appears.
                                    markAppDeactivated();

                                    break;
                                }
                                // An unknown code changes no preference and posts nothing.
                                default:{
                                    Log.d(logTag, "get wrong data for check version :: " + output[0]);
                                    break;
                                }
                            }
                        }
                    } else Log.d(logTag, "checkVer WS Output equal by Null!");
                } else Log.d(logTag, "can't send version to control");
            } catch (Exception e) {
                // A "1" or "2" reply without its version or address parts throws here, before any
                // preference is written, and is only printed.
                e.printStackTrace();
            }
        }
    }
}
