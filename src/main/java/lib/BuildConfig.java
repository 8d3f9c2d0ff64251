package lib;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dorteno.proxy.vpn.fast.vpnmaster";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 132;
    public static final String VERSION_NAME = "1.30";
    public static final boolean DEBUG = false;
}
