/*
 * Holds one transaction record as plain mutable fields: an int id and twenty-eight Strings
 * covering terminal and business details, authorization data, amounts, signatures, and the raw
 * request and response messages for approval and cancellation. Callers fill it field by field
 * through the setters, in bulk through the setAllData overloads, or by copying another instance,
 * and reset it with clearData. Values are stored exactly as passed, with no checks or conversion,
 * so amounts, dates and flags stay text. getACTUAL_INSTALLMENT reads the stored response messages
 * back and takes the installment from them, falling back to the stored installment field.
 */
package com.bravefen.o2vcat.database;

/**
 * 거래 한 건의 데이터 필드
 */

public class SpcnDbTranUnit  {
    /**
     * The only non-String field; clearData resets it to 0, and the setAllData overload without an
     * id argument leaves it as it was.
     */
    private int ROW_TRAN_ID;
    private String ROW_TRAN_TYPE;
    private String ROW_TRAN_TERMINAL_ID;
    private String ROW_TRAN_BIZ_NUM;
    private String ROW_TRAN_BIZ_NAME;
    private String ROW_TRAN_OWNER_NAME;
    private String ROW_TRAN_BIZ_TEL;
    private String ROW_TRAN_BIZ_ADDR;
    /**
     * Kept as an unparsed String; no date format is enforced anywhere in this class.
     */
    private String ROW_TRAN_AUTH_DATE;
    private String ROW_TRAN_AUTH_NUM;
    private String ROW_TRAN_CARD_NUM;
    private String ROW_TRAN_PEM;
    private String ROW_TRAN_ISSUER_NAME;
    private String ROW_TRAN_ISSUER_CODE;
    private String ROW_TRAN_PURCHASER_NAME;
    private String ROW_TRAN_PURCHASER_CODE;
    private String ROW_TRAN_MERCHANT_NUM;
    /**
     * Stored installment value; getACTUAL_INSTALLMENT returns it whenever the installment cannot
     * be read from the response message.
     */
    private String ROW_TRAN_INSTALLMENT;
    private String ROW_TRAN_BALANCE;
    private String ROW_TRAN_AMOUNT;
    private String ROW_TRAN_SERVICE;
    private String ROW_TRAN_TAX;
    private String ROW_TRAN_SIGN;

    /**
     * Raw approval messages; the received one is what getACTUAL_INSTALLMENT parses when the type
     * is S0.
     */
    private String ROW_TRAN_AUTH_REQ_MSG;
    private String ROW_TRAN_AUTH_RECV_MSG;

    /**
     * A String rather than a boolean, so the values that mark a cancellation are whatever callers
     * store; nothing here interprets it.
     */
    private String ROW_TRAN_IS_CANCEL;
    private String ROW_TRAN_CANCEL_SIGN;

    /**
     * Raw cancellation messages; the received one is what getACTUAL_INSTALLMENT parses when the
     * type is S1.
     */
    private String ROW_TRAN_CANCEL_REQ_MSG;
    private String ROW_TRAN_CANCEL_RECV_MSG;

    /**
     * Each getter returns the field as stored and each setter overwrites it without checks; setter
     * parameter names are shorter than the field names but always map to the field in the method
     * name.
     */
    public int getROW_TRAN_ID() {
        return ROW_TRAN_ID;
    }

    public void setROW_TRAN_ID(int tran_id) {
        this.ROW_TRAN_ID = tran_id;
    }

    public String getROW_TRAN_TYPE() {
        return ROW_TRAN_TYPE;
    }

    public void setROW_TRAN_TYPE(String tran_type) {
        this.ROW_TRAN_TYPE = tran_type;
    }

    public String getROW_TRAN_TERMINAL_ID() {
        return ROW_TRAN_TERMINAL_ID;
    }

    public void setROW_TRAN_TERMINAL_ID(String tran_terminal) {
        this.ROW_TRAN_TERMINAL_ID = tran_terminal;
    }

