/*
 * Constants for the app: the server base address, relative API and page paths, a few labels and
 * key strings, and helpers. The helpers join a path to the base, build product category paths and
 * map a membership grade to its display label. serverPath can be overridden by the "serverPath"
 * system property, which is read once when the class loads.
 */
package com.calladex.core;

public class defaultValues {
    public static final String calladex_channel = "calladex";

    public static final String serverPath = System.getProperty("serverPath", "https://www.shop.example/");
    public static final String kLoginCheckPath = "/api/check_login/";
    public static final String kLoginPath = "/api/login/";
    public static final String kMenuSetting = "/api/mega_menu/";
    public static final String kLoadWeb = "/_app_redirect/";
    public static final String kGetAppPageMessage = "/api/get_site_message/";
    public static final String kGetHomeMessage = "/home/message/";
    public static final String kGetMemberProperties = "/api/get_member_properties/";
    public static final String kGetProductConcernsList = "/api/product_concerns/";
    public static final String kGetProductRelatedBlogList = "/api/product_related_contents/";
    public static final String kGetProductFeaturesList = "/api/product_features/";
    public static final String kGetMobileBanners = "/api/mobile_banners/";
    public static final String kBonusHistory = "/api/bonus_history/";
    public static final String kRedeemGift = "/api/redeem_gift/";
    public static final String kGetSiteMessage = "/api/site_message/";
    public static final String kChangePssword = "/api/change_password/";
    public static final String kCheckUpdate = "/api/get_mobile_version/";
    /**
     * User-facing text, not a path, so it must never go through kAPIPath.
     */
    public static final String kNetworkProblem = "網絡不穩，稍後再試。";

    /**
     * Like kNewPromo, kMedican and kBlog, this is a plain key or label with no leading slash, not
     * a server path.
     */
    public static final String kSiteMessageTop = "TOP";

    public static final String kSetNotification = "/api/set_notify/";

    public static final String kAddProductToCart = "/api/add_to_cart/";
    public static final String kAddPropToCart = "/api/prop2cart/";
    public static final String kAddSomeProductToCart = "/api/add_some_to_cart/";
    /**
     * Has no trailing slash. kAPIPath adds nothing at the end, so the URL ends exactly as written
     * here.
     */
    public static final String kApiShoppingCart = "/api/cart";
    public static final String kGetOrderList = "/api/order_list/";
    public static final String kGetGiftList = "/api/redeem_list/";
    public static final String kOrderDetails = "/api/order_details/";

    public static final String kMemberRegister = "/members/register/";
    public static final String kCheckTreatmentUsed = "/api/check_treatment_used/";
    public static final String kApplyMamaClub = "/api/apply_mmclub/";
    public static final String kGetMMClubJoinStatus = "/api/mmclub_joined/";
    public static final String kAllBrandList = "/api/brand_list/";
    public static final String kGetMemberWishList = "/api/get_member_wishlist/";

    public static final String kMemberBonusPage = "/api/bonus_page/";

    public static final String kNewPromo = "new_promo";

    public static final String kBrandList = "/products/brands/";

    public static final String kUserNotificationsCount = "/api/notifications/count/";

    public static final String kContactUsPage = "/api/contact_us/";
    public static final String kForgotPassword = "/api/forgot_pwd/";
    public static final String kCheckEmailDuplicate = "/members/duplicate_email/";
    public static final String kCheckPhoneDuplicate = "/members/duplicate_mobile_phone/";
    public static final String kMedican = "藥劑師推薦";
    public static final String kPlaceBook = "/api/book_treatment/";
    public static final String kFAQPage = "/api/faq/";
    public static final String kTandCPage = "/api/tnc/";
    public static final String kPrivacyPage = "/api/privacy/";
    public static final String kUserQRCode = "/qrcode/members/";
    public static final String kSearchProducts = "/api/products_search/";
    public static final String kSetNotifyWhenAvail = "/api/set_nofity_while_avail/";
    public static final String kUpdateMemberProfile = "/api/update_member/";
    public static final String kNewUserQRCode = "/qrcode/crm_mem/";
    public static final String kLoadHotProducts = "/api/hot_products/";
    public static final String kResendSMS = "/api/resend_sms/";
    public static final String kVerifySMSCode = "/api/verify_sms/";
    public static final String kGetTagProducts = "/api/tag_products/";
    public static final String kGetFeaturedProducts = "/api/featured_products/";
    /**
     * Also has no trailing slash, like the next constant; the server sees these paths exactly as
     * given.
     */
    public static final String kGetAllPushMessage = "/api/get_push_messages";
    public static final String kSetPushMessageReaded = "/api/set_msg_readed";

    public static final String kGetPendingMessage = "/api/get_pending_push_messages/";
    public static final String kGetCartTotalQty = "/api/get_cart_total/";

    public static final String kBlog = "blogs";
    public static final String kGetSalutation = "/api/get_salutation/";
    public static final String kGetPhoneAreaCode = "/api/get_phone_areacode/";

    public static final String kGetDistrict = "/api/hk_district/";
    public static final String kGetCountries = "/api/countries/";

    public static final String kShopSettings = "/api/shop_settings/";

    public static String kAPIPath(String path) {
        String tmp = defaultValues.serverPath;

        // tmp still equals serverPath at this point, so measuring serverPath checks the last
        // character of tmp.
        if (tmp.charAt(defaultValues.serverPath.length() - 1) != '/')
            tmp = tmp + '/';

        // path must not be empty, since charAt(0) throws on "". Only one leading slash is removed,
        // so "//x" keeps "/x".
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }

        return tmp + path;
    }

    public static String productCategoryList(String curCat, String curID) {
        // An empty filter means no filter segment is added.
        return productCategoryList(curCat, curID, "");
    }

    public static String productCategoryList(String curCat, String curID, String filter) {
        // Example: ("skin", "12", "new") gives "/products/skin/12/new/", and ("skin", "12") gives
        // "/products/skin/12/". The leading slash is stripped if the result is passed to kAPIPath.
        String tmp = "/products/" + curCat + "/";
        tmp += curID + "/";
        if (filter.length() != 0) {
            tmp += filter + "/";
        }
        return tmp;
    }

    public static String kGradeDisplayName(String grade) {
        // A null grade throws NullPointerException in the string switch. Matching is
        // case-sensitive, so "Gold" falls through to the default label.
        switch (grade) {
            case "gold":
                return "金級會員";
            case "platinum":
                return "白金會員";
            case "diamond":
                return "鑽石會員";
        }

        // Default label for any grade other than the three listed.
        return "基本會員";
    }
}
