/*
 * Builds a settings screen for an external front camera device entirely in code, with no XML
 * layout: a title bar with a back button, then a scrolling section holding the device serial, a
 * mirroring entry and three numeric fields (store code, business number and POS number). Every
 * shown value is read from the SpcnIni CONFIG section by loadTossFrontCamInfo. Each edit or
 * registration writes back to that section and then rereads all four values, so the labels follow
 * storage after every change. All clicks reach one onClick, which matches the clicked view against
 * view ids generated at runtime and kept in fields. Tapping the serial row starts an RxJava device
 * search, then a list dialog, then onboarding of the chosen device. Each subscription is held in a
 * CompositeDisposable that onDestroy clears.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.classes.tossfrontcam.TossFrontCamException;
import com.bravefen.o2vcat.classes.tossfrontcam.TossFrontCamUtil;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.CommonEditDialog;
import com.bravefen.o2vcat.dialog.CommonListDialog;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.fentalio.device.ssclient.FrontCamInfo;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.net.URLEncoder;
import java.util.Arrays;

import kotlin.ranges.IntRange;

/**
 * 외부장비 설정 Activity
 */
public class ExternalEquipmentActivity extends AppCompatActivity implements View.OnClickListener {
    
    /**
     * Log tag shared by every Log call in this activity, including the search and onboarding
     * callbacks.
     */
    private static final String TAG = "ExternalEquipmentActivity";
    
    // Context
    private Context mContext = null;

    // View IDs
    private int backBtnId;
    /**
     * These ids come from View.generateViewId while createUI runs, not from resources. onClick
     * compares a clicked view's id with these fields, so they stay 0 until the views exist.
     */
    private int frontcamSerialId;
    private int buttonMirroringId; // 미러링 시작 버튼 ID
    private int storeCodeItemId; // 점포코드 아이템 ID
    private int businessNoItemId; // 사업자번호 아이템 ID
    private int posCdItemId; // 포스번호 아이템 ID
    
    // View References
    private TextView tv_toss_frontcam_serial_value; // 시리얼번호
    /**
     * These labels are assigned in createTossFrontCamSection and written by loadTossFrontCamInfo.
     * They stay null until createUI has run.
     */
    private TextView tv_toss_frontcam_storecd_value; // 점포코드 값
    private TextView tv_toss_frontcam_businessno_value; // 사업자번호 값
    private TextView tv_toss_frontcam_poscd_value; // 포스번호 값

