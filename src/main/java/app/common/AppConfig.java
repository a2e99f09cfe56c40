package app.common;

import java.util.HashMap;

/***
 * 앱 주요 설정값들을 static으로 관리
 *
 */
public abstract class AppConfig {

	/**
	 * Process-wide settings map, null until assigned; readers elsewhere call get on it directly
	 * and would throw NullPointerException before then. Its entries are looked up by the *Key
	 * strings below, e.g. shopNameKey and useAlertonKey in NotiAgreeDialog. The class is abstract
	 * and every field is static and non-final unless marked, so any code can reassign these values
	 * at runtime.
	 */
	public static HashMap<String, String> params;
	
	/**
	 * Both flags start false until some code sets them.
	 */
	public static boolean debugFlag;
	public static boolean testFlag;

    /**
     * These arrays are mutable; reassigning an element changes the name for every reader.
     */
    public static String[] notiMenuNames = {"알림수신","회원정보수정"}; //각 메뉴명
    public static String[] reviewMenuNames = {"간편리뷰작성","간편배송조회"}; //각 메뉴명
    public static String[] shopMenuNames = {"쇼핑몰 알림 메세지 보기"}; //각 메뉴명

	public static String appName = "chsbd"; //별칭
	/**
	 * Compares two literals, so this is fixed when the class loads; assigning appName later does
	 * not change it.
	 */
	public static final boolean isSpecialShopBuild = "chsbd".equals("jogunshop")?true:false; //jogunshop 해당 여부

	public static  String appCode = "chsbd";
	/**
	 * homeUrl and homeUrlSecure end with '/', and homeHost is the same host with no scheme or
	 * slash. Keep all three in step when the shop domain changes.
	 */
	public static  String homeUrl = "http://www.shop.example/"; //쇼핑몰 도메인 http
	public static  String homeUrlSecure = "https://www.shop.example/"; //쇼핑몰 도메인 https
	public static  String homeHost = "www.shop.example";
	public static  int startMode = 0; //실행모드
	/**
	 * Held as a String, not an int, so callers parse it before doing arithmetic.
	 */
	public static  String pushCount = "0"; //푸시 카운트
	public static  String appInfoUrl = "http://api.platform.example/appinfo/list.html"; //앱 정보 조회 API

	public static String gcmSenderId = "YOUR_GCM_SENDER_ID"; //push token 발급을 위한 sender ID
	/**
	 * The sender and the receiver of this broadcast must use this exact string, or the receiver
	 * never matches it.
	 */
	public static String pushReceivedAction = "com.quavalio.powerapp.chsbd.noti.RECEIVED"; //푸시 수신 시 broadcast action name
	/**
	 * A bare host with no scheme, unlike homeUrl.
	 */
	public static  String platformHost = "www.platform.example";

	/**
	 * The string values of these key fields must match the names used in the settings data
	 * exactly. Renaming a Java field is harmless, but changing its string breaks every lookup that
	 * uses it.
	 */
	public static String barcodeKey = "bacode"; //권한 체크용 value가 저장된 key값
	public static String reviewKey = "review"; //권한 체크용 value가 저장된 key값
	public static String pushColorKey = "pushcolor"; //푸시팝업 컬러
	public static String applyDayKey = "apply_day"; //푸시팝업 관리자페이지 옵션
	public static String popupKey = "popup"; //푸시팝업 사용(팝업창)
	public static String popupImageKey = "popup_image"; //푸시팝업 이미지
	public static String popupLinkKey = "popup_link"; //푸시팝업 링크
	
	public static String introAndroidKey = "intro_android";
	public static String useIntroImageKey = "use_intro_image"; // 인트로 이미지 사용여부
	public static String pushBenefitKey = "push_benefit";
	public static String invitationBenefitKey = "invitation_benefit";
	
	public static String isInvitationKey = "is_invitation";
	public static String serverKey = "server";
	public static String isJoinKey = "is_join";
	
	public static String backPathKey = "back_path"; //뒤로가기 버튼 연결 path
	public static String forwardPathKey = "forward_path"; //앞으로 가기 버튼 연결 path
	public static String deliveryPathKey = "delivery_path"; //배송조회 버튼 연결 path
	public static String invitePathKey = "invite_path"; //추천인 버튼 연결 path
	public static String reviewPathKey = "review_path"; //상품후기 버튼 연결 path
	public static String pushPathKey = "push_path"; //푸시받기 버튼 연결 path
	public static String menuPathKey = "menu_path"; //메뉴 버튼 연결 path
	public static String passwordRuleKey = "password_rule";
	public static String updateDateKey = "update_date";
	