    public String getROW_TRAN_BIZ_NUM() {
        return ROW_TRAN_BIZ_NUM;
    }

    public void setROW_TRAN_BIZ_NUM(String tran_biz_num) {
        this.ROW_TRAN_BIZ_NUM = tran_biz_num;
    }

    public String getROW_TRAN_BIZ_NAME() {
        return ROW_TRAN_BIZ_NAME;
    }

    public void setROW_TRAN_BIZ_NAME(String tran_biz_name) {
        this.ROW_TRAN_BIZ_NAME = tran_biz_name;
    }

    public String getROW_TRAN_OWNER_NAME() {
        return ROW_TRAN_OWNER_NAME;
    }

    public void setROW_TRAN_OWNER_NAME(String tran_owner_name) {
        this.ROW_TRAN_OWNER_NAME = tran_owner_name;
    }

    public String getROW_TRAN_BIZ_TEL() {
        return ROW_TRAN_BIZ_TEL;
    }

    public void setROW_TRAN_BIZ_TEL(String tran_biz_tel) {
        this.ROW_TRAN_BIZ_TEL = tran_biz_tel;
    }

    public String getROW_TRAN_BIZ_ADDR() {
        return ROW_TRAN_BIZ_ADDR;
    }

    public void setROW_TRAN_BIZ_ADDR(String tran_biz_addr) {
        this.ROW_TRAN_BIZ_ADDR = tran_biz_addr;
    }

    public String getROW_TRAN_AUTH_DATE() {
        return ROW_TRAN_AUTH_DATE;
    }

    public void setROW_TRAN_AUTH_DATE(String tran_auth_date) {
        this.ROW_TRAN_AUTH_DATE = tran_auth_date;
    }

    public String getROW_TRAN_AUTH_NUM() {
        return ROW_TRAN_AUTH_NUM;
    }

    public void setROW_TRAN_AUTH_NUM(String tran_auth_num) {
        this.ROW_TRAN_AUTH_NUM = tran_auth_num;
    }

    public String getROW_TRAN_CARD_NUM() {
        return ROW_TRAN_CARD_NUM;
    }

    public void setROW_TRAN_CARD_NUM(String tran_card_num) {
        this.ROW_TRAN_CARD_NUM = tran_card_num;
    }

    public String getROW_TRAN_PEM() {
        return ROW_TRAN_PEM;
    }

    public void setROW_TRAN_PEM(String tran_pem) {
        this.ROW_TRAN_PEM = tran_pem;
    }

    public String getROW_TRAN_ISSUER_NAME() {
        return ROW_TRAN_ISSUER_NAME;
    }

    public void setROW_TRAN_ISSUER_NAME(String tran_issuer_name) {
        this.ROW_TRAN_ISSUER_NAME = tran_issuer_name;
    }

    public String getROW_TRAN_ISSUER_CODE() {
        return ROW_TRAN_ISSUER_CODE;
    }

    public void setROW_TRAN_ISSUER_CODE(String tran_issuer_code) {
        this.ROW_TRAN_ISSUER_CODE = tran_issuer_code;
    }

    public String getROW_TRAN_PURCHASER_NAME() {
        return ROW_TRAN_PURCHASER_NAME;
    }

    public void setROW_TRAN_PURCHASER_NAME(String tran_pur_name) {
        this.ROW_TRAN_PURCHASER_NAME = tran_pur_name;
    }

    public String getROW_TRAN_PURCHASER_CODE() {
        return ROW_TRAN_PURCHASER_CODE;
    }

    public void setROW_TRAN_PURCHASER_CODE(String tran_pur_code) {
        this.ROW_TRAN_PURCHASER_CODE = tran_pur_code;
    }

    public String getROW_TRAN_MERCHANT_NUM() {
        return ROW_TRAN_MERCHANT_NUM;
    }

    public void setROW_TRAN_MERCHANT_NUM(String tran_merchant_num) {
        this.ROW_TRAN_MERCHANT_NUM = tran_merchant_num;
    }

