/*
 * Holds process-wide settings that the activities share: request headers, cookie strings, the site
 * base and endpoint paths, and a few UI flags. Several strings are stored reversed and only become
 * usable after fix() runs. Any code that builds a URL or header from them must therefore run after
 * fix(). Before then, url_base lacks its scheme and call3 still reads backwards.
 */
package croak.makplayer;

public class CommonConfig {

    public static String init_key = "oiduA 3PM";

    public static int shouldShowAds;
    public static boolean shouldLoadImages = true;

    public static String xrw = "htiW-detseuqeR-X";
    public static String ua = "63.735/irafaS 001.0773.0.57/emorhC )okceG ekil ,LMTHK( 63.735/tiKbeWelppA )46x ;46niW ;3.6 TN swodniW( 0.5/allizoM";

    /**
     * Cookie strings. WatchingActivity always sends cf, while TrendingActivity sends cf_cookies
     * only when it is not the empty string.
     */
    public static String cf = "";
    public static String cf_cookies = "";
    public static String cf_param = "ecnaraelc_fc";

    public static String url_header = "https://";
    public static String url_base = "ibom.ydibut";
    public static String api_suggest = "cisum=yrogetac&t=nosj&ebutuoy=tneilc&ty=sd?hcraes/etelpmoc/moc.elgoog.seireuqtseggus";

    public static String call1 = "php.hcraes/";
    public static String call2 = "php.hctaw/";
    public static String call3 = "php.hcraes_pot/";
    public static String param1 = "soediv_pot";

    public static boolean playerNotificationCreated = false;
    private static boolean fixed = false;

    /**
     * The fixed flag makes this run once, because a second pass would reverse every string back
     * and prepend url_header to url_base and api_suggest a second time.
     */
    public static void fix() {
        if (fixed) return;
        url_base = url_header + new StringBuilder(url_base).reverse().toString();
        param1 = new StringBuilder(param1).reverse().toString();
        call1 = new StringBuilder(call1).reverse().toString();
        call2 = new StringBuilder(call2).reverse().toString();
        call3 = new StringBuilder(call3).reverse().toString();
        api_suggest = url_header + new StringBuilder(api_suggest).reverse().toString();
        cf_param = new StringBuilder(cf_param).reverse().toString();
        ua = new StringBuilder(ua).reverse().toString();
        xrw = new StringBuilder(xrw).reverse().toString();
        init_key = new StringBuilder(init_key).reverse().toString();
        fixed = true;
    }
}
