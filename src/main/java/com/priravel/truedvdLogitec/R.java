package com.priravel.truedvdLogitec;

public final class R {

    public static final class attr {
        public static final int metaButtonBarButtonStyle = 2130771968;
        public static final int metaButtonBarStyle = 2130771969;
    }

    public static final class drawable {
        public static final int buy_btn = 2130903040;
        public static final int iab_169 = 2130903041;
        public static final int iab_43 = 2130903042;
        public static final int ic_about_btn1 = 2130903043;
        public static final int ic_angle = 2130903044;
        public static final int ic_audio = 2130903045;
        public static final int ic_btn2 = 2130903046;
        public static final int ic_bwdjump = 2130903047;
        public static final int ic_cardboard_disable = 2130903048;
        public static final int ic_cardboard_enable0 = 2130903049;
        public static final int ic_cardboard_enable1 = 2130903050;
        public static final int ic_checkbox = 2130903051;
        public static final int ic_dvdusb = 2130903052;
        public static final int ic_dvdwifi = 2130903053;
        public static final int ic_fwdjump = 2130903054;
        public static final int ic_launcher = 2130903055;
        public static final int ic_logo = 2130903056;
        public static final int ic_logo_43 = 2130903057;
        public static final int ic_manual_btn1 = 2130903058;
        public static final int ic_menu = 2130903059;
        public static final int ic_next = 2130903060;
        public static final int ic_pause = 2130903061;
        public static final int ic_play = 2130903062;
        public static final int ic_prev = 2130903063;
        public static final int ic_purchase_btn1 = 2130903064;
        public static final int ic_search = 2130903065;
        public static final int ic_search_btn1 = 2130903066;
        public static final int ic_seeker = 2130903067;
        public static final int ic_subtitle = 2130903068;
        public static final int ic_uncheckbox = 2130903069;
        public static final int ic_uopnotallowed = 2130903070;
        public static final int restore_btn = 2130903071;
        public static final int rmctrl_bg = 2130903072;
        public static final int rmctrl_downbtn = 2130903073;
        public static final int rmctrl_leftbtn = 2130903074;
        public static final int rmctrl_okbtn = 2130903075;
        public static final int rmctrl_rightbtn = 2130903076;
        public static final int rmctrl_upbtn = 2130903077;
        public static final int seekbar_style = 2130903078;
    }

    public static final class id {
        public static final int DolbyLicense = 2130968576;
        public static final int OuterContainer = 2130968577;
        public static final int ViewSearch = 2130968578;
        public static final int Viewlogo = 2130968579;
        public static final int aboutBtnL = 2130968580;
        public static final int aboutBtnR = 2130968581;
        public static final int aboutTxtView = 2130968582;
        public static final int adContainer = 2130968583;
        public static final int adcontainer = 2130968584;
        public static final int adoBtn = 2130968585;
        public static final int angleBtn = 2130968586;
        public static final int btn_OK = 2130968587;
        public static final int bwdJumpBtn = 2130968588;
        public static final int cardboardBtn = 2130968589;
        public static final int cardboardRdoBtn4_5Inch = 2130968590;
        public static final int cardboardRdoBtn5_0Inch = 2130968591;
        public static final int cardboardRdoBtn5_5Inch = 2130968592;
        public static final int cardboardRdoBtnCorrectDistortion = 2130968593;
        public static final int cardboardRdoBtnDisable = 2130968594;
        public static final int chkbox = 2130968595;
        public static final int controlPanel = 2130968596;
        public static final int custWebView = 2130968597;
        public static final int device = 2130968598;
        public static final int displaySizeType = 2130968599;
        public static final int durationTime = 2130968600;
        public static final int elapseTime = 2130968601;
        public static final int frame_containerUSB = 2130968602;
        public static final int frame_containerWifi = 2130968603;
        public static final int fwdJumpBtn = 2130968604;
        public static final int iabBtnContainer = 2130968605;
        public static final int iabBtnL = 2130968606;
        public static final int iabBtnR = 2130968607;
        public static final int imageView1 = 2130968608;
        public static final int img = 2130968609;
        public static final int listViewAboutUSB = 2130968610;
        public static final int listViewAboutWifi = 2130968611;
        public static final int listViewUSB = 2130968612;
        public static final int listViewWifi = 2130968613;
        public static final int menuBtn = 2130968614;
        public static final int nextBtn = 2130968615;
        public static final int notAllowedSign = 2130968616;
        public static final int noticeText = 2130968617;
        public static final int num1 = 2130968618;
        public static final int num2 = 2130968619;
        public static final int num3 = 2130968620;
        public static final int num4 = 2130968621;
        public static final int num5 = 2130968622;
        public static final int num6 = 2130968623;
        public static final int pincode = 2130968624;
        public static final int playBtn = 2130968625;
        public static final int prevBtn = 2130968626;
        public static final int progressBar1 = 2130968627;
        public static final int progressBarUSB = 2130968628;
        public static final int progressbar = 2130968629;
        public static final int promoLayout = 2130968630;
        public static final int promoteTextView = 2130968631;
        public static final int purchaseBtn = 2130968632;
        public static final int rmctrlBtnDown = 2130968633;
        public static final int rmctrlBtnLeft = 2130968634;
        public static final int rmctrlBtnOK = 2130968635;
        public static final int rmctrlBtnRight = 2130968636;
        public static final int rmctrlBtnUp = 2130968637;
        public static final int rmctrlPane = 2130968638;
        public static final int searchBtnL = 2130968639;
        public static final int searchBtnR = 2130968640;
        public static final int spicBtn = 2130968641;
        public static final int swipe_containerUSB = 2130968642;
        public static final int swipe_containerWifi = 2130968643;
        public static final int textView1 = 2130968644;
        public static final int url = 2130968645;
        public static final int userGuideTxtView = 2130968646;
        public static final int videoSurface = 2130968647;
    }

