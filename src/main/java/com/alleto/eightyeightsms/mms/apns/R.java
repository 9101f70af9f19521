package com.alleto.eightyeightsms.mms.apns;

public final class R {
    public static final class xml {
        public static final int mmsc_info=0x7f050002;
    }
}
