package com.bravefen.o2vcat.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodeTest {

    @Test
    public void vanResultsBecomeAppCodesThatAlwaysCarryAMessage() {
        assertEquals(-13, ErrorCode.ConvertVanResult(-501));   // 파라미터 오류
        assertEquals(-301, ErrorCode.ConvertVanResult(-502));  // 사용자 취소
        assertEquals(-40, ErrorCode.ConvertVanResult(-503));   // 네트워크
        assertEquals(-19, ErrorCode.ConvertVanResult(-18));    // 개시거래 요망
        assertEquals(-38, ErrorCode.ConvertVanResult(-3));     // 전문 생성
        // Library codes whose numbers mean something else in the app table.
        assertEquals(-39, ErrorCode.ConvertVanResult(-20));    // lib socket connect, app -20 = reader
        assertEquals(-41, ErrorCode.ConvertVanResult(-40));    // EOT 미수신, 망취소 완료
        assertEquals(-42, ErrorCode.ConvertVanResult(-52));    // lib 망취소 실패, app -52 = reader fault
        assertEquals(-36, ErrorCode.ConvertVanResult(-130));   // 카드발급사 인증 거절, 망취소 완료
        // A reply that is not an approval (CashIc balance status != 'O') is a refusal, not success.
        assertEquals(-43, ErrorCode.ConvertVanResult(183));
        assertEquals(-1, ErrorCode.ConvertVanResult(-599));

        for (int code = -700; code <= 10; code++) {
            int app = ErrorCode.ConvertVanResult(code);
            assertTrue(code + " -> " + app, app < 0);
            assertNotNull(code + " -> " + app, ErrorCode.mErrMsgMap.get(app));
        }
        // Codes the screens look up directly.
        for (int code : new int[]{-3103, -3104, -331, -46, -47, -1047, -3105}) {
            assertNotNull(String.valueOf(code), ErrorCode.mErrMsgMap.get(code));
        }
    }
}
