/*
 * Reads and writes a machine's Modbus TCP registers and drives a per-part cycle held in static
 * MesClient fields. getData and getDataBatch each build their own jlibmodbus master, read holding
 * registers, and disconnect in a finally block. getParamData is one polling step: it reads a
 * device-status register and moves MesClient.tjFlag from 1 to 2 to 3, calling getToolLife while at
 * 1 and reporting quality once at 3. getToolLife, getLife, getEnable and changeEnable use a
 * ModbusTcp client passed in by the caller and return null, -1 or false when a read or write
 * fails.
 */
package com.lorvetro.ui;

import com.github.xingshuangs.iot.common.buff.EByteBuffFormat;
import com.github.xingshuangs.iot.protocol.modbus.service.ModbusTcp;
import com.intelligt.modbus.jlibmodbus.Modbus;
import com.intelligt.modbus.jlibmodbus.exception.ModbusIOException;
import com.intelligt.modbus.jlibmodbus.exception.ModbusNumberException;
import com.intelligt.modbus.jlibmodbus.exception.ModbusProtocolException;
import com.intelligt.modbus.jlibmodbus.master.ModbusMaster;
import com.intelligt.modbus.jlibmodbus.master.ModbusMasterFactory;
import com.intelligt.modbus.jlibmodbus.tcp.TcpParameters;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so callers use the methods without creating an instance.
 */
public class ModbusUitl {

    public static final Logger log = LoggerFactory.getLogger(ModbusUitl.class);