	public static String homePathKey = "home_path"; //홈 버튼 연결 path
	public static String categoryPathKey = "category_path"; //카테고리 버튼 연결 path 
	public static String myPagePathKey = "mypage_path"; //마이페이지 버튼 연결 path
	public static String basketPathKey = "basket_path"; //장바구니 버튼 연결 path
	
	public static String useBackBtnKey = "use_back_btn"; //뒤로가기 버튼 표시 사용여부
	public static String useForwardBtnKey = "use_forward_btn"; //앞으로가기 버튼 표시 사용여부
	public static String useHomeBtnKey = "use_home_btn"; //홈 버튼 표시 사용여부
	public static String useCategoryBtnKey = "use_category_btn"; //카테고리 버튼 표시 사용여부
	public static String useMypageBtnKey = "use_mypage_btn"; //마이페이지 버튼 표시 사용여부
	public static String useBasketBtnKey = "use_basket_btn"; //장바구니 버튼 표시 사용여부
	public static String useDeliveryBtnKey = "use_delivery_btn"; //배송조회 버튼 표시 사용여부
	public static String useInviteBtnKey = "use_invite_btn"; //추천인 버튼 표시 사용여부
	public static String useReviewBtnKey = "use_review_btn"; //상품후기 버튼 표시 사용여부
	public static String usePushBtnKey = "use_push_btn"; //푸시받기 버튼 표시 사용여부
	public static String useMenuBtnKey = "use_menu_btn"; //메뉴 버튼 표시 사용여부

	public static String endDateKey = "enddate";
	public static String authTypeKey = "auth_type";
	public static String menuColorKey = "menu_color"; //메뉴 색상
	public static String shopNameKey = "shopname"; //쇼핑몰 이름
	public static String androidVersionKey = "android_version";
	public static String freeShopKey = "free_shop";
	public static String useJoinKey = "use_join"; //회원가입 사용 유무
	public static String useInvitationKey = "use_invitation"; //초대코드 사용 유무
	public static String emptyValue = ""; //빈 값

	public static String pushAgreeKey = "push_agree"; //푸시 수신 동의 여부
	
	public static String boardUploadHost = "boardupload.platform.example"; //게시판 이미지 업로드 서버
	
	public static String useSimpleJoinKey = "use_simple_join";
	
	public static String useCustomMenuBtnKey = "use_custom_menu_btn";
	public static String useOfflinePushKey = "use_offline_push"; //오프라인 푸시 여부
	
	//커스텀 메뉴 버튼 표시 사용여부
	public static String useCustomMenu1BtnKey = "use_custom_menu_1_btn";
	public static String useCustomMenu2BtnKey = "use_custom_menu_2_btn";
	public static String useCustomMenu3BtnKey = "use_custom_menu_3_btn";	
	public static String useCustomMenu4BtnKey = "use_custom_menu_4_btn";
	public static String useCustomMenu5BtnKey = "use_custom_menu_5_btn";
	public static String useCustomMenu6BtnKey = "use_custom_menu_6_btn";	
	public static String useCustomMenu7BtnKey = "use_custom_menu_7_btn";	
	public static String useCustomMenu8BtnKey = "use_custom_menu_8_btn";	
	public static String useCustomMenu9BtnKey = "use_custom_menu_9_btn";	
	public static String useCustomMenu10BtnKey = "use_custom_menu_10_btn";	
	
	public static String custom1NameKey = "custom_1_name";
	public static String custom2NameKey = "custom_2_name";
	public static String custom3NameKey = "custom_3_name";
	public static String custom4NameKey = "custom_4_name";
	public static String custom5NameKey = "custom_5_name";
	public static String custom6NameKey = "custom_6_name";
	public static String custom7NameKey = "custom_7_name";
	public static String custom8NameKey = "custom_8_name";
	public static String custom9NameKey = "custom_9_name";
	public static String custom10NameKey = "custom_10_name";
	
