/*
 * Static builders for device query commands, each a checksummed frame from
 * PacketUtils.buildBd2Packet.
 */
package com.cynora.beidouview.mate.command;

public class SystemCommands {

    /**
     * 查询电池
     */
    public static byte[] buildBatteryQuery() {
        // Produces "$PJDEV,BAT*36" followed by CR LF, since the XOR of "PJDEV,BAT" is 0x36.
        return PacketUtils.buildBd2Packet("$PJDEV", "BAT");
    }


    /**
     * 北斗卡信息获取
     */
    public static byte[] buildIcaCommand(int page, int key) {
        // page and key are written as decimal text, so (0, 0) gives the body "0,0".
        return PacketUtils.buildBd2Packet("$CCICA", page + "," + key);

    }

    public static byte[] buildDefaultIcaCommand() {
        return buildIcaCommand(0, 0);
    }

    /**
     * 查询终端工作方式
     */
    public static byte[] buildModQuery(){
        return  PacketUtils.buildBd2Packet("$PJCFG", "MOD");
    }

    /**
     * 查询系统信息
     */
    public static byte[] buildSysQuery(){
        return  PacketUtils.buildBd2Packet("$PJCFG", "SYS");
    }
    public static byte[] buildBsi23Command(){
        return PacketUtils.buildBd2Packet("$CCRMO","BSI,2,3");
    }

}
