package com.norbenex.payhulk;

public class Constants {

    /**
     * Must end with "/", because paths are appended to it directly. The system property
     * payhulk.host points the app at another server, e.g. http://127.0.0.1:8080/.
     */
    public final static String PAYHULK_HOST_ADDRESS = System.getProperty("payhulk.host", "https://www.app-server.example/");
    public final static String PAYHULK_HOST = PAYHULK_HOST_ADDRESS+"android104/";

    public final static String PACKAGE_NAME = "com.norbenex.payhulk";

    public final static String NO_NETWORK = "No internet connection";

    public final static String REF_ID = "";
}
