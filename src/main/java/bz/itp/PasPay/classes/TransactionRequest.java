/*
 * Holds a transaction request's fields as strings. The four-argument constructor sets only
 * account, bank, branch and session, leaving amount and the rest null. The eleven-argument
 * constructor also sets amount, currency, merchant and terminal ids, reference, trace number and
 * description. Card number and terminal PIN are set only through setCardNo and setPin, and the
 * other fields have getters only.
 */
package bz.itp.PasPay.classes;

public class TransactionRequest {
    String amount, accountNo, cardNo, traceNumber, currency, merchantId, terminalId, terminalPin,
            refNumber, description, sessionId, bankCode, branchCode;

    public TransactionRequest(String accountNo, String bankCode, String branchCode, String sessionId) {
        this.accountNo = accountNo;
        this.bankCode = bankCode;
        this.branchCode = branchCode;
        this.sessionId = sessionId;
    }

    /**
     * referenceNumber is stored in refNumber, which setRefNumber can overwrite later.
     */
    public TransactionRequest(String accountNo, String bankCode, String branchCode, String amount, String currency, String merchantId, String terminalId, String referenceNumber, String traceNumber, String description, String sessionId) {
        this.accountNo = accountNo;
        this.bankCode = bankCode;
        this.branchCode = branchCode;
        this.amount = amount;
        this.currency = currency;
        this.merchantId = merchantId;
        this.terminalId = terminalId;
        this.refNumber = referenceNumber;
        this.traceNumber = traceNumber;
        this.description = description;
        this.sessionId = sessionId;

    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAmount() {
        return amount;
    }

    public String getTraceNumber() {
        return traceNumber;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public String getBankCode() {
        return bankCode;
    }

    /**
     * Reads the terminalPin field, which setPin writes.
     */
    public String getPin() {
        return terminalPin;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public void setPin(String terminalPin) {
        this.terminalPin = terminalPin;
    }
}