    public String getROW_TRAN_INSTALLMENT() {
        return ROW_TRAN_INSTALLMENT;
    }

    public void setROW_TRAN_INSTALLMENT(String tran_installment) {
        this.ROW_TRAN_INSTALLMENT = tran_installment;
    }

    public String getROW_TRAN_BALANCE() {
        return ROW_TRAN_BALANCE;
    }

    public void setROW_TRAN_BALANCE(String tran_balance) {
        this.ROW_TRAN_BALANCE = tran_balance;
    }

    public String getROW_TRAN_AMOUNT() {
        return ROW_TRAN_AMOUNT;
    }

    public void setROW_TRAN_AMOUNT(String tran_amount) {
        this.ROW_TRAN_AMOUNT = tran_amount;
    }

    public String getROW_TRAN_SERVICE() {
        return ROW_TRAN_SERVICE;
    }

    public void setROW_TRAN_SERVICE(String tran_service) {
        this.ROW_TRAN_SERVICE = tran_service;
    }

    public String getROW_TRAN_TAX() {
        return ROW_TRAN_TAX;
    }

    public void setROW_TRAN_TAX(String tran_tax) {
        this.ROW_TRAN_TAX = tran_tax;
    }

    public String getROW_TRAN_SIGN() {
        return ROW_TRAN_SIGN;
    }

    public void setROW_TRAN_SIGN(String tran_sign) {
        this.ROW_TRAN_SIGN = tran_sign;
    }

    public String getROW_TRAN_CANCEL_SIGN() {
        return ROW_TRAN_CANCEL_SIGN;
    }

    public void setROW_TRAN_CANCEL_SIGN(String tran_cancel_sign) {
        this.ROW_TRAN_CANCEL_SIGN = tran_cancel_sign;
    }



    /**
     * The cancel flag and message accessors follow the same plain store-and-return pattern as the
     * fields above.
     */
    public String getROW_TRAN_IS_CANCEL() {
        return ROW_TRAN_IS_CANCEL;
    }

    public void setROW_TRAN_IS_CANCEL(String tran_is_cancel) {
        this.ROW_TRAN_IS_CANCEL = tran_is_cancel;
    }

    public String getROW_TRAN_AUTH_REQ_MSG() {
        return ROW_TRAN_AUTH_REQ_MSG;
    }

    public void setROW_TRAN_AUTH_REQ_MSG(String tran_auth_req_msg) {
        this.ROW_TRAN_AUTH_REQ_MSG = tran_auth_req_msg;
    }


    public String getROW_TRAN_AUTH_RECV_MSG() {
        return ROW_TRAN_AUTH_RECV_MSG;
    }

    public void setROW_TRAN_AUTH_RECV_MSG(String tran_auth_recv_msg) {
        this.ROW_TRAN_AUTH_RECV_MSG = tran_auth_recv_msg;
    }


    public String getROW_TRAN_CANCEL_REQ_MSG() {
        return ROW_TRAN_CANCEL_REQ_MSG;
    }

    public void setROW_TRAN_CANCEL_REQ_MSG(String tran_cancel_req_msg) {
        this.ROW_TRAN_CANCEL_REQ_MSG = tran_cancel_req_msg;
    }

    public String getROW_TRAN_CANCEL_RECV_MSG() {
        return ROW_TRAN_CANCEL_RECV_MSG;
    }

    public void setROW_TRAN_CANCEL_RECV_MSG(String tran_cancel_recv_msg) {
        this.ROW_TRAN_CANCEL_RECV_MSG = tran_cancel_recv_msg;
    }


