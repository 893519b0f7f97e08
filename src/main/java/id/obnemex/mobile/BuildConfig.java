package id.obnemex.mobile;

/**
 * Konstanta build untuk flavor "petugas".
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "id.obnemex.mobile.petugas";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "petugas";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "10.0";

    /** Alamat server bawaan untuk flavor ini. */
    public static final String SERVER_BAWAAN = "http://10.0.2.2/obnemex/";

    /** Peran produk. */
    public static final String PERAN = "petugas";

    /** Ditentukan oleh tipe build. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
