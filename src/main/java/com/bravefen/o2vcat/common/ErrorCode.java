package com.bravefen.o2vcat.common;

import java.util.HashMap;

/**
 * VCAT(POS 연동) 결과 코드표. POS 앱에 돌려주는 recv_code 가 음수일 때 recv_data 로 나가는 문구를 담는다.
 * 라이브러리의 com.bravefen.spcnandroidlib.common.ErrorCode 와는 별개의 코드 공간이다. 같은 숫자가 다른
 * 뜻을 갖는 경우가 많으므로 (예: 라이브러리 -20 은 SOCKET CONNECT 오류, 여기서 -20 은 리더기 응답 오류)
 * 라이브러리의 VAN 결과 코드는 ConvertVanResult 로 바꾼 뒤에 POS 로 돌려준다.
 */
public class ErrorCode {

	/**
	 * Keys are app result codes. A code without an entry gives null, and the callers then send an
	 * empty string as recv_data.
	 */
	public static HashMap<Integer, String> mErrMsgMap = new HashMap<Integer, String>() {
		{
			put(-1, "처리 오류");

			// 요청 전문 / 파라미터
			put(-13, "요청 파라미터 오류");
			put(-14, "요청 전문 길이 오류");
			put(-15, "요청 전문 형식 오류");
			put(-16, "거래 금액 오류");
			put(-17, "등록되지 않은 IC리더기 (리더기 인증정보 없음)");
			put(-18, "카드번호 입력 오류 (키인 거래 불가 또는 입력값 없음)");
			put(-19, "개시거래(가맹점 다운로드) 요망");

			// 리더기
			put(-20, "IC리더기 응답 데이터 오류");
			put(-21, "IC리더기 카드 읽기 실패");

			// 서명 / 비밀번호
			put(-22, "서명 입력 실패");
			put(-23, "비밀번호 입력 실패");

			// VAN 전문 작성
			put(-24, "승인 요청 전문 작성 실패");
			put(-25, "취소 요청 전문 작성 실패");
			put(-26, "서비스 요청 코드 오류");
			put(-27, "카드번호 암호화 데이터 오류");
			put(-28, "카드번호 암호화 실패");
			put(-29, "카드 입력 방식(POS Entry Mode) 오류");
			put(-30, "IC카드 속성 오류");
			put(-31, "카드 종류 오류");
			put(-33, "입력된 고객번호 길이 오류");
			put(-34, "지원하지 않는 기능");

			// 발급사 인증
			put(-36, "카드발급사 인증 거절 (망취소 완료)");
			put(-37, "카드발급사 인증 실패");

			// VAN 통신 (ConvertVanResult 결과)
			put(-38, "VAN 전문 생성 오류");
			put(-39, "VAN 서버 통신 오류");
			put(-40, "네트워크 확인 요망");
			put(-41, "VAN 응답 미수신 (망취소 처리됨)");
			put(-42, "망취소 실패 - POS에서 망취소 요망");
			put(-43, "VAN 서버 거절");

			// 바코드 / QR
			put(-44, "바코드 데이터 길이 오류");
			put(-45, "바코드(OTC) 데이터 없음");
			put(-46, "QR 어플리케이션 개수 오류");
			put(-47, "QR 데이터 읽기 오류");
			put(-48, "바코드 입력 취소");
			put(-49, "해당 포인트 종류는 바코드(OTC) 거래 불가");
			put(-50, "바코드 입력 실패");

			// 리더기 장애 / RF
			put(-52, "리더기 장애");
			put(-53, "등록되지 않은 RF리더기 (리더기 인증정보 없음)");
			put(-54, "RF 후불결제 미지원");

			// 망취소(역발)
			put(-61, "망취소 대상 거래 정보 없음");
			put(-62, "망취소 할 수 없는 원거래 코드");
			put(-63, "승인되지 않은 원거래");
			put(-64, "망취소 인증정보 없음");
			put(-66, "망취소 요청 정보가 원거래와 다름");
			put(-67, "망취소 실패");

			// 취소 / 포트 설정
			put(-301, "사용자 취소 또는 시간 초과");
			put(-311, "IC리더기 포트 설정 오류");
			put(-313, "IC리더기 시간 초과 (리더기 초기화)");
			put(-321, "IC리더기 포트 설정 오류");
			put(-331, "RF리더기 포트 설정 오류");
			put(-341, "프린터 포트 설정 오류");

			// 무결성 / 보안
			put(-1047, "IC리더기 무결성 검사 실패");
			put(-1057, "RF리더기 무결성 검사 실패");
			put(-1058, "RF리더기 SAM 등록 실패");
			put(-3103, "루팅된 단말기입니다");
			put(-3104, "앱 무결성 검증 실패");
			put(-3105, "보안키 다운로드 필요");
			put(-3106, "보안키 다운로드 완료. 거래를 다시 요청하세요");
		}
	};

	/**
	 * Turns a SpcnIcPos / SpcnLib VAN result into an app result code from mErrMsgMap.
	 * A positive input means a reply arrived but was not an approval, which is reported as -43.
	 * Codes not listed end as -39 (communication) when they are socket or zero results, else -1.
	 */
	public static int ConvertVanResult(int libCode) {
		// 응답은 왔지만 승인이 아님 (예: 현금IC 응답 상태가 'O' 가 아님)
		if (libCode > 0) return -43;

		switch (libCode) {
			case -501:                          // 파라미터 오류
				return -13;
			case -502:                          // 사용자 취소
			case -99:                           // 결제 시간 초과 (위챗페이 결과 조회 대기)
				return -301;
			case -503:                          // 네트워크 확인요망
				return -40;
			case -504:                          // Exception 오류
				return -1;
			case -18:                           // 개시거래 요망
				return -19;
			case -40:                           // EOT 미수신 (망취소 처리됨)
			case -41:
				return -41;
			case -130:                          // 카드발급사 인증 거절 (망취소 완료)
				return -36;
			case -52:                           // EOT 미수신 후 망취소 오류
			case -129:
			case -131:
			case -132:
			case -133:
				return -42;
			case -541:                          // VAN 전문 생성 오류
				return -38;
			case 0:                             // 응답 없음
			case -542:                          // VAN 서버 통신 오류
				return -39;
		}

		// 전문 생성 단계 오류 (암호화, 전문 구성, 전자서명 이미지 등)
		if ((libCode <= -3 && libCode >= -9) || (libCode <= -11 && libCode >= -17)
				|| (libCode <= -30 && libCode >= -39) || (libCode <= -90 && libCode >= -98)) {
			return -38;
		}

		// 통신 단계 오류 (접속 IP, 소켓)
		if (libCode == -10 || (libCode <= -20 && libCode >= -26) || (libCode <= -42 && libCode >= -50)
				|| (libCode <= -60 && libCode >= -70)) {
			return -39;
		}

		return -1;
	}
}