    /**
     * Sets every String to the empty string rather than null and the id to 0, so getters after
     * this never return null. With an empty type, getACTUAL_INSTALLMENT matches neither S0 nor S1
     * and returns the empty stored installment.
     */
    public void clearData(){
        this.ROW_TRAN_ID = 0;
        this.ROW_TRAN_TYPE = "";
        this.ROW_TRAN_TERMINAL_ID = "";
        this.ROW_TRAN_BIZ_NUM = "";
        this.ROW_TRAN_BIZ_NAME = "";
        this.ROW_TRAN_OWNER_NAME = "";
        this.ROW_TRAN_BIZ_TEL = "";
        this.ROW_TRAN_BIZ_ADDR = "";
        this.ROW_TRAN_AUTH_DATE = "";
        this.ROW_TRAN_AUTH_NUM = "";
        this.ROW_TRAN_CARD_NUM = "";
        this.ROW_TRAN_PEM = "";
        this.ROW_TRAN_ISSUER_NAME = "";
        this.ROW_TRAN_ISSUER_CODE = "";
        this.ROW_TRAN_PURCHASER_NAME = "";
        this.ROW_TRAN_PURCHASER_CODE = "";
        this.ROW_TRAN_MERCHANT_NUM = "";
        this.ROW_TRAN_INSTALLMENT = "";
        this.ROW_TRAN_BALANCE = "";
        this.ROW_TRAN_AMOUNT = "";
        this.ROW_TRAN_SERVICE = "";
        this.ROW_TRAN_TAX = "";
        this.ROW_TRAN_SIGN = "";

        this.ROW_TRAN_AUTH_REQ_MSG = "";
        this.ROW_TRAN_AUTH_RECV_MSG = "";

        this.ROW_TRAN_IS_CANCEL = "";
        this.ROW_TRAN_CANCEL_SIGN = "";
        this.ROW_TRAN_CANCEL_REQ_MSG = "";
        this.ROW_TRAN_CANCEL_RECV_MSG = "";
    }

    /**
     * Copies all twenty-nine fields, the id included, from another instance by direct field
     * access, which Java permits within the same class. String references are shared, which is
     * harmless because Strings are immutable; a null argument throws NullPointerException on the
     * first read.
     */
    public void setAllData(SpcnDbTranUnit tranUnit){
        this.ROW_TRAN_ID = tranUnit.ROW_TRAN_ID;
        this.ROW_TRAN_TYPE = tranUnit.ROW_TRAN_TYPE;
        this.ROW_TRAN_TERMINAL_ID = tranUnit.ROW_TRAN_TERMINAL_ID;
        this.ROW_TRAN_BIZ_NUM = tranUnit.ROW_TRAN_BIZ_NUM;
        this.ROW_TRAN_BIZ_NAME = tranUnit.ROW_TRAN_BIZ_NAME;
        this.ROW_TRAN_OWNER_NAME = tranUnit.ROW_TRAN_OWNER_NAME;
        this.ROW_TRAN_BIZ_TEL = tranUnit.ROW_TRAN_BIZ_TEL;
        this.ROW_TRAN_BIZ_ADDR = tranUnit.ROW_TRAN_BIZ_ADDR;
        this.ROW_TRAN_AUTH_DATE = tranUnit.ROW_TRAN_AUTH_DATE;
        this.ROW_TRAN_AUTH_NUM = tranUnit.ROW_TRAN_AUTH_NUM;
        this.ROW_TRAN_CARD_NUM = tranUnit.ROW_TRAN_CARD_NUM;
        this.ROW_TRAN_PEM = tranUnit.ROW_TRAN_PEM;
        this.ROW_TRAN_ISSUER_NAME = tranUnit.ROW_TRAN_ISSUER_NAME;
        this.ROW_TRAN_ISSUER_CODE = tranUnit.ROW_TRAN_ISSUER_CODE;
        this.ROW_TRAN_PURCHASER_NAME = tranUnit.ROW_TRAN_PURCHASER_NAME;
        this.ROW_TRAN_PURCHASER_CODE = tranUnit.ROW_TRAN_PURCHASER_CODE;
        this.ROW_TRAN_MERCHANT_NUM = tranUnit.ROW_TRAN_MERCHANT_NUM;
        this.ROW_TRAN_INSTALLMENT = tranUnit.ROW_TRAN_INSTALLMENT;
        this.ROW_TRAN_BALANCE = tranUnit.ROW_TRAN_BALANCE;
        this.ROW_TRAN_AMOUNT = tranUnit.ROW_TRAN_AMOUNT;
        this.ROW_TRAN_SERVICE = tranUnit.ROW_TRAN_SERVICE;
        this.ROW_TRAN_TAX = tranUnit.ROW_TRAN_TAX;
        this.ROW_TRAN_SIGN = tranUnit.ROW_TRAN_SIGN;

        this.ROW_TRAN_AUTH_REQ_MSG = tranUnit.ROW_TRAN_AUTH_REQ_MSG;
        this.ROW_TRAN_AUTH_RECV_MSG = tranUnit.ROW_TRAN_AUTH_RECV_MSG;

        this.ROW_TRAN_IS_CANCEL = tranUnit.ROW_TRAN_IS_CANCEL;
        this.ROW_TRAN_CANCEL_SIGN = tranUnit.ROW_TRAN_CANCEL_SIGN;
        this.ROW_TRAN_CANCEL_REQ_MSG = tranUnit.ROW_TRAN_CANCEL_REQ_MSG;
        this.ROW_TRAN_CANCEL_RECV_MSG = tranUnit.ROW_TRAN_CANCEL_RECV_MSG;
    }

