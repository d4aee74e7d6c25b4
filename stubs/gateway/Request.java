/*
 * Part of the stand-in gateway server (the real server can't be had here): one request line as the
 * app's WebServiceCaller and ServiceCaller build it - the header joined by '•', '~', then the service
 * code, the session id, the parameters, "103", the request number, the version and the MAC.
 */
package gateway;

import bz.itp.PasPay.classes.CryptoHelper;
import bz.itp.PasPay.classes.TextHolder;

import java.util.Arrays;
import java.util.List;

public class Request {
    static final String SEP = "\u2022";

    final List<String> header;
    final String service;
    final String sessionId;
    final List<String> params;
    final String requestNumber;
    final String version;
    final String mac;
    /** The request line as it arrived. */
    final String line;

    private Request(String line, List<String> header, List<String> body) {
        this.line = line;
        this.header = header;
        this.service = body.get(0);
        this.sessionId = body.get(1);
        this.params = body.subList(2, body.size() - 4);
        this.requestNumber = body.get(body.size() - 3);
        this.version = body.get(body.size() - 2);
        this.mac = body.get(body.size() - 1);
    }

    static Request parse(String line) {
        int tilde = line.indexOf('~');
        if (tilde < 0) throw new IllegalArgumentException("no header separator");
        List<String> header = Arrays.asList(line.substring(0, tilde).split(SEP, -1));
        List<String> body = Arrays.asList(line.substring(tilde + 1).split(SEP, -1));
        if (body.size() < 6) throw new IllegalArgumentException("short request");
        return new Request(line, header, body);
    }

    /** A line of only the service code and the parameters (ITPService's CheckVersion): no header, session or MAC. */
    static Request plain(String line) {
        List<String> body = new java.util.ArrayList<>(Arrays.asList(line.split(SEP, -1)));
        body.add(1, "");
        body.addAll(Arrays.asList("", "", "", ""));
        return new Request(line, java.util.Collections.emptyList(), body);
    }

    /** The parameter at the index, or "" past the end. */
    public String param(int index) {
        return index < params.size() ? params.get(index) : "";
    }

    /** The number the socket reply starts with: the first header field, which the app waits on. */
    String tag() {
        return header.isEmpty() ? requestNumber : header.get(0);
    }

    /** The MAC as CryptoHelper makes it over the request, with the app's all-zero placeholder key. */
    boolean macValid() {
        String paramsLength = String.valueOf(String.join(SEP, params).length());
        String input = service + sessionId.length() + sessionId + paramsLength.length() + paramsLength
                + requestNumber.length() + requestNumber + version.length() + version;
        TextHolder out = new TextHolder("");
        new CryptoHelper().encryptToHex(input, input.length(), new byte[8], out, new TextHolder(""));
        return out.toString().equalsIgnoreCase(mac);
    }
}
