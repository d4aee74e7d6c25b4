/*
 * Runs one SOAP call off the main thread and hands the result to a SoapCallback on the main
 * thread. configure records the request type and loads namespace, SOAP action, method name and URL
 * from ConfigStore. doInBackground builds a request with a single "prmParameters" value, posts it,
 * and returns the response body or null on failure. onPostExecute passes that value to callback,
 * which must be assigned before execute.
 */
package bz.itp.PasPay;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import bz.itp.PasPay.classes.customObject.ConfigValue;
import bz.itp.PasPay.classes.model.RequestType;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Making one Task for All WebServicesCall Purpose
 */
public class SoapTask extends AsyncTask<Object, String, Object> {
    /**
     * Must be set before execute; onPostExecute calls it with the body or null.
     */
    public SoapCallback callback = null;
    SoapObject response;
    private RequestType action;
    private ConfigStore config;
    // Properties
    private ConfigValue namespace;
    private ConfigValue soapAction;
    private ConfigValue methodName;
    private ConfigValue url;

    public SoapTask(Context ctx) {
        action = RequestType.NONE;
        config = new ConfigStore(ctx);

        // Properties
        namespace = new ConfigValue();
        soapAction = new ConfigValue();
        methodName = new ConfigValue();
        url = new ConfigValue();
    }

    public RequestType getAction() {
        return action;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        String msg = "";

        // Each step of doInBackground publishes a code from "0" to "4", which is logged here on
        // the main thread; any other code is ignored.
        switch (values[0]) {
            case "0":
                msg = "Create request for : GetAceptorInfoWS ";
                break;
            case "1":
                msg = "property set for : GetAceptorInfoWS";
                break;
            case "2":
                msg = "Create envelope for : GetAceptorInfoWS";
                break;
            case "3":
                msg = "Set output SOAP object and Create HTTP call object for : GetAceptorInfoWS";
                break;
            case "4":
                msg = "Call WS : GetAcceptorInfoWS";
                break;
            default:
                return;
        }

        Log.i("warlock", msg);
    }


    /**
     * Stores the request type that callers read back through getAction to route the reply, and
     * fills the four endpoint holders.
     */
    public void configure(RequestType _action) {
        action = _action;
        config.loadEndpoints(namespace, soapAction, methodName, url);
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            // The request is built from the namespace and method name already held, which
            // configure loads, so configure should run before execute.
            SoapObject request = new SoapObject(namespace.getValue(), methodName.getValue());
            publishProgress("0");


            // Only the first argument passed to execute is sent.
            request.addProperty("prmParameters", params[0]);
            publishProgress("1");


            // SOAP 1.0 envelope with ksoap2's .NET handling on and explicit type attributes on
            // parameters.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
            envelope.dotNet = true;
            envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
            envelope.implicitTypes = false;
            publishProgress("2");


            envelope.setOutputSoapObject(request);

            // Endpoints are reloaded just before connecting, so the URL reflects any advanceIndex
            // call made since configure.
            config.loadEndpoints(namespace, soapAction, methodName, url);
            // 60000 ms gives the HTTP call a 60-second timeout.
            HttpTransportSE httpCall = new HttpTransportSE(url.getValue(), 60000);
            publishProgress("3");


            httpCall.call(soapAction.getValue(), envelope);
            publishProgress("4");

            // Any exception, including a body that is not a SoapObject, is caught below and the
            // task returns null.
            response = (SoapObject) envelope.bodyIn;
            return response;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the main thread; exceptions thrown by the callback are caught and printed.
        try {
            callback.onResult(o);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
