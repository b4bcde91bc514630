package com.tutk.smarthome;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_RDT_Status;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.Logger.Glog;
import com.tutk.smarthome.dev.SmartDevBase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IOTCHomeAutomationCtrl {
    public static final String TAG = "IOTCHomeAutomationCtrl";
    /**
     * Reused as the wait passed to RDT_Create, as the timeout of each RDT_Read and as the pause
     * after a failed read. Changing it therefore shifts connect time, how long Read_Worker takes
     * to notice shutdown, and the error back-off together.
     */
    private static final int RDT_WAIT_TIMEMS = 2000;
    /**
     * Channel index handed to RDT_Create for every connection this controller opens.
     */
    private static final int DEF_RDTChannelIdx = 0;
    /**
     * Static list shared by all controllers; beginLanSearch replaces it when given a non-null
     * list. LANSearch_Worker matches found UIDs against mstrUid here and, on a hit, copies class
     * code, product name and password instead of connecting to the device.
     */
    public static List<SmartDevBase> marrIotcDevs = new ArrayList<>();
    /**
     * Scratch buffer shared by every makeCmdData call. It bounds a frame to 1024 bytes, and
     * makeCmdData copies the used part out before returning, so callers never hold this array.
     */
    private static byte g_CmdBuff[] = new byte[1024];
    // frame markers: "IOTC" ... "GC"
    public static final byte[] g_cfrmBegin = {73, 79, 84, 67};
    /**
     * Appended after the body by makeCmdData. parseRDTRecvData uses only the lengths of both
     * markers for its length check, and compares the bytes of the begin marker alone.
     */
    public static final byte[] g_cfrmEnd = {71, 67};

    /**
     * Tagged result that parseRDTRecvData fills: data_type names which SHACMDRESULT subclass sits
     * in data. The type codes 1 to 9 equal the operation codes the parser accepts, so a caller may
     * switch on either.
     */
    public class SHACMDRESULTALL {
        public static final int Type_Unknown = 0;
        public static final int Type_4_Cmd_Passive = 1;
        public static final int Type_4_Cmd_DevClassCode = 2;
        public static final int Type_4_Cmd_ProdName = 3;
        public static final int Type_4_Cmd_NumOfSwitchers = 4;
        public static final int Type_4_Cmd_SwitcherStatus = 5;
        public static final int Type_4_Cmd_AllSwitcherStatus = 6;
        public static final int Type_4_Cmd_Client_Authentication = 7;
        public static final int Type_4_Cmd_Change_Password = 8;
        public static final int Type_4_Cmd_Chat_Message = 9;

        public int data_type;
        public SHACMDRESULT data;

        /**
         * The empty state that IOTCNode hands to the parser. Every failing path of
         * parseRDTRecvData returns before assigning data, so a fresh object stays Unknown with
         * null data after a failed parse.
         */
        public SHACMDRESULTALL() {
            data_type = Type_Unknown;
            data = null;
        }

        public SHACMDRESULTALL(int type, SHACMDRESULT param) {
            data_type = type;
            data = param;
        }
    }

    //for IOTCHomeAutomationCtrl.connect
    public HashMap<String, SIOTCHACTRLINFO> mConnectDict = null;

    /**
     * Stop request for the LAN search: 1 once stopLanSearch runs, reset to 0 by beginLanSearch
     * before a new worker starts. The worker reads it through isStopLanSearchByUser before and
     * after IOTC_Lan_Search.
     */
    private Integer isStopLANSearch = new Integer(0);

    //1. connection_Worker
    private Thread mThdConnection_Worker = null;
    /**
     * One thread of each kind per controller. Connection_Worker starts each only when its field is
     * null, and each worker clears its own field on exit.
     */
    private Thread mThdSession_Worker = null;
    private Thread mThdWrite_Worker = null;
    private Thread mThdRead_Worker = null;
    private Thread mThdrdtFIFOConsumer_Worker = null;

    /**
     * Bits that each worker ORs into its entry's byteWorkerIdentifyMsk while running and clears on
     * exit. disconnect logs the mask while waiting, so 0x1A there means the session, read and
     * FIFO-consumer workers are still alive.
     */
    public static final int MSK_Connection_Worker = 1 << 0;
    public static final int MSK_Session_Worker = 1 << 1;
    public static final int MSK_Write_Worker = 1 << 2;
    public static final int MSK_Read_Worker = 1 << 3;
    public static final int MSK_rdtFIFOConsumer_Worker = 1 << 4;

    //2. lanSearch_Worker
    private Thread mThdLANSearch_Worker = null;

    //3. querydevice_Worker
    private Thread mThdQuerydevice_Worker = null;
    public Timer timerQueryDeviceTimeOut;
    public QueryDeviceObserver delegateQueryDevice;
    public String strUidForQueryDevice;

    private int[] mMatchClassCodeArray;

    private Handler mHandlerSession_Worker = null;

    /**
     * Milliseconds since boot, not counting deep sleep, from SystemClock.uptimeMillis. Used to
     * pick the UDP port and to measure how much of the connect budget the IOTC step used.
     */
    public static long getTickCount() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Brings the three libraries up in order: IOTC, then RDT only when IOTC is up or already was,
     * then AV whatever happened before. Each failure is logged, not returned, so the void result
     * says nothing about success.
     */
    public static void initIOTC() {
        // Port in 10000..19999 taken from the uptime; e.g. 123456789 ms gives 6789 + 10000 =
        // 16789.
        int nUDPPort = (int) (getTickCount() % 10000 + 10000);
        int ret = IOTCAPIs.IOTC_Initialize2(nUDPPort);
        // An already-initialized IOTC counts as success, so a second call still reaches
        // RDT_Initialize.
        if ((ret < 0) && (ret != IOTCAPIs.IOTC_ER_ALREADY_INITIALIZED)) //-3: IOTC already is initialized.
        {
            Glog.D(TAG, "IOTC_Initialize2() failed -> " + ret);
        } else {
            Glog.D(TAG, "IOTC_Initialize2 success.");

            ret = RDTAPIs.RDT_Initialize();
            if (ret < 0) {
                Glog.D(TAG, "RDT_Initialize() failed -> " + ret);
            } else {
                Glog.D(TAG, "RDT_Initialize success.");
            }
        }

        // Runs regardless of the IOTC and RDT results above.
        AVAPIs.avInitialize(64);
        Glog.D(TAG, "avInitialize");
    }


    /**
     * Tears the libraries down in the reverse of initIOTC's order: AV, then RDT, then IOTC.
     */
    public static void deinitIOTC() {
        AVAPIs.avDeInitialize();
        Glog.D(TAG, "avDeInitialize");

        RDTAPIs.RDT_DeInitialize();
        Glog.D(TAG, "RDT_DeInitialize...");

        IOTCAPIs.IOTC_DeInitialize();
        Glog.D(TAG, "IOTC_DeInitialize...");
    }

    /**
     * Reads the packed version word and prints its four bytes from most to least significant,
     * separated by dots; e.g. 0x01020304 becomes 1.2.3.4.
     */
    public static String getIOTCAPIsVersion() {
        byte[] bytVer = new byte[4];
        // IOTC_Get_Version writes into this one-slot array; the int cast keeps the low 32 bits,
        // which hold the four parts.
        long[] lVer = new long[1];
        IOTCAPIs.IOTC_Get_Version(lVer);
        int ver = (int) lVer[0];
        StringBuffer sb = new StringBuffer();
        bytVer[3] = (byte) ver;
        bytVer[2] = (byte) (ver >> 8);
        bytVer[1] = (byte) (ver >> 16);
        bytVer[0] = (byte) (ver >> 24);

        // Masking with 0xFF prints each byte unsigned, so 0xC8 shows as 200, not -56.
        sb.append(bytVer[0] & 0xFF);
        sb.append('.');
        sb.append(bytVer[1] & 0xFF);
        sb.append('.');
        sb.append(bytVer[2] & 0xFF);
        sb.append('.');
        sb.append(bytVer[3] & 0xFF);

        return sb.toString();

    }

    /**
     * Same byte split and formatting as getIOTCAPIsVersion, applied to the int returned by
     * RDT_GetRDTApiVer.
     */
    public static String getRDTAPIsVersion() {
        byte[] bytVer = new byte[4];
        int ver = RDTAPIs.RDT_GetRDTApiVer();
        StringBuffer sb = new StringBuffer();
        bytVer[3] = (byte) ver;
        bytVer[2] = (byte) (ver >> 8);
        bytVer[1] = (byte) (ver >> 16);
        bytVer[0] = (byte) (ver >> 24);

        sb.append(bytVer[0] & 0xFF);
        sb.append('.');
        sb.append(bytVer[1] & 0xFF);
        sb.append('.');
        sb.append(bytVer[2] & 0xFF);
        sb.append('.');
        sb.append(bytVer[3] & 0xFF);

        return sb.toString();
    }

    /**
     * Same scheme again, applied to the AV library's version int.
     */
    public static String getAVAPIsVersion() {
        byte[] bytVer = new byte[4];
        int ver = AVAPIs.avGetAVApiVer();
        StringBuffer sb = new StringBuffer();
        bytVer[3] = (byte) ver;
        bytVer[2] = (byte) (ver >> 8);
        bytVer[1] = (byte) (ver >> 16);
        bytVer[0] = (byte) (ver >> 24);

        sb.append(bytVer[0] & 0xFF);
        sb.append('.');
        sb.append(bytVer[1] & 0xFF);
        sb.append('.');
        sb.append(bytVer[2] & 0xFF);
        sb.append('.');
        sb.append(bytVer[3] & 0xFF);

        return sb.toString();
    }

    /**
     * Builds a fresh per-UID entry with placeholder IDs, empty status holders and two empty FIFOs.
     * Several checks skip an ID that is negative or equal to 5566, so a fresh entry's session ID
     * makes disconnect close no session. connect fills in the timeout and observer before any
     * worker reads them.
     */
    public static SIOTCHACTRLINFO newDictData() {
        SIOTCHACTRLINFO pDictData = new SIOTCHACTRLINFO();
        pDictData.devInfo = new SIOTCDEVINFO();
        pDictData.nSessionIDConnStop = 5566;
        pDictData.nSessionID = 5566;
        pDictData.nChannelID = 7788;
        // Set to the caller's budget by connect. Connection_Worker schedules its timer with it, so
        // it must hold a real value before the worker starts.
        pDictData.nConnt_Timeout = -1;
        pDictData.bWithSessionChk = false;
        pDictData.nConntTimes = 0;
        pDictData.nConntMode = 0;
        pDictData.nDevNAT = -1;
        pDictData.nClientNAT = -1;
        // Number of workers currently running on this entry. disconnect polls it under the entry's
        // monitor until it reaches zero.
        pDictData.nWorkerCount = 0;
        pDictData.byteWorkerIdentifyMsk = 0;
        pDictData.pSessionStatus = new St_SInfo();
        pDictData.pChannelStatus = new St_RDT_Status();

        pDictData.delegate = null;
        // rdtFIFO carries received frames from Read_Worker to RdtFIFOConsumer_Worker, and
        // rdtCmdFIFO carries framed commands from addCmdToFIFO to Write_Worker. Each list is also
        // the monitor that its producer notifies and its consumer waits on.
        pDictData.rdtFIFO = new ArrayList<byte[]>();
        pDictData.rdtCmdFIFO = new ArrayList<SCMDFIFOITEM>();

        return pDictData;
    }

    public static void deleteDictData(SIOTCHACTRLINFO dictData) {
        if (dictData == null)
            return;
    }

    /**
     * Parses one received frame laid out as: 4-byte begin marker, one length byte counting stage,
     * operation and body, a stage byte, a little-endian 2-byte operation, the body, then the
     * 2-byte end marker. Returns true and fills pDataOut when the operation is one of 1..9, its
     * stage matches and its body fits. E.g. a 10-byte product-name request carries length byte 3.
     */
    public static boolean parseRDTRecvData(int nRead_Length, byte[] read_buffer, SHACMDRESULTALL pDataOut) {
        boolean bRet = false;
        int idx = 0;
        if ((nRead_Length > 0) && (read_buffer != null) && (pDataOut != null)) {
            // Hex dump limited to the first nRead_Length bytes of the buffer.
            String debug1 = "FIFO read: (" + nRead_Length + ")";
            int debuglen = 0;
            for (byte val : read_buffer)
            {
                debug1 += String.format("0x%02X ", val);
                debuglen++;
                if (debuglen == nRead_Length)
                    break;
            }
            Glog.D(TAG, "parseRDTRecvData read_buffer:" + debug1);

            // Every bounds check below uses this value, so neither a claimed length larger than
            // the array nor an array longer than the claimed length can lead reads outside what
            // was both sent and allocated.
            int nAvail = Math.min(nRead_Length, read_buffer.length);
            // Needs at least 8 bytes: begin marker, length, stage and two operation bytes. A
            // 7-byte read is rejected before any field is read.
            if (!isInRange(0, g_cfrmBegin.length + 1 + 1 + 2, nAvail)) {
                Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Data too short.");
                return bRet;
            }

            //chk begin frame [
            if (true) {
                byte[] recvFrmBegin = new byte[4];
                System.arraycopy(read_buffer, 0, recvFrmBegin, 0, 4);
                if (!Arrays.equals(recvFrmBegin, g_cfrmBegin)) {
                    Glog.D(TAG, "parseRDTRecvData FAILED!!! -- No valid begin frame.");
                    return bRet;
                }
                idx += g_cfrmBegin.length;
            }
            //chk begin frame ]

            //chk length [
            int cmdLength = 0; //检测一下cmd的长度
            // Length byte read unsigned, giving 0..255.
            cmdLength = (read_buffer[idx++] & 0x00FF);
            boolean bCheckLength_Failure = false;
            // A frame is cmdLength + 7 bytes long, and only the low byte is compared because the
            // field has one byte. E.g. a 12-byte read with length byte 5 passes, and a 263-byte
            // read matches length byte 0.
            if (((nRead_Length - 1 - g_cfrmBegin.length - g_cfrmEnd.length) & 0x000000FF) != cmdLength) {
                bCheckLength_Failure = true;
            }

            //chk stage [
            int stage = 0; //stage code
            // Kept as a signed byte; each case compares it against 3 or 5.
            stage = read_buffer[idx++];
            //chk stage ]

            //chk operation code [
            int operation = 0; //operation code
            // Little-endian: bytes 0x05 0x00 give operation 5.
            operation = read_buffer[idx++] & 0x00FF;
            operation |= (read_buffer[idx++] << 8) & 0xFF00;
            operation &= 0xFFFF;

            //chk passive [
            // For passive data the length check passes when the low byte of the read length
            // equals the expected frame length.
            if (operation == 1)
            {
                if (bCheckLength_Failure)
                {
                    if (((nRead_Length) & 0x000000FF) == cmdLength + 1 + g_cfrmBegin.length + g_cfrmEnd.length)
                        bCheckLength_Failure = false; //passed
                }
            }
            //chk passive ]

            //length failure is only logged here.
            if (bCheckLength_Failure) {
                // Expected total size, derived from the length byte for the log only; e.g. length
                // byte 5 expects 12 bytes.
                int suppose_len = cmdLength + 1 + g_cfrmBegin.length + g_cfrmEnd.length;
                Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Read length check fail.\n" +
                        "suppose len:" + suppose_len + "\n" +
                        "read len:" + nRead_Length);
            }
            //chk length ]

            switch (operation) {
                // Passive frame, stage 5 required. Body: 2-byte little-endian PID, ACK byte,
                // 2-byte little-endian data length, then that many data bytes. The 5-byte header
                // is range-checked before reading and the data after. E.g. 34 12 01 03 00 AA BB CC
                // gives PID 0x1234, ACK true and 3 data bytes.
                case 1: { // passive
                    if (stage != 5) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Passive mode data with WRONG stage code:" + stage + "L");
                        return false;
                    }

                    if (!isInRange(idx, 5, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Passive mode data too short.");
                        return false;
                    }

                    SHACMDRESULT_4_Cmd_Passive newData = new SHACMDRESULT_4_Cmd_Passive();
                    //获取返回数据中的PID
                    newData._1_passive.usPID = (short)(read_buffer[idx++] & 0x00FF);
                    newData._1_passive.usPID |= (read_buffer[idx++] << 8) & 0xFF00;
                    newData._1_passive.usPID &= 0xFFFF;

                    //获取返回数据中的ACK
                    newData._1_passive.bACK = (read_buffer[idx++] == 0x00) ? false : true;
                    // Logs the byte at idx, which is the low byte of the data length read just
                    // below.
                    Glog.E(TAG, "read_buffer[" + String.valueOf(idx) + "]:" + Integer.toHexString(read_buffer[idx] & 0xFF));

                    //获取返回数据中的data长度
                    newData._1_passive.nDataLen = read_buffer[idx++] & 0x00FF;
                    newData._1_passive.nDataLen |= (read_buffer[idx++] << 8) & 0xFF00;
                    newData._1_passive.nDataLen &= 0xFFFF;
                    Glog.E(TAG, "newData._1_passive.nDataLen:" + String.valueOf(newData._1_passive.nDataLen));
                    // Rejects a data length larger than what remains, e.g. a header claiming 600
                    // bytes with only 20 left.
                    if (!isInRange(idx, newData._1_passive.nDataLen, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Passive mode data length exceeds read length.");
                        return false;
                    }

                    //获取返回数据
                    newData._1_passive.pData = new byte[newData._1_passive.nDataLen];
                    System.arraycopy(read_buffer, idx, newData._1_passive.pData, 0, newData._1_passive.nDataLen);
                    idx += newData._1_passive.nDataLen;

                    pDataOut.data_type = SHACMDRESULTALL.Type_4_Cmd_Passive;
                    pDataOut.data = newData;
                }
                break;

                // Class-code reply with a 2-byte little-endian body. A stage other than 3 is
                // logged and parsing goes on; stage 3 is also what hacmd_ReportDevClass and
                // IOTCNode send in the request.
                case 2: { // report device class
                    if (stage != 3) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report device class with WRONG stage code:" + stage + "L");
                    }

                    if (!isInRange(idx, 2, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report device class data too short.");
                        return false;
                    }

                    SHACMDRESULT_4_Cmd_DevClassCode newData = new SHACMDRESULT_4_Cmd_DevClassCode();
                    //获取返回数据中的dev class code
                    newData._2_usDevClassCode = (short)(read_buffer[idx++] & 0x00FF);
                    newData._2_usDevClassCode |= (read_buffer[idx++] << 8) & 0xFF00;
                    newData._2_usDevClassCode &= 0xFFFF;

                    pDataOut.data_type = SHACMDRESULTALL.Type_4_Cmd_DevClassCode;
                    pDataOut.data = newData;
                }
                break;

                // Product-name reply, stage 5. The body has no length field of its own, so the
                // name length comes from the length byte.
                case 3: { // report product name
                    if (stage != 5) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report device product name with WRONG stage code:" + stage + "L");
                        return false;
                    }

                    SHACMDRESULT_4_Cmd_ProdName newData = new SHACMDRESULT_4_Cmd_ProdName();
                    //获取返回数据中的product name
                    newData._3_prod_name.nNameLen = cmdLength - 1 - 2;
                    if (!isInRange(idx, newData._3_prod_name.nNameLen, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report device product name with invalid length.");
                        return false;
                    }
                    newData._3_prod_name.pName = new byte[newData._3_prod_name.nNameLen];
                    System.arraycopy(read_buffer, idx, newData._3_prod_name.pName, 0, newData._3_prod_name.nNameLen);
                    idx += newData._3_prod_name.nNameLen;

                    pDataOut.data_type = SHACMDRESULTALL.Type_4_Cmd_ProdName;
                    pDataOut.data = newData;
                }
                break;

                // Switcher-count reply, stage 5: one byte, read signed, so values above 127 come
                // out negative.
                case 4: { // report switcher count
                    if (stage != 5) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report switcher count with WRONG stage code:" + stage + "L");
                        return false;
                    }

                    if (!isInRange(idx, 1, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report switcher count data too short.");
                        return false;
                    }

                    SHACMDRESULT_4_Cmd_NumOfSwitchers newData = new SHACMDRESULT_4_Cmd_NumOfSwitchers();
                    //获取返回数据中的switcher数量
                    newData._4_numOfSwitchers = read_buffer[idx++];

                    pDataOut.data_type = SHACMDRESULTALL.Type_4_Cmd_NumOfSwitchers;
                    pDataOut.data = newData;
                }
                break;

                // Switcher-state reply, stage 5: an index byte, then a state byte where any
                // nonzero value means on.
                case 5: { // active switcher
                    if (stage != 5) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Active switcher with WRONG stage code:" + stage + "L");
                        return false;
                    }

                    if (!isInRange(idx, 2, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Active switcher data too short.");
                        return false;
                    }

                    SHACMDRESULT_4_Cmd_SwitcherStatus newData = new SHACMDRESULT_4_Cmd_SwitcherStatus();
                    //获取返回数据中的index
                    newData._5_switcher_status.index = read_buffer[idx++]; //SWT index

                    //获取返回数据中的ACK
                    newData._5_switcher_status.isON = (read_buffer[idx++] == 0x00) ? false : true;

                    pDataOut.data_type = SHACMDRESULTALL.Type_4_Cmd_SwitcherStatus;
                    pDataOut.data = newData;
                }
                break;

                // All-switcher reply, stage 5: a count byte followed by one state byte per
                // switcher, nonzero meaning on. E.g. 03 01 00 01 gives {true, false, true}.
                case 6: { // report all switcher status
                    if (stage != 5) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report entire switcher(s) status with WRONG stage code:" + stage + "L");
                        return false;
                    }

                    SHACMDRESULT_4_Cmd_AllSwitcherStatus newData = new SHACMDRESULT_4_Cmd_AllSwitcherStatus();

                    if (!isInRange(idx, 1, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report entire switcher(s) status data too short.");
                        return false;
                    }

                    //获取返回数据中的 switcher number
                    newData._6_total_switcher_status.nNumOfTotalSwtStatus = read_buffer[idx++];
                    if (!isInRange(idx, newData._6_total_switcher_status.nNumOfTotalSwtStatus, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report entire switcher(s) status with invalid count.");
                        return false;
                    }
                    newData._6_total_switcher_status.pTotalSwtStatus = new boolean[newData._6_total_switcher_status.nNumOfTotalSwtStatus];

                    {
                        // Dumps the whole buffer, not only the read length.
                        String dbg = "RDT Read(" + read_buffer.length + "): ";
                        for (byte val : read_buffer)
                        {
                            dbg += String.format("0x%02X ", val);
                        }
                        Glog.D("case 6: ", dbg);
                    }

                    //获取返回数据中的ACK
                    for (int i = 0; i < newData._6_total_switcher_status.nNumOfTotalSwtStatus; i++) {
                        newData._6_total_switcher_status.pTotalSwtStatus[i] = (read_buffer[idx++] == 0x00) ? false : true;
                    }

                    pDataOut.data_type = SHACMDRESULTALL.Type_4_Cmd_AllSwitcherStatus;
                    pDataOut.data = newData;
                }
                break;

                // Authentication reply, stage 5: one byte, widened unsigned to 0..255.
                case 7: { // client authentication
                    if (stage != 5) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report device Client Authentication with WRONG stage code:" + stage + "L");
                        return false;
                    }

                    if (!isInRange(idx, 1, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report device Client Authentication data too short.");
                        return false;
                    }

                    SHACMDRESULT_4_Cmd_Client_Authentication newData = new SHACMDRESULT_4_Cmd_Client_Authentication();

                    //获取返回数据中的Password Response
                    newData._7_password.pResponse = (short)(read_buffer[idx++] & 0x00FF);
                    newData._7_password.pResponse &= 0xFFFF;

                    pDataOut.data_type = SHACMDRESULTALL.Type_4_Cmd_Client_Authentication;
                    pDataOut.data = newData;
                }
                break;

                // Password-change reply, stage 5: one response byte, widened the same way as
                // operation 7.
                case 8: { // change password
                    if (stage != 5) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report device Change Password with WRONG stage code:" + stage + "L");
                        return false;
                    }

                    if (!isInRange(idx, 1, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report device Change Password data too short.");
                        return false;
                    }

                    SHACMDRESULT_4_Cmd_Change_Password newData = new SHACMDRESULT_4_Cmd_Change_Password();

                    //获取返回数据中的Change Password Response
                    newData._8_change_password.pChange_Password_Response = (short)(read_buffer[idx++] & 0x00FF);
                    newData._8_change_password.pChange_Password_Response &= 0xFFFF;

                    pDataOut.data_type = SHACMDRESULTALL.Type_4_Cmd_Change_Password;
                    pDataOut.data = newData;
                }
                break;

                // Chat reply, stage 5: a serial-number byte, then the message, whose length again
                // comes from the length byte.
                case 9: { // chat message
                    if (stage != 5) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report device Chat Message with WRONG stage code:" + stage + "L");
                        return false;
                    }

                    SHACMDRESULT_4_Cmd_Chat_Message newData = new SHACMDRESULT_4_Cmd_Chat_Message();

                    if (!isInRange(idx, 1, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report device Chat Message data too short.");
                        return false;
                    }

                    //获取返回数据中的 source number
                    newData._9_bySN = read_buffer[idx++];

                    //获取返回数据中的 Message Length
                    newData._9_chat_message.nMessageLen = cmdLength - 1 - 2 - 1;
                    if (!isInRange(idx, newData._9_chat_message.nMessageLen, nAvail)) {
                        Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Report device Chat Message with invalid length.");
                        return false;
                    }
                    newData._9_chat_message.pMessage = new byte[newData._9_chat_message.nMessageLen];

                    //获取返回数据中的 Chat Message
                    System.arraycopy(read_buffer, idx, newData._9_chat_message.pMessage, 0, newData._9_chat_message.nMessageLen);
                    idx += newData._9_chat_message.nMessageLen;

                    pDataOut.data_type = SHACMDRESULTALL.Type_4_Cmd_Chat_Message;
                    pDataOut.data = newData;
                }
                break;

                // Unknown operation: returns false and leaves pDataOut untouched.
                default: {
                    Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Unknow operation code:" + operation + "L");
                    return false;
                }
            }   //switch

            // Every successful result also carries the header fields;
            // IOTCNode.onReadFromRDTChannel switches on data.operation.
            pDataOut.data.cmdLength = cmdLength;
            pDataOut.data.operation = operation;
            pDataOut.data.stage = stage;
            bRet = true;
        } else {
            Glog.D(TAG, "parseRDTRecvData FAILED!!! -- Invalid parameter.");
        }
        return bRet;
    }

    /**
     * True when count entries starting at idx fit below limit; e.g. (8, 5, 13) is true and (8, 6,
     * 13) is false, and a negative idx or count fails. Counts passed here stay at or below 0xFFFF,
     * so the sum cannot overflow.
     */
    private static boolean isInRange(int idx, int count, int limit) {
        return count >= 0 && idx >= 0 && idx + count <= limit;
    }

    /**
     * Frames a command in the shared buffer and returns an exact-size copy. Order: begin marker,
     * length byte (body + 3, low 8 bits), stage, operation low then high byte, body, end marker.
     * E.g. a 2-byte body yields length byte 5 and 12 bytes in all. body_length + 10 must not
     * exceed 1024, or the copy into the buffer throws.
     */
    static public byte[] makeCmdData(short operation, byte cmdStage, int body_length, byte[] cmdBody) {
        int cmd_length = body_length + 3; // stage byte + 2 operation bytes
        int begin_len = g_cfrmBegin.length;
        int end_len = g_cfrmEnd.length;
        int idx = 0;
        System.arraycopy(g_cfrmBegin, 0, g_CmdBuff, idx, begin_len);
        idx += begin_len;
        g_CmdBuff[idx++] = (byte)(cmd_length & 0xFF);
        g_CmdBuff[idx++] = cmdStage;
        g_CmdBuff[idx++] = (byte)(operation & 0xFF);
        g_CmdBuff[idx++] = (byte)((operation >> 8) & 0xFF);

        // The body is copied only when both a positive length and an array are given, so a command
        // with no body carries just the header and the two markers.
        if ((body_length > 0) && (cmdBody != null)) {
            System.arraycopy(cmdBody, 0, g_CmdBuff, idx, body_length);
            idx += body_length;
        }

        System.arraycopy(g_cfrmEnd, 0, g_CmdBuff, idx, end_len);
        idx += end_len;

        // Copying out lets the next call reuse the shared buffer while the caller keeps this
        // frame.
        byte[] result = new byte[idx];
        System.arraycopy(g_CmdBuff, 0, result, 0, idx);
        return result;
    }

    /**
     * Reads the stop flag under its lock. It is true only after stopLanSearch and before the next
     * beginLanSearch.
     */
    private boolean isStopLanSearchByUser() {
        boolean bRet = false;
        synchronized (isStopLANSearch) {
            if (isStopLANSearch == 1) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Sets the stop flag only. The worker looks at it before and after IOTC_Lan_Search, so a
     * worker already querying devices finishes the list and still posts completion.
     */
    public void stopLanSearch() {
        synchronized (isStopLANSearch) {
            isStopLANSearch = 1;
        }
    }

    /**
     * Starts one LAN search per controller on a new thread, with results coming back on the main
     * looper: lanSearchUpdate for each matching device, timeoutLanSearch if time_in_ms runs out
     * first, and lanSearchCompleted at the end. A call made while a search runs only logs, but a
     * non-null DeviceList still replaces marrIotcDevs.
     */
    public void beginLanSearch(int time_in_ms, LanSearchResultObserver lanSearchResultObserver, int[] matchClassCodeArray, List<SmartDevBase> DeviceList) {
        Glog.D(TAG, "+beginLanSearch");
        if (DeviceList != null)
        {
            marrIotcDevs = DeviceList;
        }
        if (mThdLANSearch_Worker == null) {
            // A new search clears the stop request of the previous one.
            synchronized (isStopLANSearch) {
                isStopLANSearch = 0;
            }
            mThdLANSearch_Worker = new Thread(new IOTCHomeAutomationCtrl.LANSearch_Worker(this, time_in_ms, lanSearchResultObserver, matchClassCodeArray, new DispatchMsgHandler()));
            mThdLANSearch_Worker.start();
        } else {
            Glog.D(TAG, "!!!!!!!! LANSearch_Worker already existed!");
        }
        Glog.D(TAG, "-beginLanSearch");

    }

    /**
     * Runs one LAN search. It arms the overall timer, calls IOTC_Lan_Search, then handles each
     * found UID in turn: unknown devices are queried over a full connect and disconnect, and a
     * device is reported when its class code is in the match list.
     */
    private class LANSearch_Worker implements Runnable {
        private final String TAG = "LANSearch_Worker";
        private IOTCHomeAutomationCtrl mIotcHACtrl;
        private int nTimeInMS;
        private LanSearchResultObserver mLANSearchResultObserver;
        private int[] mMatchClassCodeArray;
        private Timer timerLANSearchTimeOut;
        /**
         * Wait handed to IOTC_Lan_Search itself, separate from the caller's overall time_in_ms.
         */
        private static final int mLanSearchTimeOutForIOTCInternalCall = 3000;
        private DispatchMsgHandler mUIHandler;

        public LANSearch_Worker(IOTCHomeAutomationCtrl ctl, int time_in_ms, LanSearchResultObserver lanSearchResultObserver, int[] matchClassCodeArray, DispatchMsgHandler uiMessageHandler) {
            mIotcHACtrl = ctl;
            nTimeInMS = time_in_ms;
            mLANSearchResultObserver = lanSearchResultObserver;
            mMatchClassCodeArray = matchClassCodeArray;
            mUIHandler = uiMessageHandler;
        }

        @Override
        public void run() {
            Glog.D(TAG, "+++lanSearch_Worker\n" +
                    "\tlanSearchResultObserver:" + mLANSearchResultObserver.hashCode() + "\n" +
                    "\tlansearch_timeout:" + nTimeInMS);

            // Overall timer. When it fires it posts MSG_LANSearchTimeOut and clears the thread
            // field, but this worker keeps going, so the observer can get a timeout followed later
            // by updates and completion.
            timerLANSearchTimeOut = new Timer();
            timerLANSearchTimeOut.schedule(new TimerTask() {
                @Override
                public void run() {
                    Glog.D(TAG, "timeoutLanSearch (in " + nTimeInMS + "ms)...");
                    Message msg = mUIHandler.obtainMessage(DispatchMsgHandler.MSG_LANSearchTimeOut, mLANSearchResultObserver);
                    msg.sendToTarget();
                    mIotcHACtrl.mThdLANSearch_Worker = null;
                }
            }, nTimeInMS);

            // Honours a stop requested before the worker got this far.
            boolean bContinue = isStopLanSearchByUser() ? false : true;

            if (bContinue) {
                Glog.D(TAG, "\tlanSearch_Worker -> IOTC_Lan_Search... with timeout:" + mLanSearchTimeOutForIOTCInternalCall + "(ms)");

                // Passed to IOTC_Lan_Search in a one-slot array; the loops below use the returned
                // array's length, not this value.
                int nMaxCount = 32;
                int[] num = {nMaxCount};

                st_LanSearchInfo[] pResult = IOTCAPIs.IOTC_Lan_Search(num, mLanSearchTimeOutForIOTCInternalCall);

                if (pResult != null)
                    Glog.D(TAG, "pResult:" + new String(pResult[0].UID));

                // Rechecked after the blocking search, so a stop during it skips all device
                // handling but still posts completion.
                bContinue = isStopLanSearchByUser() ? false : true;

                if (bContinue) {
                    int nIdx = 0;
                    Glog.D(TAG, "\t\t--[IOTC_Lan_Search]--");
                    Glog.D(TAG, "\t\t  total_num => " + ((pResult == null) ? 0 : pResult.length));
                    if (pResult != null) {
                        for (st_LanSearchInfo element : pResult) {
                            try {
                                Glog.D(TAG, "\t\t  [" + nIdx + "] UID:" + new String(element.UID, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            nIdx++;
                        }
                    }
                    Glog.D(TAG, "\t\t---------------------");

                    nIdx = 0;
                    if (pResult != null) {
                        // Devices are handled one at a time. For a UID not in marrIotcDevs the
                        // worker connects, waits for the IOTCNode to finish and disconnects before
                        // moving on, so each unknown device adds its full query time to the
                        // search.
                        for (st_LanSearchInfo general_dev : pResult) {
                            boolean bIgnoreDevAlreadyInList = false;
                            SmartDevBase alreadyAddDev = null;
                            String strDevTobeAdd_Uid = null;
                            String strDevTobeAdd_IP = null;
                            try {
                                strDevTobeAdd_Uid = new String(general_dev.UID, "UTF-8");
                                strDevTobeAdd_IP = new String(general_dev.IP, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // Linear match on UID; the first entry with an equal mstrUid supplies
                            // the stored details.
                            for (SmartDevBase devInList : marrIotcDevs) {
                                if (devInList.mstrUid.equals(strDevTobeAdd_Uid)) {
                                    bIgnoreDevAlreadyInList = true;
                                    alreadyAddDev = devInList;
                                    break;
                                }
                            }

                            // The node is both the ConnectionObserver for connect and the holder
                            // of what the device reports.
                            IOTCNode pNode = new IOTCNode();
                            if (bIgnoreDevAlreadyInList == false) {
                                pNode.mDevInfo.uid = strDevTobeAdd_Uid;
                                pNode.mDevInfo.ip = strDevTobeAdd_IP;
                                pNode.mDevInfo.port = (short) general_dev.port;
                                // Placeholders that stay when the device never answers: class code
                                // -1 and the name and password texts below. The password text is
                                // non-null, so IOTCNode still sends an authentication command with
                                // it.
                                pNode.mDevInfo.dev_class_code = -1;
                                pNode.mDevInfo.dev_product_name = "(Empty)";
                                pNode.mDevInfo.dev_password = "(Empty)";
                                pNode.mDevInfo.bAlreadyInDevList = false;
                                Glog.D(TAG, "\t\t+++[" + nIdx + "] UID:" + pNode.mDevInfo.uid);

                                // 15000 ms budget and no session-check worker. If another
                                // Connection_Worker is running, connect calls timeoutIOTCConnect
                                // on the node at once, so the wait below returns immediately with
                                // nothing learned.
                                connect(pNode.mDevInfo.uid, 15000, pNode, false);
                                try {
                                    // Blocks this worker, not the main thread, until the node's
                                    // callbacks or one of its timers set the done flag.
                                    pNode.waitForQueryDoneFlag();
                                    Glog.D(TAG, "........ got it ^^");
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Runs whether the query succeeded or not. It stops the entry's
                                // workers and removes the entry from mConnectDict before the next
                                // device.
                                disconnect(pNode.mDevInfo.uid);
                            } else {
                                Glog.D(TAG, "\t\t+++[" + nIdx + "] UID:" + strDevTobeAdd_Uid + " !!!Ignore to query dev class and prodname due to already in dev list!!!");
                                pNode.mDevInfo.uid = strDevTobeAdd_Uid;
                                pNode.mDevInfo.ip = strDevTobeAdd_IP;
                                pNode.mDevInfo.port = (short) general_dev.port;
                                // Known devices take class code, name and password from the list
                                // entry and are marked as already listed; no connection is made.
                                pNode.mDevInfo.dev_class_code = alreadyAddDev.musClassCode;
                                pNode.mDevInfo.dev_product_name = alreadyAddDev.mstrProdName;
                                pNode.mDevInfo.dev_password = alreadyAddDev.mstrPwd;
                                pNode.mDevInfo.bAlreadyInDevList = true;
                            }
                            Glog.D(TAG, "\t\t-->[" + nIdx + "] UID:" + strDevTobeAdd_Uid + " ClassCode:0x" + String.format("%02X", pNode.mDevInfo.dev_class_code) + " Name:" + pNode.mDevInfo.dev_product_name + " Password:***");

                            //report the device for every matching class code
                            for (int toMatchClassCode : mMatchClassCodeArray) {
                                // Compared at 16-bit width, so an int such as 0x8001 matches the
                                // value the parser builds from bytes 01 80.
                                short value = (short) toMatchClassCode;
                                if (pNode.mDevInfo.dev_class_code == value) {
                                    Glog.D(TAG, "\t\t\t" + pNode.mDevInfo.dev_class_code + "L == " + value + "L bingo!");

                                    // SParam4LANSearchUpdate is an inner class of
                                    // DispatchMsgHandler, so it is created through the handler
                                    // instance. It holds a reference to the node's SIOTCDEVINFO.
                                    DispatchMsgHandler.SParam4LANSearchUpdate param = mUIHandler.new SParam4LANSearchUpdate(pNode.mDevInfo, mLANSearchResultObserver);
                                    Message msg = mUIHandler.obtainMessage(DispatchMsgHandler.MSG_LANSearchUpdate, param);
                                    msg.sendToTarget();
                                } else {
                                    Glog.D(TAG, "\t\t\t" + pNode.mDevInfo.dev_class_code + "L != " + value + "L !!!");
                                }
                            }

                            Glog.D(TAG, "\t\t---[" + nIdx + "] UID:" + pNode.mDevInfo.uid);
                            nIdx++;
                        }
                    }

                }
            }

            // Cancelling prevents a timeout report after completion; if the timer already fired,
            // the observer sees both.
            if (timerLANSearchTimeOut != null) {
                timerLANSearchTimeOut.cancel();
                timerLANSearchTimeOut = null;
            }

            // Clears the thread field last, after posting completion, so beginLanSearch may start
            // again.
            mUIHandler.obtainMessage(DispatchMsgHandler.MSG_LANSearchCompleted, mLANSearchResultObserver).sendToTarget();
            mIotcHACtrl.mThdLANSearch_Worker = null;
            Glog.D(TAG, "---lanSearch_Worker");
        }
    }

    /**
     * Holds one device query. Its timeout timer is armed in the constructor, when
     * queryDeviceClassCodeAndProdName builds it, and is handed to queryDeviceClassCode, which
     * cancels it after the node finishes.
     */
    private class Querydevice_Worker implements Runnable {
        private final String TAG = "Querydevice_Worker";
        private IOTCHomeAutomationCtrl mIotcHACtrl;
        private String strUidForQueryDevice;
        private String strPasswordForQueryDevice;
        private QueryDeviceObserver mObserver;
        private int mTimeoutInSec;
        private DispatchMsgHandler mUIHandler;
        private Timer timerQueryDeviceTimeOut;

        public Querydevice_Worker(IOTCHomeAutomationCtrl ctl, String strUid, String strPassword, int timeoutInSec, QueryDeviceObserver observer, DispatchMsgHandler uiMessageHandler) {
            mIotcHACtrl = ctl;
            mUIHandler = uiMessageHandler;

            strUidForQueryDevice = strUid;
            strPasswordForQueryDevice = strPassword;
            mObserver = observer;
            mTimeoutInSec = timeoutInSec;
            timerQueryDeviceTimeOut = new Timer();
            // The delay is timeoutInSec in milliseconds, the same budget queryDeviceClassCode
            // gives connect. On firing, the timer posts the timeout and frees the query slot while
            // the query itself keeps running.
            timerQueryDeviceTimeOut.schedule(new TimerTask() {
                @Override
                public void run() {
                    Glog.D(TAG, "timeoutQueryDevice (in " + mTimeoutInSec + "sec)...");
                    Message msg = mUIHandler.obtainMessage(DispatchMsgHandler.MSG_QueryDeviceClassCodeAndProdNameTimeOut, mObserver);
                    msg.sendToTarget();
                    mIotcHACtrl.mThdQuerydevice_Worker = null;
                }
            }, mTimeoutInSec * 1000);
        }

        @Override
        public void run() {
            // Runs the query synchronously on this thread, then frees the slot for the next query.
            queryDeviceClassCode(strUidForQueryDevice, strPasswordForQueryDevice, mTimeoutInSec, mObserver, timerQueryDeviceTimeOut, mUIHandler);
            mIotcHACtrl.mThdQuerydevice_Worker = null;
        }
    }

    /**
     * Starts a query when none is running; otherwise it only logs, and the observer hears nothing
     * for this call.
     */
    public void queryDeviceClassCodeAndProdName(String strUid, String strPassword, int timeoutInSec, QueryDeviceObserver observer) {
        if (mThdQuerydevice_Worker == null) {
            mThdQuerydevice_Worker = new Thread(new IOTCHomeAutomationCtrl.Querydevice_Worker(this, strUid, strPassword, timeoutInSec, observer, new DispatchMsgHandler()));
            mThdQuerydevice_Worker.start();
        } else {
            Glog.D(TAG, "!!!!!!!! Querydevice_Worker already existed!");
        }
    }

    /**
     * Connects to strUid with node as observer, waits for its done flag, cancels the timer and
     * disconnects, then classifies the result. IOTC, RDT and device info all ready sets the
     * smart-device flag; IOTC alone sets the camera flag. Either flag posts MSG_QueryDeviceDone
     * with the node; anything else posts MSG_QueryDeviceFail with its error codes.
     */
    private void queryDeviceClassCode(String strUid, String strPassword, int timeoutInSec, QueryDeviceObserver observer, Timer timer, DispatchMsgHandler uiHandler) {
        IOTCNode node = new IOTCNode();
        node.mObserver = observer;
        node.mDevInfo.uid = strUid;
        node.mDevInfo.dev_class_code = -1;
        node.mDevInfo.dev_product_name = "(Empty)";
        node.mDevInfo.dev_password = strPassword;

        // Same budget as the worker's timer, in milliseconds, and no session-check worker.
        connect(strUid, timeoutInSec * 1000, node, false);

        Glog.D(TAG, "wait for IOTCNode.mQueryProcessDone become 1 [in queryDeviceClassCode] ...");
        try {
            node.waitForQueryDoneFlag();
            Glog.D(TAG, "........ got it ^^ [in queryDeviceClassCode]");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If the timer already fired, the observer has had queryDeviceTimeOut and still gets done
        // or fail below.
        if (timer != null)
            timer.cancel();
        boolean bIsSmartDev = false;
        boolean bIsIPCamera = false;
        if (node.mIsIOTCConnected && node.mIsRDTConnected && node.mIsDevInfoReady)
            bIsSmartDev = true;
        else if (node.mIsIOTCConnected)
            bIsIPCamera = true;

        // Disconnect runs before the result is posted, so the entry is gone from mConnectDict by
        // the time the observer runs.
        disconnect(strUid);

        if (!bIsSmartDev && !bIsIPCamera) {
            if (observer != null) {
                if (uiHandler != null) {
                    Message msg = uiHandler.obtainMessage(DispatchMsgHandler.MSG_QueryDeviceFail, node);
                    msg.sendToTarget();
                }
            }
        } else {
            Glog.D(TAG, "queryDeviceClassCode -->UID:" + node.mDevInfo.uid + " ClassCode:0x" + String.format("%02X", node.mDevInfo.dev_class_code) + " Name:" + node.mDevInfo.dev_product_name + " Password:***");
            if (observer != null) {
                if (uiHandler != null) {
                    Message msg = uiHandler.obtainMessage(DispatchMsgHandler.MSG_QueryDeviceDone, node);
                    msg.sendToTarget();
                }
            }
        }
    }


    /**
     * Registers or reuses the entry for strUid and starts a connection worker. There is only one
     * Connection_Worker per controller. If one is already running, the entry is stored but no
     * connect is started for this UID, and the observer's timeoutIOTCConnect runs at once.
     * timeoutInMS covers the IOTC step and whatever is left of it covers the RDT step.
     */
    public void connect(String strUid, int timeoutInMS, ConnectionObserver connectionObserver, boolean bWithIOTCSessionCheck) {
        Glog.D(TAG, "+connect uid:" + strUid + "\n" +
                "\ttimeout:" + timeoutInMS + "ms\n" +
                "\twithIOTCSessionCheck:" + ((bWithIOTCSessionCheck == true) ? "TRUE" : "FALSE"));
        if (mConnectDict == null)
            mConnectDict = new HashMap<>();

        // An existing entry for the UID is reused, so a repeated connect overwrites its timeout,
        // observer and session-check flag rather than adding a second entry.
        SIOTCHACTRLINFO dictData = mConnectDict.get(strUid);
        if (dictData == null) {
            dictData = newDictData();
        }

        dictData.devInfo.uid = strUid;
        // -1 until Connection_Worker stores a reserved session ID here during the IOTC step.
        // disconnect stops a pending connect only while this is non-negative.
        dictData.nSessionIDConnStop = -1;
        dictData.nConnt_Timeout = timeoutInMS;

        // Every later message for this UID goes to this observer, read when each message is
        // handled. It must be non-null: the worker logs its hash, and the busy path below calls it
        // directly.
        dictData.delegate = connectionObserver;
        dictData.bWithSessionChk = bWithIOTCSessionCheck;

        Glog.D(TAG, "==== SmartDev connect to UID:" + dictData.devInfo.uid + " ===");
        Glog.D(TAG, "\t\tnSessionID = " + dictData.nSessionID);
        Glog.D(TAG, "\t\tnChannelID = " + dictData.nChannelID);

        // Stored before the worker starts, so hacmd_ lookups and disconnect find the entry while
        // connecting.
        mConnectDict.put(strUid, dictData);
        Glog.D(TAG, "!!!!!!!! mConnectDict:" + mConnectDict.toString());

        if (mThdConnection_Worker == null) {
            // A new main-looper handler per connection; the worker passes it on to the threads it
            // starts.
            mThdConnection_Worker = new Thread(new IOTCHomeAutomationCtrl.Connection_Worker(this, strUid, dictData, new DispatchMsgHandler()));
            mThdConnection_Worker.start();
        } else {
            Glog.D(TAG, "!!!!!!!! Connection_Worker already existed!");
            // Nothing will report on this connect, so its observer hears it timed out.
            connectionObserver.timeoutIOTCConnect();
        }

        Glog.D(TAG, "\n"
                + "\ttotal connection in dictionary:" + mConnectDict.size() + "\n"
                + "-connect uid:" + strUid);
    }

    /**
     * Stops one UID. It clears the alive flag, wakes both FIFO waiters, and polls the worker count
     * under the entry's monitor in 100 ms steps. Then it closes the session, destroys the channel,
     * stops any pending IOTC connect and removes the entry. It returns at once for an unknown UID
     * and otherwise blocks the calling thread while it waits.
     */
    public void disconnect(String strUid) {
        Glog.D(TAG, "+++disconnect uid:" + strUid);
        if (mConnectDict == null) {
            Glog.D(TAG, "---disconnect uid:" + strUid);
            return;
        }

        SIOTCHACTRLINFO dictData = mConnectDict.get(strUid);
        if (dictData == null) {
            Glog.D(TAG, "---disconnect ui:" + strUid);
            return;
        }

        Glog.D(TAG, "\twait for worker thread all done...");
        int nSignalTimes = 0;
        boolean bContinueWait = true;

        //signal all workers to stop
        synchronized (dictData.isConnectionAlive) {
            // Each worker reads this at the end of its loop pass and leaves when it equals 0.
            dictData.isConnectionAlive = 0;
        }
        // A worker blocked in wait on an empty FIFO would never reach its alive check, so notify
        // wakes it; each FIFO has one consumer thread.
        synchronized (dictData.rdtFIFO) {
            dictData.rdtFIFO.notify();
        }
        synchronized (dictData.rdtCmdFIFO) {
            dictData.rdtCmdFIFO.notify();
        }

        //wait until the worker count drops to zero, give up after about 5 seconds
        while (bContinueWait) {
            nSignalTimes++;
            synchronized (dictData) {
                // nWorkerCount is an Integer; equals(0) compares its value.
                if (dictData.nWorkerCount.equals(0)) {
                    bContinueWait = false;
                }
                if (bContinueWait) {
                    // wait releases the entry's lock, so workers can count down meanwhile.
                    try {
                        dictData.wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (nSignalTimes % 20 == 0) {
                        Glog.D(TAG, "\tUid:" + dictData.devInfo.uid + " nSignalTimes:" + nSignalTimes + " msk:0x" + String.format("%02X", dictData.byteWorkerIdentifyMsk) + " pDictData->nWorkerCount:" + dictData.nWorkerCount);
                    }
                    if (nSignalTimes > 50) {
                        Glog.D(TAG, "==============================================================================================");
                        Glog.D(TAG, "Uid:" + dictData.devInfo.uid + " FORCE all worker thread stop !!! msk:0x" + String.format("%02X", dictData.byteWorkerIdentifyMsk) + " hashCode:" + dictData.hashCode());
                        Glog.D(TAG, "==============================================================================================");
                        break;
                    }
                }
            }
        }
        Glog.D(TAG, "\tall worker thread done. signal times:" + nSignalTimes);

        // Closed only for a real ID: a failed connect leaves a negative nSessionID, and the
        // fresh-entry value 5566 is skipped.
        if ((dictData.nSessionID >= 0) && (dictData.nSessionID != 5566)) {
            IOTCAPIs.IOTC_Session_Close(dictData.nSessionID);
        }

        // RDT_Destroy runs under the same kind of guard on the channel ID; its result is only
        // logged.
        if ((dictData.nChannelID >= 0) && (dictData.nChannelID != 5566)) {
            Glog.D(TAG, "\tinvoke RDT_Destroy(" + dictData.nChannelID + ")");
            int nRet1 = RDTAPIs.RDT_Destroy(dictData.nChannelID);
            Glog.D(TAG, "\tRDT_Destroy(" + dictData.nChannelID + ") ... " + nRet1 + "L");
        }

        // Non-negative only while IOTC_Connect_ByUID_Parallel is still blocked, because
        // Connection_Worker resets it to -1 when that call returns. Stopping by this ID is tried
        // first. If that ID is reported invalid, nSessionID is tried, and if that one is not
        // reported invalid, IOTC_Connect_Stop is called as well.
        if (dictData.nSessionIDConnStop >= 0) {
            Glog.D(TAG, "\t1. invoke IOTC_Connect_Stop_BySID(" + dictData.nSessionIDConnStop + ")");
            int nRet2 = IOTCAPIs.IOTC_Connect_Stop_BySID(dictData.nSessionIDConnStop);
            Glog.D(TAG, "\t   IOTC_Connect_Stop_BySID(" + dictData.nSessionIDConnStop + ") ... " + nRet2 + "L");
            if (nRet2 == IOTCAPIs.IOTC_ER_INVALID_SID) {
                Glog.D(TAG, "\t2. invkoe IOTC_Connect_Stop_BySID(" + dictData.nSessionID + ")");
                nRet2 = IOTCAPIs.IOTC_Connect_Stop_BySID(dictData.nSessionID);
                Glog.D(TAG, "\t   IOTC_Connect_Stop_BySID(" + dictData.nSessionID + ") ... " + nRet2 + "L");
                if (nRet2 != IOTCAPIs.IOTC_ER_INVALID_SID) {
                    Glog.D(TAG, "\t3. invoke IOTC_Connect_Stop()");
                    IOTCAPIs.IOTC_Connect_Stop();
                }
            }
        }

        // Reset so any check guarded on the session ID skips it afterwards.
        dictData.nSessionID = 5566;
        mConnectDict.remove(strUid);
        deleteDictData(dictData);
        Glog.D(TAG, "---disconnect uid" + strUid);
    }

    /**
     * Appends one framed command together with the delay Write_Worker pauses after sending it,
     * wakes that worker, and returns the queue length after the add. The queue has no bound.
     */
    public int addCmdToFIFO(SIOTCHACTRLINFO dictData, byte[] cmd_body, int nSleepInMS) {
        SCMDFIFOITEM pNewCmdRecord = new SCMDFIFOITEM(cmd_body, nSleepInMS);
        synchronized (dictData.rdtCmdFIFO) {
            int nFIFOTobeCount = dictData.rdtCmdFIFO.size() + 1;
            Glog.D(TAG, "\t\tFIFO malloc pBodyData...hashCode:" + cmd_body.hashCode() + " FIFO count:" + nFIFOTobeCount);
            dictData.rdtCmdFIFO.add(pNewCmdRecord);
            dictData.rdtCmdFIFO.notify();
            return dictData.rdtCmdFIFO.size();
        }
    }

    /**
     * Queues a class-code request: operation 2, stage 3, body FF 00, 12 bytes framed. Returns -1
     * only for an unknown UID; it also returns 0 when the channel ID fails the check and nothing
     * is queued. The reply arrives through the observer's onReadFromRDTChannel.
     */
    public int hacmd_ReportDevClass(String strUid) {
        int nRet = -1;
        SIOTCHACTRLINFO pDictData = mConnectDict.get(strUid);
        if (pDictData != null) {
            short operation = 2;
            byte stage = 3;
            byte[] cmdBody = new byte[2];
            cmdBody[0] = (byte)(0xFF);
            byte[] pBuff = makeCmdData(operation, stage, 2, cmdBody);
            if ((pDictData.nChannelID >= 0) && (pDictData.nChannelID != 5566)) {
                addCmdToFIFO(pDictData, pBuff, 0);
            }
            nRet = 0;
        }
        return nRet;
    }

    /**
     * Queues a product-name request, operation 3 stage 5 with no body, as a 10-byte frame; same
     * return rule as hacmd_ReportDevClass.
     */
    public int hacmd_ReportProductName(String strUid) {
        int nRet = -1;
        SIOTCHACTRLINFO dictData = mConnectDict.get(strUid);
        if (dictData != null) {
            short operation = 3;
            byte stage = 5;
            byte[] pBuff = makeCmdData(operation, stage, 0, null);
            if ((dictData.nChannelID >= 0) && (dictData.nChannelID != 5566)) {
                addCmdToFIFO(dictData, pBuff, 0);
            }
            nRet = 0;
        }
        return nRet;
    }

    /**
     * Queues a switcher-count request, operation 4 stage 5 with no body; the reply parses as
     * Type_4_Cmd_NumOfSwitchers.
     */
    public int hacmd_ReportSwitcherNum(String strUid) {
        int nRet = -1;
        SIOTCHACTRLINFO dictData = mConnectDict.get(strUid);
        if (dictData != null) {
            short operation = 4;
            byte stage = 5;
            byte[] pBuff = makeCmdData(operation, stage, 0, null);
            if ((dictData.nChannelID >= 0) && (dictData.nChannelID != 5566)) {
                addCmdToFIFO(dictData, pBuff, 0);
            }
            nRet = 0;
        }
        return nRet;
    }

    /**
     * Queues a switcher command, operation 5 stage 5, with the index then 1 for on or 0 for off;
     * e.g. switcher 2 on gives body 02 01. The index is truncated to one byte.
     */
    public int hacmd_ActiveSwitcher(String strUid, int nSwitchIdx, boolean bON) {
        int nRet = -1;
        SIOTCHACTRLINFO dictData = mConnectDict.get(strUid);
        if (dictData != null) {
            byte[] cmdBody = new byte[2];
            cmdBody[0] = (byte) nSwitchIdx;
            cmdBody[1] = (byte) (bON ? 1 : 0);
            short operation = 5;
            byte stage = 5;
            byte[] pBuff = makeCmdData(operation, stage, cmdBody.length, cmdBody);
            if ((dictData.nChannelID >= 0) && (dictData.nChannelID != 5566)) {
                addCmdToFIFO(dictData, pBuff, 0);
            }
            nRet = 0;
        }
        return nRet;
    }

    /**
     * Queues a password change, operation 8 stage 5, with a 64-byte zero-padded body: old password
     * bytes from offset 0, new ones from offset 32, both in the default charset. Each must fit in
     * 32 bytes: a longer new password makes arraycopy throw, and a longer old one spills into the
     * new one's slot.
     */
    public int hacmd_ChangePassword(String strUid, String strOldPassword, String strNewPassword) {
        int nRet = -1;
        SIOTCHACTRLINFO dictData = mConnectDict.get(strUid);
        if (dictData != null) {
            byte[] pOldPassword = strOldPassword.getBytes();
            byte[] pNewPassword = strNewPassword.getBytes();
            //old password at offset 0, new password at offset 32
            byte[] cmdBody = new byte[64];
            System.arraycopy(pOldPassword, 0, cmdBody, 0, pOldPassword.length);
            System.arraycopy(pNewPassword, 0, cmdBody, 32, pNewPassword.length);
            Glog.E(TAG, "hacmd_ChangePassword");
            short operation = 8;
            byte stage = 5;
            byte[] pBuff = makeCmdData(operation, stage, cmdBody.length, cmdBody);
            if ((dictData.nChannelID >= 0) && (dictData.nChannelID != 5566)) {
                addCmdToFIFO(dictData, pBuff, 0);
            }
            nRet = 0;
        }
        return nRet;
    }

    /**
     * Queues an authentication request, operation 7 stage 5, with the password zero-padded to 32
     * bytes in the default charset; a password over 32 bytes makes arraycopy throw.
     */
    public int hacmd_ClientAuthentication(String strUid, String strPassword) {
        int nRet = -1;
        SIOTCHACTRLINFO dictData = mConnectDict.get(strUid);
        if (dictData != null) {
            byte[] pPassword = strPassword.getBytes();
            byte[] cmdBody = new byte[32];
            System.arraycopy(pPassword, 0, cmdBody, 0, pPassword.length);
            short operation = 7;
            byte stage = 5;
            byte[] pBuff = makeCmdData(operation, stage, cmdBody.length, cmdBody);
            if ((dictData.nChannelID >= 0) && (dictData.nChannelID != 5566)) {
                addCmdToFIFO(dictData, pBuff, 0);
            }
            nRet = 0;
        }
        return nRet;
    }

    /**
     * Queues a chat message, operation 9 stage 5: a serial-number byte, then the message bytes.
     * makeCmdData's buffer holds a body of at most 1014 bytes, so the message can be at most 1013
     * bytes.
     */
    public int hacmd_ChatMessage(String strUid, byte nSN, String strMessage) {
        int nRet = -1;
        SIOTCHACTRLINFO dictData = mConnectDict.get(strUid);
        if (dictData != null) {
            byte[] pMessage = strMessage.getBytes();
            byte[] cmdBody = new byte[pMessage.length + 1];
            cmdBody[0] = nSN;
            System.arraycopy(pMessage, 0, cmdBody, 1, pMessage.length);
            short operation = 9;
            byte stage = 5;
            byte[] pBuff = makeCmdData(operation, stage, cmdBody.length, cmdBody);
            if ((dictData.nChannelID >= 0) && (dictData.nChannelID != 5566)) {
                addCmdToFIFO(dictData, pBuff, 0);
            }
            nRet = 0;
        }
        return nRet;
    }

    /**
     * Queues a request for every switcher's state, operation 6 stage 5 with no body.
     */
    public int hacmd_ReportSwitcherStatus(String strUid) {
        int nRet = -1;
        SIOTCHACTRLINFO dictData = mConnectDict.get(strUid);
        if (dictData != null) {
            short operation = 6;
            byte stage = 5;
            byte[] pBuff = makeCmdData(operation, stage, 0, null);
            if ((dictData.nChannelID >= 0) && (dictData.nChannelID != 5566)) {
                addCmdToFIFO(dictData, pBuff, 0);
            }
            nRet = 0;
        }
        return nRet;
    }

    /**
     * Queues a passive frame: PID little-endian, ACK byte, data length little-endian, then the
     * data; e.g. PID 0x1234, ACK on and 3 bytes give header 34 12 01 03 00. nSleepInMS is the
     * pause Write_Worker takes after sending. Returns 0 for any known UID, also when the data was
     * too long and nothing was queued.
     */
    public int hacmd_Passive(String strUid, short usPid, boolean bACK, int nDataLength, byte[] passiveData, int nSleepInMS) {
        int nRet = -1;
        SIOTCHACTRLINFO dictData = mConnectDict.get(strUid);
        if (dictData != null) {
            byte[] cmdBody = new byte[1024];
            int idx = 0;
            cmdBody[idx++] = (byte)(usPid & 0xFF);
            cmdBody[idx++] = (byte)((usPid >> 8) & 0xFF);
            cmdBody[idx++] = (byte)(bACK ? 1 : 0);
            cmdBody[idx++] = (byte)(nDataLength & 0xFF);
            cmdBody[idx++] = (byte)((nDataLength >> 8) & 0xFF);
            // Data that does not fit is dropped silently. makeCmdData's 1024-byte buffer needs the
            // body plus 10 framing bytes to fit, which limits nDataLength to 1009.
            if (nDataLength + 5 + 10 <= 1024) {
                System.arraycopy(passiveData, 0, cmdBody, idx, nDataLength);
                // Body length: 5 header bytes plus the data.
                idx = nDataLength + 5;
                short operation = 1;
                byte stage = 5;
                byte[] pBuff = makeCmdData(operation, stage, idx, cmdBody);
                if ((dictData.nChannelID >= 0) && (dictData.nChannelID != 5566)) {
                    Glog.E(TAG, new String(pBuff));
                    addCmdToFIFO(dictData, pBuff, nSleepInMS);
                    String debug1 = "FIFO write: ";
                    for (byte val : pBuff) {
                        debug1 += String.format("0x%02X ", val);
                    }
                    Glog.E(TAG, debug1);
                }
            }
            nRet = 0;
        }
        return nRet;
    }

    /**
     * Main-looper handler that turns worker messages into observer calls. Message obj is the entry
     * for connection events, a param object for reads, writes, session checks and LAN updates, the
     * IOTCNode for query results, and the observer itself for query and LAN timeouts and LAN
     * completion. Codes not listed fall through the switch and are ignored.
     */
    private static class DispatchMsgHandler extends Handler {
        /**
         * These codes only need to differ from each other within this handler.
         */
        public static final int MSG_IOTCConnTimeOut = 900;
        public static final int MSG_RDTConnTimeOut = 901;
        public static final int MSG_IOTCConnectionReady = 902;
        public static final int MSG_RDTConnectionReady = 903;
        public static final int MSG_ReadFromRDTChannel = 904;
        public static final int MSG_WriteToRDTChannel = 905;
        public static final int MSG_OnUpdateSessionCheck = 906;
        public static final int MSG_QueryDeviceClassCodeAndProdNameTimeOut = 907;
        public static final int MSG_QueryDeviceDone = 908;
        public static final int MSG_QueryDeviceFail = 909;
        public static final int MSG_LANSearchTimeOut = 910;
        public static final int MSG_LANSearchUpdate = 911;
        public static final int MSG_LANSearchCompleted = 912;

        /**
         * Bound to the main looper, not the creating thread, so workers and Timer threads can
         * build and use it, while handleMessage always runs on the main thread.
         */
        public DispatchMsgHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message inMsg) {
            switch (inMsg.what) {
                case MSG_IOTCConnTimeOut: {
                    // The entry's delegate is read at handling time, so it is whichever observer
                    // the latest connect for that UID installed.
                    SIOTCHACTRLINFO iotcHACtrlInfo = (SIOTCHACTRLINFO) inMsg.obj;
                    if (iotcHACtrlInfo != null) {
                        if (iotcHACtrlInfo.delegate != null) {
                            iotcHACtrlInfo.delegate.timeoutIOTCConnect();
                        }
                    }
                }
                break;
                case MSG_RDTConnTimeOut: {
                    SIOTCHACTRLINFO iotcHACtrlInfo = (SIOTCHACTRLINFO) inMsg.obj;
                    if (iotcHACtrlInfo != null) {
                        if (iotcHACtrlInfo.delegate != null) {
                            iotcHACtrlInfo.delegate.timeoutRDTConnect();
                        }
                    }
                }
                break;
                case MSG_IOTCConnectionReady: {
                    SIOTCHACTRLINFO iotcHACtrlInfo = (SIOTCHACTRLINFO) inMsg.obj;
                    if (iotcHACtrlInfo != null) {
                        if (iotcHACtrlInfo.delegate != null) {
                            // Reports nSessionID as it stands when handled; it may be negative
                            // after a failed connect, which IOTCNode checks.
                            iotcHACtrlInfo.delegate.didFinishIOTCConnect(iotcHACtrlInfo.devInfo.uid, iotcHACtrlInfo.nSessionID);
                        }
                    }
                }
                break;
                case MSG_RDTConnectionReady: {
                    SIOTCHACTRLINFO iotcHACtrlInfo = (SIOTCHACTRLINFO) inMsg.obj;
                    if (iotcHACtrlInfo != null) {
                        if (iotcHACtrlInfo.delegate != null) {
                            // The channel ID may likewise be negative after a failed RDT_Create.
                            iotcHACtrlInfo.delegate.didFinishRDTConnect(iotcHACtrlInfo.devInfo.uid, iotcHACtrlInfo.nChannelID);
                        }
                    }
                }
                break;
                case MSG_ReadFromRDTChannel: {
                    // Delivers the raw frame; parsing is left to the observer, as IOTCNode does
                    // with parseRDTRecvData.
                    SParam4ReadFromRDTChannel param = (SParam4ReadFromRDTChannel) inMsg.obj;
                    if (param.iotcHaCtrlInfo != null) {
                        if (param.iotcHaCtrlInfo.delegate != null) {
                            if (param.read_buff != null) {
                                param.iotcHaCtrlInfo.delegate.onReadFromRDTChannel(param.iotcHaCtrlInfo.devInfo.uid, param.iotcHaCtrlInfo.nSessionID, param.iotcHaCtrlInfo.nChannelID, param.read_buff);
                            }
                        }
                    }
                }
                break;
                case MSG_WriteToRDTChannel: {
                    SParam4WriteToRDTChannel param = (SParam4WriteToRDTChannel) inMsg.obj;
                    if (param.iotcHaCtrlInfo != null) {
                        if (param.iotcHaCtrlInfo.delegate != null) {
                            if (param.write_buff != null) {
                                // Passes RDT_Write's return value so the observer can see
                                // failures; write_buff is the frame that was sent.
                                param.iotcHaCtrlInfo.delegate.onWriteToRDTChannel(param.nRDTWriteRetValue, param.iotcHaCtrlInfo.devInfo.uid, param.iotcHaCtrlInfo.nSessionID, param.iotcHaCtrlInfo.nChannelID, param.write_buff);
                            }
                        }
                    }
                }
                break;
                case MSG_OnUpdateSessionCheck: {
                    SParam4OnUpdateSessionCheck param = (SParam4OnUpdateSessionCheck) inMsg.obj;
                    if (param.iotcHaCtrlInfo != null) {
                        if (param.iotcHaCtrlInfo.delegate != null) {
                            // The last argument is the entry itself, after Session_Worker has
                            // copied the remote address, mode and NAT types into it.
                            param.iotcHaCtrlInfo.delegate.onUpdateSessionCheck(param.iotcHaCtrlInfo.devInfo.uid, param.iotcHaCtrlInfo.nSessionID, param.nRet_IOTCSessionCheck, param.nRet_RDTStatusCheck, param.iotcHaCtrlInfo);
                        }
                    }
                }
                break;
                case MSG_QueryDeviceClassCodeAndProdNameTimeOut: {
                    QueryDeviceObserver observer = (QueryDeviceObserver) inMsg.obj;
                    if (observer != null)
                    {
                        observer.queryDeviceTimeOut();
                    }
                }
                break;
                case MSG_QueryDeviceDone: {
                    IOTCNode node = (IOTCNode) inMsg.obj;
                    if (node != null) {
                        if (node.mObserver != null) {
                            // Class code and name come first, then the authentication reply
                            // whenever a password was set on the node.
                            node.mObserver.queryDeviceCompleted(node.mDevInfo.dev_product_name, node.mDevInfo.dev_class_code);
                            if (node.mDevInfo.dev_password != null)
                            {
                                node.mObserver.queryDevicePasswordCompleted(node.mDevInfo.dev_password
                                        ,node.mDevInfo.dev_pass_response);
                            }
                        }
                    }
                }
                break;
                case MSG_QueryDeviceFail: {
                    IOTCNode node = (IOTCNode) inMsg.obj;
                    if (node != null) {
                        if (node.mObserver != null) {
                            // Codes are -1 with the session result for a failed IOTC connect, or
                            // -2 with the channel result for a failed RDT_Create, as IOTCNode sets
                            // them; after a timeout both are still 0.
                            node.mObserver.queryDeviceFailed(node.nErrCodeMain, node.nErrCodeSub);
                        }
                    }
                }
                break;
                case MSG_LANSearchTimeOut: {
                    LanSearchResultObserver observer = (LanSearchResultObserver) inMsg.obj;
                    if (observer != null)
                    {
                        observer.timeoutLanSearch();
                    }
                }
                break;
                case MSG_LANSearchUpdate: {
                    SParam4LANSearchUpdate param = (SParam4LANSearchUpdate) inMsg.obj;
                    if (param != null)
                    {
                        if (param.mObserver != null)
                        {
                            param.mObserver.lanSearchUpdate(param.mIotcDevInfo);
                        }
                    }
                }
                break;
                case MSG_LANSearchCompleted: {
                    LanSearchResultObserver observer = (LanSearchResultObserver) inMsg.obj;
                    if (observer != null)
                    {
                        observer.lanSearchCompleted();
                    }
                }
                break;
            }
        }

        /**
         * Payload for MSG_ReadFromRDTChannel; read_buff is the exact-length copy Read_Worker made.
         */
        public class SParam4ReadFromRDTChannel {
            public SIOTCHACTRLINFO iotcHaCtrlInfo;
            public byte[] read_buff;

            public SParam4ReadFromRDTChannel(SIOTCHACTRLINFO ctrlInfo, byte[] buff) {
                iotcHaCtrlInfo = ctrlInfo;
                read_buff = buff;
            }
        }

        /**
         * Payload for MSG_WriteToRDTChannel, carrying RDT_Write's return value with the frame.
         */
        public class SParam4WriteToRDTChannel {
            public int nRDTWriteRetValue;
            public SIOTCHACTRLINFO iotcHaCtrlInfo;
            public byte[] write_buff;

            public SParam4WriteToRDTChannel(int nAPIRetValue, SIOTCHACTRLINFO ctrlInfo, byte[] buff) {
                nRDTWriteRetValue = nAPIRetValue;
                iotcHaCtrlInfo = ctrlInfo;
                write_buff = buff;
            }
        }

        /**
         * Payload for MSG_OnUpdateSessionCheck. Each result is the API return value, or 0x0FFFFFFF
         * when that check was skipped.
         */
        public class SParam4OnUpdateSessionCheck {
            public int nRet_IOTCSessionCheck;
            public int nRet_RDTStatusCheck;
            public SIOTCHACTRLINFO iotcHaCtrlInfo;

            public SParam4OnUpdateSessionCheck(SIOTCHACTRLINFO ctrlInfo, int aRet_IOTCSessionCheck, int aRet_RDTStatusCheck) {
                nRet_IOTCSessionCheck = aRet_IOTCSessionCheck;
                nRet_RDTStatusCheck = aRet_RDTStatusCheck;
                iotcHaCtrlInfo = ctrlInfo;
            }
        }

        /**
         * Payload for MSG_LANSearchUpdate, pairing the found device's info with the search's
         * observer.
         */
        public class SParam4LANSearchUpdate {
            public SIOTCDEVINFO mIotcDevInfo;
            public LanSearchResultObserver mObserver;

            public SParam4LANSearchUpdate(SIOTCDEVINFO iotcDevInfo, LanSearchResultObserver observer) {
                mIotcDevInfo = iotcDevInfo;
                mObserver = observer;
            }
        }
    }

    /**
     * Opens one connection. It counts itself on the entry, runs IOTC_Connect_ByUID_Parallel under
     * a timer for the whole budget and posts the IOTC result; on a valid session it runs
     * RDT_Create under a timer for the budget left and posts that result. With a valid channel it
     * sets the alive flag and starts the FIFO consumer, reader and writer; when session checks
     * were requested it starts Session_Worker. The timers post timeouts but do not stop the
     * blocking calls.
     */
    private class Connection_Worker implements Runnable {
        private final String TAG = "Connection_Worker";
        private IOTCHomeAutomationCtrl mIotcHACtrl;
        private String mUid;
        private SIOTCHACTRLINFO mIotcHACtrlInfo;
        private Timer timerCreateConnectionTimeOut;
        private DispatchMsgHandler mUIHandler;

        public Connection_Worker(IOTCHomeAutomationCtrl ctl, String strUid, SIOTCHACTRLINFO dictData, DispatchMsgHandler uiMessageHandler) {
            mIotcHACtrl = ctl;
            mUid = strUid;
            mIotcHACtrlInfo = dictData;
            mUIHandler = uiMessageHandler;
        }

        @Override
        public void run() {
            Glog.D(TAG, "+++connection_Worker uid:" + mUid);
            if (mIotcHACtrlInfo == null) {
                Glog.D(TAG, "---connection_Worker (2) uid:" + mUid);
                mIotcHACtrl.mThdConnection_Worker = null;
            } else {
                synchronized (mIotcHACtrlInfo) {
                    mIotcHACtrlInfo.nWorkerCount++; //increase +1 to know alive status
                    mIotcHACtrlInfo.byteWorkerIdentifyMsk |= MSK_Connection_Worker;
                }
                Glog.D(TAG, "\tuid:" + mUid + "\n" +
                        "\t\tsessionID4ConnStop:" + mIotcHACtrlInfo.nSessionIDConnStop + "\n" +
                        "\t\ttimeout:" + mIotcHACtrlInfo.nConnt_Timeout + "ms\n" +
                        "\t\tsid" + mIotcHACtrlInfo.nSessionID + "\n" +
                        "\t\tconnectionObserver:" + mIotcHACtrlInfo.delegate.hashCode());

                // Start time for computing the budget left for the RDT step.
                int tickAtStart = (int) getTickCount();

                // nConnt_Timeout must be non-negative, since Timer.schedule rejects a negative
                // delay. If the connect call outlasts it, the timer posts MSG_IOTCConnTimeOut and
                // clears the thread field while this worker is still blocked.
                timerCreateConnectionTimeOut = new Timer();
                timerCreateConnectionTimeOut.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = mUIHandler.obtainMessage(DispatchMsgHandler.MSG_IOTCConnTimeOut, mIotcHACtrlInfo);
                        msg.sendToTarget();
                        mIotcHACtrl.mThdConnection_Worker = null;
                    }
                }, mIotcHACtrlInfo.nConnt_Timeout);

                mIotcHACtrlInfo.nConntTimes++;
                // A session ID is reserved first and kept in nSessionIDConnStop, so disconnect can
                // stop this connect while it is still pending.
                mIotcHACtrlInfo.nSessionIDConnStop = IOTCAPIs.IOTC_Get_SessionID();
                Glog.D(TAG, "invoke IOTC_Connect_ByUID_Parallel(" + mIotcHACtrlInfo.devInfo.uid + " , " + mIotcHACtrlInfo.nSessionIDConnStop + ")");
                // Returns the session ID, or a negative error, which the sign checks below and in
                // the observer rely on.
                mIotcHACtrlInfo.nSessionID = IOTCAPIs.IOTC_Connect_ByUID_Parallel(mIotcHACtrlInfo.devInfo.uid, mIotcHACtrlInfo.nSessionIDConnStop);
                Glog.D(TAG, "\t\t--IOTC_Connect_ByUID_Parallel uid:" + mIotcHACtrlInfo.devInfo.uid + "--\n\t\tsid:" + mIotcHACtrlInfo.nSessionID);

                // Cancelled once the call returns; if the timer already fired, the observer sees
                // the timeout and then the result below.
                if (timerCreateConnectionTimeOut != null) {
                    timerCreateConnectionTimeOut.cancel();
                    timerCreateConnectionTimeOut = null;
                }
                // The pending connect is over, so disconnect must no longer try to stop it by this
                // ID.
                mIotcHACtrlInfo.nSessionIDConnStop = -1;

                // Posted for success and failure alike; the observer decides by the sign of
                // nSessionID.
                if (mIotcHACtrlInfo.delegate != null) {
                    Message msg = mUIHandler.obtainMessage(DispatchMsgHandler.MSG_IOTCConnectionReady, mIotcHACtrlInfo);
                    msg.sendToTarget();
                }

                if (mIotcHACtrlInfo.nSessionID >= 0) {
                    int tickNow = (int) getTickCount();
                    // Remaining budget for the RDT step, e.g. a 15000 ms timeout with 9000 ms
                    // spent on IOTC leaves 6000 ms. A spent budget times out at once.
                    int timeoutLeft = mIotcHACtrlInfo.nConnt_Timeout - (tickNow - tickAtStart);
                    Glog.D(TAG, "prepare to connect RDT in " + timeoutLeft + "(ms)");

                    timerCreateConnectionTimeOut = new Timer();
                    timerCreateConnectionTimeOut.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = mUIHandler.obtainMessage(DispatchMsgHandler.MSG_RDTConnTimeOut, mIotcHACtrlInfo);
                            msg.sendToTarget();
                            mIotcHACtrl.mThdConnection_Worker = null;
                        }
                    }, Math.max(timeoutLeft, 0));

                    Glog.D(TAG, "invoke RDT_Create( sid:" + mIotcHACtrlInfo.nSessionID + " , wait:" + RDT_WAIT_TIMEMS + "(ms) , rdt_channel_idx" + DEF_RDTChannelIdx + ")");
                    // Returns the channel ID, or a negative error, which the checks below rely on.
                    mIotcHACtrlInfo.nChannelID = RDTAPIs.RDT_Create(mIotcHACtrlInfo.nSessionID, RDT_WAIT_TIMEMS, DEF_RDTChannelIdx);
                    Glog.D(TAG, "\t\t--RDT_Create uid:" + mIotcHACtrlInfo.devInfo.uid + "--\n\t\tsid:" + mIotcHACtrlInfo.nSessionID
                            + "\tnChannelID:" + mIotcHACtrlInfo.nChannelID);

                    if (timerCreateConnectionTimeOut != null) {
                        timerCreateConnectionTimeOut.cancel();
                        timerCreateConnectionTimeOut = null;
                    }

                    // Also posted on failure; the observer checks the channel ID's sign.
                    if (mIotcHACtrlInfo.delegate != null) {
                        Message msg = mUIHandler.obtainMessage(DispatchMsgHandler.MSG_RDTConnectionReady, mIotcHACtrlInfo);
                        msg.sendToTarget();
                    }

                    // Workers start only with a valid channel, after the alive flag is set, so
                    // their first loop checks see 1.
                    if (mIotcHACtrlInfo.nChannelID >= 0) {
                        mIotcHACtrlInfo.isConnectionAlive = 1;
                        Glog.D(TAG, "!!!!!!!! mIotcHACtrlInfo.isConnectionAlive = 1!!!!!!");

                        // These thread fields belong to the controller, so each check sees a
                        // worker started for any entry.
                        if (mIotcHACtrl.mThdrdtFIFOConsumer_Worker == null) {
                            mThdrdtFIFOConsumer_Worker = new Thread(new IOTCHomeAutomationCtrl.RdtFIFOConsumer_Worker(mIotcHACtrl, mUid, mIotcHACtrlInfo, mUIHandler));
                            mThdrdtFIFOConsumer_Worker.start();
                        } else {
                            Glog.D(TAG, "!!!!!!!! RdtFIFOConsumer_Worker already existed!");
                        }

                        if (mThdRead_Worker == null) {
                            mThdRead_Worker = new Thread(new IOTCHomeAutomationCtrl.Read_Worker(mIotcHACtrl, mUid, mIotcHACtrlInfo, mUIHandler));
                            mThdRead_Worker.start();
                        } else {
                            Glog.D(TAG, "!!!!!!!! Read_Worker already existed!");
                        }

                        if (mThdWrite_Worker == null) {
                            mThdWrite_Worker = new Thread(new IOTCHomeAutomationCtrl.Write_Worker(mIotcHACtrl, mUid, mIotcHACtrlInfo, mUIHandler));
                            mThdWrite_Worker.start();
                        } else {
                            Glog.D(TAG, "!!!!!!!! Write_Worker already existed!");
                        }
                    }

                    // Session checks start whenever they were requested and the session is valid,
                    // even when RDT_Create failed.
                    if (mIotcHACtrlInfo.bWithSessionChk) {
                        if (mThdSession_Worker == null) {
                            mThdSession_Worker = new Thread(new IOTCHomeAutomationCtrl.Session_Worker(mIotcHACtrl, mUid, mIotcHACtrlInfo, mUIHandler));
                            mThdSession_Worker.start();
                        } else {
                            Glog.D(TAG, "!!!!!!!! Session_Worker already existed!");
                        }
                    }
                }

                // Leaves the count under the entry's monitor, which disconnect polls every 100 ms.
                synchronized (mIotcHACtrlInfo) {
                    Glog.D(TAG, "\tchange byteWorkerIdentifyMsk from " + String.format("0x%X", mIotcHACtrlInfo.byteWorkerIdentifyMsk));
                    mIotcHACtrlInfo.byteWorkerIdentifyMsk &= (~MSK_Connection_Worker);
                    Glog.D(TAG, "\t                             to " + String.format("0x%X", mIotcHACtrlInfo.byteWorkerIdentifyMsk));

                    mIotcHACtrlInfo.nWorkerCount--;
                }

                Glog.D(TAG, "\ttotal connection in dictionary:" + mConnectDict.size());
                Glog.D(TAG, "---connection_Worker (1) uid:" + mUid);
                // Clearing the field lets the next connect start a new worker.
                mIotcHACtrl.mThdConnection_Worker = null;
            }
        }
    }

    /**
     * Every 5 s while session checks are on, runs IOTC_Session_Check and RDT_Status_Check on valid
     * IDs. On success it copies remote IP, port, mode and both NAT types into the entry, and it
     * posts both results to the observer. It leaves after a pass that finds the alive flag at 0,
     * so stopping can take up to one 5 s sleep.
     */
    private class Session_Worker implements Runnable {
        private final String TAG = "Session_Worker";
        private IOTCHomeAutomationCtrl mIotcHACtrl;
        private String mUid;
        private SIOTCHACTRLINFO mIotcHACtrlInfo;
        private DispatchMsgHandler mUIHandler;

        public Session_Worker(IOTCHomeAutomationCtrl ctl, String strUid, SIOTCHACTRLINFO dictData, DispatchMsgHandler uiMessageHandler) {
            mIotcHACtrl = ctl;
            mUid = strUid;
            mIotcHACtrlInfo = dictData;
            mUIHandler = uiMessageHandler;
        }

        @Override
        public void run() {
            Glog.D(TAG, "\t+++session_Worker mUid:" + mUid);
            synchronized (mIotcHACtrlInfo) {
                mIotcHACtrlInfo.byteWorkerIdentifyMsk |= MSK_Session_Worker;
                mIotcHACtrlInfo.nWorkerCount++; //increase +1 to know alive status
            }

            if (mIotcHACtrlInfo.bWithSessionChk) {
                boolean bContinue = true;
                while (bContinue) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //check
                    int nRet1 = 0x0FFFFFFF;
                    int nRet2 = 0x0FFFFFFF;
                    if ((mIotcHACtrlInfo.nSessionID >= 0) && (mIotcHACtrlInfo.nSessionID != 5566)) {
                        synchronized (mUIHandler)
                        {
                            nRet1 = IOTCAPIs.IOTC_Session_Check(mIotcHACtrlInfo.nSessionID, mIotcHACtrlInfo.pSessionStatus);
                        }
                        if (nRet1 >= 0) {
                            // Remote address bytes turned into a String with the default charset.
                            mIotcHACtrlInfo.devInfo.ip = new String(mIotcHACtrlInfo.pSessionStatus.RemoteIP);
                            mIotcHACtrlInfo.devInfo.port = (short) mIotcHACtrlInfo.pSessionStatus.RemotePort;
                            mIotcHACtrlInfo.nConntMode = mIotcHACtrlInfo.pSessionStatus.Mode;
                            mIotcHACtrlInfo.nDevNAT = mIotcHACtrlInfo.pSessionStatus.NatType;
                            // The client's own NAT type, fetched from the library on each
                            // successful check.
                            mIotcHACtrlInfo.nClientNAT = IOTCAPIs.IOTC_Get_Nat_Type();
                        } else {
                            Glog.D(TAG, ">>>Uid:" + mIotcHACtrlInfo.devInfo.uid + " IOTC_Session_Check ..." + nRet1);
                        }
                    }
                    if ((mIotcHACtrlInfo.nChannelID >= 0) && (mIotcHACtrlInfo.nChannelID != 5566)) {
                        synchronized (mUIHandler)
                        {
                            nRet2 = RDTAPIs.RDT_Status_Check(mIotcHACtrlInfo.nChannelID, mIotcHACtrlInfo.pChannelStatus);
                        }
                        if (nRet2 < 0) {
                            Glog.D(TAG, ">>>Uid:" + mIotcHACtrlInfo.devInfo.uid + " RDT_Status_Check ..." + nRet2);
                        }
                    }

                    //send result to UI to display
                    DispatchMsgHandler.SParam4OnUpdateSessionCheck param = mUIHandler.new SParam4OnUpdateSessionCheck(mIotcHACtrlInfo, nRet1, nRet2);
                    Message msg = mUIHandler.obtainMessage(DispatchMsgHandler.MSG_OnUpdateSessionCheck, param);
                    msg.sendToTarget();

                    // Exit test after each pass; disconnect is what sets the flag to 0.
                    synchronized (mIotcHACtrlInfo.isConnectionAlive) {
                        if (mIotcHACtrlInfo.isConnectionAlive.equals(0))
                        {
                            Glog.D(TAG, "\t\t----session_Worker----get condConnectionAlive signal...");
                            bContinue = false;
                        }
                    }
                }   //while
                Glog.D(TAG, "bContinue:" + String.valueOf(bContinue));
            }

            synchronized (mIotcHACtrlInfo) {
                Glog.D(TAG, "\tchange byteWorkerIdentifyMsk from " + String.format("0x%X", mIotcHACtrlInfo.byteWorkerIdentifyMsk));
                mIotcHACtrlInfo.byteWorkerIdentifyMsk &= (~MSK_Session_Worker);
                Glog.D(TAG, "\t                             to " + String.format("0x%X", mIotcHACtrlInfo.byteWorkerIdentifyMsk));

                mIotcHACtrlInfo.nWorkerCount--;
            }
            Glog.D(TAG, "\t---session_Worker uid:" + ((mIotcHACtrlInfo.devInfo != null) ? mIotcHACtrlInfo.devInfo.uid : "(null)"));
            mIotcHACtrl.mThdSession_Worker = null;
        }
    }

    /**
     * Sends queued commands in order. It waits while rdtCmdFIFO is empty, takes the head, writes
     * it with RDT_Write, posts the result to the observer, then sleeps for the item's delay before
     * the alive check. addCmdToFIFO and disconnect wake it.
     */
    private class Write_Worker implements Runnable {
        private final String TAG = "Write_Worker";
        private IOTCHomeAutomationCtrl mIotcHACtrl;
        private String mUid;
        private SIOTCHACTRLINFO mIotcHACtrlInfo;
        private DispatchMsgHandler mUIHandler;

        public Write_Worker(IOTCHomeAutomationCtrl ctl, String strUid, SIOTCHACTRLINFO dictData, DispatchMsgHandler uiMessageHandler) {
            mIotcHACtrl = ctl;
            mUid = strUid;
            mIotcHACtrlInfo = dictData;
            mUIHandler = uiMessageHandler;
        }

        @Override
        public void run() {
            Glog.D(TAG, "\t+++write_Worker mUid:" + mUid);
            boolean bContinue_checkCmdFIFO = true;

            synchronized (mIotcHACtrlInfo) {
                mIotcHACtrlInfo.nWorkerCount++; //increase +1 to know alive status
                mIotcHACtrlInfo.byteWorkerIdentifyMsk |= MSK_Write_Worker;
            }

            while (bContinue_checkCmdFIFO) {
                try {
                    SCMDFIFOITEM rdtWriteData = null;
                    synchronized (mIotcHACtrlInfo.rdtCmdFIFO) {
                        // When disconnect wakes it with an empty queue, the size test below leaves
                        // rdtWriteData null and the loop goes straight to the alive check.
                        if (mIotcHACtrlInfo.rdtCmdFIFO.isEmpty()) {
                            mIotcHACtrlInfo.rdtCmdFIFO.wait();
                        }

                        if (mIotcHACtrlInfo.rdtCmdFIFO.size() >= 1) {
                            rdtWriteData = mIotcHACtrlInfo.rdtCmdFIFO.remove(0);
                        }
                    }

                    if (rdtWriteData != null) {
                        String debug1 = "RDT write: ";
                        for (byte val : rdtWriteData.data) {
                            debug1 += String.format("0x%02X ", val);
                        }
                        debug1 += String.format("\n ---- with sleep %d(ms)", rdtWriteData.nSleepInMS);
                        Glog.D(TAG, debug1);

                        // The whole frame is written; a negative result is logged and still
                        // reported to the observer.
                        int nRet = RDTAPIs.RDT_Write(mIotcHACtrlInfo.nChannelID, rdtWriteData.data, rdtWriteData.data.length);
                        if (nRet < 0) {
                            Glog.D(TAG, "==!!!!!!!!!===================================================================================");
                            Glog.D(TAG, " Uid:" + mIotcHACtrlInfo.devInfo.uid + " RDT_Write ret:" + nRet);
                            Glog.D(TAG, "==!!!!!!!!!===================================================================================");
                        }

                        //send status to UI to display
                        DispatchMsgHandler.SParam4WriteToRDTChannel param = mUIHandler.new SParam4WriteToRDTChannel(nRet, mIotcHACtrlInfo, rdtWriteData.data);
                        Message msg = mUIHandler.obtainMessage(DispatchMsgHandler.MSG_WriteToRDTChannel, param);
                        msg.sendToTarget();

                        // Delay set per command: 0 for the hacmd_ helpers except hacmd_Passive,
                        // which passes its caller's value. The alive check waits until the delay
                        // ends.
                        Thread.sleep(rdtWriteData.nSleepInMS);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (mIotcHACtrlInfo.isConnectionAlive) {
                    Glog.D(TAG, "chk alive..." + mIotcHACtrlInfo.isConnectionAlive);
                    if (mIotcHACtrlInfo.isConnectionAlive.equals(0))
                    {
                        Glog.D(TAG, "\t\t----write_Worker----get condConnectionAlive signal...");
                        bContinue_checkCmdFIFO = false;
                    }
                }
            }

            synchronized (mIotcHACtrlInfo) {
                Glog.D(TAG, "\tchange byteWorkerIdentifyMsk from " + String.format("0x%X", mIotcHACtrlInfo.byteWorkerIdentifyMsk));
                mIotcHACtrlInfo.byteWorkerIdentifyMsk &= (~MSK_Write_Worker);
                Glog.D(TAG, "\t                             to " + String.format("0x%X", mIotcHACtrlInfo.byteWorkerIdentifyMsk));
                mIotcHACtrlInfo.nWorkerCount--;
            }
            Glog.D(TAG, "\t---write_Worker uid:" + ((mIotcHACtrlInfo.devInfo != null) ? mIotcHACtrlInfo.devInfo.uid : "(null)"));
            mIotcHACtrl.mThdWrite_Worker = null;
        }
    }

    /**
     * Reads frames while the entry's IDs are valid. Each RDT_Read uses RDT_WAIT_TIMEMS as its
     * timeout, and data is copied to an exact-length array, queued on rdtFIFO and its consumer
     * woken. The alive check after every pass ends the loop.
     */
    private class Read_Worker implements Runnable {
        private final String TAG = "Read_Worker";
        private IOTCHomeAutomationCtrl mIotcHACtrl;
        private String mUid;
        private SIOTCHACTRLINFO mIotcHACtrlInfo;
        private DispatchMsgHandler mUIHandler;

        public Read_Worker(IOTCHomeAutomationCtrl ctl, String strUid, SIOTCHACTRLINFO dictData, DispatchMsgHandler uiMessageHandler) {
            mIotcHACtrl = ctl;
            mUid = strUid;
            mIotcHACtrlInfo = dictData;
            mUIHandler = uiMessageHandler;
        }

        @Override
        public void run() {
            Glog.D(TAG, "\t+++read_Worker mUid:" + mUid);

            synchronized (mIotcHACtrlInfo) {
                mIotcHACtrlInfo.byteWorkerIdentifyMsk |= MSK_Read_Worker;
                mIotcHACtrlInfo.nWorkerCount++; //increase +1 to know alive status
            }

            // One reused buffer, so each frame is copied out before the next read overwrites it.
            byte[] rdt_read_buff = new byte[1024];
            boolean bContinue = true;
            while (bContinue)
            {
                if ((mIotcHACtrlInfo.nSessionID >= 0) && (mIotcHACtrlInfo.nSessionID != 5566)) {
                    if ((mIotcHACtrlInfo.nChannelID >= 0) && (mIotcHACtrlInfo.nChannelID != 5566)) {
                        // Returns the byte count, RDT_ER_TIMEOUT when nothing came in time, or
                        // another negative error.
                        int nReadLen = RDTAPIs.RDT_Read(mIotcHACtrlInfo.nChannelID, rdt_read_buff, rdt_read_buff.length, RDT_WAIT_TIMEMS);

                        if (nReadLen > 0) {
                            byte[] pNewRecord = new byte[nReadLen];
                            Glog.D(TAG, "\t\tFIFO malloc pBodyData...hashCode:" + pNewRecord.hashCode());
                            System.arraycopy(rdt_read_buff, 0, pNewRecord, 0, nReadLen);

                            String debug1 = "FIFO read: (" + nReadLen + ")";
                            int debuglen = 0;
                            for (byte val : rdt_read_buff) {
                                debug1 += String.format("0x%02X ", val);
                                debuglen++;
                                if (debuglen == nReadLen)
                                    break;
                            }
                            Glog.D(TAG, debug1);

                            synchronized (mIotcHACtrlInfo.rdtFIFO) {
                                mIotcHACtrlInfo.rdtFIFO.add(pNewRecord);
                                mIotcHACtrlInfo.rdtFIFO.notify();
                            }
                        } else {
                            // -10007: read timed out without data
                            if (nReadLen != RDTAPIs.RDT_ER_TIMEOUT) {
                                // Other read errors are logged and waited out for as long as a
                                // read that times out; the loop keeps reading until the alive
                                // flag is cleared.
                                Glog.D(TAG, "==!!!!!!!!!===================================================================================");
                                Glog.D(TAG, "\t\t!!!Uid:" + mIotcHACtrlInfo.devInfo.uid + " RDT_Read errcode:" + nReadLen + "L");
                                Glog.D(TAG, "==!!!!!!!!!===================================================================================");
                                try {
                                    Thread.sleep(RDT_WAIT_TIMEMS);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                synchronized (mIotcHACtrlInfo.isConnectionAlive) {
                    Glog.D(TAG, "chk alive..." + mIotcHACtrlInfo.isConnectionAlive);
                    if (mIotcHACtrlInfo.isConnectionAlive.equals(0))
                    {
                        Glog.D(TAG, "\t\t----read_Worker----get condConnectionAlive signal...");
                        bContinue = false;
                    }
                }
            }

            synchronized (mIotcHACtrlInfo) {
                Glog.D(TAG, "\tchange byteWorkerIdentifyMsk from " + String.format("0x%X", mIotcHACtrlInfo.byteWorkerIdentifyMsk));
                mIotcHACtrlInfo.byteWorkerIdentifyMsk &= (~MSK_Read_Worker);
                Glog.D(TAG, "\t                             to " + String.format("0x%X", mIotcHACtrlInfo.byteWorkerIdentifyMsk));
                mIotcHACtrlInfo.nWorkerCount--;
            }
            Glog.D(TAG, "\t---read_Worker uid:" + ((mIotcHACtrlInfo.devInfo != null) ? mIotcHACtrlInfo.devInfo.uid : "(null)"));
            mIotcHACtrl.mThdRead_Worker = null;
        }
    }

    /**
     * Moves frames from rdtFIFO to the main thread, one MSG_ReadFromRDTChannel per frame in
     * arrival order, so the observer never runs on the thread blocked in RDT_Read.
     */
    private class RdtFIFOConsumer_Worker implements Runnable {
        private final String TAG = "RdtFIFOConsumer_Worker";
        private IOTCHomeAutomationCtrl mIotcHACtrl;
        private String mUid;
        private SIOTCHACTRLINFO mIotcHACtrlInfo;
        private DispatchMsgHandler mUIHandler;

        public RdtFIFOConsumer_Worker(IOTCHomeAutomationCtrl ctl, String strUid, SIOTCHACTRLINFO dictData, DispatchMsgHandler uiMessageHandler) {
            mIotcHACtrl = ctl;
            mUid = strUid;
            mIotcHACtrlInfo = dictData;
            mUIHandler = uiMessageHandler;
        }

        @Override
        public void run() {
            Glog.D(TAG, "\t+++rdtFIFOConsumer_Worker mUid:" + mUid);
            boolean bContinue = true;

            synchronized (mIotcHACtrlInfo) {
                mIotcHACtrlInfo.nWorkerCount++; //increase +1 to know alive status
                mIotcHACtrlInfo.byteWorkerIdentifyMsk |= MSK_rdtFIFOConsumer_Worker;
            }

            while (bContinue)
            {
                byte[] readData = null;
                try {
                    //check rdt data
                    synchronized (mIotcHACtrlInfo.rdtFIFO) {
                        // An if, not a loop: after a wake-up by disconnect with nothing queued,
                        // the size test leaves readData null and the alive check follows.
                        if (mIotcHACtrlInfo.rdtFIFO.isEmpty()) {
                            mIotcHACtrlInfo.rdtFIFO.wait();
                        }

                        if (mIotcHACtrlInfo.rdtFIFO.size() >= 1) {
                            readData = mIotcHACtrlInfo.rdtFIFO.remove(0);
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (readData != null) {
                    //send data to UI
                    DispatchMsgHandler.SParam4ReadFromRDTChannel param = mUIHandler.new SParam4ReadFromRDTChannel(mIotcHACtrlInfo, readData);
                    Message msg = mUIHandler.obtainMessage(DispatchMsgHandler.MSG_ReadFromRDTChannel, param);
                    msg.sendToTarget();
                }

                synchronized (mIotcHACtrlInfo.isConnectionAlive) {
                    Glog.D(TAG, "chk alive..." + mIotcHACtrlInfo.isConnectionAlive);
                    if (mIotcHACtrlInfo.isConnectionAlive.equals(0))
                    {
                        Glog.D(TAG, "\t\t----rdtFIFOConsumer_Worker----get condConnectionAlive signal...");
                        bContinue = false;
                    }
                }
            }

            synchronized (mIotcHACtrlInfo) {
                Glog.D(TAG, "\tchange byteWorkerIdentifyMsk from " + String.format("0x%X", mIotcHACtrlInfo.byteWorkerIdentifyMsk));
                mIotcHACtrlInfo.byteWorkerIdentifyMsk &= (~MSK_rdtFIFOConsumer_Worker);
                Glog.D(TAG, "\t                             to " + String.format("0x%X", mIotcHACtrlInfo.byteWorkerIdentifyMsk));
                mIotcHACtrlInfo.nWorkerCount--;
            }
            Glog.D(TAG, "\t---rdtFIFOConsumer_Worker uid:" + ((mIotcHACtrlInfo.devInfo != null) ? mIotcHACtrlInfo.devInfo.uid : "(null)"));
            mIotcHACtrl.mThdrdtFIFOConsumer_Worker = null;
        }
    }

    /**
     * Observer that drives one device query on the main thread. A valid RDT channel triggers a
     * class-code request; its reply triggers a product-name request; that reply triggers an
     * authentication request when a password is set; the authentication reply ends the query. Each
     * step arms a 5 s timer that ends the query if no reply comes. Requests are written directly
     * with RDT_Write rather than through Write_Worker, and the waiting thread reads the flags once
     * done is set.
     */
    private class IOTCNode implements ConnectionObserver {
        private final String TAG = "IOTCNode";

        public SIOTCDEVINFO mDevInfo;
        public boolean mIsIOTCConnected;
        public boolean mIsRDTConnected;
        public boolean mIsDevInfoReady;
        public QueryDeviceObserver mObserver;
        /**
         * Set only on failed connects: -1 plus the session result, or -2 plus the channel result.
         */
        public int nErrCodeMain;
        public int nErrCodeSub;

        /**
         * Per-step reply timers; timerQueryDevName is reused for the name, authentication and
         * password-change steps.
         */
        private Timer timerQueryDevName;
        private Timer timerQueryClassCode;

        /**
         * One-way flag: once true it stays true, so only the first of the callbacks and timers
         * ends the wait.
         */
        public boolean mQueryProcessDone;

        private IOTCNode() {
            mDevInfo = new SIOTCDEVINFO();
        }

        /**
         * Blocks until setQueryDoneFlag has run, also when it ran before this call. Must not run
         * on the main thread: most paths that set the flag come through DispatchMsgHandler on the
         * main looper, so only a Timer could wake it.
         */
        public void waitForQueryDoneFlag() throws InterruptedException {
            synchronized (this) {
                // The loop also covers a spurious wake-up.
                while (!mQueryProcessDone)
                    this.wait();
            }
        }

        /**
         * Called from main-thread callbacks and from Timer threads. It locks the node so the flag
         * change and notify pair with the waiter's check.
         */
        public void setQueryDoneFlag() {
            synchronized (this) {
                if (mQueryProcessDone == false) {
                    mQueryProcessDone = true;
                    Glog.D(TAG, "mQueryProcessDone set to true.");
                    this.notify();
                } else {
                    Glog.D(TAG, "!!!!!!!! mQueryProcessDone already is true.");
                }
            }
        }


        /**
         * Clears all three flags and ends the query; connect also calls this directly when a
         * worker is already busy.
         */
        @Override
        public void timeoutIOTCConnect() {
            Glog.D(TAG, ">>>> timeoutIOTCConnect\n" +
                    "\tuid:" + mDevInfo.uid);
            mIsIOTCConnected = false;
            mIsRDTConnected = false;
            mIsDevInfoReady = false;
            setQueryDoneFlag();
        }

        /**
         * A valid session only records success and waits for the RDT callback; a negative one
         * stores -1 with the session result and ends the query.
         */
        @Override
        public void didFinishIOTCConnect(String strUid, int sessionID) {
            Glog.D(TAG, ">>>> didFinishIOTCConnect\n" +
                    "\tuid:" + strUid + "\n" +
                    "\tsessionID:" + sessionID);

            if (sessionID >= 0) {
                mIsIOTCConnected = true;
            } else {
                nErrCodeMain = -1;
                nErrCodeSub = sessionID;
                setQueryDoneFlag();
            }
            Glog.D(TAG, "---- didFinishIOTCConnect --------------------------------------------");
        }

        /**
         * Keeps mIsIOTCConnected, so queryDeviceClassCode still sets its camera flag for this
         * device.
         */
        @Override
        public void timeoutRDTConnect() {
            Glog.D(TAG, ">>>> timeoutRDTConnect\n" +
                    "\tuid:" + mDevInfo.uid);
            mIsRDTConnected = false;
            mIsDevInfoReady = false;
            setQueryDoneFlag();
        }

        /**
         * On a valid channel, arms the 5 s class-code timer and writes the request directly; on
         * failure, stores -2 with the channel result and ends the query.
         */
        @Override
        public void didFinishRDTConnect(String strUid, int channelID) {
            Glog.D(TAG, ">>>> didFinishRDTConnect\n" +
                    "\tuid:" + strUid + "\n" +
                    "\tchannelID:" + channelID);
            if (channelID >= 0) {
                mIsRDTConnected = true;

                timerQueryClassCode = new Timer();
                timerQueryClassCode.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Glog.D(TAG, "IOTCNode - timeout_QueryClassCode!!! <raise at IOTCNode.didFinishRDTConnect>");
                        setQueryDoneFlag();
                    }
                }, 5000);

                //- query device class code
                short operation = 2;
                byte stage = 3;
                byte[] cmdBody = new byte[2];
                // Body FF 00, the same 12-byte request as hacmd_ReportDevClass.
                cmdBody[0] = (byte)(0xFF);

                byte[] pBuff = makeCmdData(operation, stage, cmdBody.length, cmdBody);

                if (true) {
                    //debug [
                    String debug1 = "RDT write: ";
                    for (byte val : pBuff) {
                        debug1 += String.format("0x%02X ", val);
                    }
                    Glog.D(TAG, debug1);
                    //debug ]
                }

                //process data
                if (true) {
                    // A failed write ends the query at once with no device info.
                    int nRet = RDTAPIs.RDT_Write(channelID, pBuff, pBuff.length);
                    if (nRet < 0) {
                        mIsDevInfoReady = false;
                        setQueryDoneFlag();
                    }
                }
            } else {
                nErrCodeMain = -2;
                nErrCodeSub = channelID;
                Glog.D(TAG, "!!!RDT channelID:" + channelID + "L");
                mIsRDTConnected = false;
                setQueryDoneFlag();
            }
            Glog.D(TAG, "---- didFinishRDTConnect --------------------------------------------");
        }

        /**
         * Parses each frame and moves the query on for operations 2, 3, 7 and 8. Any other
         * operation or a failed parse is ignored, leaving the running timer to end the query.
         */
        @Override
        public void onReadFromRDTChannel(String strUid, int sessionID, int channelIdx, byte[] read_buff) {
            SHACMDRESULTALL pDataOut = new SHACMDRESULTALL();

            // The handler delivers exact-length copies, so the array length is the read length.
            boolean bRet = parseRDTRecvData(read_buff.length, read_buff, pDataOut);
            if (bRet != false && (pDataOut.data != null)) //chk dev class code and product name
            {
                switch (pDataOut.data.operation) {
                    case 2: {
                        Glog.D(TAG, "+++IOTCNode.onReadFromRDTChannel operation:2 responsed.");
                        if (timerQueryClassCode != null) {
                            timerQueryClassCode.cancel();
                            timerQueryClassCode = null;
                        }

                        SHACMDRESULT_4_Cmd_DevClassCode result = (SHACMDRESULT_4_Cmd_DevClassCode) pDataOut.data;
                        // The class code alone marks device info ready, so a device that never
                        // sends its name still counts as a smart device when the name timer fires.
                        mIsDevInfoReady = true;
                        mDevInfo.dev_class_code = result._2_usDevClassCode;


                        Glog.D(TAG, "==================================================");
                        Glog.D(TAG, "^^ Device mDevInfo.uid --> " + mDevInfo.uid);
                        Glog.D(TAG, "^^ Device class code --> " + String.format("0x%04X", mDevInfo.dev_class_code));
                        Glog.D(TAG, "==================================================");

                        // Fresh 5 s timer for the name reply. The write below goes to the channel
                        // index passed in, which the handler fills from nChannelID.
                        timerQueryDevName = new Timer();
                        timerQueryDevName.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Glog.D(TAG, "IOTCNode - timeout_QueryDevName!!! <raise at IOTCNode.onReadFromRDTChannel with operation:2 responsed.>");
                                setQueryDoneFlag();
                            }
                        }, 5000);

                        //send command to query device product name
                        short operation = 3;
                        byte stage = 5;
                        byte[] pBuff = makeCmdData(operation, stage, 0, null);

                        if (true) {
                            //debug [
                            String debug1 = "RDT write: ";
                            for (byte val : pBuff) {
                                debug1 += String.format("0x%02X ", val);
                            }
                            Glog.D(TAG, debug1);
                            //debug ]
                        }

                        //process data
                        if (true) {
                            int nRet = RDTAPIs.RDT_Write(channelIdx, pBuff, pBuff.length);
                            if (nRet < 0) {
                                setQueryDoneFlag();
                            }
                        }

                        Glog.D(TAG, "---IOTCNode.onReadFromRDTChannel operation:2 ---------------------------------------");
                    }
                    break;
                    case 3: {
                        Glog.D(TAG, "+++IOTCNode.onReadFromRDTChannel operation:3 responsed.");
                        if (timerQueryDevName != null) {
                            timerQueryDevName.cancel();
                            timerQueryDevName = null;
                        }

                        SHACMDRESULT_4_Cmd_ProdName result = (SHACMDRESULT_4_Cmd_ProdName) pDataOut.data;
                        // An empty name leaves the placeholder in place.
                        if (result._3_prod_name.nNameLen > 0) {
                            try {
                                String strTmp = new String(result._3_prod_name.pName, "UTF-8");
                                // Joins lines: a newline after a character other than a dot and
                                // before a non-digit becomes a space. E.g. Smart\nPlug becomes
                                // Smart Plug, while Ver.\nX and Plug\n2 keep their newline.
                                mDevInfo.dev_product_name = strTmp.replaceAll("(.+)(?<!\\.)\n(?!\\d)", "$1 ");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        Glog.D(TAG, "==================================================");
                        Glog.D(TAG, "^^ Device name --> " + mDevInfo.dev_product_name);
                        Glog.D(TAG, "==================================================");

                        //->>client authentication
                        if (true) {
                            //send client authentication command
                            if (mDevInfo.dev_password != null) {
                                // Password bytes in the default charset, zero-padded to 32. A
                                // longer password makes arraycopy throw on the main thread.
                                byte[] pPassword = mDevInfo.dev_password.getBytes();
                                byte[] cmdBody = new byte[32];
                                System.arraycopy(pPassword, 0, cmdBody, 0, pPassword.length);

                                short operation = 7;
                                byte stage = 5;
                                byte[] pBuff = makeCmdData(operation, stage, cmdBody.length, cmdBody);

                                if (true) {
                                    //debug [
                                    String debug1 = "RDT write: ";
                                    for (byte val : pBuff) {
                                        debug1 += String.format("0x%02X ", val);
                                    }
                                    Glog.D(TAG, debug1);
                                    //debug ]
                                }

                                //process data
                                if (true) {
                                    int nRet = RDTAPIs.RDT_Write(channelIdx, pBuff, pBuff.length);
                                    if (nRet < 0) {
                                        setQueryDoneFlag();
                                    }
                                }
                            } else {
                                // Without a password, the query ends after the name reply.
                                setQueryDoneFlag();
                            }
                        }
                        //-<<client authentication

                        Glog.D(TAG, "---IOTCNode.onReadFromRDTChannel operation:3 ---------------------------------------");
                    }
                    break;

                    // Authentication reply: cancels the pending name timer, records the response
                    // and ends the query. The timer armed here finds the flag already set when it
                    // fires and only logs.
                    case 7: {
                        Glog.D(TAG, "+++IOTCNode.onReadFromRDTChannel operation:7 responsed.");
                        if (timerQueryDevName != null) {
                            timerQueryDevName.cancel();
                            timerQueryDevName = null;
                        }

                        SHACMDRESULT_4_Cmd_Client_Authentication result = (SHACMDRESULT_4_Cmd_Client_Authentication) pDataOut.data;
                        mIsDevInfoReady = true;
                        mDevInfo.dev_pass_response = result._7_password.pResponse;

                        Glog.D(TAG, "==================================================");
                        Glog.D(TAG, "^^ Device mDevInfo.uid --> " + mDevInfo.uid);
                        Glog.D(TAG, "^^ Input Device Password --> ***");
                        Glog.D(TAG, "^^ Device Password Response --> " + String.format("0x%04X", mDevInfo.dev_pass_response));
                        Glog.D(TAG, "==================================================");


                        timerQueryDevName = new Timer();
                        timerQueryDevName.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Glog.D(TAG, "IOTCNode - timeout_QueryDevPassword!!! <raise at IOTCNode.onReadFromRDTChannel with operation:7 responsed.>");
                                setQueryDoneFlag();
                            }
                        }, 5000);


                        setQueryDoneFlag();

                        Glog.D(TAG, "---IOTCNode.onReadFromRDTChannel operation:7 ---------------------------------------");
                    }
                    break;

                    // Password-change reply, handled like operation 7: records the response and
                    // ends the query.
                    case 8: {
                        Glog.D(TAG, "+++IOTCNode.onReadFromRDTChannel operation:8 responsed.");
                        if (timerQueryDevName != null) {
                            timerQueryDevName.cancel();
                            timerQueryDevName = null;
                        }

                        SHACMDRESULT_4_Cmd_Change_Password result = (SHACMDRESULT_4_Cmd_Change_Password) pDataOut.data;
                        mIsDevInfoReady = true;
                        mDevInfo.dev_change_pass_response = result._8_change_password.pChange_Password_Response;

                        Glog.D(TAG, "==================================================");
                        Glog.D(TAG, "^^ Device mDevInfo.uid --> " + mDevInfo.uid);
                        Glog.D(TAG, "^^ Input Device Old Password --> ***");
                        Glog.D(TAG, "^^ Input Device New Password --> ***");
                        Glog.D(TAG, "^^ Device Change Password Response --> " + String.format("0x%04X", mDevInfo.dev_change_pass_response));
                        Glog.D(TAG, "==================================================");


                        timerQueryDevName = new Timer();
                        timerQueryDevName.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Glog.D(TAG, "IOTCNode - timeout_QueryDevPassword!!! <raise at IOTCNode.onReadFromRDTChannel with operation:8 responsed.>");
                                setQueryDoneFlag();
                            }
                        }, 5000);


                        setQueryDoneFlag();

                        Glog.D(TAG, "---IOTCNode.onReadFromRDTChannel operation:8 ---------------------------------------");
                    }
                    break;

                    default:
                        break;
                }
            }

        }

        /**
         * Write results are not used by the query.
         */
        @Override
        public void onWriteToRDTChannel(int nRDT_WriteRetVal, String strUid, int sessionID, int channelIdx, byte[] write_buff) {
        }

        /**
         * Session-check updates are not used by the query either.
         */
        @Override
        public void onUpdateSessionCheck(String strUid, int sessionID, int retVal1, int retVal2, Object pointer) {
        }
    }   //class IOTCNode
}