    /**
     * 功能描述:从从机读取保持寄存器，返回寄存器值列表
     */
    public static List getData(int slaveId, int offset, int quantity) {
        // The list stays empty when connecting or reading fails, because those exceptions are only
        // printed.
        List ret=new ArrayList<>();
        try {
            TcpParameters tcpParameters = new TcpParameters();
            // The host here is fixed to the loopback address, unlike getDataBatch, which takes it
            // from a system property.
            String IPAddress = "127.0.0.1";  //机床ip
            //如果输入的参数不正确，这里InetAddress扔出UnknownHostException
            InetAddress adress = InetAddress.getByName(IPAddress);
            tcpParameters.setHost(adress);
            //保持TCP连接打开
            tcpParameters.setKeepAlive(true);
            //TCP端口使用502
            //其中502是进行Modbus TCP通信的标准端口；所以如果使用例程连接外围设备不成功，可以检查端口的使用情况。
            tcpParameters.setPort(Modbus.TCP_PORT);
            //创建modbus主机
            ModbusMaster master = ModbusMasterFactory.createModbusMasterTCP(tcpParameters);
            //启动UID自增模式
            //连续发送的modbus事务处理id(transactionId)根据线程安全的原子int进行自增
            Modbus.setAutoIncrementTransactionId(true);
            try {
                if (!master.isConnected()) {
                    master.connect();
                }
                //address：设置数据位的开始
                int[] registerValues = master.readHoldingRegisters(slaveId, offset, quantity);
                // Values are added in read order; offset is incremented only for the printed
                // address, so offset 10 with three values prints addresses 10, 11 and 12.
                for (int value : registerValues) {
                    ret.add(value);
                    System.out.println("Address: " + (offset++) + ", Value: " + value);
                }
            } catch (ModbusProtocolException e) {
                e.printStackTrace();
            } catch (ModbusNumberException e) {
                e.printStackTrace();
            } catch (ModbusIOException e) {
                e.printStackTrace();
            } finally {
                try {
                    master.disconnect();
                } catch (ModbusIOException e) {
                    e.printStackTrace();
                }
            }
        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 批量查询
     */
    public static List getDataBatch(int slaveId, int quantity) {
        List ret = new ArrayList<>();
        try {
            TcpParameters tcpParameters = new TcpParameters();
            // The system property cnc.ip overrides the default address when it is set.
            String IPAddress = System.getProperty("cnc.ip", "192.168.88.99");  //机床ip
            //如果输入的参数不正确，这里InetAddress扔出UnknownHostException
            InetAddress adress = InetAddress.getByName(IPAddress);
            tcpParameters.setHost(adress);
            //保持TCP连接打开
            tcpParameters.setKeepAlive(true);
            //TCP端口使用502
            //其中502是进行Modbus TCP通信的标准端口；所以如果使用例程连接外围设备不成功，可以检查端口的使用情况。
            tcpParameters.setPort(Modbus.TCP_PORT);
            //创建modbus主机
            ModbusMaster master = ModbusMasterFactory.createModbusMasterTCP(tcpParameters);
            //启动UID自增模式
            //连续发送的modbus事务处理id(transactionId)根据线程安全的原子int进行自增
            Modbus.setAutoIncrementTransactionId(true);

            try {
                if (!master.isConnected()) {
                    master.connect();
                }

                int toolCount = 20;
                for (int i = 1; i <= toolCount; i++) {
                    // Tool i's block starts at (2103 + i*10)*2, the same base getLife uses: tool 1
                    // gives 4226 and tool 20 gives 4606.
                    int offset=(2103+(i*10))*2;
                    //address：设置数据位的开始位置
                    int[] registerValues = master.readHoldingRegisters(slaveId, offset, quantity);
                    if (registerValues.equals("") && registerValues.length <= 0){
                        System.out.println("---------");
                        ret.add(0);
                        ret.add(0);
                    }else {
                        // Each tool adds two entries: element 3 minus element 1, then element 1.
                        // These are the same offsets getLife reads as maximum and current use
                        // count, so 20 successful reads give 40 entries. quantity must be at least
                        // 4, or indexing throws a runtime exception that leaves the method after
                        // the disconnect.
                        ret.add(registerValues[3] - registerValues[1]);
                        ret.add(registerValues[1]);
                    }
                }

            } catch (ModbusProtocolException e) {
                e.printStackTrace();
            } catch (ModbusNumberException e) {
                e.printStackTrace();
            } catch (ModbusIOException e) {
                e.printStackTrace();
            } finally {
                try {
                    master.disconnect();
                } catch (ModbusIOException e) {
                    e.printStackTrace();
                }
            }
        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /** 参数数据 **/
    public static void getParamData(ModbusTcp modbusTcp) {
        try {
            // Device status is a 32-bit value at 30002 in DC_BA order; the enable register at
            // 30000 uses the same format.
            Integer deviceStatus = modbusTcp.readInt32(30002,EByteBuffFormat.DC_BA);
            log.info(MesClient.product_sn.getText() + ":\u951f\u501f\u5907\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u72b6\u6001\u951f\u65a4\u62f7" + deviceStatus);
            // The checks below are separate ifs, so one call can move tjFlag from 2 to 3 and then
            // report in the same pass. A move from 1 to 2 needs status 1, which cannot also pass
            // the status-0 check for 3.
            if (MesClient.tjFlag == 1){
                // Tool life is polled on every step at stage 1, but getToolLife does nothing once
                // smStatus is 1.
                getToolLife(modbusTcp);
                if (deviceStatus == 1) {
                    MesClient.tjFlag = 2;
                    MesClient.status_menu.setText(MesClient.tjFlagText2);
                    log.info(MesClient.product_sn.getText()+":\u951f\u501f\u5907\u951f\u65a4\u62f7\u59cb\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
                }else {
                    //如果机台检测触发状态，但设备报返回信号未开始则重新关闭触发信号
                    int qdstatus = getEnable(modbusTcp);
                    if (qdstatus == 1){
                        log.info(MesClient.product_sn.getText()+":\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u501f\u5907\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
                        // The write goes through MesClient.modbusTcp, not the client passed to
                        // this method.
                        changeEnable(MesClient.modbusTcp,0);
                    }
                }
            }
            if (MesClient.tjFlag == 2) {
                if (deviceStatus == 0) {
                    // Status 0 at stage 2 is taken as the end of machining, so the operator can
                    // now finish the part as OK or NG.
                    MesClient.tjFlag = 3;
                    MesClient.status_menu.setText(MesClient.tjFlagText3);
                    // 设置两个按钮可用
                    MesClient.finish_ok_bt.setEnabled(true);
                    MesClient.finish_ng_bt.setEnabled(true);
                    log.info(MesClient.product_sn.getText()+":\u951f\u501f\u5907\u951f\u65a4\u62f7\u951f\u53eb\u65a4\u62f7\u951f\u65a4\u62f7");
                }
            }
            if (MesClient.tjFlag == 3) {
                // 上报加工数据
                if (MesClient.tjStatus == 0) {
                    log.info(MesClient.product_sn.getText()+":\u951f\u7ed3\u4ea4\u951f\u65a4\u62f7\u951f\ufffd");
                    // 此处通信后变更标识
                    MesClient.tjStatus = 1;
                    // param1 and param2 carry the tool lives that getToolLife wrote at stage 1.
                    Boolean ret = DataUtil.sendQuality(MesClient.nettyClient,MesClient.product_sn.getText(),"OK", MesClient.user20,MesClient.param1.getText(),MesClient.param2.getText(),MesClient.param3.getText(),MesClient.param4.getText(),MesClient.param5.getText());
                    if (!ret) {
                        log.info(MesClient.product_sn.getText()+":\u951f\u7ed3\u4ea4\u951f\u65a4\u62f7\u951f\u7ede\u044d\u62f7\u951f\ufffd");
                        new MyDialog(MesClient.mesClientFrame,MesClient.tcTitle,MesClient.tjFlagTextErr);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends this step after it is printed; state fields already changed keep
            // their new values.
            e.printStackTrace();
        }

    }

    /** 刀具寿命 **/
    public static void getToolLife(ModbusTcp modbusTcp) {
        try {
            if (MesClient.smStatus == 0) {
                // A failed read gives null, which is shown as an empty field.
                MesClient.param1.setText(Objects.toString(getLife(modbusTcp,1), ""));
                MesClient.param2.setText(Objects.toString(getLife(modbusTcp,2), ""));

                StringBuilder params = new StringBuilder();
                // Both tools are read a second time here, and only positive lives are saved: lives
                // 5 and 3 give "1_5|2_3", while 5 and 0 give "1_5".
                for (int i = 1; i <= 2; i++) {
                    Integer life = getLife(modbusTcp,i);
                    // A failed read saves nothing and leaves smStatus at 0, so the next poll reads
                    // again.
                    if (life == null) {
                        return;
                    }
                    if (life > 0) {
                        if (params.length() > 0) {
                            params.append("|");
                        }
                        params.append(i).append("_").append(life);
                    }
                }
                DataUtil.saveCncLife(MesClient.product_sn.getText(),MesClient.user20,params.toString());

                // A failed read of tool 1 above leaves this text empty and smStatus at 0, so the
                // next poll reads again. No further reads happen once smStatus is 1, until it is
                // set back to 0.
                if (!MesClient.param1.getText().isEmpty()) {
                    MesClient.smStatus = 1;  //参数判断通过后将参数状态修改
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the remaining uses of tool i, or null when either register read fails.
     */
    public static Integer getLife(ModbusTcp modbusTcp,Integer i) {
        try {
        // 最大使用次数
        short max1 = modbusTcp.readInt16((2103+(i*10))*2+3);
        System.out.println("max1:"+max1);
        // 当前使用次数
        short cur1 = modbusTcp.readInt16(((2103+(i*10))*2)+1);
        System.out.println("cur1:"+cur1);
        return max1 - cur1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed read yields null, kept apart from a worn-out tool's 0.
        return null;
    }
    /* 修改停开机使能 */
    public static Boolean changeEnable(ModbusTcp modbusTcp,Integer enable) {
        try {
            // Any value other than 1 writes 0. A null enable throws while unboxing inside the try,
            // which yields false.
            modbusTcp.writeInt32(30000,enable==1?1:0,EByteBuffFormat.DC_BA);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /*
    *查询使能值
     */
    public static Integer getEnable(ModbusTcp modbusTcp) {
        try {
            // -1 stands for a failed read, kept apart from the 0 and 1 that changeEnable writes.
            return modbusTcp.readInt32(30000,EByteBuffFormat.DC_BA);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
