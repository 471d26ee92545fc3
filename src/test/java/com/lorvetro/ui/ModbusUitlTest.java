/*
 * Drives ModbusUitl, MesClient and DataUtil against a local Modbus server as the machine and a
 * loopback socket as the MES, asserting on register values and the exact lines the MES reads.
 * start points MesClient's static clients and operator at these servers, so every test shares that
 * state and one MES connection.
 */
package com.lorvetro.ui;

import com.github.xingshuangs.iot.common.buff.EByteBuffFormat;
import com.github.xingshuangs.iot.protocol.modbus.service.ModbusTcp;
import com.github.xingshuangs.iot.protocol.modbus.service.ModbusTcpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** 机床为 127.0.0.1:502 上的 ModbusTcpServer，MES 为本机空闲端口上的 ServerSocket */
class ModbusUitlTest {

    static ModbusTcpServer machine;
    static ServerSocket mes;
    static BufferedReader mesIn;
    static ModbusTcp tcp;

    @BeforeAll
    static void start() throws IOException {
        machine = new ModbusTcpServer(502, 40000);
        machine.start();
        // Port 0 lets the system pick a free loopback port, and the 5-second timeout makes accept
        // fail rather than hang when nothing connects.
        mes = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mes.setSoTimeout(5000);
        System.setProperty("cnc.ip", "127.0.0.1");
        tcp = MesClient.modbusTcp = new ModbusTcp("127.0.0.1");
        MesClient.nettyClient = new NettyClient("127.0.0.1", mes.getLocalPort());
        MesClient.user20 = "op1";
    }

    @AfterAll
    static void stop() throws IOException {
        machine.stop();
        mes.close();
    }

    static String mesLine() throws IOException {
        // NettyClient keeps its channel open, so the first connection is accepted once and its
        // reader reused for every later line.
        if (mesIn == null) {
            Socket socket = mes.accept();
            socket.setSoTimeout(5000);
            mesIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }
        return mesIn.readLine();
    }

    static void tool(int i, int max, int cur) {
        // For tool 1 the registers are (2103 + 10) * 2 + 3 = 4229 for max and 4227 for cur; the
        // tests expect remaining life max minus cur, e.g. 500 and 120 give 380.
        tcp.writeInt16((2103 + i * 10) * 2 + 3, (short) max);
        tcp.writeInt16((2103 + i * 10) * 2 + 1, (short) cur);
    }

    static int closedPort() throws IOException {
        // Binds a free port and closes it at once, giving a port that refuses connections for the
        // failure cases.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void getDataReturnsTheRegisters() {
        tcp.writeHoldRegister(100, Arrays.asList(7, 8, 9));
        assertEquals(Arrays.asList(7, 8, 9), ModbusUitl.getData(1, 100, 3));
    }

    @Test
    void getDataBatchReadsRemainingLifeThenCountForEachTool() {
        for (int i = 1; i <= 20; i++) {
            tool(i, 500, i);
        }
        // Two values per tool for 20 tools: tool i yields 500 - i then i, so tool 1 gives 499, 1
        // and tool 20 gives 480, 20.
        List data = ModbusUitl.getDataBatch(1, 4);
        assertEquals(40, data.size());
        assertEquals(Arrays.asList(499, 1), data.subList(0, 2));
        assertEquals(Arrays.asList(480, 20), data.subList(38, 40));
    }

    @Test
    void toolLifeFillsParamsAndReportsOnlyLivingTools() throws IOException {
        tool(1, 500, 120);
        tool(2, 90, 95);
        MesClient.product_sn.setText("SN1");
        MesClient.smStatus = 0;
        // 读取失败：不显示、不上报，下次轮询重读
        ModbusUitl.getToolLife(new ModbusTcp(1, "127.0.0.1", closedPort()));
        assertEquals("", MesClient.param1.getText());
        assertEquals(0, MesClient.smStatus);
        // Tool 2 has 90 - 95 = -5 left; it still shows in param2 but is left out of the CNCLIFE
        // line, and smStatus becomes 1 once the line is sent.
        ModbusUitl.getToolLife(tcp);
        assertEquals("380", MesClient.param1.getText());
        assertEquals("-5", MesClient.param2.getText());
        assertEquals("CNCLIFE,SN1,op1,1_380", mesLine());
        assertEquals(1, MesClient.smStatus);
    }