    /**
     * Positional overload that overwrites every field including the id. Because twenty-eight
     * arguments are Strings, passing two of them in swapped order still compiles and silently
     * stores each in the wrong field, so argument order must match the parameter list exactly.
     */
    public void setAllData(
            int TRAN_ID,
            String TRAN_TYPE,
            String TRAN_TERMINAL,
            String TRAN_BIZ_NUM,
            String TRAN_BIZ_NAME,
            String TRAN_OWNER_NAME,
            String TRAN_BIZ_TEL,
            String TRAN_BIZ_ADDR,
            String TRAN_AUTH_DATE,
            String TRAN_AUTH_NUM,
            String TRAN_CARD_NUM,
            String TRAN_PEM,
            String TRAN_ISSUER_NAME,
            String TRAN_ISSUER_CODE,
            String TRAN_PUR_NAME,
            String TRAN_PUR_CODE,
            String TRAN_MERCHANT_NUM,
            String TRAN_INSTALLMENT,
            String TRAN_BALANCE,
            String TRAN_AMOUNT,
            String TRAN_SERVICE,
            String TRAN_TAX,
            String TRAN_SIGN,
            String TRAN_AUTH_REQ_MSG,
            String TRAN_AUTH_RECV_MSG,
            String TRAN_IS_CANCEL,
            String TRAN_CANCEL_SIGN,
            String TRAN_CANCEL_REQ_MSG,
            String TRAN_CANCEL_RECV_MSG
    ){
        this.ROW_TRAN_ID = TRAN_ID;
        this.ROW_TRAN_TYPE = TRAN_TYPE;
        this.ROW_TRAN_TERMINAL_ID = TRAN_TERMINAL;
        this.ROW_TRAN_BIZ_NUM = TRAN_BIZ_NUM;
        this.ROW_TRAN_BIZ_NAME = TRAN_BIZ_NAME;
        this.ROW_TRAN_OWNER_NAME = TRAN_OWNER_NAME;
        this.ROW_TRAN_BIZ_TEL = TRAN_BIZ_TEL;
        this.ROW_TRAN_BIZ_ADDR = TRAN_BIZ_ADDR;
        this.ROW_TRAN_AUTH_DATE = TRAN_AUTH_DATE;
        this.ROW_TRAN_AUTH_NUM = TRAN_AUTH_NUM;
        this.ROW_TRAN_CARD_NUM = TRAN_CARD_NUM;
        this.ROW_TRAN_PEM = TRAN_PEM;
        this.ROW_TRAN_ISSUER_NAME = TRAN_ISSUER_NAME;
        this.ROW_TRAN_ISSUER_CODE = TRAN_ISSUER_CODE;
        this.ROW_TRAN_PURCHASER_NAME = TRAN_PUR_NAME;
        this.ROW_TRAN_PURCHASER_CODE = TRAN_PUR_CODE;
        this.ROW_TRAN_MERCHANT_NUM = TRAN_MERCHANT_NUM;
        this.ROW_TRAN_INSTALLMENT = TRAN_INSTALLMENT;
        this.ROW_TRAN_BALANCE = TRAN_BALANCE;
        this.ROW_TRAN_AMOUNT = TRAN_AMOUNT;
        this.ROW_TRAN_SERVICE = TRAN_SERVICE;
        this.ROW_TRAN_TAX = TRAN_TAX;
        this.ROW_TRAN_SIGN = TRAN_SIGN;

        this.ROW_TRAN_AUTH_REQ_MSG=TRAN_AUTH_REQ_MSG;
        this.ROW_TRAN_AUTH_RECV_MSG=TRAN_AUTH_RECV_MSG;
        /* 취소 거래에 사용 할 데이터 */
        this.ROW_TRAN_IS_CANCEL=TRAN_IS_CANCEL;
        this.ROW_TRAN_CANCEL_SIGN=TRAN_CANCEL_SIGN;
        this.ROW_TRAN_CANCEL_REQ_MSG=TRAN_CANCEL_REQ_MSG;
        this.ROW_TRAN_CANCEL_RECV_MSG=TRAN_CANCEL_RECV_MSG;
    }