    // RxJava CompositeDisposable for memory management
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * mContext is set here and later handed to every dialog and to the progress dialog. createUI
     * must run before loadOptions, because loading writes into the label fields that building the
     * UI assigns. In the other order those writes would hit null references.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "Activity 생성");
        mContext = this;

        // UI 생성
        createUI();

        // 옵션 로드
        loadOptions();
    }
    
    /**
     * onStart, onResume and onPause only log the lifecycle step after the superclass call; they
     * change no state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Activity 시작");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Activity 재개");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Activity 일시정지");
    }
    
    /**
     * XML 없이 Java로 UI 생성
     */
    private void createUI() {
        // 최상위 레이아웃
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(Color.WHITE);
        
        // Title Bar 생성
        RelativeLayout titleBar = createTitleBar();
        // Children stack in the order they are added: title bar, its divider, then the scroll
        // view. Only the content inside the scroll view scrolls.
        rootLayout.addView(titleBar);

        // Title Divider 생성
        View titleDivider = createTitleDivider();
        rootLayout.addView(titleDivider);

        // ScrollView 생성
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        scrollView.setBackgroundColor(Color.WHITE);

        // Content Layout
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // The content wraps its rows' height, so the enclosing ScrollView can scroll once the rows
        // are taller than the screen.
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // TOSS FRONTCAM 섹션 생성
        LinearLayout tossFrontCamSection = createTossFrontCamSection();
        contentLayout.addView(tossFrontCamSection);

        scrollView.addView(contentLayout);
        rootLayout.addView(scrollView);
        
        // The whole tree is installed at once, after every row and its click listener are in
        // place.
        setContentView(rootLayout);
    }
    
    /**
     * 타이틀 바 생성
     */
    private RelativeLayout createTitleBar() {
        RelativeLayout titleBar = new RelativeLayout(this);
        // Sizes go through dpToPx so they scale with screen density; a 70dp bar is 140 px at
        // density 2.0.
        titleBar.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dpToPx(70)));
        titleBar.setBackgroundColor(Color.WHITE);
        titleBar.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

        // 뒤로가기 버튼
        RelativeLayout backButtonLayout = new RelativeLayout(this);
        // The back button's id is kept so onClick can recognise it. Its 50dp square is the touch
        // area around the 30dp icon, which is centred inside it.
        backBtnId = View.generateViewId();
        backButtonLayout.setId(backBtnId);
        RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(dpToPx(50), dpToPx(50));
        backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButtonLayout.setLayoutParams(backBtnParams);
        backButtonLayout.setOnClickListener(this);

        // 뒤로가기 아이콘
        ImageView backIcon = new ImageView(this);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(dpToPx(30), dpToPx(30));
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        backIcon.setLayoutParams(iconParams);
        backIcon.setImageDrawable(getDrawable(R.drawable.arrow_back));
        backIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        backButtonLayout.addView(backIcon);
        
        // 타이틀
        TextView titleText = new TextView(this);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The 60dp left margin places the title past the 50dp back button, which sits at the left
        // edge, leaving a 10dp gap.
        titleParams.setMargins(dpToPx(60), 0, 0, 0);
        titleText.setLayoutParams(titleParams);
        titleText.setText(R.string.external_equipment_setting);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(20);
        titleText.setTypeface(null, Typeface.BOLD);
        
        // 요소들 조립
        titleBar.addView(backButtonLayout);
        titleBar.addView(titleText);
        
        return titleBar;
    }
    
    /**
     * TOSS FRONTCAM 섹션 생성
     */
    private LinearLayout createTossFrontCamSection() {
        // Rows are added in display order: section title, serial, mirroring, store code, business
        // number and POS number, with a light divider between each pair.
        LinearLayout tossSection = new LinearLayout(this);
        tossSection.setOrientation(LinearLayout.VERTICAL);
        tossSection.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 섹션 타이틀
        TextView sectionTitle = createSectionTitle(getString(R.string.toss_frontcam));
        tossSection.addView(sectionTitle);

        // 시리얼 번호 아이템
        View[] serialMenuItem = createMenuItemWithValue(getString(R.string.frontcam_serial), getString(R.string.no_frontcam_set));
        // The whole row is added and receives the click, while its value label is kept in a field
        // for later updates. The label first shows no_frontcam_set until loadTossFrontCamInfo
        // replaces it.
        tossSection.addView(serialMenuItem[0]);
        tv_toss_frontcam_serial_value = (TextView) serialMenuItem[1];
        frontcamSerialId = View.generateViewId();
        serialMenuItem[0].setId(frontcamSerialId);
        serialMenuItem[0].setOnClickListener(this);

        // 구분선
        View divider1 = createDivider();
        tossSection.addView(divider1);

        // 미러링 시작 아이템
        RelativeLayout mirroringMenuItem = createMenuItem("미러링 시작");
        // The mirroring row has a title only and no value label. A click on it goes straight to
        // startMirroring.
        buttonMirroringId = View.generateViewId();
        mirroringMenuItem.setId(buttonMirroringId);
        mirroringMenuItem.setOnClickListener(this);
        tossSection.addView(mirroringMenuItem);

        // 구분선
        View divider2 = createDivider();
        tossSection.addView(divider2);

        // 점포코드 아이템
        View[] storeCodeMenuItem = createMenuItemWithInput("점포코드", getString(R.string.no_frontcam_set));
        // The three numeric rows also start with no_frontcam_set as their label text. loadOptions
        // in onCreate replaces it with the stored or default value before the screen is used.
        tossSection.addView(storeCodeMenuItem[0]);
        tv_toss_frontcam_storecd_value = (TextView) storeCodeMenuItem[1];
        storeCodeItemId = View.generateViewId();
        storeCodeMenuItem[0].setId(storeCodeItemId);
        storeCodeMenuItem[0].setOnClickListener(this);

        // 구분선
        View divider3 = createDivider();
        tossSection.addView(divider3);

        // 사업자번호 아이템
        View[] businessNoMenuItem = createMenuItemWithInput("사업자번호", getString(R.string.no_frontcam_set));
        tossSection.addView(businessNoMenuItem[0]);
        tv_toss_frontcam_businessno_value = (TextView) businessNoMenuItem[1];
        businessNoItemId = View.generateViewId();
        businessNoMenuItem[0].setId(businessNoItemId);
        businessNoMenuItem[0].setOnClickListener(this);

        // 구분선
        View divider4 = createDivider();
        tossSection.addView(divider4);

        // 포스번호 아이템
        View[] posCdMenuItem = createMenuItemWithInput("포스번호", getString(R.string.no_frontcam_set));
        tossSection.addView(posCdMenuItem[0]);
        tv_toss_frontcam_poscd_value = (TextView) posCdMenuItem[1];
        posCdItemId = View.generateViewId();
        posCdMenuItem[0].setId(posCdItemId);
        posCdMenuItem[0].setOnClickListener(this);

        return tossSection;
    }
    
    /**
     * 섹션 타이틀 생성
     */
    private TextView createSectionTitle(String title) {
        TextView sectionTitle = new TextView(this);
        sectionTitle.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        sectionTitle.setText(title);
        sectionTitle.setTextSize(16);
        // The section title uses fixed hex colours rather than colour resources, unlike the value
        // labels.
        sectionTitle.setTextColor(Color.parseColor("#0066CC"));
        sectionTitle.setTypeface(null, Typeface.BOLD);
        sectionTitle.setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(10));
        sectionTitle.setBackgroundColor(Color.parseColor("#F5F5F5"));
        
        return sectionTitle;
    }
    
    /**
     * 메뉴 아이템 생성
     */
    private RelativeLayout createMenuItem(String title) {
        // A plain row has a fixed 60dp height. The value rows instead wrap their two stacked
        // lines.
        RelativeLayout menuItem = new RelativeLayout(this);
        menuItem.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(60)));
        menuItem.setClickable(true);
        menuItem.setFocusable(true);
        
        // 타이틀
        TextView titleText = new TextView(this);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleParams.setMargins(dpToPx(10), 0, 0, 0);
        titleText.setLayoutParams(titleParams);
        titleText.setText(title);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(16);
        
        menuItem.addView(titleText);
        
        return menuItem;
    }
    
    /**
     * 값이 있는 메뉴 아이템 생성
     * @return [0]=menuItem, [1]=valueText
     */
    private View[] createMenuItemWithValue(String title, String value) {
        // The title gets a generated id because the value label's BELOW rule needs a sibling id.
        // Without it, RelativeLayout would draw both texts at the top-left corner, overlapping.
        // Callers rely on the array order: index 0 is the row to add and listen on, index 1 is the
        // label to update.
        RelativeLayout menuItem = new RelativeLayout(this);
        menuItem.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        menuItem.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

        // 타이틀
        TextView titleText = new TextView(this);
        int titleId = View.generateViewId();
        titleText.setId(titleId);
        titleText.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        titleText.setText(title);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(15);

        // 값 텍스트 (파란색)
        TextView valueText = new TextView(this);
        RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        valueParams.addRule(RelativeLayout.BELOW, titleId);
        valueText.setLayoutParams(valueParams);
        valueText.setText(value);
        valueText.setTextColor(Color.parseColor(getString(R.color.spc_blue)));
        valueText.setTextSize(12);
        valueText.setTypeface(null, Typeface.BOLD);

        menuItem.addView(titleText);
        menuItem.addView(valueText);

        return new View[] { menuItem, valueText };
    }
    
    /**
     * 입력 가능한 값이 있는 메뉴 아이템 생성
     * @return [0]=menuItem, [1]=valueText
     */
    private View[] createMenuItemWithInput(String title, String hint) {
        // Same two-line layout as createMenuItemWithValue. The hint only becomes the label's first
        // text; editing happens later in showEditDialog, opened from onClick.
        RelativeLayout menuItem = new RelativeLayout(this);
        menuItem.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        menuItem.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

        // 타이틀
        TextView titleText = new TextView(this);
        int titleId = View.generateViewId();
        titleText.setId(titleId);
        titleText.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        titleText.setText(title);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(15);

        // 값 텍스트 (파란색)
        TextView valueText = new TextView(this);
        RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        valueParams.addRule(RelativeLayout.BELOW, titleId);
        valueText.setLayoutParams(valueParams);
        valueText.setText(hint);
        valueText.setTextColor(Color.parseColor(getString(R.color.spc_blue)));
        valueText.setTextSize(12);
        valueText.setTypeface(null, Typeface.BOLD);

        menuItem.addView(titleText);
        menuItem.addView(valueText);
        menuItem.setClickable(true);

        return new View[] { menuItem, valueText };
    }
    
    /**
     * 구분선 생성
     */
    private View createTitleDivider() {
        // The title divider is black, while the dividers between rows in createDivider are light
        // gray; both are 1dp tall.
        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1)));
        divider.setBackgroundColor(Color.parseColor(getString(R.color.black)));

        return divider;
    }

    private View createDivider() {
        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1)));
        divider.setBackgroundColor(Color.parseColor(getString(R.color.light_gray)));

        return divider;
    }
    
    /**
     * DP를 픽셀로 변환
     */
    private int dpToPx(int dp) {
        // The result is rounded to the nearest pixel. For example, 70dp at density 2.0 gives 140,
        // and 1dp at density 1.5 gives Math.round(1.5) = 2.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * 옵션 값 로드
     */
    private void loadOptions() {
        // TOSS FRONTCAM 정보 로드
        loadTossFrontCamInfo();
    }

    /**
     * TOSS FRONTCAM 정보 로드
     */
    private void loadTossFrontCamInfo() {
        // SpcnIni에서 저장된 값 읽기
        String frontcamSerial = SpcnIni.read("CONFIG", "TOSS_FRONTCAM_SERIAL");
        // The serial is read with no default and may come back null or empty. The other three fall
        // back to zero strings whose lengths (10, 5, 2) match the exact lengths the edit dialogs
        // accept and the defaults passed in onClick.
        String frontcamBusinessNo = SpcnIni.read("CONFIG", "TOSS_FRONTCAM_BUSINESSNO", "0000000000");
        String frontcamStoreCode = SpcnIni.read("CONFIG", "TOSS_FRONTCAM_STORECD", "00000");
        String frontcamPosCd = SpcnIni.read("CONFIG", "TOSS_FRONTCAM_POSCD", "00");

        // 등록된 기기 여부에 따라 시리얼만 표시
        if (frontcamSerial == null || frontcamSerial.isEmpty()) {
            // A null or empty serial shows the no_frontcam_set text. An empty serial is what the
            // device list's cancel path writes.
            tv_toss_frontcam_serial_value.setText(getString(R.string.no_frontcam_set));
        } else {
            tv_toss_frontcam_serial_value.setText(frontcamSerial);
        }
        
        // 기본값 또는 저장된 값 표시 (사업자번호, 점포코드는 항상 표시)
        tv_toss_frontcam_businessno_value.setText(frontcamBusinessNo);
        // The other three labels always show a value, either the stored one or the default read
        // above.
        tv_toss_frontcam_storecd_value.setText(frontcamStoreCode);
        tv_toss_frontcam_poscd_value.setText(frontcamPosCd);
    }

    @Override
    public void onClick(View v) {
        // The ids are checked in turn; a view whose id matches none of the fields is ignored.
        int viewId = v.getId();

        // 뒤로가기 버튼
        if (viewId == backBtnId) {
            doFinish();
        }
        // 시리얼번호 클릭 - 프론트캠 검색
        else if (viewId == frontcamSerialId) {
            searchTossFrontCam();
        }
        // 미러링 시작 버튼
        else if (viewId == buttonMirroringId) {
            // 미러링 시작
            startMirroring();
        }
        // 점포코드 클릭
        else if (viewId == storeCodeItemId) {
            // Each numeric row passes its CONFIG key, the same default that loadTossFrontCamInfo
            // uses, and an IntRange with equal bounds, so only that exact length is accepted. Here
            // 5..5 accepts five characters and nothing else.
            showEditDialog("점포코드", "TOSS_FRONTCAM_STORECD", "00000",
                    InputType.TYPE_CLASS_NUMBER, new IntRange(5, 5), "점포코드 5자리 입력");
        }
        // 사업자번호 클릭
        else if (viewId == businessNoItemId) {
            showEditDialog("사업자번호", "TOSS_FRONTCAM_BUSINESSNO", "0000000000",
                    InputType.TYPE_CLASS_NUMBER, new IntRange(10, 10), "사업자번호 10자리 입력");
        }
        // 포스번호 클릭
        else if (viewId == posCdItemId) {
            showEditDialog("포스번호", "TOSS_FRONTCAM_POSCD", "00",
                    InputType.TYPE_CLASS_NUMBER, new IntRange(2, 2), "포스번호 2자리 입력");
        }
    }

    /**
     * 미러링 시작 - o2vcat URI 호출
     */
    private void startMirroring() {
        try {
            String url = "o2vcat://" + GlobalVariable.URI_FUNC_ID_TOSS_FRONTCAM_MIRRORING;
            String params = "?call_type=" + URLEncoder.encode("1", "UTF-8");

            // The URI is handed to whatever activity handles ACTION_VIEW for it. If none does,
            // startActivity throws ActivityNotFoundException, which the catch logs instead of
            // crashing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + params)));
        } catch (Exception ex) {
            CommonUtil.WriteLogException(ex);
        }
    }

    /**
     * 편집 다이얼로그 표시
     */
    private void showEditDialog(final String title, final String iniKey, final String defaultValue,
                                final int inputType, final IntRange lengthRange, final String hint) {
        // SpcnIni에서 저장된 값 읽기
        String currentValue = SpcnIni.read("CONFIG", iniKey, defaultValue);

        // CommonEditDialog 생성 및 표시
        CommonEditDialog dialog = new CommonEditDialog(
                mContext,
                title,
                currentValue,
                inputType,
                hint
        ) {
            // Only the input's length is checked. Store code "12345" passes 5..5, is written to
            // CONFIG, all labels are reloaded and the dialog closes. "1234" shows a toast and
            // leaves the dialog open so the user can correct it.
            @Override
            public void onOkButtonClick(String text) {
                // 입력값 검증 (길이)
                if (lengthRange.contains(text.length())) {
                    // SpcnIni에 저장
                    SpcnIni.write("CONFIG", iniKey, text);

                    // UI 갱신
                    loadTossFrontCamInfo();

                    // 다이얼로그 닫기
                    dismiss();
                } else {
                    // The outer mContext is named explicitly because inside this anonymous dialog
                    // subclass, this refers to the dialog rather than the activity.
                    Toast.makeText(ExternalEquipmentActivity.this.mContext, "입력 범위를 확인하세요", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCloseButtonClick() {
                // Closing discards the typed text; nothing is written and the labels keep their
                // values.
                dismiss();
            }
        };

        dialog.show();
    }

    /**
     * 토스프론트캠 검색 (RxJava 사용)
     */
    private void searchTossFrontCam() {
        // A search shows a progress dialog, runs the device lookup with a 5000 limit, and lists
        // the results for selection. Both outcome callbacks close the progress dialog first.
        Log.d(TAG, "프론트캠 검색 시작");

        // 프로그레스 다이얼로그 표시
        CommonUtil.showProgressDialog(mContext);
        // The progress message is replaced with the searching text right after the dialog is
        // shown.
        CommonUtil.updateProgressDialogMessage(getString(R.string.frontcam_searching));

        // RxJava를 사용한 기기 검색 (5초 제한)
        Disposable disposable = TossFrontCamUtil.findFrontCamDevicesRx(mContext, 5000)
            .subscribe(
                // onSuccess
                devices -> {
                    // On success, the found devices go to the selection dialog. The count is
                    // logged so an empty result is visible in the log.
                    Log.d(TAG, "프론트캠 검색 완료: " + devices.length + "개 발견");
                    CommonUtil.closeProgressDialog();

                    // 검색 결과 표시
                    showDeviceSelectionDialog(devices);
                },
                // onError (Consumer<Throwable> 사용)
                error -> {
                    // On failure, the not-found text is shown together with the throwable's own
                    // message.
                    Log.e(TAG, "프론트캠 검색 실패", error);
                    CommonUtil.closeProgressDialog();
                    CommonUtil.showErrorDialog(mContext,
                        getString(R.string.frontcam_not_found) + "\n\n오류: " + error.getMessage());
                }
            );

        // Keeping the subscription lets onDestroy cancel a search still running, so its callbacks
        // do not open dialogs for a finished screen.
        compositeDisposable.add(disposable);
    }

    /**
     * 장비 선택 다이얼로그
     */
    private void showDeviceSelectionDialog(FrontCamInfo[] devices) {
        // 기기 목록을 텍스트로 변환
        String[] deviceNames = Arrays.stream(devices)
            .map(device -> String.format("IP: %s\nS/N: %s",
                device.getIpAddress(),
                device.getSerialNumber()))
            .toArray(String[]::new);

        // CommonListDialog를 사용하여 목록 표시
        CommonListDialog listDialog = new CommonListDialog(
            mContext,
            getString(R.string.frontcam_select),
            deviceNames
        ) {
            // position indexes the devices array directly because deviceNames was built from
            // devices in the same order by a sequential stream map, one entry per device.
            @Override
            protected void onSelectedItem(int position) {
                // 선택된 기기로 온보딩 진행
                FrontCamInfo selectedDevice = devices[position];
                // The chosen device moves straight on to onboarding; the list dialog's own
                // dismissal is left to CommonListDialog.
                doOnboardingForSelectedDevice(selectedDevice);
            }

            // Cancelling writes an empty serial, which removes any previously registered device
            // and not only this search's result. The label then falls back to no_frontcam_set.
            @Override
            protected void onCancelled() {
                // 취소 시 저장된 시리얼 번호 초기화 후 다시 로드
                saveTossFrontCamInfo("", "");
                loadTossFrontCamInfo();
            }
        };

        listDialog.show();
    }

    /**
     * 선택된 기기에 대한 온보딩 수행 (RxJava 사용)
     */
    private void doOnboardingForSelectedDevice(FrontCamInfo selectedDevice) {
        // Onboarding follows the same pattern as the search: show progress, subscribe, close
        // progress in both outcomes, and keep the subscription for onDestroy.
        Log.d(TAG, "온보딩 시작 - IP: " + selectedDevice.getIpAddress());

        // 프로그레스 다이얼로그 표시
        CommonUtil.showProgressDialog(mContext);
        CommonUtil.updateProgressDialogMessage("기기 온보딩 중...");

        Disposable disposable = TossFrontCamUtil.doOnboardingRx(selectedDevice)
            .subscribe(
                // onSuccess
                onboardingInfo -> {
                    // The serial saved is the one reported by the onboarding result, not the one
                    // from the scan list. The labels are reloaded before the summary dialog
                    // appears, so the screen already shows the new serial behind it.
                    Log.d(TAG, "온보딩 성공: " + onboardingInfo.serialNumber);
                    CommonUtil.closeProgressDialog();

                    // 온보딩 성공 - 시리얼 번호 저장
                    saveTossFrontCamInfo(selectedDevice.getIpAddress(), onboardingInfo.serialNumber);

                    // UI 갱신
                    loadTossFrontCamInfo();

                    // 온보딩 결과 다이얼로그 표시
                    String message = String.format(
                        "온보딩 성공!\n\nIP: %s\nS/N: %s\nOS: %s\nApp: %s\nFW: %s\n공개키: %s",
                        selectedDevice.getIpAddress(),
                        onboardingInfo.serialNumber,
                        onboardingInfo.osVersion,
                        onboardingInfo.appVersion,
                        onboardingInfo.firmwareVersion,
                        onboardingInfo.hasPublicKey ? "보유" : "미보유"
                    );

                    // The summary lists IP, serial, OS, app and firmware versions, and reports the
                    // public key only as present or absent.
                    CommonUtil.showAlertDialog(mContext, "온보딩 완료", message);
                },
                // onError (Consumer<Throwable> 사용)
                error -> {
                    Log.e(TAG, "온보딩 실패", error);
                    CommonUtil.closeProgressDialog();

                    String errorMsg;
                    // The library's own exception type carries an error code, which is shown next
                    // to its message. Any other throwable shows its message only.
                    if (error instanceof TossFrontCamException) {
                        TossFrontCamException tossError = (TossFrontCamException) error;
                        errorMsg = "온보딩 실패\n\n코드: " + tossError.getErrorCode() +
                                  "\n메시지: " + tossError.getMessage();
                    } else {
                        errorMsg = "온보딩 실패\n\n오류: " + error.getMessage();
                    }

                    CommonUtil.showErrorDialog(mContext, errorMsg);
                }
            );

        // Added to the same container as the search subscription, so one clear in onDestroy covers
        // both.
        compositeDisposable.add(disposable);
    }

    /**
     * TOSS FRONTCAM 정보 저장 (시리얼 번호만 저장)
     */
    private void saveTossFrontCamInfo(String ip, String serialNumber) {
        // Only the serial is persisted. An empty string means no registered device, which
        // loadTossFrontCamInfo shows as no_frontcam_set.
        SpcnIni.write("CONFIG", "TOSS_FRONTCAM_SERIAL", serialNumber);
    }

    /**
     * Activity 종료
     */
    private void doFinish() {
        // RESULT_OK is returned on every exit path, both the back button and system back, whether
        // or not anything was changed.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set first: one set after finish() no longer reaches the caller.
        doFinish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // clear disposes any pending search or onboarding subscription while leaving the container
        // itself usable. It runs before the superclass call so that no callback reaches dialogs
        // during teardown.
        Log.d(TAG, "Activity 종료 - CompositeDisposable 정리");
        // Clear all disposables to prevent memory leaks
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.clear();
        }
        super.onDestroy();
    }
}