    public static final class color {
        public static final int black_overlay = 2130837504;
        public static final int translucent01 = 2130837505;
    }

    public static final class layout {
        public static final int about_view = 2131034112;
        public static final int activity_usb = 2131034113;
        public static final int activity_wifi = 2131034114;
        public static final int activitywebviewlayout = 2131034115;
        public static final int affichageitem = 2131034116;
        public static final int auth_view = 2131034117;
        public static final int auth_view2 = 2131034118;
        public static final int cardboard_option = 2131034119;
        public static final int iab_view = 2131034120;
        public static final int iab_view2 = 2131034121;
        public static final int iab_view3 = 2131034122;
        public static final int notice_view = 2131034123;
        public static final int play_view = 2131034124;
        public static final int prepare_view = 2131034125;
        public static final int start_view = 2131034126;
        public static final int userguide_view = 2131034127;
    }

    public static final class string {
        public static final int aboutLabel = 2131099648;
        public static final int aboutMsg = 2131099649;
        public static final int aboutTitle = 2131099650;
        public static final int alreadyPremium = 2131099651;
        public static final int angleDialogTitle = 2131099652;
        public static final int angleNumberMsg = 2131099653;
        public static final int appInTrialMsg = 2131099654;
        public static final int app_name = 2131099655;
        public static final int audioDialogTitle = 2131099656;
        public static final int audioTrackMsg = 2131099657;
        public static final int batteryCheckBox = 2131099658;
        public static final int batteryMgs = 2131099659;
        public static final int batteryOK = 2131099660;
        public static final int batteryPoor = 2131099661;
        public static final int batteryTitle = 2131099662;
        public static final int bigMsg = 2131099663;
        public static final int buyAndRestoreLabel = 2131099664;
        public static final int cannotChangeRegionMsg1 = 2131099665;
        public static final int cannotChangeRegionMsg2 = 2131099666;
        public static final int cardboard4_5Inch = 2131099667;
        public static final int cardboard5_0Inch = 2131099668;
        public static final int cardboard5_5Inch = 2131099669;
        public static final int cardboardDialogTitle = 2131099670;
        public static final int cardboardDisable = 2131099671;
        public static final int cardboardDistortionCorrection = 2131099672;
        public static final int cardboardNotification = 2131099673;
        public static final int changeModeFailedDlgMsg = 2131099674;
        public static final int closedCaptionMsg = 2131099675;
        public static final int confirmationDlgTitle = 2131099676;
        public static final int continueFromLastPosMsg = 2131099677;
        public static final int currentMsg = 2131099678;
        public static final int detectBookmarksMsg = 2131099679;
        public static final int directorCommentMsg = 2131099680;
        public static final int disableMsg = 2131099681;
        public static final int discEjectMsg = 2131099682;
        public static final int dolbyLic = 2131099683;
        public static final int driveVidPidMismatchMsg = 2131099684;
        public static final int errorTitle = 2131099685;
        public static final int fwBtn = 2131099686;
        public static final int fwNo = 2131099687;
        public static final int fwNotice = 2131099688;
        public static final int fwOK = 2131099689;
        public static final int fwTitle = 2131099690;
        public static final int iabBadResponseMsg = 2131099691;
        public static final int iabGetInventoryFailMsg = 2131099692;
        public static final int iabRemoteExceptionMsg = 2131099693;
        public static final int iabSendIntentFailMsg = 2131099694;
        public static final int iabUnexpectedErrorMsg = 2131099695;
        public static final int iabUnknownErrorMsg = 2131099696;
        public static final int iabUnknownPurchaseResponseMsg = 2131099697;
        public static final int iabUserCancelledMsg = 2131099698;
        public static final int iabVerifyFailMsg = 2131099699;
        public static final int incorrectPincodeToast = 2131099700;
        public static final int inputPincodeMsg = 2131099701;
        public static final int inputSerialMsg = 2131099702;
        public static final int insertDVDMsg = 2131099703;
        public static final int insertDVDToast = 2131099704;
        public static final int insertDVDToast2 = 2131099705;
        public static final int internetNotAvailableToast = 2131099706;
        public static final int invalidSerialToast = 2131099707;
        public static final int loadingMsg = 2131099708;
        public static final int moreInfoBtn = 2131099709;
        public static final int mustUpdateFwMsg = 2131099710;
        public static final int noBtn = 2131099711;
        public static final int noServerFoundDlgMsg = 2131099712;
        public static final int noServerFoundMsg = 2131099713;
        public static final int noServerFoundToast = 2131099714;
        public static final int onlineManual = 2131099715;
        public static final int plzPlugODD = 2131099716;
        public static final int prepareView = 2131099717;
        public static final int pressAgainToast = 2131099718;
        public static final int productName = 2131099719;
        public static final int pulldownToRescan = 2131099720;
        public static final int purchaseDescription = 2131099721;
        public static final int purchaseIncompleteToast = 2131099722;
        public static final int regionChangeConfirmMsg1 = 2131099723;
        public static final int regionChangeConfirmMsg2 = 2131099724;
        public static final int regionChangeConfirmMsg3 = 2131099725;
        public static final int regionMismatchMsg1 = 2131099726;
        public static final int regionMismatchMsg2 = 2131099727;
        public static final int regionMismatchMsg3 = 2131099728;
        public static final int regionNumMsg = 2131099729;
        public static final int restartRetryMsg = 2131099730;
        public static final int retryLVL = 2131099731;
        public static final int scanningODD = 2131099732;
        public static final int search4ServersMsg = 2131099733;
        public static final int searchLabel = 2131099734;
        public static final int serverErrorMsg = 2131099735;
        public static final int serverLostMsg = 2131099736;
        public static final int serverLostToast = 2131099737;
        public static final int serverOccuppiedToast = 2131099738;
        public static final int serverSelectionTitle = 2131099739;
        public static final int skuCode = 2131099740;
        public static final int startView = 2131099741;
        public static final int stopOnExtDisp = 2131099742;
        public static final int subtitleDialogTitle = 2131099743;
        public static final int subtitleStreamMsg = 2131099744;
        public static final int thankToast1 = 2131099745;
        public static final int transactionIncompleteToast = 2131099746;
        public static final int trialExpiredMsg = 2131099747;
        public static final int trialTimebombMsg = 2131099748;
        public static final int uopNotAllowed = 2131099749;
        public static final int usbDVD = 2131099750;
        public static final int userGuide = 2131099751;
        public static final int userGuideMsg = 2131099752;
        public static final int versionMismatchToast = 2131099753;
        public static final int wifiIsNotAvailableToast = 2131099754;
        public static final int yesBtn = 2131099755;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
        public static final int ButtonBar = 2131165186;
        public static final int ButtonBarButton = 2131165187;
        public static final int FullscreenActionBarStyle = 2131165188;
        public static final int FullscreenTheme = 2131165189;
    }

    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = {R.attr.metaButtonBarButtonStyle, R.attr.metaButtonBarStyle};
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 1;
    }

    public static final class xml {
        public static final int button_bg_stroke = 2131296256;
        public static final int custom_checkbox = 2131296257;
        public static final int device_filter = 2131296258;
    }
}
