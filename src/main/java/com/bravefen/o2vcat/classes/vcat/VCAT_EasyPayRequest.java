/*
 * Parses a fixed-width easy-pay request message into trimmed string fields and rebuilds a
 * fixed-width credit request from them. analyze must run before the getters or makeCreditRequest
 * are used, since every field starts empty. Positions follow the 1-based scheme of
 * VCAT_Request.parseString, so the layout spans characters 1 to 1500 of the message.
 */
package com.bravefen.o2vcat.classes.vcat;

import com.bravefen.o2vcat.common.CommonUtil;

public class VCAT_EasyPayRequest extends VCAT_Request  {
    String trType = ""; //[2] 거래구분코드
    String termId = ""; // [10] 단말기 번호
    String comp = ""; // [8] 전자서명 업체코드
    String reqCnt = ""; // [6] 전자서명 요청 건수
    String pay_barcode = ""; // [1024] BARCODE 데이터
    String installment = ""; // [2] 할부개월
    String amount = ""; // [9] 거래총금액
    String fee = ""; // [9] 봉사료
    String tax = ""; // [9] 세금
    String approvalNo = ""; // [20] 승인번호
    String approvalDate = ""; // [6] 승인일자
    String multiBussinessYN = ""; // [1] 사업자번호 다중 결재 옵션
    String signUseYN = ""; // [1] 전자서명 사용 유무
    String addInfo = ""; // [300] 추가 정보
    String reserved = ""; // [93]

    public VCAT_EasyPayRequest(String msg ) {
        this.msg = msg;
    }
    @Override
    public int analyze() {
        try {
            // Field positions are 1-based and consecutive: each start equals the previous start
            // plus its length, e.g. termId at 3 follows the 2-character trType.
            trType = parseString(1,2);
            termId = parseString(3, 10);
            comp = parseString(13, 8);
            reqCnt = parseString(21, 6);
            pay_barcode = parseString(27, 1024);
            installment = parseString(1051, 2);
            amount = parseString(1053, 9);
            fee = parseString(1062, 9);
            tax = parseString(1071, 9);
            approvalNo = parseString(1080, 20);
            approvalDate = parseString(1100, 6);
            multiBussinessYN = parseString(1106, 1);
            signUseYN = parseString(1107, 1);
            addInfo = parseString(1108, 300);
            reserved = parseString(1408, 93);
            return 0;
        }catch (Exception e){
            return -3;
        }
    }

    public String getTrType() {
        return trType;
    }

    public String getTermId() {
        return termId;
    }

    public String getComp() {
        return comp;
    }

    public String getReqCnt() {
        return reqCnt;
    }

    public String getPay_barcode() {
        return pay_barcode;
    }

    public String getInstallment() {
        return installment;
    }

    public String getAmount() {
        return amount;
    }

    public String getFee() {
        return fee;
    }

    public void setPay_barcode(String pay_barcode) {
        this.pay_barcode = pay_barcode;
    }

    public String getTax() {
        return tax;
    }

    public String getApprovalNo() {
        return approvalNo;
    }

    public String getApprovalDate() {
        return approvalDate;
    }

    public String getMultiBussinessYN() {
        return multiBussinessYN;
    }

    public String getSignUseYN() {
        return signUseYN;
    }

    public String getAddInfo() {
        return addInfo;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    /**
     * Only trType, the fixed field widths and overseaCard shape the output; the message code is
     * "S0" when trType starts with "E1" and "S1" otherwise.
     */
    public String makeCreditRequest(String overseaCard, String icForeign, String foreignCard, String extCntrlCode){
        StringBuffer buffer = new StringBuffer();
        // The widths passed to padRight sum to 1473; approvalDate and approvalNo get 12 each
        // though they were parsed as 6 and 20.
        buffer.append(trType.startsWith("E1")?"S0":"S1")    // 1 ~ 2 전문 구분 코드
                .append(CommonUtil.padRight(termId, 10))
                .append(CommonUtil.padRight(installment,2))
                .append(CommonUtil.padRight(amount,9))
                .append(CommonUtil.padRight(fee,9))
                .append(CommonUtil.padRight(tax,9))
                .append(CommonUtil.padRight(approvalDate,12))
                .append(CommonUtil.padRight( approvalNo, 12))
                .append(CommonUtil.padRight(reserved,60))
                .append(CommonUtil.padRight(signUseYN, 1))
                .append(CommonUtil.padRight(overseaCard,1))
                .append(CommonUtil.padRight("",300))
                .append(CommonUtil.padRight(comp,8))
                .append(CommonUtil.padRight(reqCnt,6))
                .append(CommonUtil.padRight("",6))  //rfu2
                .append(CommonUtil.padRight("",1))
                .append(CommonUtil.padRight("", 1))
                .append(CommonUtil.padRight(pay_barcode, 1024));
        return buffer.substring(0);
    }
}