	public static String custom1LinkKey = "custom_1_link";
	public static String custom2LinkKey = "custom_2_link";
	public static String custom3LinkKey = "custom_3_link";
	public static String custom4LinkKey = "custom_4_link";
	public static String custom5LinkKey = "custom_5_link";
	public static String custom6LinkKey = "custom_6_link";
	public static String custom7LinkKey = "custom_7_link";
	public static String custom8LinkKey = "custom_8_link";
	public static String custom9LinkKey = "custom_9_link";
	public static String custom10LinkKey = "custom_10_link";
		
	/**
	 * Spelled "custom_menu_N_path", unlike custom1PathKey's "customN_path". The two families point
	 * at different entries and are not interchangeable.
	 */
	public static String customMenu1PathKey = "custom_menu_1_path"; //커스텀 메뉴 버튼 연결 path
	public static String customMenu2PathKey = "custom_menu_2_path";
	public static String customMenu3PathKey = "custom_menu_3_path";
	public static String customMenu4PathKey = "custom_menu_4_path";
	public static String customMenu5PathKey = "custom_menu_5_path";
	public static String customMenu6PathKey = "custom_menu_6_path";
	public static String customMenu7PathKey = "custom_menu_7_path";
	public static String customMenu8PathKey = "custom_menu_8_path";
	public static String customMenu9PathKey = "custom_menu_9_path";
	public static String customMenu10PathKey = "custom_menu_10_path";
	
	//SNS 버튼 표시 사용여부
	public static String snsFacebookKey = "sns_facebook";
	public static String snsNaverKey = "sns_naver";
	public static String snsKakaoKey = "sns_kakao";
	
	public static String useRefreshBtnKey = "use_refresh_btn"; //새로고침 버튼 표시여부
	public static String refreshPathKey = "refresh_path"; //새로고침 path
	
	public static String bottomDisplayKey = "bottom_display";

	/* 스크랩 */
	public static String useScrapBtnKey = "use_scrap_btn"; //스크랩 버튼 사용여부
	public static String scrapPathKey = "scrap_path"; //스크랩 path
	
	/* 공유 */
	public static String kakaoJsKey = "kakao_js_key"; //카카오 javascript sdk key
	public static String useShareFbKey = "use_share_fb"; //페이스북 사용
	public static String useShareTwKey = "use_share_tw"; //트위터 사용
	public static String useShareKaKey = "use_share_ka"; //카카오톡 사용
	public static String useShareKsKey = "use_share_ks"; //카카오스토리 사용
	public static String useShareInKey = "use_share_in"; //인스타그램 사용
	
	public static String adultTypeKey = "adult_type"; 
	
	/* 로그 주소 */
	public static String logUrlKey = "log_url";

	/* 슬라이드메뉴 */
	public static String slideColorKey = "slide_color"; //슬라이드 메뉴 색상
	public static String menuUserInfoKey = "menu_user_info";
	public static String slideTypeKey = "slide_type"; //슬라이드 메뉴 타입
	public static String shopCategoryKey = "shop_category";
	
	//광고 링크
	public static String emptyValue2 = "";
	public static String adLinkKey = "reeket_ad";
	/**
	 * Both URLs end in an empty "domain=" query parameter, so the domain value is appended
	 * straight after "=".
	 */
	public static String adTestUrl = "http://ad-test.adservice.example/powerapp/links.html?domain=";
	public static String adUrl = "http://ad.adservice.example/powerapp/links.html?domain=";
	
	public static String useKeywordKey = "use_keyword";
	
	public static String useIntroTimeKey = "use_intro_time";
	public static String useIntroEffectKey = "use_intro_effect";
	
	public static String slideTInfoKey = "slide_T_info";
	public static String colorKey = "color";
	public static String alignKey = "align";
	
	/**
	 * A boxed Boolean. If it is ever assigned null, unboxing it into a boolean throws
	 * NullPointerException.
	 */
	public static Boolean defaultAdFlag = false;

	public static String emptyValue3 = "";
	
	public static String appVersion = "1.0.0";
	
	public static String emptyValue4 = "";
	public static String androidAuthCodeKey = "android_authcode";
	public static String useAlertonKey = "use_alerton"; //알림 팝업 사용 여부
	public static String alertonDayKey = "alerton_day";
	public static String alertonTimeKey = "alerton_time";
	public static String alertonCouponNumKey = "alerton_couponnum"; //alerton coupon number
	public static String alertonPageUrlKey = "alerton_page_url"; //alerton page url
	
