/*
 * Holds the request parameter names that AdLoader.buildParams uses, assigned in the static block,
 * together with the default notice type and sandbox credentials decrypted when the class is first
 * initialized. The key fields are public, static and not final, so any code can reassign them and
 * change the names sent in later requests.
 */
package com.bralavo.ad.loader;

import com.bralavo.ad.util.CryptoUtils;

public final class RequestKeys
{
    public static String KEY_STATUS;
    public static String KEY_DATA;

    public static String ENCODED_VALUE_ONE = "ooSFb74GzKs5TrU/LAXN9y7hV1qdJpDcwCTQtupAMvnYCiH7zNPwFFS5190j 2u5b";

    public static String ENCODED_VALUE_TWO = "ooSFb74GzKs5TrU/LAXN96z6pGSZ7T2xFsW8cXFwkvY=";

    public static int RESERVED_INT = 0;

    /**
     * Read by each AdLoader constructor; a value above 0 adds the noticetype parameter to that
     * loader's requests.
     */
    public static int defaultNoticeType = 1;

    public static int RESERVED_INT_TWO;
    public static String KEY_APP_ID;
    public static String KEY_LFQ;
    public static String KEY_PLACEMENT_ID;
    public static String KEY_CODE;
    public static String KEY_AD_CATEGORY;
    public static String KEY_REQUEST_NUM;
    public static String KEY_AD_NUM;
    public static String KEY_NOTICE_TYPE;
    public static String KEY_PAGE_SIZE;
    public static String KEY_REMOVE_ADS;
    public static String KEY_INS_ADS;
    public static String KEY_VBID;
    public static String KEY_OFFSET;
    public static String KEY_ONLY_IM;

    public static final String DECRYPTED_VALUE = CryptoUtils.decrypt("dP1iMdyAYXF1VsmmO8mhmw==");

    /**
     * Used instead of the AppConfig credentials when an AdLoader is built with sandbox set to
     * true.
     */
    public static String SANDBOX_APP_ID = CryptoUtils.decrypt("uCHmbk6UKpj8Dk3JoMcvrw==");

    public static String SANDBOX_APP_KEY = CryptoUtils.decrypt("DPLYpv9lT68DMCGNtlpuoWimA8HeYnN4AyaHtpy2psFGM2KeLCA8/HWse1Xp KjRV");


    /**
     * 广告ID
     */
    public static String KEY_ADS_ID;
    public static String KEY_FORMAT;

    public static String KEY_POWER;

    public static String KEY_REQ_TYPE;
    public static String KEY_SCENARIO;

    public static String KEY_PRE_PID;

    /**
     * Static initializers run in textual order, so the decrypted fields above are set before these
     * key names are assigned.
     */
    static
    {
        KEY_STATUS = "status";
        KEY_DATA = "data";
        KEY_APP_ID = "appid";
        KEY_LFQ = "lfq";
        KEY_PLACEMENT_ID = "placement_id";
        KEY_CODE = "code";
        KEY_AD_CATEGORY = "ad_cat";
        KEY_REQUEST_NUM = "r_num";
        KEY_AD_NUM = "n_num";
        KEY_NOTICE_TYPE = "noticetype";
        KEY_PAGE_SIZE = "p_size";
        KEY_REMOVE_ADS = "removeads";
        KEY_INS_ADS = "ins_ads";
        KEY_VBID = "vbid";
        KEY_OFFSET = "offset";
        KEY_ONLY_IM = "only_im";
        KEY_ADS_ID = "ads_id";
        KEY_FORMAT = "fomat";
        KEY_POWER = "power";
        KEY_REQ_TYPE = "req_type";
        KEY_SCENARIO = "scenario";

        KEY_PRE_PID = "pre_pid";
    }
}
