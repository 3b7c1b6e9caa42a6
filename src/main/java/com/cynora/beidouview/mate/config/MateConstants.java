/*
 * Holds the action strings and the data_type tags used across the Mate code. Every data tag is
 * MATE_DATA_ACTION plus a suffix, so all parsed bundle types share one prefix.
 */
package com.cynora.beidouview.mate.config;

public class MateConstants {
    public static class MateActions {
        public static String SERVICE_STARTED_ACTION = "BeidouView.BluetoothService.Started";
        public static String SERVICE_STOPPED_ACTION = "BeidouView.BluetoothService.Stopped";

        public static String MESSAGE_RECEIVED_ACTION = "BeidouView.BeidouMateMessage.Received";
        public static String MESSAGE_SENT_ACTION = "BeidouView.BeidouMateMessage.Sent";

        public static String MATE_EXCEPTION_ACTION = "BeidouView.BeidouMate.Exception";

        /**
         * The tags below are built from this prefix once, when the class initialises. These fields
         * are not final, so reassigning the prefix later does not change the tags already built
         * from it.
         */
        public static String MATE_DATA_ACTION = "BeidouView.BeidouMate.Data";
        /**
         * For example, MODE_TYPE resolves to "BeidouView.BeidouMate.Data.MODE".
         */
        public static String MODE_TYPE = MATE_DATA_ACTION + ".MODE";
        public static String SOS_CONFIG = MATE_DATA_ACTION + ".SOS_CFG";
        public static String BLUETOOTH_CONFIG = MATE_DATA_ACTION + ".BlueTooth_CFG";
        public static String LOCATION_CONFIG = MATE_DATA_ACTION + ".Location_CFG";
        public static String BATTERY_CONFIG = MATE_DATA_ACTION + ".Battery_CFG";
        public static String RDSS_STATUS = MATE_DATA_ACTION + ".RDSS_STATUS";
        public static String CARD_INFO = MATE_DATA_ACTION + ".CARD_INFO";
        public static String SYSTEM_INFO = MATE_DATA_ACTION + ".SYSTEM_INFO";
        public static String SMS_CACHE = MATE_DATA_ACTION + ".SMS_CACHE";
        public static String SMS_CACHE_DELETE = MATE_DATA_ACTION + ".SMS_CACHE_DEL";
        public static String SMS = MATE_DATA_ACTION + ".SMS";

        public static String STATUS = MATE_DATA_ACTION + ".STATUS";



        public static String SEND_COMMAND_REQUEST_ACTION = "BeidouView.BeidouMate.SendCommandRequest";
    }
    public static String SEPARATOR="::";
}
