/*
 * Runs the operator window that ties one scanned SN to one machine cycle. Entering an SN resets
 * the state and writes the start enable through ModbusUitl. A one-second poller then moves tjFlag
 * through 1, 2 and 3 from the machine's registers, and OK or NG sends the quality line and returns
 * to idle. All state sits in static fields shared by the Swing thread, the poller and the tests,
 * so modbusTcp and nettyClient must be set first.
 */
package com.lorvetro.ui;

import com.github.xingshuangs.iot.protocol.modbus.service.ModbusTcp;

import javax.swing.*;
import java.awt.*;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 主窗口：扫码开始加工，跟随机床状态，操作员判定后上报MES
 */
public class MesClient {

    public static JFrame mesClientFrame;
    public static JTextField product_sn = new JTextField(20);
    public static String tjFlagText0 = "Idle: scan a product SN";
    public static String tjFlagText1 = "Started: waiting for the machine";
    public static String tjFlagText2 = "Machine running";
    public static String tjFlagText3 = "Machine finished: judge OK or NG";
    public static String tjFlagTextErr = "Report to the MES failed";
    public static String tcTitle = "MES Client";
    public static JMenu status_menu = new JMenu(tjFlagText0);
    public static JTextField param1 = new JTextField(10);
    public static JTextField param2 = new JTextField(10);
    public static JTextField param3 = new JTextField(10);
    public static JTextField param4 = new JTextField(10);
    public static JTextField param5 = new JTextField(10);
    public static JButton finish_ok_bt = new JButton("OK");
    public static JButton finish_ng_bt = new JButton("NG");
    // 0 空闲 1 已扫码 2 加工中 3 加工完成
    public static int tjFlag = 0;
    public static int tjStatus = 0;
    public static int smStatus = 0;
    /**
     * Operator id sent in every report; it is an empty field when the mes.user property is absent.
     */
    public static String user20 = System.getProperty("mes.user", "");
    public static ModbusTcp modbusTcp;
    public static NettyClient nettyClient;

    static {
        // Both judgement buttons stay locked until the poller sees the machine finish and sets
        // tjFlag to 3.
        finish_ok_bt.setEnabled(false);
        finish_ng_bt.setEnabled(false);
        // 扫码开始加工
        product_sn.addActionListener(e -> {
            // Enter on an empty SN field is ignored, so no cycle starts without a product.
            if (product_sn.getText().isEmpty()) {
                return;
            }
            // A new scan discards any unfinished cycle: flags return to their start values and the
            // buttons are locked again before the machine is enabled.
            tjFlag = 1;
            tjStatus = 0;
            smStatus = 0;
            finish_ok_bt.setEnabled(false);
            finish_ng_bt.setEnabled(false);
            status_menu.setText(tjFlagText1);
            ModbusUitl.changeEnable(modbusTcp, 1);
        });
        finish_ok_bt.addActionListener(e -> finish("OK"));
        finish_ng_bt.addActionListener(e -> finish("NG"));
    }

    /** 操作员判定结果上报 **/
    static void finish(String result) {
        Boolean ret = DataUtil.sendQuality(nettyClient, product_sn.getText(), result, user20, param1.getText(), param2.getText(), param3.getText(), param4.getText(), param5.getText());
        // After a failed send nothing is reset, so the SN, params and enabled buttons remain and
        // the operator can press OK or NG again.
        if (!ret) {
            new MyDialog(mesClientFrame, tcTitle, tjFlagTextErr);
            return;
        }
        tjFlag = 0;
        finish_ok_bt.setEnabled(false);
        finish_ng_bt.setEnabled(false);
        status_menu.setText(tjFlagText0);
        product_sn.setText("");
    }

    public static void main(String[] args) {
        // The machine address and the MES host and port come from system properties, falling back
        // to the built-in defaults.
        modbusTcp = new ModbusTcp(System.getProperty("cnc.ip", "192.168.88.99"));
        nettyClient = new NettyClient(System.getProperty("mes.host", "127.0.0.1"), Integer.getInteger("mes.port", 8888));
        SwingUtilities.invokeLater(() -> {
            mesClientFrame = new JFrame(tcTitle);
            JMenuBar menuBar = new JMenuBar();
            menuBar.add(status_menu);
            mesClientFrame.setJMenuBar(menuBar);
            JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
            panel.add(new JLabel("SN"));
            panel.add(product_sn);
            JTextField[] params = {param1, param2, param3, param4, param5};
            for (int i = 0; i < params.length; i++) {
                panel.add(new JLabel("param" + (i + 1)));
                panel.add(params[i]);
            }
            panel.add(finish_ok_bt);
            panel.add(finish_ng_bt);
            mesClientFrame.add(panel);
            mesClientFrame.pack();
            mesClientFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            mesClientFrame.setVisible(true);
        });
        // 每秒轮询机床
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> ModbusUitl.getParamData(modbusTcp), 1, 1, TimeUnit.SECONDS);
    }
}