    @Test
    void machineCycleFromScanToQualityReport() throws IOException {
        MesClient.tjFlag = 0;
        MesClient.product_sn.setText("");
        MesClient.product_sn.postActionEvent();
        assertEquals(0, MesClient.tjFlag);

        tool(1, 10, 1);
        tool(2, 10, 2);
        MesClient.param3.setText("p3");
        MesClient.product_sn.setText("SN2");
        MesClient.product_sn.postActionEvent();
        assertEquals(1, MesClient.tjFlag);
        assertEquals(1, ModbusUitl.getEnable(tcp));

        // 未开始：读寿命并关闭触发信号
        tcp.writeInt32(30002, 0, EByteBuffFormat.DC_BA);
        ModbusUitl.getParamData(tcp);
        // Lives 10 - 1 = 9 and 10 - 2 = 8 are sent as index_life pairs joined by '|'.
        assertEquals("CNCLIFE,SN2,op1,1_9|2_8", mesLine());
        assertEquals(1, MesClient.tjFlag);
        assertEquals(0, ModbusUitl.getEnable(tcp));

        // Status 1 moves the cycle to machining with the buttons still locked; the next 0 ends it.
        tcp.writeInt32(30002, 1, EByteBuffFormat.DC_BA);
        ModbusUitl.getParamData(tcp);
        assertEquals(2, MesClient.tjFlag);
        assertFalse(MesClient.finish_ok_bt.isEnabled());

        tcp.writeInt32(30002, 0, EByteBuffFormat.DC_BA);
        ModbusUitl.getParamData(tcp);
        assertEquals(3, MesClient.tjFlag);
        assertTrue(MesClient.finish_ok_bt.isEnabled() && MesClient.finish_ng_bt.isEnabled());
        // Machine finish itself sends an OK quality line, with params 1 and 2 filled from tool
        // life, param3 from its field and params 4 and 5 empty.
        assertEquals("QUALITY,SN2,OK,op1,9,8,p3,,", mesLine());

        NettyClient gone = new NettyClient("127.0.0.1", closedPort());
        // A MES that refuses the connection makes sendQuality return false rather than throw.
        assertFalse(DataUtil.sendQuality(gone, "SN2", "OK", "op1", "9", "8", "p3", "", ""));
    }

    @Test
    void startEnableIsWrittenAndReadBack() throws IOException {
        assertTrue(ModbusUitl.changeEnable(tcp, 1));
        assertEquals(1, ModbusUitl.getEnable(tcp));
        ModbusUitl.changeEnable(tcp, 5);
        assertEquals(0, ModbusUitl.getEnable(tcp));

        ModbusTcp none = new ModbusTcp(1, "127.0.0.1", closedPort());
        assertEquals(-1, ModbusUitl.getEnable(none));
        assertFalse(ModbusUitl.changeEnable(none, 1));
    }

    @Test
    void finishNgReportsAndEndsThePiece() throws IOException {
        MesClient.product_sn.setText("SN3");
        MesClient.param1.setText("1");
        MesClient.param2.setText("2");
        MesClient.param3.setText("3");
        MesClient.tjFlag = 3;
        MesClient.finish_ok_bt.setEnabled(true);
        MesClient.finish_ng_bt.setEnabled(true);
        // doClick runs the NG listener synchronously, so finish has sent and reset the state
        // before the asserts.
        MesClient.finish_ng_bt.doClick();
        assertEquals("QUALITY,SN3,NG,op1,1,2,3,,", mesLine());
        assertEquals(0, MesClient.tjFlag);
        assertFalse(MesClient.finish_ok_bt.isEnabled() || MesClient.finish_ng_bt.isEnabled());
        assertEquals("", MesClient.product_sn.getText());
    }
}
