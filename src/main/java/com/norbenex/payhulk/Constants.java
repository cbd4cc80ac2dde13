package com.norbenex.payhulk;

public class Constants {

    /**
     * Must end with "/", because paths are appended to it directly.
     */
    public final static String PAYHULK_HOST_ADDRESS = "https://www.app-server.example/";
    public final static String PAYHULK_HOST = PAYHULK_HOST_ADDRESS+"android104/";

    public final static String PACKAGE_NAME = "com.norbenex.payhulk";

    public final static String NO_NETWORK = "No internet connection";

    public final static String REF_ID = "";
}
