/*
 * Serializable so it can travel as an Intent extra; BuyPakActivity receives it under
 * "terminalInfo" and passes it on to AddNewCardActivity. Seven of the thirteen constructor values
 * are kept, each behind a read-only getter.
 */
package bz.itp.PasPay.classes;

import java.io.Serializable;

/*
 * The first 13 fields of the GetTerminalInfo reply. Fields 6-8 and 10-12 are passed in and not
 * kept, since nothing reads them.
 */
public class TerminalInfo implements Serializable {
    /**
     * In BuyPakActivity, id and terminalCode are sent with every payment request and are part of
     * its MAC data. name is shown as the store name, and terminalTitle is shown as the terminal
     * code.
     */
    private String id, name, description, terminalTitle, pakCount, userId, terminalCode;

    public TerminalInfo(String id, String name, String description, String terminalTitle, String pakCount, String userId,
                        String field6, String field7, String field8, String terminalCode, String field10, String field11, String field12) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.terminalTitle = terminalTitle;
        this.pakCount = pakCount;
        this.userId = userId;
        this.terminalCode = terminalCode;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTerminalTitle() {
        return terminalTitle;
    }

    public String getPakCount() {
        return pakCount;
    }

    public String getUserId() {
        return userId;
    }

    public String getTerminalCode() {
        return terminalCode;
    }
}