    /**
     * Same as the previous overload but without an id, so the current ROW_TRAN_ID is kept; for
     * example, an instance with id 7 still has id 7 after this call. The remaining fields are all
     * overwritten.
     */
    public void setAllData(
            String TRAN_TYPE,
            String TRAN_TERMINAL,
            String TRAN_BIZ_NUM,
            String TRAN_BIZ_NAME,
            String TRAN_OWNER_NAME,
            String TRAN_BIZ_TEL,
            String TRAN_BIZ_ADDR,
            String TRAN_AUTH_DATE,
            String TRAN_AUTH_NUM,
            String TRAN_CARD_NUM,
            String TRAN_PEM,
            String TRAN_ISSUER_NAME,
            String TRAN_ISSUER_CODE,
            String TRAN_PUR_NAME,
            String TRAN_PUR_CODE,
            String TRAN_MERCHANT_NUM,
            String TRAN_INSTALLMENT,
            String TRAN_BALANCE,
            String TRAN_AMOUNT,
            String TRAN_SERVICE,
            String TRAN_TAX,
            String TRAN_SIGN,
            String TRAN_AUTH_REQ_MSG,
            String TRAN_AUTH_RECV_MSG,
            String TRAN_IS_CANCEL,
            String TRAN_CANCEL_SIGN,
            String TRAN_CANCEL_REQ_MSG,
            String TRAN_CANCEL_RECV_MSG
    ){
        this.ROW_TRAN_TYPE = TRAN_TYPE;
        this.ROW_TRAN_TERMINAL_ID = TRAN_TERMINAL;
        this.ROW_TRAN_BIZ_NUM = TRAN_BIZ_NUM;
        this.ROW_TRAN_BIZ_NAME = TRAN_BIZ_NAME;
        this.ROW_TRAN_OWNER_NAME = TRAN_OWNER_NAME;
        this.ROW_TRAN_BIZ_TEL = TRAN_BIZ_TEL;
        this.ROW_TRAN_BIZ_ADDR = TRAN_BIZ_ADDR;
        this.ROW_TRAN_AUTH_DATE = TRAN_AUTH_DATE;
        this.ROW_TRAN_AUTH_NUM = TRAN_AUTH_NUM;
        this.ROW_TRAN_CARD_NUM = TRAN_CARD_NUM;
        this.ROW_TRAN_PEM = TRAN_PEM;
        this.ROW_TRAN_ISSUER_NAME = TRAN_ISSUER_NAME;
        this.ROW_TRAN_ISSUER_CODE = TRAN_ISSUER_CODE;
        this.ROW_TRAN_PURCHASER_NAME = TRAN_PUR_NAME;
        this.ROW_TRAN_PURCHASER_CODE = TRAN_PUR_CODE;
        this.ROW_TRAN_MERCHANT_NUM = TRAN_MERCHANT_NUM;
        this.ROW_TRAN_INSTALLMENT = TRAN_INSTALLMENT;
        this.ROW_TRAN_BALANCE = TRAN_BALANCE;
        this.ROW_TRAN_AMOUNT = TRAN_AMOUNT;
        this.ROW_TRAN_SERVICE = TRAN_SERVICE;
        this.ROW_TRAN_TAX = TRAN_TAX;
        this.ROW_TRAN_SIGN = TRAN_SIGN;

        this.ROW_TRAN_AUTH_REQ_MSG=TRAN_AUTH_REQ_MSG;
        this.ROW_TRAN_AUTH_RECV_MSG=TRAN_AUTH_RECV_MSG;
        /* 취소 거래에 사용 할 데이터 */
        this.ROW_TRAN_IS_CANCEL=TRAN_IS_CANCEL;
        this.ROW_TRAN_CANCEL_SIGN=TRAN_CANCEL_SIGN;
        this.ROW_TRAN_CANCEL_REQ_MSG=TRAN_CANCEL_REQ_MSG;
        this.ROW_TRAN_CANCEL_RECV_MSG=TRAN_CANCEL_RECV_MSG;
    }