	//하단메뉴 폴더
	public static String folderYnKey = "folder_yn"; //폴더 옵션 사용 여부
	/**
	 * Keys for the bottom-menu folder options, read from the same settings map as the keys above.
	 */
	public static String folderTypeKey = "folder_type"; //폴더 타입
	public static String powerappFOpenImgKey = "powerapp_f_open_img"; //폴더 오픈 이미지
	public static String powerappFCloseImgKey = "powerapp_f_close_img"; //폴더 close 이미지
	public static String folderRendingKey = "folder_rending";
	public static String folderColorKey = "folder_color"; //폴더 메뉴 배경 색상
	public static String folderOpacityKey = "folder_opacity"; //폴더 메뉴 배경 투명도
	public static String folderCustomMenuBtnKey = "folder_custom_menu_btn";
	public static String customNameKey = "custom_name";
	public static String customLinkKey = "custom_link";
	public static String customImgKey = "custom_img";
	public static String customUseKey = "custom_use";
	public static String customRankKey = "custom_rank";
	public static String snsKey = "sns";
	public static String deliveryKey = "delivery";
	public static String telKey = "tel"; //전화하기
	public static String productKey = "product";
	public static String cartFreeKey = "cartfree";
	public static String bookmarkKey = "bookmark"; //즐겨찾기
	public static String snsPathKey = "sns_path";
	/**
	 * Holds the same string as deliveryPathKey, so both fields read and write one map entry.
	 */
	public static String deliveryPathShortKey = "delivery_path";
	public static String telPathKey = "tel_path"; //전화하기 연결 path
	public static String productPathKey = "product_path";
	public static String cartFreePathKey = "cartfree_path";
	public static String bookmarkPathKey = "bookmark_path"; //즐겨찾기 연결 path
	/**
	 * Folder slots run from 1 to 14. Their path keys use "customN_path" with no underscore before
	 * the number.
	 */
	public static String custom1Key = "custom_1";
	public static String custom2Key = "custom_2";
	public static String custom3Key = "custom_3";
	public static String custom4Key = "custom_4";
	public static String custom5Key = "custom_5";
	public static String custom6Key = "custom_6";
	public static String custom7Key = "custom_7";
	public static String custom8Key = "custom_8";
	public static String custom9Key = "custom_9";
	public static String custom10Key = "custom_10";
	public static String custom11Key = "custom_11";
	public static String custom12Key = "custom_12";
	public static String custom13Key = "custom_13";
	public static String custom14Key = "custom_14";
	public static String custom1PathKey = "custom1_path";
	public static String custom2PathKey = "custom2_path";
	public static String custom3PathKey = "custom3_path";
	public static String custom4PathKey = "custom4_path";
	public static String custom5PathKey = "custom5_path";
	public static String custom6PathKey = "custom6_path";
	public static String custom7PathKey = "custom7_path";
	public static String custom8PathKey = "custom8_path";
	public static String custom9PathKey = "custom9_path";
	public static String custom10PathKey = "custom10_path";
	public static String custom11PathKey = "custom11_path";
	public static String custom12PathKey = "custom12_path";
	public static String custom13PathKey = "custom13_path";
	public static String custom14PathKey = "custom14_path";
	
	public static String appNotiClickKey = "app_noti_click";
	public static String appIconClickKey = "app_icon_click";

	public static String bottomMenuHeightKey = "bottom_menu_height"; // 하단 메뉴 height 값

	//다국어
	public static String useLangKey = "use_lang"; //언어 사용
	public static String langDetailKey = "lang_detail"; //세부 언어

	public static String useSlideMenuKey = "use_slide_menu"; //슬라이드 메뉴 사용 여부

	public static String useLimitNoImageKey = "use_limit_no_image";

	public static String serverStatus = "0"; //ConfigLoadTask가 기대하는 상태, 거부되면 "403"

	public static String pushOkBtnKey = "push_ok_btn";
	public static String winPopupPushKey = "win_popup_push";
	public static String customMenuKey = "custom_menu"; //커스텀 메뉴 이름/링크 (JSON)
	public static String introImagesKey = "intro_images"; //인트로 랜덤 이미지 (JSON 배열)
	public static String effectSlideKey = "effect_slide";
}