    // S0/S1 거래일 경우 응답 전문의 INSM 필드 값을 읽어 실제 할부 개월수 확인
    public String getACTUAL_INSTALLMENT() {
        // Default result: the stored installment, returned unless a value is found in the response
        // message.
        String processedInstallment = ROW_TRAN_INSTALLMENT;

        // Only types S0 and S1 trigger parsing; any other type returns the stored value untouched.
        // This check sits outside the try block, so ROW_TRAN_TYPE must be non-null before calling,
        // which clearData or a setter ensures.
        if (ROW_TRAN_TYPE.equals("S0") || ROW_TRAN_TYPE.equals("S1")) {
            try {
                String responseMsg;
                // S0 reads the approval response, and S1 reads the cancellation response.
                if (ROW_TRAN_TYPE.equals("S0")){
                    responseMsg = ROW_TRAN_AUTH_RECV_MSG;
                }
                else
                {
                    responseMsg = ROW_TRAN_CANCEL_RECV_MSG;
                }

                // Encoding to EUC-KR makes the offsets below count bytes rather than characters;
                // in EUC-KR a Korean character takes two bytes, so byte and character positions
                // differ. A null message throws here and is caught below.
                byte[] bytes = responseMsg.getBytes("EUC-KR");
                // Takes the 300-byte window starting at byte offset 248, that is, bytes 248
                // through 547, and decodes it with the platform default charset. A message shorter
                // than 548 bytes throws IndexOutOfBoundsException, which is caught and leads to
                // the stored installment.
                String msg = new String(bytes, 248, 300);
                // trim removes padding around the window, then the split uses an escaped asterisk
                // because split takes a regular expression; for example, "INSM03*ABCD" yields
                // "INSM03" and "ABCD".
                String[] insmFlds = msg.trim().split("\\*");
                // The first field that starts with INSM wins; later INSM fields are ignored.
                for (String insmFld : insmFlds) {
                    if (insmFld.startsWith("INSM")) {
                        // Returns the two characters right after the INSM prefix, so "INSM03"
                        // gives "03". A shorter field such as "INSM3" throws
                        // StringIndexOutOfBoundsException, which is caught and falls back to the
                        // stored value.
                        return insmFld.substring(4, 6);
                    }
                }

            } catch (Exception e) {
                // 응답 전문을 읽을 수 없으면 저장된 할부 개월수 사용
            }
        }

        // Reached when the type is neither S0 nor S1, when no field starts with INSM, or when
        // parsing threw; the stored installment is returned in every case.
        return processedInstallment;
    }
}
